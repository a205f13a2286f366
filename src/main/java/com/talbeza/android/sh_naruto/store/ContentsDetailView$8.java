package com.talbeza.android.sh_naruto.store;

class ContentsDetailView$8
    implements   ContentsDetailView.OnBackButtonClickedListener {

    ContentsDetailView$8(ContentsDetailView view) {
        this.view = view;
    }

    @Override
    public final void onButtonClick() {
        // Removes an open sub view before closing the detail itself.
        if (view.hasSubView())
            view.removeSubView();
        view.closeDetail();
    }

    final ContentsDetailView view;
}
