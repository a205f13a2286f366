/*
 * Static helpers shared by the viewer screens: resume-page storage keys, broadcasts sent when a
 * viewer leaves or returns to the foreground, music-stream muting, page-turn detection from tap
 * positions, stored flags for the last viewed content, cancelled PPV purchases and hidden ads, and
 * the front-viewer ad dialog. The tap helpers read the page-move area from PublisPreferenceManager
 * and the screen size from the WindowManager on every call, so they follow setting changes at
 * once. The preference helpers keep no state of their own; they read and write only through the
 * MGDatabaseManager passed in, each under a fixed string key shared by its save, get and clear
 * methods.
 */
package com.talbeza.android.sh_naruto.viewer.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.WebViewWithFooter;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.SLIM_CONFIG;
import com.talbeza.android.sh_naruto.preference.PublisPreferenceManager;
import com.talbeza.android.sh_naruto.viewer.ibunko.ReaderActivity;
import com.talbeza.android.sh_naruto.viewer.ibunko.ReaderUtils;
import com.talbeza.android.util.ScreenUtils;

import java.util.Date;

public class ViewerUtil {

    /**
     * Result of the horizontal tap test; NONE means the tap must not turn a page.
     */
    public enum TapPageMoveDirection {
        NONE, LEFT, RIGHT
    }

    public enum VerticalTapPageMoveDirection {
        NONE, UP, DOWN
    }

    /**
     * getReaderMenuType below returns only CONTENTS or INDEX.
     */
    public enum ReaderMenuType {
        INDEX, CONTENTS, READING_BONUS, NONE
    }

    private ViewerUtil() {
        // 外部からのインスタンス生成を禁止するためprivateコンストラクタを宣言
    }

    public static void resetAdCache() {}

    public static void refreshPpvState() {}

    public static void refreshRentalState() {}

    /**
     * Reads under the same key that saveResumePageData writes, so a look-inside preview and the
     * full book keep separate resume positions for one content id.
     */
    public static MGDatabaseManager.ResumePageData loadResumePageData(MGDatabaseManager mgDatabaseManager, boolean lookInside, String content_id) {
        String database_id = ViewerUtil.buildResumeKey(lookInside, content_id);
        return mgDatabaseManager.getResumePageData(database_id);
    }

    public static void saveResumePageData(MGDatabaseManager mgDatabaseManager, boolean lookInside, String content_id, MGDatabaseManager.ResumePageData resumePageData) {
        String database_id = ViewerUtil.buildResumeKey(lookInside, content_id);
        mgDatabaseManager.saveResumePageData(database_id, resumePageData);
    }

    // 読み込み時も保存時も、lookInsideがtrueなら合成したIDを使う
    private static String buildResumeKey(boolean lookInside, String content_id) {
        // For example content id "abc" is stored as "abc" when reading the full book and as
        // "abc_lookinside" in preview mode.
        return lookInside ? content_id + "_lookinside" : content_id;
    }

    // ブロードキャスト関連
    public static final void sendOnChangeOtherAppBroadcast(Context context) {
        Intent intent = new Intent();
        // Receivers must register this exact action string; changing it here without changing them
        // stops the viewer from hearing about app switches.
        intent.setAction("com.talbeza.android.sh_naruto.ViewerUtil.ACTION_ONCHANGE_OTHER_APP");
        context.sendBroadcast(intent);
    }

    public static final void sendRestartRenderingBroadcast(Context context) {
        Intent intent = new Intent();
        // Pairs with the ACTION_ONCHANGE_OTHER_APP broadcast: onPauseViewer sends that one and
        // onResumeViewer sends this one.
        intent.setAction("com.talbeza.android.sh_naruto.ViewerUtil.ACTION_RESTART_RENDERING");
        context.sendBroadcast(intent);
    }

    /**
     * A viewer screen goes to the background (another app, or a screen over the reader): the
     * sound is set as asked and the viewer behind is told that another app took over.
     */
    public static final void onPauseViewer(Context context, boolean muteSound) {
        // The stream is muted or unmuted before the broadcast goes out.
        setStreamMute(context, muteSound);
        sendOnChangeOtherAppBroadcast(context);
    }

    /** Back from another app: the viewer behind draws its pages again. */
    public static final void onResumeViewer(Context context) {
        sendRestartRenderingBroadcast(context);
    }

    /** Episodes are the pay-per-view contents, licensed one by one online. */
    public static final boolean isEpisodeContent(String contentId) {
        return MGContentsManager.isLicensedOnline(contentId);
    }

    public static final boolean isSoundEnabled() {
        // The stored value is cast to Integer, so the setting must hold an Integer or the cast
        // fails; any nonzero value counts as enabled.
        return ((Integer) PublisPreferenceManager.getInstance().getValue(R.string.setting_key_sound)).intValue() != 0;
    }

