/*
 * Turns a collection of purchased content items into a sorted list of purchase-history rows and
 * binds each row to a list item view. Top-level rows come from purchased, dated,
 * non-auto-renewable items that have no parent. Bulk-buying items also add child rows for their
 * tagged items that name them as parent, and itemComparator keeps each parent ahead of its
 * children. Row details are looked up through MGPurchaseContentsManager.getOnlineItem on every
 * bind, and parentView's mode decides whether a row shows its download button or a check icon.
 * setViewMode asks for confirmation and starts the parent view's delete task with selectedIds when
 * leaving delete mode, while addItem and removeItem change the rows after construction.
 */
package com.talbeza.android.sh_naruto.preference;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.ContentsListStatus;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.store.StoreUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

class PurchaseHistoryAdapter extends BaseAdapter {
    /**
     * Receives each row and its position once getView has filled it. Rows that return early
     * because their history item or online item is missing never reach it.
     */
    public interface OnGetViewListener {
        void onGetView(int position, View convertView);
    }
    OnGetViewListener listener;

    private final boolean initialized = true;
    private final LayoutInflater inflater;
    private final Context context;
    /**
     * Set on a row's check icon in delete mode only when MGDownloadManager.isDownloadBlocked is
     * true for that row's id; otherwise the icon's click listener is cleared.
     */
    View.OnClickListener clickListener;
    /**
     * Content ids checked in delete mode. isChecked tests membership to pick the check drawable,
     * and setViewMode clears the list when moving to normal mode.
     */
    final List<String> selectedIds = new ArrayList<>();
    /**
     * Supplies the mode read by arrangeViewByMode and isEnabled, both of which treat a null parent
     * as not being in normal mode, and owns the delete task started from the confirmation dialog.
     */
    PurchaseHistoryView parentView;

    /**
     * One row. contentId is the row's content id. parentId is the parent's content id for a child row,
     * or the literal "PARENT_ID_NONE" for a top-level row.
     */
    static class HistoryItem
    {
        final String contentId;
        final String parentId;

        HistoryItem(String contentId, String parentId) {
            this.contentId = contentId;
            this.parentId = parentId;
        }
    }

    /**
     * Flat row list in itemComparator order. It is read and changed through synchronized methods,
     * and getView reaches it only through getItem.
     */
    private final ArrayList<HistoryItem> items;
    /**
     * Pattern comes from the date_format string resource and is used to print each row's
     * last-updated date.
     */
    private final SimpleDateFormat dateFormat;

