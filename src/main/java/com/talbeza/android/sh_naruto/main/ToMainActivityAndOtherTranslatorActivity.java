/*
 * Gatekeeper that runs before MainActivity on every resume. Above API 28 it launches straight
 * away; otherwise it proceeds when a device id is already stored or READ_PHONE_STATE is held,
 * initializing the application first, and else requests the permission, retrying on grant and
 * finishing on denial. launchMainActivity turns away non-primary users, resolves the URI to hand
 * over, saves it, starts MainActivity and passes the intent on to other services before finishing.
 */
package com.talbeza.android.sh_naruto.main;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.permission.PermissionConfig;
import com.talbeza.android.sh_naruto.util.PermissionUtils;
import com.talbeza.android.util.MultipleUsersUtils;

/**
 * MainActivityに転送するActivity
 * 
 */
public class ToMainActivityAndOtherTranslatorActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();

        // On this path createPBApplicationForStandard is not called from here; the launch happens
        // directly.
        if (Build.VERSION.SDK_INT > 28) {
            ToMainActivityAndOtherTranslatorActivity.launchMainActivity(this);
            return;
        }
        // True when the private preferences file "KEY_DEVICE_ID" already holds a value under that
        // same key, or when the phone-state permission is granted.
        handlePermission(getSharedPreferences("KEY_DEVICE_ID", MODE_PRIVATE).getString("KEY_DEVICE_ID", null) != null
                || PermissionUtils.hasPermission(this, "android.permission.READ_PHONE_STATE"));
    }

    // 権限があればアプリを初期化して起動し、なければ権限を要求する
    private void handlePermission(boolean hasPermission) {
        if (hasPermission) {
            PBApplication application = (PBApplication) getApplication();
            // Initialization runs before MainActivity is started, so that start happens after it.
            application.createPBApplicationForStandard(application);
            ToMainActivityAndOtherTranslatorActivity.launchMainActivity(this);
            return;
        }
        PermissionUtils.requestPermission(this, PermissionConfig.PERMISSION_DEVICE_ID, new PermissionUtils.CheckPermissionListener() {
            @Override
            public final void onGranted() {
                // Re-enters with true so a grant follows the same initialize-then-launch path as
                // an already granted permission.
                ToMainActivityAndOtherTranslatorActivity.this.handlePermission(true);
            }

            @Override
            public final void onDenied() {
                finish();
            }
        });
    }

    private static void launchMainActivity(@NonNull Activity activity) {

        // プライマリユーザー以外では起動しない
        if (!MultipleUsersUtils.isPrimaryUser(activity)) {
            // The activity finishes after the toast, so nothing is saved, started or forwarded for
            // such users.
            Toast.makeText(activity, R.string.subaccount_not_supported, Toast.LENGTH_LONG).show();
            activity.finish();
            return;
        }

        Intent intent = activity.getIntent();
        Uri uri = intent.getData();
        if (intent.getExtras() != null) {
            // The "data" extra is read as a string resource id: a missing extra gives -1, which
            // fails the check below, as does 0; a positive id is resolved, and the result is used
            // only when the intent carried no data URI of its own.
            int resId = intent.getExtras().getInt("data", -1);
            if (resId > 0) {
                String uriText = activity.getResources().getString(resId);
                if (uri == null && uriText != null) {
                    uri = Uri.parse(uriText);
                }
            }
        }

        // MainActivityを起動する前にURIを保存しておく
        ExtensionSchemeUtils.saveRequestUriToMain(activity, uri);
        Intent dummyMain = new Intent(Intent.ACTION_MAIN);
        dummyMain.addCategory(Intent.CATEGORY_LAUNCHER);
        dummyMain.setComponent(new ComponentName(activity, MainActivity.class));
        // An existing MainActivity in the task is brought to the top with the activities above it
        // cleared, and SINGLE_TOP lets it be reused rather than recreated.
        dummyMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        activity.startActivity(dummyMain);

        // Gets the original intent together with the URI resolved above, which may differ from the
        // intent's own data.
        ExtensionSchemeUtils.startOtherService(activity, intent, uri);

        activity.finish();
    }
}
