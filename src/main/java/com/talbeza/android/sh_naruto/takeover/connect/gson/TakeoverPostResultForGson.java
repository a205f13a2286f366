/*
 * Gson result of a post; error stays null unless the response contains it.
 */
package com.talbeza.android.sh_naruto.takeover.connect.gson;

public class TakeoverPostResultForGson {
    public ErrorInfo error;

    public static class ErrorInfo {
        public String code;
        public String message;
        public String message_for_client;

    }

}
