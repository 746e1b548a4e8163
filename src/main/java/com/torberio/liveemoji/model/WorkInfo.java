/*
 * A plain holder for one published video's fields: its ids, the author's avatar and nickname, and
 * the thumbnail and video URLs. There is no logic.
 */
package com.torberio.liveemoji.model;

/**
 * One published video in the community or in the user's own list.
 */
public class WorkInfo {

    /**
     * The numeric id of the work.
     */
    private int mId;
    private String mUid;
    /**
     * A string key for the work, separate from the numeric mId.
     */
    private String mUniqueKey;
    private String mAuthorAvatarUrl;
    private String mAuthorNickname;
    /**
     * The URL of the small preview image shown in lists.
     */
    private String mSmallImgUrl;
    /**
     * The URL of the video itself.
     */
    private String mUrl;

    public int getmId() {
        return mId;
    }

    public void setmId(int mId) {
        this.mId = mId;
    }

    public void setmUid(String mUid) {
        this.mUid = mUid;
    }

    public String getmUniqueKey() {
        return mUniqueKey;
    }

    public void setmUniqueKey(String mUniqueKey) {
        this.mUniqueKey = mUniqueKey;
    }

    public String getmAuthorAvatarUrl() {
        return mAuthorAvatarUrl;
    }

    public void setmAuthorAvatarUrl(String mAuthorAvatarUrl) {
        this.mAuthorAvatarUrl = mAuthorAvatarUrl;
    }

    public String getmAuthorNickname() {
        return mAuthorNickname;
    }

    public void setmAuthorNickname(String mAuthorNickname) {
        this.mAuthorNickname = mAuthorNickname;
    }

    public String getmSmallImgUrl() {
        return mSmallImgUrl;
    }

    public void setmSmallImgUrl(String mSmallImgUrl) {
        this.mSmallImgUrl = mSmallImgUrl;
    }

    public String getmUrl() {
        return mUrl;
    }

    public void setmUrl(String mUrl) {
        this.mUrl = mUrl;
    }
}
