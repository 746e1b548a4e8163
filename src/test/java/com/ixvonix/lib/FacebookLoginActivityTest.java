/*
 * Runs FacebookLoginActivity's sign-in against the server from ServerTestBase. The tests set the
 * facebook token and profile by hand to choose each path: a new account registers and copies its
 * avatar, a known account logs in and later logs in silently from its stored id, no account
 * cancels, and a new account without a profile gives a bind error. The callback records each
 * outcome as a string, so a test can compare the whole sequence.
 */
package com.ixvonix.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.torberio.liveemoji.utils.Auth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginActivityTest extends ServerTestBase {

    private FacebookLoginActivity activity;
    /**
     * Each callback adds one entry, so a doubled or wrong callback shows up as an extra or
     * different entry.
     */
    private final List<String> outcomes = new ArrayList<>();
    private final FacebookLoginActivity.LoginCallback callback = new FacebookLoginActivity.LoginCallback() {
        @Override
        public void onLoginSuccess() {
            outcomes.add("success");
        }

        @Override
        public void onLoginError(int status, String statusMessage) {
            outcomes.add("error " + status);
        }

        @Override
        public void onFacebookError(FacebookException exception) {
            outcomes.add("facebook error");
        }

        @Override
        public void onLoginCancel() {
            outcomes.add("cancel");
        }

        @Override
        public void onBindError(int status, String statusMessage) {
            outcomes.add("bind error " + status + " " + statusMessage);
        }
    };

    @Before
    public void setUp() {
        // The known-account test relies on this secret, because it computes the expected open id
        // with sha1Pair from the facebook id and this secret.
        Auth.setSecret(Auth.UID_SECRET, "uid-secret");
        // Clearing the token and the profile starts every test signed out.
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
        activity = Robolectric.buildActivity(FacebookLoginActivity.class).setup().get();
    }

    private void signIn(FacebookLoginActivity.LoginCallback callback) {
        activity.ensureLoggedIn(callback);
        // Waits until the first outcome has been recorded.
        await(() -> !outcomes.isEmpty());
    }

    @Test
    public void aNewAccountSignsInRegistersWithItsAvatarThenLogsOut() {
        byte[] picture = "a profile picture".getBytes();
        // The picture is put on the CDN first so the profile's picture link resolves to these
        // bytes; they must later be found again under an image/ key.
        server.putObject(CdnConfig.BUCKET_NAME, "pictures/ann", picture);
        AccessToken.setCurrentAccessToken(new AccessToken("fb-ann"));
        Profile.setCurrentProfile(new Profile("Ann", Uri.parse(server.getCdnBaseUrl() + "pictures/ann")));
        assertTrue(activity.isLoginRequired());

        signIn(callback);
        assertEquals(Collections.singletonList("success"), outcomes);
        assertFalse(activity.isLoginRequired());
        assertEquals("Ann", DeviceInfo.getNickname());
        // The avatar URL is the CDN base followed by a key; removing the base leaves the key that
        // must hold the copied bytes.
        String avatarKey = DeviceInfo.getAvatarUrl().substring(server.getCdnBaseUrl().length());
        assertTrue(avatarKey, avatarKey.startsWith("image/"));
        assertArrayEquals(picture, server.getObject(CdnConfig.BUCKET_NAME, avatarKey));
        // The progress dialog shown during sign-in must be gone once sign-in finishes.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        activity.logout();
        assertTrue(activity.isLoginRequired());
        assertNull(DeviceInfo.getUid());
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void aKnownAccountLogsInAndLaterLogsInSilentlyWithItsStoredId() {
        String openUid = AppUtils.sha1Pair("fb-bo", "uid-secret");
        // Bo is registered in advance under the open id derived from "fb-bo" and the secret, so
        // sign-in must find this account and not create a new one.
        RegisterResponse bo = (RegisterResponse) call(new SocialRegisterRequest(5, openUid, "Bo", null));
        AccessToken.setCurrentAccessToken(new AccessToken("fb-bo"));

        signIn(callback);
        assertEquals(Collections.singletonList("success"), outcomes);
        assertEquals(bo.uid, DeviceInfo.getUid());
        assertEquals("Bo", DeviceInfo.getNickname());

        // With the uid and the token both cleared, only the stored open id is left; the null
        // callback checks that the silent path alone brings back the same uid.
        DeviceInfo.setUid(null);
        AccessToken.setCurrentAccessToken(null);
        activity.ensureLoggedIn(null);
        await(() -> DeviceInfo.getUid() != null);
        assertEquals(bo.uid, DeviceInfo.getUid());
    }

    @Test
    public void signInWithNoFacebookAccountIsCancelled() {
        signIn(callback);
        assertEquals(Collections.singletonList("cancel"), outcomes);
        assertTrue(activity.isLoginRequired());
    }

    @Test
    public void aNewAccountWithoutAProfileIsABindErrorAndTheSpinnerGoes() {
        AccessToken.setCurrentAccessToken(new AccessToken("fb-cy"));
        signIn(callback);
        // The bind error carries status -20 and the message for failing to fetch the social info.
        assertEquals(Arrays.asList("bind error -20 " + activity.getString(com.torberio.liveemoji.R.string.error_fetching_social_info)),
                outcomes);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aStoredIdRemovedWithoutCommitAsksForLoginAgain() {
        // These two stored values on their own make a login unnecessary.
        PreferenceHelper.putString(activity, PreferenceHelper.OPEN_UID_KEY, "stored-id");
        PreferenceHelper.putInt(activity, PreferenceHelper.OPEN_TYPE_KEY, 5);
        assertFalse(activity.isLoginRequired());

        // A removal that is never committed must still count at once for isLoginRequired.
        PreferenceHelper.removeWithoutCommit(activity, PreferenceHelper.OPEN_UID_KEY);
        assertTrue(activity.isLoginRequired());
    }
}
