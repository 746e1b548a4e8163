/*
 * Exercises MenuActivity's account header and menu entries against a local server. The sign-in
 * tests set a Facebook token and a profile whose picture URL points into the test bucket. They
 * click sign in, wait for the header to fill, then log out; the failed-picture test reopens the
 * menu to check that the account persists. The last test clicks every entry, checking the feedback
 * request count, the activities started and the rate popup's choices, including how back behaves
 * while the popup is showing.
 */
package com.torberio.liveemoji.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.facebook.AccessToken;
import com.facebook.Profile;
import com.ixvonix.lib.CdnConfig;
import com.ixvonix.lib.DeviceInfo;
import com.ixvonix.lib.ServerTestBase;
import com.torberio.liveemoji.R;
import com.torberio.liveemoji.utils.Auth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest extends ServerTestBase {

    @Test
    public void signInFillsTheHeaderAndLogOutClearsIt() {
        // Sets the value Auth keeps under UID_SECRET before signing in.
        Auth.setSecret(Auth.UID_SECRET, "uid-secret");
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        // A small 8×8 PNG is stored in the bucket so the profile picture URL resolves to a real
        // image.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, picture);
        server.putObject(CdnConfig.BUCKET_NAME, "pictures/ann", picture.toByteArray());
        AccessToken.setCurrentAccessToken(new AccessToken("fb-ann"));
        Profile.setCurrentProfile(new Profile("Ann", Uri.parse(server.getCdnBaseUrl() + "pictures/ann")));
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        View signIn = menu.findViewById(R.id.btn_sign_in);
        View logOut = menu.findViewById(R.id.btn_logout);
        TextView nickName = (TextView) menu.findViewById(R.id.tv_nick_name);
        ImageView avatar = (ImageView) menu.findViewById(R.id.iv_avatar);
        // The log out button is hidden before sign in.
        assertEquals(View.GONE, logOut.getVisibility());

        signIn.performClick();
        // Sign in completes asynchronously, and log out becoming visible marks its end.
        await(() -> logOut.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, signIn.getVisibility());
        assertEquals("Ann", nickName.getText().toString());
        // Picasso hands its results on in batches after a delay: the clock moves on while waiting.
        await(() -> {
            // Each check moves the main looper clock on by 50 ms so the delayed batch gets
            // delivered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return avatar.getDrawable() != null;
        });

        logOut.performClick();
        // Log out clears the stored uid.
        assertNull(DeviceInfo.getUid());
        assertEquals(View.VISIBLE, signIn.getVisibility());
        assertEquals(View.GONE, nickName.getVisibility());
        // The avatar view keeps a BitmapDrawable whose bitmap has been cleared.
        assertNull(((BitmapDrawable) avatar.getDrawable()).getBitmap());
    }

    @Test
    public void anAccountWhosePictureFailedShowsItsNameAndTheMenuOpensAgain() {
        Auth.setSecret(Auth.UID_SECRET, "uid-secret");
        AccessToken.setCurrentAccessToken(new AccessToken("fb-cy"));
        // Nothing is stored under pictures/missing, so the picture download fails.
        Profile.setCurrentProfile(new Profile("Cy", Uri.parse(server.getCdnBaseUrl() + "pictures/missing")));
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        View logOut = menu.findViewById(R.id.btn_logout);
        menu.findViewById(R.id.btn_sign_in).performClick();
        await(() -> logOut.getVisibility() == View.VISIBLE);
        // A failed picture leaves the stored avatar URL empty while sign in still succeeds.
        assertEquals("", DeviceInfo.getAvatarUrl());

        MenuActivity again = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // A new menu shows the name from the account kept by the first one, without signing in
        // again.
        assertEquals("Cy", ((TextView) again.findViewById(R.id.tv_nick_name)).getText().toString());
        again.findViewById(R.id.btn_logout).performClick();
        // Logging out from the reopened menu brings sign in back.
        assertEquals(View.VISIBLE, again.findViewById(R.id.btn_sign_in).getVisibility());
    }

    @Test
    public void menuItemsOpenFeedbackTheStoreAndTheirScreens() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(menu);
        // Only the increase over this starting count is checked, so the test does not depend on
        // the counter's earlier value.
        int feedback = FeedbackAPI.getOpenRequests();
        menu.findViewById(R.id.btn_feedback).performClick();
        assertEquals(feedback + 1, FeedbackAPI.getOpenRequests());
        // Opening feedback hides its red dot.
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.iv_red_dot_feedback).getVisibility());
        menu.findViewById(R.id.btn_clean_window_setting).performClick();
        assertEquals(CleanWindowSettingActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.btn_about).performClick();
        assertEquals(AboutActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.tv_terms).performClick();
        // Terms and policy each start a view intent for their own page.
        assertEquals("http://www.apps.example/terms", shadow.getNextStartedActivity().getDataString());
        menu.findViewById(R.id.tv_policy).performClick();
        assertEquals("http://www.apps.example/privacy", shadow.getNextStartedActivity().getDataString());

        // The rate popup: back closes it first; like opens the store page, dislike opens feedback.
        menu.findViewById(R.id.btn_rate).performClick();
        // With the rate popup showing, back closes the popup and the activity keeps running.
        menu.onBackPressed();
        assertFalse(menu.isFinishing());
        menu.findViewById(R.id.btn_rate).performClick();
        Windows.popupView(menu, R.id.tv_like).performClick();
        Intent store = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Like opens the app's store page with ACTION_VIEW.
        assertEquals("https://play.google.com/store/apps/details?id=com.torberio.liveemoji", store.getDataString());
        menu.findViewById(R.id.btn_rate).performClick();
        Windows.popupView(menu, R.id.tv_dislike).performClick();
        // Dislike opens feedback, raising the count a second time.
        assertEquals(feedback + 2, FeedbackAPI.getOpenRequests());
        menu.findViewById(R.id.btn_rate).performClick();
        Windows.popupView(menu, R.id.tv_later).performClick();
        // Later dismisses the popup, so this back press finishes the activity.
        menu.onBackPressed();
        assertTrue(menu.isFinishing());
    }
}
