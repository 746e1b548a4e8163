package com.ixvonix.lib;

import android.content.Context;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.torberio.liveemoji.utils.Auth;

public class CdnConfig {

    public static final String BUCKET_NAME = "example-media-bucket";
    private static final String CDN_BASE_URL = "http://media.app.example/";
    private static final String VIDEO_DIR = "video/";
    private static final String IMAGE_DIR = "image/";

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

    public static String cdnUrl(String key) {
        return CDN_BASE_URL + key;
    }

    public static TransferUtility createTransferUtility() {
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
        AmazonS3Client client = new AmazonS3Client(credentials);
        return new TransferUtility(client, appContext);
    }

}
