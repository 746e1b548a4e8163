/*
 * Base for API requests that carry the common device parameters and a SHA-1 signature. Subclasses
 * call super.addCommonParams first, then append their own fields with param or addParam, and sign
 * chosen values with sign.
 */
package com.ixvonix.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

public abstract class SignedApiRequest extends ApiRequest {

    public HttpUriRequest getRequest() {
        return httpRequest;
    }

    @Override
    protected void addCommonParams(List<NameValuePair> params) {
        // uid is left out entirely when unknown, instead of being sent as the text "null".
        if (DeviceInfo.getUid() != null) {
            params.add(param("uid", DeviceInfo.getUid()));
        }
        params.add(param("ver", DeviceInfo.getVersionCode()));
        params.add(param("vn", DeviceInfo.getVersionName()));
        params.add(param("ct", DeviceInfo.getOsType()));
        params.add(param("net", DeviceInfo.getNetworkType()));
        params.add(param("rs", DeviceInfo.getScreenSize()));
        params.add(param("cn", DeviceInfo.getMarket()));
        params.add(param("dm", DeviceInfo.getDeviceModel()));
        params.add(param("ov", DeviceInfo.getOsVersion()));
        params.add(param("aal", DeviceInfo.getSdkVersion()));
        params.add(param("guid", DeviceInfo.getDeviceUuid()));
        addParam(params, "lang", AppUtils.getLocaleString());
    }

    protected NameValuePair param(String name, int value) {
        return new BasicNameValuePair(name, String.valueOf(value));
    }

    protected NameValuePair param(String name, String value) {
        // A null value is sent as the literal text "null", whereas addParam leaves the pair out.
        return new BasicNameValuePair(name, value == null ? "null" : value);
    }

    protected void addParam(List<NameValuePair> params, String name, Object value) {
        if (value != null) {
            params.add(new BasicNameValuePair(name, value.toString()));
        }
    }

    protected String sign(String... params) {
        List<String> paramList = new ArrayList<String>();
        for (String param : params) {
            paramList.add(param);
        }
        return signParams(paramList);
    }

    protected String signParams(List<String> params) {
        // Sorts in place in String order, so the list passed in is reordered and "10" comes before
        // "9". sign passes a fresh list, so its caller's arguments are untouched.
        Collections.sort(params);
        String signStr = "";
        for (int i = 0; i < params.size(); i++) {
            signStr += params.get(i);
        }
        // The sorted values are joined with no separator before the secret is added: "7" and "20"
        // sort to "20","7" and give "207" plus the secret.
        signStr += DeviceInfo.getSignatureSecret();
        return AppUtils.sha1Hex(signStr);
    }

}
