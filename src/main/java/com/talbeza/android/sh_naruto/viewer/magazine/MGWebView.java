/*
 * Drives one sliding text panel of the magazine viewer: a WebView inside a frame, with close, font
 * and two corner buttons, whose HTML comes from local files. loadPage and loadFile turn a base
 * file name into candidate names through fileNameGenerators, read the first candidate that exists
 * and passes the activity's DRM check (decrypting .enc files natively), and show it. Layout mode 0
 * fills the frame, mode 1 docks the panel left with the right button live, and mode 2 docks it
 * right with the left button live. updateLayout only records new sizes, which applyLayout sets
 * before the next load or show. show and hide animate the panel and keep the activity's
 * textViewShown flag in step, and the corner buttons hand off to the sibling panel reached through
 * the view manager.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGNativeManager;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Listens to its own four buttons; onClick tells them apart by object identity.
 */
public class MGWebView implements View.OnClickListener {

    /**
     * Maps a base file name to one candidate file name; findContent tries the candidates in list
     * order.
     */
    interface LoadFileNameGenerater {
        String generateFileName(String originalFileName);
    }

    /**
     * Set to 90% of the screen width, or of the width given to updateLayout; it is the frame width
     * and, in mode 0, the slide-in distance.
     */
    private           int                                     contentWidth;
    private final     ArrayList<LoadFileNameGenerater>        fileNameGenerators;
    /**
     * Set by updateLayout and cleared by applyLayout; while true, the stored sizes and mode differ
     * from what the views show.
     */
    private           boolean                                 layoutPending        = false;
    private final     MGViewerActivity                        activity;

    final View        rootView;

    /**
     * Stays -1 until a page loads, then holds one more than the index last passed to loadPage that
     * found content; onClick compares it across panels so that a page already shown is not
     * reloaded.
     */
    int currentPage;

    public MGWebView(Context context, View rootView, int layoutMode) {
        fileNameGenerators = new ArrayList<LoadFileNameGenerater>();
        // The context must be the MGViewerActivity that owns the view manager, or this cast throws
        // ClassCastException; viewManager is read from it once here.
        this.activity = (MGViewerActivity) context;
        this.viewManager = activity.viewManager;
        this.rootView = rootView;
        this.currentPage = -1;
        this.canTurnPage = false;

        // Order matters because findContent stops at the first readable candidate: for base name
        // p.dat it tries p.enc, p.html, p.dat.enc, then p.dat.html.
        fileNameGenerators.add(encNameGenerator);// モバイルViewer用ENCファイルを開くFileNameGeneraterを追加
        fileNameGenerators.add(htmlNameGenerator);// モバイルViewer用HTMLファイルを開くFileNameGeneraterを追加

        fileNameGenerators.add(appendEncNameGenerator);// 一部処理コンテンツファイル名末尾の文字列追加後、モバイルViewer用ENCファイルを開くFileNameGeneraterを追加
        fileNameGenerators.add(appendHtmlNameGenerator);// 一部処理コンテンツファイル名末尾の文字列追加後、モバイルViewer用HTMLファイルを開くFileNameGeneraterを追加

        // Example: an 800 x 1280 screen gives a 720 x 1152 frame, and in modes 1 and 2 the panel
        // is then 576 wide (720 * 0.8, truncated).
        contentWidth = (int)((double)activity.getScreenWidth() * 0.9);
        contentHeight = (int)((double)activity.getScreenHeight() * 0.9);
        this.layoutMode = layoutMode;
        if ( this.layoutMode == 0 ) {
            panelWidth = LinearLayout.LayoutParams.FILL_PARENT;
        } else {
            panelWidth = (int)((double)contentWidth * 0.8);
        }

        textSize = WebSettings.TextSize.NORMAL;

        webView = (WebView) this.rootView.findViewById(R.id.text_web);
        textFrame = (LinearLayout) this.rootView.findViewById(R.id.text_frame);
        textContainer = (LinearLayout) this.rootView.findViewById(R.id.text_container);
        // The panel starts hidden; show makes both views visible again.
        this.rootView.setVisibility(View.GONE);
        textContainer.setVisibility(View.GONE);

        // Mode 2 pushes the panel to the right edge of the frame, and every other mode pushes it
        // to the left.
        if ( 2 == this.layoutMode ) {
            textFrame.setGravity(Gravity.RIGHT);
        } else {
            textFrame.setGravity(Gravity.LEFT);
        }
        closeButton = (ImageView) this.rootView.findViewById(R.id.text_closebtn);
        fontButton = (ImageView) this.rootView.findViewById(R.id.text_fontbtn);
        leftButton = (ImageView) this.rootView.findViewById(R.id.text_leftbtn);
        rightButton = (ImageView) this.rootView.findViewById(R.id.text_rightbtn);

        closeButton.setOnClickListener(this);
        fontButton.setOnClickListener(this);
        // Only the button that leads to the sibling panel gets the _btn image: the left one in
        // mode 2, the right one in mode 1.
        if ( 2 == this.layoutMode ) {
            leftButton.setImageResource(R.drawable.hud_bottomleft_btn);
        } else {
            leftButton.setImageResource(R.drawable.hud_bottomleft);
        }
        leftButton.setOnClickListener(this);
        if ( 1 == this.layoutMode ) {
            rightButton.setImageResource(R.drawable.hud_bottomright_btn);
        } else {
            rightButton.setImageResource(R.drawable.hud_bottomright);
        }
        rightButton.setOnClickListener(this);
        webView.setHorizontalScrollbarOverlay(false);
        webView.setBackgroundColor(0x00000000);
        webView.setBackgroundResource(R.drawable.hud_center);
        webView.getSettings().setTextSize(textSize);
        textFrame.setLayoutParams(new LinearLayout.LayoutParams(contentWidth, contentHeight));
        textContainer.setLayoutParams( new LinearLayout.LayoutParams( panelWidth, LinearLayout.LayoutParams.FILL_PARENT ) );

        hide(false);
    }

