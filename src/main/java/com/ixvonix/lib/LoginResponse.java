/*
 * Reads the uid, avatar URL and nickname from a login reply's data object into public fields.
 */
package com.ixvonix.lib;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponse extends ApiResultResponse {
    public static final int DEFAULT_TYPE = 1;

    public String uid;
    public String avatarUrl;
    public String nickname;

    public LoginResponse(byte[] data, Object passback) {
        super(data, passback);
    }

    @Override
    protected void parseData(JSONObject data) throws JSONException {
        // Each getString throws on a missing key, which leaves the fields after it null.
        uid = data.getString("uid");
        avatarUrl = data.getString("avatarUrl");
        nickname = data.getString("nickname");
    }
}
