package com.talbeza.android.sh_naruto.mypage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.episode.DailyEpisodeSelectActivity;
import com.talbeza.android.sh_naruto.preference.SettingWebViewActivity;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** マイページ画面(もっと見るリスト)のGridView表示用Adapter */
public class MyPageGridViewAdapter extends ArrayAdapter<MyPageGridViewAdapter.MyPageGridViewItemData> {
    private LayoutInflater inflater;
    private Context context;
    /** 項目レイアウト */
    private int layoutRes;

    /**
     * コンストラクタ
     *
     * @param context           コンテキスト
     * @param myPageGridViewItemDataList リスト項目のデータリスト
     */
    public MyPageGridViewAdapter(Context context, List<MyPageGridViewItemData> myPageGridViewItemDataList) {
        // Resource id 0 is passed because getView inflates layoutRes itself.
        super(context, 0, myPageGridViewItemDataList);
        // Kept for getString and startActivity. When an item opens SettingWebViewActivity, it is
        // cast to Activity for the transition, so it must be an Activity then.
        this.context = context;
        // ViewをxmlからViewに変更するのに必要
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 項目のxmlレイアウトを使用
        layoutRes = R.layout.mypage_gridview_item;
    }

    /**
     * アダプターの各項目を表示する
     *
     * {@inheritDoc}
     *
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertViewが無ければ新しく作成
        ItemViewHolder holder;
        if (convertView == null) {
            // 新しく作成
            convertView = inflater.inflate(layoutRes, parent, false);
            holder = new ItemViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.item_text_view);
            holder.iconView = (ImageView) convertView.findViewById(R.id.item_icon_view);
            holder.badgeView = (TextView) convertView.findViewById(R.id.item_badge_view);
            holder.plusIconView = (ImageView) convertView.findViewById(R.id.item_plus_icon_view);
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }
        // 各Viewデータセット
        MyPageGridViewItemData item = getItem(position);
        holder.textView.setText(item.label);
        holder.iconView.setImageResource(item.iconResId);
        // Counts above 99 show "99" plus the plus icon; 150 shows "99+". Counts from 1 to 99 show
        // as they are. Zero and the default -1 hide the badge. Both views are set in every branch
        // because recycled views keep their last state.
        if (item.badgeCount > 99) {
            holder.badgeView.setText("99");
            holder.badgeView.setVisibility(View.VISIBLE);
            holder.plusIconView.setVisibility(View.VISIBLE);
        } else if (item.badgeCount > 0) {
            holder.badgeView.setText(String.valueOf(item.badgeCount));
            holder.badgeView.setVisibility(View.VISIBLE);
            holder.plusIconView.setVisibility(View.INVISIBLE);
        } else {
            holder.badgeView.setVisibility(View.INVISIBLE);
            holder.plusIconView.setVisibility(View.INVISIBLE);
        }
        // 項目テキストの長さ（文字数）が0なら項目自体を非表示にし、最小の高さを設定する
        if (holder.textView.length() == 0) {
            // An empty label hides the cell. The minimum height is applied as well.
            convertView.setVisibility(View.GONE);
            convertView.setMinimumHeight(context.getResources().getDimensionPixelSize(R.dimen.mypage_gridview_min_height));
        }

        return convertView;
    }

    /** マイページ画面(もっと見るリスト)のGridView項目 View*/
    class ItemViewHolder {
        TextView textView;
        ImageView iconView;
        TextView badgeView;
        ImageView plusIconView;
    }

    /**
     * マイページ画面表示用オブジェクトのデータモデル
     *
     */
    public static class MyPageGridViewItemData {
        /**
         * constructor
         * 未読数は表示しない
         *
         * @param type        項目種別
         * @param label       ラベルテキスト
         * @param targetClass 対象クラス
         * @param extras      extra情報
         * @param iconResId   アイコンリソースID
         */
        MyPageGridViewItemData(ItemType type, String label, Class<?> targetClass, Map<String, Object> extras, int iconResId) {
            this.type = type;
            this.iconResId = iconResId;
            // -1 marks no badge. getView shows a badge only for counts above 0.
            badgeCount = -1;
            this.label = label;
            this.targetClass = targetClass;
            this.extras = extras;
        }