    /**
     * Both readers call this gate first: a candidate counts only if the file exists and
     * activity.checkDrm accepts it, so otherwise findContent moves on to the next candidate.
     */
    private boolean isFileAvailable(String fileName) {
        // 指定した拡張子のファイルが存在するかどうか判定
        if (!MGFileManager.existsFile(fileName)) {
            return false;
        }

        // DRM判定
        if (!activity.checkDrm(fileName)) {
            return false;
        }
        return true;
    }

    /**
     * Appends the suffix and keeps the extension, e.g. page01.xml becomes page01.xml.html.
     */
    private final LoadFileNameGenerater appendHtmlNameGenerator = new LoadFileNameGenerater() {
        public final String generateFileName(String originalFileName) {
            StringBuilder buffer = new StringBuilder(originalFileName);
            buffer.append(".html"); //$NON-NLS-1$
            return buffer.toString();
        }
    };
    private final LoadFileNameGenerater appendEncNameGenerator = new LoadFileNameGenerater() {
        public final String generateFileName(String originalFileName) {
            StringBuilder buffer = new StringBuilder(originalFileName);
            buffer.append(".enc"); //$NON-NLS-1$
            return buffer.toString();
        }
    };

    /**
     * Replaces everything from the last '.' onward, e.g. page01.xml becomes page01.html; the name
     * must contain a '.', or substring(0, -1) throws StringIndexOutOfBoundsException.
     */
    private final LoadFileNameGenerater htmlNameGenerator = new LoadFileNameGenerater() {
        public final String generateFileName(String originalFileName) {
            // '.'までの文字列を抽出する
            StringBuilder buffer = new StringBuilder(originalFileName.substring(0, originalFileName.lastIndexOf("."))); //$NON-NLS-1$
            buffer.append(".html"); //$NON-NLS-1$
            // 抽出した部分をmobile viewer用htmlファイル名構造に追加してreturn
            return buffer.toString();
        }
    };

    /**
     * Does the same extension swap as htmlNameGenerator but to .enc; it is first in the list, so a
     * base name with no '.' throws here before any file is tried.
     */
    private final LoadFileNameGenerater encNameGenerator = new LoadFileNameGenerater() {
        public final String generateFileName(String originalFileName) {
            // '.'までの文字列を抽出する
            StringBuilder buffer = new StringBuilder(originalFileName.substring(0, originalFileName.lastIndexOf(".")));
            buffer.append(".enc"); //$NON-NLS-1$
            return buffer.toString();
        }
    };

