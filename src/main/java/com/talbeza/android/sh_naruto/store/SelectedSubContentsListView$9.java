package com.talbeza.android.sh_naruto.store;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGLightContentsListItem;
import com.talbeza.android.sh_naruto.common.MGTaskManager;

import java.util.List;

class SelectedSubContentsListView$9 implements MGTaskManager.ConnectionNotifyListener {

    final SelectedSubContentsListView view;

    SelectedSubContentsListView$9(SelectedSubContentsListView subContentsListView) {
        view = subContentsListView;
    }

    @Override
    public final boolean onNotify(int i, int notifyResult, String s, MGLightContentsListItem item, List<MGTaskManager.ConnectionNotifyListener.SubContent> list) {
        // Stays null for results without a message. Then the busy state is cleared directly;
        // otherwise the dialog's cleanup does it.
        String errorMessage = null;
        StringBuilder sb = new StringBuilder("");
        switch (notifyResult) {
            // Shows content_include_impossible_purchase and posts a list reload before the dialog.
            case -31:
                errorMessage = view.context.getString(R.string.content_include_impossible_purchase);
                view.mainHandler.post(new SelectedSubContentsListView$12(view));
                break;
            // Delegated to storeCommon with no message here, so the screen is reset through $16
            // and $18.
            case -28:
                view.storeCommon.onNotify(i, notifyResult, s, item, list);
                break;
            case -27:
                // Only entries whose price really changed are named. If mergeSubContents returns
                // null, the name list is empty.
                List<MGTaskManager.ConnectionNotifyListener.SubContent> mergedSubContents = SelectedSubContentsListView.mergeSubContents(list);
                if (mergedSubContents != null) {
                    for (MGTaskManager.ConnectionNotifyListener.SubContent subContent : mergedSubContents) {
                        // A separator goes before every title but the first, e.g. "A, B".
                        if (!sb.toString().equals("")) {
                            sb.append(", ");
                        }
                        sb.append(subContent.title);
                    }
                }
                errorMessage = String.format(view.context.getString(R.string.contents_purchase_error_coin_price_changed_about_checked), sb.toString());
                view.mainHandler.post(new SelectedSubContentsListView$13(view));
                break;
            case 6:
                if (list != null) {
                    for (MGTaskManager.ConnectionNotifyListener.SubContent subContent : list) {
                        if (!sb.toString().equals("")) {
                            sb.append(", ");
                        }
                        sb.append(subContent.title);
                    }
                }
                errorMessage = String.format(view.context.getString(R.string.content_already_purchased_about_checked), sb.toString());
                // The follow-up task is posted only for a non-empty list. The message dialog is
                // shown either way.
                if (list != null && !list.isEmpty()) {
                    view.mainHandler.post(view.alreadyPurchasedTask(list));
                    break;
                }
                break;
            default:
                break;
        }
        if (errorMessage == null) {
            view.mainHandler.post(new SelectedSubContentsListView$16(view));
            view.mainHandler.post(new SelectedSubContentsListView$18(view));
        } else {
            view.mainHandler.post(new SelectedSubContentsListView$17(view, errorMessage));
        }
        return false;
    }
}
