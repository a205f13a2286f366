/*
 * Pins an activity to its current screen orientation while ScreenUtils reports rotation as not
 * enabled, and restores the earlier requested orientation once rotation is enabled again. The
 * constructor and the first pinning call record the activity's requested orientation. A pinned
 * flag stops later pinning calls from overwriting that record with the pinned value. Each call
 * reads the setting afresh, so the activity's orientation changes only when applyOrientation runs.
 */
package com.talbeza.android.sh_naruto.viewer.common;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.talbeza.android.util.ScreenUtils;

public class ActivityOrientationController {
  private final Activity activity;
  /**
   * Requested orientation to restore. It is taken at construction and again on the first pin after
   * each restore.
   */
  int savedOrientation = 0;
  /**
   * True from a pin until the next restore.
   */
  private boolean pinned = false;

  public ActivityOrientationController(Activity activity) {
    this.activity = activity;
    savedOrientation = this.activity.getRequestedOrientation();
  }

  public final void applyOrientation() {
    if (!ScreenUtils.isRotationEnabled(this.activity)) {
      // Captured only on the first pinning call, so a later restore returns whatever was
      // requested before pinning began.
      if (!this.pinned) {
        this.savedOrientation = this.activity.getRequestedOrientation();
        this.pinned = true;
      }
      WindowManager lWindowManager = this.activity.getWindowManager();
      Display lDisplay = lWindowManager.getDefaultDisplay();
      int lRotation = 0;
      int lOrientation = 0;
      // Display.getRotation exists from API level 8. Older levels use the deprecated
      // getOrientation, which returns the same Surface rotation constants.
      if (Build.VERSION.SDK_INT >= 8) {
        lRotation = lDisplay.getRotation();
      } else {
        lRotation = lDisplay.getOrientation();
      }

      lOrientation = this.activity.getResources().getConfiguration().orientation;
      // 回転角と画面の向きから、固定する向きを決める
      int lAngle = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
      // The display rotation and the current configuration together pick the fixed orientation.
      // For example, ROTATION_90 with a landscape configuration gives LANDSCAPE, and ROTATION_90
      // with a portrait configuration gives REVERSE_PORTRAIT.
      switch (lRotation) {
      case Surface.ROTATION_0:
        lAngle =
            ((lOrientation == Configuration.ORIENTATION_PORTRAIT) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        break;

      case Surface.ROTATION_90:
        lAngle =
            ((lOrientation == Configuration.ORIENTATION_PORTRAIT) ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        break;

      case Surface.ROTATION_180:
        lAngle =
            ((lOrientation == Configuration.ORIENTATION_PORTRAIT) ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        break;

      case Surface.ROTATION_270:
        lAngle =
            ((lOrientation == Configuration.ORIENTATION_PORTRAIT) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        break;

      default:
        Log.w("PUBLIS", "did not find ANGLE!! Are you sure?");
        // -1 is the value of SCREEN_ORIENTATION_UNSPECIFIED, so an unrecognised rotation lets the
        // system choose the orientation.
        lAngle = -1;
        break;
      }
      this.activity.setRequestedOrientation(lAngle);
      return;
    }
    // 固定前の向きに戻す
    this.pinned = false;
    this.activity.setRequestedOrientation(savedOrientation);
  }
}
