/*
 * Shows the devices registered to the account in a list, or a message when there are none,
 * together with a progress indicator. Once inflation finishes, onFinishInflate caches the status
 * text and progress views. Callers then pass a device list response to setDeviceList, which builds
 * the inner adapter, and can attach a click listener to the same list. The adapter fills each row
 * with the device model and a readable form of its creation time.
 */
package com.talbeza.android.sh_naruto.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.widget.CustomProgressBarLayout;
import com.talbeza.android.util.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AccountAuthDeviceListLayout extends LinearLayout {
    
    private CustomProgressBarLayout progressLayout;
    /**
     * Replaced with a new adapter on every non-empty setDeviceList call; null until then.
     */
    RegisteredDeviceListAdapter deviceAdapter;
    TextView statusText;

    public AccountAuthDeviceListLayout(Context context) {
        super(context);
    }

    public AccountAuthDeviceListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        // The cached views are used by setDeviceList and setProgressVisibility, so those must not
        // be called before inflation completes.
        statusText = (TextView)findViewById(R.id.unregist_device_text);
        progressLayout = (CustomProgressBarLayout)findViewById(R.id.unregist_device_progress);
    }
    
    public void setDeviceList(final AccountAuthConnection.ListDevicesResponseData data) {
        final ListView deviceListView = (ListView)findViewById(R.id.unregist_device_list);

        // An empty device list does not touch any earlier adapter and only hides the list;
        // INVISIBLE keeps its space in the layout.
        if(data.devices.size() > 0) {
            deviceAdapter = new RegisteredDeviceListAdapter(getContext(), data.devices);
            deviceListView.setAdapter(deviceAdapter);
            statusText.setText(R.string.signin_msg_ask_unregist_device);
        }else{
            deviceListView.setVisibility(INVISIBLE);
            statusText.setText(R.string.signin_msg_no_registered_device);
        }
    
    }

    public void setProgressVisibility(int visibility) {
        // Any value other than VISIBLE, including GONE, is mapped to INVISIBLE, so the progress
        // view always keeps its place in the layout.
        if(visibility == View.VISIBLE)
        {
            progressLayout.setVisibility(View.VISIBLE);
        } else {
            progressLayout.setVisibility(View.INVISIBLE);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        // Clicks are reported with the row position, which matches getItemId because the adapter
        // uses positions as ids.
        final ListView deviceListView = (ListView)findViewById(R.id.unregist_device_list);
        deviceListView.setOnItemClickListener(listener);
    }

    protected class RegisteredDeviceListAdapter extends BaseAdapter {
        final ArrayList<AccountAuthConnection.ListDevicesResponseData.RegisteredDevice> devices;
        private final LayoutInflater inflater;
        /**
         * Prefix placed before the formatted date in each row's lower text; read once from
         * resources when the adapter is built.
         */
        private final String dateLabel;

        public RegisteredDeviceListAdapter(Context context, ArrayList<AccountAuthConnection.ListDevicesResponseData.RegisteredDevice> _devices) {
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.devices = _devices;
            this.dateLabel = getResources().getString(R.string.signin_text_listitem_starting_date);
        }

        @Override
        public int getCount() {
            return this.devices.size();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row is reused as is; both text views are overwritten below, so no content
            // from an earlier position remains.
            if(view == null) {
                view = inflater.inflate(R.layout.accountauth_list_device_listitem, null);
            }
            AccountAuthConnection.ListDevicesResponseData.RegisteredDevice device = devices.get(position);
            TextView txtLabel0 = (TextView)view.findViewById(R.id.list_device_text_upper);
            if(txtLabel0 != null) {
                txtLabel0.setText(device.deviceModel);
            }
            TextView txtLabel1 = (TextView)view.findViewById(R.id.list_device_text_lower);
            if(txtLabel1 != null) {
                SimpleDateFormat isoFormat = DateUtils.getIsoDateFormat();
                SimpleDateFormat readableFormat = new SimpleDateFormat("yyy/MM/dd");
                Date dateAt;
                try {
                    // createdAt must match the ISO pattern from DateUtils; any mismatch drops to
                    // the catch block, which shows the literal text error instead of a date.
                    dateAt = isoFormat.parse(device.createdAt);
                    txtLabel1.setText(dateLabel + readableFormat.format(dateAt));
                } catch (ParseException e) {
                    e.printStackTrace();
                    txtLabel1.setText("error");
                }
            }
            return view;
        }


        @Override
        public Object getItem(int i) {
            return devices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Ids are just positions, so they do not stay tied to a device when the list changes.
            return i;
        }
    }


}
