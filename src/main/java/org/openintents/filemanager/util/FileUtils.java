/*
 * Static helpers for splitting path strings, converting between File and Uri, classifying files by
 * extension, inspecting zip archives, and copying a stream into a file. The methods keep no shared
 * state. The path helpers treat backslashes as slashes before searching for separators.
 * getFileType turns an extension into an integer code. isImageArchive and countImageEntries open a
 * zip with entry names decoded as Shift_JIS, skip directories and entries that isHidden rejects,
 * and classify the remaining names with getFileType.
 */
package org.openintents.filemanager.util;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipInputStream;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class FileUtils {

    /**
     *  Get file extension from given filePath
     */
    public static String getExtension(String filePath) {
        if (filePath == null)
            return null;
        // The returned extension keeps its dot and is matched case-sensitively, so "/a/b.TXT"
        // gives ".TXT" and a path with no dot gives the empty string.
        int lastDot = filePath.lastIndexOf(".");
        if (lastDot >= 0)
            return filePath.substring(lastDot);
        else 
            return "";
    }
    

    public static Uri toUri(File f) {
        if (f != null) return Uri.fromFile(f);
        return null;
    }

    public static File toFile(Uri u) {
        if (u != null) {
            String path = u.getPath();
            if (path != null) {
                return new File(path);
            }
        }
        return null;
    }

    /**
     *  Get parent directory of given file, or the file itself if it is a directory
     */
    public static File getParentDir(File child) {
        if (child == null)
            return null;
        if (child.isDirectory())
            return child;
        // For a non-directory, the name is cut off the end of the absolute path, so
        // "/sdcard/a.txt" leaves "/sdcard/", and the trailing slash is then stripped to give
        // "/sdcard".
        String parentName = child.getName();
        String childPath = child.getAbsolutePath();
        // cut the file name off the absolute path
        String parentPath = childPath.substring(0, childPath.length() - parentName.length());
        if (parentPath.endsWith("/"))
            parentPath = parentPath.substring(0, parentPath.length() - 1);
        File parent = new File (parentPath);
        return parent;
    }
    
    /**
     *  Get file name including its extension
     * 
     *   Input: /path/to/hoge.txt
     *   Output: hoge.txt
     */
    public static String getFileName(String fileNameWithExt) {
        if (fileNameWithExt == null)
            return null;

        // Backslashes count as separators, so "C:\\x\\y.txt" gives "y.txt", and an input with no
        // separator is returned whole.
        String fixed = fileNameWithExt.replace('\\', '/');
        int slash = fixed.lastIndexOf("/");
        if (slash == -1)
            slash = 0;
        else
            slash = slash+1;
        String fileNameBody = fixed.substring(slash, fixed.length());
        return fileNameBody;
    }
 
     /**
     *  Get file name without extension
     * 
     *   Input: /path/to/hoge.txt
     *   Output: hoge
     */
    public static String getNameWithoutExtension(String fileNameWithExt) {
        if (fileNameWithExt == null)
            return null;

        String fixed = fileNameWithExt.replace('\\', '/');
        int slash = fixed.lastIndexOf("/");
        if (slash == -1)
            slash = 0;
        else
            slash = slash+1;
        int dot = fixed.lastIndexOf(".");
        // A dot before the last slash belongs to a directory name, so "/a.b/c" gives "c" rather
        // than cutting at that dot.
        if (dot == -1 || dot < slash) 
            dot = fixed.length();
        String fileNameBody = fixed.substring(slash, dot);
        return fileNameBody;
    }
       
    /**
     * Get parent location from fullpath
     */
    public static String getParentPath(String fileName) {
        if (fileName == null)
            return null;
       
        String fixed = fileName.replace('\\', '/');
        int slash = fixed.lastIndexOf("/");
        // With no slash, or with the only slash at index 0, the whole string is returned, so "/x"
        // stays "/x" while "/sdcard/x.txt" gives "/sdcard".
        if (slash <= 0)
            slash = fixed.length();
        String parentDirName = fixed.substring(0, slash); 
        return parentDirName;
    }
    
    /**
     *  Get file extension from given file name, dropping the dot "."
     */
    public static String getExtensionWithoutDot(String fileName) {
        if (fileName == null)
            return null;

        String fixed = fileName.replace('\\', '/');
        // The index comes from the unconverted name but is still valid in fixed, because replacing
        // one character with another keeps the length; "a.tar.gz" gives "gz".
        int dot = fileName.lastIndexOf(".");
        if (dot == -1) {
            return null;
        }
        String fileExtension = fixed.substring(dot+1, fixed.length());
        return fileExtension;
    }
    
    /**
     * Create File object from a given directory string and file name
     * @param dirName directory to open
     * @param fileName file to open
     * @return File object
     */
    public static File buildFile(String dirName, String fileName) {
        // Adds a separator only when dirName lacks one, so "/sdcard/" and "/sdcard" both give
        // "/sdcard/x".
        if (dirName.endsWith("/")) {
            return new File(dirName + fileName); 
        }
        return new File(dirName + "/" + fileName);
    }
    
    /**
     * Create File object from a given directory string and file name
     */
    public static File buildFile(File dirFile, String fileName) {
        return buildFile(dirFile.getAbsolutePath(), fileName);
    }

    /**
     * Determines the file type from its extension:
     * 0 other, 1 plain text, 2 image, 3 pdf, 4 zip, 5 json, 6 html, 7 epub.
     */
    public static int getFileType(String path) {
        // Lowercasing first makes matching case-insensitive, so "PIC.JPG" gives 2; only the listed
        // extensions map to non-zero codes.
        String filePath = path.toLowerCase();
        if (filePath.endsWith(".jpg") || filePath.endsWith(".jpeg") || filePath.endsWith(".png")) {
            return 2;
        } else if (filePath.endsWith(".zip")) {
            return 4;
        } else if (filePath.endsWith(".pdf")) {
            return 3;
        } else if (filePath.endsWith(".txt")) {
            return 1;
        } else if (filePath.endsWith(".json")) {
            return 5;
        } else if (filePath.endsWith(".epub")) {
            return 7;
        } else if (filePath.endsWith(".html") || filePath.endsWith(".htm") || filePath.endsWith(".xhtml")) {
            return 6;
        }
        return 0;
    }

    public static boolean isHidden(String zipPath) {
        // Only the last path segment is checked, so "dir/.nomedia" is hidden, and any segment
        // containing "__MACOSX" also counts.
        int dir_sep = zipPath.lastIndexOf('/');
        String name = zipPath;
        if (dir_sep >= 0) {
            name = zipPath.substring(dir_sep + 1);
        }
        return name.startsWith(".") || name.indexOf("__MACOSX") >= 0 || name.equals("LOST.DIR");
    }
    
    /**
     * Determines whether a zip file is a comic.
     */
    public static boolean isImageArchive(String fileName) {
        int fileType = getFileType(fileName);
        // The archive is judged by its extension alone before it is opened, so a zip file named
        // without ".zip" gives false.
        if (fileType != 4) {
            return false;
        }
        int numImages = 0;
        // Try-with-resources closes the archive on every path, including the early return inside
        // the loop.
        try (ZipFile zip = new ZipFile(fileName, "shift_jis")) {
            Enumeration<ZipEntry> i = zip.getEntries();
            while (i.hasMoreElements()) {
                ZipEntry e = i.nextElement();
                if (!e.isDirectory()) {
                    String name = e.getName();
                    if (!isHidden(name)) {
                        int type = getFileType(name);
                        if (type == 2) {
                            numImages++;
                        } else if (type == 1) {
                            return false; // this includes .txt
                        }
                    }
                }
            }
            // True only when at least one visible image was found and no visible .txt entry
            // appeared; an IOException also leads to false.
            return numImages > 0;
            
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Counts the visible image and plain text entries of a zip file.
     */
    public static int countImageEntries(String fileName) {
        int numImages = 0;
        try (ZipFile zip = new ZipFile(fileName, "shift_jis")) {
            Enumeration<ZipEntry> i = zip.getEntries();
            while (i.hasMoreElements()) {
                ZipEntry e = i.nextElement();
                if (!e.isDirectory()) {
                    String name = e.getName();
                    if (!isHidden(name)) {
                        int type = getFileType(name);
                        // Images and .txt entries both count, so an archive holding 3 .jpg files
                        // and 1 .txt file gives 4.
                        if (type == 2
                                || type == 1) {
                            numImages++;
                        }
                    }
                }
            }
            
        } catch (IOException e) {
            e.printStackTrace();
        }
        // After an IOException the count reached so far is returned, which is 0 when the archive
        // could not be opened.
        return numImages;
    }
    
    /**
     * Writes a stream to a file.
     */
    public static File writeStreamToFile(ZipInputStream input, File outFile) throws IOException, FileNotFoundException {
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(outFile);
            int n = 0;
            byte[] buffer = new byte[2048];
            // For a ZipInputStream, read returns -1 at the end of the current entry, so the caller
            // must position the stream with getNextEntry first, and only that entry is copied.
            while ((n = input.read(buffer)) != -1) {
                output.write(buffer, 0, n);
            }
        } finally {
            // Only the output stream is closed, even when a read or write throws; the input stays
            // open so that later entries can still be read.
            if (output != null) {
                output.close();
            }
        }
        return outFile;
    }
    
    /**
     * Retrieves external storage location.
     */
    public static String getExternalStorageRoot() {
        return (Environment.getExternalStorageDirectory()).getAbsolutePath();
    }
    
    
}
