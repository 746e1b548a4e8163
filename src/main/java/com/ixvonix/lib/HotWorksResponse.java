/*
 * Turns the result object of a hot works reply into hasMore and a list of WorkInfo, one for each
 * element of hotWorksList.
 */
package com.ixvonix.lib;

import com.torberio.liveemoji.model.WorkInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotWorksResponse extends ApiResultResponse {

    public boolean hasMore;
    public List<WorkInfo> works;

    public HotWorksResponse(byte[] data, Object passback) {
        super(data, passback);
    }

    @Override
    protected void parseData(JSONObject result) throws JSONException {
        hasMore = result.getBoolean("hasMore");
        JSONArray arr = result.getJSONArray("hotWorksList");
        works = new ArrayList<WorkInfo>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject jInfo = (JSONObject) arr.get(i);
            WorkInfo info = new WorkInfo();
            info.setmId(jInfo.getInt("id"));
            info.setmUid(jInfo.getString("uid"));
            info.setmUniqueKey(jInfo.getString("uniqueKey"));
            info.setmAuthorAvatarUrl(jInfo.getString("authorAvatarUrl"));
            info.setmAuthorNickname(jInfo.getString("authorNickname"));
            info.setmSmallImgUrl(jInfo.getString("smallImgUrl"));
            info.setmUrl(jInfo.getString("url"));
            works.add(info);
        }
    }

}
