package com.talbeza.android.sh_naruto.takeover.model;

/**
 * The store server's answer to a takeover post: the error code mapped to the app's result code
 * (0 without an error), the server's message and the message meant for the user.
 */
public class TakeoverPostStoreServerResult {
    public int resultCode;
    public String message;
    public String messageForClient;

    public TakeoverPostStoreServerResult(int resultCode, String message, String messageForClient) {
        this.resultCode = resultCode;
        this.message = message;
        this.messageForClient = messageForClient;
    }
}
