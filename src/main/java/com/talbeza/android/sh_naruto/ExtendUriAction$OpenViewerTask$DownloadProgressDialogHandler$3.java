package com.talbeza.android.sh_naruto;

class ExtendUriAction$OpenViewerTask$DownloadProgressDialogHandler$3
    implements Runnable
{
    
    ExtendUriAction$OpenViewerTask$DownloadProgressDialogHandler$3(ExtendUriAction.OpenViewerTask.DownloadProgressDialogHandler handler, int progress)
    {
        this.handler = handler;
        this.progress = progress;
    }


    @Override
    public void run()
    {
        // Updates only a visible dialog and only upward. Equal or smaller values are dropped, so
        // late updates cannot move the bar back.
        if (this.handler.progressDialog != null&&  this.handler.progressDialog.isShowing() && this.handler.progressDialog.getProgress() < this.progress)
        {
            this.handler.progressDialog.setProgress(this.progress);
        }
    }

    final ExtendUriAction.OpenViewerTask.DownloadProgressDialogHandler handler;
    final int progress;
}
