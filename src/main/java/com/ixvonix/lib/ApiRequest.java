/*
 * Base class for server calls. Subclasses supply the path, the parameters through addCommonParams,
 * the method through getMethod and the parsing through createResponse. execute builds an Apache
 * HttpUriRequest, sends it with HttpURLConnection on a shared cached thread pool, and posts the
 * parsed result to the main looper. createResponse therefore runs on a worker thread and the
 * callback runs on the main thread. A failed call reaches createResponse as null data, so
 * subclasses must accept null.
 */
package com.ixvonix.lib;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A call to the app's server. The parameters from addCommonParams go out off the main thread as
 * a form POST (getMethod() METHOD_POST) or as a GET query; the reply reaches the callback on the main thread.
 */
public abstract class ApiRequest {

    public static final int METHOD_GET = 0;
    public static final int METHOD_POST = 1;

    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * Shared by all requests; a cached pool adds threads as needed and reuses idle ones, so
     * concurrent calls do not wait for each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Set by execute before sending and replaced each time the same object is executed again.
     */
    protected HttpUriRequest httpRequest;

    public interface ResponseCallback {
        void onResponse(ApiResponse response);
    }

    public ApiRequest() {
    }

    protected void addCommonParams(List<NameValuePair> params) {
    }

    protected abstract String getPath();

    protected abstract ApiResponse createResponse(byte[] data, Object passback);

    protected int getMethod() {
        return METHOD_GET;
    }

    public void execute(final ResponseCallback callback) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        addCommonParams(params);
        // A POST puts the form-encoded params in the body. A GET appends them as an encoded query,
        // so a=1 and b="x y" become ?a=1&b=x+y.
        if (getMethod() == METHOD_POST) {
            HttpPost post = new HttpPost(getPath());
            post.setEntity(new UrlEncodedFormEntity(params, Consts.UTF_8));
            httpRequest = post;
        } else {
            httpRequest = new HttpGet(getPath() + "?" + URLEncodedUtils.format(params, "UTF-8"));
        }
        final HttpUriRequest request = httpRequest;
        // Bound to the main looper even though it is created on the calling thread, so execute may
        // be called from any thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the pool thread with a null passback.
                final ApiResponse response = createResponse(send(request), null);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null callback throws here on the main thread, after the request has
                        // already been sent.
                        callback.onResponse(response);
                    }
                });
            }
        });
    }

    /**
     * Returns the body of a 200 reply, or null when the call fails.
     */
    private static byte[] send(HttpUriRequest request) {
        HttpURLConnection connection = null;
        try {
            // Only the URI, the method and the entity of the Apache request are used; the network
            // I/O goes through HttpURLConnection.
            connection = (HttpURLConnection) request.getURI().toURL().openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod(request.getMethod());
            if (request instanceof HttpEntityEnclosingRequest) {
                HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
                connection.setDoOutput(true);
                // Copies the entity's own Content-Type, which for the form POST is
                // application/x-www-form-urlencoded with UTF-8.
                connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
                OutputStream os = connection.getOutputStream();
                entity.writeTo(os);
                os.close();
            }
            // A non-200 reply returns null without reading the body, so createResponse cannot tell
            // it from a network error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = is.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            is.close();
            return body.toByteArray();
        } catch (IOException ex) {
            ErrorReporter.prepare();
            ErrorReporter.report(ex);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
