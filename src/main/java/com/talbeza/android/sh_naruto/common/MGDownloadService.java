/*
 * Downloads titles one at a time on a single worker thread, each title into its own directory, and
 * reports each file and the title's result to the caller's IMGDownloadManager. Every file is
 * fetched in order; a .jar file is unpacked where it lands, and any other file gets a key file
 * saved next to it. The jobs map holds queued and running titles, and its monitor also guards
 * failed, which records titles that ended in an error other than cancellation. Cancelling only
 * raises a job's volatile flag. The worker checks that flag before each file and after each
 * transfer, and the download call checks it during a transfer. On API 26 and above, onStartCommand
 * must run so the service goes to the foreground.
 */
package com.talbeza.android.sh_naruto.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.talbeza.android.sh_naruto.IMGDownloadManager;
import com.talbeza.android.sh_naruto.IMGDownloadService;
import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.util.CompressUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The service that downloads the files of a title, one title at a time, for
 * MGDownloadServiceManager (which binds it through IMGDownloadService). The manager hears back
 * through IMGDownloadManager: pauseDownload when a file starts, startDownload when a file is
 * stored, cancelDownload with the progress in percent, and enqueueDownload with the result of the
 * title (0 done, -11 cancelled, else the error code).
 */
public class MGDownloadService extends Service {
    private static final String CHANNEL_ID = "download";
    private static final int NOTIFICATION_ID = 1;

    /** One title to download. */
    private final class Job implements Runnable {
        final String urlPrefix;
        final String contentId;
        final String title;
        final List<String> files;
        final IMGDownloadManager callback;
        /**
         * Written by binder threads through cancel and by onDestroy, and read on the worker
         * thread; volatile makes the write visible there without a lock.
         */
        volatile boolean cancelled = false;

        Job(String urlPrefix, String contentId, String title, List<String> files, IMGDownloadManager callback) {
            this.urlPrefix = urlPrefix;
            this.contentId = contentId;
            this.title = title;
            this.files = files;
            this.callback = callback;
        }

