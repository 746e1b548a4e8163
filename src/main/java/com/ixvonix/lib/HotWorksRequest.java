/*
 * Asks for one page of hot works, count items after lastId. It is sent by POST with the common
 * signed parameters and parsed into a HotWorksResponse.
 */
package com.ixvonix.lib;

import java.util.List;

import org.apache.http.NameValuePair;

public class HotWorksRequest extends SignedApiRequest {

    private int count;
    private String lastId;

    public HotWorksRequest(int count, String lastId) {
        this.count = count;
        this.lastId = lastId;
    }

    @Override
    protected void addCommonParams(List<NameValuePair> params) {
        super.addCommonParams(params);

        params.add(param("count", count));
        addParam(params, "lastId", lastId);
        // Only count is signed; lastId is not part of the signature. With count 20, the sign is
        // the SHA-1 hex of "20" followed by the secret.
        params.add(param("sign", sign(String.valueOf(count))));
    }

    @Override
    protected String getPath() {
        return ApiConfig.buildUrl(ApiConfig.hotWorksListPath);
    }

    @Override
    protected ApiResponse createResponse(byte[] data, Object passback) {
        return new HotWorksResponse(data, passback);
    }

    @Override
    protected int getMethod() {
        return METHOD_POST;
    }

}
