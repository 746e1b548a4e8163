/*
 * Reads the new work's numeric id and URL from the upload reply.
 */
package com.ixvonix.lib;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadWorksResponse extends ApiResultResponse {

    public int id;
    public String url;

    public UploadWorksResponse(byte[] data, Object passback) {
        super(data, passback);
    }

    @Override
    protected void parseData(JSONObject data) throws JSONException {
        // getInt throws if id is missing or not numeric.
        id = data.getInt("id");
        url = data.getString("url");
    }
}
