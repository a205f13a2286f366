/*
 * Supplies a list view with coin history entries held in an in-memory list that callers fill,
 * building one row per entry from an inflated or recycled layout. getView reuses rows through a
 * view holder kept on the row's tag, then fills in the event label, the formatted date and the
 * coin difference. The label comes from getMessageOnList, which picks a string resource by event
 * type and fills in the event's description or count. Negative differences are shown as they are
 * in light blue, and others in red with a leading plus.
 */
package com.talbeza.android.sh_naruto.preference;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.CoinHistory;
import com.talbeza.android.sh_naruto.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * コイン履歴リストのアダプタークラス
 */
public class PurchaseCoinHistoryAdapter extends BaseAdapter {

    /**
     * Caches the three text views of a row so that recycled rows skip findViewById.
     */
    static class CoinHistoryViewHolder {
        TextView eventName;
        TextView eventDate;
        TextView difference;
    }

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * The pattern comes from a string resource; SimpleDateFormat formats it in the default locale.
     */
    private final SimpleDateFormat dateFormat;
    /**
     * Filled from outside this class; the adapter only reads it, so its count and rows follow
     * whatever the list holds when the view asks.
     */
    final List<CoinHistory> history = new ArrayList<CoinHistory>(); // コインの履歴

    public PurchaseCoinHistoryAdapter(Context context) {
        super();
        this.context = context;
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dateFormat = new SimpleDateFormat(this.context.getString(R.string.purchase_coin_history_date_format_full));
    }

    @Override
    public int getCount() {
        return history.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions return null rather than throwing.
        if (position < 0 || position >= getCount()) {
            return null;
        }
        return history.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CoinHistoryViewHolder holder;
        if (convertView == null) {
            holder = new CoinHistoryViewHolder();
            // Inflated without a parent, so layout params on the row's root element are not
            // applied.
            convertView = inflater.inflate(R.layout.purchase_coin_history_listitem, null);
            holder.eventName = (TextView) convertView.findViewById(R.id.purchase_coin_history_event_name);
            holder.eventDate = (TextView) convertView.findViewById(R.id.purchase_coin_history_event_date);
            holder.difference = (TextView) convertView.findViewById(R.id.purchase_coin_history_dif);
            // The holder rides on the view's tag so the else branch can recover it.
            convertView.setTag(holder);
        } else {
            holder = (CoinHistoryViewHolder) convertView.getTag();
        }

        CoinHistory coinHistory = (CoinHistory) getItem(position);
        if (coinHistory == null) {
            Log.e("PUBLIS","PurchaseCoinHistoryAdapter::getView() coinHistory is null");
            // The row is returned as inflated or recycled, so a reused row keeps its earlier text.
            return convertView;
        }
        holder.eventName.setText(getMessageOnList(coinHistory));
        holder.eventDate.setText(dateFormat.format(coinHistory.getDate()));
        // Zero counts as non-negative and shows as +0 in red; negative values get their minus sign
        // from the number itself.
        if (coinHistory.toCoinInfo().getTotalCoins() < 0) {
            holder.difference.setText(StringUtils.formatInteger(coinHistory.toCoinInfo().getTotalCoins()));
            holder.difference.setTextColor(context.getResources().getColor(R.color.lightblue));
        } else {
            holder.difference.setText("+" + StringUtils.formatInteger(coinHistory.toCoinInfo().getTotalCoins()));
            holder.difference.setTextColor(context.getResources().getColor(R.color.red));
        }

        return convertView;
    }

    private String getMessageOnList(CoinHistory coinHistory) {
        if (coinHistory == null) {
            Log.e("PUBLIS", "PurchaseCoinHistoryAdapter::getMessageOnList() coinHistory is null");
            return "";
        }
        CoinHistory.HistoryEvent historyEvent = coinHistory.event;
        // A missing event or type yields an empty label.
        if (historyEvent == null || historyEvent.type == null) {
            Log.e("PUBLIS", "PurchaseCoinHistoryAdapter::getMessageOnList() historyEvent is null");
            return "";
        }

        String text = "";
        switch (historyEvent.type) {
            case ANSWER_ENQUETE:
                text = context.getString(R.string.coin_history_list_label_enquete);
                break;
            case APPLY_SUBSCRIPTION:
                // The subscription, reading and purchase labels take the event description as a
                // format argument.
                text = context.getString(R.string.coin_history_list_label_subscription_application, historyEvent.description);
                break;
            case RENEW_SUBSCRIPTION:
                text = context.getString(R.string.coin_history_list_label_subscription_continues, historyEvent.description);
                break;
            case CLICK_ADVERTISEMENT:
                text = context.getString(R.string.coin_history_list_label_advertisement);
                break;
            case COLLECT_COIN:
                text = context.getString(R.string.coin_history_list_label_confiscation);
                break;
            case CUSTOM_EVENT:
                // Custom events show the description text as it is, with no resource label.
                text = historyEvent.description;
                break;
            case FINISH_READING:
                text = context.getString(R.string.coin_history_list_label_view_bonus, historyEvent.description);
                break;
            case GET_TAKEOVER:
                text = context.getString(R.string.coin_history_list_label_get_takeover);
                break;
            case OVER_LIMIT:
                text = context.getString(R.string.coin_history_list_label_excess);
                break;
            case SEQUENCE_LOGIN:
                // The login label takes the event count as its argument.
                text = context.getString(R.string.coin_history_list_label_login, historyEvent.count);
                break;
            case PAY_PER_VIEW:
                text = context.getString(R.string.coin_history_list_label_view, historyEvent.description);
                break;
            case POST_TAKEOVER:
                text = context.getString(R.string.coin_history_list_label_post_takeover);
                break;
            case PRESENT_COIN:
                text = context.getString(R.string.coin_history_list_label_present);
                break;
            case PURCHASE_COIN:
                text = context.getString(R.string.coin_history_list_label_charged);
                break;
            case PURCHASE_CONTENT:
                text = context.getString(R.string.coin_history_list_label_purchase, historyEvent.description);
                break;
            case PURCHASE_RENTAL_RIGHT_OF_READING_CONTENT:
                text = context.getString(R.string.coin_history_list_label_purchase_rental_right_of_reading_content, historyEvent.description);
                break;
            case UNREGISTER:
                text = context.getString(R.string.coin_history_list_label_withdrawal);
                break;
            default:
                // Unknown types are logged and leave the label empty.
                Log.e("PUBLIS", "PurchaseCoinHistoryAdapter::getMessageOnList() HistoryType is incorrect");
                break;
        }
        return text;
    }

}