    /**
     * The passed collection is only iterated once by buildItems and is not kept, so later changes
     * go through addItem and removeItem.
     */
    public PurchaseHistoryAdapter(Context context, Collection<MGOnlineContentsListItem> contentsItems, PurchaseHistoryView view) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        this.items = buildItems(contentsItems);
        dateFormat = new SimpleDateFormat(this.context.getString(R.string.date_format));
        this.parentView = view;
    }

    /**
     * Filters the top-level items, expands each kept one with its children, then sorts the whole
     * list once.
     */
    private ArrayList<HistoryItem> buildItems(Collection<MGOnlineContentsListItem> contentsItems) {
        ArrayList<HistoryItem> itemList = new ArrayList<>();
        for (MGOnlineContentsListItem item : contentsItems) {
            // Example: a purchased item with no parent id and a last-updated date is kept; the
            // same item marked auto-renewable is skipped. Items with a parent id are skipped here
            // because children enter only through addItemWithChildren of their parent.
            if (!item.hasParentId() && item.isPurchased() && item.getLastUpdated() != null && !item.isAutoRenewable())
                addItemWithChildren(itemList, item);
        }

        Collections.sort(itemList, itemComparator);
        return itemList;
    }

    // Groups child items under their parent; the parent row comes first in its group.
    private final Comparator<HistoryItem> itemComparator = new Comparator()
    {
        // Orders rows by group first and, within a group, puts the parent before its children.
        // Online items that cannot be found sort after found ones at both levels.
        public int compare(Object first, Object second) {
            String groupKey1;
            String groupKey2;
            HistoryItem item1 = (HistoryItem)first;
            HistoryItem item2 = (HistoryItem)second;
            // Group key is a parent row's own id, or a child row's parent id. Example: parent A
            // and its child B (parentId A) both key on A, so they sort together.
            if (item1.parentId.equals("PARENT_ID_NONE")) {
                groupKey1 = item1.contentId;
            }
            else
                groupKey1 = item1.parentId;

            if (item2.parentId.equals("PARENT_ID_NONE")) {
                groupKey2 = item2.contentId;
            }
            else
                groupKey2 = item2.parentId;

            // Different groups are ordered by their group items with sortByLatestDateThenName, so
            // a child row moves with its parent, not by its own date.
            if (!groupKey1.equals(groupKey2)) {
                MGOnlineContentsListItem groupItem1 = MGPurchaseContentsManager.getOnlineItem(groupKey1);
                MGOnlineContentsListItem groupItem2 = MGPurchaseContentsManager.getOnlineItem(groupKey2);
                if (groupItem1 == null && groupItem2 == null)
                    return 0;
                if (groupItem1 == null)
                    return 1;
                if (groupItem2 == null)
                    return -1;
                else
                    return MGOnlineContentsListItem.sortByLatestDateThenName.compare(groupItem1, groupItem2);
            }
            // Same group: whichever row is the parent comes first, so the parent row heads its
            // children.
            if (item1.parentId.equals("PARENT_ID_NONE"))
                return -1;
            if (item2.parentId.equals("PARENT_ID_NONE"))
                return 1;
            // Two children of the same parent are ordered by their own items with
            // sortByLatestDateThenName.
            MGOnlineContentsListItem contentsItem1 = MGPurchaseContentsManager.getOnlineItem(item1.contentId);
            MGOnlineContentsListItem contentsItem2 = MGPurchaseContentsManager.getOnlineItem(item2.contentId);
            if (contentsItem1 == null && contentsItem2 == null)
                return 0;
            if (contentsItem1 == null)
                return 1;
            if (contentsItem2 == null)
                return -1;
            else
                return MGOnlineContentsListItem.sortByLatestDateThenName.compare(contentsItem1, contentsItem2);
        }

    };

    /**
     * Always adds the parent row; child rows are added only for bulk-buying items.
     */
    private static void addItemWithChildren(List<HistoryItem> list, MGOnlineContentsListItem item) {
        list.add(new HistoryItem(item.contentId, "PARENT_ID_NONE"));
        if (item.getContentsType() != MGOnlineContentsListItem.ContentsType.bulk_buying)
            return;
        Iterator<String> keyIterator = Arrays.asList(item.getTagNames()).iterator();
        do {
            if (!keyIterator.hasNext())
                break;
            String key = keyIterator.next();
            MGOnlineContentsListItem child = MGPurchaseContentsManager.getOnlineItem(key);
            // A tag name becomes a child row only if it resolves to an online item whose parent id
            // is this item's id. Example: tags [X, Y] where only X has parent id equal to this
            // item's id yields one child row, X.
            if (child != null && child.hasParentId() && child.getParentId().equals(item.contentId)) {
                list.add(new HistoryItem(key, item.contentId));
            }
        } while (true);
    }

    /**
     * Returns true when the caller may switch to newMode right away, and false when a confirmation
     * dialog now decides.
     */
    final boolean setViewMode(PurchaseHistoryView.PurchaseHistoryViewMode newMode, boolean showMsg) {
        switch (newMode) {
            case VIEW_MODE_NORMAL:
                // Nothing is selected, so leaving delete mode needs no confirmation.
                if (selectedIds.size() == 0)
                    return true;
                if (showMsg) {
                    // With a selection and showMsg set, the switch is deferred. Confirming starts
                    // the delete task, clears the selection and sets the mode on the parent view;
                    // declining changes nothing.
                    MGDialogManager.showCancelableTwinBtnAlert(
                            this.context, this.context.getString(R.string.purchase_history_msg_delete_alert),
                            this.context.getString(R.string.reader_ok), this.context.getString(R.string.reader_cancel),
                            true, new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
                                @Override
                                public final void onResult(boolean confirmed) {
                                    if (confirmed) {
                                        PurchaseHistoryView purchaseHistoryView = parentView;
                                        List<String> items = selectedIds;
                                        // With no purchase contents manager the delete task is not
                                        // started, yet the selection is still cleared and the mode
                                        // still set below.
                                        if (purchaseHistoryView.mPurchaseContentsManager == null)
                                            Log.e("PUBLIS", "PurchaseHistoryView :deleteContents can't delete mCmgr == null");
                                        else
                                            purchaseHistoryView.new ContentsDeleteTaskOnPurchaseHistory(items).execute(new Void[]{null});
                                        selectedIds.clear();
                                        if (parentView == null) {
                                            Log.e("PUBLIS", "PurchaseHistoryAdapter:showDeleteDialog mParent == null");
                                            return;
                                        }
                                        // Passes false as the second argument when setting the new
                                        // mode on the parent view.
                                        parentView.setMode(newMode, false);
                                    }
                                }
                                @Override
                                public final void onCancel() {
                                    // Cancelling the dialog is handled as a declined result, so
                                    // the selection and mode stay as they were.
                                    onResult(false);
                                }
                            }
                    );
                    return false;
                }
                // Without a prompt, the selection is simply dropped.
                selectedIds.clear();
                return true;
            // Entering delete mode is always allowed immediately.
            case VIEW_MODE_DELETE:
                return true;
            default:
                Log.e("PUBLIS", "PurchaseHistoryAdapter:update newMode unknown");
                return true;
        }
    }

    public synchronized int getCount() {
        return items.size();
    }

    /**
     * Returns null for any position outside 0 to count - 1.
     */
    public synchronized Object getItem(int position) {
        int count = getCount();
        if (position >= 0 && count > position) {
            return items.get(position + 0);
        }
        return null;
    }

    /**
     * The position doubles as the row id, so ids are not stable after addItem or removeItem change
     * the list.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // A recycled view is reused only if it is not one of the two other row views identified by
        // the subscription-status and no-history ids; otherwise a fresh purchase_history_item view
        // is inflated.
        if (rowView == null || rowView.getId() == R.id.purchase_history_subscription_status_item || rowView.getId() == R.id.purchase_history_none_history_message_item) {
            rowView = inflater.inflate(R.layout.purchase_history_item, null);
        }
        HistoryItem historyItem = (HistoryItem) getItem(position);
        if (historyItem == null) {
            return rowView;
        }
        boolean isChildRow = !historyItem.parentId.equals("PARENT_ID_NONE");
        String contentId = historyItem.contentId;
        MGOnlineContentsListItem item = MGPurchaseContentsManager.getOnlineItem(contentId);
        ImageView icon = rowView.findViewById(R.id.purchase_history_item_icon);
        TextView authorName = rowView.findViewById(R.id.purchase_history_item_author);
        TextView title = rowView.findViewById(R.id.purchase_history_item_title);
        TextView dateText = rowView.findViewById(R.id.purchase_history_item_price_and_date);
        ImageView coinImage = rowView.findViewById(R.id.purchase_history_item_coin_image);

        // A row whose online item cannot be found is hidden with GONE and returned without being
        // filled.
        if (item == null) {
            rowView.setVisibility(View.GONE);
            Log.w("PUBLIS","PurchaseHistoryAdapter:(MGOnlineContentsListItem) getItem(" + String.valueOf(position) + ") is null");
            return rowView;
        }
        // Child rows are indented by the sub-content padding; parent rows reset padding to zero so
        // a recycled child view loses its indent.
        if (isChildRow) {
            Resources res = rowView.getContext().getResources();
            int padding = res.getDimensionPixelSize(R.dimen.purchase_history_sub_content_padding_left);
            rowView.setPadding(padding, 0, 0, 0);
        } else {
            rowView.setPadding(0, 0, 0, 0);
        }
        if (title != null) {
            title.setText(item.getName());
        }
        if (authorName != null) {
            authorName.setText(item.getGenre());
        }
        if (icon != null) {
            StoreUtils.setContentsTypeIcon(icon, item);
        }
        // The coin image is always hidden in this list.
        coinImage.setVisibility(View.GONE);
        if (dateText != null) {
            String priceString = "";
            // An item without a last-updated date shows an empty date text.
            if (item.getLastUpdated() != null) {
                priceString = dateFormat.format(item.getLastUpdated());
            }
            dateText.setText(priceString);
        }
        // These views are stored as tags on the row so other code can reach them from the row
        // view.
        rowView.setTag(R.id.purchase_history_tag_contents_textview_price_date, dateText);
        rowView.setTag(R.id.purchase_history_tag_contents_textview_coin_icon, coinImage);
        ProgressBar progressBar = rowView.findViewById(R.id.purchase_history_item_progress);
        // The progress bar is visible only while the item's button status is DOWNLAODING, but its
        // progress value is set in every case.
        if (item.getButtonStatus() == ContentsListStatus.ButtonStatus.DOWNLAODING)
            progressBar.setVisibility(View.VISIBLE);
        else
            progressBar.setVisibility(View.INVISIBLE);
        progressBar.setProgress(item.getProgress());
        rowView.setTag(R.id.purchase_history_tag_contents_progressbar, progressBar);
        Button downloadBtn = rowView.findViewById(R.id.purchase_history_item_btn_download);
        rowView.setTag(R.id.purchase_history_tag_contents_button, downloadBtn);
        ImageView checkIcon = rowView.findViewById(R.id.purchase_history_item_check_icon);
        // Storing the row on the check icon lets getHistoryItemId walk from the icon back to the
        // row's download button.
        checkIcon.setTag(rowView);
        rowView.setTag(R.id.purchase_history_tag_contents_imageview_check, checkIcon);
        View buttonAndCheck = rowView.findViewById(R.id.purchase_history_item_btn_download_and_check_icon);
        rowView.setTag(R.id.purchase_history_tag_contents_button_and_check, buttonAndCheck);
        arrangeViewByMode(item, buttonAndCheck, downloadBtn, checkIcon);
        // The listener runs last, after every view in the row has been set.
        if (listener != null) {
            listener.onGetView(position, rowView);
        }
        return rowView;
    }

    /**
     * Without a parent view no layout is applied to the button and check icon. Any mode other than
     * delete falls through to the normal layout.
     */
    final void arrangeViewByMode(MGOnlineContentsListItem item, View buttonAndCheck, Button btndwnload, ImageView imgChk) {
        if (parentView == null) {
            Log.e("PUBLIS", "PurchaseHistoryAdapter:arrangeViewByMode mParent == null");
            return;
        }
        PurchaseHistoryView.PurchaseHistoryViewMode mode = parentView.mode;
        switch (mode) {
            case VIEW_MODE_NORMAL:
            default:
                arrangeNormalView(item, buttonAndCheck, btndwnload, imgChk);
                return;
            case VIEW_MODE_DELETE:
                arrangeDeleteView(item, buttonAndCheck, btndwnload, imgChk);
                break;
        }
    }

    /**
     * Normal mode shows the download button except for bulk-buying items and always hides the
     * check icon.
     */
    private static void arrangeNormalView(MGOnlineContentsListItem item, View buttonAndCheck, Button btndwnload, ImageView imgChk) {
        if (item.getContentsType() == MGOnlineContentsListItem.ContentsType.bulk_buying) {
            btndwnload.setVisibility(View.GONE);
        } else {
            btndwnload.setVisibility(View.VISIBLE);
        }
        imgChk.setVisibility(View.GONE);
        // The shared container is hidden when neither the button nor the check icon is visible, so
        // the row takes no space for it.
        if (isButtonOrCheckVisible(btndwnload, imgChk)) {
            buttonAndCheck.setVisibility(View.VISIBLE);
        } else {
            buttonAndCheck.setVisibility(View.GONE);
        }
    }

    /**
     * Delete mode hides the download button and shows a check icon for every item that is not
     * bulk-buying.
     */
    private void arrangeDeleteView(MGOnlineContentsListItem item, View buttonAndCheck, Button btndwnload, ImageView imgChk) {
        btndwnload.setVisibility(View.GONE);
        if (item.getContentsType() == MGOnlineContentsListItem.ContentsType.bulk_buying) {
            imgChk.setVisibility(View.GONE);
        } else {
            imgChk.setVisibility(View.VISIBLE);
            // The drawable reflects whether the row's id is in selectedIds.
            if (isChecked(imgChk)) {
                imgChk.setImageResource(R.drawable.history_purchase_ic_check);
            } else {
                imgChk.setImageResource(R.drawable.option_shelf_chk);
            }
        }
        if (isButtonOrCheckVisible(btndwnload, imgChk)) {
            buttonAndCheck.setVisibility(View.VISIBLE);
            
        } else {
            buttonAndCheck.setVisibility(View.GONE);
        }
        // Clickability and the opaque or faded alpha both follow
        // MGDownloadManager.isDownloadBlocked for the row's id; each alpha value comes from an
        // integer resource.
        if (MGDownloadManager.isDownloadBlocked(getHistoryItemId(imgChk))) {
            imgChk.setOnClickListener(clickListener);
            Resources res = context.getResources();
            imgChk.setAlpha(res.getInteger(R.integer.purchase_history_checkbox_opaque_enabled));
            return;
        }
        imgChk.setOnClickListener(null);
        Resources res = context.getResources();
        imgChk.setAlpha(res.getInteger(R.integer.purchase_history_checkbox_opaque_disabled));
    }

    private static boolean isButtonOrCheckVisible(Button button, ImageView imageview) {
        return button.getVisibility() == View.VISIBLE || imageview.getVisibility() == View.VISIBLE;
    }

    /**
     * A row whose download button has no tag gives a null id, which matches only if null was added
     * to selectedIds.
     */
    final boolean isChecked(ImageView imageview) {
        String itemId = getHistoryItemId(imageview);
        return selectedIds.contains(itemId);
    }

    /**
     * Follows check icon tag to row view, row tag to download button, then reads the button's own
     * tag as a HistoryItem and returns its content id, or null when that tag is missing.
     */
    static String getHistoryItemId(ImageView imgChk) {
        Button downloadBtn = (Button) ((View) imgChk.getTag()).getTag(R.id.purchase_history_tag_contents_button);
        Object tag = downloadBtn.getTag();
        if (tag == null) {
            return null;
        }
        HistoryItem historyItem = (HistoryItem) tag;
        return historyItem.contentId;
    }

    /**
     * HistoryItem does not override equals, so this finds only the same instance, not a row with
     * equal ids.
     */
    public final synchronized int indexOfItem(HistoryItem historyItem) {
        return items.indexOf(historyItem);
    }

    /**
     * Returns the first row, parent or child, whose content id equals contentId, or null if there is none.
     */
    public final synchronized HistoryItem findItem(String contentId) {
        Iterator<HistoryItem> iterator;
        iterator = items.iterator();
        HistoryItem historyItem;
        do {
            if (!iterator.hasNext()) {
                return null;
            }
            historyItem = iterator.next();
        } while (!historyItem.contentId.equals(contentId));
        return historyItem;
    }

    /**
     * Returns false without changes if any row, parent or child, already has this content id.
     * Otherwise it adds the item and its children and re-sorts all rows.
     */
    public final synchronized boolean addItem(MGOnlineContentsListItem item) {
        Iterator<HistoryItem> iterator;
        iterator = items.iterator();
        HistoryItem historyItem;
        do {
            if (!iterator.hasNext()) {
                addItemWithChildren(items, item);
                Collections.sort(items, itemComparator);
                return true;
            }
            historyItem = iterator.next();
        } while (!historyItem.contentId.equals(item.contentId));
        return false;
    }

    /**
     * Removes every row with the item's content id and every child row whose parent id equals it.
     * Example: rows [A, B child of A, C] and removeItem(A) leaves [C] and returns true; returns
     * false when nothing matched.
     */
    public final synchronized boolean removeItem(MGOnlineContentsListItem item) {
        boolean removed = false;
        Iterator<HistoryItem> iterator = items.iterator();
        do {
            if (!iterator.hasNext()) {
                return removed;
            }
            HistoryItem historyItem = iterator.next();
            if (historyItem.contentId.equals(item.contentId)) {
                iterator.remove();
                removed = true;
                continue;
            }
            if (historyItem.parentId.equals(item.contentId)) {
                iterator.remove();
                removed = true;
            }
        } while (true);
    }

    /**
     * Rows can be clicked only in normal mode; with no parent view every row is disabled.
     */
    public boolean isEnabled(int position) {
        return parentView != null && parentView.mode == PurchaseHistoryView.PurchaseHistoryViewMode.VIEW_MODE_NORMAL;
    }

}
