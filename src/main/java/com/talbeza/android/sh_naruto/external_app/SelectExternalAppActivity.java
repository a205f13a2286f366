/*
 * Shows a dialog of installed apps that can receive a share, then shares a fixed hashtag text to
 * the app the user picks. Only the "twitter" target is handled; onCreate walks
 * TwitterConfig.shareTargets, asks PackageManager which matching activities exist, and turns each
 * hit into an AppData entry in _appDataList. That list is handed to AppListAdapter, which draws
 * one icon-and-label row per entry inside an AlertDialog. A row click passes the entry to
 * AppListDialogListener, which calls ExternalAppUtils.shareToAppComponent, and then dismisses the
 * dialog. Any dismissal finishes the activity, so the activity lives only as long as its dialog.
 */
package com.talbeza.android.sh_naruto.external_app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.viewer.common.ViewerUtil;
import com.talbeza.android.util.WindowUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 共有先の外部アプリを選択するダイアログを表示し、選択されたアプリへ共有する
 */
public class SelectExternalAppActivity extends CustomActivity {

    /**
     * Filled in shareTargets order during onCreate and given to AppListAdapter, which renders from
     * this same list object, so row positions match the order entries were added.
     */
    private ArrayList<ExternalAppUtils.AppData> _appDataList = new ArrayList<ExternalAppUtils.AppData>();
    /**
     * Assigned only after the dialog has been shown; the isShowing check below reads it so a
     * visible dialog is not built a second time.
     */
    private Dialog _dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Only the "TARGET" extra value "twitter" continues; any other target closes the activity
        // without showing a dialog.
        String target = intent.getStringExtra("TARGET");

        if (!target.equals("twitter")) {
            finish();
            return;
        }

        // Each pair is (app type, package name); the type picks the query strategy below and the
        // package narrows it, except for MAILER.
        List<Pair<ExternalAppUtils.AppType, String>> shareTargets = TwitterConfig.shareTargets;
        WindowUtil.setFullscreen(getWindow(), true);
        // Runs on row click before the dialog is dismissed, so the share is started while the
        // activity still exists; the trailing null is passed through to shareToAppComponent
        // unchanged.
        final AppListDialogListener appListDialogListener = new AppListDialogListener() {
            @Override
            public void onAppSelected(ExternalAppUtils.AppData appData) {
                // リソースのハッシュタグを共有メッセージとして渡す
                String hashTag = SelectExternalAppActivity.this.getResources().getString(R.string.detail_twitter_hash_comment);
                ExternalAppUtils.shareToAppComponent(SelectExternalAppActivity.this, appData, hashTag, null);
            }
        };

        if (_dialog != null && _dialog.isShowing()) {
            return;
        }

        if (shareTargets.isEmpty()) {
            // 共有先の候補が無い場合は何もしない
            return;
        }

