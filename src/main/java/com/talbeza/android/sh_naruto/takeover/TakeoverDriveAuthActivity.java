/*
 * Asks the user whether to save the takeover code to Google Drive. It is launched with the Drive
 * authorization intent and the code as extras. "No" records the refusal and tells the manager not
 * to save. "Yes" records consent and runs the authorization intent, and its result decides whether
 * the manager saves. The back key is disabled, so the screen closes only after a choice has been
 * passed to saveTakeoverCodeToDrive.
 */
package com.talbeza.android.sh_naruto.takeover;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.common.TakeoverManager;

/** Google Driveに復帰コードを保存するかをユーザに選択してもらうためのActivity */
public class TakeoverDriveAuthActivity extends CustomActivity {
   private final float ratio = 1.0f;

   /** コンストラクタ */
   public TakeoverDriveAuthActivity() {
      takeoverManager = null;
      driveAuthIntent = null;
      takeoverCode = null;
   }
   
   private TakeoverManager takeoverManager;
   private Intent driveAuthIntent;
   private String takeoverCode;
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      setContentView(R.layout.takeover_drive_auth_activity);
      
      takeoverManager = ((PBApplication)getApplication()).getTakeoverManager();
      // Any missing prerequisite (manager, launch intent or authorization-intent extra) makes the
      // screen finish at once without reporting to the manager.
      if (takeoverManager == null) {
         Log.e("PUBLIS", "TakeoverDriveAuthActivity::onCreate TakeoverManager is null");
         finish();
         return;
      }
      
      Intent intent = getIntent();
      if (intent == null) {
         Log.e("PUBLIS", "TakeoverDriveAuthActivity::onCreate intent is null");
         finish();
         return;
      }
      Parcelable p = intent.getParcelableExtra("KEY_DRIVE_AUTH_INTENT");
      if (p == null || !(p instanceof Intent)) {
         Log.e("PUBLIS", "TakeoverDriveAuthActivity::onCreate intent to show drive-auth is not set");
         finish();
         return;
      }
      driveAuthIntent = (Intent)p;
      // May be null if the extra was not supplied; it is passed to the manager unchanged.
      takeoverCode = intent.getStringExtra("KEY_TAKEOVER_CODE");
      
      findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            takeoverManager.setRefusedSaveDrive(true);
            // Driveに保存しない結果で保存処理を呼ぶ
            takeoverManager.saveTakeoverCodeToDrive(false, takeoverCode);
            finish();
         }
      });
      findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            takeoverManager.setRefusedSaveDrive(false);
            // 保存のためDrive権限許可のダイアログを表示
            startActivityForResult(driveAuthIntent, 1);
         }
      });
   }
   
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
      case 1: // GoogleDrive Authorize
         if (resultCode == RESULT_OK) {
            takeoverManager.saveTakeoverCodeToDrive(true, takeoverCode);
         } else {
            // A cancelled or denied authorization still reports false, so the manager always
            // receives an outcome.
            takeoverManager.saveTakeoverCodeToDrive(false, takeoverCode);
         }
         break;
      default:
         // An unknown request code returns without finishing, so the screen stays open.
         Log.e("PUBLIS", "TakeoverDriveAuthActivity::onActivityResult non supported request code : " + requestCode);
         return;
      }
      finish();
   }
   
   @Override
   public void onBackPressed() {
      // 戻るキーを無効にする
   }
}
