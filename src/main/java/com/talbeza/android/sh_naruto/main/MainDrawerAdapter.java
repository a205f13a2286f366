/*
 * Backs the drawer ListView with ItemInfo rows. START_ACTIVITY, INITIALIZE_PREFERENCE and
 * SHOW_VERSION map to view type 0, which uses the item layout. CATEGORY maps to view type 1, which
 * uses the heading layout. Any other type gives -1 and an error log. Only START_ACTIVITY and
 * INITIALIZE_PREFERENCE rows can be tapped. A SHOW_VERSION row adds the installed version name to
 * its title, and that name is read on first use and cached. Positions out of range, and items that
 * are not ItemInfo, are logged and treated as missing rather than throwing.
 */
package com.talbeza.android.sh_naruto.main;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;

import java.util.List;
import java.util.Map;

/**
 * ドロワーメニューのアダプター
 *
 */
class MainDrawerAdapter extends BaseAdapter {

    // アイテムに種別を持たせるための列挙型
    enum ItemType {
        NONE, // ※未定義用

        START_ACTIVITY,
        INITIALIZE_PREFERENCE,
        SHOW_VERSION,
        CATEGORY,
    }

    // アイテム部分のデータ
    static class ItemInfo {
        ItemType type;
        String title;
        /**
         * The adapter reads only type and title. targetClass and extras, filled by the menu
         * parser, are data for whoever handles a tap.
         */
        Class<?> targetClass;
        Map<String, Object> extras;
    }

    // ---------------- 以降フィールド ----------------

    private Context context;
    private LayoutInflater inflater;
    private List<ItemInfo> items;
    /**
     * Stays null until a SHOW_VERSION row is bound. After a failed lookup it stays null, and the
     * lookup is tried again on the next bind.
     */
    private String versionName;

    MainDrawerAdapter(Context context, List<ItemInfo> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    // ---------------- 以降メソッド ----------------

    // 表示種別の種類数
    @Override
    public int getViewTypeCount() {
        // Must cover exactly the values 0 and 1 that getItemViewType can return for valid items.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        ItemInfo itemInfo = getItemInfo(position);
        if (itemInfo == null || itemInfo.type == null) {
            Log.e("PUBLIS", "MainDrawerAdapter:convertItemInfoToViewType() invalid item info");
            // -1 equals Adapter.IGNORE_ITEM_VIEW_TYPE, so the list does not recycle such rows.
            return -1;
        }

        switch (itemInfo.type) {
            case START_ACTIVITY:
            case INITIALIZE_PREFERENCE:
            case SHOW_VERSION:
                return 0; // 項目アイテムの場合
            case CATEGORY:
                return 1; // カテゴリ用Viewの場合
            default:
                Log.e("PUBLIS", "MainDrawerAdapter:convertItemInfoToViewType() non supported item type : " + itemInfo.type);
                return -1;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // The list passes back only views of the same view type for reuse, so a recycled view
        // already has the right layout.
        if (view == null) { // convertViewが渡される時は使いまわす
            int viewType = getItemViewType(position);
            switch (viewType) {
                case 0: view = inflater.inflate(R.layout.main_drawer_list_item, null); break;
                case 1: view = inflater.inflate(R.layout.main_drawer_list_category, null); break;
                default:
                    view = null;
                    Log.e("PUBLIS", "MainDrawerAdapter:inflateView() non supported view type : " + viewType + " position : " + position);
                    break;
            }

        }
        if (view == null) {
            Log.e("PUBLIS", "MainDrawerAdapter:getView() fail to inflate view. position : " + position);
            return null;
        }

        ItemInfo itemInfo = getItemInfo(position);
        if (itemInfo == null || itemInfo.type == null) {
            Log.e("PUBLIS", "MainDrawerAdapter:getView() fail to get item type. position : " + position);
            return view; // 表示データが作れずとも表示自体はできるようにする
        }

        // Both row layouts must contain a TextView with id item_title.
        TextView titleView = (TextView) view.findViewById(R.id.item_title);
        if (titleView == null) {
            Log.e("PUBLIS", "MainDrawerAdapter:getView() titleView is null. position : " + position);
            return view; // 表示データが作れずとも表示自体はできるようにする
        }

        switch (itemInfo.type) {
            case SHOW_VERSION:
                if (versionName == null) {
                    versionName = getVersionName();
                }
                // For example, title Version with version name 1.2 gives Version 1.2. A missing
                // part becomes an empty string, and the separating space stays.
                titleView.setText(String.format("%s %s", (itemInfo.title != null) ? itemInfo.title : "",
                        (versionName != null) ? versionName : ""));
                break;
            default:
                titleView.setText(itemInfo.title);
                break;
        }

        return view;
    }

    // 項目をタップ可能化
    @Override
    public boolean isEnabled(int position) {
        ItemInfo itemInfo = getItemInfo(position);
        if (itemInfo == null || itemInfo.type == null) {
            Log.e("PUBLIS", "MainDrawerAdapter:isEnabled() fail to get item type. position : " + position);
            return false;
        }

        switch (itemInfo.type) {
            case START_ACTIVITY:
            case INITIALIZE_PREFERENCE:
                return true;
            default:
                return false;
        }
    }

    private ItemInfo getItemInfo(int position) {
        Object itemObj = getItem(position);
        // Null here covers positions out of range, which getItem already logs, and items that are
        // not ItemInfo.
        if (itemObj == null || !(itemObj instanceof ItemInfo)) {
            Log.e("PUBLIS", "MainDrawerAdapter:getItemInfo() fail to get item info. position : " + position);
            return null;
        }
        return (ItemInfo) itemObj;
    }

    private String getVersionName() {
        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        String versionName = null;
        try {
            // NameNotFoundException is logged and yields null, so the version row shows only its
            // title.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    // ---------------- 以降デフォルト実装 ----------------

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // A position out of range gives null instead of throwing.
        if (position < 0 || position >= getCount()) {
            Log.e("PUBLIS", "MainDrawerAdapter:getItem() invalid position : " + position);
            return null;
        }
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids are not stable across changes to the list.
        return position;
    }
}
