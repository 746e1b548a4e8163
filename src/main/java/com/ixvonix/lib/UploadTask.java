/*
 * Uploads a local image or video to S3 and only then sends the subclass's API request. A subclass
 * calls prepareUploadKey to hash the file and choose a remote key, which arms the upload. execute
 * then starts the transfer and sends the request once the transfer reports COMPLETED. If
 * prepareUploadKey has not succeeded, execute sends the request straight away. Transfer errors
 * reach the callback as a response with code ERROR_CODE_CANCELLED, and cancelUpload stops a
 * running transfer.
 */
package com.ixvonix.lib;

import android.text.TextUtils;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.model.CannedAccessControlList;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public abstract class UploadTask extends SignedApiRequest {

    public static final int ERROR_CODE_CANCELLED = -10;

    private static final String[] VIDEO_EXTENSIONS = {
            ".mp4"
    };

    public interface UploadListener {
        void onStateChanged(int id, TransferState state);

        void onProgress(int id, long bytesCurrent, long bytesTotal);

        void onError(int id, Exception ex);
    }

    private TransferUtility transferUtility;
    private int transferId;

    private UploadListener listener;

    private String fileHash;
    private String remoteKey;
    private File sourceFile;
    private boolean uploadStarted;
    private boolean cancelled;

    protected String prepareUploadKey(String localPath) {
        if (TextUtils.isEmpty(localPath)) {
            return null;
        }
        // These are reset before any check, so a failed call leaves no upload armed from an
        // earlier success.
        transferId = -1;
        sourceFile = new File(localPath);
        uploadStarted = false;
        if (!sourceFile.exists()) {
            return null;
        }
        try {
            fileHash = FileHasher.hashFile(sourceFile);
            String timeInMillis = String.valueOf(System.currentTimeMillis());
            // Hashing the file hash together with the current time gives a new key on every call,
            // so the same file uploaded twice gets two keys.
            String file = FileHasher.hashString(fileHash + timeInMillis);
            // Only a path ending in exactly ".mp4" gets a video key. Every other path, ".MP4"
            // included, gets a ".jpeg" image key.
            if (localPath.endsWith(VIDEO_EXTENSIONS[0])) {
                remoteKey = CdnConfig.videoKey("LiveEmoji_" + file + ".mp4");
            } else {
                remoteKey = CdnConfig.imageKey("LiveEmoji_" + file + ".jpeg");
            }
            uploadStarted = true;
            return remoteKey;
        } catch (NoSuchAlgorithmException | IOException ex) {
            ex.printStackTrace();
            // A hashing error leaves uploadStarted false, so execute falls back to sending the
            // plain request.
            return null;
        }
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    public String getFileHash() {
        return fileHash;
    }

    @Override
    public void execute(final ResponseCallback callback) {
        if (!uploadStarted) {
            super.execute(callback);
            return;
        }
        // After cancelUpload, no transfer starts and the callback is never called.
        if (cancelled) {
            return;
        }
        transferUtility = CdnConfig.createTransferUtility();
        TransferObserver observer = transferUtility
                .upload(CdnConfig.BUCKET_NAME, remoteKey, sourceFile, CannedAccessControlList.PublicRead);
        // The id is known at once, so a cancel before the first state change reaches the transfer.
        transferId = observer.getId();
        observer.setTransferListener(new TransferListener() {
                    @Override
                    public void onStateChanged(int id, TransferState state) {
                        transferId = id;
                        if (state == TransferState.COMPLETED) {
                            // The API request is sent only when the upload completes; every other
                            // state is just forwarded to the listener.
                            UploadTask.super.execute(callback);
                        }
                        if (listener != null) {
                            listener.onStateChanged(id, state);
                        }
                    }

                    @Override
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                        if (listener != null) {
                            listener.onProgress(id, bytesCurrent, bytesTotal);
                        }
                    }

                    @Override
                    public void onError(int id, Exception ex) {
                        // Report the failed upload to the callback as an error response
                        ApiResponse result = new ApiResponse(null, null);
                        result.setCode(ERROR_CODE_CANCELLED);
                        callback.onResponse(result);
                        if (listener != null) {
                            listener.onError(id, ex);
                        }
                        ex.printStackTrace();
                    }
                });
    }

    public boolean cancelUpload() {
        cancelled = true;
        // Returns false when execute has not yet created the transfer; the flag still stops a
        // later execute.
        return transferUtility != null && transferId != -1 && transferUtility.cancel(transferId);
    }

}
