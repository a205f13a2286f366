/*
 * Checks two rules of ReflowableEpubZipContainer. The first is how a preview id chooses among the
 * rootfiles of container.xml, with the choice shown by the package that gets parsed. The second is
 * which paths the FileProvider view of the container reports as scrambled, with and without a
 * FileScrambleListener. The zip helper takes path and content in pairs, and each container is
 * closed at the end of its test.
 */
package com.talbeza.bookreader.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.talbeza.bookreader.FileScrambleListener;

import java.io.File;

import jp.welvimex.android.mars.core.FileProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Rules of the reflowable container: which root file a preview id selects, and which files the
 * renderer is told are scrambled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReflowableContainerRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void previewIdSelectsItsRootFileAndAnUnknownIdSelectsNone() throws Exception {
        // Two rootfiles, and only the second carries an xml:id, the one that setPreviewId matches
        // below.
        String container = "<?xml version=\"1.0\"?><container version=\"1.0\" "
                + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                + "<rootfile full-path=\"a/content.opf\" media-type=\"application/oebps-package+xml\"/>"
                + "<rootfile full-path=\"b/content.opf\" media-type=\"application/oebps-package+xml\" xml:id=\"preview\"/>"
                + "</rootfiles></container>";
        // Both packages list the same single item and differ only in direction, so the direction
        // shows which rootfile was parsed.
        File file = ContainerOpenTest.zip(tmp.newFile("two.epub"), "META-INF/container.xml", container,
                "a/content.opf", ContainerOpenTest.opf("reflowable", "ltr", "p1.xhtml"),
                "b/content.opf", ContainerOpenTest.opf("reflowable", "rtl", "p1.xhtml"));
        ReflowableEpubZipContainer zip = new ReflowableEpubZipContainer(file.getPath());
        // With no preview id set, the first rootfile is used.
        assertEquals(0, zip.getRootFileIndex());
        assertEquals(PageProgressionDirection.LEFT_TO_RIGHT, zip.getPublication().getPageProgressionDirection());
        assertEquals(1, zip.getIdList().length);

        // Setting an id that matches a rootfile switches both the index and the publication to
        // that rootfile.
        zip.setPreviewId("preview");
        assertEquals(1, zip.getRootFileIndex());
        assertEquals(PageProgressionDirection.RIGHT_TO_LEFT, zip.getPublication().getPageProgressionDirection());

        // An id that matches no rootfile gives index -1 and a null publication; there is no
        // fallback to the first rootfile.
        zip.setPreviewId("missing");
        assertEquals(-1, zip.getRootFileIndex());
        assertNull(zip.getPublication());
        zip.close();
    }

    @Test
    public void onlyJpegFilesAreScrambledUnlessAListenerDecides() throws Exception {
        File file = ContainerOpenTest.zip(tmp.newFile("s.epub"), "OEBPS/img/P1.JPG", "x");
        ReflowableEpubZipContainer zip = new ReflowableEpubZipContainer(file.getPath());
        // A null listener leaves the decision to the file name: the extension check ignores case
        // (P1.JPG counts) and looks only at the final extension, so a.jpeg.png does not count.
        FileProvider provider = zip.asFileProvider(null);
        assertTrue(provider.isScrambled("OEBPS/img/P1.JPG"));
        // The path is not in the zip, yet it is reported as scrambled, so isScrambled judges the
        // name alone.
        assertTrue(provider.isScrambled("a.jpeg"));
        assertFalse(provider.isScrambled("a.jpeg.png"));
        // The entry holds the one-character string "x", so its size is 1; a path absent from the
        // zip gives -1.
        assertEquals(1, provider.getContentSize("OEBPS/img/P1.JPG"));
        assertEquals(-1, provider.getContentSize("missing"));

        // A listener replaces the extension rule entirely: the JPEG now reads as unscrambled and a
        // PNG as scrambled.
        FileProvider listened = zip.asFileProvider(new FileScrambleListener() {
            @Override
            public boolean onFileRead(String path) {
                return path.endsWith(".png");
            }
        });
        assertFalse(listened.isScrambled("OEBPS/img/P1.JPG"));
        assertTrue(listened.isScrambled("b.png"));
        zip.close();
    }
}
