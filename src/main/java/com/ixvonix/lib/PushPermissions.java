/*
 * Keeps one cloud-message permission name as a string constant.
 */
package com.ixvonix.lib;

public final class PushPermissions {
    public static final class PermissionStrings {
        public static final String c2dMessagePermission =
                "com.torberio.liveemoji.permission.C2D_MESSAGE";
    }
}
