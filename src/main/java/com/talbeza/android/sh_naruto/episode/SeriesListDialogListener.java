/*
 * Dialog callback that asks its linked fragment to fetch the series list again on a positive
 * answer; cancelling counts as a negative answer.
 */
package com.talbeza.android.sh_naruto.episode;

import com.talbeza.android.sh_naruto.common.MGDialogManager;

class SeriesListDialogListener implements MGDialogManager.TwinBtnAlertDlgListenerWithCancel {
    /**
     * Must be set before the dialog reports a result, or onResult fails on a positive answer.
     */
    SeriesListFragment fragment;
    @Override
    public final void onResult(boolean positive) {
        if (positive) {
            fragment.fetchSeriesList();
        }
    }

    @Override
    public final void onCancel() {
        onResult(false);
    }
}
