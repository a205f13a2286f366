/*
 * Item click handler for the sort menu: it selects the clicked position, turns search mode off,
 * shows the root view again and then notifies the activity through onShelfSwitched.
 */
package com.talbeza.android.sh_naruto.bookshelf;

import android.view.View;
import android.widget.AdapterView;

class ShelfActivity$7 implements AdapterView.OnItemClickListener {
    final ShelfActivity activity;

    ShelfActivity$7(ShelfActivity this$0) {
        this.activity = this$0;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
        this.activity.sortMenuView.selectItem(position);
        ShelfActivity.toggleSearchMode(this.activity, false);
        this.activity.setContentView(this.activity.rootView);
        ShelfActivity.onShelfSwitched(this.activity);
    }
}
