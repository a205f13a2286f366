/*
 * Drives the tutorial dialog and tells observers how it ended. shouldShowTutorial checks a
 * resource flag, counts drawables tutorial01 to tutorial04 and reads the ALREADY_SHOWN_TUTORIAL
 * preference. showTutorial repeats the same count to build a ViewPager with page indicators and
 * skip and close buttons. Skip or close writes the preference, notifies true and tears the state
 * down. A cancel notifies false and tears down without writing the preference, so the tutorial
 * shows again next time. The instance is reached only through a weak static reference, which each
 * teardown clears.
 */
package com.talbeza.android.sh_naruto.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.appsflyer_event.MGAFInAppEventManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.appsflyer.AppsFlyerLib;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class TutorialTools extends Observable {
    /**
     * Weak, so once no caller holds the instance it may be collected; getInstance then builds a
     * new one that has no observers.
     */
    private static WeakReference<TutorialTools> instanceRef = null;
    private WeakReference<TutorialDialog> dialogRef = null;
    private final List<ImageView> pageIndicators = new ArrayList<ImageView>();
    private ViewPager pager = null;
    private ImageView closeButton = null;
    private View skipButton = null;
    /**
     * Static and reset by both scans, so the last scan decides the count used by the indicators
     * and the page listener.
     */
    private static int tutorialPageCount = 0;
    private final List<Integer> resIds = new ArrayList<Integer>();
    private TutorialAdapter adapter = null;

    private TutorialTools() { }

    /**
     * TutorialToolsの唯一のインスタンスを確保して返す。
     * @return TutorialToolsのインスタンス
     */
    public static TutorialTools getInstance() {
        // Returns the live instance if the weak reference still holds one; otherwise it creates
        // and stores a new one.
        if (instanceRef != null) {
            TutorialTools tools = instanceRef.get();
            if (tools != null) {
                return tools;
            }
        }
        TutorialTools tools = new TutorialTools();
        instanceRef = new WeakReference<TutorialTools>(tools);
        return tools;
    }

    public static boolean shouldShowTutorial(Context context, MGDatabaseManager settings) {
        boolean showTutorialScreen = context.getResources().getBoolean(R.bool.show_tutorial_screen);
        if (!showTutorialScreen) {
            return false;
        }
        // チュートリアルの画像ファイル枚数を取得（最大4枚）
        tutorialPageCount = 0;
        // The scan stops at the first missing name. For example, if tutorial01 and tutorial02
        // exist but tutorial03 does not, the count is 2 and tutorial04 is never checked.
        for (int i = 0; i < 4; i++) {
            String name = "tutorial" + String.format("%02d", (i + 1));
            int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
            if (id == 0) {
                break;
            }
            tutorialPageCount++;
        }
        // 画像が1枚もなかったらtutorial画面は表示しない
        if (tutorialPageCount == 0) {
            return false;
        }
        String value = settings.getStringPreference("ALREADY_SHOWN_TUTORIAL");
        // A missing value or anything other than "TRUE" means the tutorial still shows.
        return value == null || !value.equals("TRUE");
    }
    /**
     * チュートリアル画面を表示する。すでにチュートリアル画面が表示されていた場合は何もせず返る。<br>
     * @param context コンテキスト
     * @param settings チュートリアル既読かの判定に使うためのMGDatabaseManager
     * @param listener 表示時のリスナ。不要な場合にはnullを指定して良い。
     */
    public final void showTutorial(final Context context, final MGDatabaseManager settings, DialogInterface.OnShowListener listener) {
        // A live dialog reference means a tutorial is already showing, so nothing is built.
        if (dialogRef != null && dialogRef.get() != null) {
            return;
        }
        final Dialog dialog = new TutorialDialog(context);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // Although the dialog is cancelable, the key listener consumes Back, so neither Back nor
        // an outside touch cancels it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // false marks an unfinished tutorial; the preference is left unwritten.
                notifyTutorialState(false);
                if (dialogRef != null) {
                    dialogRef.get();
                    dialogRef = null;
                }
                pageIndicators.clear();
                pager = null;
                closeButton = null;
                skipButton = null;
                resIds.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    adapter = null;
                }
                // With the static reference cleared, the next getInstance builds a fresh instance.
                if (instanceRef != null) {
                    instanceRef.get();
                    instanceRef = null;
                }
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // 「戻る」キーは無効化する
                    return true;
                }
                // For other keys, MGDialogManager.isDismissKey decides whether the key is
                // consumed.
                return MGDialogManager.isDismissKey(keyCode);
            }
        });
        // コンテンツの構築
        dialog.setContentView(R.layout.tutorial);
        // The instance's lists are cleared before refilling, so a repeat call doesn't add pages
        // twice.
        resIds.clear();
        pageIndicators.clear();
        tutorialPageCount = 0;
        // This must match the scan in shouldShowTutorial so that pages, indicators and the stored
        // count agree.
        for (int i = 0; i < 4; i++) {
            String name = "tutorial" + String.format("%02d", (i + 1));
            int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
            if (id == 0) {
                break;
            }
            resIds.add(id);
            tutorialPageCount++;
        }

        // indicatorを「tutorialPageCount」の数だけ追加する
        for (int i = 0; i < tutorialPageCount; i++) {
            ImageView indicator = new ImageView(context);
            if (i == 0) {
                indicator.setImageResource(R.drawable.setting_seekbar_slider_bar_f);
            } else {
                indicator.setImageResource(R.drawable.tutorial_circle_non_select);
            }
            LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.layout_tutorial_page);
            LinearLayout.LayoutParams indicatorSize = new LinearLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            indicatorSize.height = (int) context.getResources().getDimension(R.dimen.layout_tutorial_circle_size);
            indicatorSize.width = (int) context.getResources().getDimension(R.dimen.layout_tutorial_circle_size);
            // Margins are raw pixels, not density-scaled.
            indicatorSize.setMargins(20, 0, 20, 0);
            layout.addView(indicator, i, indicatorSize);
            pageIndicators.add(indicator);
        }
        // The adapter gets resIds itself, so the resIds.clear() in each teardown also empties the
        // adapter.
        adapter = new TutorialAdapter(resIds, context);
        skipButton = dialog.findViewById(R.id.layout_tutorial_skip_button);
        closeButton = (ImageView) dialog.findViewById(R.id.layout_tutorial_close_button);
        closeButton.setImageResource(R.drawable.selector_tutorial_btn_close);
        closeButton.setClickable(true);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writing "TRUE" makes shouldShowTutorial return false from now on.
                settings.putStringPreference("ALREADY_SHOWN_TUTORIAL", "TRUE");
                notifyTutorialState(true);
                dialog.dismiss();
                if (dialogRef != null) {
                    dialogRef.get();
                    dialogRef = null;
                }
                pageIndicators.clear();
                if (pager != null) {
                    pager.setOnPageChangeListener(null);
                    pager = null;
                }
                closeButton = null;
                skipButton = null;
                resIds.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    adapter = null;
                }
                if (instanceRef != null) {
                    instanceRef.get();
                    instanceRef = null;
                }
                // チュートリアル完了イベントを送信
                MGAFInAppEventManager appsFlyerManager = MGAFInAppEventManager.getInstance(context);
                AppsFlyerLib.getInstance().trackEvent(appsFlyerManager.appContext, "tutorial_complete", null);
            }
        });
        // Same teardown as the close button, but no completion event is sent.
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settings.putStringPreference("ALREADY_SHOWN_TUTORIAL", "TRUE");
                notifyTutorialState(true);
                dialog.dismiss();
                if (dialogRef != null) {
                    dialogRef.get();
                    dialogRef = null;
                }
                pageIndicators.clear();
                if (pager != null) {
                    pager.setOnPageChangeListener(null);
                    pager = null;
                }
                closeButton = null;
                skipButton = null;
                resIds.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    adapter = null;
                }
                if (instanceRef != null) {
                    instanceRef.get();
                    instanceRef = null;
                }
            }
        });
        pager = (ViewPager) dialog.findViewById(R.id.layout_tutorial_pager);
        // The limit equals the page count, so the pager keeps every page alive instead of
        // destroying off-screen ones.
        pager.setOffscreenPageLimit(tutorialPageCount);
        pager.setAdapter(adapter);
        pager.setCurrentItem(0);
        // With one page there is nothing to swipe: close is shown at once, and the single
        // indicator is hidden.
        if (adapter.getCount() == 1) {
            skipButton.setVisibility(View.GONE);
            closeButton.setVisibility(View.VISIBLE);
            pageIndicators.get(0).setVisibility(View.INVISIBLE);
        } else {
            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                }
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }
                @Override
                public void onPageSelected(int pageCount) {
                    // With 3 pages, selecting index 2 makes size 3 equal 2+1, so close shows,
                    // every indicator hides and skip goes away. Selecting index 1 hides close and
                    // shows every indicator and skip.
                    for (int i = 0; i < tutorialPageCount; i++) {
                        if (i == pageCount) {
                            pageIndicators.get(i).setImageResource(R.drawable.setting_seekbar_slider_bar_f);
                        } else {
                            pageIndicators.get(i).setImageResource(R.drawable.tutorial_circle_non_select);
                        }
                        if (pageIndicators.size() == pageCount + 1) {
                            closeButton.setVisibility(View.VISIBLE);
                            pageIndicators.get(i).setVisibility(View.INVISIBLE);
                        } else {
                            closeButton.setVisibility(View.INVISIBLE);
                            pageIndicators.get(i).setVisibility(View.VISIBLE);
                        }
                    }
                    if (pageCount + 1 == tutorialPageCount) {
                        skipButton.setVisibility(View.GONE);
                    } else {
                        skipButton.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        if (listener != null) {
            dialog.setOnShowListener(listener);
        }
        dialog.show();
        // The reference is set only after show(), and the check at the top of showTutorial relies
        // on it.
        dialogRef = new WeakReference<TutorialTools.TutorialDialog>((TutorialDialog) dialog);
    }
    /**
     * チュートリアルで利用するダイアログ。
     */
    static class TutorialDialog extends Dialog {
        /**
         * showTutorial later replaces this content view with its own tutorial layout.
         */
        protected TutorialDialog(Context context) {
            super(context, R.style.Theme_TransparentBackgroundDialog);
            this.setContentView(R.layout.tutorial_dialog);
            MGDialogManager.registerDialogContext(this, context);
        }
    }

    private void notifyTutorialState(boolean finished) {
        // Without setChanged, notifyObservers sends nothing; true means finished by skip or close,
        // false means cancelled.
        setChanged();
        notifyObservers(finished);
    }
}
