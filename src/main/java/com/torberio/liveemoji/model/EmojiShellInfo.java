/*
 * Holds one effect pack's fields behind m-prefixed getters and setters, with no logic.
 * EmojiDbHelper.insert writes every field except mDownloadProgress to the table. InAppEmojis fills
 * the same fields for the packs shipped in the assets.
 */
package com.torberio.liveemoji.model;

/**
 * One effect pack: a row of the emoji_shell table, or an item of the shop's list.
 * Status: 0 installed, 1 install failed, 2 not downloaded, 3 downloading.
 */
public class EmojiShellInfo {

    /**
     * The key for EmojiDbHelper's update and delete; unique in the table. For the shipped packs it
     * is the pack's index in InAppEmojis.
     */
    private int mEmojiId;
    /**
     * The shipped packs all carry 25 here, with "2.5" as the name below.
     */
    private int mSupportVersionCode;
    private String mSupportVersionName;
    /**
     * For the shipped packs this is the folder name plus ".zip", for example "clown.zip".
     */
    private String mResourceKey;
    private String mPreviewUrl;
    /**
     * One of the codes 0 to 3 from the class comment.
     */
    private int mStatus;
    /**
     * Written to the table as 1 or 0; false unless set.
     */
    private boolean mIsNew;
    /**
     * Not among the columns EmojiDbHelper.insert writes, so it lives only in memory and is lost
     * when a pack is read back from the table.
     */
    private int mDownloadProgress;

    public int getmEmojiId() {
        return mEmojiId;
    }

    public void setmEmojiId(int emojiId) {
        mEmojiId = emojiId;
    }

    public int getmSupportVersionCode() {
        return mSupportVersionCode;
    }

    public void setmSupportVersionCode(int supportVersionCode) {
        mSupportVersionCode = supportVersionCode;
    }

    public String getmSupportVersionName() {
        return mSupportVersionName;
    }

    public void setmSupportVersionName(String supportVersionName) {
        mSupportVersionName = supportVersionName;
    }

    public String getmResourceKey() {
        return mResourceKey;
    }

    public void setmResourceKey(String resourceKey) {
        mResourceKey = resourceKey;
    }

    public String getmPreviewUrl() {
        return mPreviewUrl;
    }

    public void setmPreviewUrl(String previewUrl) {
        mPreviewUrl = previewUrl;
    }

    public int getmStatus() {
        return mStatus;
    }

    public void setmStatus(int status) {
        mStatus = status;
    }

    public boolean ismIsNew() {
        return mIsNew;
    }

    public void setmIsNew(boolean isNew) {
        mIsNew = isNew;
    }

    public int getmDownloadProgress() {
        return mDownloadProgress;
    }

    public void setmDownloadProgress(int downloadProgress) {
        mDownloadProgress = downloadProgress;
    }
}
