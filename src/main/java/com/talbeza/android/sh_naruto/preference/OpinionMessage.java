/*
 * Pairs a request path with its form-encoded body for the send handler.
 */
package com.talbeza.android.sh_naruto.preference;

class OpinionMessage{
    String path;
    String body;
    public OpinionMessage(String path, String body){
        this.body = body;
        this.path = path;
    }
}
