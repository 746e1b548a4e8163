/*
 * Registers a social account by a POST to the register path. It is built on UploadTask so an
 * avatar file can be prepared for upload, and the reply becomes a RegisterResponse.
 */
package com.ixvonix.lib;

import java.util.List;

import org.apache.http.NameValuePair;

public class SocialRegisterRequest extends UploadTask {

    private int socialType;
    private String socialUid;
    private String nickname;
    private String avatarUrl;

    public SocialRegisterRequest(int socialType, String socialUid, String nickname, String avatarPath) {

        super();

        this.socialType = socialType;
        this.socialUid = socialUid;
        this.nickname = nickname;

        // With no avatar, avatarUrl stays null and is handed to addParam that way.
        if (avatarPath != null) {
            avatarUrl = prepareUploadKey(avatarPath);

        }
    }

    @Override
    protected void addCommonParams(List<NameValuePair> params) {

        super.addCommonParams(params);
        params.add(param("socialUid", socialUid));
        params.add(param("socialType", socialType));

        // socialInfo and password are always passed as null here.
        addParam(params, "socialInfo", null);
        addParam(params, "password", null);

        params.add(param("nickname", nickname));
        addParam(params, "avatarUrl", avatarUrl);
        // Signed over socialUid then socialType, the reverse of the login request's order.
        params.add(param("sign", sign(socialUid, String.valueOf(socialType))));
    }

    @Override
    protected String getPath() {
        return ApiConfig.buildUrl(ApiConfig.registerPath);
    }

    @Override
    protected ApiResponse createResponse(byte[] data, Object passback) {
        return new RegisterResponse(data, passback);
    }

    @Override
    protected int getMethod() {
        return METHOD_POST;
    }
}
