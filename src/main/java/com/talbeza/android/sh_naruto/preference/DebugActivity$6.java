/*
 * Single-button alert listener whose confirm callback does nothing.
 */
package com.talbeza.android.sh_naruto.preference;

import com.talbeza.android.sh_naruto.common.MGDialogManager;

class DebugActivity$6 implements MGDialogManager.SingleBtnAlertDlgListener
{
  @Override
  public final void onConfirm()
  {
  }
}
