/*
 * Callback interface for zoom gestures: onScaleChanged receives the page areas after a scale
 * change, and onPinchBegin, onPinch and onPinchEnd report a pinch through a PinchEvent. Each
 * PinchEvent holds a scale and an optional array of touch points, and its package-private
 * constructor means only code in this package creates events.
 */
package com.talbeza.bookreader;

import android.graphics.PointF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.EventListener;

public interface ScaleListener extends EventListener {
    public void onScaleChanged(@NonNull PageArea[] pageAreas);

    public void onPinch(@NonNull PinchEvent pinchEvent);
    public void onPinchBegin(@NonNull PinchEvent pinchEvent);
    public void onPinchEnd(@NonNull PinchEvent pinchEvent);

    class PinchEvent {
        private final float mScale;
        private final PointF[] mPoints;

        @SuppressWarnings("WeakerAccess")
        PinchEvent(float scale, @Nullable PointF[] points) {
            this.mScale = scale;
            this.mPoints = points;
        }

        public float getScale() {
            return mScale;
        }

        @Nullable
        public PointF[] getPoints() {
            return mPoints;
        }

        @NonNull
        public String toString() {
            // Joins the points with commas after the scale, e.g. scale 1.5 with one point at (10,
            // 20) gives "PinchEvent(scale = 1.5, point[PointF(10.0, 20.0)])", and a null array
            // gives "point[null]".
            StringBuilder stringBuilder = new StringBuilder();

            stringBuilder.append("PinchEvent(scale = ").append(mScale).append(", point[");
            if (mPoints != null) {
                for (int i = 0; i < mPoints.length; i++) {
                    if (i != 0) {
                        stringBuilder.append(", ");
                    }

                    stringBuilder.append(mPoints[i]);
                }
            } else {
                stringBuilder.append("null");
            }
            stringBuilder.append("])");

            return stringBuilder.toString();
        }
    }
}
