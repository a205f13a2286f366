/*
 * Lays out the viewer's three page slots, 0 before, 1 center and 2 after, in view pixels and
 * writes their bounds to the viewer with setPageBounds. When horizontal is true the slots are
 * stacked along the y axis and scrolling runs vertically; otherwise they sit side by side and
 * scrolling runs along x. scrollBy moves the center slot, asks the viewer to flip when content
 * crosses the middle of the view, and drags the side slots along; the layout methods recompute
 * sizes from the fit type of each slot and the current fit scale. The fling and clamp helpers keep
 * the content start within the range between the view edge and the minimum scroll.
 */
package jp.welvimex.android.mars.core;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import jp.welvimex.android.mars.core.android.widget.OverScroller;
import jp.welvimex.android.mars.core.epub.PageSpread;
import jp.welvimex.android.mars.core.util.Size;

public class MarsScroller {
    /**
     * startScrollAnimation drives both axes of this scroller and sets its mode to 0 before
     * starting them.
     */
    final OverScroller scroller;
    public int viewWidth;
    public int viewHeight;
    public boolean horizontal = false;
    /**
     * While true, snapToPage performs a full layoutSpreads instead of only filling empty side
     * slots, and layoutSpreads clears it.
     */
    public boolean pendingReset;
    ScreenOrientation orientation;
    MarsView.PageTransitionAnimation transitionAnimation = MarsView.PageTransitionAnimation.SLIDE;
    SpreadFitType defaultFitType = SpreadFitType.CENTER;
    /**
     * Receives onScrollStarted from layoutSpreads and onScrollEnded from every updateBounds; when
     * null, no notifications are sent.
     */
    @Nullable ScrollerSpreadStateListener scrollerSpreadStateListener;
    /**
     * When true and the fit scale exceeds 1, side slots are enlarged by the fit scale and start
     * from the center slot's top-left instead of from the content start.
     */
    boolean zoomEnabled = false;
    private final ViewerCore viewer;
    private final MarsView.ContentViewStyle contentViewStyle;

    MarsScroller(@NonNull Context context, @NonNull ViewerCore viewer,
                 @NonNull MarsView.ContentViewStyle contentViewStyle) {
        this.viewer = viewer;
        this.contentViewStyle = contentViewStyle;

        scroller = new OverScroller(context, new AccelerateDecelerateInterpolator());

        // All three slots start with empty bounds before the first layout pass.
        this.viewer.setPageBounds(0, 0, 0, 0, 0);
        this.viewer.setPageBounds(1, 0, 0, 0, 0);
        this.viewer.setPageBounds(2, 0, 0, 0, 0);

        updateBounds();
    }

    final void scrollBy(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return;
        }

        // In stacked mode a negative dy (positive when the spread runs right to left) is tested
        // with crossesCenterForward and flips left, and the opposite sign is tested with
        // crossesCenterBackward and flips right. The flip check uses positions from before the
        // move.
        if (horizontal) {
            if ((!viewer.isSpreadRightToLeft() && dy < 0) || (viewer.isSpreadRightToLeft() && dy > 0)) {
                if (crossesCenterForward(dx, dy)) {
                    viewer.flippingLeft();
                }
            } else if ((!viewer.isSpreadRightToLeft() && dy > 0) || (viewer.isSpreadRightToLeft() && dy < 0)) {
                if (crossesCenterBackward(dx, dy)) {
                    viewer.flippingRight();
                }
            }
        } else {
            // Positive dx can only flip right, negative dx only flip left.
            if (dx > 0) {
                if (crossesCenterBackward(dx, dy)) {
                    viewer.flippingRight();
                }
            } else if (dx < 0) {
                if (crossesCenterForward(dx, dy)) {
                    viewer.flippingLeft();
                }
            }
        }

        // The offset is taken before the move so that the transition from in range to overscrolled
        // can be detected.
        int before = getScrollOffset();
        viewer.offsetPage(1, -dx, -dy);

