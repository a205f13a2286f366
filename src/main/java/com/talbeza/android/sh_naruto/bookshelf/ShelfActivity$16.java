/*
 * Item click handler for the function menu: when selectItem accepts the clicked position, the
 * activity reloads the shelf whose id ShelfUtils reports as current and shows the root view again.
 */
package com.talbeza.android.sh_naruto.bookshelf;

import android.view.View;
import android.widget.AdapterView;

class ShelfActivity$16 implements AdapterView.OnItemClickListener {
    final ShelfActivity activity;

    ShelfActivity$16(ShelfActivity this$0) {
        this.activity = this$0;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
        if (this.activity.functionMenuView.selectItem(position)) {
            this.activity.loadShelf(ShelfUtils.getCurrentShelfId());
            this.activity.setContentView(this.activity.rootView);
        }
    }
}
