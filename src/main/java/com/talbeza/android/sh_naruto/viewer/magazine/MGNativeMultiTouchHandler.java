/*
 * Adds pinch zoom on top of MGNativeTouchHandler, with behaviour that depends on the renderer's
 * mode. In mode 0 it only counts pointers, and when a second finger lands it switches the renderer
 * to mode 1 and consumes the gesture. In mode 1 a second finger records the starting distance and
 * the current scale from MGNativeManager. Moves then turn distance changes into scale updates sent
 * as command 24, and dropping back to one finger sends command 25, or scrolls to the centre when
 * the scale offset is zero. The fields carry state between events and are reset on ACTION_DOWN,
 * and events not consumed fall through to the superclass.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

import android.content.Context;
import android.view.MotionEvent;

import com.talbeza.android.sh_naruto.common.MGNativeManager;

/**
 * マルチタッチ向けのタッチハンドラ
 * 
 */
public class MGNativeMultiTouchHandler extends MGNativeTouchHandler {
	/** 最後に処理したPointerの数 */
	private int lastPointerCount = 0;
	/** ピンチ開始時の２点間距離。0ならピンチ中でない */
	private int inPinch = 0;
	/** 直前の２点間距離 */
	private int pinchDifference = 0;
	/** ピンチ開始時の最小倍率 */
	private int numberScale = 0;
	/** 拡大縮小時の倍率 */
	private int pinchScale = 0;
	/** ピンチ開始時の倍率 */
	private int lastPinchScale = 0;
	/** 最後に計算した倍率 */
	private int calcScale = 0;
	/** マルチタッチ中かどうか */
	private boolean multiPointer = false;

	public MGNativeMultiTouchHandler(Context context) {
		super(context);
	}