        /** 項目種別 */
        ItemType type;

        /** リスト項目アイコンID */
        int iconResId;

        /** 未読数 */
        int badgeCount;

        /** リスト項目ラベルテキスト */
        String label;

        /** 対象クラス（Startするクラスの種別） */
        Class<?> targetClass;

        /** extra情報（各項目独自のmap状の情報） */
        Map<String, Object> extras;
    }

    /** MyPageGridViewItemDataの項目種別 */
    enum ItemType {
        /** 何もしない */
        NONE,
        /** アクティビティの起動 */
        START_ACTIVITY,
        /** 設定情報の初期化 */
        INITIALIZE_PREFERENCE,
        /** バージョン情報の表示 */
        SHOW_VERSION,
        /** 他の項目に対して分類用に使う（処理は特に何もしない） */
        CATEGORY,
    }

    /**
     * マイページアプリのグリッドビュー項目が選択された場合のリスナー
     */
    public class GridViewItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MyPageGridViewItemData itemData = (MyPageGridViewItemData) ((GridView) parent).getItemAtPosition(position);

            switch (itemData.type) {
                case START_ACTIVITY:
                    // アクティビティを起動する場合
                    Intent intent = new Intent();
                    Map<String, Object> extras = itemData.extras;

                    // With no target class, "data" must hold an Integer string resource id, and
                    // casting any other type throws ClassCastException. The id is used only when
                    // it is above 0, and the string is opened with ACTION_VIEW.
                    if (itemData.targetClass == null) {
                        // IntentでURLを開く
                        if (extras != null) {
                            Set<String> extrasKeySet = extras.keySet();
                            if (extrasKeySet.contains("data")) {
                                // extrasにURLが含まれている場合
                                int dataId = (Integer) extras.get("data");
                                if (dataId > 0) {
                                    String url = context.getString(dataId);
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(url));
                                }
                            }
                        }
                    } else {
                        // アクティビティクラス名が登録されている場合
                        intent.setClass(context, itemData.targetClass);

                        // Values of any type other than String, Integer, Boolean or FragmentKind
                        // are skipped.
                        if (extras != null) {
                            for (Map.Entry<String, Object> extra : extras.entrySet()) {
                                // Each String value is stored as an extra and also set as the
                                // intent data. With several String extras, the last one iterated
                                // ends up as the data.
                                if (extra.getValue() instanceof String) {
                                    // String型の値はURLとしてUriに設定し、useExtInterface指定を加える
                                    String url = (String) extra.getValue();
                                    intent.putExtra(extra.getKey(), url);
                                    intent.setData(Uri.parse(url));
                                    intent.putExtra("useExtInterface", true);
                                } else if (extra.getValue() instanceof Integer) {
                                    // Integer型の値はそのまま格納
                                    intent.putExtra(extra.getKey(), (Integer) extra.getValue());
                                } else if (extra.getValue() instanceof Boolean) {
                                    // Bool値はそのまま格納
                                    intent.putExtra(extra.getKey(), (Boolean) extra.getValue());
                                } else if (extra.getValue() instanceof DailyEpisodeSelectActivity.FragmentKind) {
                                    // 表示画面情報はそのまま格納する
                                    intent.putExtra(extra.getKey(), (DailyEpisodeSelectActivity.FragmentKind) extra.getValue());
                                }
                            }
                        }
                    }

                    // 画面へ遷移
                    context.startActivity(intent);

                    // SettingWebViewActivityに遷移する場合のみ、WebView用のアニメーションとする
                    if (null != intent.getComponent() && SettingWebViewActivity.class.getName().equals(intent.getComponent().getClassName())) {
                        ((Activity)context).overridePendingTransition(R.anim.webview_open_animation, R.anim.webview_stay_animation);
                    }
                    break;
                default:
                    // NONE, INITIALIZE_PREFERENCE, SHOW_VERSION and CATEGORY do nothing when
                    // clicked here.
                    break;
            }
        }
    }
}
