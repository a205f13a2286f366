/*
 * Shows a scrollable list of a work's contents in a RecyclerView and extends it one page at a time
 * in either direction as the user scrolls. onActivityCreated reads the arguments, builds the
 * adapter and starts an asynchronous parse of the stored top XML. The parser callback picks the
 * work, its sort direction and the page holding contentId, then calls loadChapter, which fetches a
 * page in the background and prepends or appends it. The loading flag keeps scroll-triggered loads
 * from overlapping, and the buttons and item clicks report story changes through
 * readStoryListener.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGLightContentsListItem;
import com.talbeza.android.sh_naruto.store.screen.StoreTopContentXmlParser;
import com.talbeza.android.sh_naruto.store.topscreen.HenItem;
import com.talbeza.android.sh_naruto.store.topscreen.SectionItem;
import com.talbeza.android.sh_naruto.store.topscreen.TopUtils;
import com.talbeza.android.sh_naruto.store.topscreen.WorkItem;
import com.talbeza.android.sh_naruto.store.topscreen.chapter.ChapterDataUtil;
import com.talbeza.android.sh_naruto.viewer.callback.OnCallbackLoadDataAsyncTask;
import com.talbeza.android.sh_naruto.widget.recycelviewcustom.CustomItemDecoration;
import com.talbeza.android.util.BitmapUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class MGFragmentStubMenu extends Fragment implements View.OnClickListener {
    /**
     ** ProgressBar shown during loading process.
     **/
    private ProgressBar progressBar;
    private LinearLayout controlPageLayout;
    private RelativeLayout episodeLayout;
    RecyclerView recyclerView;
    CustomItemDecoration itemDecoration;
    /**
     * Receives story navigation events; it is set from outside the fragment, and every use checks
     * it for null first.
     */
    public MGOnListenerControlReadStory readStoryListener;
    LinearLayoutManager layoutManager;
    MGChapterAdapter adapter;
    private MGDatabaseManager databaseManager;
    private FrameLayout nextStoryButton;
    private FrameLayout previousStoryButton;
    private int pageSize = 5;
    /**
     * Starts true so scroll events before the first page arrives trigger no load; it is set true
     * before each scroll-triggered loadChapter and reset to false when a result is handled, so
     * only one scroll-triggered load runs at a time.
     */
    boolean loading = true;
    /**
     * One-based index of the page that contains contentId, found once parsing completes.
     */
    private int chapterIndex = 1;
    /**
     * Sum of the filtered episode counts of the section's works listed before the matched work,
     * passed to every MGLoadDataChapter.
     */
    int chapterCount;
    /**
     * Items currently shown, in display order; kept in step with the adapter and used to find page
     * boundaries while scrolling.
     */
    List<MGLightContentsListItem> contentItems = new ArrayList<>();
    WorkItem work;
    /**
     * Stays true when the arguments lack the PPV key.
     */
    boolean isPpvContent = true;
    private String workId;
    String contentId;
    private boolean hasPreviousContent = false;
    private boolean hasNextContent = false;
    /**
     * True until the list has been positioned on contentId once; while true, loadChapter may chain
     * extra loads so the current item has neighbours.
     */
    boolean needsScroll = true;
    /**
     * Position of contentId in contentItems, or -1 before it is found.
     */
    int currentPosition = -1;
    /**
     * Highest one-based page index that may be loaded; replaced by the work's filtered episode
     * count after parsing.
     */
    int lastIndex = 1;
    /**
     * Sort direction of the work's episodes, decided in onParsed by which label of the work
     * matches workId.
     */
    boolean isAscending = true;

    public static MGFragmentStubMenu newInstance(Bundle args) {
        MGFragmentStubMenu f = new MGFragmentStubMenu();
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
            @Nullable final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_stub_menu, container, false);
        recyclerView = v.findViewById(R.id.list_view_inside_nav);
        recyclerView.setVisibility(View.VISIBLE);
        progressBar = v.findViewById(R.id.progress_bar_episode);
        controlPageLayout = v.findViewById(R.id.ll_control_page);
        episodeLayout = v.findViewById(R.id.rl_episode);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Loads the next page when the end of the list is visible and the previous page when the
        // first item is, deriving each page index from the last or first loaded item.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                // For example 5 visible children starting at position 5 of 10 items reach the end;
                // if the last item lies in page 3, page 4 is loaded provided lastIndex is at least
                // 4.
                if (visibleItemCount + firstVisibleItemPosition >= totalItemCount) {
                    int chapterLoad = 0;
                    if (contentItems.size() > 0) {
                        MGLightContentsListItem f = contentItems.get(contentItems.size() - 1);
                        chapterLoad = ChapterDataUtil.findPageIndexForWork(work, f.getContentsId(), isAscending) + 1;
                    }
                    // chapterLoad stays 0 while nothing is loaded, and this check rejects it.
                    if (!loading && chapterLoad <= lastIndex && chapterLoad > 0) {
                        loading = true;
                        loadChapter(chapterLoad, false);
                    }
                } else if (firstVisibleItemPosition == 0) {
                    int previousChapterIndex = 0;
                    if (contentItems.size() > 0) {
                        MGLightContentsListItem f = contentItems.get(0);
                        previousChapterIndex = ChapterDataUtil.findPageIndexForWork(work, f.getContentsId(), isAscending) - 1;
                    }
                    // Page 1 has no predecessor, so only indexes above 0 are requested, and that
                    // page is prepended.
                    if (!loading && previousChapterIndex > 0) {
                        loading = true;
                        loadChapter(previousChapterIndex, true);
                    }
                }
            }
        });
        nextStoryButton = v.findViewById(R.id.fl_next_story);
        nextStoryButton.setOnClickListener(this);
        previousStoryButton = v.findViewById(R.id.fl_previous_story);
        previousStoryButton.setOnClickListener(this);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            Bundle bundle = getArguments();

            if (bundle.containsKey("BD_KEY_PPVCONTENT")) {
                isPpvContent = bundle.getBoolean("BD_KEY_PPVCONTENT");
                contentId = bundle.getString("BD_KEY_PPVCONTENT_ID");
                hasPreviousContent = bundle.getBoolean("BD_KEY_BEFORE_CONTENT");
                hasNextContent = bundle.getBoolean("BD_KEY_NEXT_CONTENT");
                workId = bundle.getString("BD_KEY_WORK_ID");
            }
        }
        // The buttons used here are found in onCreateView, which runs before this method.
        setNextEnabled(hasNextContent);
        setPreviousEnabled(hasPreviousContent);
        // PPV content shows the next/previous controls; other content shows the episode layout
        // instead.
        episodeLayout.setVisibility(isPpvContent ? View.GONE : View.VISIBLE);
        controlPageLayout.setVisibility(isPpvContent ? View.VISIBLE : View.GONE);
        adapter = new MGChapterAdapter(getActivity(), isPpvContent, contentId);
        databaseManager = ((PBApplication) getActivity().getApplication()).getDatabaseManager();
        // Already-read ids let the adapter mark visited contents; this is skipped when the
        // application has no database manager.
        if (databaseManager != null) {
            ArrayList<String> ids = databaseManager.getAlreadyReadContentIds();
            adapter.setAlreadyReadList(ids);
        }
        adapter.setOnClickItemContentAdapter(new MGChapterAdapter.OnClickItemContentAdapter() {
            @Override
            public void onItemClick(MGLightContentsListItem item) {
                // Item clicks switch stories only for PPV content, passing the current and the
                // chosen content ids.
                if (isPpvContent) {
                    if (readStoryListener != null) {
                        readStoryListener.onStoryChanged(contentId, item.getContentsId());
                    }
                }
            }
        });
        adapter.setLastFreeOrder(PBApplication.getLastFreeOrder());
        adapter.setMonoColor(isAscending);
        recyclerView.setAdapter(adapter);
        // The top XML is parsed on the thread pool; parserListener then receives the sections and
        // starts the first page load.
        String toString = TopUtils.loadTopXmlData(getActivity());
        ByteArrayInputStream is = null;
        try {
            is = new ByteArrayInputStream(toString.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            // If UTF-8 encoding fails, lastIndex is reset and the parser receives a null stream.
            lastIndex = 1;
        }

        StoreTopContentXmlParser task = new StoreTopContentXmlParser(getActivity().getApplicationContext(), is);
        task.listener = parserListener;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The progress bar stays visible until the first loadChapter result is handled.
        showProgress(true);
    }

    protected StoreTopContentXmlParser.XmlParserListener parserListener
            = new StoreTopContentXmlParser.XmlParserListener() {

        @Override
        public void onParsed(ArrayList<SectionItem> result) {
            // Only the section whose id equals the second section_type entry and whose title
            // equals the fourth section_sub_type entry is examined.
            String[] titleSectionEntry = getResources().getStringArray(R.array.section_type);
            String[] titleSubSectionEntry = getResources().getStringArray(R.array.section_sub_type);
            for (final SectionItem sectionItem : result) {
                if (sectionItem.sectionId.equals(titleSectionEntry[1]) && sectionItem.title.equals(titleSubSectionEntry[3])) {
                    int ascendingSize = 0;
                    int descendingSize = 0;
                    // Works before the "chapter_naruto" item add their filtered counts for both
                    // directions; the loop stops at that item, so later works are never counted.
                    for (WorkItem item : sectionItem.works) {
                        if (!item.title.equals("chapter_naruto")) {
                            ascendingSize += item.getFilteredHenItems(true).size();
                            descendingSize += item.getFilteredHenItems(false).size();
                        } else {
                            // workId matching label selects descending order and matching altLabel
                            // ascending; if neither matches, the current direction is kept.
                            if (item.label.equals(workId)) {
                                isAscending = false;
                            } else if (item.altLabel.equals(workId)) {
                                isAscending = true;
                            }
                            lastIndex = item.getFilteredHenItems(isAscending).size();
                            work = item;
                            break;
                        }
                    }
                    // For example, two earlier works with 3 and 4 ascending episodes give
                    // chapterCount 7 when ascending.
                    chapterCount = isAscending ? ascendingSize : descendingSize;
                    break;
                }
            }
            chapterIndex = ChapterDataUtil.findPageIndexForWork(work, contentId, isAscending);
            // 14dp converted to pixels for the decoration spacing; the decoration, and so the
            // episode bitmaps, exist only for PPV content.
            float spaceInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getActivity().getResources().getDisplayMetrics());
            if (isPpvContent) {
                itemDecoration = new CustomItemDecoration(getActivity(), spaceInPx, work, isAscending);
                recyclerView.addItemDecoration(itemDecoration);
            }
            loadChapter(chapterIndex, false);
            // Bitmaps are scaled by half the screen density, so at density 3.0 a 200x300 image
            // becomes 300x450.
            final float scale = getResources().getDisplayMetrics().density / 2.0F;
            final WorkItem item = work;
            for (final HenItem henItem : item.getFilteredHenItems(isAscending)) {
                Glide.with(getActivity()).load(henItem.linkUrl).asBitmap().into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        if (itemDecoration == null) {
                            return;
                        }
                        // Downloads finish in any order; locking the shared map and checking the
                        // key store one bitmap per episode, keyed by its position in the filtered
                        // list.
                        synchronized (itemDecoration.getDataBitmap()) {
                            int index = item.getFilteredHenItems(isAscending).indexOf(henItem);
                            if (!itemDecoration.getDataBitmap().containsKey(String.valueOf(index))) {
                                try {
                                    Bitmap bitmap = BitmapUtils.scaleBitmap(BitmapUtils.ScaleType.FIT_XY, resource, (int) (resource.getWidth() * scale), (int) (resource.getHeight() * scale));
                                    itemDecoration.addDataBitmap(String.valueOf(index), bitmap);
                                } catch (Exception e) {
                                    // A bitmap that fails to scale is left out.
                                    return;
                                }
                            }
                        }
                    }
                });
            }
        }
    };

    final void showProgress(final boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Next calls onStoryOpened and previous calls onStoryClosed; taps are ignored while that
        // direction is disabled or before the listener and adapter exist.
        switch (v.getId()) {
            case R.id.fl_next_story:
                if (!hasNextContent) {
                    return;
                }
                if (readStoryListener == null || adapter == null) {
                    return;
                }
                readStoryListener.onStoryOpened(contentId);
                break;
            case R.id.fl_previous_story:
                if (!hasPreviousContent) {
                    return;
                }
                if (readStoryListener == null || adapter == null) {
                    return;
                }
                readStoryListener.onStoryClosed(contentId);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * A disabled button is drawn at half opacity but stays clickable; onClick checks the flag
     * instead.
     */
    public final void setNextEnabled(final boolean enabled) {
        hasNextContent = enabled;
        nextStoryButton.setAlpha(hasNextContent ? 1.0F : 0.5F);
    }

    public final void setPreviousEnabled(final boolean enabled) {
        hasPreviousContent = enabled;
        previousStoryButton.setAlpha(hasPreviousContent ? 1.0F : 0.5F);
    }

    /**
     * index is one-based; atStart true prepends the fetched page, false appends it.
     */
    private void loadChapter(final int index, final boolean atStart) {
        new MGLoadDataChapter(getActivity(), isPpvContent, index, chapterCount, work,
                isAscending, new OnCallbackLoadDataAsyncTask() {
            @Override
            public void onPreExecute() {
                showProgress(true);
            }

            @Override
            public void onPostExecute(Object result) {
                List<MGLightContentsListItem> adapterData = (List<MGLightContentsListItem>) result;
                if (adapterData != null) {
                    // The page's items are filtered and tagged with the zero-based page index
                    // index - 1, which also keys the decoration's item count.
                    List<MGLightContentsListItem> updateData = ChapterDataUtil.filterContentsForWork(adapterData, work, index - 1,
                            isAscending);
                    if (itemDecoration != null) {
                        itemDecoration.addProductCount(String.valueOf(index - 1), updateData.size());
                    }
                    for (int i = 0; i < updateData.size(); i++) {
                        updateData.get(i).sortOrder = index - 1;
                    }
                    if (atStart) {
                        // Inserting from last to first at position 0 keeps the page in its
                        // original order above the existing items.
                        for (int i = updateData.size() - 1; i >= 0; i--) {
                            contentItems.add(0, updateData.get(i));
                            adapter.addTopData(updateData.get(i));
                        }
                    } else {
                        contentItems.addAll(updateData);
                        for (int i = 0; i < contentItems.size(); i++) {
                            if (contentItems.get(i).getContentsId().equals(contentId)) {
                                currentPosition = i;
                                break;
                            }
                        }
                        // On the first load, when contentId is the very first item and an earlier
                        // page exists, that page is loaded too so the item has content above it;
                        // the chained result then clears the loading state.
                        if (contentItems.size() > 0 && currentPosition == 0 && index > 1 && needsScroll) {
                            loadChapter(index - 1, true);
                            adapter.addData(contentItems);
                            return;
                        }
                        // pageOne is the item count of the first episode; if contentId lies within
                        // that many items of the end, the next page is fetched before showing
                        // anything, so with 10 items and pageOne 5 a position of 6 or more
                        // triggers it.
                        int pageOne = work.getFilteredHenItems(isAscending).get(0).getProductCount(isAscending);
                        if (contentItems.size() > 0 && currentPosition > contentItems.size() - pageOne
                                && index < lastIndex && needsScroll) {
                            loadChapter(index + 1, false);
                            return;
                        }
                        adapter.addBottomData(contentItems);
                    }
                    // Runs once, placing contentId second from the top by scrolling to the item
                    // before it.
                    if (needsScroll) {
                        needsScroll = false;
                        for (int i = 0; i < contentItems.size(); i++) {
                            if (contentItems.get(i).getContentsId().equals(contentId)) {
                                currentPosition = i;
                                break;
                            }
                        }
                        layoutManager.scrollToPositionWithOffset(currentPosition - 1, 0);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                } else if (getActivity() != null) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.connect_error_msg), Toast.LENGTH_SHORT).show();
                }
                loading = false;
                showProgress(false);
            }
        }).execute();
    }
}
