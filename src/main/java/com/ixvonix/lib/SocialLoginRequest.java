/*
 * Logs a social account in by a signed POST to the login path. It adds the social uid, the type
 * and an optional password to the base parameters, and the reply becomes a LoginResponse.
 */
package com.ixvonix.lib;

import java.util.List;

import org.apache.http.NameValuePair;

public class SocialLoginRequest extends SignedApiRequest {
    private String socialUid;
    private int socialType;
    private String password;

    public SocialLoginRequest(int socialType, String socialUid, String password) {
        super();
        this.socialUid = socialUid;
        this.socialType = socialType;
        this.password = password;
    }

    /**
     * Leaves the password null, for logins that have none.
     */
    public SocialLoginRequest(int socialType, String socialUid) {
        super();
        this.socialUid = socialUid;
        this.socialType = socialType;
        this.password = null;
    }

    @Override
    protected void addCommonParams(List<NameValuePair> params) {

        super.addCommonParams(params);
        params.add(param("socialUid", socialUid));
        params.add(param("socialType", socialType));

        addParam(params, "password", password);
        // The sign covers socialType then socialUid and not the password; the register request
        // signs the same two values in the other order.
        params.add(param("sign", sign(String.valueOf(socialType), socialUid)));
    }

    @Override
    protected String getPath() {
        return ApiConfig.buildUrl(ApiConfig.loginPath);
    }

    @Override
    protected ApiResponse createResponse(byte[] data, Object passback) {
        return new LoginResponse(data, passback);
    }

    @Override
    protected int getMethod() {
        return METHOD_POST;
    }

}
