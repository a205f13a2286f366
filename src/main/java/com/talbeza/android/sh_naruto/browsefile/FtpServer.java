/*
 * Accept loop of the FTP service: binds the chosen port on all interfaces, then starts an
 * FtpConnection thread for each client, serving the external storage root. Status reaches the UI
 * through the static handler as message codes 1 before each accept, 3 for log text and 4 for a
 * start failure, which FtpServerActivity interprets. The activity sets stopRequested and closes
 * serverSocket to end the loop.
 */
package com.talbeza.android.sh_naruto.browsefile;

import android.os.Handler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;

import org.openintents.filemanager.util.FileUtils;

public class FtpServer extends Thread {
    /**
     * Volatile so a value written from the UI thread is seen by the accept loop.
     */
    volatile boolean stopRequested = false;

    /**
     * Static, so the most recently constructed FtpServer sets them for every instance and for
     * sendMessage calls from connection threads.
     */
    private static int port;
    private static Handler handler;

    ServerSocket serverSocket;
    /**
     * Holds only the most recently started connection; earlier ones keep running without a
     * reference here.
     */
    FtpConnection connection = null;

    FtpServer(String portnumber, Handler messageHandler) {
        // Integer.parseInt throws NumberFormatException for text that is not a number, such as an
        // empty field, before the thread is started.
        port = Integer.parseInt(portnumber);
        handler = messageHandler;
    }

    // Get Phone IP Address
    public static String getHostIp() {

        // Returns the first non-loopback address in interface enumeration order, which may be
        // IPv6; null when there is none or the interfaces can't be read.
        try {
            Enumeration<NetworkInterface> interfaceEnumeration = NetworkInterface
                    .getNetworkInterfaces();
            while (interfaceEnumeration.hasMoreElements()) {
                Enumeration<InetAddress> addressEnumeration = interfaceEnumeration
                        .nextElement().getInetAddresses();
                while (addressEnumeration.hasMoreElements()) {
                    InetAddress address = addressEnumeration.nextElement();
                    if (!address.isLoopbackAddress()) {
                        return address.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
        }

        return null;
    }

    // Send Message
    public static void sendMessage(int MSG_VALUE, Object MSG_OBJ) {
        Handler handler2 = handler;
        if(handler2 != null)
        {
            handler2.obtainMessage(MSG_VALUE, -1, -1, MSG_OBJ).sendToTarget();
        }
    }

    // Wait for Accept Thread
    @Override
    public void run() {
        try {
            serverSocket = new ServerSocket();
            // Address reuse lets the port be bound again right after a previous server closed it.
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(port));
            // A socket that binds while no non-loopback address exists is reported with code 4 as
            // no network.
            if (getHostIp() == null) {
                sendMessage(4, "Failed to start FTP Service!\nPlease, check your network connection");
                stopRequested = true;
                return;
            }
        } catch (IOException e) {
            sendMessage(4, "Failed to start FTP Service!\nPlease, check your network connection");
            stopRequested = true;
            return;
        }

        while (!stopRequested) {
            try {
                if (serverSocket != null) {
                    sendMessage(1, null);
                    // Closing serverSocket from another thread makes accept throw, which lets the
                    // loop read stopRequested again.
                    Socket client = serverSocket.accept();
                    connection = new FtpConnection(client, FileUtils.getExternalStorageRoot());
                    connection.start();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }
}
