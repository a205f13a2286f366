/*
 * Shows cached feed entries as a ticker of one-line TextViews that flip upward one after another.
 * When the item cache notifies its observer, entries are copied into a local list, each "article"
 * or "get_coin" entry is measured with a Paint and cut into pieces that fit the view's width, and
 * each piece becomes its own TextView. A zero-delay message to the inner Handler then swaps those
 * views in as children and starts flipping. Splitting needs a known width, so a rebuild attempted
 * before layout is retried from onSizeChanged. A tap maps the shown line back to its entry and
 * opens that entry's link; the shared lists are guarded by locking on the view itself.
 */
package com.talbeza.android.sh_naruto.news;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.talbeza.android.sh_naruto.BrowserStarter;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.main.ExtensionSchemeUtils;
import com.talbeza.android.util.ImageViewUtil;
import com.talbeza.android.util.ViewUtil;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * テロップ表示における表示構造と表示制御を担当するクラス. 
 */
public class RSSTextView extends ViewFlipper {

    /**
     * Holds one cached feed entry. views keeps the TextViews made from its title and body lines;
     * touch handling and syncDisplayedChild find the entry that owns the shown child by searching
     * these lists.
     */
    public static class RssItem {
        public String title = null;
        public String body = null;
        public String link = null;
        public String pubDate = null;
        public String extra = null;
        public String itemKey = null;
        public String category = null;
        public String titleLabel = null;
        /**
         * Filled by rebuildViews through countLines and then used as the array lengths passed to
         * splitLines.
         */
        private int titleLineCount = 0;
        private int bodyLineCount = 0;
        ArrayList<TextView> views;
        
        /**
         * Returns the text after the first ']'. For "[News]  hello" the split gives two parts, so
         * the leading spaces of " hello" are skipped and "hello" comes back. For three or more
         * parts, as in "[a] b]c", the later parts are joined again with ']' to give " b]c", and
         * here the leading spaces are kept. With no ']' there is one part and "" is returned;
         * "[a]" also gives one part because split drops trailing empty strings.
         */
        public static String extractAfterBracket(final String s) {
            String[] strings = s.split("\\]");
            if (strings.length <= 1) return "";
            if (strings.length == 2) {
                int i = 0;
                while (i < strings[1].length()) {
                    if (strings[1].charAt(i) == ' ') i++;
                    else break;
                }
                return strings[1].substring(i, strings[1].length());
            }
            StringBuilder stringBuilder = new StringBuilder(strings[1]);
            for (int i = 2; i < strings.length; i++) {
                stringBuilder.append("]");
                stringBuilder.append(strings[i]);
            }
            return stringBuilder.toString();
        }
        
        /**
         * Returns the trimmed text between the first two bracket characters of either kind. The
         * limit of 3 keeps trailing empty parts, so "[tag]" gives {"", "tag", ""} and returns
         * "tag", and "[tag] text" also returns "tag". Input with fewer than two bracket characters
         * gives fewer than three parts and returns "".
         */
        public static String extractBracketed(final String s) {
            String[] strings = s.split("[\\[\\]]", 3);
            if (strings.length == 3) return strings[1].trim();
            return "";
        }
    }

    /**
     * Created during field initialisation with no Looper argument, so its messages run on the
     * Looper of the thread that constructed the view. It receives the what-0 message that
     * rebuildViews posts.
     */
    private class RssTextViewHandler extends Handler {
        private final int initialWhat = 0;
        int pendingFlag = 0;

