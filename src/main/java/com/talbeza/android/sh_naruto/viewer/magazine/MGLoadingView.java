/*
 * Shows a loading spinner as an overlay on an MGViewerActivity; the constructor casts the context
 * to that activity and throws if it is not one. The constructor adds a full-screen LinearLayout
 * that holds the spinner image to the activity's content and starts hidden. setVisible starts an
 * endless rotation and shows the overlay, while setInvisible hides it without stopping the
 * animation.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talbeza.android.sh_naruto.R;

public class MGLoadingView extends View implements Animation.AnimationListener{

	private final MGViewerActivity activity;
	private final LinearLayout container;
	private final ImageView spinner;

	/**
	 * ローディングを表すアニメーションのビューを生成する。
	 */
	public MGLoadingView(Context context) {
		super(context);

		this.activity = (MGViewerActivity)context;
		this.container = new LinearLayout(context);
		this.spinner = new ImageView(context);
		this.spinner.setImageResource(R.drawable.kurukuru);
		this.spinner.setScaleType(ImageView.ScaleType.FIT_XY);

		activity.addContentView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		container.addView(this.spinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		this.setInvisible();
	}

	/**
	 * ローディングアニメーションを表示有効
	 */
	public void setVisible(){
		//画像の中心を軸に回転させる
		int pb_x = spinner.getLeft() + ((spinner.getRight() - spinner.getLeft()) / 2 );
		int pb_y = spinner.getTop() + ((spinner.getBottom() - spinner.getTop()) / 2 );

		RotateAnimation rotate = new RotateAnimation( 0f, 360f, pb_x, pb_y );
		// One full turn every 1.8 seconds at constant speed, repeated until the view's animation
		// is replaced.
		rotate.setDuration( 1800 );
		rotate.setRepeatCount(RotateAnimation.INFINITE);
		rotate.setInterpolator(new LinearInterpolator());
		spinner.startAnimation(rotate);

		this.setVisibility(View.VISIBLE);
		container.setVisibility(View.VISIBLE);
	}

	/**
	 * ローディングアニメーションを表示無効
	 */
	public void setInvisible(){
		this.setVisibility( View.INVISIBLE);
		container.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onAnimationEnd(Animation animation) {}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {}



}
