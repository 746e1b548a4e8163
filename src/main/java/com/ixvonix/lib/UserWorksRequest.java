/*
 * Asks, by a signed POST, for one user's works list, parsed into a UserWorksResponse.
 */
package com.ixvonix.lib;

import java.util.List;

import org.apache.http.NameValuePair;

public class UserWorksRequest extends SignedApiRequest {

    private String userId;

    public UserWorksRequest(String id) {
        userId = id;
    }

    @Override
    protected void addCommonParams(List<NameValuePair> params) {

        super.addCommonParams(params);
        params.add(param("userId", userId));
        // count and isAll are fixed at 0 and 1. The sign's second value is that same 0 as a
        // string, so changing count means changing both.
        params.add(param("count", 0));
        params.add(param("isAll", 1));
        params.add(param("sign", sign(userId, String.valueOf(0))));
    }

    @Override
    protected String getPath() {
        return ApiConfig.buildUrl(ApiConfig.userWorksListPath);
    }

    @Override
    protected ApiResponse createResponse(byte[] data, Object passback) {
        return new UserWorksResponse(data, passback);
    }

    @Override
    protected int getMethod() {
        return METHOD_POST;
    }
}