    /**
     * Does not flip the current mute state: it makes the music stream match the sound setting,
     * unmuting when sound is enabled and muting when it is disabled, so calling it twice gives the
     * same result.
     */
    public static final void toggleSoundMute(Context context) {
        if(isSoundEnabled()) {
            ViewerUtil.setStreamMute(context, false);
        } else {
            ViewerUtil.setStreamMute(context, true);
        }
    }

    public static final void setStreamMute(Context context, boolean mute) {
        // Only STREAM_MUSIC is affected; other streams keep their state.
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
    }

    public static final int getDefaultTapAreaSize() {
        // A fixed 50; the tap tests below take their strip width from the stored setting instead.
        return 50;
    }

    /**
     * Returns the width in pixels of the page-turn strip; the comic setting is the default key.
     */
    public static final int getTapPageMoveArea(Context context, boolean novel) {
        int keyResId = R.string.setting_key_comic_tap_page_move_area;
        // Inside the settings screen the novel key is picked by which settings XML is open, and novel
        // is ignored there.
        if(context instanceof SettingViewerActivity) {
            SettingViewerActivity settingViewerActivity = (SettingViewerActivity)context;
            // Any one of these three settings screens counts as a novel screen.
            int novelSettings = settingViewerActivity.settingsResId == R.xml.setting_viewer_top || settingViewerActivity.settingsResId == R.xml.setting_viewer_epub_novel_top ||
                    settingViewerActivity.settingsResId == R.xml.setting_viewer_xmdf_novel_top ? 1 : 0;
            if(novelSettings != 0) keyResId = R.string.setting_key_novel_tap_page_move_area;
        } else if(novel) {
            keyResId = R.string.setting_key_novel_tap_page_move_area;
        }
        // The setting may be stored as any object whose text is a whole number; text that does not
        // parse throws NumberFormatException.
        return Integer.parseInt(PublisPreferenceManager.getInstance().getValue(keyResId).toString());
    }

    private static final int getTapAreaOffset(Context context, boolean novel) {
        // Offset from the top below which taps may turn pages: 40% of screen height, moved up as
        // the area grows past the default. Height 1920, default 50, current 80:
        // (int)(1920*0.4)=768, plus (50-80)*0.666=-19.98, giving 748. Screen height comes from the
        // preference manager's context; the given context only picks the setting key.
        return (int)((float)((int)((float)ScreenUtils.getScreenHeight(PublisPreferenceManager.getInstance().context) * 0.4F))
                + (float)(PublisPreferenceManager.getInstance().getDefaultTapPageMoveArea() - ViewerUtil.getTapPageMoveArea(context, novel)) * 0.666F);
    }

    public static final int getTapAreaBottom(Context context, boolean novel) {
        // With display height 1920 and offset 748, the tap zone bottom is 1172.
        return ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight() - ViewerUtil.getTapAreaOffset(context, novel);
    }

    public static final TapPageMoveDirection getTapPageMoveDirectionForItem(Context context, float x, float y,
                                                                      MGOnlineContentsListItem mGOnlineContentsListItem) {
        // Vertically scrolled items never turn pages by side taps.
        if(ReaderUtils.isVerticalScroll(mGOnlineContentsListItem)) {
            return TapPageMoveDirection.NONE;
        }
        return ViewerUtil.getTapPageMoveDirection(context, x, y, ReaderUtils.isNovel(mGOnlineContentsListItem));
    }

    /**
     * x and y are in pixels. Taps above the offset never turn a page. With width 1080 and
     * area 50, x < 50 is LEFT, x > 1030 is RIGHT, and the edges at exactly 50 or 1030 give NONE.
     */
    public static final TapPageMoveDirection getTapPageMoveDirection(Context context, float x, float y, boolean novel) {
        int area = ViewerUtil.getTapPageMoveArea(context, novel);

        int offset = ViewerUtil.getTapAreaOffset(context,novel);

        // Width comes from the default display, so x must be measured across the full screen, not
        // a smaller view.
        int width = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();

        // The offset check runs first, so a tap high on the left or right edge still gives NONE.
        if((float)offset > y) {
            return TapPageMoveDirection.NONE;
        }
        if((float)area > x) {
            return TapPageMoveDirection.LEFT;
        }
        if((float)(width - area) < x) {
            return TapPageMoveDirection.RIGHT;
        }
        return TapPageMoveDirection.NONE;
    }

