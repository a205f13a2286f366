/*
 * A headless activity that passes a capture request to the camera app and reports back by
 * broadcast. onCreate turns the file path of the intent data into a FileProvider content URI and
 * starts the camera. The camera result, a missing path and a missing camera app each end in
 * sendResult, which broadcasts the result code to this package only and finishes.
 */
package com.talbeza.android.sh_naruto;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Takes a picture with the camera app into the file named by the intent data (file://path) and
 * broadcasts the result code in "WebViewWithFooter#CAPTURE_IMAGE_RESULT_CODE_EXTRA".
 */
public class CaptureImageActivity extends Activity {

    static final String ACTION_CAPTURE_IMAGE_RESULT = "com.talbeza.android.sh_naruto.CAPTURE_IMAGE_RESULT";
    private static final int REQUEST_CAPTURE = 1;

    public static IntentFilter createIntentFilter() {
        return new IntentFilter(ACTION_CAPTURE_IMAGE_RESULT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance already has its camera request running, so it waits for
        // onActivityResult instead of starting a second one.
        if (savedInstanceState != null) {
            return;
        }
        Uri data = getIntent().getData();
        if (data == null || data.getPath() == null) {
            sendResult(RESULT_CANCELED);
            return;
        }
        // A file:// URI may not leave the app from API 24 on, so the camera gets a content URI.
        Uri output = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(data.getPath()));
        // The content URI above uses the authority package name plus .fileprovider, which must
        // match a FileProvider declared for this package.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // Lets the camera app write the picture into the content URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivityForResult(intent, REQUEST_CAPTURE);
        } catch (ActivityNotFoundException e) {
            sendResult(RESULT_CANCELED);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAPTURE) {
            sendResult(resultCode);
        }
    }

    private void sendResult(int resultCode) {
        Intent result = new Intent(ACTION_CAPTURE_IMAGE_RESULT);
        // setPackage limits delivery to receivers inside this app.
        result.setPackage(getPackageName());
        result.putExtra("WebViewWithFooter#CAPTURE_IMAGE_RESULT_CODE_EXTRA", resultCode);
        sendBroadcast(result);
        finish();
    }
}
