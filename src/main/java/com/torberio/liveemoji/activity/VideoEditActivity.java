/*
 * Lets the user overlay animated text on a video and returns the result to the calling screen. The
 * video path comes from the "result_uri" extra and plays on a loop while FrameLoopView draws the
 * chosen text effect. Each effect loop lasts one video duration, and every loop end reapplies the
 * effect and seeks the video back to 0 to keep the two in step. On export, empty text returns the
 * original path. Otherwise TextOverlayTask renders the text into a cache file behind a progress
 * dialog. finishWithResult returns the path, the effect name and the text.
 */
package com.torberio.liveemoji.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvonix.lib.BaseActivity;
import com.ixvonix.lib.EventLogger;
import com.ixvonix.lib.FileHasher;
import com.ixvonix.lib.InputMethodHelper;
import com.ixvonix.lib.LoopingPlayerListener;
import com.ixvonix.lib.StoragePaths;
import com.ixvonix.lib.TextOverlayTask;
import com.torberio.liveemoji.R;
import com.torberio.liveemoji.videoedit.animation.FrameLoopView;
import com.torberio.liveemoji.view.SquareVideoView;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;

public class VideoEditActivity extends BaseActivity implements View.OnClickListener, InputMethodHelper.OnKeyboardVisibilityListener, FrameLoopView.FrameLoopListener{

    private SquareVideoView videoView;
    private FrameLoopView frameLoopView;
    private EditText animationEditText;
    private View backButton;
    private View nextButton;
    private TextView confirmView;
    private View switchEffectButton;
    private View showInputButton;
    private RadioGroup effectGroup;
    private View inputLayout;
    private View animControlLayout;

