/*
 * Resolves relative file names against two swappable static lists of storage directories, then
 * does file work on the result: existence and size checks, keyed saving and checking of "_dat"
 * companion files, stream downloads with progress, extraction of jar, zip and gzip archives,
 * copying, moving and recursive deletion. A relative name maps to the first listed directory where
 * it exists, else to a writable directory under a default storage prefix, else to the first
 * directory; absolute names pass through unchanged. The primary and fallback lists are replaced
 * together under a write lock and scanned under a read lock. A fair two-permit semaphore, shared
 * by all instances, brackets most file-system calls, so at most two of those sections run at once.
 * Instance methods that use the key pair are synchronized, and unzipJarStream feeds each archive
 * entry through downloadFile and then saveWithKey.
 */
package com.talbeza.android.sh_naruto.common;

import android.content.Context;
import android.content.IntentFilter;
import android.text.format.Formatter;
import android.util.Log;

import com.talbeza.android.util.FileUtils;
import com.talbeza.android.util.MDUtils;
import com.google.common.base.Predicate;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MGFileManager {
    public static final String configDirSecondary = StorageConfig.dataDirPath;
    public static final String configDirPrimary = StorageConfig.packageDirSuffix;

    /**
     * Per-instance count of finished downloadStream calls, successful or failed; every third
     * increment triggers System.gc(), e.g. on the 3rd, 6th and 9th call.
     */
    private final AtomicInteger gcCounter = new AtomicInteger(0);

    /**
     * Primary directory list, read once at class load from StorageManager and replaced only as a
     * whole array by setStorageDirs; the volatile write makes a swapped array visible to readers
     * on other threads.
     */
    private static volatile String[] storageDirs = StorageManager.loadStorageDirs();
    /**
     * Fallback list, scanned when a caller passes true as the lookup flag, and the only source for
     * getAvailableSize and hasSpaceFor, which read its first element.
     */
    private static volatile String[] fallbackStorageDirs = StorageManager.loadFallbackStorageDirs();
    private final Context context;
    /**
     * Handed to MGContentsManager.addContentsInfo for each keyed info json entry in
     * unzipJarStream, so it must be assigned before a keyed extraction starts.
     */
    public volatile MGDatabaseManager databaseManager;
    private final StorageManager storageManager;
    /**
     * Main key; its bytes from String.getBytes() are passed to MDUtils both when saving and when
     * verifying a "_dat" file.
     */
    private final String key;
    /**
     * Optional second key, may be null; copyWithKey tries it only after verification with key has
     * failed.
     */
    private final String backupKey;
    /**
     * Static, so the two permits limit all instances together; fairness hands permits out in
     * arrival order, and the uninterruptible acquires mean a waiting thread cannot be interrupted
     * out of the queue.
     */
    private static final Semaphore ioSemaphore = new Semaphore(2, true);
    /**
     * Guards the pair storageDirs and fallbackStorageDirs: setStorageDirs writes both under the
     * write lock, while directory scans hold the read lock so many lookups can run side by side.
     */
    private static final ReadWriteLock storageLock = new ReentrantReadWriteLock();
    private static final Lock readLock = storageLock.readLock();
    private static final Lock writeLock = storageLock.writeLock();

    /**
     * Only builds the StorageManager; the storage directory lists are static and set apart from
     * any instance.
     */
    public MGFileManager(Context context, String key, String backupKey) {
        this.context = context;
        storageManager = new StorageManager(context);
        this.key = key;
        this.backupKey = backupKey;
    }

    public enum StorageUpdateResult {
        OK, ERROR, SETTING_REQUEST
    }

    /**
     * Holds a semaphore permit around the mount check, so this can block while two other guarded
     * file operations are running.
     */
    static boolean isFileUtilsReady() {
        ioSemaphore.acquireUninterruptibly();
        try {
            return FileUtils.isExternalStorageMounted();
        } finally {
            ioSemaphore.release();
        }
    }

    /**
     * Tries to create every primary directory before checking, so a true result can come from a
     * directory made by this very call.
     */
    public static boolean hasStorageDirectory() {
        readLock.lock();
        try {
            return ensureAnyStorageDir(storageDirs);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Returns StorageManager.updateStorage's result at once unless it is OK; only then are the
     * directories prepared, the temporary directory optionally cleaned, and the storage paths
     * refreshed under a permit.
     */
    public final StorageUpdateResult updateStorage(boolean deleteTmpFiles) {
        StorageUpdateResult result = storageManager.updateStorage();
        if (result != StorageUpdateResult.OK) {
            return result;
        }

        readLock.lock();
        try {
            if (!ensureAnyStorageDir(storageDirs)) {
                result = StorageUpdateResult.ERROR;
            }
        } finally {
            readLock.unlock();
        }

        // "tmp" is resolved against the fallback list because the flag is true, and is created
        // there if missing.
        if (!ensureResolvedPath("tmp", true)) {
            result = StorageUpdateResult.ERROR;
        }
        // A second "tmp" directory is ensured under SLIM.dataDirectory, where resolveFile places
        // relative names; the cleanup below works on this one.
        ensureDirectory(resolveFile("tmp").getAbsolutePath(), true);
        if (deleteTmpFiles) {
            // The regex must match the whole name, so "part_" is deleted while "part_1" and "part"
            // stay; subdirectories are searched as well.
            result = deleteMatchingInDir(resolveFile("tmp").getAbsolutePath(), new RegexMatcher(".*_"));
        }

        ioSemaphore.acquireUninterruptibly();
        try {
            StorageManager.refreshStoragePaths(context);
        } finally {
            ioSemaphore.release();
        }
        return result;
    }

    public static IntentFilter getStateIntentFilter() {
        return StorageManager.getUpdateResultFilter();
    }

    public static IntentFilter getMediaIntentFilter() {
        return StorageManager.getTargetChangedFilter();
    }

    /**
     * Stores both arrays by reference, with no copy and no emptiness check; several lookups index
     * element 0, so each array needs at least one entry.
     */
    public static void setStorageDirs(String[] primaryDirs, String[] fallbackDirs) {
        writeLock.lock();
        try {
            storageDirs = primaryDirs;
            fallbackStorageDirs = fallbackDirs;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Relative names are placed under SLIM.dataDirectory without consulting either storage list or
     * checking that the file exists.
     */
    public static String getFilePath(String fileName) {
        return resolveFile(fileName).getAbsolutePath();
    }

    /**
     * fallback chooses between the fallback and primary lists; resolveExistingFile sets the order
     * in which candidates are tried.
     */
    public static String getFilePathWithLookup(String fileName, boolean fallback) {
        return resolveExistingFile(fileName, fallback).getAbsolutePath();
    }

    private static File resolveFile(String fileName) {
        File file = new File(fileName);
        if (!file.isAbsolute()) {
            file = new File(SLIM.dataDirectory, fileName);
        }
        return file;
    }

    /**
     * Tries candidates in three rounds: the first directory that already holds the name, then the
     * first writable directory starting with a default storage path, then the first directory of
     * the list. For dirs {"/sd/app", "/int/app"}, a name present only in /int/app resolves there.
     * If the name is in neither, and only /int/app lies under a default path and is writable,
     * /int/app is chosen.
     */
    private static File resolveExistingFile(String fileName, boolean fallback) {
        String[] dirs = fallback ? fallbackStorageDirs : storageDirs;
        File resolved = new File(fileName);
        if (!resolved.isAbsolute()) {
            resolved = null;
            readLock.lock();
            try {
                for (String dir : dirs) {
                    File candidate = new File(dir, fileName);
                    if (candidate.exists()) {
                        resolved = candidate;
                        break;
                    }
                }
                if (resolved == null) {
                    // no existing file: prefer a writable directory on a primary storage
                    List<String> primaryPrefixes = java.util.Arrays.asList(StorageManager.getDefaultStoragePaths());
                    for (String dir2 : dirs) {
                        for (String prefix : primaryPrefixes) {
                            if (dir2.startsWith(prefix) && new File(dir2).canWrite()) {
                                resolved = new File(dir2, fileName);
                                break;
                            }
                        }
                        // The outer break is needed because the inner break only leaves the prefix
                        // loop.
                        if (resolved != null) {
                            break;
                        }
                    }
                    if (resolved == null) {
                        // Indexes element 0, so an empty list throws
                        // ArrayIndexOutOfBoundsException here.
                        resolved = new File(dirs[0], fileName);
                    }
                }
            } finally {
                readLock.unlock();
            }
        }
        return resolved;
    }

    /**
     * Like resolveExistingFile, but returns every candidate instead of the first one and always
     * scans the primary list. It returns all directories holding the name, or else every writable
     * directory under a default storage path, or else the first directory. An absolute name yields
     * a one-element array. deleteRecursively uses this to remove a relative name from every
     * storage directory at once.
     */
    private static File[] findFiles(String fileName) {
        List<File> files = new ArrayList<>();
        String[] dirs = storageDirs;

        File resolved = new File(fileName);
        if (resolved.isAbsolute()) {
            files.add(resolved);
        } else {
            readLock.lock();
            try {
                for (String dir : dirs) {
                    File file = new File(dir, fileName);
                    if (file.exists()) {
                        files.add(file);
                    }
                }
                if (files.size() > 0) {
                    File[] result = new File[files.size()];
                    return files.toArray(result);
                } else {
                    List<String> primaryPrefixes = java.util.Arrays.asList(StorageManager.getDefaultStoragePaths());
                    for (String dir2 : dirs) {
                        for (String prefix : primaryPrefixes) {
                            if (dir2.startsWith(prefix)) {
                                File dirFile = new File(dir2);
                                if (dirFile.canWrite()) {
                                    files.add(new File(dir2, fileName));
                                }
                            }
                        }
                    }
                    if (files.size() == 0) {
                        files.add(new File(dirs[0], fileName));
                    }
                    File[] result2 = new File[files.size()];
                    return files.toArray(result2);
                }
            } finally {
                readLock.unlock();
            }
        }
        File[] result3 = new File[files.size()];
        return files.toArray(result3);
    }

    /**
     * The boolean does double duty: it selects the fallback list for the lookup and also allows
     * mkdirs. So true means "create in fallback storage" and false means "only check in primary
     * storage".
     */
    public static boolean ensureResolvedPath(String path, boolean makeIfNotExist) {
        return ensureDirectory(resolveExistingFile(path, makeIfNotExist).getAbsolutePath(), makeIfNotExist);
    }

    /**
     * Works in two passes: the first attempts mkdirs on every non-null entry, the second returns
     * true at the first entry that now exists. Null entries are skipped in both passes, and an
     * all-null or empty array yields false.
     */
    private static boolean ensureAnyStorageDir(String[] dirs) {
        for (String dir : dirs) {
            if (dir != null) {
                ensureDirectory(dir, true);
            }
        }
        for (String dir2 : dirs) {
            if (dir2 != null && ensureDirectory(dir2, false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true whenever something exists at path, file or directory; mkdirs, which also
     * creates missing parents, runs only when the path is absent and makeIfNotExist is set.
     */
    public static boolean ensureDirectory(String path, boolean makeIfNotExist) {
        File file = new File(path);
        ioSemaphore.acquireUninterruptibly();
        try {
            if (!file.exists()) {
                return makeIfNotExist && file.mkdirs();
            }
            return true;
        } finally {
            ioSemaphore.release();
        }
    }

    /**
     * Null gives false without taking a permit; a relative path is checked at its primary-list
     * resolution, which is the first existing copy if there is one.
     */
    public static boolean existsFile(String path) {
        if (path == null) {
            return false;
        }
        File file = resolveExistingFile(path, false);
        ioSemaphore.acquireUninterruptibly();
        try {
            return file.exists();
        } finally {
            ioSemaphore.release();
        }
    }

    /**
     * Returns false when the upper-cased name ends with any entry of SLIM_CONFIG.movieExtensions,
     * so only upper-case entries can ever match; e.g. an entry ".MP4" would exclude both "a.mp4"
     * and "a.MP4". Callers treat excluded names as valid without any size or data-file check.
     */
    private static boolean isNotExcludedFile(String fileName) {
        String uStr = fileName.toUpperCase();
        for (String excluded : SLIM_CONFIG.movieExtensions) {
            if (uStr.endsWith(excluded)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The raw file is looked up in the primary list, while the "_dat" path passed to
     * MDUtils.saveWithChecksum comes from the fallback list. After that call runs under a permit,
     * copyWithKey checks the "_dat" file with the key pair and deletes it on failure. A
     * NoSuchAlgorithmException returns false before that check.
     */
    public final synchronized boolean saveWithKey(String filePath) throws IOException {
        String rawFilePath = getFilePathWithLookup(filePath, false);
        String dataFilePath = getDataFilePath(filePath, false);
        String tmpFilePath = getDataFilePath(filePath, true);
        ioSemaphore.acquireUninterruptibly();
        try {
            MDUtils.saveWithChecksum(rawFilePath, tmpFilePath, key.getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        } finally {
            ioSemaphore.release();
        }
        return copyWithKey(tmpFilePath, rawFilePath);
    }

    /**
     * Verifies the primary-list "_dat" file against the raw file through copyWithKey. A missing
     * data file returns false, and a data file that does not verify is deleted.
     */
    public final synchronized boolean restoreFile(String path) throws IOException {
        return copyWithKey(getDataFilePath(path, false), getFilePathWithLookup(path, false));
    }

    /**
     * Returns false when srcPath is missing. Otherwise MDUtils.verifyChecksum is tried with key
     * and, if that fails and backupKey is set, with backupKey. On failure, including
     * NoSuchAlgorithmException, srcPath and its "_dat" sibling are deleted.
     */
    private synchronized boolean copyWithKey(String srcPath, String destPath) throws IOException {
        boolean verified = false;
        if (!existsFile(srcPath)) {
            return false;
        }
        ioSemaphore.acquireUninterruptibly();
        try {
            // fall back to the backup key when the main key does not match
            boolean result = MDUtils.verifyChecksum(srcPath, destPath, this.key.getBytes());
            if (!result && this.backupKey != null) {
                verified = MDUtils.verifyChecksum(srcPath, destPath, this.backupKey.getBytes());
            } else {
                verified = result;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } finally {
            ioSemaphore.release();
        }
        // Once the failed data file is deleted, later isIntegrityValid or isFileValid calls find
        // it missing and report false.
        if (!verified) {
            deleteRecursively(srcPath);
        }
        return verified;
    }

    /**
     * hash is compared with the byte length from getFileSize, not with any digest. Order matters:
     * a missing raw file is invalid even when its name is excluded, while an excluded name skips
     * the "_dat" and size checks. E.g. a 4096-byte raw file with hash 4096 and a "_dat" file
     * present gives true.
     */
    final synchronized boolean isFileValid(String path, long hash) {
        boolean result;
        String filePath = getFilePathWithLookup(path, false);
        if (!existsFile(filePath)) {
            result = false;
        } else if (!isNotExcludedFile(path)) {
            result = true;
        } else if (!existsFile(getDataFilePath(path, false)) || hash != getFileSize(filePath)) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * When the raw file is gone, the stale "_dat" file is dropped and the result is false.
     * Otherwise an excluded name passes and a length other than hash fails. A matching file is
     * then either keyed again with saveWithKey or checked against its existing data file with
     * restoreFile, which gets the already resolved absolute path.
     */
    final synchronized boolean verifyOrRepair(String filePath, long hash, boolean makeDataFile) throws IOException {
        boolean result;
        String rawFilePath = getFilePathWithLookup(filePath, false);
        if (!existsFile(rawFilePath)) {
            deleteRecursively(getDataFilePath(filePath, false));
            result = false;
        } else if (!isNotExcludedFile(rawFilePath)) {
            result = true;
        } else if (hash != getFileSize(rawFilePath)) {
            result = false;
        } else if (makeDataFile) {
            result = saveWithKey(filePath);
        } else {
            result = restoreFile(rawFilePath);
        }
        return result;
    }

    /**
     * Checks presence and length only, not content: both files must exist and the "_dat" file's
     * length must equal MDUtils.getMd5Length(). The -1 that getFileSize returns for a missing file
     * never matches that length.
     */
    public final synchronized boolean isIntegrityValid(String rawFilePath) {
        String filePath = getFilePathWithLookup(rawFilePath, false);
        String dataFilePath = getDataFilePath(rawFilePath, false);
        int md5Size = MDUtils.getMd5Length();
        return existsFile(filePath) && existsFile(dataFilePath) && ((long) md5Size) == getFileSize(dataFilePath);
    }

    /**
     * The flag picks the fallback list, not directory creation; e.g. "a/b.bin" becomes a lookup of
     * "a/b.bin_dat".
     */
    private static String getDataFilePath(String rawFilePath, boolean mkdirs) {
        return getFilePathWithLookup(toDataFileName(rawFilePath), mkdirs);
    }

    private static String toDataFileName(String rawFilePath) {
        return rawFilePath + "_dat";
    }

    /**
     * Removes the name from every directory findFiles returns, going depth-first so each directory
     * is empty before its own delete. Each child is recursed by absolute path, which also removes
     * that child's "_dat" sibling. Afterwards every non-directory "_dat" companion of filePath is
     * deleted too. Failures of File.delete are ignored.
     */
    public static void deleteRecursively(String filePath) {
        File[] files = findFiles(filePath);
        for (File file : files) {
            String[] children = file.list();
            if (children != null) {
                for (String child : children) {
                    deleteRecursively(file.getAbsolutePath() + File.separatorChar + child);
                }
            }
            ioSemaphore.acquireUninterruptibly();
            try {
                if (file.exists()) {
                    file.delete();
                }
            } finally {
                ioSemaphore.release();
            }
        }
        File[] dataFiles = findFiles(toDataFileName(filePath));
        for (File dataFile : dataFiles) {
            if (!dataFile.isDirectory()) {
                ioSemaphore.acquireUninterruptibly();
                try {
                    if (dataFile.exists()) {
                        dataFile.delete();
                    }
                } finally {
                    ioSemaphore.release();
                }
            }
        }
    }

    public static void deleteMatchingFiles(String dirPath, String pattern) {
        deleteFilesMatching(dirPath, new RegexMatcher(pattern));
    }

    /**
     * A Guava predicate over file names; apply uses Matcher.matches, so the pattern must cover the
     * whole name rather than only part of it.
     */
    static final class RegexMatcher implements Predicate<String> {
        private final Pattern pattern;

        @Override
        public final boolean apply(String input) {
            return this.pattern.matcher(input).matches();
        }

        public RegexMatcher(String regex) {
            this.pattern = Pattern.compile(regex);
        }
    }

    /**
     * Resolves dirPath against the fallback list; absolute paths, such as those built during the
     * recursion below, pass through unchanged.
     */
    private static void deleteFilesMatching(String dirPath, Predicate<String> predicate) {
        deleteMatchingInDir(resolveExistingFile(dirPath, true).getAbsolutePath(), predicate);
    }

    /**
     * A path that is not a directory, missing ones included, returns OK without deleting anything.
     * ERROR comes only from a null listFiles at this level, because the results of the recursive
     * calls are discarded. Directories themselves are kept even when every file inside them
     * matched.
     */
    private static StorageUpdateResult deleteMatchingInDir(String path, Predicate<String> predicate) {
        File dir = new File(path);
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files == null) {
                return StorageUpdateResult.ERROR;
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteFilesMatching(new StringBuilder(path).append(File.separatorChar).append(file.getName()).toString(), predicate);
                } else if (predicate.apply(file.getName())) {
                    ioSemaphore.acquireUninterruptibly();
                    try {
                        file.delete();
                    } finally {
                        ioSemaphore.release();
                    }
                }
            }
        }
        return StorageUpdateResult.OK;
    }

    /**
     * Depth-first: a subdirectory's contents are moved into a matching target directory, created
     * if missing, then the emptied source subdirectory is removed. It stops at the first failure
     * without undoing earlier moves, and the source directory stays in place.
     */
    public static boolean moveDirectoryContents(String fromPath, String toPath) {
        // The source is resolved against the fallback list; if it is missing or is not a
        // directory, false is returned before anything moves.
        File dir = resolveExistingFile(fromPath, true);
        if (!dir.isDirectory()) {
            return false;
        }
        for (File file : dir.listFiles()) {
            boolean success = true;
            StringBuilder sb = new StringBuilder();
            sb.append(toPath).append(File.separatorChar).append(file.getName());
            if (file.isDirectory()) {
                // The target subdirectory must exist or be creatable before the recursion; an
                // existing plain file at that path also counts as existing.
                success = ensureResolvedPath(sb.toString(), true)
                        && moveDirectoryContents(dir.getAbsolutePath() + File.separatorChar + file.getName(), sb.toString());
            }
            if (success) {
                ioSemaphore.acquireUninterruptibly();
                try {
                    // A source directory can be removed only because its contents were just moved
                    // out. Regular files are renamed onto the target resolved in the fallback
                    // list; File.renameTo does not copy data, so a move between file systems can
                    // fail and stop the loop.
                    success = file.isDirectory() ? file.delete() : file.renameTo(resolveExistingFile(sb.toString(), true));
                } finally {
                    ioSemaphore.release();
                }
                if (!success) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null when the file exists and overwrite is false, or when createNewFile finds the
     * file already present. It throws IOException only when the parent directory cannot be
     * ensured. Relative names resolve through the fallback list, so a new file lands in fallback
     * storage unless it already exists elsewhere.
     */
    private static File createDataFile(String filePath, boolean overwrite) throws IOException {
        File file = resolveExistingFile(filePath, true);
        ioSemaphore.acquireUninterruptibly();
        try {
            if (file.exists()) {
                if (!overwrite) {
                    return null;
                }
                file.delete();
            }
        } finally {
            ioSemaphore.release();
        }
        if (!ensureResolvedPath(file.getParent(), true)) {
            throw new IOException("can not create directory.");
        }
        boolean created;
        ioSemaphore.acquireUninterruptibly();
        try {
            created = file.createNewFile();
        } finally {
            ioSemaphore.release();
        }
        if (!created) {
            return null;
        }
        return file;
    }

    /**
     * Scans the primary directories under the read lock for one that starts with a default storage
     * path and is writable; returns null when none qualifies.
     */
    static String findWritableStorageDir() {
        readLock.lock();
        String writableStorageDir = null;
        try {
            List<String> primaryPrefixes = java.util.Arrays.asList(StorageManager.getDefaultStoragePaths());
            for (String dir : storageDirs) {
                for (String prefix : primaryPrefixes) {
                    if (dir.startsWith(prefix)) {
                        File dirFile = new File(dir);
                        if (dirFile.canWrite()) {
                            writableStorageDir = dirFile.getAbsolutePath();
                            break;
                        }
                    }
                }
            }
            return writableStorageDir;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Returns -1 for a missing file so callers can tell it apart from an empty one; relative paths
     * use the primary lookup.
     */
    public static long getFileSize(String path) {
        File file = resolveExistingFile(path, false);
        ioSemaphore.acquireUninterruptibly();
        try {
            if (!file.exists()) {
                return -1;
            }
            return file.length();
        } finally {
            ioSemaphore.release();
        }
    }

    /**
     * The target is resolved through the fallback list before FileUtils checks it for fileSize
     * free bytes.
     */
    public static boolean hasEnoughSpace(String path, long fileSize) {
        String filePath = getFilePathWithLookup(path, true);
        ioSemaphore.acquireUninterruptibly();
        try {
            return FileUtils.hasEnoughSpace(filePath, fileSize);
        } finally {
            ioSemaphore.release();
        }
    }

    /**
     * The read lock is taken before the permit and released after it; fallbackStorageDirs must not
     * be empty.
     */
    public static long getAvailableSize() {
        readLock.lock();
        ioSemaphore.acquireUninterruptibly();
        try {
            return FileUtils.getAvailableBytes(fallbackStorageDirs[0]);
        } finally {
            ioSemaphore.release();
            readLock.unlock();
        }
    }

    /**
     * Checks free space only on the first fallback directory; width is the byte count passed to
     * FileUtils.hasEnoughSpace.
     */
    public static boolean hasSpaceFor(long width) {
        ioSemaphore.acquireUninterruptibly();
        readLock.lock();
        try {
            return FileUtils.hasEnoughSpace(fallbackStorageDirs[0], width);
        } finally {
            readLock.unlock();
            ioSemaphore.release();
        }
    }

    public static boolean isSpaceAvailable(long size) {
        return FileUtils.hasEnoughSpaceInData(size);
    }

    /**
     * Always overwrites through createDataFile and returns false only when that yields null. On a
     * write failure the partial file is deleted and the stream closed, then the permit is released
     * before the exception is rethrown.
     */
    public static boolean writeBytesToFile(byte[] b, String filePath) throws IOException {
        File file = createDataFile(filePath, true);
        if (file == null) {
            return false;
        }
        ioSemaphore.acquireUninterruptibly();
        OutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(file));
            os.write(b, 0, b.length);
        } catch (Throwable e) {
            if (file != null && file.exists()) {
                file.delete();
            }
            if (os != null) {
                os.close();
            }
            ioSemaphore.release();
            throw e;
        }
        try {
            os.close();
        } finally {
            ioSemaphore.release();
        }
        return true;
    }

    private int downloadToFile(InputStream data, String savePath, boolean isUpdate, long fileSize, MGConnectionManager.DownloadProgressNotifycationListener listener, MGTaskManager.Cancellable cancellable) throws IOException {
        return downloadStream(data, savePath, true, fileSize, listener, cancellable);
    }

    /**
     * Copies the stream into the file. Returns 0 on success, -1000 when there is not enough space,
     * -1001 on failure, -1002 when cancelled and -1003 when the file exists and is not overwritten.
     */
    private int downloadStream(InputStream data, String savePath, boolean isUpdate, long fileSize, MGConnectionManager.DownloadProgressNotifycationListener listener, MGTaskManager.Cancellable cancellable) throws IOException {
        int result = 0;
        OutputStream out = null;
        File file = null;
        try {
            // With isUpdate true an existing file is replaced; with false an existing file yields
            // null and so -1003, and that file is left in place.
            file = createDataFile(savePath, isUpdate);
            if (file == null) {
                result = isUpdate ? -1001 : -1003;
            } else if (!hasEnoughSpace(file.getAbsolutePath(), fileSize)) {
                result = -1000;
            } else {
                ioSemaphore.acquireUninterruptibly();
                try {
                    out = new BufferedOutputStream(new FileOutputStream(file));
                } finally {
                    ioSemaphore.release();
                }
                // The buffer size is fileSize when it lies between 1 and 255999, else 256000; e.g.
                // 1000 gives 1000 bytes, while 0 or a negative size gives 256000.
                byte[] buffer = new byte[(int) (256000L > fileSize && fileSize > 0L ? fileSize : 256000L)];
                long total = 0L;
                int lastProgress = 5;
                while (true) {
                    int read;
                    ioSemaphore.acquireUninterruptibly();
                    try {
                        // Each chunk is read and written under one permit, which is released
                        // before the cancellation check and the listener call. For a
                        // JarInputStream, -1 marks the end of the current entry, which is how
                        // unzipJarStream extracts one entry per call.
                        read = data.read(buffer, 0, buffer.length);
                        if (read >= 0) {
                            out.write(buffer, 0, read);
                        }
                    } finally {
                        ioSemaphore.release();
                    }
                    if (read < 0) {
                        break;
                    }
                    // Cancellation is checked only after a chunk has been written; the -1002
                    // result makes the tail of the method delete the partial file.
                    if (cancellable != null && cancellable.checkCancelled()) {
                        result = -1002;
                        break;
                    }
                    if (listener != null && fileSize != 0L) {
                        total += read;
                        // progress is reported in the range 10..100
                        int progress = (int) ((double) (100L * total / fileSize) * 0.9) + 10;
                        // Only jumps of more than five points are reported; starting from 5, the
                        // first report needs a progress of 11 or more, so small chunks do not
                        // flood the listener.
                        if (lastProgress + 5 < progress) {
                            listener.onProgress(progress);
                            lastProgress = progress;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            if (out != null) {
                ioSemaphore.acquireUninterruptibly();
                try {
                    out.close();
                } finally {
                    ioSemaphore.release();
                }
            }
            if (file != null && file.exists()) {
                ioSemaphore.acquireUninterruptibly();
                try {
                    file.delete();
                } finally {
                    ioSemaphore.release();
                }
            }
            if (gcCounter.incrementAndGet() % 3 == 0) {
                System.gc();
            }
            throw e;
        }
        if (out != null) {
            ioSemaphore.acquireUninterruptibly();
            try {
                out.close();
            } finally {
                ioSemaphore.release();
            }
        }
        // The file is kept on success and for -1003, the untouched pre-existing file; -1000 and
        // -1002 remove the newly created file.
        if (result != 0 && result != -1003 && file != null && file.exists()) {
            ioSemaphore.acquireUninterruptibly();
            try {
                file.delete();
            } finally {
                ioSemaphore.release();
            }
        }
        if (gcCounter.incrementAndGet() % 3 == 0) {
            System.gc();
        }
        return result;
    }

    /**
     * Public entry for downloads; returns downloadStream's codes and rethrows its I/O failures
     * after cleanup.
     */
    public final int downloadFile(InputStream data, String savePath, long fileSize, MGConnectionManager.DownloadProgressNotifycationListener listener, MGTaskManager.Cancellable cancellable) throws IOException {
        return downloadToFile(data, savePath, true, fileSize, listener, cancellable);
    }

    /**
     * Walks the jar entry by entry and stops at the first problem. It returns 0 when all entries
     * are handled. It returns -1001 for an entry outside path, a directory that cannot be made, a
     * rejected info json or a failed keyed save, and passes any other downloadStream code through
     * unchanged. Files already written stay on disk when it stops early.
     */
    private int unzipJarStream(JarInputStream in, String path, boolean withKey, long totalSize, FileCopyNotifycationListener listener, MGTaskManager.Cancellable cancellable) throws IOException {
        long n = 0;
        int progress = 0;
        while (true) {
            JarEntry entry = in.getNextJarEntry();
            if (entry == null) {
                return 0;
            }
            if (!isInsideDirectory(path, entry.getName())) {
                return -1001;
            }
            if (entry.isDirectory()) {
                StringBuilder sb = new StringBuilder(path);
                sb.append(File.separatorChar).append(entry.getName());
                // An entry named "./" also requires path itself to exist; every directory entry is
                // then created under path.
                if ((entry.getName().equals("./") && !ensureResolvedPath(path, true))
                        || !ensureResolvedPath(sb.toString(), true)) {
                    return -1001;
                }
            } else if (withKey && entry.getName().endsWith("info_1_0_0.json")) {
                byte[] bytes = readAllBytes(in);
                if (listener != null) {
                    n += entry.getSize();
                    // The progress step divides by totalSize, so a listener must come with a
                    // non-zero totalSize. Example: totalSize 2000 and 500 bytes of entries so far
                    // give 25.
                    int progressTmp2 = (int) ((100 * n) / totalSize);
                    if (progress + 5 < progressTmp2) {
                        listener.onProgress(progressTmp2);
                        progress = progressTmp2;
                    }
                }
                if (!MGContentsManager.addContentsInfo(bytes, databaseManager, key, backupKey)) {
                    return -1001;
                }
            } else {
                // Only the part before the first separator is ensured here; e.g. "img/a/b.png"
                // ensures path/img, and createDataFile later ensures the full parent.
                int p = entry.getName().indexOf(File.separatorChar);
                if (-1 == p || ensureResolvedPath(new StringBuilder(path).append(File.separatorChar).append(entry.getName().substring(0, p)).toString(), true)) {
                    StringBuilder sb2 = new StringBuilder(path);
                    sb2.append(File.separatorChar).append(entry.getName());
                    // fileSize 0 gives downloadStream its 256000-byte buffer, no progress reports
                    // and a free-space check for 0 bytes. The jar stream stays open because only
                    // the current entry is consumed.
                    int ret = downloadFile(in, sb2.toString(), 0, (MGConnectionManager.DownloadProgressNotifycationListener) null, cancellable);
                    if (ret == 0 || ret == -1003) {
                        if (!saveWithKey(sb2.toString())) {
                            return -1001;
                        }
                        if (listener != null) {
                            n += entry.getSize();
                            int progressTmp = (int) ((100 * n) / totalSize);
                            // File entries report only when progress rises by more than ten
                            // points, whereas info json entries report on a rise of more than
                            // five.
                            if (progress + 10 < progressTmp) {
                                listener.onProgress(progressTmp);
                                progress = progressTmp;
                            }
                        }
                    } else {
                        return ret;
                    }
                } else {
                    return -1001;
                }
            }
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. Example: dirPath "/data/x"
     * with entry "../y" gives "/data/y", which is neither "/data/x" nor under "/data/x/", so the
     * result is false; "sub/z" gives "/data/x/sub/z" and passes.
     */
    private static boolean isInsideDirectory(String dirPath, String entryName) throws IOException {
        String base = new File(dirPath).getCanonicalPath();
        String target = new File(dirPath, entryName).getCanonicalPath();
        // The separator suffix stops a sibling such as "/data/xy" from passing as inside
        // "/data/x"; the equality case admits an entry like "./".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * Keyed extraction with no listener and a total size of 0; that 0 never reaches the progress
     * division, because the division runs only when a listener exists.
     */
    private int unzipJar(JarInputStream in, String path) throws IOException {
        return unzipJarStream(in, path, true, 0, (FileCopyNotifycationListener) null, (MGTaskManager.Cancellable) null);
    }

    /**
     * Opens an Android raw resource by id and extracts it as a keyed jar; the resource stream is
     * closed under a permit on both success and failure.
     */
    final int unzipRawResource(int res, String path) throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = this.context.getResources().openRawResource(res);
            return unzipJar(new JarInputStream(inputStream), path);
        } finally {
            if (inputStream != null) {
                ioSemaphore.acquireUninterruptibly();
                try {
                    inputStream.close();
                } finally {
                    ioSemaphore.release();
                }
            }
        }
    }

    /**
     * Returns -1001 without opening anything when the archive is missing or is not a regular file;
     * a relative archive path uses the primary lookup.
     */
    final int unzipFileToDir(String filePath, String path, boolean withKey, FileCopyNotifycationListener listener, MGTaskManager.Cancellable cancellable) throws IOException {
        InputStream inputStream = null;
        try {
            File file = resolveExistingFile(filePath, false);
            ioSemaphore.acquireUninterruptibly();
            try {
                if (file == null || !file.exists() || !file.isFile()) {
                    return -1001;
                }
                inputStream = new FileInputStream(file);
            } finally {
                ioSemaphore.release();
            }
            // The archive's on-disk length becomes totalSize for progress, while the running
            // counter adds each entry's declared size.
            return unzipJarStream(new JarInputStream(inputStream), path, withKey, file.length(), listener, cancellable);
        } finally {
            if (inputStream != null) {
                ioSemaphore.acquireUninterruptibly();
                try {
                    inputStream.close();
                } finally {
                    ioSemaphore.release();
                }
            }
        }
    }

    /**
     * Unkeyed, uncancellable extraction: info json entries are written like any other file, yet
     * every file entry still goes through saveWithKey.
     */
    final int unzipFile(String filePath, String path, FileCopyNotifycationListener listener) throws IOException {
        return unzipFileToDir(filePath, path, false, listener, null);
    }

    interface FileCopyNotifycationListener {
        void onProgress(int i);
    }

    /**
     * Fills up to len bytes and stops early at the end of the stream, so a short stream leaves
     * trailing zeros; e.g. len 10 delivered as 4 and then 6 bytes fills the array in two reads.
     * Returns null on OutOfMemoryError and closes in in the finally block.
     */
    public static byte[] readBytes(InputStream in, int len) throws IOException {
        byte[] data;
        ioSemaphore.acquireUninterruptibly();
        try {
            data = new byte[len];
            int offset = 0;
            while (true) {
                if (len <= 0) {
                    break;
                }
                int readSize = in.read(data, offset, len);
                if (readSize <= 0) {
                    break;
                }
                offset += readSize;
                len -= readSize;
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            data = null;
        } finally {
            in.close();
            ioSemaphore.release();
        }
        return data;
    }

    /**
     * Reads in 4096-byte chunks until read returns 0 or -1, and leaves in open, which lets
     * unzipJarStream go on to the next entry.
     */
    public static byte[] readAllBytes(InputStream in) throws IOException {
        byte[] buf;
        ioSemaphore.acquireUninterruptibly();
        ByteArrayOutputStream bytes = null;
        try {
            bytes = new ByteArrayOutputStream();
            byte[] buf2 = new byte[4096];
            while (true) {
                int n = in.read(buf2, 0, buf2.length);
                if (n <= 0) {
                    break;
                }
                bytes.write(buf2, 0, n);
            }
            buf = bytes.toByteArray();
            return buf;
        } finally {
            if (bytes != null) {
                bytes.close();
            }
            ioSemaphore.release();
        }
    }

    /**
     * Returns null when the resolved path is missing or is not a regular file; the length is cast
     * to int, so the file must be smaller than 2 GiB.
     */
    public static byte[] readFileBytes(String filePath) throws IOException {
        File file = resolveExistingFile(filePath, false);
        ioSemaphore.acquireUninterruptibly();
        try {
            if (file == null || !file.exists() || !file.isFile()) {
                return null;
            }
        } finally {
            ioSemaphore.release();
        }
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            return readBytes(inputStream, (int) file.length());
        } finally {
            if (inputStream != null) {
                ioSemaphore.acquireUninterruptibly();
                try {
                    inputStream.close();
                } finally {
                    ioSemaphore.release();
                }
            }
        }
    }

    public static boolean createDirectory(String strDirectory) {
        ioSemaphore.acquireUninterruptibly();
        try {
            return FileUtils.mkdirsIfAbsent(strDirectory);
        } finally {
            ioSemaphore.release();
        }
    }

    /**
     * Null logs an error and returns false; the path is used as given, with no storage-list
     * lookup.
     */
    public static boolean directoryExists(String directory) {
        if (directory == null) {
            Log.e("PUBLIS", "MGFileManager#checkDirectoryExists failed. input directory is null!!");
            return false;
        }
        boolean ret = false;
        File checkedFile = new File(directory);
        ioSemaphore.acquireUninterruptibly();
        try {
            if (checkedFile.exists() && checkedFile.isDirectory()) {
                ret = true;
            }
            return ret;
        } finally {
            ioSemaphore.release();
        }
    }

    /**
     * Writes destData to homePath as given, creating the parent directory and replacing any
     * existing file. IOException paths log and return false, while any other Throwable is
     * rethrown. Both failure routes call deleteRecursively on homePath, which resolves a relative
     * path through the storage lists.
     */
    private static boolean createFileFromBytes(String homePath, byte[] destData) {
        if (homePath == null) {
            Log.e("PUBLIS", "MGFileManager#createFileFromByteData failed. input parameter error!!");
            return false;
        }
        try {
            OutputStream bos = null;
            try {
                File file = new File(homePath);
                String dirPath = file.getParent();
                if (!directoryExists(dirPath)) {
                    createDirectory(dirPath);
                }
                ioSemaphore.acquireUninterruptibly();
                try {
                    if (file.exists()) {
                        file.delete();
                    }
                    bos = new BufferedOutputStream(new FileOutputStream(file));
                    bos.write(destData, 0, destData.length);
                } catch (Throwable t) {
                    if (bos != null) {
                        bos.close();
                    }
                    ioSemaphore.release();
                    throw t;
                }
                try {
                    bos.close();
                } finally {
                    ioSemaphore.release();
                }
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Throwable t) {
            deleteRecursively(homePath);
            throw t;
        }
        deleteRecursively(homePath);
        return false;
    }

    /**
     * Copies the tree below the source into the destination, reading each file fully into memory.
     * Null input or a missing source logs an error and returns false, and an empty source returns
     * true. Cancellation or any failed file deletes the whole destination and returns false; a
     * subdirectory's failure also deletes the parent's destination.
     */
    public final boolean copyFilesFromDirToDir(String srcFilePublicDirPath, String destFilePublicDirPath, MGTaskManager.Cancellable cancellable) {
        if (srcFilePublicDirPath == null || destFilePublicDirPath == null) {
            Log.e("PUBLIS", "MGFileManager#copyFilesFromDirToDir failed. input dir is null!!");
            return false;
        }
        // A trailing "/" is added so names can be appended directly, e.g. "/a" plus "b.txt"
        // becomes "/a/b.txt".
        String dirPath = srcFilePublicDirPath;
        if (!dirPath.endsWith("/")) {
            dirPath = srcFilePublicDirPath + "/";
        }
        if (!directoryExists(dirPath)) {
            Log.e("PUBLIS", "MGFileManager#copyFilesFromDirToDir failed. no source directory exist.");
            return false;
        }
        String filePublicDirPath = destFilePublicDirPath;
        if (!filePublicDirPath.endsWith("/")) {
            filePublicDirPath = destFilePublicDirPath + "/";
        }
        if (!directoryExists(filePublicDirPath)) {
            createDirectory(filePublicDirPath);
        }
        boolean isSuccess = true;
        try {
            String[] fileList = new File(dirPath).list();
            if (fileList == null || fileList.length == 0) {
                Log.w("PUBLIS", "MGFileManager#copyFilesFromDirToDir end. no source file exist.");
                return true;
            }
            for (String filename : fileList) {
                // Cancellation is checked before each entry, so a file already being copied still
                // finishes.
                if (cancellable != null && cancellable.checkCancelled()) {
                    isSuccess = false;
                    break;
                }
                File file = new File(dirPath + filename);
                boolean isDirectory;
                ioSemaphore.acquireUninterruptibly();
                try {
                    isDirectory = file.isDirectory();
                } finally {
                    ioSemaphore.release();
                }
                if (isDirectory) {
                    if (!copyFilesFromDirToDir(file.toString(), filePublicDirPath + filename, cancellable)) {
                        isSuccess = false;
                        break;
                    }
                } else {
                    try {
                        // The buffer is sized from the file length cast to int.
                        byte[] destData = new byte[((int) file.length())];
                        ioSemaphore.acquireUninterruptibly();
                        InputStream inputStream = null;
                        try {
                            inputStream = new FileInputStream(file);
                            inputStream.read(destData);
                        } catch (Throwable t) {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                            ioSemaphore.release();
                            throw t;
                        }
                        inputStream.close();
                        ioSemaphore.release();
                        isSuccess = createFileFromBytes(filePublicDirPath + filename, destData);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        isSuccess = false;
                    } catch (IOException e) {
                        e.printStackTrace();
                        isSuccess = false;
                    }
                    if (!isSuccess) {
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            // An unexpected Throwable deletes the whole destination tree before it propagates.
            deleteRecursively(filePublicDirPath);
            throw t;
        }
        if (!isSuccess) {
            deleteRecursively(filePublicDirPath);
            return false;
        }
        return true;
    }

    /**
     * Extracts every zip entry into outputPath, resolved in the fallback list, and replaces
     * existing files. Returns true only if at least one entry was written; an empty archive gives
     * false but keeps outputPath. I/O errors, an entry escaping the output directory, or
     * cancellation return false and delete outputPath in the finally block. cancellable must not
     * be null.
     */
    public static boolean unzipArchive(String zipPath, String outputPath, MGTaskManager.Cancellable cancellable) {
        if (zipPath == null) {
            Log.e("PUBLIS", "MGFileManager#unzipFile failed. in_zip_file is null!!");
            return false;
        }
        ZipInputStream zipInputStream = null;
        FileInputStream buffer = null;
        boolean finished = false;
        try {
            File dstPath = resolveExistingFile(outputPath, true);
            if (!dstPath.exists()) {
                createDirectory(dstPath.getAbsolutePath());
            }
            buffer = new FileInputStream(getFilePathWithLookup(zipPath, false));
            zipInputStream = new ZipInputStream(buffer);
            int count = 0;
            while (true) {
                ZipEntry zipEntry = zipInputStream.getNextEntry();
                if (zipEntry == null) {
                    break;
                }
                if (cancellable.checkCancelled()) {
                    return false;
                }
                // Canonical form collapses "..", so an entry "../x" under "/out" becomes "/x" and
                // fails the test below; the appended separator also rejects a sibling like "/out2"
                // and an entry that resolves to "/out" itself.
                File extractFile = new File(dstPath.getAbsolutePath(), zipEntry.getName());
                // reject entries that would be written outside the output directory
                if (!extractFile.getCanonicalPath().startsWith(dstPath.getCanonicalPath() + File.separator)) {
                    throw new SecurityException();
                }
                String parent = extractFile.getParent();
                if (!directoryExists(parent)) {
                    createDirectory(parent);
                }
                boolean exists;
                ioSemaphore.acquireUninterruptibly();
                try {
                    exists = extractFile.exists();
                } finally {
                    ioSemaphore.release();
                }
                // An existing target, file or directory, is removed first together with its "_dat"
                // companion, so the written entry replaces it completely.
                if (exists) {
                    deleteRecursively(extractFile.toString());
                }
                ioSemaphore.acquireUninterruptibly();
                try {
                    org.openintents.filemanager.util.FileUtils.writeStreamToFile(zipInputStream, extractFile);
                } finally {
                    ioSemaphore.release();
                }
                count++;
            }
            finished = true;
            return count > 0;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (SecurityException e) {
            e.printStackTrace();
            return false;
        } finally {
            ioSemaphore.acquireUninterruptibly();
            try {
                if (zipInputStream != null) {
                    try {
                        zipInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (buffer != null) {
                    try {
                        buffer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                ioSemaphore.release();
            }
            if (!finished) {
                deleteRecursively(outputPath);
            }
        }
    }

    /**
     * Decompresses a gzip file into outputPath while holding one permit for the whole copy. Null
     * arguments throw IllegalArgumentException before any I/O. A missing input or an I/O error
     * returns false, and any other Throwable is rethrown; in each of these cases the output is
     * deleted.
     */
    public static boolean extractGZipFile(String zipPath, String outputPath) {
        boolean result;
        FileInputStream fileIn2 = null;
        GZIPInputStream zipin2 = null;
        BufferedInputStream bufin2 = null;
        FileOutputStream fileout2 = null;
        BufferedOutputStream bufout2 = null;
        if (zipPath == null || outputPath == null) {
            throw new IllegalArgumentException("MGFileManager#extractGZipFile failed. invalid parameter");
        }
        try {
            result = true;
            ioSemaphore.acquireUninterruptibly();
            // The input uses the primary lookup and the output the fallback lookup.
            fileIn2 = new FileInputStream(getFilePathWithLookup(zipPath, false));
            zipin2 = new GZIPInputStream(fileIn2);
            bufin2 = new BufferedInputStream(zipin2);
            fileout2 = new FileOutputStream(getFilePathWithLookup(outputPath, true));
            bufout2 = new BufferedOutputStream(fileout2);
            byte[] buf = new byte[256000];
            while (true) {
                int read = bufin2.read(buf, 0, buf.length);
                int len = read;
                if (read < 0) {
                    break;
                }
                bufout2.write(buf, 0, len);
            }
            if (bufin2 != null) {
                try {
                    bufin2.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                    Log.e("PUBLIS", "MGFileManager#extractGZipFile falt to close BufferedInputStream");
                }
            }
            if (zipin2 != null) {
                try {
                    zipin2.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                    Log.e("PUBLIS", "MGFileManager#extractGZipFile falt to close GZIPInputStream");
                }
            }
            if (fileIn2 != null) {
                try {
                    fileIn2.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                    Log.e("PUBLIS", "MGFileManager#extractGZipFile falt to close FileInputStream");
                }
            }
            // A close failure on an output stream turns the result false and deletes the output,
            // since buffered bytes may not have reached the file; input close failures are only
            // logged.
            if (bufout2 != null) {
                try {
                    bufout2.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                    Log.e("PUBLIS", "MGFileManager#extractGZipFile falt to close BufferedOutputStream");
                    result = false;
                }
            }
            if (fileout2 != null) {
                try {
                    fileout2.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                    Log.e("PUBLIS", "MGFileManager#extractGZipFile falt to close FileOutputStream");
                    result = false;
                }
            }
            ioSemaphore.release();
            if (!result) {
                deleteRecursively(outputPath);
            }
            return result;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e("PUBLIS", "MGFileManager#extractGZipFile failed. FileNotFound");
            result = false;
            if (bufin2 != null) {
                try {
                    bufin2.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                    Log.e("PUBLIS", "MGFileManager#extractGZipFile falt to close BufferedInputStream");
                }
            }
            if (zipin2 != null) {
                try {
                    zipin2.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                    Log.e("PUBLIS", "MGFileManager#extractGZipFile falt to close GZIPInputStream");
                }
            }
            if (fileIn2 != null) {
                try {
                    fileIn2.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                    Log.e("PUBLIS", "MGFileManager#extractGZipFile falt to close FileInputStream");
                }
            }
            if (bufout2 != null) {
                try {
                    bufout2.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                    Log.e("PUBLIS", "MGFileManager#extractGZipFile falt to close BufferedOutputStream");
                }
            }
            if (fileout2 != null) {
                try {
                    fileout2.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                    Log.e("PUBLIS", "MGFileManager#extractGZipFile falt to close FileOutputStream");
                }
            }
            ioSemaphore.release();
            deleteRecursively(outputPath);
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("PUBLIS", "MGFileManager#extractGZipFile failed. I/O error");
            result = false;
            if (bufin2 != null) {
                try {
                    bufin2.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                    Log.e("PUBLIS", "MGFileManager#extractGZipFile falt to close BufferedInputStream");
                }
            }
            if (zipin2 != null) {
                try {
                    zipin2.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                    Log.e("PUBLIS", "MGFileManager#extractGZipFile falt to close GZIPInputStream");
                }
            }
            if (fileIn2 != null) {
                try {
                    fileIn2.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                    Log.e("PUBLIS", "MGFileManager#extractGZipFile falt to close FileInputStream");
                }
            }
            if (bufout2 != null) {
                try {
                    bufout2.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                    Log.e("PUBLIS", "MGFileManager#extractGZipFile falt to close BufferedOutputStream");
                }
            }
            if (fileout2 != null) {
                try {
                    fileout2.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                    Log.e("PUBLIS", "MGFileManager#extractGZipFile falt to close FileOutputStream");
                }
            }
            ioSemaphore.release();
            deleteRecursively(outputPath);
            return result;
        } catch (Throwable t) {
            if (bufin2 != null) {
                try {
                    bufin2.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                    Log.e("PUBLIS", "MGFileManager#extractGZipFile falt to close BufferedInputStream");
                }
            }
            if (zipin2 != null) {
                try {
                    zipin2.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                    Log.e("PUBLIS", "MGFileManager#extractGZipFile falt to close GZIPInputStream");
                }
            }
            if (fileIn2 != null) {
                try {
                    fileIn2.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                    Log.e("PUBLIS", "MGFileManager#extractGZipFile falt to close FileInputStream");
                }
            }
            if (bufout2 != null) {
                try {
                    bufout2.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                    Log.e("PUBLIS", "MGFileManager#extractGZipFile falt to close BufferedOutputStream");
                }
            }
            if (fileout2 != null) {
                try {
                    fileout2.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                    Log.e("PUBLIS", "MGFileManager#extractGZipFile falt to close FileOutputStream");
                }
            }
            ioSemaphore.release();
            deleteRecursively(outputPath);
            throw t;
        }
    }

    public static StorageType[] getStorageTypes() {
        return StorageManager.getDefaultStorageTypes();
    }

    /**
     * Delegates to StorageManager and does not read the static lists set by setStorageDirs.
     */
    public static List<String> getStorageDirs() {
        return StorageManager.getReadablePaths();
    }

    public static List<String> getWritableStorageDirs() {
        return StorageManager.getWritablePaths();
    }

    /**
     * Marks the storage manager busy when disabled; enabling also clears its pending bad-removal
     * flag.
     */
    public final void setStorageEnabled(boolean enabled) {
        StorageManager storageManager2 = this.storageManager;
        storageManager2.storageBusy = !enabled;
        if (!storageManager2.storageBusy) {
            storageManager2.badRemovalPending = false;
        }
    }

    public static List<String> getStorageDirsByType(StorageType type) {
        return StorageManager.getPathsForType(type, true);
    }

    public static String getInternalStoragePath() {
        return StorageManager.getDefaultPath();
    }

    public static String getExternalStoragePath() {
        return StorageManager.getExternalStoragePath();
    }

    public static boolean isStorageDirectory(String storageDir) {
        return StorageManager.isUsableDirectory(storageDir, true);
    }

    public static boolean isWritableStorage(String storageDir) {
        return FileUtils.isSymbolicLink(storageDir);
    }

    /**
     * Formats the free bytes that FileUtils reports for strPath, not the size of a file there;
     * null arguments log an error and return an empty string.
     */
    public static String formatFileSize(Context context, String strPath) {
        if (context == null || strPath == null) {
            Log.e("PUBLIS", "MGFileManager#formatFileSize failed. args is null.");
            return "";
        }
        return Formatter.formatFileSize(context, FileUtils.getAvailableBytes(strPath));
    }

    /**
     * The parent is checked through the primary lookup but created with the path as given.
     */
    public static boolean ensureParentDirectory(String strFilePath) {
        String dirPath = new File(strFilePath).getParent();
        if (existsFile(dirPath)) {
            return true;
        }
        return createDirectory(dirPath);
    }

    /**
     * Copies sourcePath into targetPath/<name of source>, e.g. "/a/img" into "/b" gives "/b/img";
     * subdirectories recurse with the new directory as target. Each file copy holds a permit while
     * both channels are open.
     */
    public static void copyDirectory(String sourcePath, String targetPath) throws IOException {
        File sourceFile = new File(sourcePath);
        StringBuffer targetDirPath = new StringBuffer();
        targetDirPath.append(targetPath).append(File.separatorChar).append(sourceFile.getName());
        File targetFile = new File(targetDirPath.toString());
        if (!targetFile.exists()) {
            createDirectory(targetDirPath.toString());
        }
        File[] list = sourceFile.listFiles();
        if (list != null) {
            for (File file : list) {
                if (file.exists()) {
                    if (file.isDirectory()) {
                        // The recursion gets targetFile as its target and appends the subdirectory
                        // name itself, so it arrives at the same directory made just above.
                        createDirectory(targetFile.getAbsolutePath() + File.separatorChar + file.getName());
                        copyDirectory(file.getAbsolutePath(), targetFile.getAbsolutePath());
                    } else if (file.isFile()) {
                        StringBuffer sb = new StringBuffer();
                        sb.append(targetFile.getAbsolutePath()).append(File.separatorChar).append(file.getName());
                        ioSemaphore.acquireUninterruptibly();
                        try {
                            String sourceFilePath = file.getAbsolutePath();
                            String targetFilePath = sb.toString();
                            FileInputStream ifStream = new FileInputStream(sourceFilePath);
                            FileChannel inChannel = ifStream.getChannel();
                            FileOutputStream fOutputStream;
                            try {
                                fOutputStream = new FileOutputStream(targetFilePath);
                            } catch (IOException e) {
                                ifStream.close();
                                throw e;
                            }
                            FileChannel outChannel = fOutputStream.getChannel();
                            try {
                                inChannel.transferTo(0, inChannel.size(), outChannel);
                            } finally {
                                if (inChannel != null) {
                                    inChannel.close();
                                }
                                if (outChannel != null) {
                                    outChannel.close();
                                }
                                ifStream.close();
                                fOutputStream.close();
                            }
                        } finally {
                            ioSemaphore.release();
                        }
                    }
                }
            }
        }
    }

    /**
     * Sums regular-file lengths depth-first. A null argument or a directory whose listing is null
     * contributes 0, and a missing file contributes 0 because File.length returns 0 for it.
     */
    public static long getDirectorySize(File dir) throws IOException {
        if (dir == null) {
            return 0;
        }
        long resultSize = 0;
        if (dir.isDirectory()) {
            File[] list = dir.listFiles();
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    resultSize += getDirectorySize(list[i]);
                }
            }
        } else {
            ioSemaphore.acquireUninterruptibly();
            try {
                resultSize = dir.length();
            } finally {
                ioSemaphore.release();
            }
        }
        return resultSize;
    }
}