    /**
     * With height 1920 and area 50, y < 50 is UP and y > 1870 is DOWN; everything between
     * is NONE.
     */
    public static final VerticalTapPageMoveDirection getVerticalTapPageMoveDirection(Context context, float y, boolean novel) {
        // Unlike the horizontal test, no offset is applied: the whole screen height is checked.
        VerticalTapPageMoveDirection verticalTapPageMoveDirection = VerticalTapPageMoveDirection.NONE;

        int area = ViewerUtil.getTapPageMoveArea(context, novel);

        int height = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();

        if((float)area > y) {
            verticalTapPageMoveDirection = VerticalTapPageMoveDirection.UP;
        } else if((float)(height - area) < y) {
            verticalTapPageMoveDirection = VerticalTapPageMoveDirection.DOWN;
        }
        return verticalTapPageMoveDirection;
    }

    public static final ReaderMenuType getReaderMenuType(MGOnlineContentsListItem mGOnlineContentsListItem) {
        // Items with a contents menu get CONTENTS; all others fall back to INDEX.
        if(ReaderUtils.hasContentsMenu(mGOnlineContentsListItem)) {
            return ReaderMenuType.CONTENTS;
        }
        return ReaderMenuType.INDEX;
    }

    public static final void truncateToSecond(Date date) {
        // Changes the given Date in place; nothing is returned.
        date.setTime(ViewerUtil.truncateMillis(date.getTime()));
    }

    private static final long truncateMillis(long timestamp) {
        // Integer division drops the milliseconds: 1234567 becomes 1234000. Negative values round
        // toward zero, so -1500 becomes -1000.
        return timestamp / 1000L * 1000L;
    }

    public static final void truncateBookmarkTime(BookMarkListItem item) {
        // Changes the item's timestamp field in place.
        item.timestamp = ViewerUtil.truncateMillis(item.timestamp);
    }

    public static void deleteDownloadedContents(final MGPurchaseContentsManager contentsManager, final String contentId) {
        // Both public delete methods share one helper, so each call issues two deletions in
        // sequence.
        ViewerUtil.deleteDownloadContentsWithListener(contentsManager, contentId);
    }

    public static void deleteDownloadedContentsAgain(final MGPurchaseContentsManager contentsManager, final String contentId) {
        ViewerUtil.deleteDownloadContentsWithListener(contentsManager, contentId);
    }

    // 削除完了後にもう一度削除を実行する
    private static void deleteDownloadContentsWithListener(final MGPurchaseContentsManager contentsManager, final String contentId) {
        contentsManager.deleteDownloadContents(contentId, new MGPurchaseContentsManager.DeleteDownloadContentsListener(){

            @Override
            public final void onDeleted() {
                // The second deletion starts only after the first reports completion; its own
                // listener does nothing.
                contentsManager.deleteDownloadContents(contentId, new MGPurchaseContentsManager.DeleteDownloadContentsListener(){

                    @Override
                    public final void onDeleted() {
                    }
                });
            }
        });
    }

    public static boolean saveLastViewedContentId(MGDatabaseManager mGDatabaseManager, String contentId) {
        // Returns whatever putStringPreference reports for the write.
        return mGDatabaseManager.putStringPreference("last_viewed_content_id", contentId);
    }

    public static boolean clearLastViewedContentId(MGDatabaseManager mGDatabaseManager) {
        // Clears by storing null under the same key that save and get use.
        return mGDatabaseManager.putStringPreference("last_viewed_content_id", null);
    }

    public static String getLastViewedContentId(MGDatabaseManager mGDatabaseManager) {
        return mGDatabaseManager.getStringPreference("last_viewed_content_id");
    }

    /**
     * The rights id is stored as its decimal text, so getCanceledPpvRightsId returns a String the
     * caller must parse. The key name is used as it stands by the save, clear and get methods
     * alike.
     */
    public static void saveCanceledPpv(MGDatabaseManager mGDatabaseManager, String contentId, int rightsId) {
        mGDatabaseManager.putStringPreference("canceled_ppv_rights_is", String.valueOf(rightsId));
        // The two writes are separate and their results are ignored, so a failure can leave one
        // key set without the other.
        mGDatabaseManager.putStringPreference("canceled_ppv_content_id", contentId);
    }

    public static void clearCanceledPpv(MGDatabaseManager mGDatabaseManager) {
        mGDatabaseManager.putStringPreference("canceled_ppv_rights_is", null);
        mGDatabaseManager.putStringPreference("canceled_ppv_content_id", null);
    }

    public static String getCanceledPpvContentId(MGDatabaseManager mGDatabaseManager) {
        return mGDatabaseManager.getStringPreference("canceled_ppv_content_id");
    }

    public static String getCanceledPpvRightsId(MGDatabaseManager mGDatabaseManager) {
        return mGDatabaseManager.getStringPreference("canceled_ppv_rights_is");
    }

