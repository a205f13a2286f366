package com.talbeza.android.sh_naruto.store;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGLightContentsListItem;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.store.view.StoreProductListItemView;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The sub contents of a title with a check box each, for buying a selection of them at once.
 * New items not yet bought start selected; the listeners hear of the selection's total.
 */
public class SelectedSubContentsListAdapter extends ContentsListAdapter {

    /** The select-all text follows the selection. */
    public interface SelectedAllTextListener {
        void showSelectedAllText();

        void showNotSelectedAllText();
    }

    /** The buy button follows the selection's total. */
    public interface BuyingButtonListener {
        void onTotalChanged(int price, int totalCount, int purchaseCount);
    }

    /** Told of the item count after each page is added. */
    public interface AddItemListListener {
        void onItemListAdded(int listCount);
    }

    SelectedAllTextListener selectedAllTextListener;
    BuyingButtonListener buyingButtonListener;
    AddItemListListener addItemListListener;
    /** ids of the selected contents */
    final Set<String> selectedItems = new LinkedHashSet<String>();
    /** true once every page is loaded */
    boolean loadCompleted;

    public SelectedSubContentsListAdapter(Context context, MGPurchaseContentsManager purchaseContentsManager) {
        super(context, purchaseContentsManager);
    }

    @Override
    public void addItems(List<MGLightContentsListItem> items) {
        for (MGLightContentsListItem item : items) {
            if (!item.isPurchased()) {
                selectedItems.add(item.contentId);
            }
        }
        super.addItems(items);
        updateSelection();
        if (addItemListListener != null) {
            addItemListListener.onItemListAdded(contentsItems.size());
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        if (view instanceof StoreProductListItemView && ((StoreProductListItemView) view).checkBox != null) {
            final MGOnlineContentsListItem item = getItemAt(position);
            final android.widget.CheckBox checkBox = ((StoreProductListItemView) view).checkBox;
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(selectedItems.contains(item.contentId));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        selectedItems.add(item.contentId);
                    } else {
                        selectedItems.remove(item.contentId);
                    }
                    updateSelection();
                }
            });
        }
        return view;
    }

    /** True when every item is selected. */
    public boolean isAllSelected() {
        for (MGOnlineContentsListItem item : contentsItems) {
            if (!selectedItems.contains(item.contentId)) {
                return false;
            }
        }
        return !contentsItems.isEmpty();
    }

    public boolean isSelectionEmpty() {
        return selectedItems.isEmpty();
    }

    public void setAllSelected(boolean selected) {
        selectedItems.clear();
        if (selected) {
            for (MGOnlineContentsListItem item : contentsItems) {
                selectedItems.add(item.contentId);
            }
        }
    }

    /**
     * Redraws the rows and reports the selection: its price in coins over the items still to buy,
     * the selected count and the count still to buy.
     */
    public void updateSelection() {
        int price = 0;
        int totalCount = 0;
        int purchaseCount = 0;
        for (MGOnlineContentsListItem item : contentsItems) {
            if (!selectedItems.contains(item.contentId)) {
                continue;
            }
            totalCount++;
            // A row not drawn yet holds the listed copy; the cached item, which getView binds, knows it is bought.
            MGOnlineContentsListItem cached = MGContentsManager.getOnlineItem(item.contentId);
            if (!(cached != null ? cached : item).isPurchased()) {
                purchaseCount++;
                price += parsePrice(item.getPrice());
            }
        }
        notifyDataSetChanged();
        if (buyingButtonListener != null) {
            buyingButtonListener.onTotalChanged(price, totalCount, purchaseCount);
        }
        if (selectedAllTextListener != null) {
            if (isAllSelected()) {
                selectedAllTextListener.showSelectedAllText();
            } else {
                selectedAllTextListener.showNotSelectedAllText();
            }
        }
    }

    private static int parsePrice(String price) {
        try {
            return (price == null) ? 0 : Integer.parseInt(price);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
