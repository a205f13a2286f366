/*
 * Drives a page curl from touch drags or API calls. Positions are turned into normalized device
 * coordinates: x runs -1 at the left edge to 1 at the right, and y runs 1 at the top to -1 at the
 * bottom. The gesture detector moves the curl point directly during a drag. startCurl instead sets
 * up a timed linear animation, which the caller advances by calling animate each frame. Both paths
 * ask the CurlEventListener for permission and report attach, update, start and cancel events to
 * it.
 */
package jp.welvimex.android.mars.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class CurlController {

    enum CurlDirection {
        /**
         * Curl direction starts from left and ends to right.
         */
        LEFT_TO_RIGHT,

        /**
         * Curl direction starts from right and ends to left.
         */
        RIGHT_TO_LEFT,
    }

    enum EventType {
        API,
        SCROLL,
        FLING,
        TOUCH_CANCEL,
    }

    /**
     * EDGE lets the curl x range over [-1, 1]. CENTER confines it to [0, 1] or [-1, 0], chosen
     * from curlMesh's layout.
     */
    enum CurlMode {
        EDGE,
        CENTER,
    }

    /**
     * Nearly opaque white (alpha 230), used as curlMesh's color in EDGE mode; CENTER mode sets the
     * color to 0.
     */
    private static final int DEFAULT_EDGE_COLOR = Color.argb(230, 255, 255, 255);

    final CurlMesh flatMesh = new CurlMesh(1);
    final CurlMesh leftMesh = new CurlMesh(1);
    final CurlMesh rightMesh = new CurlMesh(1);
    final CurlMesh curlMesh = new CurlMesh(12);

    /**
     * Viewport size in pixels, used as divisors by toNdcX and toNdcY.
     */
    int width;
    int height;

    final ViewerCore viewer;
    final CurlGestureDetector gestureDetector;
    private final CurlEventListener listener;
    CurlMode curlMode;
    /**
     * Non-null from a successful startCurl until reset. Together with startTime and duration (in
     * milliseconds), it defines the running animation.
     */
    private PhysicalDirection activeDirection;
    private long startTime;
    private int duration;
    /**
     * Last point and tangent sent to curlMesh. getProgress reads position, and a curl that
     * continues a drag starts from it.
     */
    private final PointF position = new PointF();
    private final PointF tangent = new PointF();
    private final PointF startPoint = new PointF();
    private final PointF endPoint = new PointF();
    private final PointF currentPoint = new PointF();
    private final PointF currentTangent = new PointF();
    /**
     * Used only in EDGE mode; CENTER mode derives the direction from the mesh layout.
     */
    CurlDirection defaultDirection = CurlDirection.RIGHT_TO_LEFT;

    CurlController(@NonNull Context context,
                   @NonNull ViewerCore viewer,
                   @NonNull CurlEventListener listener) {
        this.viewer = viewer;
        this.listener = listener;
        // Must exist before setMode runs below, because setMode calls reset, which uses the
        // detector.
        gestureDetector = new CurlGestureDetector(context.getApplicationContext());

        leftMesh.setLayout(CurlMesh.Layout.LEFT);
        rightMesh.setLayout(CurlMesh.Layout.RIGHT);

        setMode(CurlMode.EDGE);
    }

    final void setMode(@NonNull CurlMode mode) {
        // Setting the current mode again does nothing, so a curl in progress is not cancelled.
        if (mode == curlMode) {
            return;
        }

        curlMode = mode;
        if (mode == CurlMode.EDGE) {
            curlMesh.setLayout(CurlMesh.Layout.CENTER);
            curlMesh.color = DEFAULT_EDGE_COLOR;
        } else {
            // In CENTER mode, requestCurl picks the layout for each direction.
            curlMesh.color = 0;
        }
        reset();
    }

    final void setTextures(@NonNull CurlMesh mesh,
                           @NonNull TextureContext front,
                           @Nullable TextureContext back) {
        // Textures are applied only while a curl is animating or being dragged; at other times the
        // call is ignored.
        if (activeDirection != null ||
                gestureDetector.scrollDirection != null) {
            mesh.setTextures(front, back);
        }
    }

    final void reset() {
        // The listener is told only when something was in progress, so repeated resets report a
        // cancellation once.
        if (activeDirection != null ||
                gestureDetector.scrollDirection != null) {
            listener.onCurlCancelled();
        }
        activeDirection = null;
        startTime = 0;
        duration = 0;
        position.set(0, 0);
        tangent.set(0, 0);
        curlMesh.reset();
        gestureDetector.reset();
    }

    final boolean animate() {
        // When elapsed time reaches duration, the animation stops. activeDirection is still set at
        // that point, so reset runs and calls onCurlCancelled.
        if (!isAnimating()) {
            if (activeDirection != null) {
                reset();
            }
            return false;
        }

        // Linear interpolation: with startPoint.x 1, endPoint.x -1, duration 250 and 125 ms
        // elapsed, the ratio is 0.5 and x is 0. The clamp stops the point at endPoint if the clock
        // passes duration between reads.
        float radio = (float) (System.currentTimeMillis() - startTime) / duration;
        if (radio > 1.0f) {
            radio = 1.0f;
        }
        float dx = (endPoint.x - startPoint.x) * radio;
        float dy = (endPoint.y - startPoint.y) * radio;
        currentPoint.set(startPoint.x + dx, startPoint.y + dy);
        setCurlPoints(currentPoint, currentTangent);
        return true;
    }

    /**
     * An active drag's direction takes precedence. LEFT maps x from -1..1 to 0..1, and RIGHT maps
     * x from 1..-1 to 0..1: x 0 gives 0.5, and RIGHT with x 0.5 gives 0.25.
     */
    public final float getProgress() {
        final PhysicalDirection direction =
                gestureDetector.scrollDirection != null ?
                        gestureDetector.scrollDirection :
                        activeDirection;
        if (direction == null) {
            return 0.f;
        }
        switch (direction) {
            case LEFT:
                return (position.x + 1f) / 2f;
            case RIGHT:
                return -((position.x - 1f) / 2f);
            default:
                throw new IllegalStateException("direction=" + direction);
        }
    }

    final boolean isAnimating() {
        // A zero startTime or duration means no animation has been set up; the time check ends the
        // animation after duration milliseconds.
        return activeDirection != null &&
                startTime != 0 &&
                duration != 0 &&
                System.currentTimeMillis() - startTime < duration;
    }

    final boolean startCurl(@NonNull PhysicalDirection direction,
                            boolean animate,
                            @NonNull EventType event) {
        if (isAnimating()) {
            return false;
        }
        // A drag already in progress was approved when it began, so permission is asked only when
        // there is no drag.
        if (!gestureDetector.isCurling() &&
                !requestCurl(direction, event)) {
            return false;
        }

        activeDirection = direction;
        startTime = System.currentTimeMillis();

        // A fresh animated curl, or one that opposes the current drag, starts at its own edge one
        // sixth down the screen: with height 1200, that is 200 px, or NDC 0.667. Otherwise the
        // curl continues from the last drawn position.
        if (animate &&
                direction != gestureDetector.scrollDirection) {
            startPoint.set(
                    toNdcX(direction == PhysicalDirection.LEFT ? 0 : width),
                    toNdcY(height / 6f));
        } else {
            startPoint.set(position.x, position.y);
        }
        // In CENTER mode the end x is 0 or ±1, depending on layout and direction, and endPoint.y
        // keeps its old value. In EDGE mode the curl ends at the opposite edge, at the start
        // height.
        if (curlMode == CurlMode.CENTER) {
            float endX;
            if (getCurlDirection() == CurlDirection.RIGHT_TO_LEFT) {
                endX = direction != PhysicalDirection.RIGHT ? 1 : 0;
            } else {
                endX = direction == PhysicalDirection.RIGHT ? -1 : 0;
            }
            endPoint.set(endX, endPoint.y);
        } else {
            endPoint.set(
                    toNdcX(direction == PhysicalDirection.LEFT ? width : 0),
                    startPoint.y);
        }
        if (gestureDetector.isCurling()) {
            currentTangent.set(tangent.x, tangent.y);
        } else {
            currentTangent.set(0.0f, 0.03f);
        }
        duration = computeDuration(startPoint, endPoint);
        // Only animated starts ask canStartCurl and attach; a refusal resets all state and returns
        // false.
        if (animate) {
            if (!listener.canStartCurl(direction)) {
                reset();
                return false;
            }
            listener.onAttach(direction == PhysicalDirection.LEFT ?
                    MarsCompositor.AttachMode.CURL_RIGHT :
                    MarsCompositor.AttachMode.CURL_LEFT);
        }
        // Draws the first frame at once, then disables the detector so further scroll events from
        // this touch are ignored.
        animate();
        gestureDetector.reset();
        listener.onCurlStarted();
        return true;
    }

    /**
     * Takes its movement direction from the points (an end left of the start gives LEFT) and
     * measures from start.x to a target x set by the mode, not to end.x. The result is 250 ms per
     * NDC unit, halved in EDGE mode: -1 to 1 takes 250 ms, and 0 to 1 takes 125 ms. A result of 0
     * makes isAnimating false, so the first animate call resets.
     */
    private int computeDuration(@NonNull PointF start, @NonNull PointF end) {
        PhysicalDirection direction = start.x > end.x ? PhysicalDirection.LEFT : PhysicalDirection.RIGHT;
        int endX;
        if (curlMode == CurlMode.EDGE) {
            endX = direction == PhysicalDirection.RIGHT ? 1 : -1;
        } else {
            if (getCurlDirection() == CurlDirection.RIGHT_TO_LEFT) {
                endX = direction == PhysicalDirection.RIGHT ? 1 : 0;
            } else {
                endX = direction == PhysicalDirection.RIGHT ? 0 : -1;
            }
        }
        double factor = endX - start.x;
        if (curlMode == CurlMode.EDGE) {
            factor /= 2.0;
        }
        return (int) (1000 * 0.25 * Math.abs(factor));
    }

    /**
     * Stores the point and tangent for getProgress and for later curls, updates the mesh, then
     * calls onCurlUpdated.
     */
    private void setCurlPoints(@NonNull PointF position, @NonNull PointF tangent) {
        this.position.set(position.x, position.y);
        this.tangent.set(tangent.x, tangent.y);

        curlMesh.setCurlPosition(getCurlDirection(), position, tangent);

        listener.onCurlUpdated();
    }

    @NonNull
    private CurlDirection getCurlDirection() {
        if (curlMode == CurlMode.EDGE) {
            return defaultDirection;
        }
        switch (curlMesh.layout) {
            case LEFT:
                return CurlDirection.LEFT_TO_RIGHT;
            case RIGHT:
                return CurlDirection.RIGHT_TO_LEFT;
            default:
                throw new IllegalStateException();
        }
    }

    private boolean requestCurl(@NonNull PhysicalDirection direction,
                                @NonNull EventType event) {
        if (listener.shouldStartCurl(direction, event)) {
            if (curlMode == CurlMode.CENTER) {
                curlMesh.setLayout(direction == PhysicalDirection.LEFT ?
                        CurlMesh.Layout.LEFT :
                        CurlMesh.Layout.RIGHT);
            }
            return true;
        }
        return false;
    }

    /**
     * Maps pixels 0..width to -1..1; with width 1080, x 270 gives -0.5.
     */
    private float toNdcX(float x) {
        return -1 + x * 2 / width;
    }

    /**
     * Maps pixels 0..height to 1..-1, flipping the axis; with height 1200, y 300 gives 0.5.
     */
    private float toNdcY(float y) {
        return 1 - y * 2 / height;
    }

    /**
     * API curls are always animated.
     */
    final boolean curlByApi(@NonNull PhysicalDirection direction) {
        return startCurl(direction, true, EventType.API);
    }

    /**
     * enabled is set by onDown and cleared by reset, so once a curl starts, nothing more is
     * handled until the next touch down.
     */
    class CurlGestureDetector extends GestureDetector.SimpleOnGestureListener {
        final GestureDetector detector;
        private final PointF downPoint = new PointF();
        final PointF curlPoint = new PointF();
        private final PointF scrollOffset = new PointF();
        /** Finger movement of the last scroll step in pixels (positive x: to the right). */
        final PointF velocity = new PointF();
        /**
         * Set by the first approved scroll step of a touch; null before that and after reset.
         */
        PhysicalDirection scrollDirection;
        /**
         * Null until a scroll step is approved; after that it fixes the sign of the tangent's y
         * for the rest of the drag.
         */
        private Boolean scrollUp;
        private boolean enabled;

        CurlGestureDetector(@NonNull Context context) {
            detector = new GestureDetector(context, this);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            downPoint.set(
                    toNdcX(e.getX()),
                    toNdcY(e.getY()));
            scrollOffset.set(0, 0);
            scrollDirection = null;
            scrollUp = null;
            enabled = true;
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1,
                                MotionEvent e2,
                                float distanceX,
                                float distanceY) {
            if (!enabled) {
                return true;
            }
            // Android reports scroll distance as previous position minus current, so negating it
            // gives the finger's movement.
            velocity.set(-distanceX, -distanceY);

            // Only the first approved step chooses the direction: a finger moving right (distanceX
            // < 0) curls from the left edge. If the request is refused, scrollUp stays null, so
            // the next step asks again.
            if (scrollUp == null) {
                PhysicalDirection direction = distanceX < 0 ?
                        PhysicalDirection.LEFT :
                        PhysicalDirection.RIGHT;
                if (!requestCurl(direction, EventType.SCROLL)) {
                    return true;
                }

                listener.onAttach(direction == PhysicalDirection.LEFT ?
                        MarsCompositor.AttachMode.CURL_LEFT :
                        MarsCompositor.AttachMode.CURL_RIGHT);

                scrollDirection = direction;
                scrollUp = distanceY < 0;
                // Starts the point at the chosen edge, at the height where the finger went down.
                curlPoint.set(
                        toNdcX(direction == PhysicalDirection.LEFT ? 0 : width),
                        downPoint.y);
            }

            // The offsets reduce to (-4 * distanceX / width, 4 * distanceY / height), twice the
            // finger's NDC movement. With width 1000, a distanceX of -50 moves the point right by
            // 0.2.
            curlPoint.offset(
                    toNdcX(width / 2f - distanceX * 2),
                    toNdcY(height / 2f - distanceY * 2));

            // Total finger displacement since onDown in NDC, used as the curl tangent.
            scrollOffset.set(
                    toNdcX(e2.getX()) - downPoint.x,
                    toNdcY(e2.getY()) - downPoint.y);

            float minX, maxX;
            CurlDirection curlDirection = getCurlDirection();
            if (curlMode == CurlMode.EDGE) {
                minX = -1;
                maxX = 1;
            } else if (curlDirection == CurlDirection.RIGHT_TO_LEFT) {
                minX = 0;
                maxX = 1;
            } else {
                minX = -1;
                maxX = 0;
            }
            if (curlPoint.x < minX) {
                curlPoint.x = minX;
            } else if (curlPoint.x > maxX) {
                curlPoint.x = maxX;
            }
            if (curlPoint.y < -1) {
                curlPoint.y = -1;
            } else if (curlPoint.y > 1) {
                curlPoint.y = 1;
            }

            if (scrollOffset.x < -1) {
                scrollOffset.x = -1;
            } else if (scrollOffset.x > 1) {
                scrollOffset.x = 1;
            }
            if (scrollOffset.y < -1) {
                scrollOffset.y = -1;
            } else if (scrollOffset.y > 1) {
                scrollOffset.y = 1;
            }

            // Keeps the tangent's y at least 0.000001 from zero, on the side set by the first
            // step, so it never becomes zero or changes sign.
            if (scrollUp && scrollOffset.y > -0.000001f) {
                scrollOffset.y = -0.000001f;
            } else if (!scrollUp && scrollOffset.y < 0.000001f) {
                scrollOffset.y = 0.000001f;
            }

            setCurlPoints(curlPoint, scrollOffset);

            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1,
                               MotionEvent e2,
                               float velocityX,
                               float velocityY) {
            if (!enabled) {
                return true;
            }
            // A rightward fling (velocityX > 0) means LEFT, as in onScroll. A fling that opposes
            // the current drag is not animated: the curl takes over from the last drawn position
            // without asking canStartCurl or attaching.
            PhysicalDirection direction = velocityX > 0 ?
                    PhysicalDirection.LEFT :
                    PhysicalDirection.RIGHT;
            startCurl(direction,
                    scrollDirection == null || direction == scrollDirection,
                    EventType.FLING);
            return true;
        }

        final void reset() {
            scrollDirection = null;
            scrollUp = null;
            enabled = false;
        }

        /**
         * True only between the first approved scroll step of a touch and the next reset.
         */
        final boolean isCurling() {
            return enabled && scrollDirection != null;
        }
    }

    /**
     * shouldStartCurl is asked when a drag begins and when startCurl runs without a drag.
     * canStartCurl is asked only for animated starts. onAttach comes for animated starts and for
     * each drag's first approved step.
     */
    interface CurlEventListener {
        void onCurlUpdated();

        void onAttach(@NonNull MarsCompositor.AttachMode mode);

        boolean canStartCurl(@NonNull PhysicalDirection mode);

        boolean shouldStartCurl(@NonNull PhysicalDirection direction,
                                @NonNull EventType event);

        void onCurlCancelled();

        void onCurlStarted();
    }
}
