/*
 * Base for store screens that stack child screens. Each view keeps its pushed children
 * newest-first in childViews, and a child can hold children of its own, so the visible screen is
 * found by following the first entry down from the root screen. A push slides the new child in
 * from the right over the last child of the chosen container. It runs only when
 * MainActivity.getLockCreateNewScreen() grants it, and releaseLockCreateNewScreen() is called when
 * the slide ends, or at once when nothing animates. A pop is handed to the deepest child that can
 * pop, then the top child is removed and what lay beneath is shown again. A scroll listener turns
 * touch movement into a titlebar offset that is posted to a Handler, and subclasses supply pause,
 * resume and destroy.
 */
package com.talbeza.android.sh_naruto.store;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.main.MainActivity;
import com.talbeza.android.sh_naruto.pagerview.PagerView;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.util.ImageViewUtil;
import com.talbeza.android.widget.ControllableScrollView;

import java.util.ArrayList;
import java.util.Iterator;

/** ストア画面の各Viewの基底クラス */
public abstract class StoreScreenBaseView extends PagerView {

    /** 子Viewの情報 (新しいものを先頭に保持する) */
    protected static class ChildViewInfo {
        /** 子View */
        final StoreScreenBaseView view;
        /** 子Viewを保持しているViewGroup */
        final ViewGroup parent;
        /** 子Viewが保持されている場合はtrue */
        final boolean attached;

        /**
         * The constructor marks the record attached; parent is the container the view was added
         * to, and popChildView removes the view from that same container.
         */
        public ChildViewInfo(StoreScreenBaseView view, ViewGroup parent) {
            this.attached = true;
            this.view = view;
            this.parent = parent;
        }
    }

    /**
     * Saved from the constructor so subclasses can pass it on when they build adapters and child
     * screens.
     */
    public Context context = null;
    /**
     * Stack of pushed children with the newest at index 0; every top-child lookup, pop and
     * pause/resume/destroy helper reads index 0, so new records must go in at the front.
     */
    protected final ArrayList<ChildViewInfo> childViews = new ArrayList<ChildViewInfo>();
    /**
     * When set, pushChildViewImpl adds children to this container instead of the parent screen or
     * this view.
     */
    public ViewGroup hostGroup;
    /**
     * Container this view was added to by a push; set only in pushChildViewImpl, and used to climb
     * to the root screen and to pop a replaced top view.
     */
    private ViewGroup parentGroup;
    /**
     * Shared services handed in through setManager; subclasses pass the same instances on to the
     * screens they push.
     */
    public MGDownloadManager downloadManager;
    public MGFileManager fileManager;
    public MGDatabaseManager databaseManager;
    public MGPurchaseContentsManager purchaseContentsManager;
    public MGDownloadServiceManager downloadServiceManager;
    public MGTaskManager taskManager;
    public NetworkConnection networkConnection;
    public MGAccountManager accountManager;
    public SyncManager syncManager;
    public CoinManager coinManager;
    // Windowからdetachされているかどうかのフラグ (非同期処理の完了時に参照する)
    public volatile boolean detached = false;
    /**
     * Receives titlebar offset messages from computeScrollState; while it is null, offsets are
     * still computed but not posted.
     */
    public Handler handler = null;
    /**
     * Full titlebar height in pixels; the fully hidden scroll state is its negative.
     */
    public int titlebarHeight = 0;
    /**
     * Only seeds the scroll state on the first touch scroll: true starts at 0 (shown), false at
     * -titlebarHeight.
     */
    public boolean titlebarVisible = true;

    /**
     * Lets the listener seed its state once; this class never sets it back to false.
     */
    protected Boolean scrollStateInitialized = false;


    public StoreScreenBaseView(Context context) {
        super(context);
        this.context = context;
    }

