/*
 * Opens the daily-episode series screen. It reads the fragment kind and the series list from the
 * launching intent, and puts the list into a Bundle that is shared by all fragments. It then adds
 * either the series-select or the series-change fragment to the container, but only on the first
 * creation. On back press it does nothing while an episode-select fragment's progress bar is
 * visible. Otherwise it sets result code 2 when the stored daily-episode flag is not "true".
 */
package com.talbeza.android.sh_naruto.episode;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 今日のお話を選択する {@link android.app.Activity}.
 */
public class DailyEpisodeSelectActivity extends CustomActivity {
    /**
     * fragment の種類を判別するためのenum。
     */
    public enum FragmentKind {
        SERIES_SELECT, SERIES_CHANGE, UNKNOWN
    }

    // fragmentのタグ
    private static final String seriesSelectFragmentTag = SeriesSelectFragment.class.getSimpleName();
    /**
     * Tags are the fragments' simple class names, so the same fragment can later be found by this
     * tag through the FragmentManager.
     */
    private static final String seriesChangeFragmentTag = SeriesChangeFragment.class.getSimpleName();
    MGDatabaseManager databaseManager;
    MGAccountManager accountManager;
    String deviceId;

    /**
     * fragmentに渡すオブジェクトをここに入れる
     */
    private Bundle arguments = new Bundle();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // レイアウトを設定
        setContentView(R.layout.series_select_fragment);
        databaseManager = ((PBApplication) getApplication()).getDatabaseManager();
        accountManager = ((PBApplication) getApplication()).getAccountManager();
        deviceId = ((PBApplication) getApplication()).getDeviceId_2();

        // データを取得する
        Intent intent = getIntent();
        // Stays UNKNOWN when there is no intent, so the switch falls to the default branch and the
        // screen closes.
        FragmentKind fragmentKind = FragmentKind.UNKNOWN;

        if (intent != null) {
            fragmentKind = (FragmentKind) intent.getSerializableExtra("KEY_ADD_FRAGMENT");
            List seriesList = new ArrayList<>();
            seriesList = (List) intent.getSerializableExtra("KEY_SERIES_INFO");
            // Each fragment added by addFragment gets this same Bundle, so the series list is
            // reachable there under KEY_ARGUMENT_SERIES.
            arguments.putSerializable("KEY_ARGUMENT_SERIES", (Serializable) seriesList);
        }

        switch (fragmentKind) {
            case SERIES_SELECT:
                // On recreation the FragmentManager restores the fragment that was added before,
                // so adding it again would put a second copy in the container.
                if (savedInstanceState == null) {
                    addFragment(new SeriesSelectFragment(), seriesSelectFragmentTag);
                }
                break;
            case SERIES_CHANGE:
                if (savedInstanceState == null) {
                    addFragment(new SeriesChangeFragment(), seriesChangeFragmentTag);
                }
                break;
            default:
                // ここにきたらエラーなので画面を終了させる
                Log.e("PUBLIS", "DailyEpisodeSelectActivity::onCreate() fragment kind is unknown.");
                finish();
                // finish() does not stop onCreate, so the return keeps anything after the switch
                // from running.
                return;
        }
    }

    /**
     * FragmentManagerのトランザクションを取得し、fragmentを追加する
     *
     * @param fragment 選択されているfragment
     * @param tag      選択されているfragmentのタグ
     */
    private void addFragment(SeriesListFragment fragment, String tag) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Arguments have to be attached before the transaction adds the fragment, since the
        // framework rejects setArguments on a fragment that is already added.
        fragment.setArguments(arguments);
        transaction.add(R.id.fragment_container, fragment, tag);
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // Found by its simple class name as tag; null when no episode-select fragment is present.
        EpisodeSelectFragment fragment = (EpisodeSelectFragment) getFragmentManager().findFragmentByTag(EpisodeSelectFragment.class.getSimpleName());

        if (fragment != null && fragment.isAdded()) {
            // 話選択画面の処理中は戻らない
            boolean isProgressVisible = (fragment.progressBar != null && fragment.progressBar.getVisibility() == View.VISIBLE);
            // Returning without calling super swallows the back press, so the activity stays open
            // while loading.
            if (isProgressVisible) {
                return;
            }
        }

        String alreadySetDailyEpisode = databaseManager.getStringPreference("ALREADY_SET_DAILY_EPISODE");
        // Only the exact string "true" counts as set; a null or missing preference, or any other
        // value, leads to result code 2.
        if (!Boolean.TRUE.toString().equals(alreadySetDailyEpisode)) {
            // 今日のお話が未設定のまま戻ってきた場合
            setResult(2);
        }

        // Runs after setResult, so the result is in place before the default handling finishes the
        // activity.
        super.onBackPressed();
    }
}
