/*
 * Shows a horizontally scrolling, effectively endless strip of chapter thumbnails that stays in
 * step with a ViewPager and two pedestal strips. setChapterTabAdapter builds a new
 * CircleLayoutManager and adapter for a list, and the adapter repeats the chapterCount items
 * across a very large virtual range by taking each position modulo chapterCount. The layout
 * manager reports the selected item through onItemSelected, which stores it in currentPage and
 * moves the pager; page changes coming from the pager scroll the strip by one neighbour.
 * Horizontal scroll callbacks are forwarded to both pedestals, and a rebuild that StoreTopView has
 * marked as pending runs only once scrolling stops.
 */
package com.talbeza.android.sh_naruto.store.topscreen.chapter.tabview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.ChapterUtils;
import com.talbeza.android.sh_naruto.store.screen.StoreTopView;
import com.talbeza.android.sh_naruto.store.topscreen.HenItem;
import com.talbeza.android.sh_naruto.store.topscreen.WorkItem;
import com.talbeza.android.sh_naruto.store.topscreen.chapter.ChapterDataUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

/**
 * 綴じ込みマンガ一覧表示のタブ
 */
public class ChapterTabView extends RelativeLayout implements CircleLayoutManager.OnItemSelectedListener, CircleLayoutManager.OnScrollHorizontalListener {
    private CircleLayoutManager layoutManager;
    private FlingRecycleView recyclerView;
    private PedestalTabView leftPedestal;
    private PedestalTabView rightPedestal;
    private ViewPager viewPager;

    /**
     * True while the recycler's scroll state is anything but idle; the scroll listener below keeps
     * it updated.
     */
    public boolean scrolling;
    private boolean reversed;

    private Interpolator interpolator;
    private StoreTopView storeTopView;
    /**
     * Number of items counted from the current list. When it is 0 no adapter was attached, and
     * every method here that divides by it checks for 0 first.
     */
    private int chapterCount;
    /**
     * Last position reported through onItemSelected; onPageSelected compares new pager positions
     * against it, and scrollToChapter reduces it modulo chapterCount.
     */
    private int currentPage = 0;
    private boolean initial = true;

    public ChapterTabView(Context context) {
        super(context);
        initViews(context);
    }

