package com.ixvonix.lib;

public class ApiConfig {

    public static final String loginPath = "/live-emoji-api/user/login.action";
    public static final String registerPath = "/live-emoji-api/user/register.action";
    public static final String uploadWorksPath = "/live-emoji-api/works/uploadWorks.action";
    public static final String hotWorksListPath = "/live-emoji-api/square/getHotWorksList.action";
    public static final String userWorksListPath = "/live-emoji-api/works/getUserWorksList.action";
    public static final String allEmojiPath = "/live-emoji-api/works/getAllEmoji.action";

    // host addresses
    private static String releaseHost = "https://api.sample.example";
    private static String testHost = "https://api-test.sample.example";
    // we use only one current host to determine test/release mode
    private static String currentHost = "https://api.sample.example";

    public static void setTestMode(boolean enable) {
        if (enable) {
            currentHost = testHost;
        } else {
            currentHost = releaseHost;
        }
    }

    /**
     * A setting: points both modes at another server, such as one on this machine.
     */
    public static void setHost(String host) {
        releaseHost = host;
        testHost = host;
        currentHost = host;
    }

    public static String buildUrl(String path) {
        return currentHost + path;
    }
}
