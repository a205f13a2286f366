/*
 * Plays one video full screen, taken either from a URL or from a local file that may first have to
 * be rebuilt from its encrypted ".enc" copy, and overlays timed subtitle text read from an
 * optional subtitle file. onCreate wires the player listeners. It then either sets the path at
 * once or hands decryption to a background task that sets the path when it succeeds. The handler
 * starts playback only while no task is pending, and it runs the self-rescheduling subtitle
 * refresh. finishWithResult is the exit used by the listeners, onPause and the exit control: it
 * stops playback and subtitles, deletes decrypted plaintext and returns a result code.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.viewer.common.ContentCheckUtil;
import com.talbeza.android.sh_naruto.viewer.common.ViewerUtil;
import com.talbeza.android.sh_naruto.widget.CustomProgressBarLayout;
import com.talbeza.android.util.WindowUtil;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MGVideoActivity extends CustomActivity {

    private String deviceId;
    private String oldDeviceId;            // 旧端末のデバイスID（無い場合はnull）
    private MGFileManager fileManager;
    private String fileName;
    private String subtitleFileName;
    private MGContentsManager contentsManager;
    private VideoView videoView;
    private CustomProgressBarLayout progressBarLayout;
    private MGVideoSubtitleController subtitleController;
    private TextView subtitleView;
    /**
     * Semi-transparent black drawn behind the subtitle text only while a line is shown;
     * transparentColor replaces it when the text is cleared, so no empty box stays on screen.
     */
    private static final int subtitleBackgroundColor = Color.argb(0xa0, 0, 0, 0);
    private static final int transparentColor = Color.argb(0, 0, 0, 0);

    /**
     * Non-null while background decryption is pending; the MSG_START_VIDEO handler ignores
     * messages until it is cleared, and onPause uses it to cancel instead of finishing at once.
     */
    private AsyncTask<Void, Void, Integer> checkTask = null;
    private ContentCheckUtil.ContentCheckUtilForViewer contentCheckUtil;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video);

        // ゲッター経由でFileManager,ContentsManager,端末のデバイスID,過去の端末のデバイスIDを取得する
        PBApplication application = (PBApplication) this.getApplication();
        fileManager = application.getFileManager();
        contentsManager = application.getContentsManager();
        deviceId = application.getDeviceId_2();
        oldDeviceId = application.getOldDeviceId();

        // 現在のコンテンツ情報が無い場合は終了する
        if (contentsManager.getCurrentContentsInfo() == null) {
        	// finish() is called directly because finishWithResult reads videoView and
        	// subtitleView, which are not looked up yet at this point.
        	finish();
        	return;
        }
        // コンテンツのチェックを実施するContentCheckUtilを生成
        contentCheckUtil = new ContentCheckUtil.ContentCheckUtilForViewer(this, fileManager, contentsManager, contentsManager.getCurrentContentsInfo().contentId);
        // コンテンツが削除された場合に必要な後処理を実施するリスナーを設定
        contentCheckUtil.listener = new ContentCheckUtil.ContentCheckUtilForViewer.ContentCheckUtilListener() {
            @Override
            public final void onContentDeleted() {
                // Result code 3 tells the caller the content was deleted.
                finishWithResult(3);
            }
        };

        WindowUtil.setFullscreen(getWindow(), true);

        videoView = (VideoView) this.findViewById(R.id.VideoView01);
        MediaController controller = new MediaController(this);
        videoView.setMediaController(controller);
        progressBarLayout = (CustomProgressBarLayout) findViewById(R.id.ProgressBar01);
        subtitleView = (TextView) this.findViewById(R.id.video_sub);
        subtitleController = new MGVideoSubtitleController();

        // 準備完了時の処理
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            // Both this callback and the decryption task request a start; removing any queued
            // start first keeps a single MSG_START_VIDEO pending, and the 200 ms delay restarts
            // each time.
            @Override
            public void onPrepared(MediaPlayer mp) {
                // 再生開始を少し遅延させる
                handler.removeMessages(MSG_START_VIDEO);
                handler.sendEmptyMessageDelayed(MSG_START_VIDEO, 200);
            }
        });

        // 再生終了時の処理
        final int playMode = getIntent().getIntExtra("playmode", 1); // 1.End 2.Loop
        // A playmode other than 1 or 2 matches neither branch below, so playback simply stops at
        // the end and the screen stays open.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // 再生位置が-1の場合は終了する
                if (mp.getCurrentPosition() == -1) {
                    finishWithResult(-1);
                    return;
                }

                if (VIDEO_END_MODE == playMode) {
                    finishWithResult(-1);
                } else if (VIDEO_LOOP_MODE == playMode) {
                    // Looping seeks back to zero; updateSubtitle sees the position drop below its
                    // last value and rescans its items from the first one.
                    mp.seekTo(0);
                    mp.start();
                }
            }
        });

        videoView.setKeepScreenOn(true); // 動画再生中に画面ダイムを抑制する。

        subtitleFileName = getIntent().getStringExtra("subtitle_fname");
        fileName = getIntent().getStringExtra("fname");
        if (fileName == null) {
            finishWithResult(-1);
            return;
        }
        // A URL is handed to the player as is, skipping integrity checks and decryption; any
        // subtitle file is still prepared by the block at the end.
        if (-1 != fileName.indexOf("://")) { // URLの直接指定
            videoView.setVideoURI(Uri.parse(fileName));
        } else {

            /*
             * 整合性チェックで不正な場合はファイルを削除し、
             * スレッドを生成して復号化処理を行う。
             */
            if (MGViewerUtil.deleteIfNotStored(fileName, fileManager)) {
                // deleteIfNotStored has just removed a file that failed its integrity check. The
                // name is then cut after its last dot, so "/data/c/movie.mp4" becomes
                // "/data/c/movie.", and this trimmed name is both the decryption target and the
                // playback path.
                fileName = fileName.substring(0, fileName.lastIndexOf(".") + 1);

                // Decryption runs off the main thread, subtitle first so its text is ready when
                // the video starts; the return after execute skips the synchronous subtitle block
                // below.
                checkTask = new AsyncTask<Void, Void, Integer>() {

                    // Reached after onPause cancels the task; the screen is finished instead of
                    // starting playback.
                    @Override
                    protected void onCancelled() {
                        // キャンセルされたらFinish
                        checkTask = null;
                        finishWithResult(-1);
                    }

                    @Override
                    protected Integer doInBackground(Void... params) {
                        // 字幕を先に復号化する
                        if (subtitleFileName != null) {
                            MGViewerUtil.decryptContent(subtitleFileName, fileManager, contentsManager, contentCheckUtil, deviceId, oldDeviceId);
                        }

                        return MGViewerUtil.decryptContent(fileName, fileManager, contentsManager, contentCheckUtil, deviceId, oldDeviceId);
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        // A verification failure leaves the screen open and checkTask set, so
                        // start messages stay ignored; any other failure finishes with -1. The
                        // subtitle's own decryption result is not checked: if its file is missing,
                        // loadSubtitles just leaves the item list empty.
                        if (MGViewerUtil.RESULT_OK != result || isCancelled()) {
                            if (MGViewerUtil.RESULT_VERIFY_FAILED != result) {
                                // 復号化失敗ならFinish
                                checkTask = null;
                                finishWithResult(-1);
                            }
                            return;
                        }

                        if (null != subtitleFileName) {
                            subtitleController.loadSubtitles(subtitleFileName);
                        }
                        // check完了になったので実際の処理へ
                        videoView.setVideoPath(fileName);
                        // Clearing checkTask lets the start message through; setting the path
                        // above also triggers onPrepared, whose removeMessages call collapses the
                        // two start requests into one.
                        checkTask = null;
                        // 再生開始を少し遅延させる
                        handler.removeMessages(MSG_START_VIDEO);
                        handler.sendEmptyMessageDelayed(MSG_START_VIDEO, 200);
                    }
                };
                checkTask.execute((Void) null);
                return;

            } else { // if ok
                videoView.setVideoPath(fileName);
            }
        }

        // Load subtitle
        if (subtitleFileName != null) {
            // This synchronous path runs on the main thread and is reached only when the video
            // needed no decryption or is a URL.
            int ret = MGViewerUtil.RESULT_OK;
            if (MGViewerUtil.deleteIfNotStored(subtitleFileName, fileManager)) {
                //復号化
                ret = MGViewerUtil.decryptContent(subtitleFileName, fileManager, contentsManager, contentCheckUtil, deviceId, oldDeviceId);
            }

            // 正常に準備できた場合は読み込む
            if (ret == MGViewerUtil.RESULT_OK) {
                subtitleController.loadSubtitles(subtitleFileName);
            }

            // 失敗していたらそのままFinish
            if (ret != MGViewerUtil.RESULT_OK && ret != MGViewerUtil.RESULT_VERIFY_FAILED) {
                // A verification failure instead keeps the screen open and plays without
                // subtitles.
                finishWithResult(-1);
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewerUtil.onResumeViewer(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        /*
         * チェック中にActivityが消えたら中止する
         */
        boolean stillStopping = false;
        // cancel(false) lets the running decryption finish, after which the task's onCancelled
        // calls finishWithResult, so the screen is not finished here. In every other case the
        // screen ends at once, so playback does not continue past a pause.
        if (checkTask != null && checkTask.getStatus() == AsyncTask.Status.RUNNING) {
            checkTask.cancel(false);
            stillStopping = true;
        }

        if (stillStopping) {
            ViewerUtil.onPauseViewer(this, false);
        } else {
            finishWithResult(-1);
            ViewerUtil.onPauseViewer(this, false);
        }
    }

    private static final int VIDEO_END_MODE = 1;
    private static final int VIDEO_LOOP_MODE = 2;

    private static final int MSG_START_VIDEO = 1;
    private static final int MSG_DISPLAY_SUBTITLE = 2;

    /**
     * Created on the main thread during construction, so its messages run there.
     * MSG_DISPLAY_SUBTITLE is sent only by updateSubtitle itself, forming a refresh chain that
     * finishWithResult breaks.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_VIDEO:
                    if (checkTask != null) {
                        return;
                    }

                    progressBarLayout.setVisibility(View.INVISIBLE);
                    videoView.start();
                    // The subtitle chain starts only when items exist, because updateSubtitle
                    // reads items.get(currentIndex) without a size check.
                    if (subtitleController.items.size() > 0) {
                        subtitleController.updateSubtitle();
                    }
                    break;
                case MSG_DISPLAY_SUBTITLE:
                    subtitleController.updateSubtitle();
                    break;
            }
        }
    };

    final void finishWithResult(int result) {
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }
        // Dropping the pending refresh breaks updateSubtitle's self-rescheduling chain.
        handler.removeMessages(MSG_DISPLAY_SUBTITLE);
        subtitleView.setVisibility(View.INVISIBLE);

        //  暗号ファイルが存在する場合は復号済みファイルを削除する．
        if (fileName != null) {
            // Plaintext is removed only when its ".enc" source still exists, so it can be
            // decrypted again next time.
            MGViewerUtil.deleteOriginalIfEncrypted(fileName);
        }
        if (subtitleFileName != null) {
            MGViewerUtil.deleteOriginalIfEncrypted(subtitleFileName);
        }

        setResult(result);
        finish();
    }

    /**
     * Holds the parsed subtitle items sorted by start time and a cursor over them that moves
     * forward with playback and resets after a backward jump.
     */
    class MGVideoSubtitleController {

        /**
         * currentIndex is the item last examined; lastPosition is the playback position seen on
         * the previous update.
         */
        private int currentIndex = 0;
        private int lastPosition = 0;
        final ArrayList<SubtitleItem> items = new ArrayList<SubtitleItem>();

        /**
         * Parses blocks made of a number line, a timing line and one or more text lines ended by a
         * blank line or end of file. Items are appended, and reading stops at the first incomplete
         * or malformed block, keeping the items already added.
         */
        public final void loadSubtitles(final String fileName) {
            String line[] = new String[3];

            try {
                FileReader fileReader = new FileReader(fileName);
                BufferedReader br = new BufferedReader(fileReader);
                while (true) {
                    // 番号・表示タイミング・最初の表示文字列の3行を読む
                    int lineNum;
                    // lineNum below 3 after this loop means end of file came before a full block
                    // header and first text line.
                    for (lineNum = 0; lineNum < 3; lineNum++) {
                        line[lineNum] = br.readLine();
                        if (line[lineNum] == null) {
                            break;
                        }
                    }

                    if (lineNum >= 3) {
                        // 表示文字列
                        String text = line[2];
                        // 空行までを同じタイミングで表示する
                        String subLine = br.readLine();
                        while (subLine != null && subLine.length() > 0 ) {
                            text += "\n" + subLine;
                            subLine = br.readLine();
                        }

                        try {
                            // 表示タイミング
                            String[] date = line[1].split("\\Q->\\E");
                            // The timing line is split at the literal "->": "00:00:01,000 ->
                            // 00:00:02,500" gives start 1000 and end 2500 after trimming.
                            int start = parseTime(date[0].trim());
                            int end = parseTime(date[1].trim());

                            // 追加
                            items.add(new SubtitleItem(start, end, text));

                            // 続きがあれば次のブロックへ
                            if (subLine != null) {
                                continue;
                            }
                        } catch(Exception e) {
                            // フォーマットが壊れていたら読み込みを終える
                            e.printStackTrace();
                        }
                    }
                    fileReader.close();
                    break;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // 時間順でソート
            Collections.sort(items, new Comparator<SubtitleItem>() {
                // Ascending start time; Collections.sort is stable, so equal starts keep their
                // file order.
                @Override
                public int compare(SubtitleItem lhs, SubtitleItem rhs) {
                    // 開始時刻で比較する
                    if (lhs.startTime == rhs.startTime) {
                        return 0;
                    } else if (lhs.startTime < rhs.startTime) {
                        return -1;
                    }

                    return 1;
                }
            });
        }

        /**
         * Splits on colons and the comma: "01:02:03,045" becomes 1*3600000 + 2*60000 + 3*1000 + 45
         * = 3723045 ms. Fewer than four fields or a non-number throws, which loadSubtitles
         * catches.
         */
        private int parseTime(String date) {
            String[] time = date.split(":|,");
            return Integer.parseInt(time[0]) * 60 * 60 * 1000
                     + Integer.parseInt(time[1]) * 60 * 1000
                     + Integer.parseInt(time[2]) * 1000
                     + Integer.parseInt(time[3]);
        }

        /**
         * Shows the item covering the current position or clears the text, then schedules itself
         * for the next change. With items A 1000-3000 and B 5000-7000: at 2000 A is shown and the
         * next call comes in 1000 ms; at 3500 the text is cleared and the next call comes in 1500
         * ms; at 500 it is cleared and the next call comes in 500 ms.
         */
        final public void updateSubtitle() {
            int nextTime = 1000;

            int currentPosition = videoView.getCurrentPosition();
            // A position earlier than last time means a backward seek or a loop restart, so the
            // search restarts from the first item.
            if (currentPosition < lastPosition) {
                currentIndex = 0;
            }
            SubtitleItem info = items.get(currentIndex);
            int gap = info.startTime - currentPosition;
            // Moves past items whose start has passed and stops at the current item once the next
            // one is still ahead. gap then holds the time until the current item ends, or until
            // the next starts if the current has already ended.
            while (gap < 0 && currentIndex < items.size() - 1) {
                SubtitleItem next = items.get(currentIndex + 1);
                gap = next.startTime - currentPosition;
                if (gap > 0) {
                    if (currentPosition < items.get(currentIndex).endTime) {
                        gap = items.get(currentIndex).endTime - currentPosition;
                    }
                }
                if (gap >= 0) {
                    break;
                } else {
                    info = items.get(++currentIndex);
                }
            }

            boolean isClear = false;
            // gap is still negative only when the cursor reached the last item and it has started;
            // it is shown until its end and cleared afterwards.
            if (gap < 0) {
                if (currentPosition < info.endTime) {
                    gap = info.endTime - currentPosition;
                } else {
                    isClear = true;
                }
            } else {
                // Otherwise the current item is shown only while the position lies within its
                // start and end, both inclusive.
                if (currentPosition < info.startTime || currentPosition > info.endTime) {
                    isClear = true;
                }
            }

            lastPosition = currentPosition;

            if (isClear) {
                subtitleView.setText("");
                subtitleView.setBackgroundColor(transparentColor);
            } else {
                subtitleView.setText(info.text);
                subtitleView.setBackgroundColor(subtitleBackgroundColor);
            }
            // A non-negative gap becomes the delay only while playing; when paused, or after the
            // last item, the check repeats every second.
            if (gap >= 0 && videoView.isPlaying()) {
                nextTime = gap;
            }

            handler.sendEmptyMessageDelayed(MSG_DISPLAY_SUBTITLE, nextTime);
        }

        class SubtitleItem {
            SubtitleItem(int start, int end, String text) {
                this.startTime = start;
                this.endTime = end;
                this.text = text;
            }
            int startTime;
            int endTime;
            String text;
        }
    }
}
