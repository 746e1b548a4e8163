/*
 * Shares generated media from an activity that also carries the Facebook login flow.
 * showChannelPicker builds a list of share targets from the package manager once, leaving out four
 * custom-handled packages, and shows it in a full-screen popup; a tap sends the content uri to
 * targets found for text/plain and the image uri to the rest. Separate methods share to single
 * packages or through the Facebook share dialog, and shareImage first converts a video with
 * VideoToGifConverter, caching the output and sending it to Messenger as image/gif. onShareStart
 * is the hook subclasses override to see each share attempt.
 */
package com.ixvonix.lib;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.torberio.liveemoji.R;

import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends FacebookLoginActivity implements ChannelAdapter.ChannelListener {

    /**
     * Index 4 is passed to onShareStart by the picker, and 0 to 2 by the Instagram, Facebook and
     * Messenger methods.
     */
    protected static final String[] CHANNEL_NAMES = new String[]{"instagram", "facebook", "messenger", "whatsapp", "more"};

    private static final int REQUEST_CODE = 1000;

    private View popupView;
    private PopupWindow popup;
    private Uri imageUri;
    private Uri processedUri;
    private Uri contentUri;
    private RecyclerView channelList;
    private ShareDialog shareDialog;
    private List<ResolveInfo> channels = new ArrayList<>();
    private ChannelAdapter channelAdapter;
    private View cancelButton;
    /**
     * Set while a conversion is pending or running and cleared on completion or error; the
     * dialog's Cancel button calls cancel on it.
     */
    private VideoToGifConverter processingTask;
    /**
     * Number of entries at the head of channels that came from the text/plain query; positions
     * below it get contentUri.
     */
    private int directChannelCount;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getApplicationContext());
        shareDialog = new ShareDialog(this);
        initViews();
    }

    private void initViews() {
        popupView = LayoutInflater.from(this).inflate(R.layout.layout_share_channel, null);
        channelList = (RecyclerView) popupView.findViewById(R.id.recycler_share_channel);
        // Two rows laid out sideways, scrolling horizontally.
        channelList.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL));
        cancelButton = popupView.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup();
            }
        });
        popup = new PopupWindow(this);
        popup.setContentView(popupView);
        popup.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Closes the popup window when touch outside.
        popup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }

        });
    }

    @Override
    public void onChannelClick(int position) {
        // Only the package name is used, so the share intent is limited to the package rather than
        // the exact activity listed.
        String packageName = channels.get(position).activityInfo.packageName.toLowerCase();
        // Example: with three text/plain entries, positions 0 to 2 get contentUri and position 3
        // onward get imageUri.
        shareToPackage(packageName, position < directChannelCount ? contentUri : imageUri);
        dismissPopup();
    }

    private static boolean isHttpUri(Uri uri) {
        // A prefix test, so https uris also count; anything else is treated as local media.
        return uri.toString().startsWith("http");
    }

    protected void showChannelPicker(Uri emojiMediaUri, Uri emojiImageUri) {
        contentUri = emojiMediaUri;
        imageUri = emojiImageUri;
        onShareStart(CHANNEL_NAMES[4]);
        // The list is built on the first call only and reused, with directChannelCount, by every
        // later call.
        if (channels.size() == 0) {
            String[] customHandledChannels = new String[]{"com.whatsapp", "com.facebook.katana", // Facebook
                    "com.instagram.android", // Instagram
                    "com.facebook.orca", // Messenger
            };
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // Text targets are added only when there is a content uri; otherwise
            // directChannelCount stays 0 and every tap gets imageUri.
            if (contentUri != null) {
                shareIntent.setType("text/plain");
                List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);
                if (!resInfo.isEmpty()) {
                    for (ResolveInfo info : resInfo) {
                        String packageName = info.activityInfo.packageName.toLowerCase();
                        if (!packageName.equals(customHandledChannels[0]) && !packageName.equals(customHandledChannels[1])
                                && !packageName.equals(customHandledChannels[2])
                                && !packageName.equals(customHandledChannels[3])) {
                            channels.add(info);
                        }
                    }
                }
            }
            // Taken before the video targets are added, so it marks where the text/plain entries
            // end.
            directChannelCount = channels.size();
            // Handle video sharing.
            shareIntent.setType("video/*");
            List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);
            if (!resInfo.isEmpty()) {
                for (ResolveInfo info : resInfo) {
                    String packageName = info.activityInfo.packageName.toLowerCase();
                    // An activity already listed for text/plain is not listed again.
                    boolean listed = false;
                    // Matches on both package and activity class name, compared as given, while
                    // the excluded-package test uses the lower-cased name.
                    for (ResolveInfo channel : channels) {
                        listed |= channel.activityInfo.packageName.equals(info.activityInfo.packageName)
                                && channel.activityInfo.name.equals(info.activityInfo.name);
                    }
                    if (!packageName.equals(customHandledChannels[0])
                            && !packageName.equals(customHandledChannels[1])
                            && !packageName.equals(customHandledChannels[2])
                            && !packageName.equals(customHandledChannels[3])
                            && !listed) {
                        channels.add(info);
                    }
                }
            }
            channelAdapter = new ChannelAdapter(this, channels);
            channelAdapter.setListener(this);
            channelList.setAdapter(channelAdapter);
        }
        // Shown centered over the content view only if it is not already showing.
        if (!popup.isShowing()) {
            popup.showAtLocation(findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
        }
    }

    protected void shareToWhatsApp(Uri mediaUri) {
        // A null uri returns without calling onShareStart; otherwise onShareStart fires only
        // through shareToPackage, with the package name, once the app is found installed.
        if (mediaUri == null) {
            return;
        }
        if (!isAppInstalled("com.whatsapp")) {
            Toast.makeText(this, R.string.install_app_warning, Toast.LENGTH_SHORT).show();
        } else {
            shareToPackage("com.whatsapp", mediaUri);
        }
    }

    protected void shareToInstagram(Uri mediaUri) {
        // onShareStart fires before the null check, so it is reported even when nothing is shared;
        // shareToPackage then reports again with the package name.
        onShareStart(CHANNEL_NAMES[0]);
        if (mediaUri == null) {
            return;
        }
        if (!isAppInstalled("com.instagram.android")) {
            Toast.makeText(this, R.string.install_app_warning, Toast.LENGTH_SHORT).show();
        } else {
            shareToPackage("com.instagram.android", mediaUri);
        }
    }

    protected void shareToFacebook(Uri mediaUri, Uri contentUri, String caption) {
        onShareStart(CHANNEL_NAMES[1]);
        if (mediaUri == null) {
            return;
        }
        if (!isAppInstalled("com.facebook.katana")) {
            Toast.makeText(this, R.string.install_app_warning, Toast.LENGTH_SHORT).show();
        } else {
            // An http or https uri is shared as a link, with contentUri as its image and the
            // caption formatted into the description; any other uri is shared as video content
            // from its local url.
            if (isHttpUri(mediaUri)) {
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(mediaUri)
                        .setContentTitle(getString(R.string.share_title))
                        .setImageUrl(contentUri)
                        .setContentDescription(getString(R.string.share_description, caption))
                        .build();

                shareDialog.show(content);
            } else {
                ShareVideo video = new ShareVideo.Builder()
                        .setLocalUrl(mediaUri)
                        .build();
                ShareVideoContent content = new ShareVideoContent.Builder()
                        .setVideo(video)
                        .build();
                shareDialog.show(content);
            }
        }
    }

    protected void shareImage(Uri mediaUri) {
        // The first call starts a conversion that shares when it completes; later calls share the
        // cached result until clearProcessedUri resets it.
        if (processedUri == null) {
            // It has not been processed yet, start processing right now.
            processVideo(mediaUri);
        } else {
            shareToMessenger(processedUri);
        }
    }

    protected final void clearProcessedUri() {
        processedUri = null;
    }

    private void shareToMessenger(Uri mediaUri) {
        onShareStart(CHANNEL_NAMES[2]);
        if (mediaUri == null) {
            return;
        }
        if (!isAppInstalled("com.facebook.orca")) {
            Toast.makeText(this, R.string.install_app_warning, Toast.LENGTH_SHORT).show();
        } else {
            // The uri is sent with the image/gif type and REQUEST_CODE.
            ShareToMessengerParams shareToMessengerParams =
                    ShareToMessengerParams.newBuilder(mediaUri, "image/gif")
                            .setMetaData("metaData from live emoji")
                            .build();
            MessengerUtils.shareToMessenger(
                    this,
                    REQUEST_CODE,
                    shareToMessengerParams);
        }
    }

    private boolean isAppInstalled(String packageName) {
        return FileHasher.isInstalled(this, packageName);
    }

    private void shareToPackage(String packageName, Uri mediaUri) {
        // Called before the null check, so a null uri still reports the start.
        onShareStart(packageName);
        if (mediaUri == null) {
            return;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        if (isHttpUri(mediaUri)) {
            shareIntent.setType("text/plain");
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title));
            shareIntent.putExtra(Intent.EXTRA_TEXT, mediaUri.toString());
        } else {
            shareIntent.setType("video/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, mediaUri);
        }
        shareIntent.setPackage(packageName);
        startActivity(shareIntent);
    }

    protected void onShareStart(String channelName) {
    }

    @Override
    public void onBackPressed() {
        // Back first closes the popup; only a press while it is closed reaches the default
        // handling.
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    private void dismissPopup() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    protected void processVideo(Uri rawVideoUri) {
        if (rawVideoUri == null) {
            return;
        }
        // Only the uri's path is handed to the converter.
        String path = rawVideoUri.getPath();
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Processing...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // The dialog cannot be closed by back or an outside touch, so this button, labelled
        // Cancel, is the only way to stop before completion.
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                processingTask.cancel();
                progressDialog.dismiss();
            }
        });
        progressDialog.show();
        VideoToGifConverter.ConverterListener listener = new VideoToGifConverter.ConverterListener() {
            @Override
            public void onProgress(final int progress, final int maxProgress) {
                // Posted to the UI thread because the dialog is a view and is updated there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setMax(100);
                        // Scales to a percentage with integer division: progress 30 of maxProgress
                        // 120 gives 3000 / 120 = 25.
                        progressDialog.setProgress(progress * 100 / maxProgress);
                    }
                });
            }

            @Override
            public void onComplete(final String outputPath) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        processingTask = null;
                        // The output path becomes a file uri and is cached, so the next shareImage
                        // skips conversion.
                        processedUri = Uri.parse("file://" + outputPath);
                        shareToMessenger(processedUri);
                    }
                });
            }

            @Override
            public void onError(String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        processingTask = null;
                        Toast.makeText(ShareActivity.this, "Error", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onReady() {
                // The task starts only once the converter reports ready, using the processingTask
                // field assigned below.
                processingTask.start();
            }
        };
        // Nothing is started here; the converter gets the listener, and onReady starts it.
        processingTask = new VideoToGifConverter(path, listener, this);

    }
}
