/*
 * Shows feed entries from RSSItemCache as modal dialogs: the newest "notification" entry, unless
 * its key matches the last one recorded, and every "get_coin" entry not yet recorded, one after
 * another from the oldest. An entry whose link parses as a URL gets a WebView dialog with
 * JavaScript and a close button; otherwise it gets a single-OK alert. notificationDialog and
 * coinDialog hold the open dialog of each kind and block another of that kind until dismissal
 * clears them. Keys are written to the cache right after a dialog is shown, and onFinish runs
 * either at once when nothing is shown or when the dialog flow ends.
 */
package com.talbeza.android.sh_naruto.news;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.WebViewWithFooter;
import com.talbeza.android.sh_naruto.coin.CoinBonusEventTools;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_naruto.news.RSSTextView.RssItem;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * お知らせ機能の制御機構を持つクラス. 
 */
public class RssNotification {

    /**
     * Non-null while a notification dialog is open. It is set by the show methods and cleared on
     * confirm or dismiss.
     */
    private Dialog notificationDialog = null;
    /**
     * Plays the same role for coin dialogs. Its dismissal also starts the check for the next coin
     * entry.
     */
    private Dialog coinDialog = null;

    private final class SortPubDateComparator implements Comparator<Object> {
        private final boolean asc;
        /**
         * Parses English dates of the "Sun, 01 Jan 2012 10:00:00 +0900" form. Each comparator owns
         * its own formatter instance.
         */
        private final SimpleDateFormat dateFormat = new SimpleDateFormat(
                "EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

        private Date parseDate(final String date) {
            try {
                return dateFormat.parse(date);
            } catch (ParseException e) {
                // A date that cannot be parsed becomes the epoch, so that entry sorts as the
                // oldest.
                return new Date(0);
            }
        }

        SortPubDateComparator(final boolean asc) {
            this.asc = asc;
        }

        @Override
        public int compare(Object lhs, Object rhs) {

            RssItem left = (RssItem)lhs;
            RssItem right = (RssItem)rhs;

            Date rightDate = parseDate(right.pubDate);
            Date leftDate = parseDate(left.pubDate);

            // asc が true の場合は pubDate の新しい順
            if (this.asc) {
                return rightDate.compareTo(leftDate);
            } else {
                // With false, as used by showCoinBonus, entries are ordered oldest first.
                return leftDate.compareTo(rightDate);
            }
        }
    }

