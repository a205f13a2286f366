/*
 * Drives the FTP screen end to end under Robolectric. It seeds a books folder in external storage,
 * starts the server on a free port through the screen's toggle button, then speaks raw FTP over a
 * control socket whose reader and writer the helpers share. Each transfer opens a fresh passive
 * data socket before its STOR, LIST or RETR, and the closing 226 reply is read only after the data
 * side is written or drained. Paths climbing above the served root are expected to be refused.
 */
package com.talbeza.android.sh_naruto.browsefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talbeza.android.sh_naruto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
// The FTP screen needs nothing from the app's Application class.
@Config(application = android.app.Application.class)
public class FtpServerActivityTest {

    /**
     * Control connection streams, set once the test has connected; send and openPassive work only
     * after that.
     */
    private BufferedReader in;
    private Writer out;

    /**
     * Adds the CRLF line ending FTP commands need and returns only the first reply line, so any
     * further lines of a multi-line reply would be read by the next call.
     */
    private String send(String command) throws Exception {
        out.write(command + "\r\n");
        out.flush();
        return in.readLine();
    }

    private Socket openPassive() throws Exception {
        String reply = send("PASV");
        // Captures the six numbers of a reply such as "227 Entering Passive Mode
        // (127,0,0,1,195,80)".
        Matcher m = Pattern.compile("\\((\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)\\)").matcher(reply);
        assertTrue(reply, m.find());
        // The last two numbers are the port's high and low bytes: 195 * 256 + 80 = 50000. The four
        // host numbers are ignored and loopback is dialled.
        int port = Integer.parseInt(m.group(5)) * 256 + Integer.parseInt(m.group(6));
        return new Socket("127.0.0.1", port);
    }

    /**
     * readAllBytes returns only when the peer closes the stream, so for LIST and RETR it ends when
     * the server closes the data connection.
     */
    private static String readAll(InputStream stream) throws Exception {
        byte[] bytes = stream.readAllBytes();
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Test
    public void uploadListAndDownloadThroughTheToggledServer() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        File books = new File(root, "books");
        books.mkdirs();
        try (FileOutputStream f = new FileOutputStream(new File(books, "old.txt"))) {
            f.write("old".getBytes(StandardCharsets.UTF_8));
        }
        int port;
        // Port 0 makes the OS choose a free port; closing the probe releases it so the server can
        // bind it.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }

        ActivityController<FtpServerActivity> controller =
                Robolectric.buildActivity(FtpServerActivity.class).setup();
        FtpServerActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.ftp_portnum)).setText(Integer.toString(port));
        ((ToggleButton) activity.findViewById(R.id.ftp_tgbtn)).performClick();

        Socket control = null;
        // The server starts asynchronously after the toggle, so connecting is retried up to 100
        // times, 50 ms apart, about five seconds in all.
        for (int i = 0; i < 100 && control == null; i++) {
            try {
                control = new Socket("127.0.0.1", port);
            } catch (java.io.IOException e) {
                Thread.sleep(50);
            }
        }
        in = new BufferedReader(new InputStreamReader(control.getInputStream(), StandardCharsets.UTF_8));
        out = new OutputStreamWriter(control.getOutputStream(), StandardCharsets.UTF_8);
        // The 220 greeting arrives before any command is sent.
        assertTrue(in.readLine().startsWith("220"));
        assertTrue(send("USER anonymous").startsWith("331"));
        assertTrue(send("PASS x").startsWith("230"));
        assertEquals("257 \"/\" is current directory", send("PWD"));
        assertTrue(send("CWD books").startsWith("250"));
        // From /books, "../.." would climb above the root, so 550 is expected.
        assertTrue(send("CWD ../..").startsWith("550"));
        assertTrue(send("TYPE I").startsWith("200"));

        Socket data = openPassive();
        assertTrue(send("STOR new.epub").startsWith("150"));
        // Closing the data stream ends the upload; the server sends 226 only after that.
        try (OutputStream o = data.getOutputStream()) {
            o.write("uploaded".getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(in.readLine().startsWith("226"));
        assertEquals("uploaded", readAll(new java.io.FileInputStream(new File(books, "new.epub"))));

        data = openPassive();
        assertTrue(send("LIST").startsWith("150"));
        String listing = readAll(data.getInputStream());
        assertTrue(in.readLine().startsWith("226"));
        assertTrue(listing, listing.contains("new.epub") && listing.contains("old.txt"));

        data = openPassive();
        assertTrue(send("RETR old.txt").startsWith("150"));
        assertEquals("old", readAll(data.getInputStream()));
        assertTrue(in.readLine().startsWith("226"));

        // No data socket is opened here: the retrieval is expected to be refused with 550 before
        // any transfer.
        assertTrue(send("RETR ../../etc/passwd").startsWith("550"));
        assertTrue(send("QUIT").startsWith("221"));
        control.close();

        // Log messages reach the view through the main looper, so it is drained before the text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView log = activity.findViewById(R.id.ftp_notify);
        assertTrue(log.getText().toString(), log.getText().toString().contains("Ftp server is successfully started"));
        ((ToggleButton) activity.findViewById(R.id.ftp_tgbtn)).performClick();
    }
}
