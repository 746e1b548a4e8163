/*
 * Uploads a created work. The constructor prepares the emoji file for upload and takes its hash.
 * addCommonParams then sends the resulting key, the preview key, the hash and the title by POST to
 * the upload-works path, and the reply is parsed into an UploadWorksResponse.
 */
package com.ixvonix.lib;

import java.util.List;

import org.apache.http.NameValuePair;

public class UploadWorksRequest extends UploadTask {

    private String url;
    private String uniqueKey;
    private String previewUrl;
    private String title;

    public UploadWorksRequest(
            String emojiPath, String previewKey, String title, UploadTask.UploadListener listener) {

        // Only emojiPath goes through prepareUploadKey. The preview key is sent as passed.
        url = prepareUploadKey(emojiPath);
        // Taken after prepareUploadKey has been given emojiPath, and sent as uniqueKey.
        uniqueKey = getFileHash();
        previewUrl = previewKey;
        this.title = title;
        // A null listener skips setListener entirely.
        if (listener != null) {
            setListener(listener);
        }
    }

    @Override
    protected void addCommonParams(List<NameValuePair> params) {

        super.addCommonParams(params);
        // url and previewUrl go through param, while uniqueKey and title go through addParam.
        params.add(param("url", url));
        params.add(param("previewUrl", previewUrl));
        addParam(params, "uniqueKey", uniqueKey);
        addParam(params, "title", title);
        // The sign covers only the uid and url. Title, previewUrl and uniqueKey are sent
        // unsigned.
        params.add(param("sign", sign(DeviceInfo.getUid(), url)));
    }

    @Override
    protected String getPath() {
        return ApiConfig.buildUrl(ApiConfig.uploadWorksPath);
    }

    @Override
    protected ApiResponse createResponse(byte[] data, Object passback) {
        return new UploadWorksResponse(data, passback);
    }

    @Override
    protected int getMethod() {
        return METHOD_POST;
    }
}
