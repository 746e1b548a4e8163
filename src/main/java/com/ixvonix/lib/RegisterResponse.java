/*
 * Holds the same three fields as a login reply, filled from a register reply's data object.
 */
package com.ixvonix.lib;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterResponse extends ApiResultResponse {

    public String uid;
    public String avatarUrl;
    public String nickname;

    public RegisterResponse(byte[] data, Object passback) {
        super(data, passback);
    }

    @Override
    protected void parseData(JSONObject data) throws JSONException {
        // A missing key throws JSONException before the later fields are set.
        uid = data.getString("uid");
        avatarUrl = data.getString("avatarUrl");
        nickname = data.getString("nickname");
    }

}
