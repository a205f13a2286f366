/*
 * Runs one FTP control session on its own thread, reading lines, splitting each into an
 * upper-cased command and a trimmed argument, and answering through reply. Every client path goes
 * through resolve, which keeps access under the storage root, and virtualPath shows paths relative
 * to that root. File and listing data flow over a passive socket that PASV or EPSV opens and
 * transfer closes after one use, so the client must request passive mode before each LIST, RETR or
 * STOR. Connection and transfer events go to FtpServer.sendMessage with code 3, which
 * FtpServerActivity appends to its log.
 */
package com.talbeza.android.sh_naruto.browsefile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Started by FtpServer for each accepted client. FtpServerActivity waits at most 5 ms for it when
 * stopping.
 * Serves one FTP session (USER, PASS, PWD, CWD, CDUP, TYPE, PASV, EPSV, LIST, NLST, STOR, RETR, QUIT)
 * inside the storage root; any user name and password are accepted.
 */
public class FtpConnection extends Thread {

    private final Socket socket;
    private final File root;
    /**
     * Starts at root and changes only through CWD or CDUP, after resolve has accepted the target.
     */
    private File currentDir;
    /**
     * Non-null from a PASV or EPSV reply until the next transfer ends or closePassive runs.
     */
    private ServerSocket passiveSocket;
    /**
     * Set when run starts; reply writes through it, so no reply can be sent before run has opened
     * the streams.
     */
    private BufferedWriter out;

    FtpConnection(Socket socket, String rootPath) {
        this.socket = socket;
        this.root = new File(rootPath);
        this.currentDir = this.root;
    }

