/*
 * Detaches listeners, animations, drawables and focus from a view tree, and reads padding sums.
 * releaseView clears the given view first, then walks its children depth-first, so one call on a
 * root clears the whole hierarchy while every view stays attached to its parent. The padding
 * helpers differ on null: the vertical one logs and returns 0, the horizontal one throws.
 */
package com.talbeza.android.util;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.ViewAnimator;

/**
 * android.viewパッケージに関するユーティリティクラス。<br>
 */
public final class ViewUtil {
    /**
     * 指定したViewが参照を持っている全てのリソース・リスナの参照を開放し、nullに設定する。<br>
     * 子Viewに対しても再帰的に行う。<br>
     * @param view 開放対象のView
     */
    public static void releaseView(View view) {
        // listener を保有している　view は、その listener を手放して nullにすること
        if (view instanceof ListView) {
            // ListView is tested before the wider AdapterView case so that its scroll listener is
            // cleared too.
            ListView listView = (ListView) view;
            listView.setOnItemClickListener(null);
            listView.setOnScrollListener(null);
        } else if (view instanceof AdapterView<?>) {
            AdapterView<?> adapterView = (AdapterView<?>) view;
            adapterView.setOnItemClickListener(null);
        } else {
            // Only views that are not AdapterViews reach this, because AdapterView rejects
            // setOnClickListener with an exception even for null.
            view.setOnClickListener(null);
        }
        // These setters exist on every View, so they run whatever the type; a null view has
        // already thrown NullPointerException above.
        view.setOnCreateContextMenuListener(null);
        view.setOnFocusChangeListener(null);
        view.setOnKeyListener(null);
        view.setOnLongClickListener(null);
        view.setOnTouchListener(null);
        // EditText 固有なリスナ
        if (view instanceof EditText) {
            EditText editText = (EditText) view;
            editText.setOnEditorActionListener(null);
        }
        // RadioGroup 固有なリスナ
        else if (view instanceof RadioGroup) {
            // Because of the else-if chain, each view clears at most one of these three
            // type-specific listener sets, with EditText tested first.
            RadioGroup radioGroup = (RadioGroup) view;
            radioGroup.setOnCheckedChangeListener(null);
            radioGroup.setOnHierarchyChangeListener(null);
        }
        // RadioButton 固有なリスナ
        else if (view instanceof RadioButton) {
            RadioButton radioButton = (RadioButton) view;
            radioButton.setOnEditorActionListener(null);
        }

        // アニメーションもリスナ
        if (view.getAnimation() != null) {
            // The animation is reset and its listener cleared before setAnimation(null), because
            // afterwards getAnimation() returns null and the animation can no longer be reached
            // through the view.
            view.getAnimation().reset();
            view.getAnimation().setAnimationListener(null);
            view.setAnimation(null);
        }
        // ViewAnimator のみInAnimation, OutAnimation に別れている模様
        if (view instanceof ViewAnimator) {
            ViewAnimator viewAnimator = (ViewAnimator) view;
            // The in and out animations are separate properties from the view's own animation, so
            // each is released the same way, independently.
            if (viewAnimator.getInAnimation() != null) {
                viewAnimator.getInAnimation().reset();
                viewAnimator.getInAnimation().setAnimationListener(null);
                viewAnimator.setInAnimation(null);
            }
            if (viewAnimator.getOutAnimation() != null) {
                viewAnimator.getOutAnimation().reset();
                viewAnimator.getOutAnimation().setAnimationListener(null);
                viewAnimator.setOutAnimation(null);
            }
        }

        // Drawable のみの保持に留まるもの
        if (view instanceof ImageButton) {
            // ImageButton is a subclass of ImageView, so both branches clear the image the same
            // way; SeekBar needs both its progress and thumb drawables cleared.
            ImageButton imageButton = (ImageButton)view;
            imageButton.setImageDrawable(null);
        }
        else if (view instanceof ImageView) {
            ImageView imageView = (ImageView)view;
            imageView.setImageDrawable(null);
        }
        else if (view instanceof SeekBar) {
            SeekBar seekBar = (SeekBar)view;
            seekBar.setProgressDrawable(null);
            seekBar.setThumb(null);
        }
        // RadioButton 固有なリソース
        else if (view instanceof RadioButton) {
            RadioButton radioButton = (RadioButton)view;
            radioButton.setButtonDrawable(null);
        }

        // 背景のDrawableも開放する
        view.setBackgroundDrawable(null);

        // View内で描画された全てのpixelのキャッシュは破棄
        view.destroyDrawingCache();
        // フォーカスを外す
        view.clearFocus();

        if (view instanceof ViewGroup ){
            ViewGroup viewGroup = (ViewGroup) view;
            // Children are not removed, so the count read once stays valid; each child runs
            // through the full releaseView, recursing to any depth after its parent has been
            // cleared.
            int count = viewGroup.getChildCount ();
            for ( int i = 0 ; i < count; i ++ ) {
                View child = viewGroup.getChildAt (i);
                releaseView (child);
            }
        }
    }

    /**
     * Viewの縦方向のpaddingを取得する (top + bottom)と返す
     */
    public static int getViewVerticalPadding(View view) {
        // A null view is logged under a fixed tag and treated as having no padding; otherwise,
        // e.g., top 8 and bottom 4 give 12.
        if (view == null) {
            Log.e("PUBLIS", "ViewUtil::getViewVerticalPadding error end because input view is null!!");
            return 0;
        }

        return view.getPaddingTop() + view.getPaddingBottom();
    }

    /**
     * Viewの横方向のpaddingを取得する (left + right)と返す
     */
    public static int getViewHorizontalPadding(View view) {
        // There is no null check here, so a null view throws NullPointerException; for example,
        // left 6 and right 10 give 16.
        return view.getPaddingLeft() + view.getPaddingRight();
    }
}
