/*
 * Checks that OcfContentProvider serves an entry of a registered reflowable EPUB through the
 * platform ContentResolver, and stops serving it once the book is unregistered. The test zips one
 * media entry into a temporary book and attaches the provider under an authority made of the
 * package name and the provider's prefix constant. It registers the opened container to get a
 * UriConverter, turns the entry's relative path into a content URI, and reads that URI back in
 * full. It then unregisters through the same converter and expects the open to fail, closing the
 * container only after that.
 */
package com.talbeza.bookreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import com.talbeza.bookreader.container.ContainerOpenTest;
import com.talbeza.bookreader.container.ReflowableEpubZipContainer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/**
 * The provider serves a media file of an open book, and nothing once the book is
 * unregistered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OcfContentProviderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void servesAMediaFileOfARegisteredBookUntilItIsUnregistered() throws Exception {
        // A patterned payload rather than zeros, so a shifted or truncated read fails the
        // comparison; the cast keeps the low 8 bits, so i = 40 gives 280, which is stored as 24.
        byte[] movie = new byte[30000];
        for (int i = 0; i < movie.length; i++) {
            movie[i] = (byte) (i * 7);
        }
        File file = ContainerOpenTest.zip(tmp.newFile("book.epub"), "OEBPS/video/movie.mp4", movie);
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // The provider must be attached before registering, and under the same package name later
        // passed to register and unregister.
        Robolectric.setupContentProvider(OcfContentProvider.class, packageName + OcfContentProvider.BASEURL_PREFIX_IDENTIFIER);
        ReflowableEpubZipContainer container = new ReflowableEpubZipContainer(file.getPath());
        OcfContentProvider.UriConverter converter = OcfContentProvider.registerReflowableEpubContainer(packageName, container);

        // The converter resolves an entry path inside the book to an absolute URI; only its scheme
        // is checked here, and the URI is used as given.
        URI uri = converter.absolutize(URI.create("OEBPS/video/movie.mp4"));
        assertEquals("content", uri.getScheme());
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        AssetFileDescriptor descriptor = resolver.openAssetFileDescriptor(Uri.parse(uri.toString()), "r");
        assertEquals(movie.length, descriptor.getLength());
        byte[] read = new byte[movie.length];
        // Not closed: closing a descriptor under Robolectric needs java.io opened to it.
        InputStream in = descriptor.createInputStream();
        int offset = 0;
        int n;
        // One read may return fewer bytes than asked for, so the loop reads again at the advanced
        // offset until the buffer is full or read returns no more bytes.
        while (offset < read.length && (n = in.read(read, offset, read.length - offset)) > 0) {
            offset += n;
        }
        assertArrayEquals(movie, read);

        // Unregistering takes the converter that registration returned; after it, the same URI
        // must raise FileNotFoundException, so reaching fail means the entry was still served.
        OcfContentProvider.unregisterReflowableEpubContainer(packageName, converter);
        try {
            resolver.openAssetFileDescriptor(Uri.parse(uri.toString()), "r");
            fail("served after unregister");
        } catch (FileNotFoundException expected) {
        }
        container.close();
    }
}
