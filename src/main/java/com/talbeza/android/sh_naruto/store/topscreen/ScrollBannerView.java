/*
 * Shows a section's banners as one horizontal, looping strip that can scroll itself. bindSection
 * stops any running timer, builds one image view per content item at a common height taken from
 * the smallest banner, loads each image with Glide, and makes a click open its link through the
 * extension-scheme utility. When the speed is above zero, a Timer task posts a step to the handler
 * at a fixed rate; touches pause the steps. Detaching cancels the timer and drops pending steps,
 * and reattaching rebinds the remembered section to start scrolling again.
 */
package com.talbeza.android.sh_naruto.store.topscreen;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_naruto.util.DebugUtils;
import com.talbeza.android.sh_naruto.widget.HorizontalLoopScrollView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ScrollBannerView extends HorizontalLoopScrollView {

    /**
     * Created with the view, so posted scroll steps run on the looper of the thread that built the
     * view rather than on the Timer thread.
     */
    Handler handler = new Handler();

    //バナー動作用タイマー
    private Timer timer = null;

    //バナータイマーTask
    private TimerTask scrollTask = null;

    //スクロールスピード
    private int scrollSpeed = 0;
    /** true while the user touches the banners: the automatic scroll waits. */
    private boolean scrollStopped = false;
    /** Last section bound, used to start the scroll again when the view is attached. */
    private SectionItem boundSection = null;

    /**
     * 親コンストラクタ
     */
    public ScrollBannerView(Context context){
        super(context);
    }

    /**
     * 親コンストラクタ
     */
    public ScrollBannerView(Context context, AttributeSet attrs){
        super(context,attrs);
    }

    /**
     * 親コンストラクタ
     */
    public ScrollBannerView(Context context, AttributeSet attrs, int defStyle){
        super(context,attrs,defStyle);
    }

    /**
     * 横スクロールセクションをセットアップします
     * @param section セクションアイテム
     */
    public final void bindSection(final SectionItem section) {
        // セクションアイテムのnullチェック
        if(section == null){
            // Without a section or its content list, nothing is rebuilt and any running timer
            // keeps going.
            return;
        }
        final List<ContentItem> bannerItems = section.contents;

        // セクションアイテムが保持するコンテンツアイテムのnullチェック
        if(bannerItems == null){
            return;
        }
        // Remembered so that onAttachedToWindow can rebuild the strip after a detach has stopped
        // the timer.
        boundSection = section;

        //スクロールバナーViewのスクロールスピードを設定します
        try {
            // スクロールスピードをセクションアイテムの定義を元にセットします
            scrollSpeed = Integer.valueOf(section.scrollSpeedText);
        } catch (NumberFormatException e){
            // A null or non-numeric speed text lands here; the strip is still built but never
            // scrolls.
            Log.e("PUBLIS", "ScrollBannerItem:onBindViewHolder() VIEW_TYPE_SCROLL_BANNER NumberFormatException");
            //エラー時は0でスクロールしない
            scrollSpeed = 0;
        }
        //下限値超の場合は下限値をセットします
        if(scrollSpeed < 0){
            // The speed is clamped to 0..100, so "150" scrolls like 100 and "-3" does not scroll.
            scrollSpeed = 0;
        //上限値上の場合は上限値をセットします
        } else if (scrollSpeed > 100){
            scrollSpeed = 100;
        }

        final LinearLayout banners = new LinearLayout(getContext());
        final int PX_4DIP =(int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4.0f, getResources().getDisplayMetrics());
        banners.setPadding(0, PX_4DIP, 0, PX_4DIP);
        banners.setOrientation(LinearLayout.HORIZONTAL);

        // The old timer and task are cancelled before the new strip is set up, so a second bind
        // never leaves two scroll tasks running.
        banners.removeAllViews();
        //スクロールタイマーを停止する
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        if(scrollTask != null){
            scrollTask.cancel();
            scrollTask = null;
        }
        int imageSize = computeImageSize(bannerItems);

        for (final ContentItem bannerItem : bannerItems) {
            //スクロールバナーアイテム作成
            final View scrollBannerItemView = LayoutInflater.from(getContext()).inflate(R.layout.scroll_banner_item_view, null, false);
            final ImageView scrollBannerImage =(ImageView) scrollBannerItemView.findViewById(R.id.scroll_banner_image);

            //スクロールバナーアイテムのイメージサイズをセットします
            ViewGroup.LayoutParams params = scrollBannerImage.getLayoutParams();
            // The width keeps each banner's aspect ratio at the shared height: with imageSize 160,
            // a 560x280 banner becomes 320 by 160 dp.
            params.width = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, (int)((float)imageSize / bannerItem.imageHeight * bannerItem.imageWidth), getResources().getDisplayMetrics());
            params.height = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, (int)imageSize, getResources().getDisplayMetrics());
            scrollBannerImage.setLayoutParams(params);

            //GlideでURLから画像を取得
            Glide.with(scrollBannerImage.getContext())
                .load(DebugUtils.buildAuthorizedUrl(bannerItem.imageUrl))
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .fitCenter()
                .into(scrollBannerImage);

            scrollBannerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v){
                    if(bannerItem.linkUrl != null){
                        String url = bannerItem.linkUrl;
                        if(url != null){
                            String param = Uri.parse(url).getQueryParameter("ga");
                            if(param != null){
                                param.equals("");
                            }
                        }
                    }
                    // The link is passed on whether or not it carries a ga query parameter; a null
                    // link is logged and dropped there.
                    requestExtensionScheme(bannerItem.linkUrl);
                }
            });
            banners.addView(scrollBannerItemView);
        }

        setChildViewGroup(banners);
        // A speed of 0 gives a static strip with no timer.
        if (scrollSpeed != 0) {
            //スクロール用タイマー作成
            if (timer == null) {
                timer = new Timer("ScrollBannerTimer");
            }
            if (scrollTask == null) {
                int loopMilis;

                //スクロール量をmm単位で取得(1 ～ 100の値)
                float scroll = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM,scrollSpeed,getResources().getDisplayMetrics());

                //ループ毎の移動量を取得
                int moveDpPerLoop;

                // scroll is the speed in millimetres converted to pixels, and it acts as the
                // distance per second; the step is one hundredth of it, rounded up. With speed 10
                // on a 320 xdpi screen, 10 mm is about 126 px, so the step is 2 px and the period
                // is round(1000 / 126 * 2) = 16 ms, about 125 px per second.
                if (scroll < 1) {
                    moveDpPerLoop = (int)Math.floor((double)scroll / 100);
                } else {
                    moveDpPerLoop = (int)Math.ceil((double)scroll / 100);
                }

                // Below 1 px the floor gives 0, which is raised to 1 so the strip still moves.
                if (moveDpPerLoop <= 0) {
                        moveDpPerLoop = 1;
                }

                //ループ毎の移動量からループ間隔を設定
                loopMilis = Math.round(1000f / scroll * moveDpPerLoop);
                final int final_moveDpPerLoop = moveDpPerLoop;
                //バナーアニメーション設定
                scrollTask = new TimerTask(){
                    @Override
                    public void run() {
                        // The timer thread only posts here; each step then runs through handler
                        // and is skipped while a touch is in progress.
                        handler.post(new Runnable() {
                            public void run() {
                                //スクロール停止中は何もしない
                                if (!scrollStopped) {
                                    //端まで到着した場合は開始位置にスクロールリセット
                                    if (isScrollEnd()) {
                                        // At the end of the looped content, the view jumps back to
                                        // its start offset instead of scrolling further.
                                        scrollTo(getStartScrollX(),0);
                                    } else {
                                        //決められたスクロール量でスクロール
                                        scrollBy((int)final_moveDpPerLoop,0);
                                    }
                                }
                            }
                        });
                    }
                };
                //スクロール開始
                timer.scheduleAtFixedRate(scrollTask, 0, loopMilis);
            }
        }
    }

    @Override
    public boolean onTouchEvent(android.view.MotionEvent event) {
        int action = event.getActionMasked();
        // Any action other than UP or CANCEL, including DOWN and MOVE, pauses the automatic scroll
        // until the finger lifts.
        scrollStopped = action != android.view.MotionEvent.ACTION_UP && action != android.view.MotionEvent.ACTION_CANCEL;
        return super.onTouchEvent(event);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts only after a detach has cleared the timer; this rebuilds every banner view and
        // loads its image again.
        if (timer == null && boundSection != null && scrollSpeed != 0) {
            bindSection(boundSection);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
        // Drops scroll steps that were posted but have not run yet.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns the smallest banner height divided by 1.75 as the common display height: heights 350
     * and 280 give 280 / 1.75 = 160. A zero height is kept only until the next item replaces it,
     * and an empty list gives 0.
     */
    private static int computeImageSize(List<ContentItem> contents) {
        int imageMinHeight = 0;
        for (ContentItem bannerItem : contents) {
            if(imageMinHeight == 0) {
                //初回時は取得する
                imageMinHeight = bannerItem.imageHeight;
            }else {
                if(imageMinHeight > bannerItem.imageHeight) {
                    imageMinHeight = bannerItem.imageHeight;
                }
            }
        }
        //バナー画像の縮小表示を行う
        return (int)(imageMinHeight / 1.75f);
    }

    //http,httpsの場合はwebviewスキームに変換して遷移する
    private void requestExtensionScheme(String url) {
        if (url == null) {
            Log.e("PUBLIS", "ScrollBannerItem:requestExtensionScheme() url is null.");
            return;
        }
        String scheme = Uri.parse(url).getScheme();
        if (scheme == null) {
            Log.e("PUBLIS", "ScrollBannerItem:requestExtensionScheme() url format is not valid.");
            return;
        }
        // http and https links are wrapped by appending the whole link, unencoded, after url= in
        // the webview scheme; other schemes are passed on unchanged, and a link with no scheme is
        // logged and dropped above.
        String schemeUrl = scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")
                ? "com-access-webview://?url=".concat(String.valueOf(url)) : url;
        ExtensionSchemeUtils.canHandleUri(getContext(), schemeUrl);
    }
}