        // アプリ一覧をインストールされているか検査して AppData のリストを生成
        PackageManager packageManager = getPackageManager();
        // Each pair adds zero or more entries; a type with no case here only logs an error and
        // adds nothing.
        for (Pair<ExternalAppUtils.AppType, String> shareTarget : shareTargets) {
            switch (shareTarget.first) {
                // Adds every app that handles a mailto: SENDTO intent, so one MAILER pair can
                // yield several rows; the pair's package string is not read.
                case MAILER:
                    List<ResolveInfo> mailApps = ExternalAppUtils.queryActivities(packageManager,
                            new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
                    if (mailApps != null) {
                        for (ResolveInfo info : mailApps) {
                            _appDataList.add(ExternalAppUtils.createAppData(this, info, ExternalAppUtils.AppType.MAILER));
                        }
                    }
                    break;
                // Restricts a text/plain SEND intent to the pair's package and keeps only the
                // first match, so each pair adds at most one row; with the two TwitterConfig pairs
                // the dialog can show zero, one or two apps.
                case TWITTER: {
                    String packageName = shareTarget.second;
                    Intent sendIntent = new Intent();
                    sendIntent.setPackage(packageName);
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    List<ResolveInfo> snsApps = ExternalAppUtils.queryActivities(packageManager, sendIntent);
                    if (snsApps != null && !snsApps.isEmpty()) {
                        ResolveInfo twitter = snsApps.get(0);
                        _appDataList.add(ExternalAppUtils.createAppData(this, twitter, ExternalAppUtils.AppType.TWITTER));
                    }
                    break;
                }
                // Queries the package's MAIN activities rather than a SEND handler, again keeping
                // only the first result.
                case FACEBOOK: {
                    String packageName = shareTarget.second;
                    Intent mainIntent = new Intent();
                    mainIntent.setPackage(packageName);
                    mainIntent.setAction(Intent.ACTION_MAIN);
                    List<ResolveInfo> snsApps = ExternalAppUtils.queryActivities(packageManager, mainIntent);
                    if (snsApps != null && !snsApps.isEmpty()) {
                        ResolveInfo facebook = snsApps.get(0);
                        _appDataList.add(ExternalAppUtils.createAppData(this, facebook, ExternalAppUtils.AppType.FACEBOOK));
                    }
                    break;
                }
                case LINE: {
                    String packageName = shareTarget.second;
                    Intent sendIntent = new Intent();
                    sendIntent.setPackage(packageName);
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    List<ResolveInfo> snsApps = ExternalAppUtils.queryActivities(packageManager, sendIntent);
                    if (snsApps != null && !snsApps.isEmpty()) {
                        ResolveInfo line = snsApps.get(0);
                        _appDataList.add(ExternalAppUtils.createAppData(this, line, ExternalAppUtils.AppType.LINE));
                    }
                    break;
                }
                default:
                    Log.e("PUBLIS", "SelectExternalAppActivity:illegal app type");
            }
        }

        // The dialog is still shown when no app was found; only its title changes, and the list is
        // then empty.
        String title;
        if (_appDataList.size() > 0) {
            title = getResources().getString(R.string.detail_select_app_dlg_title);
        } else {
            // インストールされたアプリが無い場合はその旨をタイトルに表示する
            title = getResources().getString(R.string.detail_no_client);
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final ViewGroup contentView = (ViewGroup) inflater
                .inflate(R.layout.app_list_dialog, (ViewGroup) findViewById(R.id.app_list_dialog_root));

        final ListView appListView = (ListView) contentView.findViewById(R.id.app_list_view);
        appListView.setAdapter(new AppListAdapter(this, _appDataList));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setView(contentView);

        // Created before the click listener is set because the listener must hold this final
        // reference to dismiss it.
        final AlertDialog dialog = builder.create();
        appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // getItemAtPosition returns the adapter's AppData at that row, i.e. the same
                // object stored in _appDataList.
                ExternalAppUtils.AppData appData = (ExternalAppUtils.AppData) ((ListView) parent).getItemAtPosition(pos);
                appListDialogListener.onAppSelected(appData);
                dialog.dismiss();
            }
        });


        // Fires for every way the dialog closes (row click, back key or touch outside, as the
        // dialog's settings allow), and always ends the activity.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface paramDialogInterface) {
                finish();
            }
        });
        dialog.show();
        MGDialogManager.registerDialogContext(dialog, this);
        _dialog = dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends the viewer's restart-rendering broadcast through ViewerUtil each time this
        // activity resumes.
        ViewerUtil.sendRestartRenderingBroadcast(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds each AppData to an app_list_item row: the icon image if one exists and the label text.
     */
    static class AppListAdapter extends ArrayAdapter<ExternalAppUtils.AppData> {
        private final LayoutInflater inflater;
        private final int itemLayoutId;
        private final ArrayList<ExternalAppUtils.AppData> items;

        public AppListAdapter(Context context, List<ExternalAppUtils.AppData> objects) {
            super(context, R.layout.app_list_item, objects);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.itemLayoutId = R.layout.app_list_item;
            // The constructor casts the given List to ArrayList, so callers must pass an ArrayList
            // or construction fails with ClassCastException; this field and the superclass share
            // the same list.
            items = (ArrayList<ExternalAppUtils.AppData>) objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are; a new row is inflated only when no view is
            // offered.
            View view = convertView;

            if (view == null) {
                view = inflater.inflate(itemLayoutId, null);
            }

            ImageView icon = (ImageView) view.findViewById(R.id.app_list_icon);
            TextView name = (TextView) view.findViewById(R.id.app_list_name);

            // データセットの参照を取得
            ExternalAppUtils.AppData item = items.get(position);
            // Both branches set visibility because a recycled row may still carry the previous
            // item's state; a row for an app without an icon would otherwise keep an old icon
            // visible.
            if (item.icon != null) {
                icon.setVisibility(View.VISIBLE);
                icon.setImageDrawable(item.icon);
            } else {
                icon.setVisibility(View.GONE);
            }

            name.setText(item.label);

            return view;
        }
    }

    /**
     * Callback fired with the AppData of the row the user clicked.
     */
    interface AppListDialogListener {
        void onAppSelected(ExternalAppUtils.AppData appData);
    }
}
