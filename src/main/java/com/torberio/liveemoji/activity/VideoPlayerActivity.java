/*
 * Plays one emoji video in a loop and lets the user save, edit, share or upload it, with the
 * visible controls chosen by the launch type read from the starting intent. onCreate wires the
 * views and reads the extras. onResume builds a VideoPlayer for the current URI, routed through
 * the proxy cache for community videos, and onPause releases it, so a player exists only while the
 * screen is resumed. Playback callbacks drive the loading overlay and restart the video when it
 * ends. Share and upload actions first copy a recorded video to the save directory; upload then
 * logs in, sends the file to S3 and registers it with the server.
 */
package com.torberio.liveemoji.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.facebook.FacebookException;
import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.util.Util;
import com.ixvonix.lib.CacheListener;
import com.ixvonix.lib.CacheManager;
import com.ixvonix.lib.ApiRequest;
import com.ixvonix.lib.ApiResponse;
import com.ixvonix.lib.InterstitialAdManager;
import com.ixvonix.lib.ShareActivity;
import com.ixvonix.lib.FacebookLoginActivity;
import com.ixvonix.lib.StoragePaths;
import com.ixvonix.lib.CdnConfig;
import com.ixvonix.lib.UploadTask;
import com.ixvonix.lib.UploadWorksRequest;
import com.ixvonix.lib.UploadWorksResponse;
import com.ixvonix.lib.VideoPlayer;
import com.ixvonix.lib.ExoPlayerRendererBuilder;
import com.ixvonix.lib.FileUtils;
import com.ixvonix.lib.EventLogger;
import com.ixvonix.lib.FileHasher;
import com.ixvonix.lib.DeleteAlertDialog;
import com.squareup.picasso.Picasso;
import com.torberio.liveemoji.R;
import com.torberio.liveemoji.app.LiveEmojiApplication;
import com.torberio.liveemoji.provider.EmojiProvider;
import com.torberio.liveemoji.view.UploadButton;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Acts as the surface callback, click handler and player listener for itself, so every button and
 * playback event is routed through the methods below.
 */
public class VideoPlayerActivity extends ShareActivity implements SurfaceHolder.Callback, View.OnClickListener, VideoPlayer.PlayerListener
{
    /**
     * Intent extra keys read in readIntentExtras; a missing launch type falls back to
     * LAUNCH_TYPE_RECORD, not to this field's initial value.
     */
    public static final String EXTRA_LAUNCH_TYPE = "activity_launch_type";
    public static final String EXTRA_VIDEO_UPLOAD_STATUS = "video_upload_status";

    /**
     * The launch type decides which buttons updateViews shows, whether the source goes through the
     * proxy cache, and what share links and event data carry.
     */
    public static final int LAUNCH_TYPE_RECORD = 0; // from local
    public static final int LAUNCH_TYPE_LOCAL_GALLERY = 1; // from storage, i.e preview mode
    public static final int LAUNCH_TYPE_COMMUNITY = 2; // from remote



    private AspectRatioFrameLayout videoFrame;
    /**
     * The initial value is overwritten in readIntentExtras during onCreate before anything reads
     * it.
     */
    private int launchType = VideoPlayerActivity.LAUNCH_TYPE_LOCAL_GALLERY;

    private SurfaceView surfaceView;
    private VideoPlayer player;
    /**
     * Set when a new player is built or after a playback error; preparePlayer calls prepare only
     * while it is true and then clears it.
     */
    private boolean playerNeedsPrepare;
    /**
     * Seek target for a newly built player; releasePlayer resets it to 0, so each rebuilt player
     * starts from the beginning.
     */
    private long playerPosition;
    private Uri videoUri;
    private CacheManager cacheManager;
    private CacheListener cacheListener;

    /**
     * Set only once, by the cache listener, to the proxied .mp4 once it is fully cached;
     * getShareableUri reads it for community videos.
     */
    private File cachedFile;
    /**
     * videoPath is the file currently shown and is replaced by an edit result, savedVideoPath is
     * where saveVideo copies it, and originalVideoPath keeps the first path from the intent.
     */
    private String videoPath;
    private String savedVideoPath;
    private String originalVideoPath;

