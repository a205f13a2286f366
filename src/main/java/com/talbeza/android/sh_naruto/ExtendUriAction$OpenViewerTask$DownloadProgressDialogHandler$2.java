package com.talbeza.android.sh_naruto;

/**
 * Closes the progress dialog. Its dismiss listener then removes the observers and clears the
 * field.
 */
class ExtendUriAction$OpenViewerTask$DownloadProgressDialogHandler$2
    implements Runnable
{
    
    ExtendUriAction$OpenViewerTask$DownloadProgressDialogHandler$2(ExtendUriAction.OpenViewerTask.DownloadProgressDialogHandler handler)
    {
        this.handler = handler;
    }


    @Override
    public void run()
    {
        // Null when the dialog was never shown or is already dismissed.
        if (this.handler.progressDialog != null)
        {
            this.handler.progressDialog.dismiss();
        }
    }

    final ExtendUriAction.OpenViewerTask.DownloadProgressDialogHandler handler;
}
