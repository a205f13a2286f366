/*
 * Provides a book made of the image files in a ZIP archive. createPathList scans the archive once
 * for non-directory entries ending in .jpg, .jpeg or .png, ignoring case, and sorts them by file
 * name for the superclass. The archive is then reopened and kept for openContent until close.
 * There is no publication metadata, so getPublication returns null.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jp.welvimex.android.chogazo.core.util.StringUtils;

/**
 * 画像リストZIPに対応するContainer。
 */
public class ImageListZipContainer extends AbstractImageListContainer {
    private static final String[] SUPPORTED_IMAGE_TYPE = {".jpg", ".jpeg", ".png"};
    private final ZipFile mZipFile;

    /**
     * コンストラクタ。
     *
     * @param src 開くZIP。
     * @throws IOException 開けない場合。
     */
    public ImageListZipContainer(@NonNull File src) throws IOException {
        // The path list has to be built inside the super call, before mZipFile exists, so
        // createPathList opens and closes its own ZipFile.
        super(createPathList(src));
        mZipFile = new ZipFile(src);
    }

    @NonNull
    @Override
    public InputStream openContent(@NonNull String path) throws IOException {
        ZipEntry entry = mZipFile.getEntry(path);
        if (entry == null) {
            throw new IOException(path + " is not found.");
        }
        return mZipFile.getInputStream(entry);
    }

    @Override
    public void close() throws IOException {
        super.close();
        mZipFile.close();
    }

    @Override
    @Nullable
    public Publication getPublication() {
        return null;
    }

    @NonNull
    private static String[] createPathList(@NonNull File file) throws IOException {
        ZipFile zip = new ZipFile(file);
        Enumeration<? extends ZipEntry> entries = zip.entries();

        List<String> paths = new ArrayList<>(zip.size());
        try {
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) continue;
                if (!isSupportedImageType(entry.getName())) continue;
                paths.add(entry.getName());
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException raised while walking the entries is rethrown as
            // IOException, so the constructor reports a bad archive only through its declared
            // exception.
            throw new IOException(e);
        } finally {
            zip.close();
        }
        // ファイル名順にソートする。「abc/01.jpg」と「abcd/01.jpg」ではファイル名のみで比較したいので、ディレクトリ名を分離して比較する。
        Collections.sort(paths, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                // 最後の「/」の次の文字位置を取得。文字列内に「/」がない場合は、lastIndexOfが「-1」を返すので先頭位置になる。
                int idx1 = s1.lastIndexOf('/') + 1;
                int idx2 = s2.lastIndexOf('/') + 1;
                // Only the part after the last slash is compared, so "b/01.jpg" sorts before
                // "a/02.jpg". Equal names in different folders compare as 0 and keep their scan
                // order, because Collections.sort is stable.
                return s1.substring(idx1).compareTo(s2.substring(idx2));
            }
        });
        return paths.toArray(new String[0]);
    }

    private static boolean isSupportedImageType(@NonNull String path) {
        for (String suffix: SUPPORTED_IMAGE_TYPE) {
            // The case is ignored, so "scan.JPG" and "scan.Png" are included.
            if (StringUtils.endsWithIgnoreCase(path, suffix)) {
                return true;
            }
        }
        return false;
    }
}
