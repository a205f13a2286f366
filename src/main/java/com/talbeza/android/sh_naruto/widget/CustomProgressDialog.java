/*
 * AlertDialog with a progress bar that accepts settings before its view exists. Each setter
 * applies to the bar when present and otherwise stores the value; onCreate inflates a layout and
 * replays those stored values. The layout is chosen by the public style field, so style must be
 * set before the dialog is created. The horizontal style uses the dialog's own message; any other
 * style writes to a TextView in its layout. setProgressValue alone gates on the started flag, true
 * between onStart and onStop, rather than on the bar.
 */
package com.talbeza.android.sh_naruto.widget;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGDialogManager;

public class CustomProgressDialog extends AlertDialog {
    
    public ProgressBar progressBar;
    /**
     * Holds a value set while the dialog was not started; onCreate applies it.
     */
    public int progress;
    public boolean indeterminate;
    private int max;
    private int secondaryProgress;
    /**
     * Sums increments made before creation, so two calls of 5 are replayed as one increment of 10.
     */
    private int progressIncrement;
    private int secondaryIncrement;
    private Drawable progressDrawable;
    private Drawable indeterminateDrawable;
    private CharSequence pendingMessage;
    private TextView messageView;
    private Handler handler;
    private boolean started = false;
    public int style = 0;
    
    public CustomProgressDialog(Context context) {
        super(context);
        MGDialogManager.registerDialogContext(this, context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Inflates with the dialog's themed context so the layout takes the dialog theme.
        Context themeContext = super.getContext();
        final LayoutInflater inflater = LayoutInflater.from(themeContext);

        View view;
        if(style == ProgressDialog.STYLE_HORIZONTAL){
            // Created only for the horizontal style, matching notifyHandler, which sends only in
            // that style; its handleMessage only calls super.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                }
            };

            view = inflater.inflate(R.layout.alert_dialog_progress, null);
            progressBar = (ProgressBar) view.findViewById(R.id.progress);
            setView(view);
        }
        else{
            view = inflater.inflate(R.layout.progress_dialog,null);
            progressBar = (ProgressBar) view.findViewById(R.id.progress);
            messageView = (TextView) view.findViewById(R.id.message);
            setView(view);
        }
        
        // Only positive stored values are replayed, so a stored 0 leaves the bar's own default.
        if (max > 0) {
            setMaxValue(max);
        }
        if (progress > 0) {
            progressBar.setProgress(progress);
        }
        if (secondaryProgress > 0) {
            this.setSecondaryProgress(secondaryProgress);
        }
        if (progressIncrement > 0) {
            this.incrementProgressBy(progressIncrement);
        }
        if (secondaryIncrement > 0) {
            this.incrementSecondaryProgressBy(secondaryIncrement);
        }
        if (progressDrawable != null) {
            this.setProgressDrawable(progressDrawable);
        }
        if (indeterminateDrawable != null) {
            this.setIndeterminateDrawable(indeterminateDrawable);
        }
        if (pendingMessage != null) {
            this.setMessage(pendingMessage);
        }

        // Always applied, using false unless setIndeterminateMode ran earlier.
        this.setIndeterminateMode(indeterminate);

        this.notifyHandler();
        // Called after setView so AlertDialog builds with the custom view.
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        started = false;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        started = true;
    }
    
    public final void setProgressValue(int value) {
        // A value set while not started is stored in progress, which only onCreate reads.
        if (started) {
            progressBar.setProgress(value);
            notifyHandler();
        } else {
            progress = value;
        }
    }

    public final void setMaxValue(int max) {
        // Before onCreate the bar is null, so the value is kept and replayed.
        if (progressBar != null) { 
            progressBar.setMax(max);
            notifyHandler();
        } else {
            this.max = max;
        }
    }
    
    private void setSecondaryProgress(int secondaryProgress) {
        if (progressBar != null) { 
            progressBar.setSecondaryProgress(secondaryProgress);
            notifyHandler();
        } else {
            this.secondaryProgress = secondaryProgress;
        }
    }
    
    private void incrementProgressBy(int diff) {
        if (progressBar != null) { 
            progressBar.incrementProgressBy(diff);
            notifyHandler();
        } else {
            // Accumulates rather than replaces until the bar exists.
            progressIncrement+= diff;
        }
    }

    private void incrementSecondaryProgressBy(int diff) {
        if (progressBar != null) { 
            progressBar.incrementSecondaryProgressBy(diff);
            notifyHandler();
        } else {
            secondaryIncrement+= diff;
        }
    }
    
    private void setProgressDrawable(Drawable d) {
        if (progressBar != null) { 
            progressBar.setProgressDrawable(d);
        } else {
            this.progressDrawable = d;
        }
    }
    
    private void setIndeterminateDrawable(Drawable d) {
        if (progressBar != null) { 
            progressBar.setIndeterminateDrawable(d);
        } else {
            this.indeterminateDrawable = d;
        }
    }
    
    public final void setIndeterminateMode(boolean indeterminate) {
        if (progressBar != null) { 
            progressBar.setIndeterminate(indeterminate);
        } else {
            this.indeterminate = indeterminate;
        }
    }

    @Override
    public void setMessage(CharSequence message) {
        if (progressBar != null) {
            // Horizontal dialogs use AlertDialog's message area; the other layout has its own
            // message TextView.
            if(style == ProgressDialog.STYLE_HORIZONTAL){
                super.setMessage(message);
            }
            else{
                messageView.setText(message);
            }
        } else {
            pendingMessage = message;
        }
    }
    
    private void notifyHandler(){
        // Only the horizontal style has a handler, so other styles skip sending.
        if(style == ProgressDialog.STYLE_HORIZONTAL){
            handler.sendEmptyMessage(0);
        }
    }
}
