/*
 * Fragment version of the index list, hosted by ReaderActivity. onCreate takes the content item
 * and an IndexListCreater from the activity, and onCreateView inflates the index layout and asks
 * the creater to fill the entries. Tapping an entry passes it to adoptionListener but leaves the
 * fragment open. updateSelection maps a reader position to the entry whose index range contains
 * it, then highlights that row and scrolls to it. When no creater is available, onCreateView
 * returns no view.
 */
package com.talbeza.android.sh_naruto.viewer.common;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.sh_naruto.util.BookInfoUtils;
import com.talbeza.android.sh_naruto.viewer.ibunko.ReaderActivity;

import java.util.ArrayList;
import java.util.List;

public class IndexFragment extends Fragment {
    private MGOnlineContentsListItem item;
    private IndexListCreater listCreater;

    private ListView listView;
    public BookMarkListAdapter adapter;
    private ArrayList<BookMarkListItem> bookMarks;
    private SyncManager syncManager;

    public OnDoneIndexAdoptionListener adoptionListener = null;    // 選択結果のリザルトをこのリスナーに返す
    /**
     * Highlighted row. A value set before onCreateView runs becomes the initial selection.
     */
    public int selectedIndex = 0;

    // リスト項目がタップされたときの処理
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id) {
            if (adoptionListener != null) {
                adoptionListener.onAdopted(bookMarks.get(position));
            }
        }
    };

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReaderActivity activity = (ReaderActivity) getActivity();
        // 解析中でlistCreaterを作成できない場合はFragmentを表示させず閉じる
        this.item = activity.contentsItem;
        // While pageView is analyzing, no creater is made and the fragment removes itself, so the
        // next showIndex adds a new one.
        this.listCreater = activity.pageView.isAnalyzing() ? null : activity.createIndexListCreater();
        // The removal is committed even if the activity's state has already been saved. bookMarks,
        // syncManager and adapter stay null in that case.
        if (listCreater == null) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            return;
        }
        bookMarks = new ArrayList<BookMarkListItem>();
        syncManager = ((PBApplication) getActivity().getApplication()).getSyncManager();
        adapter = new BookMarkListAdapter(getActivity(), 2, BookInfoUtils.getCategory(item), R.layout.index_listitem, bookMarks, syncManager);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (listCreater == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.index_dialog, container, false);

        // 目次メニュー表示の場合はタイトルを変更
        if (ViewerUtil.getReaderMenuType(item) == ViewerUtil.ReaderMenuType.CONTENTS) {
            TextView titleText = (TextView) view.findViewById(R.id.index_title);
            titleText.setText(R.string.reader_contents);
        }

        Bundle b = getArguments();
        // The optional hide_index_title argument hides the title row when true and shows it when
        // false. Without the key, the layout's own visibility is kept.
        if (b != null && b.containsKey("hide_index_title")) {
            boolean hideTitle = b.getBoolean("hide_index_title", false);
            view.findViewById(R.id.ll_index_title).setVisibility(hideTitle ? View.GONE : View.VISIBLE);
        }

        listView = (ListView) view.findViewById(R.id.index_list);
        listView.setAdapter(adapter);
        // ListItemがタップされたときの処理
        listView.setOnItemClickListener(itemClickListener);

        adapter.items.clear();
        // fillList also receives this fragment. selectedIndex is read only after fillList returns,
        // so a selection set during filling is the one highlighted.
        listCreater.fillList(this, bookMarks);
        adapter.setSelectedPosition(selectedIndex);

        // リスト編集モードの解除
        adapter.editMode = false;

        return view;
    }

    /**
     * Assumes bookMarks is sorted by ascending index. It scans from the last entry down and
     * selects the last entry whose index is at or below position; a position below the first
     * entry's index selects row 0. For example, with indices 0, 10 and 25, position 12 fails at
     * row 2 (12 < 25) but 12 >= 10, so row 1 is chosen. With a single entry the loop does not run
     * and the selection is kept.
     */
    public final void updateSelection(int position) {
        if (bookMarks == null || bookMarks.size() <= 0) {
            // notihing to do
            return;
        }

        int thisPosition = selectedIndex;
        if (position >= bookMarks.get(0).index) {
            for (int idx = bookMarks.size() - 1; idx > 0; idx--) {
                if (position >= bookMarks.get(idx).index) {
                    thisPosition = idx;
                    break;
                } else if (position < bookMarks.get(idx).index && position >= bookMarks.get(idx - 1).index) {
                    thisPosition = (idx - 1);
                    break;
                }
            }
        } else {
            thisPosition = 0;
        }

        // The adapter and list are touched only when the row changes, so repeated calls within one
        // entry's range don't re-scroll.
        if (selectedIndex != thisPosition) {
            selectedIndex = thisPosition;
            adapter.setSelectedPosition(selectedIndex);
            listView.smoothScrollToPosition(selectedIndex);
        }
    }

    // 表示する目次項目のリストを呼び出し元が作成するためのインターフェース
    public interface IndexListCreater {
        /**
         * Adds entries to bookMarks, which is also the list the adapter displays.
         */
        void fillList(IndexFragment fragment, List<BookMarkListItem> bookMarks);
    }

    // リストアイテムがクリックされたときに呼ばれるリスナーのインターフェース
    public interface OnDoneIndexAdoptionListener {
        public void onAdopted(BookMarkListItem bookMarkListItem);
    }
}
