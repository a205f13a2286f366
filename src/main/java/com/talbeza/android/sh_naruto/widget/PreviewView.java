/*
 * Shows the items of a SpinnerAdapter in a Gallery, with a row of radio-button dots beneath it
 * that marks the selected position. Once setAdapter is called, a DataSetObserver keeps the dot
 * count equal to the adapter's count, and each dot's id equals its position. The gallery's
 * item-selected callback checks the dot with that id. Touches on the gallery go to the listener
 * given to setOnTouchListener, and onDetachedFromWindow unregisters the observer.
 */
package com.talbeza.android.sh_naruto.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SpinnerAdapter;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.util.ViewUtil;

/**
 * プレビューを表示するビュー<br>
 * Galleryでプレビューを表示し、その下にドットインジケーターを表示する
 */
public class PreviewView extends LinearLayout {
    /**
     * Adapter the observer is registered on, kept so the observer can be unregistered on
     * replacement or detach.
     */
    private SpinnerAdapter adapter;
    private DataSetObserver adapterObserver;
    private DotIndicator indicator = null;
	private View.OnTouchListener touchListener;

    /**
	 * プレビュー表示用のギャラリービュー
	 */
	public PreviewGallery gallery = new PreviewGallery(getContext());

    /**
	 * コンストラクタ
	 */
    public PreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);

        // Gallery touches are forwarded to the listener stored by the overridden
        // setOnTouchListener, so a caller's touch listener sees the gallery's events; with none
        // stored, the event is left unhandled.
        gallery.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (touchListener == null) return false;
                return touchListener.onTouch(view, event);
            }
        });

        gallery.setSpacing(20);
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                // The indicator is created later in the constructor, but this runs only on
                // selection; RadioGroup.check finds the dot whose id equals the position.
                indicator.check(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        gallery.setUnselectedAlpha(1.2f);

        // The indicator is non-interactive and fills the width with the dots centred, so it only
        // reflects the gallery.
        indicator = new DotIndicator(getContext());
        indicator.setGravity(Gravity.CENTER);
        indicator.setBackgroundDrawable(null);
        indicator.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        this.setOrientation(LinearLayout.VERTICAL);
        addView(gallery);
        addView(indicator);
	}

    /**
     * @see android.view.View#onDetachedFromWindow()
     */
    @Override
    public void onDetachedFromWindow() {
        // Unregistering stops the adapter from calling back into this view's indicator after
        // detach.
        if (adapter != null) adapter.unregisterDataSetObserver(adapterObserver);
        adapterObserver = null;
        adapter = null;
        ViewUtil.releaseView(this);
        super.onDetachedFromWindow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public void setOnTouchListener(OnTouchListener l) {
		touchListener = l;
	}

    /**
     * @see android.widget.Gallery#setAdapter(SpinnerAdapter)
     */
    public void setAdapter(SpinnerAdapter adapter) {
        gallery.setAdapter(adapter);

        // The old observer is removed before the field is replaced, so only one adapter drives the
        // dots; the new adapter must not be null because the observer is registered on it.
        if (this.adapter != null) this.adapter.unregisterDataSetObserver(adapterObserver);
        this.adapter = adapter;

        // Dots are cleared here and rebuilt only when the adapter next calls onChanged, which
        // starts from lastCount 0.
        indicator.removeAllViews();
        
        this.adapter.registerDataSetObserver(adapterObserver = new DataSetObserver() {
            int lastCount = 0;
            
            @Override
            public void onChanged() {
                // Shrinking removes dots from the front and renumbers the rest, so ids stay
                // 0..n-1; for example 5 dots and a count of 3 drop two dots and relabel the
                // remaining ones 0, 1 and 2.
                if (lastCount > adapter.getCount()) {
                    while (lastCount > adapter.getCount()) {
                        indicator.removeViewAt(0);
                        for (int i=0; i<indicator.getChildCount(); ++i) {
                            indicator.getChildAt(i).setId(i);
                        }
                        lastCount--;
                    }
                } else while (lastCount < adapter.getCount()) {
                    // 末尾の項目に対応するドットを追加する
                    RadioButton btn = new RadioButton(indicator.getContext());
                    btn.setFocusable(false);
                    btn.setFocusableInTouchMode(false);
                    btn.setClickable(false);
                    btn.setGravity(Gravity.CENTER);
                    btn.setButtonDrawable(R.drawable.dot_indicator_btn_list);
                    btn.setBackgroundDrawable(null);
                    btn.setPadding(0, 0, 0, 0);
                    // Each dot gets the drawable's minimum width plus 12 pixels, so neighbouring
                    // dots have a gap between them.
                    int width = indicator.getContext().getResources().getDrawable(R.drawable.dot_indicator_btn_list).getMinimumWidth() + 12;
                    btn.setLayoutParams(new RadioGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
                    // The new dot takes its own position as its id so check(position) can find
                    // it.
                    btn.setId(lastCount++);
                    indicator.addView(btn);
                    // Re-checking after each added dot keeps the mark on the gallery's current
                    // selection.
                    indicator.check(gallery.getSelectedItemPosition());
                }
                // Syncs the counter with the adapter for the next change.
                lastCount = adapter.getCount();
            }
        });
    }

    /**
     * @see android.widget.Gallery#setSelection(int)
     */
	public void setSelection(int position) {
		gallery.setSelection(position);
	}

	/**
	 * プレビュー表示用のギャラリービュー<br>
	 * フリック操作を行ったときのスクロール速度を一定にする
	 */
	public static class PreviewGallery extends Gallery {
		public PreviewGallery(Context context) {
			super(context);
		}

        /**
         * @see android.widget.Gallery#onFling(MotionEvent, MotionEvent, float, float)
         */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Only the sign of the horizontal velocity is kept, so every fling scrolls at speed
			// 900; for example -2500 becomes -900, 300 becomes 900, and 0 becomes 900.
			return super.onFling(e1, e2, velocityX < 0 ? -900f : 900f, velocityY);
		}
	}

    /**
     * RadioGroup that exists only to display the dots: it takes no focus or clicks and lays the
     * dots out in a row.
     */
    static class DotIndicator extends RadioGroup {

        /**
         * コンストラクタ
         */
        public DotIndicator(Context context) {
            super(context);
            setFocusable(false);
            setFocusableInTouchMode(false);
            setClickable(false);
            setOrientation(HORIZONTAL);
        }
    }
}
