/*
 * Fetches every emoji shell by a signed POST to the all-emoji path on the current host, parsed
 * into an AllEmojiResponse.
 */
package com.ixvonix.lib;

public class AllEmojiRequest extends SignedApiRequest {
    @Override
    protected String getPath() {
        return ApiConfig.buildUrl(ApiConfig.allEmojiPath);
    }

    @Override
    protected ApiResponse createResponse(byte[] data, Object passback) {
        return new AllEmojiResponse(data, passback);
    }

    @Override
    protected int getMethod() {
        return METHOD_POST;
    }
}
