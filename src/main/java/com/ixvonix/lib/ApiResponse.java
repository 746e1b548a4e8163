/*
 * Turns raw reply bytes into a status in the constructor. Null bytes mean ERROR_CODE_NETWORK.
 * Otherwise the UTF-8 text is parsed as JSON and passed to parseResponse, which subclasses
 * override. A JSON or encoding failure sets ERROR_CODE_PARSE.
 */
package com.ixvonix.lib;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * A server reply: the body is parsed when the response is made. code and message tell how the
 * call went (0 is success); a missing body or one that can't be parsed sets an error code.
 */
public class ApiResponse {

    public static final int ERROR_CODE_NETWORK = -1;
    public static final int ERROR_CODE_PARSE = -2;

    public int code;
    public String message;

    public ApiResponse(byte[] data, Object passback) {
        if (data == null) {
            setCode(ERROR_CODE_NETWORK);
            message = "Network error";
            return;
        }
        try {
            // This runs inside the superclass constructor, so a subclass field initializer would
            // run afterwards and overwrite what parseResponse stored.
            parseResponse(new JSONObject(new String(data, "UTF-8")));
        } catch (JSONException | UnsupportedEncodingException ex) {
            setCode(ERROR_CODE_PARSE);
            message = ex.getMessage();
        }
    }

    public void setCode(int code) {
        this.code = code;
    }

    protected void parseResponse(JSONObject content) throws JSONException {
        setCode(content.getInt("code"));
        // A missing "msg" leaves message null, while a missing "code" throws and ends as
        // ERROR_CODE_PARSE.
        message = content.optString("msg", null);
    }
}
