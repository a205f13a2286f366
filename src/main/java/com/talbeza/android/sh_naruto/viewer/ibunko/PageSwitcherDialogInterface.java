/*
 * Contract for a page switcher dialog: show, dismiss, and notice of dismissal.
 */
package com.talbeza.android.sh_naruto.viewer.ibunko;

import android.content.DialogInterface;

public interface PageSwitcherDialogInterface {
  void show();

  void dismiss();

  void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener);
}
