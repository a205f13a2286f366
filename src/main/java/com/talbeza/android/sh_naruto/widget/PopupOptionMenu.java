/*
 * Vertical list that mirrors a Menu's visible items as inflated rows and reports choices to a
 * MenuActionListener. Each populate call rebuilds the rows and the map from row to item. The item
 * with id reader_rot_ctrl gets a visible checkbox that reports its clicks, checked when isRotation
 * is true. Clicks on that item's row are ignored, so it is reported only through the checkbox.
 * Other rows report through onClick.
 */
package com.talbeza.android.sh_naruto.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;

import java.util.HashMap;
import java.util.Map;

public class PopupOptionMenu extends LinearLayout implements View.OnClickListener {
    
    private final LayoutInflater inflater;
    /**
     * Lets onClick find the item for a clicked row; cleared and refilled on every populate.
     */
    private final Map<View, MenuItem> itemViews = new HashMap<View, MenuItem>();
    private MenuActionListener menuActionListener = null;
    
    public interface MenuActionListener {
        /**
         * メニューから項目が選択された際に呼ばれる。
         */
        boolean onItemSelected(MenuItem item);
    }

    public PopupOptionMenu(Context context) {
        super(context);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public PopupOptionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setMenuActionListener(MenuActionListener menuActionListener){
        this.menuActionListener = menuActionListener;
    }

    public final void populate(Menu menu, boolean isRotation) {
        removeAllViews();
        setOrientation(LinearLayout.VERTICAL);

        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        itemViews.clear();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Hidden items get no row, so rows follow the order of the visible items only.
            if (!item.isVisible()) continue;

            View optionItemView = inflater.inflate(R.layout.popup_option_menu_item, null);
            ((TextView) optionItemView.findViewById(R.id.option_menu_title)).setText(item.getTitle());

            // チェックボックス定義
            CheckBox checkBox = (CheckBox)optionItemView.findViewById(R.id.option_menu_check_box);
            if(item.getItemId() == R.id.reader_rot_ctrl){
                checkBox.setVisibility(VISIBLE);
                bindCheckBox(item, checkBox, isRotation);

            } else {
                checkBox.setVisibility(GONE);
            }

            optionItemView.setOnClickListener(this);

            addView(optionItemView,params);
            itemViews.put(optionItemView, item);
        }
    }

    private void bindCheckBox(final MenuItem menuItem, final CheckBox checkBox, boolean isRotation){
        // チェックボックスの操作をリスナーへ通知し、初期状態を設定する
        OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(menuActionListener != null){
                    // Reports on every checkbox click whatever its new checked state; the
                    // listener's return value is not used.
                    menuActionListener.onItemSelected(menuItem);
                }
            }
        };
        checkBox.setOnClickListener(onClickListener);

        // Only ever checks the box; a false isRotation leaves it in its state as inflated.
        if(isRotation){
            checkBox.setChecked(true);
        }

    }

    @Override
    public void onClick(View view) {
        // With no listener every row click is dropped.
        if(menuActionListener == null){
            return;
        }
        MenuItem item = itemViews.get(view);
        // The rotation row is reported through its checkbox instead, so its row click is ignored
        // here.
        if (item.getItemId() != R.id.reader_rot_ctrl){
             menuActionListener.onItemSelected(item);
        }
    }
}