    /**
     * Returns the decrypted text, or null when the file is missing, fails the DRM check, cannot be
     * read, or decryptContent returns null; the bytes are decoded with the platform default
     * charset.
     */
    private String readEncryptedFile(String fileName) {
        if (!isFileAvailable(fileName)) {
            return null;
        }

        byte[] data;
        try {
            data = MGFileManager.readFileBytes(fileName);
        } catch (IOException e) {
            // A read error is logged and then treated like a missing file, so findContent can try
            // the next candidate.
            e.printStackTrace();
            data = null;
        }

        if (data == null) {
            return null;
        }

        data = MGNativeManager.decryptContent(data);
        if (data == null) {
            return null;
        }

        return new String(data);
    }

    /**
     * Works like readEncryptedFile but skips the decryption step.
     */
    private String readPlainFile(String fileName) {
        if (!isFileAvailable(fileName)) {
            return null;
        }

        byte[] data;
        try {
            data = MGFileManager.readFileBytes(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            data = null;
        }

        if (data == null) {
            return null;
        }
        return new String(data);
    }

    /**
     * Returns the text of the first candidate that yields content, or null when none do.
     */
    private String findContent(String baseFileName) {
        // 入力されたファイル名に従って読み込むHTMLファイルを決定し、ファイルの内容を取得します

        String htmlText = null;
        for (LoadFileNameGenerater generator : fileNameGenerators) {
            final String fileName = generator.generateFileName(baseFileName);
            // A name counts as encrypted when '.enc' appears anywhere in it, not only at its end.
            if (fileName.lastIndexOf(".enc") != -1) {
                htmlText = readEncryptedFile(fileName);
                if (htmlText != null) {
                    break;
                }
            } else {
                htmlText = readPlainFile(fileName);
                if (htmlText != null) {
                    break;
                }
            }
        }
        return htmlText;
    }

    /**
     * True only after loadPage has found content; loadFile clears it in modes 1 and 2, which turns
     * off the corner-button hand-off in onClick.
     */
    private boolean canTurnPage;
    private int contentHeight;
    /**
     * 0 means full width, 1 means the panel is docked left, 2 means it is docked right; both the
     * constructor and applyLayout branch on these values.
     */
    private int layoutMode;
    /**
     * FILL_PARENT in mode 0, otherwise 80% of contentWidth; show also uses it as the slide
     * distance in modes 1 and 2.
     */
    private int panelWidth;

    /**
     * Shows page pageNo from the contents manager and marks the panel as turnable; when no
     * candidate file has content, the view is blanked while currentPage and canTurnPage keep their
     * old values.
     */
    public void loadPage(int pageNo) {
        // Pending sizes from updateLayout are applied before loading, so the new content is laid
        // out at the new size.
        if ( true == layoutPending ) {
            applyLayout();
        }
        String htmlText = findContent(activity.contentsManager.getContentsFilePath(pageNo, 4));
        final WebView wv;
        if (null == htmlText) {
            wv = webView;
            wv.loadDataWithBaseURL("", "", "text/html", "utf-8", "");
            return;
        }
        // Example: pageNo 4 sets currentPage to 5.
        this.currentPage = pageNo + 1;
        // A loaded page can be turned from (loadFile turns this off).
        this.canTurnPage = true;
        wv = webView;
        // clearView drops the old page, and scrollTo(0, 0) starts the new one at its top.
        wv.clearView();
        wv.scrollTo(0, 0);
        wv.loadDataWithBaseURL("", htmlText, "text/html", "utf-8", "");
    }

    /**
     * Shows any base file name instead of a numbered page; in modes 1 and 2 it resets the live
     * corner button to its plain image and turns off page turning, and currentPage is left
     * unchanged.
     */
    public void loadFile(String url) {
        if ( true == layoutPending ) {
            applyLayout();
        }
        if ( 2 == this.layoutMode ) {
            this.leftButton.setImageResource(R.drawable.hud_bottomleft);
            this.canTurnPage = false;
        } else if ( 1 == this.layoutMode ) {
            this.rightButton.setImageResource(R.drawable.hud_bottomright);
            this.canTurnPage = false;
        }
        // 入力されたファイル名に従って読み込むHTMLファイルを決定し、ファイルの内容を取得します
        String htmlText = findContent(url);
        final WebView wv;
        if (null == htmlText) {
            wv = webView;
            wv.loadDataWithBaseURL("", "", "text/html", "utf-8", "");
            return;
        }
        wv = webView;
        wv.clearView();
        wv.scrollTo(0, 0);
        wv.loadDataWithBaseURL("", htmlText, "text/html", "utf-8", "");
    }

    /**
     * Holds the last size chosen by toggleTextSize; it starts as NORMAL.
     */
    private WebSettings.TextSize textSize;

    private final  WebView           webView;
    private final  LinearLayout      textFrame;
    private final  LinearLayout      textContainer;

    private final  ImageView         closeButton;
    private final  ImageView         fontButton;
    private final  ImageView         leftButton;
    private final  ImageView         rightButton;

    // 新しいサイズとモードを記録し、次の読み込み時にレイアウトを適用する
    public void updateLayout(int width, int height, int newLayoutMode) {
        // Example: width 1280 and height 800 store a 1152 x 720 frame, but nothing on screen
        // changes yet.
        contentWidth = (int)((double)width * 0.9);
        contentHeight = (int)((double)height * 0.9);
        layoutMode = newLayoutMode;
        // Sizes take effect only when loadPage, loadFile or show calls applyLayout.
        layoutPending = true;
    }

    /**
     * Pushes the stored mode and sizes into the views (gravity, both button images, frame size and
     * panel width), then calls requestLayout so they are measured again. Both button images are
     * reset because the mode may have changed in either direction.
     */
    private void applyLayout() {
        if ( 2 == layoutMode ) {
            panelWidth = (int)((double)contentWidth * 0.8);
            textFrame.setGravity(Gravity.RIGHT);
            leftButton.setImageResource(R.drawable.hud_bottomleft_btn);
            rightButton.setImageResource(R.drawable.hud_bottomright);
        } else if( 1 == layoutMode ){
            panelWidth = (int)((double)contentWidth * 0.8);
            textFrame.setGravity(Gravity.LEFT);
            leftButton.setImageResource(R.drawable.hud_bottomleft);
            rightButton.setImageResource(R.drawable.hud_bottomright_btn);
        } else {
            panelWidth = LinearLayout.LayoutParams.FILL_PARENT;
            textFrame.setGravity(Gravity.LEFT);
            leftButton.setImageResource(R.drawable.hud_bottomleft);
            rightButton.setImageResource(R.drawable.hud_bottomright);
        }
        textFrame.setLayoutParams(new LinearLayout.LayoutParams(contentWidth, contentHeight));
        textContainer.setLayoutParams( new LinearLayout.LayoutParams( panelWidth, LinearLayout.LayoutParams.FILL_PARENT ) );
        rootView.requestLayout();
        layoutPending = false;
    }

    /**
     * textViewShown becomes true only when the slide-in ends, so until then hide returns early,
     * and show is blocked by its visibility check.
     */
    private final Animation.AnimationListener showAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            activity.textViewShown = true;
        }
    };

    private final Animation.AnimationListener hideAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The fade-out hides the views only when it ends; setFillAfter keeps the panel
            // transparent until then.
            rootView.setVisibility(View.GONE);
            textContainer.setVisibility(View.GONE);
            // 文字列部分のメニューを消した場合にもリフレッシュする。
            activity.overlayView.refresh();
        }
    };

    /**
     * Does nothing while the activity marks a panel as shown or while this one is already visible;
     * otherwise it applies any pending layout, makes the views visible and starts a 500 ms slide
     * and fade-in.
     */
    public void show() {
        if (activity.textViewShown || rootView.getVisibility() == View.VISIBLE) {
            return;
        }
        if ( true == layoutPending ) {
            applyLayout();
        }
        rootView.setVisibility(View.VISIBLE);
        textContainer.setVisibility(View.VISIBLE);
        int startX;
        // Mode 2 slides in from panelWidth to the left, mode 1 from panelWidth to the right, and
        // mode 0 from a full frame width to the left; e.g. with a 576 panel, mode 1 starts at x =
        // 576.
        if ( 2 == layoutMode ) {
            startX = -panelWidth;
        } else if ( 1 == layoutMode ) {
            startX = panelWidth;
        } else {
            startX = -contentWidth;
        }
        // The set shares one interpolator, and fill-after keeps the panel in its end state once
        // the animation stops.
        AnimationSet animationSet = new AnimationSet(true);
        TranslateAnimation translateAnimation = new TranslateAnimation(startX, 0, 0, 0);
        translateAnimation.setDuration(500);
        animationSet.addAnimation(translateAnimation);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(500);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setFillAfter(true);
        animationSet.setAnimationListener(showAnimationListener);
        textContainer.startAnimation(animationSet);
    }

    /**
     * Returns unless this panel is visible and the activity marks a panel as shown. With animate
     * false the views vanish at once and the overlay refreshes now; otherwise both happen after a
     * 500 ms fade.
     */
    public void hide(boolean animate) {
        if (rootView.getVisibility() != View.VISIBLE
                || !activity.textViewShown || rootView.getVisibility() != View.VISIBLE) {
            return;
        }
        if (animate) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
            alphaAnimation.setDuration(500);
            alphaAnimation.setFillAfter(true);
            alphaAnimation.setAnimationListener(hideAnimationListener);
            textContainer.startAnimation(alphaAnimation);

        } else {
            rootView.setVisibility(View.GONE);
            textContainer.setVisibility(View.GONE);
            // 文字列部分のメニューを消した場合にもリフレッシュする。
            activity.overlayView.refresh();
        }
        // The flag is cleared right away, even while the fade still runs, so a show call on
        // another panel is not blocked by it.
        activity.textViewShown = false;
    }

    /**
     * Forwards the key to the root view and reports it as consumed, whatever the root view
     * returned.
     */
    public boolean dispatchKeyDown(int keyCode, KeyEvent feyEvent) {
        rootView.onKeyDown(keyCode, feyEvent);
        return true;
    }

    /**
     * Back closes the panel with an animation, Menu is swallowed, and every other key goes to the
     * root view; every key is reported as consumed.
     */
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            hide(true);
            return true;
        }
        if( KeyEvent.KEYCODE_MENU == keyCode ) {
            return true;
        }
        rootView.onKeyUp(keyCode, event);
        return true;
    }

    private MGViewManager viewManager;

    /**
     * Flips between NORMAL and LARGEST based on the WebView's current setting; any other size
     * becomes NORMAL.
     */
    private void toggleTextSize() {
        WebSettings settings = webView.getSettings();
        if (WebSettings.TextSize.NORMAL == settings.getTextSize()) {
            textSize = WebSettings.TextSize.LARGEST;
        } else {
            textSize = WebSettings.TextSize.NORMAL;
        }
        settings.setTextSize(textSize);
    }

    /**
     * The corner buttons act only when this panel's mode makes them live and canTurnPage is true.
     */
    @Override
    public void onClick(View v) {
        if (v == closeButton) {
            hide(true);
        } else if (v == fontButton) {
            // Both panels flip, each from its own current size, so they stay in step only if they
            // started at the same size.
            viewManager.getLeftWebView().toggleTextSize();
            viewManager.getRightWebView().toggleTextSize();
        } else if (v == rightButton) {
            // Example: this panel showed index 4 (currentPage 5), so pageNo is 4; the right panel
            // loads index 3 unless its currentPage is already 4.
            if ( 1 == layoutMode && canTurnPage ) {
                int pageNo = currentPage-1;
                if ( pageNo != viewManager.getRightWebView().currentPage ) {
                    viewManager.getRightWebView().loadPage(pageNo - 1);
                }
                // hide clears textViewShown at once, which lets the next show call pass its first
                // check.
                hide(true);
                viewManager.getRightWebView().show();
            }
        } else if (v == leftButton) {
            // Example: currentPage 5 gives pageNo 6; the left panel loads index 5 unless its
            // currentPage is already 6, then takes over from this panel.
            if ( 2 == layoutMode && canTurnPage ) {
                int pageNo = currentPage+1;
                if ( pageNo != viewManager.getLeftWebView().currentPage ) {
                    viewManager.getLeftWebView().loadPage(pageNo - 1);
                }
                hide(true);
                viewManager.getLeftWebView().show();
            }
        }
    }
}
