/*
 * Callback interface for single taps, double taps and long presses. Each TapEvent carries the
 * touch coordinates, a TargetType telling what lay under the touch, whether the tap was already
 * handled, and optionally a Uri or a String id; events are built only inside this package.
 */
package com.talbeza.bookreader;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.EventListener;

public interface TapEventListener extends EventListener {
    public void onSingleTap(@NonNull TapEvent tapEvent);
    public void onDoubleTap(@NonNull TapEvent tapEvent);
    public void onLongPress(@NonNull TapEvent tapEvent);

    enum TargetType {
        NONE, HIGHLIGHT, IMAGE, VIDEO, INTERNAL_LINK, EXTERNAL_LINK,
    }

    class TapEvent {
        private final float mX;
        private final float mY;
        private final TargetType mTargetType;
        private final boolean mIsHandled;
        private final Uri mUri;
        private final String mId;

        /**
         * The shorter constructors all delegate to the six-argument one, defaulting isHandled to
         * false and the Uri and id to null.
         */
        @SuppressWarnings("unused")
        TapEvent(float x, float y, @NonNull TargetType targetType) {
            this(x, y, targetType, false, null, null);
        }
        @SuppressWarnings("unused")
        TapEvent(float x, float y, @NonNull TargetType targetType, boolean isHandled) {
            this(x, y, targetType, isHandled, null, null);
        }
        /**
         * For targets identified by a Uri; the id stays null.
         */
        TapEvent(float x, float y, @NonNull TargetType targetType, boolean isHandled, @NonNull Uri uri) {
            this(x, y, targetType, isHandled, uri, null);
        }
        /**
         * For targets identified by a String id; the Uri stays null.
         */
        TapEvent(float x, float y, @NonNull TargetType targetType, boolean isHandled, @NonNull String id) {
            this(x, y, targetType, isHandled, null, id);
        }
        TapEvent(float x, float y, @NonNull TargetType targetType, boolean isHandled, @Nullable Uri uri, @Nullable String id) {
            this.mX = x;
            this.mY = y;
            this.mTargetType = targetType;
            this.mIsHandled = isHandled;
            this.mUri = uri;
            this.mId = id;
        }


        @NonNull
        @Override
        public String toString() {
            // isHandled is left out of the text, e.g. a tap at (10.0, 20.0) on nothing prints
            // "TapEvent(x=10.0, y=20.0, targetType=NONE, uri=null, id=null)".
            return "TapEvent(x=" + mX + ", y=" + mY + ", targetType=" + mTargetType + ", uri=" + mUri + ", id=" + mId + ")";
        }

        public float getX() {
            return mX;
        }

        public float getY() {
            return mY;
        }

        @NonNull
        public TargetType getTargetType() {
            return mTargetType;
        }

        public boolean isHandled() {
            return mIsHandled;
        }

        @Nullable
        public Uri getUri() {
            return mUri;
        }

        @Nullable
        public String getId() {
            return mId;
        }
    }
}
