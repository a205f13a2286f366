// Stand-in for the AdStir (com.jalreza) mediation SDK core, which is not served: replaces its HTTP helper (a plain GET). It loads no ads.
package com.jalreza.common;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Http {
    public static String getUA(Context context) {
        String ua = System.getProperty("http.agent");
        return ua != null ? ua : "Mozilla/5.0 (Linux; Android)";
    }

    /** GETs the URL; the body, or null on a failure or a status other than 2xx. */
    public static Object getHttp(String url, int timeoutSec, String ua) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutSec * 1000);
            connection.setReadTimeout(timeoutSec * 1000);
            connection.setRequestProperty("User-Agent", ua);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
