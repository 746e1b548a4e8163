/*
 * Downloads one URL to a local file on a background AsyncTask and reports progress and the outcome
 * to a DownloadListener on the main thread. Each call to download starts a new DownloadTask. That
 * task copies the manager's current listener when it is created, so overlapping downloads keep
 * their own listeners. doInBackground returns 0 on success and -1 for a non-200 reply or any
 * exception, and onComplete receives that value together with the HTTP status.
 */
package com.ixvonix.lib;

import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadManager {

    private DownloadListener listener;

    public void download(String url, String dstPath, DownloadListener listener) {
        this.listener = listener;
        String[] params = {url, dstPath};
        new DownloadTask().execute(params);
    }

    class DownloadTask extends AsyncTask<String, Integer, Integer> {

        // Each download keeps the listener it was started with.
        private final DownloadListener listener = DownloadManager.this.listener;
        /**
         * Stays 0 if the connection fails before a status is read, so onComplete then gets result
         * -1 with code 0.
         */
        private int responseCode;

        @Override
        protected Integer doInBackground(String... params) {
            String urlPath = params[0];
            String dstPath = params[1];
            InputStream is = null;
            OutputStream os = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(urlPath);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    // Any status other than 200, such as 404, ends here with -1 before the file is
                    // opened; the finally block still disconnects.
                    return -1;
                }
                int fileLength = connection.getContentLength();
                is = connection.getInputStream();
                os = new FileOutputStream(dstPath);
                byte[] data = new byte[4096];
                long total = 0;
                int count = 0;
                while ((count = is.read(data)) != -1) {
                    // A cancelled task returns null. AsyncTask then calls onCancelled instead of
                    // onPostExecute, so the listener hears nothing.
                    if (isCancelled()) {
                        is.close();
                        return null;
                    }
                    total += count;
                    // getContentLength gives -1 when the length is unknown, and then no progress
                    // is sent. With 8192 bytes expected and 2048 read, progress is 100*2048/8192 =
                    // 25. The product is a long, so large files do not overflow.
                    if (fileLength > 0) {
                        publishProgress((int) (100 * total / fileLength));
                    }
                    os.write(data, 0, count);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // In this class, report is always preceded by prepare.
                ErrorReporter.prepare();
                ErrorReporter.report(ex);
                return -1;
            } finally {
                try {
                    if (os != null) {
                        os.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException ex) {
                    ErrorReporter.prepare();
                    ErrorReporter.report(ex);
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            notifyResult(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            publishProgressToListener(values);
        }

        protected void publishProgressToListener(Integer... values) {
            if (listener != null) {
                listener.onProgress(values[0]);
            }
        }

        protected void notifyResult(Integer result) {
            if (listener != null) {
                listener.onComplete(result, responseCode);
            }
        }

    }

    public interface DownloadListener {
        void onProgress(int progress);

        void onComplete(int result, int httpCode);
    }

}
