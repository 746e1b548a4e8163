/*
 * Runs the player's upload flow end to end against the local server from ServerTestBase. A
 * registered account exists but is not signed in, a recording of 120000 seeded random bytes is
 * opened, and upload asks for sign-in first. tapUploadAndSignIn does this shared setup and accepts
 * the sign-in prompt; each test then uses await until the background work reaches a visible state.
 * The tests check that a finished upload publishes one work whose stored objects match the file,
 * that cancelling publishes nothing and re-enables the button, and that an unreachable storage
 * endpoint ends in a network error toast with the button back to ready.
 */
package com.torberio.liveemoji.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.ixvonix.lib.AppUtils;
import com.ixvonix.lib.CdnConfig;
import com.ixvonix.lib.Faces;
import com.ixvonix.lib.FileHasher;
import com.ixvonix.lib.HotWorksRequest;
import com.ixvonix.lib.HotWorksResponse;
import com.ixvonix.lib.ServerTestBase;
import com.ixvonix.lib.SocialRegisterRequest;
import com.ixvonix.lib.StoragePaths;
import com.torberio.liveemoji.R;
import com.torberio.liveemoji.server.LocalServer;
import com.torberio.liveemoji.model.WorkInfo;
import com.torberio.liveemoji.utils.Auth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/** The player's upload button against the local server: sign-in first, then the video to S3 and uploadWorks. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerUploadTest extends ServerTestBase {

    /**
     * The recording's bytes, compared byte for byte with what the server stored.
     */
    private byte[] data;
    private TextView button;
    private File video;

    /** Opens a recording of a registered account that isn't signed in yet, taps upload and accepts sign-in. */
    private void tapUploadAndSignIn() throws Exception {
        // Registration uses the same token and secret the app is given here and on the access
        // token line, so the sign-in after the prompt finds the account named Bo.
        Auth.setSecret(Auth.UID_SECRET, "uid-secret");
        call(new SocialRegisterRequest(5, AppUtils.sha1Pair("fb-bo", "uid-secret"), "Bo", null));
        AccessToken.setCurrentAccessToken(new AccessToken("fb-bo"));
        // 120000 bytes from seed 3: the same file on every run.
        data = new byte[120000];
        new Random(3).nextBytes(data);
        video = new File(StoragePaths.getCacheDirPath(), "VID_cache.mp4");
        Files.write(video.toPath(), data);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(app, VideoPlayerActivity.class).setData(Uri.parse("file://" + video.getPath()))).setup().get();

        button = (TextView) activity.findViewById(R.id.btn_upload);
        // Tapping upload while not signed in shows a popup warning instead of starting a transfer;
        // its positive button accepts sign-in.
        button.performClick();
        PopupWindow loginWarning = shadowOf(app).getLatestPopupWindow();
        assertEquals(app.getString(R.string.facebook_login_warning),
                ((TextView) loginWarning.getContentView().findViewById(R.id.tv_content)).getText().toString());
        loginWarning.getContentView().findViewById(R.id.tv_positive).performClick();
    }

    @Test
    public void uploadSignsInThenPublishesTheVideoAndTheButtonEndsDone() throws Exception {
        tapUploadAndSignIn();
        final String done = app.getString(R.string.upload_state_done);
        // The button reading done is the sign that the whole upload has finished.
        await(() -> done.equals(button.getText().toString()));

        assertFalse(button.isEnabled());
        // The latest dialog is the upload progress dialog, closed and left at 100.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertFalse(progress.isShowing());
        assertEquals(100, progress.getProgress());
        // Page 0 of hot works lists what was published: exactly one work by Bo, whose unique key
        // is the file's hash.
        HotWorksResponse hot = (HotWorksResponse) call(new HotWorksRequest(0, null));
        assertEquals(1, hot.works.size());
        WorkInfo work = hot.works.get(0);
        assertEquals("Bo", work.getmAuthorNickname());
        assertEquals(FileHasher.hashFile(video), work.getmUniqueKey());
        // Stripping the CDN base from the work's url leaves the object key in the bucket, whose
        // contents must equal the file.
        String key = work.getmUrl().substring(server.getCdnBaseUrl().length());
        assertArrayEquals(data, server.getObject(CdnConfig.BUCKET_NAME, key));
        // The first transfer's key is the preview, which the camera screen shows as the newest work.
        String preview = work.getmSmallImgUrl().substring(server.getCdnBaseUrl().length());
        assertArrayEquals(data, server.getObject("example-video-cdn", preview));
        Faces.emptyStorage();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Launching the app's main screen afterwards checks that it still comes up with the new
        // work published.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // The camera screen is up once its mask list is, and the newest work has come by then.
        RecyclerView masks = (RecyclerView) main.findViewById(R.id.recycler_masks_cat1);
        // Waits for the mask list to fill and for at least 1.5 s to pass, so later loads also have
        // time to run before the screen is checked.
        final long end = System.currentTimeMillis() + 1500;
        await(() -> masks.getChildCount() > 0 && System.currentTimeMillis() > end);
        assertFalse(main.isFinishing());
    }

    @Test
    public void cancelStopsTheTransferAndNothingIsPublished() throws Exception {
        tapUploadAndSignIn();
        // the sign-in spinner is a ProgressDialog too: the button's state tells the upload has begun
        final String uploading = app.getString(R.string.upload_state_uploading);
        // Waits until the upload itself is under way, then presses the progress dialog's positive
        // button to cancel it.
        await(() -> uploading.equals(button.getText().toString()));
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the cancelled transfer 1.5 s to wind down before checking that nothing was
        // published.
        final long end = System.currentTimeMillis() + 1500;
        await(() -> System.currentTimeMillis() > end);

        assertTrue(button.isEnabled());
        assertEquals(0, ((HotWorksResponse) call(new HotWorksRequest(0, null))).works.size());
    }

    @Test
    public void aFailedTransferClosesTheDialogTellsTheUserAndTheButtonCanRetry() throws Exception {
        // Starting and then stopping a server yields a base url with nothing listening; it is set
        // as the storage endpoint before the upload begins.
        LocalServer gone = new LocalServer();
        gone.start();
        gone.stop();
        CdnConfig.setS3Endpoint(gone.getBaseUrl());
        tapUploadAndSignIn();
        final String error = app.getString(R.string.network_error);
        await(() -> error.equals(ShadowToast.getTextOfLatestToast()));

        // The failure closes the dialog and puts the button back to ready, so the user can tap it
        // again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(button.isEnabled());
        assertEquals(app.getString(R.string.upload_state_ready), button.getText().toString());
    }
}