    public StoreScreenBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * The manager fields stay null until this runs, so it must come before a subclass uses them;
     * VIEW_BUILDER in StoreSearchAuthorsListView calls it right after construction.
     */
    public void setManager(MGDownloadManager downloadManager,
            MGFileManager fileManager,
            MGDatabaseManager databaseManager,
            MGPurchaseContentsManager purchaseContentsManager,
            MGDownloadServiceManager downloadServiceManager,
            MGTaskManager taskManager,
            NetworkConnection networkConnection,
            MGAccountManager accountManager,
            SyncManager syncManager,
            CoinManager coinManager) {
        this.downloadManager = downloadManager;
        this.fileManager = fileManager;
        this.databaseManager = databaseManager;
        this.purchaseContentsManager = purchaseContentsManager;
        this.downloadServiceManager = downloadServiceManager;
        this.taskManager = taskManager;
        this.networkConnection = networkConnection;
        this.accountManager = accountManager;
        this.syncManager = syncManager;
        this.coinManager = coinManager;
    }

    /**
     * 子Viewを追加する (追加後は子Viewが表示された状態になる) 。<br>
     * このメソッドはこのViewに対してpushChildViewReplacingTopメソッドを呼び出すのと同じ処理を行う。
     * @param childView 追加する子View
     * @return 画面遷移を行う場合はtrue、そうでない場合はfalse
     */
    protected boolean pushChildView(StoreScreenBaseView childView) {
        return pushChildViewReplacingTop(childView);
    }

    /**
     * 子Viewを追加する (追加後は子Viewが表示された状態になる) 。<br>
     * 最前面のViewが当該 childView と同じクラスの場合は、そのViewを取り除いた上で当該 childView を追加する。
     * @param childView 追加する子View
     * @return 画面遷移を行う場合はtrue、そうでない場合はfalse
     */
    protected boolean pushChildViewReplacingTop(StoreScreenBaseView childView) {
        return pushChildViewWithDefaultAnimation(childView, true);
    }

    /**
     * 子Viewを標準のスライドアニメーションで追加する (追加後は子Viewが表示された状態になる) 。<br>
     * replaceSame が true で、最前面のViewが当該 view と同じクラスの場合は、そのViewを取り除いた上で当該 view を追加する。
     * @param view 追加する子View
     * @param replaceSame 最前面に同じクラスのViewが存在する場合に置き換えるかどうかのフラグ
     * @return 画面遷移を行う場合はtrue、そうでない場合はfalse
     */
    protected final boolean pushChildViewWithDefaultAnimation(StoreScreenBaseView view, boolean replaceSame) {
        return pushChildViewImpl(view, replaceSame, null, null);
    }

    /**
     * 子Viewを追加する (追加後は子Viewが表示された状態になる) 。画面遷移時には現在のView・子Viewに対して指定のアニメーションを適用する。<br>
     * 最前面のViewが当該 view と同じクラスの場合は、そのViewを取り除いた上で当該 view を追加する。
     * @param view 追加する子View
     * @param in 子View遷移時のアニメーション
     * @param out 現在のView遷移時のアニメーション
     * @return 画面遷移を行う場合はtrue、そうでない場合はfalse
     */
    protected final boolean pushChildViewAnimated(StoreScreenBaseView view, Animation in, Animation out) {
        return pushChildViewImpl(view, true, in, out);
    }

