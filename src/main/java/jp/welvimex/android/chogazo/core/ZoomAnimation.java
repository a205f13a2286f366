/*
 * Runs a zoom of the BookView's pager around a focus point. startZoom refuses while the animator
 * field is non-null or when the pager is missing or not idle, then picks a continuous-sheet
 * animator that applies the zoom in one run or a content animator that steps over ten frames,
 * reposting itself via postOnAnimation. The animator field marks an animation in progress, and
 * each animator sets it back to null when it stops. Pager changes happen under BookPager.lock.
 */
package jp.welvimex.android.chogazo.core;

import androidx.annotation.NonNull;

import jp.welvimex.android.chogazo.core.util.ViewUtils;

class ZoomAnimation {

    private final BookView view;
    private Animator animator;

    ZoomAnimation(@NonNull BookView view) {
        this.view = view;
    }

    /**
     * Animates zoom so that final zoom ratio is `newZoom`,
     * scaling around point (focusX, focusY) in scrolled position.
     * @return `true` if the zoom animation has started successfully.
     */
    final boolean startZoom(float focusX, float focusY, float newZoom) {
        if (isAnimating()) {
            return false;
        }
        boolean started = false;
        BookPager pager = view.pager;
        if ((pager == null) || !pager.isSheetIdle()) {
            return false;
        }

        if (view.isContinuousSheet()) {
            animator = new ContinuousSheetZoomAnimator(pager, focusX, focusY, newZoom);
        } else {
            // The content animator's constructor changes zoom and moves sheets on the pager, so it
            // is built under the pager lock.
            synchronized (BookPager.lock) {
                animator = new ContentZoomAnimator(pager, focusX, focusY, newZoom);
            }
        }

        // The first step runs synchronously; for continuous sheets this performs the whole zoom
        // and clears the animator before startZoom returns.
        animator.run();
        started = true;

        return started;
    }

    final boolean isAnimating() {
        return (animator != null);
    }

    final void cancel() {
        if (animator != null) {
            animator.cancel();
        }
    }

    interface Animator extends Runnable {
        void cancel();
    }

    @SuppressWarnings("FieldCanBeLocal")
    class ContinuousSheetZoomAnimator implements Animator {

        private final BookPager pager;
        private final float startX;
        private final float startY;
        private final float targetScale;

        private final float offsetX;
        private final float offsetY;

        ContinuousSheetZoomAnimator(@NonNull BookPager pager,
                                    float startX, float startY, float targetScale) {
            this.pager = pager;
            this.startX = startX;
            this.startY = startY;
            this.targetScale = targetScale;

            // Offset of the scroll position from the focus point, taken once at construction.
            this.offsetX = this.pager.scrollX - this.startX;
            this.offsetY = this.pager.scrollY - this.startY;
        }

        @Override
        public void run() {
            synchronized (BookPager.lock) {
                float sheetOffset = pager.getSheetOffsetAt(offsetX, offsetY);
                float improvedX;
                float improvedY;
                // Zoom center point
                if (view.verticalScroll) {
                    improvedX = offsetX;
                    improvedY = offsetY + sheetOffset;
                } else {
                    // Horizontal layouts shift the centre by the sheet offset and add one view
                    // width.
                    improvedX = offsetX - sheetOffset + view.getWidth();
                    improvedY = offsetY;
                }

                float curScale = pager.getMainSheetScale();
                float scaleRatio = targetScale / curScale;

                // Pager position (affected by zoom)
                float targetX = improvedX - scaleRatio * improvedX
                        + startX
                        - (view.getWidth() / 2f);
                float targetY = improvedY - scaleRatio * improvedY
                        + startY
                        - (view.getHeight() / 2f);

                pager.setZoom(targetScale);
                pager.scrollBy(targetX, targetY);
                pager.setTilesEnabled(false);
                pager.updateFrames();
            }

            view.requestRender();
            view.frameNotifier.notifyFrameChanged();
            view.zoomNotifier.notifyZoomFinished();
            animator = null;
        }

        @Override
        public final void cancel() {
            // Not implemented.
        }

    }

    @SuppressWarnings("FieldCanBeLocal")
    class ContentZoomAnimator implements Animator {

        private final BookPager pager;
        private final float startPagerX;
        private final float startPagerY;
        private final float targetX;
        private final float targetY;
        private final float ratioX;
        private final float ratioY;
        private final float targetScale;
        private final float scaleStep;
        private final float duration;

