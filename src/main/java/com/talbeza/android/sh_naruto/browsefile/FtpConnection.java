package com.talbeza.android.sh_naruto.browsefile;

/**
 * Started by FtpServer for each accepted client. FtpServerActivity waits at most 5 ms for it when
 * stopping.
 */
public class FtpConnection extends Thread {

    FtpConnection() {
    }
}
