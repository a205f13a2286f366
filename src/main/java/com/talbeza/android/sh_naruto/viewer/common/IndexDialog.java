/*
 * Shows a full-screen dialog listing index or bookmark entries for one content item. The caller
 * supplies the entries through an IndexListCreater and receives the tapped entry through
 * adoptionListener, after which the dialog closes itself. The list is rebuilt in onCreate, and key
 * handling consumes every key except back and the volume keys.
 */
package com.talbeza.android.sh_naruto.viewer.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.sh_naruto.util.BookInfoUtils;
import com.talbeza.android.util.WindowUtil;

import java.util.ArrayList;
import java.util.List;

public class IndexDialog extends Dialog {
    private final MGOnlineContentsListItem item;
    private final BookInfoUtils.Category category;
    private final IndexListCreater listCreater;

    private ListView listView;
    private final BookMarkListAdapter adapter;
    private final ArrayList<BookMarkListItem> bookMarks;
    private final SyncManager syncManager;

    public OnDoneIndexAdoptionListener adoptionListener = null;    // 選択結果のリザルトをこのリスナーに返す
    /**
     * Key code of the last first key-down. onKeyUp sets it to -1 once the matching key-up arrives;
     * before any key it holds 0.
     */
    private int lastKeyCode;

    public IndexDialog(Context context, MGOnlineContentsListItem item, IndexListCreater listCreater, SyncManager syncManager) {
        super(context, android.R.style.Theme_Holo_Light_NoActionBar);
        this.item = item;
        this.category = BookInfoUtils.getCategory(item);
        this.listCreater = listCreater;
        this.bookMarks = new ArrayList<BookMarkListItem>();
        this.syncManager = syncManager;
        // The adapter is handed the same bookMarks list that onCreate later fills through the
        // IndexListCreater, with display mode 2 and the item's category.
        this.adapter = new BookMarkListAdapter(context, 2, category, R.layout.index_listitem, bookMarks, this.syncManager);

        MGDialogManager.registerDialogContext(this, context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.index_dialog);

        // 目次メニュー表示の場合はタイトルを変更
        if (ViewerUtil.getReaderMenuType(item) == ViewerUtil.ReaderMenuType.CONTENTS) {
            TextView titleText = (TextView) findViewById(R.id.index_title);
            titleText.setText(R.string.reader_contents);
        }

        listView = (ListView) findViewById(R.id.index_list);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // ListItemがクリックされたときの処理
        listView.setOnItemClickListener(itemClickListener);
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

        // Clears the adapter's items, lets the caller refill the entries, then calls
        // notifyDataSetChanged so the ListView redraws with the new rows.
        adapter.items.clear();
        listCreater.fillList(bookMarks);
        adapter.notifyDataSetChanged();

        // リスト編集モードの解除
        adapter.editMode = false;

        WindowUtil.setFullscreen(getWindow(), true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back keeps Dialog's default handling but always reports the event as handled.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            super.onKeyDown(keyCode, event);
            return true;
        }
        // 最初のキーダウンのキーコードを記録し、onKeyUpで対応するキーアップか判定する
        if (event != null && event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
            lastKeyCode = keyCode;
        }

        // 音量ボタンのみ通常動作を行う
        if ((KeyEvent.KEYCODE_VOLUME_DOWN == keyCode)||(KeyEvent.KEYCODE_VOLUME_UP == keyCode)) {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            super.onKeyUp(keyCode, event);
            return true;
        }

        // 記録したキーダウンに対応するキーアップの場合は記録をリセットする
        boolean isRemoconPrioritized = false;
        // A key-up resets the record only when it matches the recorded first key-down. For
        // example, down on key A then up on A resets lastKeyCode to -1, while an up on key B
        // leaves it. Either way the method returns true.
        if (-1 != lastKeyCode && keyCode == lastKeyCode && KeyEvent.ACTION_UP == event.getAction()) {
            isRemoconPrioritized = true;
            lastKeyCode = -1;
        }

        if (isRemoconPrioritized == false) {
            return true;
        }
        return true;
    }


    // ListItemがクリックされたときの処理
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id) {
            // The listener is optional, so the dialog closes on a tap even when none is set. The
            // position indexes bookMarks directly.
            if (adoptionListener != null) {
                adoptionListener.onAdopted(bookMarks.get(position));
            }
            IndexDialog.this.dismiss();
        }
    };

    // 表示する目次項目のリストを呼び出し元が作成するためのインターフェース
    public interface IndexListCreater {
        void fillList(List<BookMarkListItem> bookMarks);
    }

    // リストアイテムがクリックされたときに呼ばれるリスナーのインターフェース
    public interface OnDoneIndexAdoptionListener {
        public void onAdopted(BookMarkListItem bookMarkListItem);
    }
}
