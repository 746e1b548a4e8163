/*
 * Runs the face-effect camera screen: it builds the preview surface with a placeholder image over
 * it, a horizontal list of masks, and buttons for recording, camera switching, the menu, the
 * community list and the shop. Surface callbacks go to the CameraController, which reports back
 * through the RecorderListener methods. Those reports drive the placeholder, the tip animation and
 * the result screen. Recording moves through three states: IDLE goes to PREPARING when the
 * controller accepts a start, PREPARING goes to RECORDING when preparation succeeds, and the state
 * returns to IDLE when a stop succeeds. On first launch the built-in masks are copied on a worker
 * thread, and CameraHandler then fills the list on the main thread.
 */
package com.ixvonix.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.alibaba.sdk.android.feedback.util.IWxCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.torberio.liveemoji.R;
import com.torberio.liveemoji.activity.CornerAdActivity;
import com.torberio.liveemoji.activity.MenuActivity;
import com.torberio.liveemoji.activity.ShopActivity;
import com.torberio.liveemoji.activity.SquareListActivity;
import com.torberio.liveemoji.activity.VideoFinishAdActivity;
import com.torberio.liveemoji.activity.VideoPlayerActivity;
import com.torberio.liveemoji.model.EmojiShellInfo;
import com.torberio.liveemoji.model.InAppEmojis;
import com.torberio.liveemoji.model.WorkInfo;
import com.torberio.liveemoji.view.SquareImageViewH;
import com.torberio.liveemoji.view.TimeRecordButton;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CameraFragment extends Fragment implements View.OnClickListener, RecorderListener {

	/**
	 * Created with the fragment so that EmojiLoader can post to it. It holds the fragment only
	 * weakly, so a slow load does not keep a destroyed fragment alive.
	 */
	private final CameraFragment.CameraHandler handler = new CameraHandler(this);
    private CameraController cameraSession;
    /**
     * Latest face count from onFaceCount. It is -1 until the first report.
     */
    private int faceCount;
    /**
     * One of the RecordState values. onClick uses it to choose between start, stop and a warning.
     */
    private int recordMode;
    private TimeRecordButton recordButton;
    /**
     * Set by a long press and read when the dialog is confirmed. It is a field because the dialog
     * and its callback are built only once and reused for later positions.
     */
    private int deletePosition;
    private SurfaceView surfaceView;
 	private List<BaseEffect> emojis;
   	private MaskAdapter maskAdapter;
 	private BaseEffect currentEmoji;
 	private RecyclerView masksRecycler;
 	/**
 	 * Set only from a failed preparation in onResult and cleared on pause. When it is false,
 	 * stopRecording warns the user and turns on silent mode.
 	 */
 	private boolean hasAudioPermission;
 	private TextView tipsText;
 	private ImageView galleryView;
 	private ImageView holderImage;
 	private LinearLayout holderLayout;
 	private View menuView;
 	private View toggleView;
 	private View redDotView;
	private SurfaceHolder surfaceHolder;
	private SquareImageViewH shopButton;
	private TextView logsText;
	private LayoutInflater layoutInflater = null;
	private Animation cycleAnimation;
	private DeleteAlertDialog confirmDialog;
	private View rootView;
	
	public CameraFragment() {
		recordMode = RecordState.IDLE;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StartupLog.log("CameraFragment onCreate start");
		// Created here, before onCreateView, because initViews registers it as the surface holder
		// callback.
		cameraSession = new CameraController(this);
		StartupLog.log("CameraFragment onCreate end");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		StartupLog.log("CameraFragment onCreateView start");
		rootView = inflater.inflate(R.layout.fragment_main, container, false);
		// The order matters: the views must exist before listeners are attached, and initState
		// fills masksRecycler.
		initViews(rootView);
		setupListeners();
		StartupLog.log("CameraFragment onCreateView init");
		initState();
		StartupLog.log("CameraFragment onCreateView end");
		// Show banner ad
		AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		
		// Corner popup ad
		final View cornerAdView = rootView.findViewById(R.id.corner_ad);
		final View adIconView = rootView.findViewById(R.id.ad_icon);
		// The corner ad is used only when the layout contains its view.
		if(cornerAdView != null) {
			InterstitialAdManager.getInstance().loadAd(getContext().getApplicationContext(), "YOUR_CORNER_AD_UNIT_ID", new InterstitialAdManager.LoadListener() {
				@Override
				public void onAdLoaded(Object obj) {
					// When the ad loads, the corner is shown and its icon shakes. One tap shows
					// the ad, stops the shake and hides the corner again.
					cornerAdView.setVisibility(View.VISIBLE);
					if(adIconView != null) {
						Animation shakeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
						adIconView.startAnimation(shakeAnimation);
					}
					cornerAdView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							InterstitialAdManager.getInstance().showAd(getActivity(), "YOUR_CORNER_AD_UNIT_ID", new Intent(getContext().getApplicationContext(),
									CornerAdActivity.class), false);
							if(adIconView != null) adIconView.clearAnimation();
							cornerAdView.setVisibility(View.GONE);
						}
					});
				}

				@Override
				public void onAdFailed(String error) {
				}
			});
		}
		return rootView;
	}
	

	private void initViews(View rootView) {
		surfaceView = (SurfaceView) rootView.findViewById(R.id.fboActivity_surfaceView);
		surfaceHolder = surfaceView.getHolder();
		// The controller learns about surface creation and changes through this callback.
		surfaceHolder.addCallback(cameraSession);
		toggleView = rootView.findViewById(R.id.iv_toggle);
		redDotView = rootView.findViewById(R.id.iv_red_dot);
		menuView = rootView.findViewById(R.id.iv_menu);
		// Replace the menu button with the gallery button for this package
		if ("emoji.msqrd.egg.snow.livemoji".equals("com.example.liveemoji")) {
			menuView.setVisibility(View.GONE);
			LinearLayout menuViewContainer = (LinearLayout) rootView.findViewById(R.id.iv_gallery_container);
			if (menuViewContainer != null) {
				menuViewContainer.setVisibility(View.VISIBLE);
			}
		}
		galleryView = (ImageView) rootView.findViewById(R.id.iv_gallery);
		tipsText = (TextView) rootView.findViewById(R.id.tv_tips);
		recordButton = (TimeRecordButton) rootView.findViewById(R.id.btn_record);
		masksRecycler = (RecyclerView) rootView.findViewById(R.id.recycler_masks_cat1);
		layoutInflater = LayoutInflater.from(getActivity());
		// Inflated without a parent, so the layout params are given explicitly when it is added.
		final View holder = layoutInflater.inflate(R.layout.surface_holder, null);
		holderLayout = ((LinearLayout) holder.findViewById(R.id.holder));
		holderImage = ((ImageView) holder.findViewById(R.id.holder_img));
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.TOP;
		final FrameLayout layout = ((FrameLayout) rootView.findViewById(R.id.layout_surface));
		// Added after the surface, so the placeholder is drawn on top of the camera preview.
		layout.addView(holder, params);
		logsText = (TextView) rootView.findViewById(R.id.tv_logs);
		shopButton = (SquareImageViewH) rootView.findViewById(R.id.btn_shop);
	}

	private void setupListeners() {
		recordButton.setRecordListener(new TimeRecordButton.RecordListener() {
			@Override
			public void onFinished() {
				// The timer can end after a stop has already returned the state to IDLE. This
				// check keeps the recording from being stopped twice.
				if(recordMode == RecordState.IDLE) return;
				stopRecording();
			}
		});
		recordButton.setOnClickListener(this);
		toggleView.setOnClickListener(this);
		menuView.setOnClickListener(this);
		galleryView.setOnClickListener(this);
		shopButton.setOnClickListener(this);
	}

	/**
	 * Returns true only when external storage is mounted and at least 10 MiB is free. For example,
	 * 8,388,608 free bytes becomes 8, so a toast is shown and the result is false.
	 */
	private boolean checkStorageReady() {
		if (!StorageUtils.isExternalStorageMounted()) {
			Toast.makeText(getActivity(), R.string.no_sdcard_warning, Toast.LENGTH_SHORT).show();
        }
        else {
	        // Integer division truncates, so 10.9 MiB counts as 10 and passes.
	        long availMemory = StorageUtils.getAvailableBytes() / 1024 / 1024;
	        if (availMemory < 10) {
	            Toast.makeText(getActivity(), R.string.no_available_storage_warning, Toast.LENGTH_SHORT).show();
	        } else {
	        	return true;
	        }
        }
		
		return false;
	}

	private void initState() {
		faceCount = -1;
		cycleAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_cycle);
 		loadEmojis();
 		hasAudioPermission = false;
	}

	/**
	 * The preference flag is set only after every built-in mask has been saved. Until then, each
	 * call starts the copy again, and the list is filled later through CameraHandler.
	 */
	private void loadEmojis() {
		if (!PreferenceHelper.isEmojiInitialized(getActivity())) {
			new Thread(new EmojiLoader(getContext(), handler)).start();
		}
		else {
			refreshMaskList();
		}
	}
	
	/**
	 * Called at startup, after the background copy, after a delete and when the shop returns. Each
	 * call reloads the registry and re-applies the selected effect.
	 */
	private void refreshMaskList() {
		// Load masks
		emojis = EffectRegistry.loadEffects(getContext());
		// Set adapter for media masks
		if (maskAdapter == null) {
			maskAdapter = new MaskAdapter(getActivity(), emojis);
			masksRecycler.setAdapter(maskAdapter);

			LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
			mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
			masksRecycler.setLayoutManager(mLayoutManager);

			maskAdapter.setListener(new MaskAdapter.MaskListener() {
				@Override
				public void onMaskClick(final int position) {
					if(position < 0 || position >= emojis.size()) return;
					currentEmoji = emojis.get(position);
					
					EmojiShellInfo shellInfo = currentEmoji.getShellInfo();
					if(shellInfo != null) {
						if(shellInfo.ismIsNew()) {
							Toast.makeText(getActivity(), R.string.emoji_delete_tips, Toast.LENGTH_SHORT).show();
						}
						// Clears the new flag and saves it, so the delete tip appears only on the
						// first selection.
						shellInfo.setmIsNew(false);
						EffectRegistry.saveDownloaded(getContext(), shellInfo, null);
					}
					
					EventLogger.logEvent(getActivity(), null, "select_emoji", currentEmoji.getDescription());
					
					maskAdapter.setSelectedPosition(position);
					setCurrentEmoji(currentEmoji);
				}
				
				@Override
				public void onMaskLongClick(int position) {
					deletePosition = position;
					if (confirmDialog == null) {
						confirmDialog = new DeleteAlertDialog.DialogBuilder(getContext(), rootView)
							.content(getString(R.string.emoji_delete_warning))
							.setCallback(new DeleteAlertDialog.DialogCallback() {
								@Override
								public void onPositive() {
									// Position 0 is never removed. Confirming a delete on it does
									// nothing.
									if (deletePosition != 0) {
										EffectRegistry.removeEffect(getActivity(), emojis.get(deletePosition).getShellInfo().getmEmojiId());
										refreshMaskList();
									}
								}
								
								@Override
								public void onNegative() {
									
								}

								@Override
								public void onDismiss() {
									
								}
							}).build();
					}
					confirmDialog.show();
				}
			});
		} else {
			maskAdapter.setMasks(emojis);
		}
		// Clamps a stale selection after the list shrank, e.g. 5 with 4 items becomes 3. A value
		// of -1 becomes 0. With an empty list, the result 0 is later skipped because
		// restoreSelection checks it against the list size.
		int selected = maskAdapter.getSelectedPosition();
		if(selected >= emojis.size()) selected = emojis.size()-1;
		maskAdapter.setSelectedPosition(selected == -1 ? 0 : selected);
		// Makes the camera effect match the clamped selection.
		restoreSelection(maskAdapter, emojis);
	}
	
	/**
	 * Shows the newest local file right away. The server's first hot work then replaces it if the
	 * request succeeds.
	 */
	private void refreshGalleryThumb() {
		// Show the locally saved image first
		File[] files = FileHasher.listSavedFiles();
		if (files != null && files.length > 0) {
			Bitmap bitmap = FileHasher.loadBitmap(files[0].toString());
			galleryView.setImageBitmap(bitmap);
		}
		// Then load the first work from the server
		new HotWorksRequest(0, null).execute(new ApiRequest.ResponseCallback() {
			@Override
			public void onResponse(ApiResponse rep) {
				// The image is replaced only when both the transport code and the response status
				// are 0 and at least one work is returned.
				if(rep.code == 0) {

					HotWorksResponse resp = (HotWorksResponse)rep;
					if(resp.status == 0 && resp.works.size() > 0) {
						final WorkInfo work = resp.works.get(0);
						if(work != null &&
								CameraFragment.this.getActivity() != null) {
							Picasso.with(CameraFragment.this.getActivity()).load(work.getmSmallImgUrl()).into(galleryView);
						}
					}
				}
			}
		});

	}

	private void setCurrentEmoji(BaseEffect emoji) {
		if (emoji != null) {
			// A tip of 0 means there is no tip, so the text is cleared.
			int messageId = emoji.getTipRes();
			if (messageId != 0) {
				tipsText.setText(messageId);
				tipsText.startAnimation(cycleAnimation);
			} else {
				tipsText.setText("");
			}
		}
		// Runs even when emoji is null, so the camera effect is always updated.
		cameraSession.setEffect(emoji);
	}
	
	private void restoreSelection(MaskAdapter maskAdapter, List<BaseEffect> maskList) {
		boolean isReady = maskAdapter != null && maskList != null;
		if (isReady) {
			// A selection of -1 or one past the end leaves currentEmoji and the effect unchanged.
			int lastSelected = maskAdapter.getSelectedPosition();
			if (lastSelected != -1 && lastSelected < maskList.size()) {
				currentEmoji = maskList.get(lastSelected);
				setCurrentEmoji(currentEmoji);
			}
		}
	}

	private void toggleCamera() {
		// Resets the record button before switching, so a running timer does not carry over to the
		// other camera.
		recordButton.reset();
		cameraSession.switchCamera();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen abandons any recording. The state returns to IDLE and the audio flag
		// is cleared, so the next session starts fresh.
		recordButton.reset();
		cameraSession.onPause();
		hasAudioPermission = false;
		recordMode = RecordState.IDLE;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the thumbnail, re-enables the button, resumes the camera and checks for unread
		// feedback each time the screen returns.
		refreshGalleryThumb();
		recordButton.setEnabled(true);
		cameraSession.onResume();
		updateFeedbackBadge();
	}

	private void updateFeedbackBadge() {
		FeedbackAPI.getFeedbackUnreadCount(getActivity(), null, new IWxCallback() {
			@Override
			public void onSuccess(Object... args) {
				// The first callback argument is the unread count. Any non-zero value shows the
				// red dot.
				final int unread = (Integer) args[0];
				// The answer can come after the user left the screen and the fragment detached.
				Activity activity = getActivity();
				if (activity == null) return;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (unread != 0 && redDotView != null) {
							redDotView.setVisibility(View.VISIBLE);
						} else {
							redDotView.setVisibility(View.INVISIBLE);
						}
					}
				});
			}

			@Override
			public void onError(int code, String info) {

			}

			@Override
			public void onProgress(int progress) {

			}
		});
	}

	private void showPreviewImage(final BaseEffect emoji) {
		// getResources needs an attached fragment. Face reports can still arrive after it
		// detaches.
		if (!isAdded()) return;
		if (emoji == null) {
			// With no emoji, only the default image is set. The layout is not faded in, so its
			// visibility stays as it was.
			holderImage.setImageDrawable(getResources().getDrawable(R.drawable.fantom));
		} else {
			// Effects with a pass count of 2 use the second placeholder image. All others use the
			// default one.
			if(emoji.getPassCount() == 2)
				holderImage.setImageDrawable(getResources().getDrawable(R.drawable.fantom2));
			else
				holderImage.setImageDrawable(getResources().getDrawable(R.drawable.fantom));
			holderLayout.setAlpha(0f);
			holderLayout.setVisibility(View.VISIBLE);
			holderLayout.animate().alpha(1f).setDuration(100).setListener(null);
		}
	}
	
	private void hidePreviewImage() {
		// Fades out over 200 ms and then hides the layout, so it stops covering the preview.
		holderLayout.animate().alpha(0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				holderLayout.setVisibility(View.INVISIBLE);
			}
		});
	}

	@Override
	public final void onFaceCount(int count) {
		faceCount = count;
		// The placeholder is hidden while the face count is 1 or more, or when the current effect
		// is disabled. Otherwise it is shown, including the default image when no emoji is
		// selected.
		if((currentEmoji != null && !currentEmoji.isEnabled())
				|| faceCount >= 1) {
			hidePreviewImage();
		}
		else {
			showPreviewImage(currentEmoji);
		}
	}

	@Override
	public void onCameraReady() {
		StartupLog.log("before initCamera");
		cameraSession.startPreview();
		StartupLog.log("after initCamera");
	}

	/**
	 * Saves a thumbnail only when a thumbnail name is derived from the path. It then opens the
	 * player with a file URI and the effect's description, and shows the finish ad that was
	 * preloaded when recording started.
	 */
	private void openResultScreen(boolean isVideo, String path) {
		String thumbName = FileHasher.getThumbName(path);
		if(thumbName.length() > 0) FileHasher.saveThumb(path, thumbName);
		Intent intent = new Intent(getActivity(), VideoPlayerActivity.class).setData(Uri.parse("file://"+path));
		intent.putExtra("emoji_id", currentEmoji != null ? currentEmoji.getDescription() : "Unknown");
		startActivity(intent);

		InterstitialAdManager.getInstance().showAd(getContext(), "YOUR_FINISH_AD_UNIT_ID",
				new Intent(getContext(), VideoFinishAdActivity.class), false);
	}
	
	@Override
	public final void onImageSaved(String path) {
		openResultScreen(false, path);
	}
	
	@Override
	public final void onImageFailed() {
	}
	
	@Override
	public final void onVideoSaved(String path) {
		openResultScreen(true, path);
	}

	@Override
	public void onLogs(String logs) {
		// The log text passed in is not displayed. The log view is simply hidden.
		logsText.setVisibility(View.GONE);
	}

	@Override
	public void onTip(int type) {
		// Type 0 covers the mouth-related tips and type 1 the blink tip; the mouth-or-eyes tip is in
		// both. The tip animation stops only when the current effect's tip belongs to the reported
		// category.
		if(currentEmoji == null || tipsText == null) return;
		List<Integer> messageIds = new ArrayList<Integer>();
		switch(type) {
			case 0: {
				messageIds.add(R.string.mask_tips_open_mouth);
				messageIds.add(R.string.mask_tips_open_mouth_wildly);
				messageIds.add(R.string.mask_tips_kiss);
				messageIds.add(R.string.mask_tips_teeth);
				messageIds.add(R.string.mask_tips_mouth_eyes);
				break;
			}
			case 1: {
				messageIds.add(R.string.mask_tips_blink_eyes);
				messageIds.add(R.string.mask_tips_mouth_eyes);
				break;
			}
		}
		if (messageIds.contains(currentEmoji.getTipRes()))
			tipsText.clearAnimation();
	}

	@Override
	public void onResult(boolean prepared, boolean hasAudioPermission) {
		// On success the button's timer starts and the state becomes RECORDING. On failure only
		// the audio flag is kept, and the state is left as it was.
		if(prepared) {
			recordButton.startRecording();
			recordMode = RecordState.RECORDING;
		}
		else {
			this.hasAudioPermission = hasAudioPermission;
		}
	}
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // 1002 is the request code the shop button uses. A successful return reloads the
                // masks, so new ones appear.
                case 1002:
                    refreshMaskList();
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_record:
                if (!checkStorageReady()) return;
                if(recordMode == RecordState.IDLE) {
                    if(currentEmoji != null) {
						EventLogger.logEvent(getActivity(), null, "begin_record", currentEmoji.getDescription());
					}

					// Preloaded here, so the ad is ready when openResultScreen shows it after the
					// save.
					InterstitialAdManager.getInstance().preloadAd(getContext(), "YOUR_FINISH_AD_UNIT_ID");
                    startRecording();
                }
                else if(recordMode == RecordState.RECORDING) {
                    stopRecording();
                }
                else if (recordMode == RecordState.PREPARING) {
                    Toast.makeText(getActivity(), R.string.warning_in_double_click_record, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.iv_toggle:
                toggleCamera();
                break;
            case R.id.iv_menu:
                startActivity(new Intent(getActivity(), MenuActivity.class));
                break;
            case R.id.iv_gallery:
				EventLogger.logSimpleEvent(getActivity(), "enter_community");
                startActivity(new Intent(getActivity(), SquareListActivity.class));
                break;
            case R.id.btn_shop:
				EventLogger.logSimpleEvent(getActivity(), "enter_emoji_shop");
                startActivityForResult(new Intent(getActivity(), ShopActivity.class),
                        1002);
                break;
        }
    }

	private void startRecording() {		
		// Puts the button into its waiting look. The state becomes PREPARING only if the
		// controller accepts the start, otherwise it stays IDLE.
		recordButton.hang();
		if (cameraSession.startRecording()) {
			recordMode = RecordState.PREPARING;
		}
	}
	
	private void stopRecording() {
		// Missing audio permission turns on silent mode for later recordings and warns the user.
		if (!hasAudioPermission) {
			Toast.makeText(getContext(), R.string.warning_no_audio_permission, Toast.LENGTH_LONG).show();
			PreferenceHelper.enableSilentMode(getContext());
		}
		
		recordButton.reset();
		// The button is disabled for 1000 ms, so a quick second tap cannot start a new recording
		// while the stop is still finishing.
		recordButton.setEnabled(false);
		
		// Re-enable the record button after a short delay
		Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
             public void run() { recordButton.setEnabled(true); }
        }, 1000);
		
		// The state returns to IDLE only when the controller reports a successful stop.
		if (cameraSession.stopRecording()) {
			recordMode = RecordState.IDLE;
		}
	}
	
    /**
	 * The handler
	 */
	static class CameraHandler extends Handler {
		/**
		 * Sent by EmojiLoader. arg1 is 1 on success and 0 on failure.
		 */
		public static final int MSG_EMOJIS_LOADED = 0;
		
		private final WeakReference<CameraFragment> fragmentRef;

		/**
		 * Constructor
		 * 
		 * @param fragment
		 *            The camera fragment
		 */
		public CameraHandler(final CameraFragment fragment) {
			fragmentRef = new WeakReference<CameraFragment>(fragment);
		}

		@Override
		public void handleMessage(final Message message) {
			super.handleMessage(message);
			CameraFragment fragment = fragmentRef.get();
			// If the fragment has been collected, the message is dropped.
			if (fragment == null) return;
			switch (message.what) {
				case MSG_EMOJIS_LOADED:
					boolean isSuccess = message.arg1 == 1;
					// On failure the list is not filled. The next loadEmojis call starts the copy
					// again, because the flag is still unset.
					if (isSuccess)  fragment.refreshMaskList();
					break;
			}
		}
	}
	
	/**
	 * Runs on its own thread and copies the built-in masks into the registry. It keeps only a weak
	 * reference to the application context, not the activity.
	 */
	static class EmojiLoader implements Runnable {
		private final WeakReference<Context> contextRef;
		private final Handler handler;
		
		public EmojiLoader(final Context context, final Handler mHandler) {
			contextRef = new WeakReference<Context>(context.getApplicationContext());
			handler = mHandler;
		}

		@Override
		public void run() {
			Context context = contextRef.get();
			if (context == null) return;
			
			try {		
				FileUtils.prepare(context);
				for (int i = 0; i < InAppEmojis.EMOJIS.size(); i++) {
					final EmojiShellInfo shellInfo = InAppEmojis.EMOJIS.get(i);
					EffectRegistry.saveDownloaded(context, shellInfo, null);
				}
				
				// Set only after all masks are saved. An IOException skips it and sends arg1 = 0
				// instead.
				PreferenceHelper.setEmojiInitialized(context, true);
				Message message = handler.obtainMessage(CameraHandler.MSG_EMOJIS_LOADED);
				message.arg1 = 1;
				message.sendToTarget();
				
			} catch (IOException e) {
				Message message = handler.obtainMessage(CameraHandler.MSG_EMOJIS_LOADED);
				message.arg1 = 0;
				message.sendToTarget();
				e.printStackTrace();
			}
		}
		
	}
}
