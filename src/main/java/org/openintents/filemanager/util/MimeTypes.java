package org.openintents.filemanager.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Extension to MIME type table of the file manager (filled by MimeTypeParser's caller).
 */
public class MimeTypes {

    private final Map<String, String> mMimeTypes = new HashMap<String, String>();

    public void put(String type, String extension) {
        // Extensions are kept lower-case and with their dot, e.g. ".txt".
        mMimeTypes.put(extension.toLowerCase(), type);
    }

    public String getMimeType(String filename) {
        String extension = FileUtils.getExtension(filename);
        if (extension == null || extension.length() == 0) {
            return null;
        }
        String mimetype = mMimeTypes.get(extension.toLowerCase());
        return mimetype != null ? mimetype : "*/*";
    }
}