    public ChapterTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ChapterTabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.chapter_tab_view, this, true);
        recyclerView = (FlingRecycleView) root.findViewById(R.id.rcv_tabbar_manga);
        leftPedestal = (PedestalTabView) root.findViewById(R.id.pedestal_left);
        rightPedestal = (PedestalTabView) root.findViewById(R.id.pedestal_right);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                scrolling = newState != RecyclerView.SCROLL_STATE_IDLE;
                // A rebuild requested on StoreTopView while the strip was moving is deferred until
                // the scroll goes idle, so the adapter is not swapped mid-scroll; the flag is
                // cleared whether or not it was set.
                if (!scrolling && storeTopView != null) {
                    StoreTopView topView = storeTopView;
                    if (topView.chapterTabPending) {
                        topView.setChapterTabAdapter();
                    }
                    topView.chapterTabPending = false;
                }
                super.onScrollStateChanged(recyclerView,newState);
            }
        });
        nudgeLayout();
        interpolator = new Interpolator() {
            @Override
            public float getInterpolation(float input) {
                // Ease-out curve 1 - (1 - t)^2: t = 0.5 gives 0.75, so most of the distance is
                // covered early and the scroll slows into place. Only scrollToChapter uses it.
                return ( float ) (1.0f-Math.pow( Math.abs( input-1.0f ),2.0 ));
            }
        };
    }

    private void nudgeLayout() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so it runs for the next layout pass only.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // A one-pixel scroll and its reverse leave the offset unchanged but send two
                // scroll passes through the layout manager once layout has settled.
                recyclerView.scrollBy(1, 0);
                recyclerView.scrollBy(-1, 0);
            }
        });
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Only the direction of the change is used: a higher position centres the next
                    // child, a lower one the previous child, and an equal one does nothing.
                    if ( currentPage < position ){
                        centerAdjacentChapter(true);
                    } else if ( currentPage > position ){
                        centerAdjacentChapter(false);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
    }

    public void setStoreTopView (StoreTopView storeTopView) {
        this.storeTopView = storeTopView;
    }

    public void setChapterTabAdapter(final List< WorkItem > list, boolean reversed, int position) {
        this.reversed = reversed;
        currentPage = 0;
        chapterCount = ChapterDataUtil.countHenItems( list, reversed );
        // For an empty list this returns early, and any adapter and layout manager already
        // attached stay in place.
        if (chapterCount == 0) {
            return;
        }
        RecyclerView.Adapter adapter = new ChapterTabAdapter( list );

        layoutManager = new CircleLayoutManager(RecyclerView.HORIZONTAL);

        // Starts near the middle of the 5,000,000-item range, on a multiple of chapterCount, so
        // the first centred item maps to position. Example: with chapterCount 7, 2500000 / 7 * 7 =
        // 2499994, and 2499994 + position keeps position % 7 == position for any position below 7.
        layoutManager.attach(recyclerView, 2500000 / chapterCount * chapterCount + position);

        layoutManager.setItemTransformer(new ScaleTransformer());

        layoutManager.setOnItemSelectedListener(this);
        layoutManager.setOnScrollHorizontalListener(this);
        recyclerView.setAdapter(adapter);

        // The new adapter needs another layout pass, so the one-pixel nudge is queued again.
        nudgeLayout();
    }

    class ChapterTabAdapter extends RecyclerView.Adapter {
        private List< WorkItem > items;

        ChapterTabAdapter (List< WorkItem > list) {
            items = list;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            View view = inflater.inflate(R.layout.item_chapter_tab, parent, false);

            return new ViewHolder( view );
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ViewHolder vh = ( ViewHolder ) holder;
            // The zero check guards the modulo; the virtual position wraps to an index in [0,
            // chapterCount).
            if ( chapterCount != 0 ) {
                vh.bind( ChapterDataUtil.getHenItemAt( items, position % chapterCount, reversed ) );
            }
        }


        @Override
        public int getItemCount() {
            // Fixed virtual size, so the strip can be scrolled a long way in either direction
            // while the real items repeat every chapterCount positions.
            return 5000000;
        }


        protected class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private ImageView imageView;

            public ViewHolder(View itemView) {
                super(itemView);
                imageView = (ImageView) itemView.findViewById(R.id.image);
                itemView.setOnClickListener(this);
            }

            void bind(HenItem item) {
                // A missing item starts no image load.
                if ( item == null ) {
                    return;
                }
                Glide.with( getContext() ).load( item.imageUrl ).override( Integer.MIN_VALUE, Integer.MIN_VALUE )
                        .diskCacheStrategy( DiskCacheStrategy.SOURCE ).dontAnimate().into( imageView );
            }

            @Override
            public void onClick(View v) {
                centerView(v);
            }
        }
    }

    @Override
    public final void onItemSelected(int position) {
        if ( initial && ChapterUtils.getIndex() != 0 ){
            initial = false;
        }
        // currentPage is set before the pager moves. When the pager's onPageSelected fires, it
        // sees currentPage equal to position and does not scroll the strip again.
        currentPage = position;
        if ( viewPager != null ) {
            viewPager.setCurrentItem(position, false);
        }
    }

    private void centerView(View view) {

        int viewWidth = view.getWidth();
        // Ten percent of the view's width; half of it is added to or taken from each target
        // position below.
        float widthDiff = viewWidth - (viewWidth * 0.9f);

        float viewLeft = view.getX();
        int recyclerWidth = recyclerView.getWidth() / 2;

        float diff;
        float sensitivity = 2.0f;
        // With a recycler 1000 wide (centre 500) and a view 200 wide: a view whose left edge is
        // past 600 scrolls by left - 500 + 10, so left 700 scrolls by 210. A view whose left edge
        // is before 390 scrolls until its adjusted right edge reaches the centre, so left 100
        // scrolls by -210. Views between the two bounds do not move.
        if (viewLeft > (recyclerWidth + (viewWidth / 2))) {
            diff = ((recyclerWidth - viewLeft) - (widthDiff / sensitivity));
            recyclerView.smoothScrollBy((int) -diff, 0);

        } else if (viewLeft < (recyclerWidth - (viewWidth / 2) - (widthDiff / sensitivity))) {
            diff = recyclerWidth - ((viewLeft + viewWidth) - (widthDiff / sensitivity));
            recyclerView.smoothScrollBy((int) -diff, 0);
        }
    }

    private int findCenteredIndex() {
        int recyclerWidth = recyclerView.getWidth() / 2;
        int position = 0;

        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            float viewRight = recyclerView.getChildAt(i).getX() + recyclerView.getChildAt(i).getWidth();
            float viewLeft = recyclerView.getChildAt(i).getX();

            // Returns the child index of the first child that straddles the centre, not its
            // adapter position, and returns 0 if no child does.
            if (viewLeft < recyclerWidth && viewRight > recyclerWidth) {
                position = i;
                break;
            }
        }

        return position;
    }

    public final void scrollToChapter(int page) {
        if (page < 0 || chapterCount == 0) {
            return;
        }
        // page is one-based: the centred chapter counts as currentIndex + 1.
        int currentIndex = currentPage % chapterCount;
        int move = (page) - (currentIndex + 1);
        // The strip is already on the requested chapter, so only the layout nudge is queued.
        if (currentIndex + 1 == page) {
            nudgeLayout();
            return;
        }
        // Takes the shorter way round the loop. Example with chapterCount 10: going from chapter 2
        // to chapter 9 gives move 7, which is above 5, so move becomes -3.
        if (move > chapterCount / 2) {
            move -= chapterCount;
        } else if (move < chapterCount / -2) {
            move += chapterCount;
        }

        // The measurement needs the child after the centred one and the child after that, so with
        // too few children nothing scrolls.
        int startIndex = findCenteredIndex() + 1;
        if (startIndex + 1 >= recyclerView.getChildCount()) {
            return;
        }

        int width1 = recyclerView.getChildAt(startIndex).getWidth();

        // Spacing between two neighbouring children, used as the step for each unit of move.
        float margin = (recyclerView.getChildAt(startIndex + 1).getX() - recyclerView.getChildAt(startIndex).getX());

        // The target is the child move steps from the centred one, at startIndex.x + (move - 1) *
        // margin. Scrolling by -diffX puts that x at the centre minus 5% of a child's width.
        float diffX = ((recyclerView.getWidth() / 2) - (recyclerView.getChildAt(startIndex).getX() + (move-1) * margin) - (width1 - (width1 * 0.9f)) / 2);
        recyclerView.smoothScrollBy((int) -diffX, 0, interpolator);

        nudgeLayout();
    }

    @Override
    public final void onScrollHorizontal(int direction) {
        // 座標変更
        post(new Runnable() {
            @Override
            public void run() {
                // Values of 1 or -1 are ignored. Other values move both pedestals 15 pixels per
                // unit, so 3 moves them 45 pixels. The work is posted, so it runs after the
                // current callback returns.
                if (Math.abs(direction) != 1 ) {
                    leftPedestal.scrollBy(direction*15);
                    rightPedestal.scrollBy(direction*15);
                }
            }
        });
    }

    private void centerAdjacentChapter(boolean forward) {
        int recyclerWidth = recyclerView.getWidth();

        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            float viewLeft = recyclerView.getChildAt(i).getX();
            float viewRight = viewLeft + recyclerView.getChildAt(i).getWidth();
            // Each child that straddles the centre scrolls its right neighbour into place when
            // forward, and its left neighbour otherwise. At the last or first child there is no
            // neighbour in that direction, so nothing scrolls.
            if (viewLeft < recyclerWidth / 2 && viewRight > recyclerWidth / 2) {
                if (i + 1 < recyclerView.getChildCount() && forward) {
                    centerView(recyclerView.getChildAt(i + 1));
                } else if (i > 0 && !forward) {
                    centerView(recyclerView.getChildAt(i - 1));
                }
            }
        }
    }
}
