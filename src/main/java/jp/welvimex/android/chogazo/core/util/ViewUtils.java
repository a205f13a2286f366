/*
 * Schedules the action to run on the view's next animation frame.
 */
package jp.welvimex.android.chogazo.core.util;

import android.view.View;

public final class ViewUtils {
    private ViewUtils() {
    }

    public static void postOnAnimation(View view, Runnable action) {
        view.postOnAnimation(action);
    }
}
