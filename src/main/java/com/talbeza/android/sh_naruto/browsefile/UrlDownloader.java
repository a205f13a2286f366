/*
 * Thread that fetches one URL with HttpURLConnection and streams the body into a file in the save
 * folder. Results reach the caller through progressHandler as codes 1 (done, path in obj), 2
 * (percent in arg1) and 3 (error text), which UrlDownloaderDlg names complete, progress and error.
 * A second handler, eventHandler, receives internal events 0 and 2 and acts only when listener is
 * set, formatting the MD5 digest when computeMd5 is on.
 */
package com.talbeza.android.sh_naruto.browsefile;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.openintents.filemanager.util.FileUtils;

/**
 * 指定URLのファイルを、指定フォルダーへダウンロード保存する
 */
public class UrlDownloader extends Thread
{
    /**
     * Progress is reported in this many steps, each worth 100/10 = 10 percent.
     */
    final int progressSteps = 10; // in (ステップ数) %
    private String      url;
    private String      saveDir;
    private String      fileName;
    /**
     * False after construction; md5Digest is created in run only when this is true.
     */
    boolean             computeMd5;
    MessageDigest       md5Digest = null;
    private boolean     success = false;
    private String      errorMessage = "";

    public  DownloaderListener  listener;
    Handler                     eventHandler;

    /**
     * Starts at -1 so the first event 2 fires once bytesRead reaches 1 MiB, since 1048576 - (-1) >
     * 1048576.
     */
    private long     lastNotifiedBytes = -1;
    private long     bytesRead = 0;
    /**
     * -1 until a 200 response; stays -1 or 0 when the server sends no length, which leaves
     * progressStepBytes at -1 and disables progress.
     */
    private int      contentLength = -1;
    private int      progressStepBytes = -1;
    private int      lastProgress = -1;
    private Handler  progressHandler = null;

    private UrlDownloader(String url, String saveFolder, String fileName) {
        // new Handler() binds to the looper of the thread running the constructor, so these
        // messages are handled there, not on the download thread.
        eventHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (listener == null) {
                    // 通知先がない
                    return;
                }
                switch (msg.what) {
                case 0:
                    if (computeMd5) {
                        // MD5を16進文字列にする
                        byte[] digest = md5Digest.digest();
                        StringBuilder md5Hex = new StringBuilder();
                        for (int n = 0; n < digest.length; n++) {
                            String hex = Integer.toHexString(digest[n] & 0xff);
                            // Pads single-digit bytes: 0x0a gives "a", written as "0a", so the
                            // string has two characters per byte. digest() also resets md5Digest.
                            md5Hex.append(hex.length() == 1 ? "0" : "").append(hex);
                        }
                    }
                    break;
                case 2:
                    break;
                }
            }
        };
        this.url = url;
        saveDir = saveFolder;
        this.fileName = fileName;

        computeMd5 = false;
    }

    /**
     * The only non-private constructor passes an empty name, so run derives the name from the URL
     * path and reads the content length.
     */
    UrlDownloader(String url, String saveFolder, Handler handler) {
        this(url, saveFolder, "");
        progressHandler = handler;
    }

    @Override
    public void run() {
        byte[] buf = new byte[8192];
        int len = -1;

        if (computeMd5) {
            try {
                md5Digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                errorMessage = e.getMessage();
                e.printStackTrace();
                eventHandler.sendEmptyMessage(0);
            }
        }

        HttpURLConnection httpUrlConnection = null;
        InputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        try {
            URL dlUrl = new URL(url);
            httpUrlConnection = (HttpURLConnection)dlUrl.openConnection();
            if (httpUrlConnection != null) {
                // Only the connect phase is limited, to 10000 ms.
                httpUrlConnection.setConnectTimeout(10000);
                // UrlConnectionキャッシュを使わない。
                httpUrlConnection.setUseCaches(false);
                int response = httpUrlConnection.getResponseCode();
                if (response == HttpURLConnection.HTTP_OK) {
                    if (fileName != null && fileName.length() == 0) {
                        // ファイル名未指定の場合はURLのパスから取得する
                        fileName = FileUtils.getFileName(dlUrl.getPath());

                        //プログレスバー用
                        contentLength = httpUrlConnection.getContentLength();
                        if (contentLength > 0) {
                            // Example: 1000000 bytes gives a step of 100000; a body shorter than
                            // 10 bytes gives 0 and no progress messages.
                            progressStepBytes = contentLength/progressSteps;
                        }
                    }

                    inputStream = new BufferedInputStream(httpUrlConnection.getInputStream(), 8192);
                    // バイナリー読み込み
                    outputStream =
                            new BufferedOutputStream(new FileOutputStream(new File(saveDir, fileName)));
                    while ((len = inputStream.read(buf)) != -1) {
                        bytesRead += len;
                        outputStream.write(buf, 0, len);

                        if (computeMd5) {
                            md5Digest.update(buf, 0, len);
                        }
                        if (bytesRead - lastNotifiedBytes > 1024*1024) {
                            lastNotifiedBytes = bytesRead;

                            eventHandler.sendEmptyMessage(2);
                        }

                        //プログレスバー用
                        if (progressStepBytes > 0) {
                            // bytesRead is cast to int before dividing. After 250000 of 1000000
                            // bytes progress is 2, sent as 20; a message goes out only when the
                            // step changes, so values run 0 to 100 in tens.
                            int progress = (int)bytesRead/progressStepBytes;
                            if (lastProgress != progress) {
                                lastProgress =progress;
                                //外部通知
                                sendProgress(2, lastProgress *(100/progressSteps), null);
                            }
                        }
                    }
                    inputStream.close();
                    outputStream.close();
                    // ProgressDialogの解除と次のアクション実行用
                    success = true;
                    // obj joins folder and name with "/"; FolderActivity later browses to this
                    // path.
                    sendProgress(1, (success ? 1 : 0), String.format("%s/%s", saveDir, fileName));
                } else {
                    // A non-200 status is reported as error text carrying the code, and no output
                    // file is created.
                    sendProgress(3, -1, String.format("Error Code: %d", response));
                }
                httpUrlConnection.disconnect();
            }
            success = true;
            eventHandler.sendEmptyMessage(0);
        }
        catch (MalformedURLException e) {
            errorMessage = e.getMessage();
            e.printStackTrace();
            success = false;
            eventHandler.sendEmptyMessage(0);
            sendProgress(3, -1, e.getMessage());
        }
        catch (IOException e) {
            errorMessage = e.getMessage();
            e.printStackTrace();
            success = false;
            eventHandler.sendEmptyMessage(0);
            sendProgress(3, -1, e.getMessage());
        }
        finally {
            // Also runs on the exception paths, releasing whatever was opened before the failure.
            closeQuietly(inputStream);
            closeQuietly(outputStream);
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing when no handler was given.
     */
    private void sendProgress(int what, int arg1, Object payload) {
        if (progressHandler != null) {
            progressHandler.obtainMessage(what, arg1, -1, payload).sendToTarget();
        }
    }
}
