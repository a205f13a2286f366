package com.talbeza.android.sh_naruto.store;

import android.view.View;

class ContentsDetailView$ContentsDetail$6 implements View.OnClickListener {
    final ContentsDetailView.ContentsDetail detail;

    ContentsDetailView$ContentsDetail$6(ContentsDetailView.ContentsDetail detail) {
        this.detail = detail;
    }

    @Override
    public void onClick(View view) {
        // Toggles the expanded state by passing its inverse to access$8800.
        ContentsDetailView.ContentsDetail.access$8800(detail, !detail.expanded);
    }
}
