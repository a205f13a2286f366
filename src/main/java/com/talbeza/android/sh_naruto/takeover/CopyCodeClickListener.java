/*
 * Copies the takeover code shown in the owning SettingTakeoverActivity to the system clipboard as
 * plain text and confirms the copy with a toast.
 */
package com.talbeza.android.sh_naruto.takeover;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.talbeza.android.sh_naruto.R;

class CopyCodeClickListener implements View.OnClickListener {
   /**
    * Set by SettingTakeoverActivity.onCreate right after construction; onClick uses it without a
    * null check, so it must be assigned before the listener is attached.
    */
   SettingTakeoverActivity activity;
   @Override
   public void onClick(View v) {
      CharSequence code = activity.codeText.getText();
      // Before a code has been loaded the text is empty, and the tap does nothing.
      if (code == null || code.length() <= 0) {
         return;
      }
      
      // コードをクリップボードにコピー
      final ClipData.Item item = new ClipData.Item(code);
      final String[] mime = new String[1];
      mime[0] = "text/plain";
      final ClipData cd = new ClipData(new ClipDescription("text_data", mime), item);
      final ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
      cm.setPrimaryClip(cd);
      
      // Cancelling the previous toast keeps repeated taps from queueing several messages.
      if (activity.toast != null) {
         activity.toast.cancel();
      }
      // コピーしたことを表示
      activity.toast = Toast.makeText(activity, activity.getString(R.string.setting_takeover_copied_on_clip_board),
                                      Toast.LENGTH_LONG);
      activity.toast.show();
   }
}
