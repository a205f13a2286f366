/*
 * Supplies a ViewPager with banner pages that seem to loop without end. The adapter copies the
 * section's content items and reports their count times a fixed factor. It then maps each
 * requested position back onto an item by remainder. Each page is a TopBannerPagerFragment that
 * gets its item and a restore flag from its arguments Bundle, builds its view, sizes it to the
 * screen width just before the first draw, and loads the image with Glide. Tapping the image opens
 * the item's link through TopUtils and records a tracking event, and onDestroyView recycles any
 * Bitmap that the TopUtils loaders tagged on the ImageView.
 */
package com.talbeza.android.sh_naruto.store.topscreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.appsflyer_event.MGAFInAppEventManager;
import com.talbeza.android.sh_naruto.util.DebugUtils;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * トップページに表示する画像のアダプタクラス
 * ページャーを実装した無限ループ型のアダプタ
 */
public class TopBannerAdapter extends FragmentStatePagerAdapter {

    /**
     * Multiplier on the item count that gives the pager many positions per item: 3 items become
     * 3000 pages, and 0 items give 0 pages.
     */
    public static final int MAX_COUNT = 1000;
    /** TopBannerPagerFragment用のKEY */
    private static final String KEY_CONTENT_ITEM = "key_content_item";
    /** ローカルから復元するかどうかを渡すためのKEY */
    private static final String KEY_RESTORE_FROM_LOCAL = "key_restore_from_local";
    /** コンテンツ情報のアイテムリスト */
    private List<ContentItem> mItems = new ArrayList<>();
    /** ローカルから復元するかどうか */
    private boolean mIsRestoreFromLocal = false;

    /**
     * A null section leaves the list empty, so getCount returns 0. The items are copied into a new
     * list, so later additions to or removals from the section's list do not reach the adapter.
     */
    public TopBannerAdapter(FragmentManager fm, SectionItem item, boolean isRestoreFromLocal) {
        super(fm);
        mIsRestoreFromLocal = isRestoreFromLocal;

        if (item != null) {
            mItems.addAll(item.contents);
        }
    }

    /**
     * ページ数を取得する
     */
    @Override
    public int getCount() {
        return mItems.size() * MAX_COUNT;
    }

    /**
     * ページを生成する
     */
    @Override
    public Fragment getItem(int position) {
        // 個別のページのFragmentを生成する
        TopBannerPagerFragment fragment = new TopBannerPagerFragment();

        // 表示するアイテムは引数のBundleで渡す
        Bundle args = new Bundle();
        // The remainder maps a virtual position onto a real item: with 4 items, position 2610
        // gives 2610 % 4 = 2, the third item. The item goes into the Bundle as a Serializable, so
        // a fragment the framework recreates gets the same item back.
        args.putSerializable(KEY_CONTENT_ITEM, mItems.get(position % mItems.size()));
        args.putBoolean(KEY_RESTORE_FROM_LOCAL, mIsRestoreFromLocal);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * 個別のページを返すFragmentクラス
     */
    public static class TopBannerPagerFragment extends Fragment implements View.OnClickListener {

        /** 表示に使用するコンテンツ情報 */
        private ContentItem mItem = null;
        /** リンク先のURL */
        private String mLinkUrl = null;
        /** 画像表示先ImageView */
        private ImageView mTopImage = null;
        /** ローカルから復元するかどうか */
        private boolean mIsRestoreFromLocal = false;

        /**
         * Fragment生成時に呼び出される
         */
        @Override
        public void onCreate(Bundle savedState) {
            super.onCreate(savedState);
        }

        /**
         * レイアウトを生成して返す
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // Bundle引数からFragment用のアイテムオブジェクトを取得
            Bundle args = getArguments();
            // Without arguments, mItem stays null. The page then shows no text or image and is
            // never resized, and taps do nothing because mLinkUrl also stays null.
            if (args != null) {
                mItem = (ContentItem) args.getSerializable(KEY_CONTENT_ITEM);
                mIsRestoreFromLocal = args.getBoolean(KEY_RESTORE_FROM_LOCAL);
            }

            // ページ用のレイアウトを生成
            final View pageView = inflater.inflate(R.layout.top_banner_child, null);

            ImageView imageview = (ImageView) pageView.findViewById(R.id.top_image);
            LinearLayout textLayout = (LinearLayout) pageView.findViewById(R.id.top_banner);
            TextView titleView = (TextView) pageView.findViewById(R.id.top_title);
            TextView descriptionView = (TextView) pageView.findViewById(R.id.top_description);

            mTopImage = imageview;
            imageview.setOnClickListener(this);

            if (mItem != null) {
                // レイアウトを実際に表示する前に、画面幅に合わせてサイズを調整する処理を登録する
                pageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // mItem is checked again because onDestroyView may have cleared it before
                        // this listener runs. The resize keeps the item's aspect ratio: an item
                        // 640 wide and 320 high on a 1080 px screen becomes 1080 by 540.
                        if (mItem != null) {
                            TopUtils.fitImageToScreenWidth(getActivity(), pageView, mItem.imageHeight, mItem.imageWidth);
                        }
                        // Removing the listener makes the resize happen once, and returning true
                        // lets the current frame draw.
                        pageView.getViewTreeObserver().removeOnPreDrawListener(this);
                        return true;
                    }
                });

                String imageUrl = mItem.imageUrl;

                // リンクのURLを取得しておく
                mLinkUrl = mItem.linkUrl;

                // 見出しと本文
                boolean isExistTitle = mItem.title != null && mItem.title.length() != 0;
                boolean isExistDescription = mItem.summary != null && mItem.summary.length() != 0;
                if (isExistTitle) {
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setText(mItem.title);
                }
                if (isExistDescription) {
                    descriptionView.setVisibility(View.VISIBLE);
                    descriptionView.setText(mItem.summary);
                }
                // 何も表示させない場合は背景も消す
                if (!isExistTitle && !isExistDescription) {
                    // With neither a title nor a summary, the text strip loses its background, so
                    // no empty band covers the image.
                    textLayout.setBackground(null);
                }

                // Glideライブラリを使用して画像をダウンロードして表示する
                Glide.with(getActivity())
                        .load(DebugUtils.buildAuthorizedUrl(imageUrl))
                        .into(imageview);

            }

            return pageView;
        }

        /**
         * レイアウトが破棄される時に呼ばれる
         */
        @Override
        public void onDestroyView() {
            super.onDestroyView();

            if (mTopImage != null) {
                // ImageViewに記録されたBitmapを解放し、参照をすべて外す
                Bitmap bmp = (Bitmap)mTopImage.getTag(R.id.hadanan_image_data);
                // Recycles the Bitmap that TopLocalDataLoader or TopImageLoader stored under this
                // tag, then clears the tag so the same Bitmap is not recycled twice.
                if (bmp != null) {
                    bmp.recycle();
                    mTopImage.setTag(R.id.hadanan_image_data, null);
                }
                mTopImage.setOnClickListener(null);
                mTopImage.setImageDrawable(null);
                mTopImage = null;
            }

            mItem = null;
            mLinkUrl = null;
        }

        @Override
        public void onClick(View v) {

            if (mLinkUrl == null) {
                return;
            }
            // URLを開く
            TopUtils.openBannerLink(getActivity(), mLinkUrl);
            // The event is sent even when openBannerLink returned early for a URL with no scheme,
            // because its return gives no result to check.
            MGAFInAppEventManager.getInstance((Context) getActivity()).trackEventWithParam("top_banner", "url", mLinkUrl);
        }
    }

}
