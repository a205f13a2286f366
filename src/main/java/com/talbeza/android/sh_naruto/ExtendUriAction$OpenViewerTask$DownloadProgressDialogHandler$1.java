package com.talbeza.android.sh_naruto;

import android.content.DialogInterface;

import com.talbeza.android.sh_naruto.common.MGDialogManager;

/**
 * Opens the download progress dialog, creating it once and reusing it until it is dismissed.
 */
class ExtendUriAction$OpenViewerTask$DownloadProgressDialogHandler$1
    implements Runnable
{
    
    ExtendUriAction$OpenViewerTask$DownloadProgressDialogHandler$1(ExtendUriAction.OpenViewerTask.DownloadProgressDialogHandler handler)
    {
        this.handler = handler;
    }


    @Override
    public void run()
    {
        if (this.handler.progressDialog == null)
        {
            // Cancelling the dialog cancels the download identified by downloadId.
            this.handler.progressDialog = MGDialogManager.createCancelableProgressDialog(this.handler.openViewerTask.context, this.handler.openViewerTask.context.getString(R.string.end_function_prepare_downloading), true, new DialogInterface.OnCancelListener() {
                
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    handler.openViewerTask.extendUriAction.useExtInterface.cancel(handler.openViewerTask.downloadId, true);
                }
            });
            // Dismissal detaches the observer from both sources and clears the field, so the next
            // run builds a new dialog.
            this.handler.progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    handler.openViewerTask.extendUriAction.downloadManager.deleteObserver(handler.openViewerTask.observer);
                    handler.openViewerTask.extendUriAction.progressSource.deleteObserver(handler.openViewerTask.observer);
                    handler.progressDialog = null;
                }
            });
            // Style 1 is the horizontal bar. With a max of 100, progress values are percentages.
            this.handler.progressDialog.setProgressStyle(1);
            this.handler.progressDialog.setMax(100);
        }
        // Reset on every show because a reused dialog keeps its old value, and the progress
        // runnable only moves the bar forward.
        this.handler.progressDialog.setProgress(0);
        this.handler.progressDialog.show();
        // Observers are added on each show and removed on each dismiss, so the two stay paired.
        this.handler.openViewerTask.extendUriAction.downloadManager.addObserver(this.handler.openViewerTask.observer);
        this.handler.openViewerTask.extendUriAction.progressSource.addObserver(this.handler.openViewerTask.observer);
    }

    final ExtendUriAction.OpenViewerTask.DownloadProgressDialogHandler handler;
}
