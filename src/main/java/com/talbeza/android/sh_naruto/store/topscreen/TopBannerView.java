/*
 * Holds the banner ViewPager, its adapter, the previous and next buttons and the indicator radio
 * buttons as public fields, which the banner listeners read directly. It also advances the pager
 * on a timer. setChangeBannerState starts or stops a Timer whose task runs every five seconds on a
 * background thread and posts a one-page advance to the UI thread through the activity field,
 * wrapping to page 0 at the end. release cancels the timer and drops the listeners and references,
 * leaving the fields null.
 */
package com.talbeza.android.sh_naruto.store.topscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.talbeza.android.sh_naruto.store.screen.StoreTopView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * バナーのViewPagerのホルダーとしてのViewクラス
 * タイマー等でViewPagerを管理する
 */
public class TopBannerView extends LinearLayout {

    /** アダプタオブジェクト */
    public TopBannerAdapter adapter = null;
    /** ViewPager */
    public ViewPager viewPager;
    /** ラジオボタン */
    public RadioGroup radioGroup;
    /** LayoutInflaterオブジェクト */
    public LayoutInflater layoutInflater;
    /** 親アクティビティのインスタンス */
    public FragmentActivity activity;
    /** コンテキスト */
    public Context context;
    /** 自動的にスクロールさせるタイマー */
    private Timer timer = null;
    /** 自動的にスクロールさせるタイマータスク */
    private BannerChangeTimerTask timerTask = null;
    /** 「前へ」ボタン */
    public Button prevButton;
    /** 「次へ」ボタン */
    public Button nextButton;
    /** ラジオボタンのリスト */
    public List<RadioButton> radioButtons = new ArrayList<>();
    /** トップ画面のViewへの参照 */
    public StoreTopView storeTopView;

    public TopBannerView(Context context) {
        // The base view is built on the given context, which is also kept for other uses.
        super(context);
        this.context = context;
        this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public TopBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public TopBannerView(Context context, StoreTopView top) {
        this(context);

        storeTopView = top;
    }

    public void setChangeBannerState(boolean isStart) {
        if (isStart) {
            // A second start while running does nothing, so at most one timer exists at a time.
            // Stopping and then starting builds a new Timer, because a cancelled Timer cannot take
            // new tasks.
            if (timer != null || timerTask != null) return;
            timer = new Timer();
            timerTask = new BannerChangeTimerTask(TopBannerView.this);
            // The first advance comes after 5000 ms and then one every 5000 ms. The task runs on
            // the Timer's own thread, not the UI thread.
            timer.schedule(timerTask, 5000, 5000);
        } else {
            // Stopping cancels both the task and the Timer and clears them, so a later start
            // passes the guard above.
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    /**
     * 後処理を行う
     */
    public final void release() {

        // スクロールのスケジューラのクリア
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        layoutInflater = null;
        context = null;
        activity = null;
        storeTopView = null;

        if (viewPager != null) {
            viewPager.setOnPageChangeListener(null);
            viewPager = null;
        }

        adapter = null;

        // prevButton, nextButton and radioButtons are used here without null checks, so they must
        // be set before release, and release can run only once per view.
        prevButton.setOnClickListener(null);
        prevButton = null;

        nextButton.setOnClickListener(null);
        nextButton = null;

        for (RadioButton rb : radioButtons) {
            rb.setOnClickListener(null);
        }
        radioButtons = null;
        radioGroup = null;
    }

    /**
     * 一定時間で自動的にViewPagerを進ませるためのタイマータスク
     */
    static class BannerChangeTimerTask extends TimerTask {

        /** 対象のバナーView */
        private TopBannerView bannerView;

        public BannerChangeTimerTask(TopBannerView view) {
            bannerView = view;
        }

        @Override
        public void run() {

            // The owner must assign the activity field for the banner to move; while it is null,
            // each tick returns without posting anything.
            FragmentActivity activity = bannerView.activity;
            if (activity == null)
                return;

            // UIスレッドでページを進める
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // viewPager is null after release, and an advance posted before the timer was
                    // cancelled can still arrive here, so this check keeps it off a released view.
                    if (bannerView.viewPager != null) {
                        int nextItem = bannerView.viewPager.getCurrentItem() + 1;
                        // Same wrap rule as the next button: from the last position the pager
                        // returns to 0.
                        if (nextItem < bannerView.adapter.getCount()) {
                            bannerView.viewPager.setCurrentItem(nextItem);
                        } else {
                            bannerView.viewPager.setCurrentItem(0);
                        }
                    }
                }
            });
        }
    }
}