    @Override
    public void run() {
        try {
            // UTF-8 in both directions, so non-ASCII file names are read and sent as UTF-8.
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
            FtpServer.sendMessage(3, "Client connected: " + socket.getInetAddress().getHostAddress());
            reply("220 Service ready");
            String line;
            while ((line = in.readLine()) != null) {
                int sp = line.indexOf(' ');
                // For "retr my file.txt" this gives command "RETR" and argument "my file.txt"; a
                // line with no space has an empty argument.
                String command = (sp < 0 ? line : line.substring(0, sp)).toUpperCase(Locale.US);
                String arg = sp < 0 ? "" : line.substring(sp + 1).trim();
                if (!handle(command, arg)) {
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs whether the client sent QUIT, closed the connection or an I/O error occurred,
            // so the passive socket is released in every case.
            closePassive();
            try {
                socket.close();
            } catch (IOException e) {
                // Ignore
            }
            FtpServer.sendMessage(3, "Client disconnected");
        }
    }

    // Returns false when the session ends.
    private boolean handle(String command, String arg) throws IOException {
        if (command.equals("USER")) {
            reply("331 User name okay, need password");
        } else if (command.equals("PASS")) {
            reply("230 User logged in");
        } else if (command.equals("SYST")) {
            reply("215 UNIX Type: L8");
        } else if (command.equals("NOOP")) {
            reply("200 OK");
        } else if (command.equals("PWD") || command.equals("XPWD")) {
            reply("257 \"" + virtualPath(currentDir) + "\" is current directory");
        } else if (command.equals("CWD") || command.equals("CDUP")) {
            // CDUP is handled as CWD "..", so at the root it resolves outside and gets 550; an
            // empty CWD argument resolves to the current directory.
            File dir = resolve(command.equals("CDUP") ? ".." : arg);
            if (dir != null && dir.isDirectory()) {
                currentDir = dir;
                reply("250 Directory changed to " + virtualPath(dir));
            } else {
                reply("550 No such directory");
            }
        } else if (command.equals("TYPE")) {
            reply("200 Type set to " + arg);
        } else if (command.equals("PASV") || command.equals("EPSV")) {
            // Any earlier passive socket is closed first, so a session has at most one listening
            // data port.
            closePassive();
            InetAddress address = socket.getLocalAddress();
            // A PASV reply can carry only four address bytes, so on an IPv6 control connection it
            // is refused and the client must use EPSV.
            if (command.equals("PASV") && !(address instanceof Inet4Address)) {
                reply("425 Use EPSV for IPv6");
                return true;
            }
            // Port 0 lets the system pick a free port; the backlog is 1, and the socket is bound
            // to the local address the client already reached.
            passiveSocket = new ServerSocket(0, 1, address);
            int p = passiveSocket.getLocalPort();
            if (command.equals("EPSV")) {
                reply("229 Entering Extended Passive Mode (|||" + p + "|)");
                return true;
            }
            // The port is sent as two bytes: port 50000 becomes 195,80 because 195*256+80 = 50000;
            // the dots of the address become commas.
            reply("227 Entering Passive Mode (" + address.getHostAddress().replace('.', ',')
                    + "," + (p >> 8) + "," + (p & 0xff) + ")");
        } else if (command.equals("LIST") || command.equals("NLST")) {
            // An argument starting with '-' is taken as ls-style options and lists the current
            // directory.
            File dir = arg.startsWith("-") || arg.length() == 0 ? currentDir : resolve(arg);
            if (dir == null || !dir.exists()) {
                reply("550 No such file or directory");
            } else {
                sendList(dir, command.equals("NLST"));
            }
        } else if (command.equals("RETR")) {
            File file = resolve(arg);
            if (file == null || !file.isFile()) {
                reply("550 No such file");
            } else {
                // The file is opened before transfer so that a read failure gives 550; once handed
                // over, transfer closes the stream on every path.
                InputStream stream;
                try {
                    stream = new FileInputStream(file);
                } catch (IOException e) {
                    reply("550 Cannot read file");
                    return true;
                }
                transfer(stream, true, "RETR " + file.getName());
            }
        } else if (command.equals("STOR")) {
            File file = resolve(arg);
            if (file == null || file.isDirectory()) {
                reply("553 File name not allowed");
            } else if (passiveSocket == null) {
                reply("425 Use PASV first");
            } else {
                OutputStream stream;
                try {
                    stream = new FileOutputStream(file);
                } catch (IOException e) {
                    reply("553 Cannot write file");
                    return true;
                }
                transfer(stream, false, "STOR " + file.getName());
            }
        } else if (command.equals("QUIT")) {
            reply("221 Goodbye");
            // false ends the read loop in run, whose finally block closes the sockets.
            return false;
        } else {
            reply("502 Command not implemented");
        }
        return true;
    }

    private void sendList(File dir, boolean namesOnly) throws IOException {
        // A plain file is listed as a single entry; when listFiles returns null the listing is
        // empty but is still sent and answered with 226.
        File[] files = dir.isDirectory() ? dir.listFiles() : new File[] { dir };
        StringBuilder list = new StringBuilder();
        // LIST lines carry fixed permissions, owner and group, then the size, the modification
        // time as MMM dd HH:mm with US month names, then the name; NLST sends names only.
        SimpleDateFormat format = new SimpleDateFormat("MMM dd HH:mm", Locale.US);
        if (files != null) {
            for (File f : files) {
                if (!namesOnly) {
                    list.append(f.isDirectory() ? "drwxr-xr-x" : "-rw-r--r--")
                        .append(" 1 owner group ").append(f.length()).append(' ')
                        .append(format.format(new Date(f.lastModified()))).append(' ');
                }
                list.append(f.getName()).append("\r\n");
            }
        }
        transfer(new java.io.ByteArrayInputStream(list.toString().getBytes("UTF-8")), true, "LIST");
    }

    // Copies through the passive data connection: to the client when sending, else from it.
    private void transfer(Object stream, boolean sending, String what) throws IOException {
        // Without passive mode the stream the caller opened is closed here, so its file handle is
        // not held on the 425 path.
        if (passiveSocket == null) {
            ((java.io.Closeable) stream).close();
            reply("425 Use PASV first");
            return;
        }
        reply("150 Opening data connection");
        Socket data = null;
        try {
            // Blocks until the client connects to the passive port; no accept timeout is set.
            data = passiveSocket.accept();
            // When sending, data goes from the file or listing to the socket (RETR, LIST);
            // otherwise it goes from the socket to the file (STOR).
            InputStream from = sending ? (InputStream) stream : data.getInputStream();
            OutputStream to = sending ? data.getOutputStream() : (OutputStream) stream;
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of stream and at least one byte otherwise, so > 0 ends the
            // loop only at end of data.
            while ((n = from.read(buffer)) > 0) {
                to.write(buffer, 0, n);
            }
            to.flush();
        } catch (IOException e) {
            ((java.io.Closeable) stream).close();
            closePassive();
            reply("426 Transfer aborted");
            return;
        } finally {
            if (data != null) {
                data.close();
            }
        }
        ((java.io.Closeable) stream).close();
        closePassive();
        FtpServer.sendMessage(3, what);
        reply("226 Transfer complete");
    }

    private void closePassive() {
        if (passiveSocket != null) {
            try {
                passiveSocket.close();
            } catch (IOException e) {
                // Ignore
            }
            passiveSocket = null;
        }
    }

    // A path from the client, relative to the current directory or, with a leading slash, to the
    // root; null when it leaves the root.
    private File resolve(String path) throws IOException {
        // Example with root /r and current directory /r/books: "a.txt" gives /r/books/a.txt,
        // "/a.txt" gives /r/a.txt, and "../../x" gives /x, which is rejected. getCanonicalFile
        // removes ".." and resolves symbolic links before the check.
        File base = path.startsWith("/") ? root : currentDir;
        File file = new File(base, path).getCanonicalFile();
        String rootPath = root.getCanonicalPath();
        // The separator in the prefix test keeps a sibling such as /r2 from passing as inside /r.
        if (!file.getPath().equals(rootPath) && !file.getPath().startsWith(rootPath + File.separator)) {
            return null;
        }
        return file;
    }

    private String virtualPath(File dir) throws IOException {
        // Strips the canonical root: /r/books becomes /books and /r itself becomes /. This expects
        // dir inside the root, which resolve ensures for currentDir.
        String path = dir.getCanonicalPath().substring(root.getCanonicalPath().length());
        return path.length() == 0 ? "/" : path.replace(File.separatorChar, '/');
    }

    /**
     * Every reply ends with CRLF and is flushed at once, so the client receives it before its next
     * command.
     */
    private void reply(String text) throws IOException {
        Writer writer = out;
        writer.write(text + "\r\n");
        writer.flush();
    }
}