	/**
	 * タッチイベントを処理する。
	 *
	 * @return 処理済みならtrue
	 */
	@Override
	public final boolean handleTouchEvent(MotionEvent event) {
		boolean consumed = false;
		// 表示モードの設定
		int displayMode = this.activity.glSurfaceView.renderer.mode;
		if (0 == displayMode) {
			// While the motion trackpad is active, every event is consumed and the mode is left
			// unchanged.
			if (!MGNativeManager.nativeIsDoMotionX()) {
				// ポインタ数の処理
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// タッチダウン
					this.lastPointerCount = 1;
					this.inPinch = 0;
					multiPointer = false;
					break;
				case MotionEvent.ACTION_UP:
					// タッチアップ
					this.lastPointerCount = 0;
					if (multiPointer) {
						multiPointer = false;
						consumed = true;
					}
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
				// getAction() keeps the pointer index bits, so a second pointer's down or up
				// arrives as these combined values rather than the bare action constant.
				case 261:
					// ２つ目のポインタが下がった
					this.lastPointerCount++;
					break;
				case MotionEvent.ACTION_POINTER_UP:
				case 262:
					// ２つのうち１つのポインタが上がった
					this.lastPointerCount--;
					break;
				default:
					break;
				}
				if (2 == this.lastPointerCount) {
					// マルチタッチ時は選択モード中止
					multiPointer = true;
					this.activity.glSurfaceView.renderer.setMode(1);
					this.activity.overlayView.refresh();
				}
				if (multiPointer) {
					consumed = true;
				}
			} else {
				// モーショントラックパッド中は、モード変更しない
				consumed = true;
			}

		} else if (1 == displayMode) {
			// ２本指か１本指かの判断
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// タッチダウン
				this.lastPointerCount = 1;
				this.inPinch = 0;
				multiPointer = false;
				consumed = false;
				break;
			case MotionEvent.ACTION_UP:
				// タッチアップ
				this.lastPointerCount = 0;
				if (multiPointer) {
					 multiPointer = false;
					 consumed = true;
				} else {
					consumed = false;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (2 == this.lastPointerCount && 0 != this.inPinch) {
					// ピンチ処理

					// ２ポイント間の距離を計算
					double dx = Math.abs(event.getX(0) - event.getX(1));
					double dy = Math.abs(event.getY(0) - event.getY(1));
					int nowDiff = (int) Math.sqrt(dx * dx + dy * dy);
					// Changes of 10 pixels or less are ignored, and pinchDifference moves only
					// when a change passes that threshold, so a slow drift still builds up until
					// it crosses 10.
					if (10 < Math.abs(nowDiff - this.pinchDifference)) {
						// 表示モードに応じて拡大率を変える
						int resolveRatio = 72;
						if (activity.glSurfaceView.nativeGetDisplayMode() == 0) {
							resolveRatio = 80;
						}
						// For example, with pinchScale 500 and fingers 12 pixels further apart,
						// 500 + 12*72 = 1364, or 500 + 12*80 = 1460 when the native display mode
						// is 0.
						this.calcScale = this.pinchScale + ((nowDiff - this.pinchDifference) * resolveRatio);
						if (this.calcScale < 0) {
							this.calcScale = 0;
						} else if ((MGNativeManager.getWidePaneMinScale() * 4 - this.numberScale) < this.calcScale) {
							this.calcScale = (MGNativeManager.getWidePaneMinScale() * 4 - this.numberScale);
						}

						// 拡大縮小実行
						this.activity.glSurfaceView.renderer.sendCommand(24, this.calcScale + this.numberScale);
						this.pinchDifference = nowDiff;
						this.pinchScale = this.calcScale;
					}
					consumed = true;
				} else if (multiPointer) {
					consumed = true;
				} else {
					consumed = false;
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
			case 261:
				// ２つ目のポインタが下がった
				this.lastPointerCount++;
				consumed = false;
				break;
			case MotionEvent.ACTION_POINTER_UP:
			case 262:
				// ２つのうち１つのポインタが上がった
				this.lastPointerCount--;
				consumed = false;
				break;
			default:
				consumed = false;
				break;
			}

			if (2 == this.lastPointerCount && 0 == this.inPinch) {
				// ピンチの開始時
				double dx = Math.abs(event.getX(0) - event.getX(1));
				double dy = Math.abs(event.getY(0) - event.getY(1));
				// inPinch keeps the starting distance, so two fingers at exactly the same point
				// leave it at 0, and this start branch runs again on the next event.
				this.inPinch = this.pinchDifference = (int) Math.sqrt(dx * dx + dy * dy);
				this.numberScale = MGNativeManager.getWidePaneMinScale();
				// All three scale fields start at the current scale minus the minimum, the same
				// offset form used while moving.
				this.lastPinchScale = this.pinchScale = this.calcScale = MGNativeManager.getWidePaneScale() - this.numberScale;
				this.activity.overlayView.refresh();

				multiPointer = true;
				consumed = true;

			} else if (1 == this.lastPointerCount && 0 != this.inPinch) {
				// ピンチの終了時
				this.inPinch = 0;
				// An offset of 0 means the pinch ended at the minimum scale, so the view is
				// scrolled to its centre instead of sending command 25.
				if (0 == this.calcScale) {
					// 拡大率0の場合。画面中央を見る。
					this.activity.glSurfaceView.renderer.scrollTo(activity.getViewWidth() / 2, activity.getViewHeight() / 2,
							2);
				} else {
					this.activity.glSurfaceView.renderer.sendCommand(25,
							this.calcScale + this.numberScale);
				}

			} else {
				// Missed or extra pointer events are clamped so the count stays within 0..2.
				if (this.lastPointerCount < 0) {
					this.lastPointerCount = 0;
					consumed = true;
				} else if (2 < this.lastPointerCount) {
					this.lastPointerCount = 2;
					consumed = true;
				}
			}

		} else {
			consumed = false;
		}

		if (consumed) {
			return true;
		}

		return super.handleTouchEvent(event);
	}
}