    private String videoPath;
    /**
     * The video's length in milliseconds from its metadata. It stays 0 when the duration cannot be
     * parsed.
     */
    private int loopTime;
    /**
     * The text last applied to the overlay. It is used when the input is shown again and when the
     * edit is logged.
     */
    private String animationText;
    /**
     * The radio-button id of the current effect. It selects the frame provider and maps to a name
     * in getEffectName.
     */
    private int effectId;
    private InputMethodHelper inputMethodHelper;
    /**
     * Non-null while an export runs. The cancel button and onReady both call it.
     */
    private TextOverlayTask textTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_edit);

        initViews();
        loadVideo();
    }

    private void initViews() {
        videoView = (SquareVideoView) findViewById(R.id.video_view);
        frameLoopView = (FrameLoopView) findViewById(R.id.frame_looper);
        frameLoopView.setFrameLoopListener(this);

        animationEditText = (EditText)findViewById(R.id.edt_anim);

        backButton = findViewById(R.id.ib_back);
        nextButton = findViewById(R.id.iv_actionbar_right1);
        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        confirmView = (TextView)findViewById(R.id.tv_confirm);
        confirmView.setOnClickListener(this);

        switchEffectButton = findViewById(R.id.ib_switch_effect);
        switchEffectButton.setOnClickListener(this);
        effectGroup = (RadioGroup)findViewById(R.id.rg_words_effect);
        effectGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                effectId = checkedId;
                applyEffect(checkedId);
            }
        });

        inputMethodHelper = new InputMethodHelper();
        inputMethodHelper.init(this, this);
        inputLayout = findViewById(R.id.layout_input);
        animControlLayout = findViewById(R.id.layout_anim_controler);

        showInputButton = findViewById(R.id.ib_show_input);
        showInputButton.setOnClickListener(this);

    }

    private void loadVideo() {
        videoPath = getIntent().getStringExtra("result_uri");
        File videoFile = new File(videoPath);
        // A missing or zero-length file closes the screen before any player or metadata setup.
        if (!videoFile.exists() || videoFile.length() == 0) {
            Toast.makeText(this, R.string.video_invalidate_warning, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        videoView.setOnPreparedListener(new LoopingPlayerListener());
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(VideoEditActivity.this, R.string.video_invalidate_warning, Toast.LENGTH_SHORT).show();
                finish();
                // Returning false tells MediaPlayer the error was not handled, so any completion
                // listener is also called.
                return false;
            }
        });

        MediaMetadataRetriever media = new MediaMetadataRetriever();
        media.setDataSource(this, Uri.parse(videoPath));
        try {
            // The duration comes back as a millisecond string. A null or non-numeric value throws
            // NumberFormatException, which is caught and leaves loopTime unchanged.
            loopTime = Integer.parseInt(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        try {
            // release declares IOException on the SDK this builds against
            media.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        frameLoopView.setLoopTime(loopTime);
        // Starts with the first effect before the user picks one, so export and logging always
        // have a valid id.
        effectId = R.id.rb_words_effect0;

        showInput();
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume also runs right after onCreate, so this is where playback first starts. After a
        // pause it reloads the URI and resets the overlay clock so the text lines up with the
        // restarted video.
        if (videoPath != null && !videoView.isPlaying()) {
            videoView.setVideoURI(Uri.parse(videoPath));
            videoView.start();

            if (frameLoopView != null) {
                frameLoopView.resetStartTime();
            }
        }
    }

    private void addTextToVideo(String inputPath, final String outputPath) {

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Adding text into video");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The dialog cannot be dismissed by back or by touching outside it, so only the Cancel
        // button stops the task.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        textTask.cancel();
                        progressDialog.dismiss();
                    }
                });
        progressDialog.show();

        TextOverlayTask.Listener listener = new TextOverlayTask.Listener() {
            @Override
            public void onProgress(final int progress, final int total) {
                // Each listener callback does its UI work through runOnUiThread because it touches
                // the dialog or finishes the activity.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setMax(100);
                        // The progress is shown as a percentage. For example, 30 of 120 gives 25.
                        progressDialog.setProgress(progress * 100 / total);
                    }
                });
            }

            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        textTask = null;
                        finishWithResult(outputPath);
                    }
                });
            }

            @Override
            public void onError(final String errorMsg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        LinkedHashMap<String, String> exclusiveParams = new LinkedHashMap<>();
                        exclusiveParams.put("error_msg", errorMsg);
                        EventLogger.logEvent(VideoEditActivity.this, exclusiveParams, "video_process_error", errorMsg);

                        Toast.makeText(VideoEditActivity.this, R.string.add_text_animation_failed, Toast.LENGTH_SHORT).show();
                        // On failure the original video is returned, so the edit still completes,
                        // just without text.
                        finishWithResult(videoPath);
                    }
                });
            }

            @Override
            public void onReady() {
                // Rendering starts as soon as the task reports it is ready.
                VideoEditActivity.this.textTask.proceed();
            }
        };

        textTask = new TextOverlayTask(inputPath, outputPath, listener, this);
        // The export uses the provider and text currently shown in the preview.
        textTask.start(frameLoopView.getFrameProvider(), frameLoopView.getDisplayText());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_confirm:
                // Confirm applies the typed text with the current effect and closes the input
                // panel and keyboard.
                applyEffect(effectId);
                inputLayout.setVisibility(View.GONE);
                inputMethodHelper.hideKeyboard(this);
                break;
            case R.id.ib_back:
                finish();
                break;
            case R.id.ib_switch_effect:
                applyEffect(effectId);
                LinkedHashMap<String, String> exclusiveParams = new LinkedHashMap<>();
                exclusiveParams.put("text_animation_name", getEffectName(effectId));
                EventLogger.logOperation(this, exclusiveParams, "switch_text_animation");
                break;
            case R.id.iv_actionbar_right1:
                // Logging runs after exportVideo returns. With empty text, exportVideo has already
                // called finish by that point.
                exportVideo();
                LinkedHashMap<String, String> extraParams = new LinkedHashMap<>();
                extraParams.put("text_animation_name", getEffectName(effectId));

                EventLogger.logEditDone(this, extraParams, animationText);
                break;
            case R.id.ib_show_input:
                showInput();
                break;
            default:
                break;
        }
    }

    private void showInput() {
        animControlLayout.setVisibility(View.VISIBLE);
        inputLayout.setVisibility(View.VISIBLE);
        animationEditText.requestFocus();
        inputMethodHelper.showKeyboard(animationEditText);
        // The last applied text is refilled and fully selected, so typing replaces it.
        if (!TextUtils.isEmpty(animationText)) {
            animationEditText.setText(animationText);
            animationEditText.setSelection(0, animationText.length());
        }
    }

    private void exportVideo() {
        if (TextUtils.isEmpty(frameLoopView.getDisplayText())) {
            finishWithResult(videoPath);
        } else {
            // One fixed cache name is deleted and recreated on every export, so each export
            // overwrites the last. If creation fails, the user is told and the screen stays open.
            File outputFile = new File(StoragePaths.getVideoDir() + File.separator + "VID_cache_edited.mp4");
            outputFile.delete();
            try {
                outputFile.createNewFile();
                String outputPath = outputFile.getAbsolutePath();
                addTextToVideo(videoPath, outputPath);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.add_text_animation_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void finishWithResult(String outputPath) {

        // The source video's hash is stored for the output path when it is non-empty. When no text
        // was added, both paths are the same file.
        String md5 = FileHasher.getHash(videoPath);
        if (md5.length() > 0) {
            FileHasher.saveHash(outputPath, md5);
        }
        Intent data = new Intent();
        data.putExtra("result_uri", outputPath);
        data.putExtra("text_animation", getEffectName(effectId));
        // This is the current content of the edit box, which can differ from the last applied
        // animationText.
        data.putExtra("animation_text", animationEditText.getText().toString());
        setResult(RESULT_OK, data);
        finish();
    }

    private void applyEffect(int effectId) {
        // The provider, text and clock are reset before seeking the video to 0, so the overlay and
        // the video restart together.
        frameLoopView.setFrameProvider(effectId);
        animationText = animationEditText.getText().toString();
        frameLoopView.setDisplayText(animationText);
        frameLoopView.start();
        frameLoopView.resetStartTime();
        videoView.seekTo(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the frame loop so it does not keep running after the activity is gone.
        if (frameLoopView != null) {
            frameLoopView.stop();
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // The input panel follows the keyboard, so it hides whenever the keyboard closes.
        inputLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoopEnd() {
        // Fires after each loop of one video length. Reapplying the effect restarts both the text
        // and the video.
        applyEffect(effectId);
    }

    private String getEffectName(int effectId) {
        String name = "";
        // An id outside the five effect buttons gives an empty name.
        switch (effectId) {
            case R.id.rb_words_effect0:
                name = getString(R.string.text_animation_effect0);
                break;
            case R.id.rb_words_effect1:
                name = getString(R.string.text_animation_effect1);
                break;
            case R.id.rb_words_effect2:
                name = getString(R.string.text_animation_effect2);
                break;
            case R.id.rb_words_effect3:
                name = getString(R.string.text_animation_effect3);
                break;
            case R.id.rb_words_effect4:
                name = getString(R.string.text_animation_effect4);
                break;
        }
        return name;
    }

}
