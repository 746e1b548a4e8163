/*
 * Builds S3 object keys and public CDN links for uploaded media, and creates the TransferUtility
 * that uploads go through. All state is static. init must run before createTransferUtility,
 * because each new TransferUtility is handed the stored context. The setters only change what
 * later calls return.
 */
package com.ixvonix.lib;

import android.content.Context;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.torberio.liveemoji.utils.Auth;

public class CdnConfig {

    public static final String BUCKET_NAME = "example-media-bucket";
    // Settings: the CDN base and the S3 endpoint (null: the SDK's own) can point at another server.
    private static String cdnBaseUrl = "http://media.app.example/";
    private static String s3Endpoint;
    private static final String VIDEO_DIR = "video/";
    private static final String IMAGE_DIR = "image/";

    /**
     * Holds the application context rather than the one passed in, so a short-lived context given
     * to init is not kept here.
     */
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static String videoKey(String file) {
        return VIDEO_DIR + file;
    }

    public static String imageKey(String file) {
        return IMAGE_DIR + file;
    }

    /**
     * This is plain concatenation, so the base must end with a slash: key "video/a.mp4" becomes
     * base + "video/a.mp4". setCdnBaseUrl adds no slash.
     */
    public static String cdnUrl(String key) {
        return cdnBaseUrl + key;
    }

    public static void setCdnBaseUrl(String url) {
        cdnBaseUrl = url;
    }

    /**
     * Buckets on this endpoint are reached path-style (endpoint/bucket/key).
     */
    public static void setS3Endpoint(String endpoint) {
        s3Endpoint = endpoint;
    }

    public static TransferUtility createTransferUtility() {
        // These credentials read Auth on every call, so the client gets whatever keys Auth returns
        // when it asks, not values taken here.
        AWSCredentials credentials = new AWSCredentials() {
            @Override
            public String getAWSAccessKeyId() {
                return Auth.getAWSAccessKey();
            }

            @Override
            public String getAWSSecretKey() {
                return Auth.getAWSSecretKey();
            }
        };
        // Each call builds a fresh client, so a later setS3Endpoint does not reach utilities
        // already returned.
        AmazonS3Client client = new AmazonS3Client(credentials);
        if (s3Endpoint != null) {
            client.setEndpoint(s3Endpoint);
            client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
        return new TransferUtility(client, appContext);
    }

}
