// Stand-in for the com.adsdk ad library's UserAgentProvider (not served): the system user agent.
package com.adsdk.web;

import android.content.Context;

public class UserAgentProvider {
    public static String getUserAgent(Context context) {
        String agent = System.getProperty("http.agent");
        return agent == null ? "" : agent;
    }
}
