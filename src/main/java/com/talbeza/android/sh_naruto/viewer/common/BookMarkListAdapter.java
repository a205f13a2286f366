/*
 * Shows bookmark or history entries in a list, binding each BookMarkListItem to a recycled row
 * whose controls depend on viewType: 1 gives a bookmark row with an edit button and a checkbox, 2
 * gives a history row with a selection marker. Check state is stored on the items themselves, so
 * getCheckedItems, removeItems and uncheckAll all work from the one items list. The checkbox
 * listener and notifyDataSetChanged tell the optional OnOptionPanelListener when an item becomes
 * checked or when none remain checked. Edits and checks are refused with a toast while a content
 * sync is running.
 */
package com.talbeza.android.sh_naruto.viewer.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.sync.SyncConfig;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.sh_naruto.util.BookInfoUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BookMarkListAdapter extends BaseAdapter {
    /**
     * Obtained once in the constructor and reused for every row inflation.
     */
    private LayoutInflater inflater = null;
    /**
     * Only set by the public constructor; NOVEL shows the date line as "<page label> 42% <date>"
     * for pageNumber 42, any other value shows "42 <page label> <date>".
     */
    private BookInfoUtils.Category category;
    private int itemLayoutResId;
    /**
     * 1 binds bookmark rows and 2 binds history rows; any other value returns the inflated row
     * without filling it.
     */
    private int viewType;
    boolean editMode = false;
    /**
     * -1 highlights no history row, since positions start at 0.
     */
    private int selectedPosition = -1;

    /** しおり・履歴一覧のデータ. */
    ArrayList<BookMarkListItem> items;

    //しおり選択モード変更リスナー
    public static interface OnOptionPanelListener {
        public void onItemChecked();

        public void onAllItemsUnchecked();
    }

    /**
     * Package-visible and null by default; while null, check changes update items but fire no
     * callbacks.
     */
    OnOptionPanelListener optionPanelListener = null;

    /**
     * Bound to the looper of the thread that builds the adapter; used to defer the checkbox revert
     * during a sync.
     */
    private final Handler handler = new Handler();
    /**
     * Held weakly so the adapter does not keep the activity alive; it is read again on each click
     * and bind.
     */
    private final WeakReference<Context> contextRef;

    /**
     * Queried on every edit click and checkbox change to block changes during a CONTENT sync.
     */
    private final SyncManager syncManager;

    /** コンストラクタ
     * @param context 呼び出し元のアクティビティ/ウィンドウ（のコンテキスト）
     * @param category 一覧の対象とするカテゴリ（NOVELなら小説）
     * @param viewType 一覧の表示タイプ(1 -> しおり, 2 -> 履歴)
     * @param itemLayoutId 一覧項目のレイアウトID
     * @param items 一覧項目の要素データ
     */
    public BookMarkListAdapter(Context context, int viewType, BookInfoUtils.Category category,
                               int itemLayoutId, ArrayList<BookMarkListItem> items, SyncManager syncManager) {
        // Delegates the shared setup, then adds the category the private constructor leaves unset.
        this(context, viewType, itemLayoutId, items, syncManager);
        this.category = category;
    }

    /** カテゴリを指定しないコンストラクタ
     * @param context 呼び出し元のアクティビティ/ウィンドウ（のコンテキスト）
     * @param viewType 一覧の表示タイプ
     * @param itemLayoutId 一覧項目のレイアウトID
     * @param items 一覧項目の要素データ
     */
    private BookMarkListAdapter(Context context, int viewType, int itemLayoutId,
                               ArrayList<BookMarkListItem> items, SyncManager syncManager) {
        contextRef = new WeakReference<Context>(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.itemLayoutResId = itemLayoutId;
        this.viewType = viewType;
        this.syncManager = syncManager;
    }

    @Override
    public int getCount() {
        // Counts the shared list, so removals by any holder of the list change the row count.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getItemId(int position) {
        // The id is the position, so an item's id changes when earlier items are removed.
        return position;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressLint("CutPasteId")
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old text, visibility and listeners, so every branch below
        // resets them.
        View view = convertView;
        final BookMarkListItem item = items.get(position);

        // 使いまわすViewは可変なので、全ての設定を通す
        if (view == null) {
            view = inflater.inflate(itemLayoutResId, parent,
                    false);
        }
        switch (viewType) {
            // しおりであれば
            case 1:
                // Bookmark rows need both text views, the edit button and the checkbox in the item
                // layout.
                final TextView title01 = (TextView) view
                        .findViewById(R.id.dataItem01);
                final TextView date01 = (TextView) view
                        .findViewById(R.id.dataItem02);
                // 編集ボタンと削除モード時用チェックボックス
                final View          editView =
                        view.findViewById(R.id.bookmark_item_edit);
                final CheckBox      checkBox = (CheckBox) view
                        .findViewById(R.id.bookmark_listitem_checkbox);
                // The tag is rebound on each bind, so the click handler reads the item currently
                // shown in this row.
                editView.setTag(item);
                editView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // While content sync runs, the click only shows a toast and opens nothing.
                        if (syncManager.isSyncing(SyncConfig.SyncType.CONTENT)) {
                            Toast.makeText(contextRef.get(), R.string.shelf_sync_msg_wait, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        BookMarkListItem data = (BookMarkListItem) view.getTag();
                        // The edit action requires the context to be a BookMarkDialog; the item's
                        // index is looked up by identity in the current list.
                        BookMarkDialog bookMarkShelfActivity = (BookMarkDialog) contextRef
                                .get();
                        bookMarkShelfActivity.showEditMemo(data, items.indexOf(data), false);
                    }
                });
                checkBox.setTag(item);
                // The old listener is detached first so that setChecked on a recycled row does not
                // write the previous item's state or fire callbacks.
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(item.checked);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                        // During a sync the item's checked field is left unchanged and the box is
                        // set back to it on a posted runnable, after this callback returns.
                        if (syncManager.isSyncing(SyncConfig.SyncType.CONTENT)) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    checkBox.setChecked(((BookMarkListItem) checkBox.getTag()).checked);
                                }
                            });
                            Toast.makeText(contextRef.get(), R.string.shelf_sync_msg_wait, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ((BookMarkListItem) buttonView.getTag()).checked = isChecked;
                        if (optionPanelListener == null) {
                            return;
                        }
                        // Each check calls onItemChecked; an uncheck calls onAllItemsUnchecked
                        // only when nothing is left checked, e.g. unchecking the second of two
                        // checked rows fires it but the first does not.
                        if (isChecked) {
                            optionPanelListener.onItemChecked();
                        } else if (!isChecked) {
                            if (getCheckedItems().isEmpty()) {
                                optionPanelListener.onAllItemsUnchecked();
                            }
                        }
                    }
                });

                // Height is reset to WRAP_CONTENT on every bind; the params come from inflating
                // with the parent.
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.setLayoutParams(params);

                // 最初のテキストにタイトルを格納
                title01.setText(item.title);
                // 文字列リソース取得用のコンテキスト
                Context context = contextRef.get();

                // ページ数と日付を表示
                date01.setText(category == BookInfoUtils.Category.NOVEL ? String.format(
                        "%s %d%% %s", context.getString(R.string.reader_page),
                        item.pageNumber, item.getDateText())
                        : String.format("%d %s %s", item.pageNumber,
                        context.getString(R.string.reader_page), item.getDateText()));

                break;
            // 履歴であれば
            case 2:
                // History rows use only dataItem01 plus the two selection marker views.
                final TextView text01 = (TextView) view
                        .findViewById(R.id.dataItem01);
                View leftView = view.findViewById(R.id.view_index_left);
                View rightView = view.findViewById(R.id.view_selected);
                // Only the row at selectedPosition shows both markers; every other row hides them
                // with GONE.
                if (selectedPosition == position) {
                    leftView.setVisibility(View.VISIBLE);
                    rightView.setVisibility(View.VISIBLE);
                } else {
                    leftView.setVisibility(View.GONE);
                    rightView.setVisibility(View.GONE);
                }

                // 履歴なのでdataItem01のみ利用
                // 最初のテキストにタイトルを格納
                if(text01 != null) {
                    // Typeface and single-line mode are set again because the row may be recycled.
                    text01.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                    text01.setText(items.get(position).title);
                    text01.setSingleLine(true);
                }
                break;
            default:
                break;
        }
        return view;
    }

    /**
     * しおり一覧のすべてのアイテムのチェックをはずす。
     * <p>
     * Activity.runOnUiThread() などで、UIスレッドで実行されるように注意してください。
     */
    public final void uncheckAll() {
        // Clears every item's flag, then refreshes; the overridden notifyDataSetChanged then
        // reports that nothing is checked.
        int len = items.size();
        for (int i = 0; i < len; i++) {
            items.get(i).checked = false;
        }
        notifyDataSetChanged();
    }

    public final ArrayList<BookMarkListItem> getCheckedItems() {
        // Walks an array snapshot of items and returns a new list in list order, empty when
        // nothing is checked.
        ArrayList<BookMarkListItem> result = new ArrayList<BookMarkListItem>();
        for (BookMarkListItem item : items.toArray(new BookMarkListItem[0])) {
            if (item.checked) {
                result.add(item);
            }
        }

        return result;
    }

    public final void removeItems(ArrayList<BookMarkListItem> targetItems) {
        // A null argument removes the currently checked items.
        if (targetItems == null) {
            targetItems = getCheckedItems();
        }
        int size = targetItems.size();
        for (int index = 0; index < size; index++) {
            // Each index is looked up again after every removal, matching by identity; every
            // target must be present exactly once in items, since indexOf gives -1 otherwise and
            // remove(-1) throws.
            removeItemAt(items.indexOf(targetItems.get(index)));
        }

        // One refresh after all removals, which also fires onAllItemsUnchecked when no checked
        // items remain.
        notifyDataSetChanged();
    }

    private void removeItemAt(int index) {
        items.remove(index);
    }

    @Override
    public void notifyDataSetChanged() {
        // After the base refresh, any refresh with no checked items, including one from
        // setSelectedPosition, calls onAllItemsUnchecked.
        super.notifyDataSetChanged();

        ArrayList<BookMarkListItem> checkedList = getCheckedItems();
        if(optionPanelListener != null && checkedList.isEmpty()) {
            optionPanelListener.onAllItemsUnchecked();
        }
    }

    /**
     *  選択アイテムの位置を設定する.
     *
     *  @param position アイテムの位置
     */
    public final void setSelectedPosition(int position) {
        // Pass -1 to clear the highlight; the refresh rebinds the history rows.
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Every row is reported as enabled and clickable.
        return true;
    }

}