    //////////////////////////////////
    // for お知らせ
    /**
     * 最新のお知らせを表示する.
     */
    public final void showNotification(final Context context, final Runnable onFinish) {
        // 表示するRssItemを取得
        List<RssItem> items = getNotificationItems();
        // アイテムがなければ何もしない
        if (items.size() == 0) {
            // When there are no entries, onFinish runs straight away on the caller's thread.
            if (onFinish != null) {
                onFinish.run();
            }
            return;
        }
        // pubDateを降順にソートして最新のお知らせのみ表示
        Collections.sort(items, new SortPubDateComparator(true));
        // After the descending sort, index 0 is the entry with the newest pubDate.
        RssItem item = items.get(0);

        // 同じお知らせが既に表示済みであれば表示しない
        if (isLastShown(item)) {
            if (onFinish != null) {
                onFinish.run();
            }
            return;
        }
        // linkが有効なURLかどうかで表示ダイアログを変える
        if (isValidUrl(item)) {
            showWebDialog(context, item, onFinish);
        } else {
            showDialogWithButton(context, item, onFinish);
        }
        // 表示済みキーをキャッシュにセット
        if (notificationDialog != null) {
            RSSItemCache.setLastNotifiedGuid(item.itemKey);
            notificationDialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * 表示済みのお知らせかどうかを判定する.
     * @return  true:表示済み
     */
    private static boolean isLastShown(final RssItem item) {
        String lastKey = RSSItemCache.getLastNotifiedGuid();
        // A null key means nothing has been recorded yet, so every entry counts as unseen.
        if (lastKey == null) {
            return false;
        }
        return lastKey.equals(item.itemKey);
    }

    /**
     * キャッシュから、お知らせ通知を取得する.
     * @return  カテゴリがnotificationのお知らせのリスト
     */
    private static List<RssItem> getNotificationItems() {
        List<RssItem> allItems = RSSItemCache.getAllItems();
        List<RssItem> items = new ArrayList<RssItem>();
        for (RssItem item : allItems) {
            // notificationのお知らせ
            if ("notification".equals(item.category)) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * お知らせのリンクが有効なURLかどうかを判定する.
     * @return  true:有効なURL
     */
    private static boolean isValidUrl(final RssItem item) {
        try {
            new URL(item.link);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * OKボタン付きのダイアログでお知らせを表示する.
     */
    private void showDialogWithButton(Context context, RssItem item, final Runnable onFinish) {
        // Returns without showing anything while another notification dialog is still open.
        if (notificationDialog != null) {
            return;
        }
        notificationDialog = MGDialogManager.showSingleBtnAlert(context, item.title, item.body,
                context.getString(R.string.MGV_DLG_LABEL_OK),
                new MGDialogManager.SingleBtnAlertDlgListener() {
                    @Override
                    public final void onConfirm() {
                        // Clearing the field on confirm lets a later call show the next
                        // notification.
                        notificationDialog = null;
                        if (onFinish != null) {
                            onFinish.run();
                        }
                    }
                });
    }

    /**
     * linkで指定したURLを表示するWebViewのダイアログを作成する.
     */
    private static Dialog createWebDialog(Context context, RssItem item,
            DialogInterface.OnDismissListener dismissListener, WebViewClient viewClient) {
        // The WebView wraps its content height and hides its footer. The link starts loading
        // before the dialog is created.
        WebViewWithFooter webDetail = new WebViewWithFooter(context, null);
        webDetail.setWebViewHeightWrapContent();
        if (viewClient != null) {
            webDetail.setWebViewClient(viewClient);
        }
        webDetail.hideFooter();
        webDetail.webSettings.setJavaScriptEnabled(true);
        webDetail.loadUrl(item.link);
        Dialog dialog = new AlertDialog.Builder(context).setView(webDetail).create();
        dialog.setOnDismissListener(dismissListener);
        MGDialogManager.setBackKeyListener(dialog);
        MGDialogManager.registerDialogContext(dialog, context);

        return dialog;
    }

    /**
     * linkで指定したURLをWebDialogで表示する.
     */
    private void showWebDialog(final Context context, RssItem item, final Runnable onFinish) {
        if (notificationDialog != null) {
            return;
        }
        // JavaScriptを有効にしたWebViewのダイアログ
        notificationDialog = createWebDialog(context, item, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                notificationDialog = null;
                if (onFinish != null) {
                    onFinish.run();
                }
            }
        }, new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A URL accepted by ExtensionSchemeUtils closes the dialog, and its dismiss
                // listener then runs onFinish. Returning false still lets the WebView load the URL
                // itself.
                if (ExtensionSchemeUtils.isUriValid(context, url)) {
                    // 該当するURLの場合はダイアログを閉じる
                    if (notificationDialog != null) {
                        notificationDialog.dismiss();
                    }
                }
                return false;
            }
        });
        // The dialog is shown first, and only then are its window's width adjusted and the close
        // button added.
        notificationDialog.show();
        MGDialogManager.adjustDialogWidth(context, notificationDialog.getWindow());
        addCloseButton(context, notificationDialog);
    }

    //////////////////////////////////
    // for コインボーナス

    /**
     * 未表示のコインボーナスのお知らせを表示する.
     */
    public final void showCoinBonus(final Context context, final Runnable onFinish) {
        // 表示するRssItemを取得
        // 複数あった場合、pubDateの古い順にソートして対象を決定し、順に表示
        List<RssItem> items = getCoinItems();
        // アイテムがなければ何もしない
        if (items.size() == 0) {
            if (onFinish != null) {
                onFinish.run();
            }
            return;
        }
        // Sorted oldest first, so unseen coin entries are shown in the order they were published.
        Collections.sort(items, new SortPubDateComparator(false));
        // キャッシュにないアイテムを選択する
        RssItem target = null;
        for (RssItem item : items) {
            // The key of the entry just shown is recorded in showCoinItem before its dialog is
            // dismissed, so when dismissal calls this method again, the next unseen entry is
            // found.
            if (!RSSItemCache.isNotifiedGuid(item.itemKey)) {
                target = item;
                break;
            }
        }
        // 表示ダイアログを表示
        if (target != null) {
            showCoinItem(context, target, onFinish);
        } else {
            // When every coin entry has already been seen, the chain ends and onFinish runs.
            if (onFinish != null) {
                onFinish.run();
            }
        }
    }

    /**
     * コインの通知を表示する.
     */
    private void showCoinItem(Context context, RssItem item, final Runnable onFinish) {
        // Returns without showing anything while another coin dialog is still open.
        if (coinDialog != null) {
            return;
        }
        // linkが有効なURLかどうかで表示ダイアログを変える
        if (isValidUrl(item)) {
            showCoinWebDialog(context, item, onFinish);
        } else {
            showCoinButtonDialog(context, item, onFinish);
        }
        // 表示済みキーをキャッシュに追加
        if (coinDialog != null) {
            RSSItemCache.addNotifiedGuid(item);
            coinDialog.setCanceledOnTouchOutside(false);
            // 登録済みリストに入っていなければ入れる
            ArrayList<String> list = RSSItemCache.getSelectedGuids();
            String guid = item.itemKey;
            boolean exist = false;
            for (String s : list) {
                if (s.equals(guid)) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                list.add(guid);
                RSSItemCache.saveSelectedGuids(list);
            }
        }
    }

    /**
     * キャッシュから、ボーナス通知を取得する.
     * @return  キーget_coinのお知らせのリスト（複数）
     */
    private static List<RssItem> getCoinItems() {
        List<RssItem> allItems = RSSItemCache.getAllItems();
        List<RssItem> items = new ArrayList<RssItem>();
        for (RssItem item : allItems) {
            // get_coinのお知らせ
            if ("get_coin".equals(item.category)) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * OKボタン付きのダイアログでコインの通知を表示する.
     */
    private void showCoinButtonDialog(final Context context, RssItem item, final Runnable onFinish) {
        if (coinDialog != null) {
            return;
        }
        // ダイアログ作成
        coinDialog = MGDialogManager.showSingleBtnAlert(context, item.title, item.body,
                context.getString(R.string.MGV_DLG_LABEL_OK),
                new MGDialogManager.SingleBtnAlertDlgListener() {
                    @Override
                    public final void onConfirm() {
                        // The field is cleared before showCoinBonus runs, because that call
                        // returns early while coinDialog is non-null.
                        coinDialog = null;
                        // 他のお知らせがあるかどうかを再びチェック
                        showCoinBonus(context, onFinish);
                    }
                });
    }

    /**
     * linkで指定したURLをWebDialogで表示する.
     */
    private void showCoinWebDialog(final Context context, RssItem item, final Runnable onFinish) {
        if (coinDialog != null) {
            return;
        }
        // コインボーナスのイベント通知で自動的に閉じるように
        final CoinBonusEventTools tools = CoinBonusEventTools.getInstance();
        // Any event from CoinBonusEventTools closes the open coin dialog. The dismiss listener
        // then removes this observer, so it cannot act on later dialogs.
        final Observer observer = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                if (coinDialog != null) {
                    coinDialog.dismiss();
                }
            }
        };
        tools.addObserver(observer);

        // JavaScriptを有効にしたWebViewのダイアログ
        coinDialog = createWebDialog(context, item, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                tools.deleteObserver(observer);
                coinDialog = null;
                // 他のお知らせがあるかどうかを再びチェック
                showCoinBonus(context, onFinish);
            }
        }, null);
        coinDialog.show();
        MGDialogManager.adjustDialogWidth(context, coinDialog.getWindow());
        addCloseButton(context, coinDialog);
    }

    /**
     * ダイアログの右上に閉じるボタンを設置する
     */
    private void addCloseButton(Context context, final Dialog alertDialog) {
        // ダイアログを閉じるためのボタン
        ImageView imgCloseBtn = new ImageView(context);
        imgCloseBtn.setImageResource(R.drawable.naruto_h_ic_close);
        imgCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        // Converts 2dp to pixels; for example, a density of 3.0 gives a margin of 6px.
        int btnMargin = (int)(context.getResources().getDisplayMetrics().density * 2);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.RIGHT | Gravity.TOP;
        params.rightMargin = btnMargin;
        // Added as extra content over the dialog window, pinned to its top-right corner.
        alertDialog.getWindow().addContentView(imgCloseBtn, params);
    }
}
