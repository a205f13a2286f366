package com.talbeza.android.sh_naruto.store;

import android.view.View;

class ContentsDetailView$ContentsDetail$10 implements View.OnClickListener {
    final ContentsDetailView.ContentsDetail detail;

    ContentsDetailView$ContentsDetail$10(ContentsDetailView.ContentsDetail detail) {
        this.detail = detail;
    }

    /**
     * Empty handler: a click here has no effect.
     */
    @Override
    public void onClick(final View view) {
        // クリックされても何もしない
    }
}
