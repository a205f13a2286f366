/*
 * Shows the pedestal strip as a horizontal RecyclerView of identical items, which ChapterTabView
 * slides in step with its thumbnails through scrollBy. The adapter binds nothing and reports
 * Integer.MAX_VALUE items, and the list starts at the middle, so it can scroll a long way in
 * either direction.
 */
package com.talbeza.android.sh_naruto.store.topscreen.chapter.tabview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talbeza.android.sh_naruto.R;

/**
 * 綴じこみマンガタブの台座部分
 */
public class PedestalTabView extends LinearLayout {
    RecyclerView recyclerView;

    public PedestalTabView(Context context) {
        super(context);
        initView(context);
    }

    public PedestalTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PedestalTabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Smooth horizontal scroll by distance pixels; a negative value scrolls the other way.
     */
    public final void scrollBy(int distance) {
        recyclerView.smoothScrollBy(distance, 0);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.pedestal_tab_view, this, true);
        recyclerView = (RecyclerView) root.findViewById(R.id.rcv_pedestal);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new PedestalAdapter());
        // Evaluates to Integer.MAX_VALUE / 2, which is 1073741823, the middle of the item range.
        layoutManager.scrollToPosition((Integer.MAX_VALUE / 2) / 1 * 1);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    class PedestalAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            View view = inflater.inflate(R.layout.item_pedestal_view, parent, false);

            return new ViewHolder( view );
        }

        /**
         * Every item uses the same layout, so nothing needs binding.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        }

        @Override
        public int getItemCount() {
            return Integer.MAX_VALUE;
        }

        @Override
        public int getItemViewType(int position) {
            // Always 0, so all items share one view type and one recycling pool.
            return position % 1;
        }


        protected class ViewHolder extends RecyclerView.ViewHolder {

            public ViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