    public static void saveCancelledRentalPpvContentId(MGDatabaseManager mGDatabaseManager, String contentId) {
        // A different key from canceled_ppv_content_id, so a cancelled rental and a cancelled PPV
        // purchase are stored apart.
        mGDatabaseManager.putStringPreference("cancelled_rental_ppv_content_id", contentId);
    }

    public static String getCancelledRentalPpvContentId(MGDatabaseManager mGDatabaseManager) {
        return mGDatabaseManager.getStringPreference("cancelled_rental_ppv_content_id");
    }

    public static void clearCancelledRentalPpvContentId(MGDatabaseManager mGDatabaseManager) {
        mGDatabaseManager.putStringPreference("cancelled_rental_ppv_content_id", null);
    }

    public static void setAdvertisementHidden(MGDatabaseManager mGDatabaseManager, boolean hidden) {
        mGDatabaseManager.putBooleanPreference("hide_advertisement", hidden);
    }

    public static boolean isAdvertisementHidden(MGDatabaseManager mGDatabaseManager) {
        // Defaults to false: ads are shown until the hidden flag has been stored.
        return mGDatabaseManager.getBooleanPreference("hide_advertisement", false);
    }

    public static void showAdvertisement(MGDatabaseManager mGDatabaseManager) {
        // Same effect as setAdvertisementHidden with false.
        mGDatabaseManager.putBooleanPreference("hide_advertisement", false);
    }

    public static void clearPlaybackState() {}

    /**
     * Returns null, with no dialog shown, when the item is null or has no front-viewer ad URL.
     * Otherwise the returned dialog is already showing, with a close button in its top-right
     * corner.
     */
    public static AlertDialog createAdDialog(Context ctx, MGOnlineContentsListItem item, WebViewClient adWebViewClient, DialogInterface.OnCancelListener onCancelListener) {
        if(item == null) {
            return null;
        }
        String cpAdURL = item.getTagValue(SLIM_CONFIG.TagGroupType.AD_URL_FRONT_VIEWER);
        if (cpAdURL == null || cpAdURL.isEmpty()) {
            return null;
        }
        WebViewWithFooter webViewWithFooter = new WebViewWithFooter(ctx, null);
        // Inside ReaderActivity the web view uses a hardware layer; in any other context it uses a
        // software layer.
        if (ctx instanceof ReaderActivity) {
            webViewWithFooter.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        } else {
            webViewWithFooter.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        webViewWithFooter.setWebViewClient(adWebViewClient);
        webViewWithFooter.setRawWebViewLayout();
        webViewWithFooter.loadUrl(cpAdURL);
        final AlertDialog dialog = new AlertDialog.Builder(ctx).setView(webViewWithFooter).setOnCancelListener(onCancelListener).create();
        // Back-key handling and the context link are registered before the dialog is shown.
        MGDialogManager.setBackKeyListener(dialog);
        MGDialogManager.registerDialogContext(dialog, ctx);
        dialog.show();
        // The dialog is shown first; its width and close button are then applied to its window.
        MGDialogManager.adjustDialogWidth(ctx, dialog.getWindow());
        ImageView dialogCancelButton = new ImageView(ctx);
        dialogCancelButton.setImageResource(R.drawable.ic_close_oval);
        dialogCancelButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public final void onClick(View view) {
                // cancel() also runs the OnCancelListener passed in, so the close button and a
                // cancel from the back key end the same way.
                dialog.cancel();
            }
        });
        float density = ctx.getResources().getDisplayMetrics().density;
        // Both sizes are WRAP_CONTENT (-2); gravity 53 is Gravity.TOP | Gravity.RIGHT.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-2, -2);
        layoutParams.gravity = 53;
        // Margins are given in dp and turned into pixels; at density 3.0 the right margin is 54 px
        // and the top margin 36 px.
        layoutParams.rightMargin = (int)(18.0f * density);
        layoutParams.topMargin = (int)(density * 12.0f);
        dialog.getWindow().addContentView(dialogCancelButton, layoutParams);

        return dialog;
    }

    public static boolean isShsaFreeTag(String tagName) {
        // Case-sensitive: "SHSA_FREE_01" gives true, "FREE_SHSA" and null give false.
        if ((tagName == null) || !tagName.startsWith("SHSA") || !tagName.contains("FREE")) {
            return false;
        }
        return true;
    }

    public static boolean isFreeOrPayTag(String tagName) {
        // Unlike isShsaFreeTag, null is not checked and throws NullPointerException. The match is
        // a case-sensitive substring anywhere, so "PAYMENT" also counts.
        if (tagName.contains("FREE") || tagName.contains("PAY")) {
            return true;
        }
        return false;
    }

    public static final boolean isLegacyModeEnabled() {
        return false;
    }
}