    /**
     * Read by updateViews to choose the upload button state; set by the intent, the server
     * response, and reset after an edit.
     */
    private boolean uploaded;

    private View backButton, shareInstagramButton, shareFacebookButton, shareMessengerButton, shareWhatsAppButton, shareMoreButton;
    private View saveButton, editButton, authorLayout;
    private String emojiId;

    private String textAnimationName;
    private String animationText;
    private UploadButton uploadButton;

    /**
     * Guards saveVideo so the current video is copied at most once; cleared when an edit returns a
     * new file.
     */
    private boolean videoSaved;
    /**
     * True for local launches; community launches start false and the cache listener turns it true
     * once the whole file is cached, which hides the overlay in non-ready states.
     */
    private boolean hideLoadingIndicator;
    private String avatarUrl;
    private String nickName;
    private String imageUrl;

    private ImageView avatarView;
    private TextView nickNameView;
    private View loadingView;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Runs before setContentView so the window flags are in place before the layout is first
        // shown.
        configureStatusBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        initViews();
        // Must follow initViews, because updateViews inside it touches the views found there.
        initState();

        // Preloads an interstitial so one can be shown when the save button is tapped.
        InterstitialAdManager.getInstance().preloadAd(getApplicationContext(), "ca-app-pub-0000000000000000/0000000000");

    }

    private void configureStatusBar() {
        // setStatusBarColor exists only from API 21, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.basic_black));
        }
    }

    private void initViews() {
        videoFrame = (AspectRatioFrameLayout) findViewById(R.id.video_frame);
        surfaceView = (SurfaceView) findViewById(R.id.surface_view);
        // Registering the callback lets the player be attached to and detached from the surface as
        // it is created and destroyed.
        surfaceView.getHolder().addCallback(this);

        backButton = findViewById(R.id.ib_back);
        saveButton = findViewById(R.id.iv_actionbar_right1);
        editButton = findViewById(R.id.iv_actionbar_right2);

        shareInstagramButton = findViewById(R.id.iv_share_instagram);
        shareFacebookButton = findViewById(R.id.iv_share_facebook);
        shareMessengerButton = findViewById(R.id.iv_share_messenger);
        shareWhatsAppButton = findViewById(R.id.iv_share_whatsapp);
        shareMoreButton = findViewById(R.id.iv_share_more);

        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        editButton.setOnClickListener(this);

        shareInstagramButton.setOnClickListener(this);
        shareFacebookButton.setOnClickListener(this);
        shareMessengerButton.setOnClickListener(this);
        shareWhatsAppButton.setOnClickListener(this);
        shareMoreButton.setOnClickListener(this);

        uploadButton = (UploadButton) findViewById(R.id.btn_upload);
        uploadButton.setOnClickListener(this);

        authorLayout = findViewById(R.id.layout_auth);


        avatarView = (ImageView) findViewById(R.id.iv_avatar);
        nickNameView = (TextView) findViewById(R.id.tv_nick_name);

        // The frame animation is started once here; later code only toggles the view's visibility.
        loadingView = findViewById(R.id.loading_frame);
        ((AnimationDrawable) loadingView.getBackground()).start();
    }

    private void initState() {
        uploaded = false;
        cacheManager = LiveEmojiApplication.getProxyCache(this);
        // Reports cache progress for community videos once loadVideoSource registers it for the
        // remote URL.
        cacheListener = new CacheListener()
        {
            @Override public void onCacheUpdate(File file, String url, int percentsAvailable)
            {
                // Only the first fully available .mp4 is kept; partial updates, other files and
                // later updates are ignored. Example: 60% is skipped, 100% on clip.mp4 sets
                // cachedFile and hides the overlay.
                if (cachedFile == null && percentsAvailable == 100 && file.toString().endsWith(".mp4"))
                {
                    cachedFile = file;
                    hideLoadingIndicator = true;
                }
            }
        };

        // Extras must be read before updateViews, which depends on launchType, uploaded, avatarUrl
        // and nickName.
        readIntentExtras();
        updateViews();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();

        emojiId = getIntent().getStringExtra("emoji_id");

        videoUri = intent.getData();
        // The intent must carry a data URI, because getPath is called on it directly; both paths
        // start equal and diverge only after an edit.
        videoPath = originalVideoPath = videoUri.getPath();
        launchType = intent.getIntExtra(EXTRA_LAUNCH_TYPE, LAUNCH_TYPE_RECORD);

        avatarUrl = intent.getStringExtra("avatar_url");
        nickName = intent.getStringExtra("nick_name");
        imageUrl = intent.getStringExtra("img_url");

        uploaded = intent.getBooleanExtra(EXTRA_VIDEO_UPLOAD_STATUS, false);

    }

    private void updateViews() {

        // An uploaded video gets a disabled button in state 2; otherwise it is enabled in state 0.
        // State 1 is set only while an upload is running.
        if (uploaded) {
            uploadButton.setEnabled(false);
            uploadButton.setUploadState(2);
        } else {
            uploadButton.setEnabled(true);
            uploadButton.setUploadState(0);
        }

        // An unknown launch type leaves the layout's default visibility and keeps
        // hideLoadingIndicator unchanged.
        switch (launchType) {
            case LAUNCH_TYPE_RECORD:
                authorLayout.setVisibility(View.GONE);
                uploadButton.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.VISIBLE);
                hideLoadingIndicator = true;
                break;
            case LAUNCH_TYPE_LOCAL_GALLERY:
                authorLayout.setVisibility(View.GONE);
                uploadButton.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
                hideLoadingIndicator = true;
                break;
            case LAUNCH_TYPE_COMMUNITY:
                authorLayout.setVisibility(View.VISIBLE);
                uploadButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
                hideLoadingIndicator = false;
                break;
            default:
                break;
        }


        // Upload and edit are hidden in the other app variant
        if ("emoji.msqrd.egg.snow.livemoji".equals("com.example.liveemoji")) {
            uploadButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
        }

        // The avatar is loaded only when a URL was given, while the nickname is set even when it
        // is null.
        if (avatarUrl != null) {
            Picasso.with(this).load(Uri.parse(avatarUrl)).into(avatarView);
        }
        nickNameView.setText(nickName);
    }




    @Override
    public void onResume() {
        super.onResume();
        // The player is released in onPause, so each resume has to load the source again.
        loadVideoSource();
    }

    private void loadVideoSource() {

        Uri source = videoUri;
        // Community videos are played through the proxy: the listener is registered under the
        // remote URL and the player gets the local proxy URL that cacheManager returns for it.
        if (launchType == LAUNCH_TYPE_COMMUNITY) {
            String proxyUrl = videoUri.toString();
            cacheManager.registerCacheListener(cacheListener, proxyUrl);
            source = Uri.parse(cacheManager.getProxyUrl(proxyUrl));
        }

        // ExoPlayer
        if (player == null) {
            // After onPause the player is null, so a resume always builds a fresh one; the else
            // branch only pauses a player that already exists.
            preparePlayer(source);
        } else {
            player.setPlayWhenReady(false);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing here and unregistering the listener pairs with the work done in onResume, so
        // neither outlives the visible screen.
        releasePlayer();
        cacheManager.unregisterCacheListener(cacheListener);
    }

    private void preparePlayer(Uri uri) {
        // A new player is seeked to playerPosition before prepare, and flagged so prepare runs
        // exactly once for it.
        if (player == null) {
            player = new VideoPlayer(new ExoPlayerRendererBuilder(this, Util.getUserAgent(this, "LiveEmoji"), uri));
            player.addListener(this);
            player.seekTo(playerPosition);
            playerNeedsPrepare = true;
        }

        if (playerNeedsPrepare) {
            player.prepare();
            playerNeedsPrepare = false;
        }

        // The surface may not be created yet; in that case surfaceCreated attaches it later.
        player.setSurface(surfaceView.getHolder().getSurface());
        player.setPlayWhenReady(true);
    }

    private void releasePlayer() {
        if (player != null) {
            // Resetting the position here is what makes the loop and every resume start from the
            // first frame.
            playerPosition = 0;
            player.release();
            player = null;
        }
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState)
    {
        // Looping is done by tearing the player down and rebuilding it: loadVideoSource then finds
        // player null and prepares a new one. The switch below still runs for the ended state.
        if (playbackState == ExoPlayer.STATE_ENDED) {
            releasePlayer();
            loadVideoSource();
        }

        switch (playbackState)
        {
            case ExoPlayer.STATE_IDLE:
                // In every non-ready state the overlay shows only while hideLoadingIndicator is
                // false, that is a community video not yet fully cached; READY always hides it.
                loadingView.setVisibility(hideLoadingIndicator ? View.GONE : View.VISIBLE);
                break;
            case ExoPlayer.STATE_PREPARING:
                loadingView.setVisibility(hideLoadingIndicator ? View.GONE : View.VISIBLE);
                break;
            case ExoPlayer.STATE_BUFFERING:
                loadingView.setVisibility(hideLoadingIndicator ? View.GONE : View.VISIBLE);
                break;
            case ExoPlayer.STATE_READY:
                loadingView.setVisibility(View.GONE);
                break;
            case ExoPlayer.STATE_ENDED:
                loadingView.setVisibility(hideLoadingIndicator ? View.GONE : View.VISIBLE);
                break;
            default:
                loadingView.setVisibility(hideLoadingIndicator ? View.GONE : View.VISIBLE);
                break;
        }

    }

    @Override
    public void onError(Exception e)
    {
        // A failed video is reported and the screen is closed; the flag makes any later
        // preparePlayer call prepare again.
        playerNeedsPrepare = true;
        Toast.makeText(this, R.string.video_invalidate_warning, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio)
    {
        // The frame ratio uses the pixel aspect. Example: 640x480 with ratio 1.0 gives about
        // 1.333; a height of 0 gives 1 to avoid dividing by zero.
        float videoAspectRatio = (height == 0) ? 1 : (width * pixelWidthHeightRatio) / height;
        videoFrame.setAspectRatio(videoAspectRatio);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // Without a player there is nothing to attach; preparePlayer sets the surface when it
        // builds one.
        if (player != null) {
            player.setSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Clearing the surface stops the player from drawing to a surface that no longer exists.
        if (player != null) {
            player.clearSurface();
        }
    }

    @Override
    public void onClick(View v)
    {
        Uri shareableUri = null;

        switch (v.getId())
        {
            case R.id.btn_upload:
                // When a login is needed, a single-button dialog explains it and OK starts the
                // upload; the negative and dismiss callbacks do nothing, so closing the dialog
                // otherwise cancels.
                if (isLoginRequired()) {
                    DeleteAlertDialog alertDialog = new DeleteAlertDialog.DialogBuilder(this, findViewById(android.R.id.content))
                            .content(getString(R.string.facebook_login_warning))
                            .singleButton(true)
                            .buttonTexts("OK", "")
                            .setCallback(new DeleteAlertDialog.DialogCallback()
                            {
                                @Override public void onPositive()
                                {
                                    startUpload();
                                }

                                @Override public void onNegative()
                                {

                                }

                                @Override public void onDismiss()
                                {

                                }
                            }).build();
                    alertDialog.show();
                } else {
                    startUpload();
                }
                break;
            case R.id.iv_share_instagram:
                // Each share button first calls saveVideo without a message, which copies a
                // recorded video to the save directory once and does nothing for other launch
                // types.
                saveVideo(false);
                // May be null for a community video that is not fully cached; getShareableUri has
                // already shown a warning in that case.
                shareableUri = getShareableUri();
                shareToInstagram(shareableUri);
                break;
            case R.id.iv_share_facebook:
                saveVideo(false);
                Uri fbLink = null;
                buildShareLink();
                // Community videos are shared to Facebook as the web link with the preview image
                // and author nickname; local videos pass the file URI with null image and name.
                fbLink = launchType == LAUNCH_TYPE_COMMUNITY ? buildShareLink() : getShareableUri();
                shareToFacebook(fbLink, launchType == LAUNCH_TYPE_COMMUNITY ? Uri.parse(imageUrl) : null, launchType == LAUNCH_TYPE_COMMUNITY ? nickName : null);
                break;
            case R.id.iv_share_messenger:
                saveVideo(false);
                shareImage(getShareableUri());
                break;
            case R.id.iv_share_whatsapp:
                saveVideo(false);
                // WhatsApp and the channel picker below likewise get the web link for community
                // videos and the local URI otherwise.
                shareToWhatsApp(launchType == LAUNCH_TYPE_COMMUNITY ? buildShareLink() : getShareableUri());
                break;
            case R.id.iv_share_more:
                saveVideo(false);
                showChannelPicker(launchType == LAUNCH_TYPE_COMMUNITY ? buildShareLink() : null, getShareableUri());
                break;
            case R.id.ib_back:
                finish();
                break;
            case R.id.iv_actionbar_right1:
                // Hands the ad manager an intent for SaveAdActivity, then saves with a message and
                // closes this screen.
                InterstitialAdManager.getInstance().showAd(getApplicationContext(),
                        "ca-app-pub-0000000000000000/0000000000",
                        new Intent(getApplicationContext(), SaveAdActivity.class),
                        false);
                saveVideo(true);
                finish();
                break;
            case R.id.iv_actionbar_right2:
                // The editor always receives originalVideoPath, so each edit starts from the first
                // video rather than the last edit; its result arrives in onActivityResult under
                // request 1001.
                EventLogger.logOperation(this, null, "edit_video");
                Intent intent = new Intent(this, VideoEditActivity.class);
                intent.putExtra("result_uri", originalVideoPath);
                startActivityForResult(intent, 1001);
                break;
            default:
                break;
        }
    }

    private Uri buildShareLink() {
        String src = videoUri.toString();
        // Takes the last path segment without its extension as the share id. Example: a URI ending
        // in /abc123.mp4 yields v=abc123.
        String v = src.substring(src.lastIndexOf('/') + 1, src.lastIndexOf('.'));
        return Uri.parse("http://cdn.videoshare.example/share/share.html?v=" + v);
    }

    /**
     * Community videos resolve to the cached file; a path ending in .download has that suffix
     * removed, and the stripped file is used only if it exists. Example: clip.mp4.download becomes
     * clip.mp4. Local launches return videoUri as is.
     */
    private Uri getShareableUri() {
        Uri shareableUri = null;
        if (launchType == LAUNCH_TYPE_COMMUNITY) {
            if (cachedFile == null) {
                Toast.makeText(this, R.string.online_video_no_cache_warning, Toast.LENGTH_SHORT).show();
            } else {
                File target = cachedFile;
                if (cachedFile.toString().endsWith(".download")) {
                    target = new File(cachedFile.toString().replace(".download", ""));
                    if (!target.exists()) {
                        Toast.makeText(this, R.string.online_video_no_cache_warning, Toast.LENGTH_SHORT).show();
                    }
                }
                shareableUri = target.exists() ? Uri.parse("file://" + target.getAbsolutePath()) : null;
            }
        } else {
            shareableUri = videoUri;
        }
        return shareableUri;
    }

    @Override protected void onShareStart(String channel)
    {
        Map<String, String> eventData = new HashMap<>();
        eventData.put("share_channel", channel);
        // Text animation fields are logged only when an edit supplied both values.
        if (animationText != null && textAnimationName != null) {
            eventData.put("text_animation_name", textAnimationName);
            eventData.put("animate_text", animationText);
        }

        // works_origin tells the logged event where the shared video came from; an unknown launch
        // type omits it.
        switch (launchType)
        {
            case LAUNCH_TYPE_RECORD:
                eventData.put("works_origin", "record");
                break;
            case LAUNCH_TYPE_LOCAL_GALLERY:
                eventData.put("works_origin", "local_gallery");
                break;
            case LAUNCH_TYPE_COMMUNITY:
                eventData.put("works_origin", "community");
                break;
            default:
                break;
        }

        EventLogger.logEvent(this, eventData, "share_video", emojiId);
    }

    /**
     * Order: log the upload event, save a local copy, then require a login; the S3 upload starts
     * only on login success, and every failure path only logs a video_upload_error event.
     */
    private void startUpload() {
        reportUploadWorks();
        saveVideo(false);
        ensureLoggedIn(new FacebookLoginActivity.LoginCallback()
        {
            @Override public void onLoginSuccess()
            {
                uploadVideoToS3();
            }

            @Override public void onLoginError(final int code, final String message)
            {
                LinkedHashMap<String, String> params = new LinkedHashMap<>();
                params.put("error_msg", message);
                EventLogger.logEvent(VideoPlayerActivity.this, params, "video_upload_error", message);
            }

            @Override public void onBindError(final int code, final String message)
            {
                LinkedHashMap<String, String> params = new LinkedHashMap<>();
                params.put("error_msg", message);
                EventLogger.logEvent(VideoPlayerActivity.this, params, "video_upload_error", message);
            }

            @Override public void onLoginCancel()
            {
                LinkedHashMap<String, String> params = new LinkedHashMap<>();
                params.put("error_msg", "facebook cancel");
                EventLogger.logEvent(VideoPlayerActivity.this, params, "video_upload_error", "facebook cancel");
            }

            @Override public void onFacebookError(FacebookException fe)
            {
                String message = "facebook failed. " + fe.getMessage();
                LinkedHashMap<String, String> params = new LinkedHashMap<>();
                params.put("error_msg", message);
                EventLogger.logEvent(VideoPlayerActivity.this, params, "video_upload_error", message);
            }
        });
    }

    private void uploadVideoToS3() {
        // Nothing is uploaded, and no dialog shown, when the path gives no File or the file is
        // missing.
        File videoToUpload = FileHasher.toFile(videoPath);
        if (videoToUpload != null && videoToUpload.exists()) {
            try {
                // The name hashes the file's hash joined with the current time in milliseconds, so
                // uploading the same file twice gives different names.
                String fileName = "LiveEmoji_" + FileHasher.hashString(FileHasher.hashFile(videoToUpload) + String.valueOf(System.currentTimeMillis())) + ".jpeg";
                String key = CdnConfig.imageKey(fileName);
                // The transfer starts here with a public-read ACL under the key CdnConfig builds
                // from the name; its listener is attached further down.
                TransferObserver observer = CdnConfig.createTransferUtility().upload("example-video-cdn", key, videoToUpload, CannedAccessControlList.PublicRead);
                // The server request carries the local path and the S3 key; it is executed only
                // after the S3 transfer reports COMPLETED.
                final UploadWorksRequest request = new UploadWorksRequest(videoPath, key, null, null);

                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setTitle("Uploading video");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Back and outside touches cannot close the dialog, so the CANCEL button, a
                // finished request or an error are the only ways it goes away.
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "CANCEL", new DialogInterface.OnClickListener()
                {
                    @Override public void onClick(final DialogInterface dialog, final int which)
                    {
                        LinkedHashMap<String, String> params = new LinkedHashMap<>();
                        params.put("error_msg", "upload cancel");
                        EventLogger.logEvent(VideoPlayerActivity.this, params, "video_upload_error", "upload cancel");

                        // Cancelling logs the event, cancels the request, dismisses the dialog and
                        // lets updateViews restore the button from the unchanged uploaded flag.
                        request.cancelUpload();
                        progressDialog.dismiss();
                        updateViews();
                    }
                });
                progressDialog.show();

                // The request listener drives the dialog: it dismisses on completion or error and
                // reports progress.
                request.setListener(new UploadTask.UploadListener()
                {
                    @Override public void onStateChanged(final int id, final TransferState newState)
                    {
                        if (newState == TransferState.COMPLETED) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override public void onProgress(final int id, final long bytesCurrent, final long bytesTotal)
                    {
                        // Progress is a percentage of bytes sent. Example: 2,500,000 of 10,000,000
                        // bytes gives 25.
                        progressDialog.setMax(100);
                        progressDialog.setProgress((int) (100 * bytesCurrent / bytesTotal));
                    }

                    @Override public void onError(final int id, final Exception ex)
                    {
                        progressDialog.dismiss();
                    }
                });

                // The button stays disabled in state 1 until updateViews runs after the server
                // response, a cancel or an S3 failure.
                uploadButton.setEnabled(false);
                // Marks the upload as running so the button cannot start a second one.
                uploadButton.setUploadState(1);

                // The S3 listener only chains to the server request on completion; its own
                // progress callback is empty, so the dialog shows only the request's progress.
                observer.setTransferListener(new TransferListener()
                {
                    @Override public void onStateChanged(final int id, final TransferState newState)
                    {
                        if (newState == TransferState.COMPLETED) {
                            request.execute(new ApiRequest.ResponseCallback()
                            {
                                @Override public void onResponse(ApiResponse response)
                                {
                                    // With response code 0, status 0 means success and status 1
                                    // shows the reason but still marks the video uploaded; any
                                    // other status shows the reason and leaves uploaded false. A
                                    // non-zero code shows the response message.
                                    if (response.code == 0) {
                                        UploadWorksResponse uploadWorksResponse = (UploadWorksResponse) response;
                                        if (uploadWorksResponse.status == 0) {
                                            Toast.makeText(VideoPlayerActivity.this, "Upload Success", Toast.LENGTH_SHORT).show();
                                            uploaded = true;
                                        } else {
                                            Toast.makeText(VideoPlayerActivity.this, uploadWorksResponse.reason, Toast.LENGTH_SHORT).show();
                                            if (uploadWorksResponse.status == 1) {
                                                uploaded = true;
                                            }
                                        }
                                    } else {
                                        Toast.makeText(VideoPlayerActivity.this, response.message, Toast.LENGTH_SHORT).show();
                                    }

                                    // Runs in every outcome so the button leaves state 1 and
                                    // reflects the uploaded flag.
                                    updateViews();
                                }
                            });
                        }
                    }

                    @Override public void onProgressChanged(final int id, final long bytesCurrent, final long bytesTotal)
                    {
                    }

                    @Override public void onError(final int id, final Exception ex)
                    {
                        // An S3 failure is logged, then closes the dialog, tells the user and
                        // restores the button as a cancel does.
                        LinkedHashMap<String, String> params = new LinkedHashMap<>();
                        params.put("error_msg", "aws upload error");
                        EventLogger.logEvent(VideoPlayerActivity.this, params, "video_upload_error", "aws upload error");

                        ex.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(VideoPlayerActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                        updateViews();
                    }
                });

            } catch (NoSuchAlgorithmException | IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * withMsg is true only for the save button: it adds a save_video event and a success toast;
     * share and upload calls save silently.
     */
    private void saveVideo(boolean withMsg) {
        if (withMsg) {
            EventLogger.logEvent(this, null, "save_video", emojiId);
        }

        // Once the video has been saved, the file is not copied again

        if (!videoSaved && launchType == VideoPlayerActivity.LAUNCH_TYPE_RECORD) {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            // Copies land in the save directory as VID_ plus a yyyyMMdd_HHmmss timestamp and .mp4.
            savedVideoPath = StoragePaths.getSaveDirectory() + File.separator + "VID_" + timeStamp + ".mp4";
            FileUtils.copyFile(videoPath, savedVideoPath);

            if (withMsg) {
                Toast.makeText(this, R.string.save_video_success, Toast.LENGTH_SHORT).show();
            }
            // The scan broadcast makes the new file visible to media apps; markEmojiNew is called
            // on EmojiProvider, and videoSaved then blocks further copies.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + savedVideoPath)));
            EmojiProvider.markEmojiNew(this);
            videoSaved = true;
        }
    }

    /**
     * Logs an upload_works event, with text animation fields only when both were set by an edit.
     */
    private void reportUploadWorks() {
        Map<String, String> eventData = new HashMap<>();
        if (animationText != null && textAnimationName != null) {
            eventData.put("text_animation_name", textAnimationName);
            eventData.put("animate_text", animationText);
        }
        EventLogger.logEvent(this, eventData, "upload_works", emojiId);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1001 is the editor; a successful result resets videoSaved and uploaded so the
        // edited file can be saved and uploaded anew.
        switch (requestCode) {
            case 1001:
                if (resultCode == RESULT_OK && data != null) {
                    videoSaved = false;
                    uploaded = false;
                    clearProcessedUri();
                    // The edited path, text animation name and text replace the current ones, and
                    // videoUri is rebuilt as a file URI for playback and sharing.
                    videoPath = data.getStringExtra("result_uri");
                    textAnimationName = data.getStringExtra("text_animation");
                    animationText = data.getStringExtra("animation_text");
                    videoUri = Uri.parse("file://" + videoPath);

                    // The player is rebuilt on the new file only when a path came back;
                    // updateViews then refreshes the button for the reset uploaded flag.
                    if (videoPath != null) {
                        releasePlayer();
                        loadVideoSource();
                    }
                    updateViews();
                }
                break;
        }
    }
}
