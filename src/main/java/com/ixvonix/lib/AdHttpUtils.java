/*
 * Performs a blocking GET with 10-second connect and read timeouts and returns the body decoded as
 * UTF-8. Any non-200 status or exception yields null, which callers treat as failure.
 */
package com.ixvonix.lib;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP for the ad code.
 */
public class AdHttpUtils {

    private static final int TIMEOUT_MS = 10000;

    /**
     * GETs url with the query params; returns the body of a 200 reply, else null.
     */
    public static String request(String url, String params) {
        HttpURLConnection conn = null;
        try {
            // params is appended after a literal "?", so it must already be URL-encoded.
            conn = (HttpURLConnection) new URL(url + "?" + params).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            if (DebugLog.isEnabled()) {
                DebugLog.error(ExceptionUtils.getStackTraceString(e));
            }
            return null;
        } finally {
            if (conn != null) {
                // The disconnect sits in finally, so the connection is released on the non-200 and
                // exception paths as well.
                conn.disconnect();
            }
        }
    }
}
