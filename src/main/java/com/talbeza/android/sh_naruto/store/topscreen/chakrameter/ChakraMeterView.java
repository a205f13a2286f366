/*
 * Shows a chakra meter with three parts: a 36-row RecyclerView strip scrolled to a row picked from
 * the Tokyo hour, a background gauge image picked from a coin count, and the hours left until
 * 15:00. Attaching starts a runnable that reposts itself on each whole second of uptime. Each run
 * puts Tokyo wall time into calendar, scrolls the strip and refreshes the hour text. When that
 * clock reads 15:00 it asks CoinManager for coin info, and extraCoins goes to setChakraMeterRight.
 * chakraLevel, written there, is read by the tick and by setChakraMeterLeft, where 7 or more pins
 * the strip to row 12 and shows the full text.
 */
package com.talbeza.android.sh_naruto.store.topscreen.chakrameter;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.CoinInfo;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ChakraMeterView extends RelativeLayout {

    public ChakraMeterView(Context context) {
        super(context);
        setupViews(context);
    }

    public ChakraMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(context);
    }

    public ChakraMeterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupViews(context);
    }

    private View rootView;
    private RecyclerView recyclerView;
    private TextView numberText;
    private LinearLayout textLayout;
    private LinearLayout backgroundLayout;
    private TextView timeText;
    private int selectedIndex = -1;

    /**
     * Last value given to setChakraMeterRight; 7 or more counts as a full meter in both the tick
     * and setChakraMeterLeft.
     */
    private int chakraLevel = -1;
    private Calendar calendar;
    LinearLayoutManager layoutManager;
    private Handler handler;
    private Runnable tickRunnable;
    private boolean detached = false;
    /**
     * Static, so one count is shared by every instance; setChakraMeterLeft puts it in front of the
     * gather text.
     */
    private static int chakraCount = 1;
    /**
     * Set when a coin request goes out at 15:00, so later ticks in that same minute send no more;
     * cleared by the first tick whose minute is above 0.
     */
    private boolean coinsRequested = false;

    private DateFormat tokyoFormat;
    private DateFormat parseFormat;
    private GregorianCalendar tokyoCalendar;
    private TimeZone tokyoZone;

    private void setupViews(Context context) {
        // レイアウトを設定
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true, inflate returns this layout itself, so rootView is this view and
        // the lookups search its inflated children.
        rootView = inflater.inflate(R.layout.chakra_meter_view, this, true);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rcv_chakra_metter);
        numberText = (TextView) rootView.findViewById(R.id.tv_number_chakra_metter);
        backgroundLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout);
        timeText = rootView.findViewById(R.id.tv_time_chakra_metter);
        textLayout = rootView.findViewById(R.id.ll_text_chakra);
        ChakraMeterAdapter adapter = new ChakraMeterAdapter();
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled (true);
        setChakraMeterLeft(0);
        setChakraMeterRight(0);
        // Passing 15 and 0 sends a coin request as soon as the view is built, whatever the real
        // time, and leaves coinsRequested set until a tick with a nonzero minute.
        updateCoinFetch(15, 0);
        // Must come before the first tick, which uses calendar and both formats; the constructors
        // always run it before any attach.
        initCalendar();
    }

    private void initCalendar() {
        if (calendar == null) {
            calendar = Calendar.getInstance();

            parseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            tokyoFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            tokyoZone = TimeZone.getTimeZone("Asia/Tokyo");
            tokyoFormat.setTimeZone(tokyoZone);
        }
    }

    /**
     * Gauge backgrounds for levels 0 to 7; setChakraMeterRight clamps any level of 7 or more to
     * the last entry.
     */
    private static final int[] CHAKRA_GAUGE_IMAGES = {
            R.drawable.top_chakragauge_0,
            R.drawable.top_chakragauge_1,
            R.drawable.top_chakragauge_2,
            R.drawable.top_chakragauge_3,
            R.drawable.top_chakragauge_4,
            R.drawable.top_chakragauge_5,
            R.drawable.top_chakragauge_6,
            R.drawable.top_chakragauge_7,
    };

    @Override
    protected void onAttachedToWindow() {
        detached = false;
        super.onAttachedToWindow();
        // Handler() binds to the looper of the calling thread, so ticks run on the thread that
        // attached the view.
        handler   = new Handler();
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                // detacheされているのに無駄にhandlerを呼ぶ必要はない
                if (detached) {
                    return;
                }
                // 東京時間の時刻を端末のタイムゾーンの時刻としてcalendarに設定
                try {
                    tokyoCalendar = new GregorianCalendar(tokyoZone);
                    // Example: at 06:00 UTC the Tokyo text is 15:00:00, and parsing that text in
                    // the device zone gives an instant whose local hour is 15.
                    String timeStr = tokyoFormat.format(tokyoCalendar.getTime());
                    Date date = parseFormat.parse(timeStr);
                    calendar.setTimeInMillis(date.getTime());

                } catch (ParseException e) {
                    // On a parse failure the device clock is used unshifted, so the hour fields
                    // are then in the device zone.
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    e.printStackTrace();
                }

                invalidate();
                long now = SystemClock.uptimeMillis();
                // Rounds up to the next whole second of uptime: now 12,345 gives 13,000 and now
                // 13,000 gives 14,000, so ticks stay on second boundaries.
                long next = now + (1000 - now % 1000);
                handler.postAtTime(tickRunnable, next);
                int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
                // The row steps every two hours and is 0 at 15:00: hour 15 gives 24/2 % 12 = 0, 16
                // also gives 0, 17 gives 1, 0 gives 4 and 14 gives 11.
                int index = (currentHour+9)/2 % 12;
                if (chakraLevel >= 7) {
                    index = 12;
                }
                updateCoinFetch(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                // Hours until 15:00, with 24 instead of 0 at the hour itself: hour 10 shows 5,
                // hour 15 shows 24, and hour 20 gives -5, shown as 19.
                int time = 15 - currentHour;
                if(time <= 0){
                    time += 24;
                }
                timeText.setText(String.valueOf(time));
                setChakraMeterLeft(index);
            }
        };
        // Runs once at once, so the view is filled at attach and the loop starts without waiting a
        // second.
        tickRunnable.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A run already posted that fires while this flag is set returns before touching the
        // handler, so the loop stops.
        detached = true;
        tickRunnable = null;
        handler = null;
    }

    /**
     * 15時ちょうどにコイン情報を取得し、チャクラメーターに反映する
     * @param hour 時
     * @param minute 分
     */
    private void updateCoinFetch(int hour, int minute) {
        // Sends at most one request per 15:00 minute; hour and minute are the Tokyo values from
        // calendar, or the fixed 15 and 0 from setupViews.
        if (hour == 15 && minute == 0 && !coinsRequested) {
            coinsRequested = true;
            //CoinManagerを用意する
            PBApplication application = ((PBApplication)getContext().getApplicationContext());
            CoinManager coinManager = application.getCoinManager();
            coinManager.getCoinInfo(new com.talbeza.android.sh_naruto.common.CoinManager.GetCoinInfoListener() {
                @Override
                public final void onGetCoinInfo(CoinManager.CoinManagerResponse coinManagerResponse, @Nullable CoinInfo coinInfo) {
                    // コイン情報の取得に成功した場合
                    if (coinInfo != null) {
                        setChakraMeterRight(coinInfo.extraCoins);
                    }
                }
            });
        } else if (minute > 0) {
            coinsRequested = false;
        }
    }

    /**
     * index is the adapter row to bring to the top. Nothing scrolls while
     * MGConnectionManager.isOffline() returns true.
     */
    public void setChakraMeterLeft(int index) {
        Context context = getContext();
        // Offline, the text row is hidden, the number text shows the error string and the strip
        // keeps its position.
        if (context != null && MGConnectionManager.isOffline()) {
            textLayout.setVisibility(View.GONE);
            numberText.setText(context.getString( R.string.error_chakra ));
        } else {
            textLayout.setVisibility(View.VISIBLE);
            String txt = chakraCount + getContext().getString(R.string.gather_chakre_meter);
            if (chakraLevel >= 7) {
                txt = getContext().getString(R.string.gather_chakre_meter_full);
                textLayout.setVisibility(View.GONE);
            } else {
                textLayout.setVisibility(View.VISIBLE);
            }
            numberText.setText(txt);
            // Row 0 uses a plain scroll; other rows use offset 0, which puts that row flush at the
            // top of the strip.
            if (index == 0) {
                recyclerView.scrollToPosition(0);
            } else {
                layoutManager.scrollToPositionWithOffset(index, 0);
            }
        }
    }

    /**
     * Stores index as chakraLevel and picks the gauge image; 7 or more also scrolls to row 12 and
     * uses image 7, so 3 shows gauge 3 and 10 shows gauge 7. index must not be negative, since it
     * indexes CHAKRA_GAUGE_IMAGES directly.
     */
    public void setChakraMeterRight(int index) {
        chakraLevel = index;
        if (chakraLevel >= 7) {
            recyclerView.scrollToPosition(12);
            index = 7;
        }
        backgroundLayout.setBackgroundResource(CHAKRA_GAUGE_IMAGES[index]);
    }

    class ChakraMeterAdapter extends RecyclerView.Adapter{
        protected class ViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;

            public ViewHolder(View v) {
                super(v);
                imageView = (ImageView) v.findViewById(R.id.img_chakra_meter);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chakra_meter, parent, false);
            RecyclerView.ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ViewHolder vh = (ViewHolder) holder;
            if(position < 12){
                vh.imageView.setBackgroundColor(getResources().getColor(R.color.bg_item_chakra_off));
                // Rows 0 to 11 are dim, their alpha rising with position: row 0 gets 0.2 and row 8
                // gets 1.0.
                vh.imageView.setAlpha((position+2)/10.f);
            }else{
                if(position >= 12 && position <= 13){
                    vh.imageView.setBackgroundResource(R.drawable.bg_item_chakra_meter_top);
                }else if (position == 14){
                    vh.imageView.setBackgroundResource(R.drawable.bg_item_chakra_meter_center);
                }else if (position == 15){
                    vh.imageView.setBackgroundResource(R.drawable.bg_item_chakra_meter_bottom);
                }else{
                    vh.imageView.setBackgroundColor(getResources().getColor(R.color.bg_item_chakra));
                }
                // Reset because a holder recycled from a dim row would keep its lower alpha.
                vh.imageView.setAlpha(1f);
            }
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getItemCount() {
            return 36;
        }
    }
}