        // When the center slot leaves its in-range position, the side slots are laid out again
        // from scratch; otherwise, unless curl is idle, they move with the center only along the
        // scroll axis. For example, with horizontal false and a move of (30, 10), the center moves
        // by (-30, -10) and each side slot that has width moves by (-30, 0).
        if (before == 0 && getScrollOffset() != 0) {
            layoutPages();
        } else if (!isCurlIdle()) {
            int offsetX = horizontal ? 0 : dx;
            int offsetY = horizontal ? dy : 0;
            if (getLeftWidth() != 0) {
                viewer.offsetPage(0, -offsetX, -offsetY);
            }
            if (getRightWidth() != 0) {
                viewer.offsetPage(2, -offsetX, -offsetY);
            }
        }
    }

    /**
     * Animates from the current content start to the given final coordinates; with a start of 40
     * and a final value of 0 the scroller receives a delta of -40.
     */
    final void startScrollAnimation(int finalX, int finalY, int duration) {
        int startX = getStartX();
        int startY = getStartY();
        OverScroller overScroller = scroller;
        overScroller.mode = 0;
        overScroller.scrollerX.startScroll(startX, finalX - startX, duration);
        overScroller.scrollerY.startScroll(startY, finalY - startY, duration);
    }

    /**
     * Keeps the center slot's top-left corner fixed and sizes it from the fitted size at the
     * current scale multiplied by the factor, then lays out the side slots to match the new
     * center.
     */
    final void applyZoom(float factor) {
        SpreadFitType fitType = getCenterFitType();
        Size size = getCenterSize(getCenterScale() * factor);
        int x = viewer.getCenterLeft();
        int y = viewer.getCenterTop();
        int right = (int) (x + fitWidth(fitType, size) * factor);
        int bottom = (int) (y + fitHeight(fitType, size) * factor);
        viewer.setPageBounds(1, x, y, right, bottom);

        layoutPages();
    }

    /**
     * Returns the larger of the two ratios between the current center size and the fitted size at
     * the page's own scale, so 1.0 means not zoomed. For example, a center 2160 pixels wide fitted
     * to 1080 gives 2.0; a blank or loading viewer returns 1.
     */
    public final float getFitScale() {
        if (isBlank()) {
            return 1.0f;
        }

        SpreadFitType fitType = getCenterFitType();
        Size size = getCenterSize(getCenterScale() * 1.0f);
        return Math.max((float) getCenterWidth() / fitWidth(fitType, size),
                (float) viewer.getCenterHeight() / fitHeight(fitType, size));
    }

    /**
     * Every layout change goes through here, so the viewer re-layouts and renders and the listener
     * hears onScrollEnded each time.
     */
    final void updateBounds() {
        viewer.updateLayout();
        viewer.requestRender();

        if (scrollerSpreadStateListener != null) {
            scrollerSpreadStateListener.onScrollEnded();
        }
    }

    /**
     * Resets the center slot to its fitted size at scale 1 at the top of the view, aligned left,
     * or right when the spread runs right to left. For example, with a view 1080 wide and a fitted
     * width of 1600, right to left gives left = -520, so the right edges line up. The listener
     * receives onScrollStarted before the layout and onScrollEnded from updateBounds.
     */
    final void layoutSpreads() {
        if (isBlank()) {
            return;
        }

        SpreadFitType fitType = getCenterFitType();
        Size size = getCenterSize(1.0f);
        int top = 0;
        int width = fitWidth(fitType, size);
        int height = fitHeight(fitType, size);
        int left = viewer.isSpreadRightToLeft() ? viewWidth - width : 0;
        viewer.setPageBounds(1, left, top, left + width, top + height);

        if (scrollerSpreadStateListener != null) {
            scrollerSpreadStateListener.onScrollStarted();
        }

        layoutPages();
        updateBounds();

        pendingReset = false;
    }

    final void layoutPages() {
        layoutLeftPage();
        layoutRightPage();
    }

    /**
     * Fills only side slots whose width is zero, and calls updateBounds only if at least one of
     * them was laid out.
     */
    final void snapToPage() {
        if (pendingReset) {
            layoutSpreads();
            return;
        }

        boolean changed = false;
        if (getLeftWidth() == 0) {
            changed = true;
            layoutLeftPage();
        }
        if (getRightWidth() == 0) {
            changed = true;
            layoutRightPage();
        }
        if (changed) {
            updateBounds();
        }
    }

    private int getContentWidth() {
        return Math.max(getCenterWidth(), viewWidth);
    }

    private int getContentHeight() {
        return Math.max(viewer.getCenterHeight(), viewHeight);
    }

    /**
     * Returns the left edge of the content box: when the center is narrower than the view, the
     * content is as wide as the view with the center placed in its middle. For example, width 800,
     * view 1080 and left 140 give a margin of 140 and a start of 0; a zero width returns 0.
     */
    final int getStartX() {
        int width = getCenterWidth();
        if (width == 0) {
            return 0;
        }

        int contentWidth = Math.max(width, viewWidth);
        int margin = (contentWidth - width) / 2;
        int left = viewer.getCenterLeft();
        return left - margin;
    }

    /**
     * Same rule as getStartX on the y axis, using the center height, the view height and the
     * center top.
     */
    final int getStartY() {
        int height = viewer.getCenterHeight();
        if (height == 0) {
            return 0;
        }

        int contentHeight = Math.max(height, viewHeight);
        int margin = (contentHeight - height) / 2;
        int top = viewer.getCenterTop();
        return top - margin;
    }

    /**
     * Measures overscroll along the scroll axis, which is y when horizontal is true and x
     * otherwise.
     */
    public final int getScrollOffset() {
        if (horizontal) {
            return getVerticalOffset();
        } else {
            return getHorizontalOffset();
        }
    }

    /**
     * Positive when the content start lies right of the view's left edge, negative when it lies
     * beyond the minimum scroll, and 0 while in range. For example, view 1080 and content 1600
     * give a minimum of -520, so a start of -600 returns -80.
     */
    final int getHorizontalOffset() {
        int startX = getStartX();
        if (startX > 0) {
            return startX;
        } else {
            int minScroll = getMinHorizontalScroll();
            if (startX < minScroll) {
                return startX - minScroll;
            } else {
                return 0;
            }
        }
    }

    final int getVerticalOffset() {
        int startY = getStartY();
        if (startY > 0) {
            return startY;
        } else {
            int minScroll = getMinVerticalScroll();
            if (startY < minScroll) {
                return startY - minScroll;
            } else {
                return 0;
            }
        }
    }

    /**
     * The content width is never smaller than the view width, so this is always 0 or negative; it
     * is the most negative start that keeps the content's right edge on screen.
     */
    final int getMinHorizontalScroll() {
        return viewWidth - getContentWidth();
    }

    final int getMinVerticalScroll() {
        return viewHeight - getContentHeight();
    }

    /**
     * Returns false when curl is idle or when the content is already overscrolled on the scroll
     * axis; if the scroll axis does not dominate the velocity, a fling is allowed. Otherwise it is
     * allowed only when room remains in the fling direction; for example, with horizontal false, a
     * positive vx needs startX below 0.
     */
    final boolean canFling(float velocityX, float velocityY) {
        if (isCurlIdle()) {
            return false;
        }

        int startX = getStartX();
        int minX = getMinHorizontalScroll();
        int startY = getStartY();
        int minY = getMinVerticalScroll();
        if (horizontal) {
            if (startY > 0 || startY < minY) {
                return false;
            }
        } else {
            if (startX > 0 || startX < minX) {
                return false;
            }
        }

        if (!isDirectionDominant(velocityX, velocityY)) {
            return true;
        }

        if (horizontal) {
            if (velocityY > 0.0f) {
                return startY < 0;
            } else {
                return startY > minY;
            }
        } else {
            if (velocityX > 0.0f) {
                return startX < 0;
            } else {
                return startX > minX;
            }
        }
    }

    /**
     * The scroll axis dominates when its speed is strictly greater than the other's, so equal
     * speeds return false in both modes.
     */
    final boolean isDirectionDominant(float vx, float vy) {
        float absX = Math.abs(vx);
        float absY = Math.abs(vy);

        if (horizontal) {
            return absX < absY;
        } else {
            return absX > absY;
        }
    }

    /**
     * Limits a scroll distance x, which moves the start to startX - x, so that the start stays
     * between the minimum scroll and 0. For example, startX -100, minimum -520 and x = -150 would
     * put the start at 50, so -100 is returned and the start lands on 0; a result past the minimum
     * returns startX minus the minimum, leaving the start on the minimum.
     */
    final float clampHorizontal(float x) {
        int startX = getStartX();
        if (startX - x > 0.0f) {
            return startX;
        } else {
            int minScroll = getMinHorizontalScroll();
            if (startX - x < minScroll) {
                return startX - minScroll;
            } else {
                return x;
            }
        }
    }

    final float clampVertical(float y) {
        int startY = getStartY();
        if (startY - y > 0.0f) {
            return startY;
        } else {
            int minScroll = getMinVerticalScroll();
            if (startY - y < minScroll) {
                return startY - minScroll;
            } else {
                return y;
            }
        }
    }

    /**
     * True only for the curl animation in side-by-side mode with loaded content at fit scale 1,
     * fitting in the view on both axes and with no overscroll; in this state scrollBy leaves the
     * side slots in place and layout places them inside the view instead of beside the center.
     */
    final boolean isCurlIdle() {
        return transitionAnimation == MarsView.PageTransitionAnimation.CURL &&
                !horizontal &&
                !isBlank() &&
                getFitScale() == 1.0f &&
                getMinHorizontalScroll() >= 0 &&
                getMinVerticalScroll() >= 0 &&
                getScrollOffset() == 0;
    }

    /**
     * Page turning applies only in stacked mode, and the flip direction that counts as backward is
     * swapped when the spread runs right to left.
     */
    final boolean canTurnBackward() {
        if (!horizontal) {
            return false;
        }

        if (viewer.isSpreadRightToLeft()) {
            return viewer.canFlippingRight();
        } else {
            return viewer.canFlippingLeft();
        }
    }

    final boolean canTurnForward() {
        if (!horizontal) {
            return false;
        }

        if (viewer.isSpreadRightToLeft()) {
            return viewer.canFlippingLeft();
        } else {
            return viewer.canFlippingRight();
        }
    }

    /**
     * Sliding applies only in side-by-side mode and maps directly to the viewer's left and right
     * flips.
     */
    final boolean canSlidePrevious() {
        if (horizontal) {
            return false;
        }

        return viewer.canFlippingLeft();
    }

    final boolean canSlideForward() {
        if (horizontal) {
            return false;
        }

        return viewer.canFlippingRight();
    }

    /**
     * Yields up to two statuses, one for each of the viewer's first and second spreads whose
     * rectangle is at least partly on screen.
     */
    @NonNull
    final List<MarsView.PageStatus> getPageStatuses() {
        List<MarsView.PageStatus> result = new ArrayList<>();
        RectF firstRect = getSpreadRect(viewer.getFirstPageSpread());
        if (firstRect != null) {
            result.add(new MarsView.PageStatus(viewer.getFirstPageIndex(), viewWidth, viewHeight, firstRect));
        }
        RectF secondRect = getSpreadRect(viewer.getSecondPageSpread());
        if (secondRect != null) {
            result.add(new MarsView.PageStatus(viewer.getSecondPageIndex(), viewWidth, viewHeight, secondRect));
        }
        return result;
    }

    /**
     * With the CENTER fit, a page smaller than the center slot at the current zoom leaves equal
     * margins that are trimmed from both sides; the left and right spreads then split the slot at
     * its center x. For example, a slot 1080 wide holding a page 800 wide gives a margin of 140,
     * so the left spread runs from left + 140 to centerX.
     */
    @Nullable
    private RectF getSpreadRect(@NonNull PageSpread spread) {
        if (isBlank()) {
            return null;
        }

        Rect pageRect = viewer.getPageRect(1);
        Size size = getCenterSize(getFitScale() * getCenterScale());

        float marginX = 0;
        float marginY = 0;
        float centerWidth = getCenterWidth();
        float centerHeight = viewer.getCenterHeight();
        if (getCenterFitType() == SpreadFitType.CENTER) {
            if (size.width < centerWidth) {
                marginX = (centerWidth - size.width) / 2;
            }
            if (size.height < centerHeight) {
                marginY = (centerHeight - size.height) / 2;
            }
        }

        float left, top, right, bottom;
        switch (spread) {
            case PAGE_SPREAD_LEFT:
                left = pageRect.left + marginX;
                top = pageRect.top + marginY;
                right = pageRect.centerX();
                bottom = pageRect.bottom - marginY;
                break;
            case PAGE_SPREAD_RIGHT:
                left = pageRect.centerX();
                top = pageRect.top + marginY;
                right = pageRect.right - marginX;
                bottom = pageRect.bottom - marginY;
                break;
            case PAGE_SPREAD_CENTER:
                left = pageRect.left + marginX;
                top = pageRect.top + marginY;
                right = pageRect.right - marginX;
                bottom = pageRect.bottom - marginY;
                break;
            // An ANY spread has no fixed half, so it reports no rectangle.
            case PAGE_SPREAD_ANY:
                return null;
            default:
                throw new IllegalArgumentException();
        }

        // A rectangle that does not overlap the view from 0 to the view width and height is
        // dropped.
        if (left < viewWidth && top < viewHeight &&
                right > 0 && bottom > 0) {
            return new RectF(left, top, right, bottom);
        } else {
            return null;
        }
    }

    /**
     * Places slot 0 before the center: above it when horizontal (below for right-to-left), left of
     * it otherwise, with a gap of pageSpacing pixels.
     */
    private void layoutLeftPage() {
        if (isBlank()) {
            return;
        }

        float scale = getFitScale();
        SpreadFitType fitType = getLeftFitType();
        Size size = getLeftSize(getLeftScale() * scale);
        int width = fitWidth(fitType, size);
        int height = fitHeight(fitType, size);
        int x = 0;
        int y = 0;
        // In this zoomed case the size already computed is multiplied by the fit scale again and
        // the slot starts from the center slot's top-left.
        if (zoomEnabled && scale > 1.0f) {
            width *= scale;
            height *= scale;
            x = viewer.getCenterLeft();
            y = viewer.getCenterTop();
        } else {
            if (horizontal) {
                x = viewer.isSpreadRightToLeft() ? viewWidth - width : 0;
                y = getStartY();
            } else {
                x = getStartX();
            }
        }

        // On the cross axis the position is kept no lower than the view size minus the page size;
        // for example, a view 1080 wide and a page 1600 wide give a floor of -520.
        if (horizontal) {
            x = Math.max(x, viewWidth - width);
        } else {
            y = Math.max(y, viewHeight - height);
        }

        // On the scroll axis the slot is shifted off the center by its own size plus the page
        // spacing, and for right to left in stacked mode it goes below the center instead.
        if (horizontal) {
            if (viewer.isSpreadRightToLeft()) {
                y += viewer.getCenterHeight() + contentViewStyle.pageSpacing;
            } else {
                y -= height + contentViewStyle.pageSpacing;
            }
        } else {
            // When curl is idle, slot 0 is aligned to the right edge of the view instead of
            // sitting left of the center.
            if (isCurlIdle()) {
                x = viewWidth - width;
            } else {
                x -= width + contentViewStyle.pageSpacing;
            }
        }

        viewer.setPageBounds(0, x, y, x + width, y + height);
    }

    /**
     * Mirrors layoutLeftPage for slot 2, which goes after the center: below it in stacked mode
     * (above it when right to left), or right of it by the center width plus the spacing. When
     * curl is idle it is aligned to the view's left edge.
     */
    private void layoutRightPage() {
        if (isBlank()) {
            return;
        }

        float scale = getFitScale();
        SpreadFitType fitType = getRightFitType();
        Size size = getRightSize(getRightScale() * scale);
        int width = fitWidth(fitType, size);
        int height = fitHeight(fitType, size);
        int x = 0;
        int y = 0;
        if (zoomEnabled && scale > 1.0f) {
            width *= scale;
            height *= scale;
            x = viewer.getCenterLeft();
            y = viewer.getCenterTop();
        } else {
            if (horizontal) {
                x = viewer.isSpreadRightToLeft() ? viewWidth - width : 0;
                y = getStartY();
            } else {
                x = getStartX();
            }
        }

        if (horizontal) {
            x = Math.max(x, viewWidth - width);
        } else {
            y = Math.max(y, viewHeight - height);
        }

        if (horizontal) {
            if (viewer.isSpreadRightToLeft()) {
                y -= contentViewStyle.pageSpacing + height;
            } else {
                y += viewer.getCenterHeight() + contentViewStyle.pageSpacing;
            }
        } else {
            if (isCurlIdle()) {
                x = 0;
            } else {
                x += getCenterWidth() + contentViewStyle.pageSpacing;
            }
        }

        viewer.setPageBounds(2, x, y, x + width, y + height);
    }

    /**
     * True only when this move carries the trailing content edge, padded by half the page spacing,
     * from at or past the view's midline to before it. For example, a view 1080 wide has midline
     * 540; with spacing 20, startX -500 and content 1080, the edge goes from 590 to 530 for dx 60,
     * so it crosses.
     */
    private boolean crossesCenterBackward(int dx, int dy) {
        int halfGap = contentViewStyle.pageSpacing / 2;
        if (horizontal) {
            int center = viewHeight / 2;
            int startY = getStartY();
            int movedY = startY - dy;
            int contentHeight = getContentHeight();
            if (viewer.isSpreadRightToLeft()) {
                boolean before = startY - halfGap < center;
                boolean after = movedY - halfGap >= center;
                return before && after;
            } else {
                boolean before = startY + contentHeight + halfGap >= center;
                boolean after = movedY + contentHeight + halfGap < center;
                return before && after;
            }
        } else {
            int center = viewWidth / 2;
            int startX = getStartX();
            int contentWidth = getContentWidth();
            boolean before = startX + contentWidth + halfGap >= center;
            boolean after = startX - dx + contentWidth + halfGap < center;
            return before && after;
        }
    }

    /**
     * True only when the leading content edge, less half the page spacing, moves from before the
     * midline to at or past it. For example, midline 540, spacing 20 and startX 500 give 490, and
     * dx -60 moves it to 550, so it crosses.
     */
    private boolean crossesCenterForward(int dx, int dy) {
        int halfGap = contentViewStyle.pageSpacing / 2;
        if (horizontal) {
            int center = viewHeight / 2;
            int startY = getStartY();
            int movedY = startY - dy;
            int contentHeight = getContentHeight();
            if (viewer.isSpreadRightToLeft()) {
                boolean before = startY + contentHeight + halfGap >= center;
                boolean after = movedY + contentHeight + halfGap < center;
                return before && after;
            } else {
                boolean before = startY - halfGap < center;
                boolean after = movedY - halfGap >= center;
                return before && after;
            }
        } else {
            int center = viewWidth / 2;
            int startX = getStartX();
            boolean before = startX - halfGap < center;
            boolean after = startX - dx - halfGap >= center;
            return before && after;
        }
    }

    /**
     * HEIGHT scales the page to the view height and widens it by the same ratio, never below the
     * view width; a 600x800 page in a 1080x1920 view gives a ratio of 2.4 and a width of 1440.
     * WIDTH and every other type return the view width.
     */
    final int fitWidth(@NonNull SpreadFitType fitType, @NonNull Size orig) {
        if (fitType == SpreadFitType.HEIGHT) {
            float ratio = (float) viewHeight / orig.height;
            return (int) Math.max(orig.width * ratio, viewWidth);
        } else if (fitType == SpreadFitType.WIDTH) {
            return viewWidth;
        } else {
            return viewWidth;
        }
    }

    /**
     * WIDTH scales the page to the view width and grows its height by the same ratio, never below
     * the view height; a 600x800 page in a 1080x1920 view gives 1440, raised to 1920. HEIGHT and
     * every other type return the view height.
     */
    final int fitHeight(@NonNull SpreadFitType fitType, @NonNull Size orig) {
        if (fitType == SpreadFitType.HEIGHT) {
            return viewHeight;
        } else if (fitType == SpreadFitType.WIDTH) {
            float ratio = (float) viewWidth / orig.width;
            return (int) Math.max(orig.height * ratio, viewHeight);
        } else {
            return viewHeight;
        }
    }

    private int getCenterWidth() {
        return viewer.getPageWidth(1);
    }

    private int getLeftWidth() {
        return viewer.getPageWidth(0);
    }

    private int getRightWidth() {
        return viewer.getPageWidth(2);
    }

    private float getCenterScale() {
        return viewer.getPageScale(1);
    }

    private float getLeftScale() {
        return viewer.getPageScale(0);
    }

    private float getRightScale() {
        return viewer.getPageScale(2);
    }

    @NonNull
    final Size getCenterSize(float scale) {
        return viewer.getPageSize(1, scale, viewWidth, viewHeight);
    }

    @NonNull
    private Size getLeftSize(float scale) {
        return viewer.getPageSize(0, scale, viewWidth, viewHeight);
    }

    @NonNull
    private Size getRightSize(float scale) {
        return viewer.getPageSize(2, scale, viewWidth, viewHeight);
    }

    final SpreadFitType getCenterFitType() {
        return resolveFitType(1, getCenterSize(1.0f));
    }

    private SpreadFitType getLeftFitType() {
        return resolveFitType(0, getLeftSize(1.0f));
    }

    private SpreadFitType getRightFitType() {
        return resolveFitType(2, getRightSize(1.0f));
    }

    /**
     * narrower means the page's width-to-height ratio is below the view's, and shorter means its
     * height-to-width ratio is below the view's. Rules are checked in order: fit code 1 or a page
     * orientation of 2 in portrait or 3 in landscape give the default; code 2 gives HEIGHT unless
     * narrower; code 3 gives WIDTH; code 4 picks WIDTH if narrower, HEIGHT if shorter and CENTER
     * for equal ratios; any other code gives CENTER. A 600x800 page in a 1080x1920 view is
     * shorter, so code 4 gives HEIGHT.
     */
    private SpreadFitType resolveFitType(int position, @NonNull Size size) {
        final int orientation = viewer.getPageOrientation(position);
        final int fitType = viewer.getPageFitType(position);
        final boolean narrower = size.width / (float) size.height < viewWidth / (float) viewHeight;
        final boolean shorter = size.height / (float) size.width < viewHeight / (float) viewWidth;

        if (fitType == 1) {
            return defaultFitType;
        } else if (this.orientation == ScreenOrientation.PORTRAIT &&
                orientation == 2) {
            return defaultFitType;
        } else if (this.orientation == ScreenOrientation.LANDSCAPE &&
                orientation == 3) {
            return defaultFitType;
        } else if (fitType == 2) {
            return narrower ? defaultFitType : SpreadFitType.HEIGHT;
        } else if (fitType == 3) {
            return SpreadFitType.WIDTH;
        } else if (fitType == 4) {
            if (narrower) {
                return SpreadFitType.WIDTH;
            } else if (shorter) {
                return SpreadFitType.HEIGHT;
            } else {
                return SpreadFitType.CENTER;
            }
        } else {
            return SpreadFitType.CENTER;
        }
    }

    /**
     * Layout and rectangle methods return early while this is true, and getFitScale reports 1.
     */
    private boolean isBlank() {
        return viewer.getProcessingStage() == ViewerProcessingStage.BLANK ||
                viewer.getProcessingStage() == ViewerProcessingStage.LOADING;
    }
}