        private float currentX;
        private float currentY;
        private float currentScale;
        private float remainingTime;
        private boolean cancelled;

        @SuppressWarnings("UnnecessaryLocalVariable")
        ContentZoomAnimator(@NonNull BookPager pager, float zoomCenterX, float zoomCenterY, float newZoom) {
            this.pager = pager;

            float preZoom = pager.getMainSheetScale();
            float preX = pager.getMainSheetX();
            float preY = pager.getMainSheetY();
            float preMinWidth = pager.getSheetMinWidth();
            float preMinHeight = pager.getSheetMinHeight();
            float viewportWidth = view.getWidth();
            float viewportHeight = view.getHeight();

            startPagerX = pager.getMainSheetX();
            startPagerY = pager.getMainSheetY();

            // Zoom is set to the target temporarily so clamping and minimum sheet sizes reflect
            // the new zoom, then restored after moveSheets.
            pager.setZoom(newZoom);

            float zoomRatio = newZoom / preZoom;
            float newX = pager.clampSheetHorizontal((preX - zoomCenterX) * zoomRatio + viewportWidth / 2f);
            float newY = pager.clampSheetVertical((preY - zoomCenterY) * zoomRatio + viewportHeight / 2f);

            float beginX = (preX - newX);
            float endX = (viewportWidth - preMinWidth - preX)
                    - (viewportWidth - pager.getSheetMinWidth() - newX);
            float beginY = (preY - newY);
            float endY = (viewportHeight - preMinHeight - preY)
                    - (viewportHeight - pager.getSheetMinHeight() - newY);

            // ratioX is the share of the size change absorbed on the leading side; it falls back
            // to 1 when the two sides cancel to zero.
            float sumX = beginX + endX;
            this.ratioX = (sumX == 0) ? 1f : (beginX / sumX);
            float sumY = beginY + endY;
            this.ratioY = (sumY == 0) ? 1f : (beginY / sumY);

            pager.moveSheets(newX, newY, newZoom, (preZoom < newZoom));
            pager.setZoom(preZoom);

            this.targetX = newX;
            this.targetY = newY;
            this.targetScale = newZoom;
            // Ten equal steps: 300 ms less 30 per run. From zoom 1 to 2 each run adds 0.1, and on
            // the tenth run remainingTime reaches 0 and the scale snaps to the target.
            this.scaleStep = (newZoom - preZoom) / 10f;
            this.duration = 300f;
            this.currentX = preX;
            this.currentY = preY;
            this.currentScale = preZoom;
            this.remainingTime = duration;
            this.cancelled = false;
        }

        @Override
        public final void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            // Stops without a finished notification if the view's pager was replaced, the pager is
            // busy or cancel was called.
            if (pager == view.pager && pager.isSheetIdle()
                    && !cancelled) {
                remainingTime -= duration / 10f;
                currentScale += scaleStep;
                if (remainingTime <= 0) {
                    currentScale = targetScale;
                    // Signal zoom animation end
                    cancelled = true;
                }
                synchronized (BookPager.lock) {
                    // With no change in zoom the animation is a straight pan from the starting
                    // position to the target in tenths.
                    if (scaleStep == 0f) {
                        float stepX = (targetX - this.startPagerX) / 10f;
                        float stepY = (targetY - this.startPagerY) / 10f;
                        currentX += stepX;
                        currentY += stepY;
                    } else {
                        float preMinWidth = pager.getSheetMinWidth();
                        float preMinHeight = pager.getSheetMinHeight();
                        pager.setZoom(currentScale);
                        // Position moves by the change in minimum sheet size, split by the ratio
                        // from the constructor.
                        currentX += (preMinWidth - pager.getSheetMinWidth()) * ratioX;
                        currentY += (preMinHeight - pager.getSheetMinHeight()) * ratioY;
                    }
                    // Final step snaps exactly to the target so rounding from the repeated steps
                    // does not remain.
                    if (remainingTime <= 0) {
                        currentX = targetX;
                        currentY = targetY;
                    }
                    pager.moveToPosition(currentX, currentY, false);
                    pager.updateFrames();
                }
                view.requestRender();
                view.frameNotifier.notifyFrameChanged();
                if (cancelled) {
                    view.zoomNotifier.notifyZoomFinished();
                    ZoomAnimation.this.animator = null;
                } else {
                    view.postInvalidate();
                    ViewUtils.postOnAnimation(view, this);
                }
            } else {
                ZoomAnimation.this.animator = null;
            }
        }

    }
}
