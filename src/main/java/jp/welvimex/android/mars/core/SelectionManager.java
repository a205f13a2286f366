/*
 * Keeps the current selection's text and bounds and whether a selection is active. It forwards
 * selection and touch events to optional listeners. All notifications and touch forwarding first
 * call ensureUiThread, which throws IllegalStateException off the main looper. startSelection
 * stores the new state, reports a start only if no selection was active, and then always reports a
 * change.
 */
package jp.welvimex.android.mars.core;

import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SelectionManager {

	@Nullable
	MarsView.SelectionEventListener eventListener;
	@Nullable
	MarsView.TouchEventWithSelectingListener touchListener;
	public boolean selecting = false;
	public String text;
	/**
	 * Starts as UNDECIDED; nothing in this class changes it.
	 */
	public HandleHitsState handleHitsState = HandleHitsState.UNDECIDED;
	MarsView.SelectionBoundsParams bounds;
	Rect rect;

	SelectionManager() {}

	final void startSelection(@NonNull String text, @NonNull MarsView.SelectionBoundsParams bounds) {
		this.text = text;
		this.bounds = bounds;
		// Only a call made while selecting is false reports a start; later calls only report a
		// change.
		if (!selecting)
			notifySelectionStarted();
		notifySelectionChanged(bounds);
	}

	private void notifySelectionStarted() {
		ensureUiThread();
		// The listener is read into a local once, so the null check and the call use the same
		// reference.
		MarsView.SelectionEventListener listener = eventListener;
		// Set even when no listener is registered, so the next startSelection does not report
		// another start.
		selecting = true;
		if (listener != null)
			listener.onSelectionStarted();
	}

	private void notifySelectionChanged(@NonNull MarsView.SelectionBoundsParams bounds) {
		ensureUiThread();
		MarsView.SelectionEventListener listener = eventListener;
		if (listener != null)
			listener.onSelectionChanged(bounds);
	}

	/**
	 * Returns the listener's result, or false when no touch listener is set. The event position is
	 * copied into a new PointF.
	 */
	final boolean onTouchEvent(@NonNull MotionEvent event) {
		ensureUiThread();
		MarsView.TouchEventWithSelectingListener listener = touchListener;
		if (listener != null)
			return listener.onTouchEventWithSelecting(new PointF(event.getX(), event.getY()), event.getAction());
		else
			return false;
	}

	/**
	 * Compares the calling thread's Looper with the main Looper; a thread with no Looper also
	 * fails the check.
	 */
	static void ensureUiThread() {
		if (Looper.myLooper() != Looper.getMainLooper())
			throw new IllegalStateException("Must be invoked from the ui thread.");
		else
			return;
	}
	
	public enum HandleHitsState {
		UNDECIDED, HIT, NOT_HIT;
	}
}
