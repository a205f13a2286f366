/*
 * Opens TakeoverListActivity from the list button.
 */
package com.talbeza.android.sh_naruto.takeover;

import android.content.Intent;
import android.view.View;

/** 引き継ぎ一覧画面を表示する */
class TakeoverListClickListener implements View.OnClickListener {
   SettingTakeoverActivity activity;
   @Override
   public void onClick(View v) {
      Intent intent = new Intent(activity, TakeoverListActivity.class);
      // Request code 1 is handled by SettingTakeoverActivity.onActivityResult, which copies a
      // returned code into the restore input.
      activity.startActivityForResult(intent, 1);
   }
}
