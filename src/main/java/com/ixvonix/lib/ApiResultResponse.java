/*
 * Reads the shared reply envelope. A non-zero "code" takes its error text from "msg". Code 0
 * requires a "result" object, whose optional "status" chooses between parseData and a failure
 * "reason". Subclasses supply parseData and read absent-able fields through the opt helpers.
 */
package com.ixvonix.lib;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiResultResponse extends ApiResponse {

    public static final int SUCCESS_CODE = 0;

    public int status;
    public String reason;

    public ApiResultResponse(byte[] data, Object passback) {
        super(data, passback);
    }

    @Override
    protected void parseResponse(JSONObject content) throws JSONException {
        Logger.e("Network", content.toString());
        setCode(content.getInt("code"));
        if (code == SUCCESS_CODE) {
            JSONObject result = content.getJSONObject("result");
            if (result.has("status")) {
                status = result.getInt("status");
                // Status 0, no status at all, or a non-zero status without "reason" all reach
                // parseData. Only a non-zero status that has a "reason" skips it; for example,
                // status 3 with a reason fills reason and leaves the data unparsed.
                if (status == 0) {
                    parseData(result);
                } else if (result.has("reason")) {
                    reason = result.getString("reason");
                } else {
                    parseData(result);
                }
            } else {
                parseData(result);
            }
        } else {
            message = content.getString("msg");
        }
    }

    protected abstract void parseData(JSONObject data) throws JSONException;

    protected String optString(JSONObject result, String key) throws JSONException {
        return result.has(key) ? result.getString(key) : null;
    }

    protected int optIntOrZero(JSONObject result, String key) throws JSONException {
        return optInt(result, key, 0);
    }

    protected int optInt(JSONObject result, String key, int defValue) throws JSONException {
        return result.has(key) ? result.getInt(key) : defValue;
    }

}
