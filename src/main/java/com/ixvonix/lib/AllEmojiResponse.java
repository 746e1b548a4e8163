/*
 * Turns the server's emojiList array into EmojiShellInfo objects, one per entry, in array order.
 */
package com.ixvonix.lib;

import com.torberio.liveemoji.model.EmojiShellInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllEmojiResponse extends ApiResultResponse {

    public List<EmojiShellInfo> emojis;

    public AllEmojiResponse(byte[] data, Object passback) {
        super(data, passback);
    }

    @Override
    protected void parseData(JSONObject data) throws JSONException
    {
        JSONArray array = data.getJSONArray("emojiList");
        // A fresh list is made on each parse. A missing key or wrong type in any entry throws
        // JSONException and stops the loop, leaving only the earlier entries in it.
        emojis = new ArrayList<EmojiShellInfo>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = (JSONObject) array.get(i);
            EmojiShellInfo work = new EmojiShellInfo();
            work.setmEmojiId(obj.getInt("emojiId"));
            work.setmResourceKey(obj.getString("resourceKey"));
            work.setmPreviewUrl(obj.getString("previewUrl"));
            work.setmSupportVersionCode(obj.getInt("supportVersionCode"));
            work.setmSupportVersionName(obj.getString("supportVersionName"));
            // Every parsed entry gets status 2, whatever the server sends.
            work.setmStatus(2);
            emojis.add(work);
        }
    }
}
