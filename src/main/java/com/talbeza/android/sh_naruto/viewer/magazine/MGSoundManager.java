/*
 * Plays a page's sound item without blocking the UI thread. play records the current generation
 * and queues a job on a single background thread; the job checks the file, decrypts it into one
 * shared cache file (keeping the raw bytes when decryption yields null), and starts a MediaPlayer
 * only if no stop has happened since. stop and startPlayer share the player, the current item and
 * the generation counter under the object's lock. release stops playback and shuts the thread
 * down.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

import android.media.MediaPlayer;
import android.util.Log;

import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGNativeManager;
import com.talbeza.android.sh_naruto.viewer.common.ContentCheckUtil;
import com.talbeza.android.sh_naruto.viewer.common.ViewerUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Plays the sound items of the image viewer's pages. Each file is checked, decrypted to a cache
 * file off the UI thread, and played from startPosition; the sound setting can mute it.
 */
class MGSoundManager {
    final MGViewerActivity activity;
    private final ContentCheckUtil.ContentCheckUtilForViewer contentChecker;
    /**
     * A single thread runs the jobs in the order they were queued, so two plays never write the
     * shared cache file at the same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            // Priority 1 equals Thread.MIN_PRIORITY, so these threads yield to other work.
            thread.setPriority(1);
            return thread;
        }
    });
    private MediaPlayer player = null;
    MGSoundItem currentItem = null;
    /**
     * Each stop bumps this value, and a queued play whose captured value no longer matches is
     * dropped. It is volatile so that the unsynchronized read in play sees the latest value.
     */
    private volatile int generation = 0;

    MGSoundManager(MGViewerActivity activity) {
        this.activity = activity;
        this.contentChecker = new ContentCheckUtil.ContentCheckUtilForViewer(activity, activity.fileManager, activity.contentsManager, activity.contentId);
        this.contentChecker.listener = new ContentCheckUtil.ContentCheckUtilForViewer.ContentCheckUtilListener() {
            @Override
            public final void onContentDeleted() {
                // Finishes the activity once content is reported deleted, so the viewer does not stay open
                // on removed content.
                MGSoundManager.this.activity.finish();
            }
        };
    }

    final void play(final MGSoundItem item) {
        if (!ViewerUtil.isSoundEnabled()) {
            return;
        }
        // The value is captured on the caller's thread, so a stop before the job runs makes the
        // job stale. For example, play captures 3, stop raises the counter to 4, and the job then
        // returns without playing.
        final int gen = generation;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!contentChecker.checkContent(item.fileName)) {
                        return;
                    }
                    byte[] data = MGFileManager.readFileBytes(item.fileName);
                    byte[] plain = MGNativeManager.decryptContent(data);
                    File out = new File(activity.getCacheDir(), "mg_sound.tmp");
                    FileOutputStream stream = new FileOutputStream(out);
                    try {
                        stream.write(plain != null ? plain : data);
                    } finally {
                        stream.close();
                    }
                    // The check and the start share one lock, so a stop cannot slip in between
                    // them and be undone.
                    synchronized (MGSoundManager.this) {
                        if (gen != generation) {
                            return;
                        }
                        startPlayer(item, out.getAbsolutePath());
                    }
                } catch (IOException e) {
                    Log.e("PUBLIS", "MGSoundManager#play " + e.getMessage());
                }
            }
        });
    }

    private synchronized void startPlayer(MGSoundItem item, String path) throws IOException {
        // stop bumps the generation while it releases the old player. Restoring the saved value
        // keeps later queued plays of the same generation valid.
        int keep = generation;
        stop();
        generation = keep;
        player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        player.setVolume(item.volume, item.volume);
        player.seekTo(item.startPosition);
        player.start();
        currentItem = item;
    }

    final synchronized void stop() {
        generation++;
        if (player != null) {
            player.release();
            player = null;
        }
        currentItem = null;
    }

    /**
     * shutdownNow tries to interrupt the running job and drops any queued jobs; playback is
     * stopped before that.
     */
    final void release() {
        stop();
        executor.shutdownNow();
    }
}
