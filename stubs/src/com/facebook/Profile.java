// Stand-in for the Facebook SDK (core): the signed-in account's public profile; a test or the start sets the current one.
package com.facebook;

import android.net.Uri;

public final class Profile {

    private static Profile currentProfile;

    private final String name;
    private final Uri pictureUri;

    public Profile(String name, Uri pictureUri) {
        this.name = name;
        this.pictureUri = pictureUri;
    }

    public String getName() {
        return name;
    }

    /**
     * The profile picture at the asked size: the picture's address with the size as parameters.
     */
    public Uri getProfilePictureUri(int width, int height) {
        // Adds the size to the address given to the constructor; the real SDK builds the Graph API
        // picture address from the profile's id.
        return pictureUri.buildUpon()
                .appendQueryParameter("width", String.valueOf(width))
                .appendQueryParameter("height", String.valueOf(height))
                .build();
    }

    public static synchronized Profile getCurrentProfile() {
        return currentProfile;
    }

    public static synchronized void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }
}
