/*
 * Reads a user's works reply: the hasMore flag and a worksList array, with each entry turned into
 * a WorkInfo in array order.
 */
package com.ixvonix.lib;

import com.torberio.liveemoji.model.WorkInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserWorksResponse extends ApiResultResponse {

    public boolean hasMore;
    public List<WorkInfo> worksList;

    public UserWorksResponse(byte[] data, Object passback) {
        super(data, passback);
    }

    @Override
    protected void parseData(JSONObject data) throws JSONException  {
        // Read before the list, so a missing hasMore throws before worksList is built.
        hasMore = data.getBoolean("hasMore");
        JSONArray array = data.getJSONArray("worksList");
        worksList = new ArrayList<WorkInfo>();
        for (int i = 0; i < array.length(); i++) {
            // Each entry must be a JSON object; anything else fails this cast.
            JSONObject obj = (JSONObject) array.get(i);
            WorkInfo work = new WorkInfo();
            work.setmId(obj.getInt("id"));
            work.setmUid(obj.getString("uid"));
            work.setmUniqueKey(obj.getString("uniqueKey"));
            // The reply's nickname key fills the author nickname.
            work.setmAuthorNickname(obj.getString("nickname"));
            work.setmSmallImgUrl(obj.getString("smallImgUrl"));
            work.setmUrl(obj.getString("url"));
            worksList.add(work);
        }
    }
}
