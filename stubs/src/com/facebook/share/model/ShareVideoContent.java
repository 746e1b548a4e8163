// Stand-in for the Facebook SDK (share): a video post.
package com.facebook.share.model;

/**
 * Holds only the video; the SDK class also carries a title, description and preview photo.
 */
public final class ShareVideoContent extends ShareContent {

    private final ShareVideo video;

    private ShareVideoContent(ShareVideo video) {
        this.video = video;
    }

    public ShareVideo getVideo() {
        return video;
    }

    public static final class Builder {
        private ShareVideo video;

        public Builder setVideo(ShareVideo video) {
            this.video = video;
            return this;
        }

        public ShareVideoContent build() {
            return new ShareVideoContent(video);
        }
    }
}