        @Override
        public void run() {
            int result = 0;
            String dir = directoryOf(contentId);
            new File(dir).mkdirs();
            // Lets downloadFile stop in the middle of a transfer once the flag is set.
            MGTaskManager.Cancellable cancellable = new MGTaskManager.Cancellable() {
                @Override
                public boolean checkCancelled() {
                    return cancelled;
                }
            };
            // The loop stops at the first nonzero result, so later files are skipped; an empty
            // list leaves result at 0.
            for (int i = 0; i < files.size() && result == 0; i++) {
                // A cancel that arrives between files ends the title with -11 before the next file
                // starts.
                if (cancelled) {
                    result = -11;
                    break;
                }
                String file = files.get(i);
                try {
                    callback.pauseDownload(contentId, i, file);
                    MGConnectionManager.MGResponse response = MGConnectionManager.downloadFile(urlPrefix, file, dir, null, null, cancellable, fileManager());
                    // A null response counts as error -1.
                    int code = response == null ? -1 : MGConnectionManager.errorStringToCode(response.errorCode);
                    // A cancel during the transfer wins over whatever error the aborted download
                    // returned.
                    if (cancelled) {
                        result = -11;
                    } else if (code != 0) {
                        result = code;
                    } else if (file.endsWith(".jar") && fileManager().unzipFile(dir + File.separatorChar + file, dir + File.separatorChar, null) != 0) {
                        // The archive of a title is unpacked where it was stored.
                        result = -1001;
                    } else if (!file.endsWith(".jar") && !fileManager().saveWithKey(dir + File.separatorChar + file)) {
                        // A file fetched alone gets its digest data file, as each file unpacked from an archive does.
                        result = -1001;
                    } else {
                        callback.startDownload(contentId, 0, i, file);
                        // Progress is an integer percent of files done; with 3 files it reports
                        // 33, 66, then 100, and the last file always gives 100.
                        callback.cancelDownload(contentId, (i + 1) * 100 / files.size());
                    }
                } catch (RemoteException e) {
                    // A failing callback also ends the title, with -1.
                    result = -1;
                } catch (IOException e) {
                    result = -1001;
                }
            }
            if (result != 0) {
                Log.e("PUBLIS", "MGDownloadService: download of " + contentId + " ended with " + result);
                // A cancelled title is not recorded as failed.
                if (result != -11) {
                    synchronized (jobs) {
                        failed.add(contentId);
                    }
                }
            }
            // The entry is removed before enqueueDownload, so isDownloading reads false and the
            // same title can be queued again from inside that callback instead of getting 5.
            synchronized (jobs) {
                jobs.remove(contentId);
            }
            try {
                // Called once for every job, whether it succeeded, failed or was cancelled.
                callback.enqueueDownload(contentId, result, title);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One thread, so titles run strictly in the order they were queued, which is also the key
     * order of jobs.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** Queued and running jobs by content id, in order. */
    private final Map<String, Job> jobs = new LinkedHashMap<String, Job>();
    /**
     * Each id appears at most once: enqueue removes it before creating the only job that could add
     * it again.
     */
    private final List<String> failed = new ArrayList<String>();

    private MGFileManager fileManager() {
        return ((PBApplication) getApplicationContext()).getFileManager();
    }

    /** The directory of a title: the licence directory when absolute, else its place in the storage, where readers look it up. */
    static String directoryOf(String directory) {
        // A path starting with the separator is used as it stands.
        return directory.startsWith(File.separator) ? directory : MGFileManager.getFilePathWithLookup(directory, false);
    }

    @SuppressWarnings("unchecked")
    private static List<String> fileNames(byte[] fileList) {
        List<String> names = new ArrayList<String>();
        if (fileList == null) {
            return names;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(CompressUtils.decompress(fileList)));
            try {
                for (MGContentsManager.MGDLFileItem item : (ArrayList<MGContentsManager.MGDLFileItem>) in.readObject()) {
                    names.add(item.fileName);
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e("PUBLIS", "MGDownloadService: bad file list " + e);
            return null;
        }
        return names;
    }

    /** 0 when queued; 5 when the title is queued already (taken, not rejected); 3 when the file list is unreadable. */
    private int enqueue(String urlPrefix, String contentId, String title, List<String> files, IMGDownloadManager callback) {
        if (files == null) {
            return 3;
        }
        // The check, the put and the submit share one lock, so two callers cannot both queue the
        // same id.
        synchronized (jobs) {
            if (jobs.containsKey(contentId)) {
                return 5;
            }
            // Queuing a title again clears its earlier failure.
            failed.remove(contentId);
            Job job = new Job(urlPrefix, contentId, title, files, callback);
            jobs.put(contentId, job);
            executor.execute(job);
        }
        return 0;
    }

    /**
     * Only sets the flag. A queued job stays in jobs until the worker reaches it; the check before
     * its first file then ends it with -11.
     */
    private boolean cancel(String contentId) {
        synchronized (jobs) {
            Job job = jobs.get(contentId);
            if (job == null) {
                return false;
            }
            job.cancelled = true;
            return true;
        }
    }

    private final IMGDownloadService.Stub binder = new IMGDownloadService.Stub() {
        @Override
        public int collectFailedUrls(IMGDownloadManager downloadManager, List urls) {
            synchronized (jobs) {
                urls.addAll(failed);
                return failed.size();
            }
        }

        @Override
        public int collectPendingUrls(IMGDownloadManager downloadManager, List<String> urls) {
            synchronized (jobs) {
                // Ids come in queue order, starting with the running title.
                urls.addAll(jobs.keySet());
                return jobs.size();
            }
        }

        @Override
        public boolean isDownloading(String cid) {
            synchronized (jobs) {
                return jobs.containsKey(cid);
            }
        }

        @Override
        public boolean isDownloadedTo(String cid, String targetPath) {
            // Only checks that the file exists under the title's directory; it is independent of
            // the jobs map.
            return new File(directoryOf(cid), targetPath).exists();
        }

        @Override
        public boolean cancelDownload(String cid) {
            return cancel(cid);
        }

        /** Cancels the title's download: 0 when one was running or queued, 1 otherwise. */
        @Override
        public int queueDownload(String cid, boolean notifyError) {
            return cancel(cid) ? 0 : 1;
        }

        /** Downloads the listed files (a compressed, serialized list of MGDLFileItem) of a title. */
        @Override
        public int saveImage(String urlPrefix, byte[] fileList, int runNum, String directory, String title, boolean watchAhead,
                             IMGDownloadManager downloadManager, boolean notifyError, int count, int reqType) {
            // directory serves as the content id, which is the key in jobs.
            return enqueue(urlPrefix, directory, title, fileNames(fileList), downloadManager);
        }

        /** Downloads the archive (jar) of a title, and the layer archive that its licence names. */
        @Override
        public int startDownload(String urlPrefix, String jarFileName, long jarFileSize, String directory, String title,
                                 boolean watchAhead, IMGDownloadManager downloadManager, boolean notifyError, int reqType) {
            List<String> files = new ArrayList<String>();
            files.add(jarFileName);
            MGContentsManager.MGLicense license = ((PBApplication) getApplicationContext()).getContentsManager()
                    .loadLicenseForId(directory, MGContentsManager.LoadLicenseSortMode.NONE);
            // The layer archive is added after the main archive, so it is fetched second.
            if (license != null && license.layerJarFileSize != 0L) {
                files.add(license.layerJarFileName);
            }
            return enqueue(urlPrefix, directory, title, files, downloadManager);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Below API 26 the service runs as an ordinary started service with no notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.MGV_DLSV_LABEL_CONTENTS),
                    NotificationManager.IMPORTANCE_LOW));
            Notification notification = new Notification.Builder(this, CHANNEL_ID)
                    .setContentTitle(getString(R.string.MGV_DLSV_LABEL_CONTENTS))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .build();
            startForeground(NOTIFICATION_ID, notification);
        }
        // The system does not restart the service after killing it, so queued titles are lost
        // along with the process.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // shutdown still runs queued jobs, but each now stops at its first check with -11, while
        // the running one stops through its Cancellable.
        synchronized (jobs) {
            for (Job job : jobs.values()) {
                job.cancelled = true;
            }
        }
        executor.shutdown();
        super.onDestroy();
    }
}
