/*
 * Shows the series list. Rows come from a series list passed in the arguments; with no list there,
 * the rows are requested from the daily-episode connection. A successful response is stored in the
 * local database and then shown. Tapping a row opens an episode screen for that series. The items
 * list is used by populateItems, the adapter and the click handler. View and list changes made
 * inside the network callbacks are posted with runOnUiThread, while database writes run on the
 * callback's own thread. fetchSeriesList touches progressBar, so it works only after onCreateView
 * has assigned it.
 */
package com.talbeza.android.sh_naruto.episode;

import android.animation.Animator;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.DailyEpisodeSeriesInfo;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.connect.DailyEpisodeConnect;
import com.talbeza.android.sh_naruto.util.AnimationUtils;

import java.util.ArrayList;
import java.util.List;

public class SeriesListFragment extends Fragment {
    /**
     * Used both as the episode fragment's tag and as its back stack entry name.
     */
    private static final String episodeTag = EpisodeSelectFragment.class.getSimpleName();

    private ProgressBar progressBar;
    private TextView errorMessageView;
    /**
     * One entry per row. populateItems clears and refills this same list object, which is handed
     * to the adapter. onItemClick reads it by row position, so positions must match the adapter's
     * rows.
     */
    private List<SeriesListItem> items = new ArrayList<>();
    private DailyEpisodeSelectActivity activity;
    /**
     * Created in onCreateView and null before that, which onDestroyView checks.
     */
    SeriesListAdapter adapter;
    private MGDatabaseManager databaseManager;
    /**
     * Display width in pixels, read once in onCreate and used as the slide distance for transition
     * animators.
     */
    private int screenWidth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a DailyEpisodeSelectActivity; any other host makes this cast throw
        // ClassCastException.
        activity = (DailyEpisodeSelectActivity) getActivity();
        Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point displayDimension = new Point();
        display.getSize(displayDimension);
        screenWidth = displayDimension.x;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.series_list, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.series_list_progressbar);
        // Hidden by default; fetchSeriesList shows it only when a network load is needed.
        progressBar.setVisibility(View.GONE);
        // Arguments must be set, or getArguments() returns null here. A null list means nothing
        // was passed in, so a request is made. A non-null list, even an empty one, is shown as it
        // is with no request.
        List<DailyEpisodeSeriesInfo>_list = (List<DailyEpisodeSeriesInfo>) getArguments().getSerializable("KEY_ARGUMENT_SERIES");
        if (_list == null) {
            fetchSeriesList();
        }
        else {
            populateItems(_list);
        }
        // The success callback writes through this manager, so it is taken from the activity here.
        databaseManager = activity.databaseManager;
        String workIdToken = databaseManager.getDailyEpisodeWorkIdToken();
        // Built after the arguments case has filled items, so passed-in rows appear as soon as the
        // list is attached.
        adapter = new SeriesListAdapter(activity, workIdToken, items);

        SeriesListView listview = (SeriesListView) rootView.findViewById(R.id.series_list_view);
        ImageButton backBtn = (ImageButton) rootView.findViewById(R.id.back_btn);
        errorMessageView = (TextView) rootView.findViewById(R.id.series_list_error_message_view);
        errorMessageView.setVisibility(View.GONE);
        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's values become the arguments that EpisodeSelectFragment reads
                // under these keys.
                SeriesListItem item = items.get(position);
                FragmentTransaction tran = activity.getFragmentManager().beginTransaction();
                tran.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

                EpisodeSelectFragment fragment = new EpisodeSelectFragment();
                Bundle bundle = new Bundle();
                bundle.putString("KEY_SELECTED_SERIES_ID", item.seriesId);
                bundle.putString("KEY_SELECTED_SERIES_WORK_ID_TOKEN", item.workIdToken);
                bundle.putString("KEY_SELECTED_SERIES_TITLE", item.title);
                bundle.putString("KEY_TOTAL_EPISODE", item.totalEpisodeText);
                bundle.putString("KEY_SERIES_IMAGE_URL", item.imageUrl);
                fragment.setArguments(bundle);

                // Replaces this list in fragment_container. The back stack entry lets the back
                // button restore the list.
                tran.replace(R.id.fragment_container, fragment, episodeTag);
                tran.addToBackStack(episodeTag);
                tran.commit();
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delegates to the activity's back handling, which pops the episode entry or
                // leaves the screen.
                activity.onBackPressed();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Skipped when the view was never created, since the adapter only exists after
        // onCreateView.
        if (adapter != null) {
            adapter.clear();
        }
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // AnimationUtils builds a slide over the full screen width. When it returns null for this
        // transition, the platform's default animator is used instead.
        Animator animator = AnimationUtils.createSlideAnimator(transit, enter, getView(), screenWidth);
        if (animator == null) {
            animator = super.onCreateAnimator(transit, enter, nextAnim);
        }
        return animator;
    }

    private void populateItems(List<DailyEpisodeSeriesInfo> series) {
        // Clearing first makes a re-fetch replace the rows instead of appending duplicates.
        items.clear();

        for (DailyEpisodeSeriesInfo info : series) {
            SeriesListItem item = new SeriesListItem();
            item.seriesId = info.seriesId;
            item.workIdToken = info.workIdToken;
            item.title = info.title;
            item.imageUrl = info.imageUrl;
            // The label resource is used as a format pattern. For example, a label with one
            // integer specifier and totalEpisodes 12 yields that label with 12 filled in.
            item.totalEpisodeText = String.format(activity.getString(R.string.total_episode_label), info.totalEpisodes);
            items.add(item);
        }
    }

    final void fetchSeriesList() {
        // The spinner stays visible until onSuccess or onError hides it.
        progressBar.setVisibility(View.VISIBLE);
        DailyEpisodeConnect.getInstance().requestGetDailyEpisodeSeries(seriesListListener);
    }

    /**
     * Created once with the fragment, so every request reports back to the same instance and reads
     * the fragment's current fields.
     */
    private DailyEpisodeConnect.GetDailyEpisodeSeriesListener seriesListListener = new DailyEpisodeConnect.GetDailyEpisodeSeriesListener() {
        @Override
        public final void onSuccess(int totalEpisodeCount, final List<DailyEpisodeSeriesInfo> series) {
            // isRemoving() is checked only on entry. A removal that starts after this point does
            // not stop the posted UI work.
            if (isRemoving()) { // フラグメントが削除中なら何もしない。
                return;
            }
            // Hides the spinner before the database writes, so it is not kept on screen while rows
            // are saved.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
            // Emptying the table before saving makes the stored series follow this response
            // instead of adding to rows from earlier requests.
            databaseManager.clearDailyEpisodeTable("DAILY_EPISODE_SERIES");
            for (DailyEpisodeSeriesInfo info : series) {
                databaseManager.saveDailyEpisodeSeries(info.seriesId, info.workIdToken, info.title, info.totalEpisodes, info.imageUrl);
            }
            // items is refilled on the UI thread, just before notifyDataSetChanged.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    populateItems(series);
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public final void onError() {
            if (isRemoving()) { // フラグメントが削除中なら何もしない。
                return;
            }
            // On failure the spinner is replaced by the error message. Any rows already in items
            // stay as they were.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    errorMessageView.setVisibility(View.VISIBLE);
                }
            });
        }
    };
}