    /**
     * Rejects the push in three cases before touching any view: while the page is scrollable, when
     * this view is not the visible top screen (the rejected child is destroyed), and when
     * MainActivity does not grant screen creation. Returns true once the child is added and
     * recorded.
     */
    private boolean pushChildViewImpl(StoreScreenBaseView view, boolean replaceSame, Animation in, Animation out) {
        if (isScrollEnabled()) {
            Log.w("PUBLIS", "StoreScreenBaseView:addChildViewInfo page is left");
            return false;
        }

        if (!canAcceptChildView()) {
            Log.e("PUBLIS", "StoreScreenBaseView:addChildViewInfo error end");
            view.destroyView();
            return false;
        }

        // From here on the lock must be released exactly once: the finally block releases it when
        // no slide starts, and the out-animation's end callback releases it otherwise.
        if (!MainActivity.getLockCreateNewScreen()) {
            return false;
        }

        // 画面遷移アニメーションが使われるかどうかのフラグ (trueの場合は使われる)
        boolean animationUsed = false;
        try {
            // The container is hostGroup first, else the parent when it is a screen view, else
            // this view itself.
            ViewGroup pagerView = hostGroup;
            if (pagerView == null) {
                pagerView = (ViewGroup) getParent();
                if (pagerView instanceof StoreScreenBaseView == false) {
                    // 親がStoreScreenBaseViewでない場合は、このView自身に子Viewを追加する
                    pagerView = this;
                }
            }
            // getChildAt returns null for an empty container, so previousView is null when nothing
            // is shown yet, and no animation is started.
            View previousView = pagerView.getChildAt(pagerView.getChildCount() - 1); // 直前のViewを取得 (アニメーション終了時に非表示にする)
            // Current top child of this view, which is hidden together with previousView when the
            // slide finishes.
            StoreScreenBaseView previousChildView = childViews.isEmpty() ? null : childViews.get(0).view;
            int w = this.getWidth();
            // アニメーション未指定時は横方向のスライドを使う
            Animation inAnim = in != null ? in : new TranslateAnimation(w, 0, 0, 0);
            Animation outAnim = out != null ? out : new TranslateAnimation(0, w * -1, 0, 0);
            // アニメーション終了後の後始末処理
            final View f_previous_view = previousView;
            final StoreScreenBaseView f_previous_child_view = previousChildView;
            final StoreScreenBaseView f_child_view = view;

            outAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The old views are hidden only if the child is still in a container, so a
                    // child removed during the slide is not swapped in for nothing; the lock is
                    // released either way.
                    if (f_previous_view != null && f_child_view != null && f_child_view.getParent() != null) {
                        f_previous_view.setVisibility(View.GONE);
                        f_child_view.setVisibility(View.VISIBLE);
                        if (f_previous_child_view != null) {
                            f_previous_child_view.setVisibility(View.GONE);
                        }
                    }

                    MainActivity.releaseLockCreateNewScreen();
                }
            });
            // アニメーション時間設定
            inAnim.setDuration(300);
            outAnim.setDuration(300);

            if (previousView != null) {
                // From this point the end callback, not the finally block, releases the lock.
                animationUsed = true;
                // 既存と新規にアニメーションを設定
                view.startAnimation(inAnim);
                previousView.startAnimation(outAnim);
            }

            // 引数のChildViewと同種のViewが最前面に開いている場合は、そのViewを削除する
            if (replaceSame) {
                StoreScreenBaseView topView;
                // The search starts at the root screen, so the comparison uses the screen actually
                // on top even when it is nested under another screen.
                StoreScreenBaseView parentView = getParentScreenView();
                if (parentView == null) {
                    topView = getTopChildView();
                } else {
                    // 最上位の親Viewから辿った最前面のViewを取得する
                    topView = parentView.getTopChildView();
                }
                // Only an exact class match counts; a subclass of the child's class is not treated
                // as the same screen.
                if (topView != null && topView.getClass().equals(view.getClass())) {
                    // 最前面のViewを保持している親を取得
                    ViewGroup parent = topView.parentGroup;
                    if (parent == null) {
                        // エラーだが処理を継続する
                        Log.e("PUBLIS", "StoreScreenBaseView:removeTopChildView parent view is null.");
                    } else if (parent instanceof StoreScreenBaseView) {
                        ((StoreScreenBaseView) parent).popChildView();
                    } else {
                        // The top view sits in a container that is not a screen, so its removal is
                        // requested as a Back key press through the root view.
                        sendBackKey();
                    }
                }
            }

            // 子Viewを追加
            pagerView.addView(view);
            // Keeps the child last in the container's order, which getChildAt(count - 1) in the
            // next push and in showTopChildView treats as the top.
            view.bringToFront();
            // 子Viewに保持先を記録する
            view.parentGroup = pagerView;
            // 子Viewの情報を生成
            ChildViewInfo info = new ChildViewInfo(view, pagerView);
            // 情報を子Viewリストに追加
            childViews.add(0, info);

        } finally {
            // Covers the path where nothing animates, and exceptions thrown before the slide
            // started.
            if (!animationUsed) {
                MainActivity.releaseLockCreateNewScreen();
            }
        }

        return true;
    }

    /**
     * 子Viewを追加できる場合にtrueを返す。<br>
     * 親のStoreScreenBaseViewがある場合は、最上位の親から辿った最前面のViewが this でない場合にfalseを返す。ない場合は、自身のView可視状態で判断する。
     * @return 子Viewを追加できる場合はtrue、そうでない場合はfalse
     */
    protected final boolean canAcceptChildView() {
        StoreScreenBaseView parent = getParentScreenView();
        if (parent == null || parent instanceof StoreScreenBaseView == false) {
            // 親がない場合は、自身が表示されているかどうかで画面遷移可能かどうか判定する。
            if (getVisibility() == View.VISIBLE) {
                return true;
            } else {
                Log.e("PUBLIS", "StoreScreenBaseView:#### this view is not visible!!");
                return false;
            }
        }

        // 親がいる場合は、親から辿った最前面のViewが自分か判断する。
        StoreScreenBaseView topView = parent.getTopChildView();
        // The comparison uses the top of the whole tree from the root, so a screen buried under
        // another child cannot push.
        if (!topView.equals(this)) {
            Log.e("PUBLIS", "StoreScreenBaseView:##### this view is not top child!!");
            return false;
        }
        return true;
    }

    /**
     * バックキーの押下・解放イベントをルートViewに送信する。
     */
    protected final void sendBackKey() {
        // A down event followed by an up event forms a full key press, so handlers that act on
        // ACTION_UP also see it.
        View rootView = getRootView();
        rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * ViewGroupの最前面の子Viewを表示状態にする
     * @param parent 子Viewを保持するViewGroup
     */
    private static void showTopChildView(ViewGroup parent) {
        // The last child is the one drawn on top; for an empty container this is null and nothing
        // changes.
        View topView = parent.getChildAt(parent.getChildCount() - 1);
        if (topView != null) {
            topView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * このViewから子Viewを取り除くことができる場合にtrueを返す。<br>
     * 通常はcanPopTopChildメソッドの戻り値をそのまま返す。
     * @return 子Viewを取り除くことができる場合はtrue、そうでない場合はfalse
     */
    public boolean canPop() {
        return canPopTopChild();
    }

    /**
     * このViewから子Viewを取り除く (取り除くと親Viewが表示された状態になる) 。
     * @return 画面遷移を行う場合はtrue、そうでない場合はfalse
     */
    public boolean popChildView() {
        // Both checks run because subclasses may override canPop; canPopTopChild also requires at
        // least one child, so an empty stack returns false here.
        if (detached || !canPop() || !canPopTopChild()) {
            return false;
        }

        if (!childViews.isEmpty()) {
            // Pops go to the deepest stack first: with this -> B -> C, this.popChildView() finds
            // that B can pop and removes C, leaving B on top.
            StoreScreenBaseView subChildView = childViews.get(0).view;
            if (subChildView.canPop()) {
                subChildView.popChildView();
                return true;
            }
        }

        if (!childViews.isEmpty()) {
            ChildViewInfo info = childViews.get(0);
            if (!info.attached) {
                // 開き途中の状態なので false
                return false;
            }
            ViewGroup parent = info.parent;
            // The view leaves its container before its record is dropped, so the stack and the
            // view tree stay in step.
            parent.removeView(info.view);
            childViews.remove(info);
            // With the stack now empty, this view is the top again, so the container, its last
            // child and this view are made visible; otherwise the next record (B after C is popped
            // from [C, B]), which the earlier push hid, is shown again.
            if (childViews.isEmpty()) {
                parent.setVisibility(View.VISIBLE);
                showTopChildView(parent);
                setVisibility(View.VISIBLE);
            } else {
                // 子Viewリストの最初のViewが表示されるようにする
                childViews.get(0).view.setVisibility(View.VISIBLE);
            }
        }
        return true;
    }

    /**
     * 遷移アニメーションを適用しながら、このViewから子Viewを取り除く (取り除くと親Viewが表示された状態になる) 。<br>
     * 最前面の子ViewがStoreWebViewではない場合は、アニメーションなしでpopChildViewを行う。
     * @return 画面遷移を行う場合はtrue、そうでない場合はfalse
     */
    public final boolean popChildViewAnimated() {
        if (detached || !canPop() || !canPopTopChild()) {
            return false;
        }

        if (!childViews.isEmpty()) {
            StoreScreenBaseView topView = childViews.get(0).view;
            if (topView != null && !(topView instanceof StoreWebView)) {
                return popChildView();
            }
        }

        if (!childViews.isEmpty()) {
            StoreScreenBaseView topView = childViews.get(0).view;
            // Nested stacks are popped without animation, as in popChildView.
            if (topView.canPop()) {
                topView.popChildView();
                return true;
            }
        }

        if (!childViews.isEmpty()) {
            ChildViewInfo info = childViews.get(0);
            if (!info.attached) {
                // 開き途中の状態なので false
                return false;
            }
            ViewGroup parent = info.parent;
            View view = info.view;
            // Here the record is dropped before the view is removed, the reverse of popChildView;
            // both happen before anything else reads the stack.
            childViews.remove(info);
            if (childViews.isEmpty()) {
                int h = this.getHeight();
                Animation downAnim = new TranslateAnimation(0, 0, 0, 0);
                // upAnim moves the child down by this view's height (with h = 1920, from 0 to
                // +1920 over 300 ms); downAnim covers zero distance and only runs on the parent
                // for the same time.
                Animation upAnim = new TranslateAnimation(0, 0, 0, h);
                // アニメーション時間設定
                downAnim.setDuration(300);
                upAnim.setDuration(300);

                // 子Viewは下方向へスライドして消える
                view.startAnimation(upAnim);
                // 親Viewは移動しない
                parent.startAnimation(downAnim);

                // Android's ViewGroup keeps drawing a removed child while its animation runs, so
                // removing it right away still lets the downward slide play.
                parent.removeView(view);
                parent.setVisibility(View.VISIBLE);
                showTopChildView(parent);
                setVisibility(View.VISIBLE);
            } else {
                // When other children remain there is no slide; the next one is simply shown
                // again.
                parent.removeView(view);
                // 子Viewリストの最初のViewが表示されるようにする
                childViews.get(0).view.setVisibility(View.VISIBLE);
            }
        }
        return true;
    }

    /**
     * 子Viewを取り外すことができる場合にtrueを返す。<br>
     * 以下のいずれかの場合にtrueを返す。<br>
     * - 最前面の子Viewが保持されている場合<br>
     * - 最前面の子Viewが保持されておらず、isTopChildClosingメソッドの戻り値がtrueの場合
     * @return 子Viewを取り除くことができる場合はtrue、そうでない場合はfalse
     */
    protected final boolean canPopTopChild() {
        // detached blocks pops once the view has left the window, even while children remain.
        return !detached && !childViews.isEmpty() && (isTopChildAttached() || isTopChildClosing());
    }

    /**
     * 最前面の子Viewが保持されている場合にtrueを返す
     * @return 子Viewが保持されている場合はtrue、そうでない場合はfalse
     */
    private boolean isTopChildAttached() {
        if (childViews.isEmpty()) {
            return false;
        }
        ChildViewInfo info = childViews.get(0);
        return info.attached;
    }

    /**
     * 最前面の子Viewが保持されておらず、かつその子View自身が子Viewを取り除ける場合にtrueを返す
     * @return 子Viewを取り除くことができる場合はtrue、そうでない場合はfalse
     */
    private boolean isTopChildClosing() {
        if (childViews.isEmpty()) {
            return false;
        }
        ChildViewInfo info = childViews.get(0);
        StoreScreenBaseView topView = info.view;
        return !info.attached && topView.canPop();
    }

    /**
     * 自身および子Viewの画像を開放する。
     */
    public final void releaseImages() {
        // Depth first: each child releases its own subtree before this view's image views are
        // released through ImageViewUtil.
        if (!childViews.isEmpty()) {
            Iterator<StoreScreenBaseView.ChildViewInfo> it = childViews.iterator();
            while (it.hasNext()) {
                ChildViewInfo child = it.next();
                StoreScreenBaseView childView = child.view;
                childView.releaseImages();
            }
        }
        ImageViewUtil.releaseImageViews(this);
    }

    @Override
    public void onAttachedToWindow() {
        // Posted callbacks check detached to skip UI work after the view leaves the window;
        // attaching again clears it.
        detached = false;
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        detached = true;
        super.onDetachedFromWindow();
    }

    @Override
    public void selectPage(int animationType) {
        super.selectPage(animationType);
        // The subclass pauses after the pager's own selection handling; resumeView is not called
        // here.
        pauseView();
    }

    @Override
    public final void deselectPage() {
        // Final so subclasses cannot skip it: deselecting destroys the screen before the pager's
        // own handling.
        destroyView();
        super.deselectPage();
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        // The records are cleared too, so none survives the removal of the views.
        childViews.clear();
    }

    /**
     * 最上位の親を返す
     * @return 最上位の親のStoreScreenBaseView、または、親がStoreScreenBaseViewではない場合null
     */
    private StoreScreenBaseView getParentScreenView() {
        // Climbs the parentGroup links to the outermost screen. If A holds B and B holds C, C asks
        // B and B asks A; A has no screen parent and returns null, so B returns A and C gets A. A
        // view that was never pushed has no parentGroup and gets null.
        ViewGroup parentGroup = this.parentGroup;
        if (parentGroup == null || parentGroup instanceof StoreScreenBaseView == false) {
            // 親がいない or StoreScreenBaseView以外のViewの上にある場合は、親はない
            return null;
        }
        StoreScreenBaseView parent = (StoreScreenBaseView) parentGroup;
        StoreScreenBaseView grandParent = parent.getParentScreenView();
        if (grandParent == null) {
            // 祖先がいない場合は、親を返す
            return parent;
        }
        // いる場合は、祖先を返す
        return grandParent;
    }

    /**
     * ネストしている自身および子Viewのうちの最前面にあるViewを返す。
     * @return 最前面にあるView
     */
    private StoreScreenBaseView getTopChildView() {
        StoreScreenBaseView ret = this;
        // Follows index 0 at each level and returns this when there are no children.
        while (!ret.childViews.isEmpty()) {
            ret = ret.childViews.get(0).view;
        }
        return ret;
    }

    /**
     * 最前面の子Viewに対してpauseView()メソッドを呼び出す
     */
    protected final void pauseTopChildView() {
        // Does nothing on an empty stack, and acts only on the direct top child, not on its
        // descendants; the resume and destroy helpers below work the same way.
        if (childViews.isEmpty()) {
            return;
        }
        childViews.get(0).view.pauseView();
    }

    /**
     * 最前面の子Viewに対してresumeView()メソッドを呼び出す
     */
    protected final void resumeTopChildView() {
        if (childViews.isEmpty()) {
            return;
        }
        childViews.get(0).view.resumeView();
    }

    /**
     * 最前面の子Viewに対してdestroyView()メソッドを呼び出す
     */
    protected final void destroyTopChildView() {
        if (childViews.isEmpty()) {
            return;
        }
        childViews.get(0).view.destroyView();
    }

    interface StoreScreenProgressWidgetInterface {
    }

    public void setTitlebarHeight(int titlebarHeight) {
        this.titlebarHeight = titlebarHeight;
    }

    public void setTitlebarState(Boolean visible) {
        titlebarVisible = visible;
    }

    /** スクロール状態の変化を通知するハンドラを設定する。 */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }


    /**
     * Tracks the titlebar offset between 0 (fully shown) and -titlebarHeight (fully hidden) over
     * successive touch scrolls, and hands each accepted step to computeScrollState.
     */
    public ControllableScrollView.ScrollListener scrollListener2 = new ControllableScrollView.ScrollListener() {
        int scrollState = 0; // -titlebarHeight:タイトルバーが非表示、 0:タイトルバーが表示
        // Delta of the last scroll that reached computeScrollState; used to ignore small
        // variations.
        int lastScrollDelta = 0;

        @Override
        public void onTouchScroll(int y1, int y2) {
            // The state is seeded from titlebarVisible on the first scroll only, and the shared
            // Boolean is unboxed here.
            if (!scrollStateInitialized) {
                scrollState = titlebarVisible ? 0 : -1 * titlebarHeight;
                scrollStateInitialized = true;
            }

            // A positive delta (y1 greater than y2) moves toward showing the bar, a negative one
            // toward hiding it.
            int scrollDelta = y1 - y2;
            if (scrollState == 0 && 0 < scrollDelta || scrollState == -1 * titlebarHeight && scrollDelta < 0)
                return; // すでにタイトルバーを出し切っている、または、すでにタイトルバーが隠されている
            // The delta must differ from the last accepted one by at least 10: last 5 and new 12
            // differ by 7 and are ignored, while last 5 and new 20 go on.
            if (-10 < lastScrollDelta - scrollDelta && lastScrollDelta - scrollDelta < 10)
                return; // 表示/非表示に足る動作量が無い

            // lastScrollDelta changes only when this point is reached, so ignored scrolls do not
            // move the threshold.
            int scrollState2 = computeScrollState(StoreScreenBaseView.this, scrollDelta, scrollState);
            lastScrollDelta = scrollDelta;
            scrollState = scrollState2;
        }

        @Override
        public void onScrollYChanged(int scrollY) {
        }
    };

    /** スクロール量から新しいスクロール状態を求め、変化があればハンドラに通知する
     * @param stt このクラスのインスタンス
     * @param scrollDelta スクロール量
     * @param scrollState 現在のスクロール状態
     * @return 新しいスクロール状態
     */
    private static int computeScrollState(StoreScreenBaseView stt, int scrollDelta, int scrollState) {
        // state starts as the fully hidden offset, and height is the positive bar height.
        int state = -stt.titlebarHeight;
        int height = -state;
        // Inputs 1 and 2 skip the step calculation: 1 yields 0, 2 yields -titlebarHeight, and both
        // post a message.
        if (scrollState == 1) {
            state = 0;
        } else if (scrollState != 2) {
            // Integer steps of 50 pixels of delta, each worth a fifth of the bar height: with
            // titlebarHeight 100, scrollDelta 120 and scrollState -100, 120/50 = 2 and 2*100/5 =
            // 40, so next = -60, which is in range and becomes the new state.
            int next = scrollDelta / 50 * height / 5 + scrollState;
            // Results above 0 become 0, and results below -height leave state at -height: with
            // delta -300 and state -100, next = -220, so state stays -100 and no message is sent.
            if (next > 0) {
                state = 0;
            } else if (next >= state) {
                state = next;
            }
            // An unchanged state returns without posting, so the handler sees only changes.
            if (scrollState == state) {
                return state;
            }
        }
        // msg.what carries the new offset, for example -60; nothing is sent when no handler is
        // set.
        Message msg = Message.obtain(); // 状態を通知する
        msg.what = state;
        if (stt.handler != null) stt.handler.sendMessage(msg);
        return state;
    }

    protected OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            return;
        }
    };

    /**
     * pauseView runs on page selection, destroyView on deselection and on a rejected push, and
     * resumeView through resumeTopChildView.
     */
    public abstract void pauseView();

    public abstract void resumeView();

    public abstract void destroyView();
}
