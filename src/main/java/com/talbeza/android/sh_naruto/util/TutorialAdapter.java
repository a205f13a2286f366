/*
 * ViewPager adapter that shows one drawable per page, taken from a list of resource IDs.
 * instantiateItem inflates a page and decodes its image at full size. It adds the page to the
 * container and returns the page view as the key that isViewFromObject compares. destroyItem
 * removes the page and recycles the stored bitmap. getItemPosition always reports POSITION_NONE,
 * so notifyDataSetChanged makes the pager drop and rebuild every page.
 */
package com.talbeza.android.sh_naruto.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talbeza.android.sh_naruto.R;

import java.util.List;

public class TutorialAdapter extends PagerAdapter {
    /**
     * The caller's list is stored as given, so clearing it elsewhere changes getCount here.
     */
    List<Integer> mResList;
    private final Context mContext;
    private ImageView mImage = null;
    /**
     * Overwritten on every instantiateItem; destroyItem recycles and clears whatever it holds.
     */
    private Bitmap mBitmap = null;
    public TutorialAdapter(List<Integer> resList, Context context) {
        mResList = resList;
        mContext = context;
    }
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LinearLayout pageView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.tutorial_pager_item, null);
        // ImageView
        ImageView image = (ImageView) pageView.findViewById(R.id.pager_item_image);
        int resId = mResList.get(position);
        // 1.Bitmap
        Resources res = mContext.getResources();
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // A sample size of 1 decodes every pixel, with no downscaling.
        opt.inSampleSize = 1; //縮小せずに読み込む
        Bitmap bitmap = BitmapFactory.decodeResource(res, resId, opt);

        // 2.ImageViewに設定
        image.setImageDrawable(null);
        // The old image is cleared before the new bitmap is set on the view.
        image.setImageBitmap(null);
        image.setImageBitmap(bitmap);

        // 3.破棄時に解放するためフィールドに保持
        mBitmap = bitmap;

        mImage = image;
        mImage.setVisibility(View.VISIBLE);
        // The position is kept on the view as its tag.
        pageView.setTag(position);
        ((ViewPager) container).addView(pageView, 0);
        return pageView;
    }
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        LinearLayout pageView = (LinearLayout) object;
        container.removeView(pageView);
        // The null checks let destroyItem run again after an earlier call has cleared the fields.
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        if (mImage != null) {
            mImage.setImageDrawable(null);
            mImage = null;
        }
    }
    @Override
    public boolean isViewFromObject(View view, Object object) {
        LinearLayout pageView = (LinearLayout) object;
        return (view == pageView);
    }
    @Override
    public int getCount() {
        return mResList.size();
    }
    @Override
    public int getItemPosition(Object object) {
        // Every page is treated as gone on a data change.
        return POSITION_NONE;
    }

    public interface LoadedImageListener {
    }
}
