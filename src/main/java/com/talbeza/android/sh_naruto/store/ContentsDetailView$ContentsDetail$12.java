package com.talbeza.android.sh_naruto.store;

import android.view.View;

class ContentsDetailView$ContentsDetail$12 implements View.OnClickListener {
    final ContentsDetailView.ContentsDetail detail;

    ContentsDetailView$ContentsDetail$12(ContentsDetailView.ContentsDetail detail) {
        this.detail = detail;
    }

    /**
     * Forwards to closeListener; when no listener is set, the click does nothing.
     */
    @Override
    public void onClick(View view) {
        if (detail.closeListener != null)
            detail.closeListener.onButtonClick();
    }
}
