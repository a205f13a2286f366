/*
 * Picks the charset of an XML stream by peeking at up to its first 1024 bytes, then rewinds, skips
 * any byte order mark and decodes the rest through an InputStreamReader. Reads and close go
 * straight to that inner reader, and closing it closes the given stream too.
 */
package jp.welvimex.android.chogazo.core.xml;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Reader over an XML stream in the encoding the stream declares: a byte order mark, else the
 * encoding of the XML declaration, else UTF-8.
 */
public class XmlReader extends Reader {
    private static final Pattern ENCODING = Pattern.compile("^<\\?xml[^>]*encoding\\s*=\\s*[\"']([A-Za-z0-9._-]+)[\"']");

    private final Reader reader;

    public XmlReader(InputStream in) throws IOException {
        BufferedInputStream buffered = new BufferedInputStream(in);
        // The mark covers the whole peek, so reset returns to the stream's start after up to 1024
        // bytes.
        buffered.mark(1024);
        byte[] head = new byte[1024];
        int length = 0;
        int read;
        // Stops early at end of stream, so short files work with length below 1024.
        while (length < head.length && (read = buffered.read(head, length, head.length - length)) > 0) {
            length += read;
        }
        buffered.reset();
        String encoding = "UTF-8";
        int skip = 0;
        if (length >= 3 && (head[0] & 0xff) == 0xef && (head[1] & 0xff) == 0xbb && (head[2] & 0xff) == 0xbf) {
            skip = 3;
        } else if (length >= 2 && (head[0] & 0xff) == 0xfe && (head[1] & 0xff) == 0xff) {
            encoding = "UTF-16BE";
            skip = 2;
        } else if (length >= 2 && (head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xfe) {
            encoding = "UTF-16LE";
            skip = 2;
        } else {
            // ISO-8859-1 maps each byte to one char, so the declaration can be matched before the
            // encoding is known; an unknown or unsupported name keeps UTF-8.
            Matcher matcher = ENCODING.matcher(new String(head, 0, length, "ISO-8859-1"));
            if (matcher.find() && Charset.isSupported(matcher.group(1))) {
                encoding = matcher.group(1);
            }
        }
        // skip may pass fewer bytes than asked, so loop until the byte order mark is passed.
        for (long skipped = 0; skipped < skip; ) {
            skipped += buffered.skip(skip - skipped);
        }
        reader = new InputStreamReader(buffered, encoding);
    }

    @Override
    public int read(char[] buffer, int offset, int count) throws IOException {
        return reader.read(buffer, offset, count);
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
