/*
 * Dialog where the user types a URL; the download button starts a UrlDownloader into saveFolder
 * and shows a progress dialog until downloadHandler gets the completion or error message. Both
 * outcomes close the progress dialog and this dialog and pass the result to listener. listener
 * must be set before a download finishes because the handler calls it without a null check.
 */
package com.talbeza.android.sh_naruto.browsefile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGDialogManager;

public class UrlDownloaderDlg extends Dialog implements View.OnClickListener{

    private EditText urlInput;
    private Button downloadButton;
    private UrlDownloader downloader;
    private Context context;
    private Resources resources;
    private ProgressDialog progressDialog;
    /**
     * Replaced by the constructor's path before any download can start.
     */
    private String saveFolder = "/sdcard";

    /**
     * Must match the what codes UrlDownloader sends: 1 with the saved path, 2 with a percent, 3
     * with error text.
     */
    private static final int MSG_DOWNLOAD_COMPLETE = 1;
    private static final int MSG_DOWNLOAD_PROGRESS = 2;
    private static final int MSG_DOWNLOAD_ERROR = 3;

    public DownloaderDlgListener listener;

    public UrlDownloaderDlg(Context context, String path)
    {
        super(context);
        saveFolder = path;
        this.context = context;
        this.context = context;
        resources = this.context.getResources();
        // Window setup and the layout are done in the constructor, so the views exist as soon as
        // the dialog object is created.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.url_downloader_dialog);
        urlInput = (EditText) findViewById(R.id.url_dl_address);
        downloadButton = (Button) findViewById(R.id.url_dl_btn);
        downloadButton.setOnClickListener(this);
        setCanceledOnTouchOutside(true);

        MGDialogManager.registerDialogContext(this, context);
    }

    @Override
    protected void onStop() {
        try{
            // progressDialog is null until the first download starts; that case is caught as
            // NullPointerException and logged.
            progressDialog.dismiss();
        }catch(NullPointerException e){
            Log.w("PUBLIS", "UrlDownloaderDlg:it's already dismissed !");
        }
    }

    private final Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg){
            switch(msg.what){
                case MSG_DOWNLOAD_COMPLETE:
                    progressDialog.dismiss();
                    // obj holds the path UrlDownloader built as folder/name.
                    listener.onDownloadResult(true, (String) msg.obj);
                    dismiss();
                    break;
                case MSG_DOWNLOAD_ERROR:
                    // The alert is a separate dialog on context, so it stays visible after this
                    // dialog is dismissed below.
                    AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setTitle(resources.getString(R.string.error))
                    .setMessage((String)msg.obj)
                    .setPositiveButton(resources.getString(R.string.browse_ok), new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog,int which) {
                            //何もしない
                        }
                    }).show();
                    MGDialogManager.registerDialogContext(alertDialog, context);

                    listener.onDownloadResult(false, (String) msg.obj);
                    progressDialog.dismiss();
                    dismiss();
                    break;
                case MSG_DOWNLOAD_PROGRESS:
                    // Progress percentages in arg1 arrive here but are not displayed.
                    break;
            }
        }
    };

    @Override
    public void onClick(View v){
        if( v == downloadButton){
            String address = urlInput.getText().toString();

            // An empty field does nothing.
            if(address.length()==0){
                return;
            }
            if(address.indexOf("http://")!=0 && address.indexOf("https://")!=0){
                address = "http://" + address;
            }

            progressDialog = ProgressDialog.show(context, "", resources.getString(R.string.folder_addr_downloading));
            // Each tap starts a new thread and a new progress dialog, replacing the downloader and
            // progressDialog fields.
            downloader = new UrlDownloader(address, saveFolder, downloadHandler);
            downloader.start();
        }
    }
}
