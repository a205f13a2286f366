package com.talbeza.android.sh_naruto.store;

class ContentsDetailView$ContentsDetail$14 implements Runnable {
    final ContentsDetailView.ContentsDetail detail;

    ContentsDetailView$ContentsDetail$14(ContentsDetailView.ContentsDetail detail) {
        this.detail = detail;
    }

    /**
     * When run, calls access$10200 with the detail's parent view.
     */
    @Override
    public void run() {
        ContentsDetailView.access$10200(detail.parentView);
    }
}