        @Override
        public void handleMessage(Message msg) {
            // Children are replaced only when at least one eligible entry exists. Otherwise the
            // current children, such as the failure text set by refresh, stay on screen.
            if (msg.what == initialWhat && countArticles() > 0) {
                // Flipping is stopped before all children are removed and is restarted only after
                // the new views and animations are in place.
                if (isFlipping()) stopFlipping();
                removeAllViews();
                // Locks the same monitor that rebuildViews holds while it refills views, so this
                // loop never sees a half-built list.
                synchronized (RSSTextView.this) {
                    for (TextView view : views) {
                        addView(view);
                    }
                }
                invalidate();
                initAnimations();
                startFlippingIfNeeded();

                // フォーカス制御
                setOnFocusChangeListener(new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // When focus returns, the display first moves back to the first line of
                        // the current entry and then flipping resumes. When focus is lost,
                        // flipping stops.
                        if (hasFocus && !isFlipping()) {
                            syncDisplayedChild();
                            startFlippingIfNeeded();
                        } else if (!hasFocus && isFlipping()) {
                            stopFlipping();
                        }
                    }
                });
            }
        }
    }

    /**
     * Snapshot of every cached entry, whatever its category. Each use filters it down to "article"
     * and "get_coin" entries.
     */
    private final ArrayList<RssItem> items = new ArrayList<RssItem>();
    /**
     * The update data is cast to Integer, so every notification from the cache must carry an
     * Integer event code.
     */
    private final Observer itemObserver = new Observer() {
        @Override
        public void update(final Observable obs, final Object data) {
            int event = (Integer)data;
            // 未更新(304)の場合は、項目が空のときのみテロップを更新する
            synchronized (RSSTextView.this) {
                if (items.size() == 0 || 304 != event) {
                    setItems(RSSItemCache.getAllItems());
                }
            }
            // Runs after every cache update, whether or not the ticker was refreshed, so the
            // newest notification dialog can appear.
            notification.showNotification(getContext(), null);
        }
    };

    /* メンバ変数 */
    private final Paint paint;
    private Context context;
    private int width = 0;
    /**
     * Set when a rebuild is attempted before the width is known. onSizeChanged checks it and
     * rebuilds once the size arrives.
     */
    private boolean pendingLayout = false;
    private boolean useExtInterface = false;
    private int displayIndex = 0;
    /**
     * All line views of all eligible entries, in display order. startFlippingIfNeeded flips only
     * when it holds more than one view.
     */
    private final ArrayList<TextView> views;
    private final float textSize;
    private final FrameLayout.LayoutParams layoutParams;
    private final ColorStateList textColors;
    /**
     * When set, a tap calls this listener instead of opening the link of the shown entry.
     */
    private View.OnClickListener clickListener = null;
    private int lastDisplayIndex = 0;
    private final RssNotification notification = new RssNotification();
    private final RssTextViewHandler handler = new RssTextViewHandler();

    // コンストラクタ
    public RSSTextView(Context context, final AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        // This TextView is built from the same attributes as the flipper. It becomes the first
        // child and serves as the template whose layout params and text colours every later line
        // view reuses.
        TextView textView = new TextView(context, attrs);
        textView.setId(View.NO_ID);
        textView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT));
        addView(textView);
        layoutParams = (FrameLayout.LayoutParams)textView.getLayoutParams();
        textColors = textView.getTextColors();
        // The observer is removed again in onDetachedFromWindow.
        RSSItemCache.addCacheObserver(itemObserver);

        // 文字をレイアウトするときに行数計算するために使用
        views = new ArrayList<TextView>();
        views.add(textView);
        // A fixed size of 16 replaces any size given in the attributes. The paint then takes the
        // resulting pixel size from the TextView, so its measurements match what the line views
        // draw.
        textSize = 16f;
        textView.setTextSize(textSize);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textView.getTextSize());
        // Before layout, getWidth returns 0. rebuildViews therefore reads the width again, or
        // waits for onSizeChanged.
        width = getWidth();
        initAnimations();
    }

    @Override
    public void onDetachedFromWindow() {
        // Stops flipping, unsubscribes from the cache, resets it, and empties every entry and list
        // this view holds, so the view keeps no state after it is detached.
        super.onDetachedFromWindow();
        stopFlipping();
        RSSItemCache.removeCacheObserver(itemObserver);

        RSSItemCache.reset();
        for (RssItem item : items) {
            item.title = null;
            item.body = null;
            item.link = null;
            item.pubDate = null;
            item.extra = null;
            item.itemKey = null;
            item.category = null;
            if (item.views != null) {
                item.views.clear();
                item.views = null;
            }
        }
        items.clear();
        views.clear();
        clickListener = null;
        ViewUtil.releaseView(this);
        ImageViewUtil.releaseImageViews(this);
        removeAllViews();
    }

    /**
     * Each call loads new in and out animations. The repeat settings are applied to the freshly
     * loaded objects.
     */
    private void initAnimations() {
        setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.push_up_in));
        setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.push_up_out));

        // アニメーションを繰り返す設定に変更
        getInAnimation().setRepeatMode(Animation.RESTART);
        getInAnimation().setRepeatCount(Animation.INFINITE);
        getOutAnimation().setRepeatMode(Animation.RESTART);
        getOutAnimation().setRepeatCount(Animation.INFINITE);
    }

    /**
     * Synchronized so that a tap or a handler pass never sees the list while it is only partly
     * replaced.
     */
    private synchronized void setItems(final ArrayList<RssItem> rssItems) {
        items.clear();
        items.addAll(rssItems);
        refresh();
    }

    private synchronized void refresh() {
        // With no entries, the first TextView child shows the failure string and no rebuild
        // happens, so the old line views and flipping are left as they are.
        if (items.isEmpty()) {
            TextView view = null;
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (child instanceof TextView) {
                    view = (TextView)child;
                    break;
                }
            }
            if (view != null) {
                view.setText(getContext().getResources().getString(R.string.news_terop_fail));
            }
            return;
        }
        // 受け取った配列をテーブルごとにレイアウトし直す
        RSSItemCache.splitItems();
        rebuildViews();
    }

    private synchronized void rebuildViews() {
        // The width comes from onSizeChanged or from getWidth. If it is still 0 the view has not
        // been laid out, so the rebuild is marked pending and skipped.
        if (width == 0) {
            width = getWidth();
            if (width == 0) {
                pendingLayout = true;
                return;
            }
        }
        pendingLayout = false;
        boolean first = true;
        for (RssItem item : items) {
            // The category is dereferenced here, so every cached entry needs a non-null category.
            if (!item.category.equals("article") && !item.category.equals("get_coin")) continue;
            // views is cleared only when the first eligible entry is reached. If there is none,
            // the previous line views are kept and the handler, whose count check fails, leaves
            // the children alone.
            if (first) {
                if (views.size() != 0) {
                    views.clear();
                }
                first = false;
            }
            // For example, with 450px available, a title measuring 900px gives 2 lines and so two
            // TextViews, one after the other.
            item.titleLineCount = countLines(item.title);
            item.bodyLineCount = countLines(item.body);

            ArrayList<TextView> newviews = new ArrayList<TextView>();
            String[] titles = splitLines(item.title, item.titleLineCount);
            String[] bodies = splitLines(item.body, item.bodyLineCount);
            for (String title : titles) newviews.add(createTextView(title));
            for (String body : bodies) newviews.add(createTextView(body));
            // A copy is kept on the entry so that a displayed view can later be traced back to the
            // entry that owns it.
            item.views = new ArrayList<TextView>(newviews);

            for (TextView view : item.views) views.add(view);
        }

        // 登録されたTextViewで再表示するようハンドラに通知
        handler.pendingFlag = 0;
        Message msg = new Message();
        msg.what = 0;
        // Any rebuild message still waiting is removed, so only the latest rebuild updates the
        // children. Even with a delay of 0, the swap happens on a later turn of the handler's
        // Looper.
        if (handler.hasMessages(0)) {
            handler.removeMessages(0);
        }
        handler.sendMessageDelayed(msg, 0);
    }

    /**
     * Fills each line greedily. A character is appended unless it is a newline, which is consumed
     * and ends the line. After each character, the width of the built text plus the next character
     * is measured, and the line ends once that exceeds the space available. For example, with
     * 100px and characters of 30px each, "abc" reaches 90px, the next character would make 120px,
     * so the line is "abc". The index carries over between lines, and the line count comes from
     * countLines.
     */
    private String[] splitLines(final String text, final int lineCount) {
        String[] result = new String[lineCount];
        float rest = getWidth() - getPaddingLeft() - getPaddingRight();
        int index = 0;

        for (int i = 0; i < lineCount; i++) {
            StringBuilder stringBuilder = new StringBuilder();
            for (float width = 0; width <= rest; width = paint.measureText(stringBuilder.toString())
                    + paint.measureText(text.charAt(index) + "")) {
                if (text.charAt(index) == '\n') {
                    index++;
                    break;
                }
                stringBuilder.append(text.charAt(index++));
                if (text.length() <= index) {
                    break;
                }
            }
            result[i] = stringBuilder.toString();
        }
        return result;
    }

    /**
     * Every line view shares the single template LayoutParams instance, its colours and its text
     * size, and is centred vertically.
     */
    private TextView createTextView(final String text) {
        TextView newView = new TextView(getContext());
        newView.setLayoutParams(layoutParams);
        newView.setText(text);
        newView.setTextColor(textColors);
        newView.setTextSize(textSize);
        newView.setGravity(Gravity.CENTER_VERTICAL);
        return newView;
    }

    /**
     * Lines = ceil(textWidth / (width - horizontal padding)), per '\n' segment. Example: width
     * 480, padding 30, text 900px gives 900/450, so 2 + 0 = 2 lines; 901px gives 2 + 1 = 3. An
     * empty segment counts as 1 line. Text without '\n' that measures 0 gives 0 lines, so no view
     * is made for it.
     */
    private int countLines(final String text) {
        float avail = this.width - getPaddingLeft() - getPaddingRight();
        if (text.indexOf("\n") != -1) {
            // split drops trailing empty strings, so newlines at the end of the text add no lines;
            // "a\n" counts only the "a" segment.
            String[] lines = text.split("\n");
            int count = 0;

            for (int i = 0; i < lines.length; i++) {
                float width = paint.measureText(lines[i]);
                int partialLine = 1;
                if (width != 0 && (width % avail) == 0) {
                    partialLine = 0;
                }
                count += (int)(width / avail) + partialLine;
            }

            return count;
        } else {
            float width = paint.measureText(text);
            if (width == 0) return 0;
            int partialLine = 1;
            if ((width % avail) == 0) {
                partialLine = 0;
            }
            return (int)(width / avail) + partialLine;
        }
    }

    /* override */
    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // Only ACTION_DOWN triggers an action, but every event is consumed because the method
        // always returns true.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // テロップViewクリック時の処理
            if (clickListener != null) {
                clickListener.onClick(this);
            } else {
                // 表示しているViewからitemLinkを取り出しintent発行
                TextView targetView = null;
                String itemLink = null;

                synchronized (this) {
                    if (items.size() == 0) return true;
                    // The child currently shown is compared with each entry's views using equals,
                    // which View inherits from Object, so the match is by identity.
                    targetView = (TextView)getChildAt(getDisplayedChild());

                    // 表示しているViewと一致するitemLinkを取得する
                    outerloop: for (RssItem item : items) {
                        if (!item.category.equals("article")
                                && !item.category.equals("get_coin")) continue;
                        if (item.views != null && item.views.size() != 0) {
                            for (TextView itemView : item.views) {
                                if (itemView.equals(targetView)) {
                                    itemLink = item.link;
                                    break outerloop;
                                }
                            }
                        }
                    }
                }

                if (itemLink != null) {
                    // When the extension interface is on and the link's scheme can be handled, the
                    // method returns with nothing opened. Otherwise the default browser is started
                    // with a useExtInterface flag of true.
                    if (this.useExtInterface
                            && ExtensionSchemeUtils.canHandleUri(context, itemLink)) {
                        return true;
                    } else {
                        Bundle param = new Bundle();
                        param.putBoolean("useExtInterface", true);
                        BrowserStarter.startDefaultBrowser(getContext(), itemLink, param);
                    }
                }
            }
        }

        return true;
    }

    @Override
    public void setOnClickListener(final OnClickListener listener) {
        // The listener is stored rather than passed to the superclass, so the view's own click
        // handling never fires; onTouchEvent calls it instead.
        clickListener = listener;
    }

    @Override
    public boolean dispatchTrackballEvent(final MotionEvent ev) {
        // Trackball moves with a non-zero raw X are consumed. Every other trackball event returns
        // false without reaching the superclass or the children.
        if (ev.getAction() == MotionEvent.ACTION_MOVE && Float.compare(0, ev.getRawX()) != 0) {
            return true;
        }
        return false;
    }

    @Override
    protected synchronized void onSizeChanged(
            final int w, final int h, final int oldw, final int oldh) {
        // The rebuild runs only if one is pending. Later size changes do not re-split lines that
        // have already been built.
        width = w;
        if (pendingLayout) rebuildViews();
    }

    @Override
    public synchronized void onWindowFocusChanged(final boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Resumes flipping only when there are entries to show.
        if (hasWindowFocus && !isFlipping() && !items.isEmpty()) {
            syncDisplayedChild();
            startFlippingIfNeeded();
        } else if (!hasWindowFocus && isFlipping()) {
            stopFlipping();
        }
    }

    /**
     * 表示中の TextView がいずれかの項目の TextView に含まれている場合、その項目の先頭の TextView を表示するように補正する。
     * 含まれていない場合は何もしない。
     */
    final synchronized void syncDisplayedChild() {
        if (items.isEmpty()) return;
        int index;
        int displayedChild = getDisplayedChild();
        TextView view = (TextView)getChildAt(displayedChild);
        outerloop: for (RssItem item : items) {
            if (!item.category.equals("article") && !item.category.equals("get_coin")) continue;
            if (item.views != null && item.views.size() != 0) {
                for (index = 0; index < item.views.size(); index++) {
                    if (item.views.get(index).equals(view)) {
                        if (index != 0) {
                            // displayedChild-indexに補正する
                            setDisplayedChild(displayedChild - index);
                            invalidate();
                        }
                        break outerloop;
                    }
                }
            }
        }
    }

    final void startFlippingIfNeeded() {
        // A single view is left still, since there is nothing to flip to.
        if(views.size() > 1) {
            startFlipping();
        }
    }

    /**
     * The handler uses this count to decide whether the children should be replaced.
     */
    private synchronized int countArticles() {
        int count = 0;
        for (RssItem item : items) {
            if (!item.category.equals("article") && !item.category.equals("get_coin")) continue;
            count++;
        }
        return count;
    }
}
