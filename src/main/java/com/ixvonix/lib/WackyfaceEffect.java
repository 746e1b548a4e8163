/*
 * Runs a small state machine on lip opening that switches between two frame sequences drawn at the
 * same spot on the face. init loads a five-frame one-shot sequence into mainSprite and a
 * four-frame sequence into secondSprite. The renderers are added to faceModels, and state is set
 * to IDLE, only in reset, so reset must run before applyFace. Each applyFace call runs the base
 * class, advances the state from the lip test, and places both renderers with the same offsets and
 * scale through the face pose matrix. hasFiles checks all nine frame paths.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.opengl.Matrix;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WackyfaceEffect extends BaseEffect {
    private static final String folder = StoragePaths.getBasePath() + File.separator + "wackyface" + File.separator;
    /**
     * With i appended, the main paths run from Wackyface_00000.png to Wackyface_00004.png, and the
     * second paths from Wackyface2_00001.png to Wackyface2_00004.png.
     */
    private static final String framePrefix = "Wackyface_0000";
    private static final String frame2Prefix = "Wackyface2_0000";
    private DecorationRenderer mainSprite;
    private DecorationRenderer secondSprite;

    /**
     * Null until reset sets it to IDLE. updateState switches on it, so reset must come before the
     * first applyFace.
     */
    private State state;

    @Override
    public int getIconRes() {
        return R.mipmap.mask_effect_wackyface;
    }

    @Override
    public int getTitleRes() {
        return R.string.general_effect_title;
    }

    @Override
    public int getTipRes() {
        return R.string.mask_tips_open_mouth;
    }

    @Override
    public String getDescription() {
        return "wackyface";
    }

    @Override
    public void init(Context mContext, MediaConfig mConfig) {
        super.init(mContext, mConfig);
        mainSprite = new DecorationRenderer(mContext, mConfig);

        List<String> names = new ArrayList<>();
        for (int i = 0; i <= 4; i++) {
            names.add(folder + framePrefix + i + ".png");
        }
        mainSprite.setFiles(names, 83, FrameSequence.PlayMode.ONE_TIME);
        mainSprite.setStarted(true);
        secondSprite = new DecorationRenderer(mContext, mConfig);
        List<String> faceNames = new ArrayList<>();
        for (int i = 1; i < 5; i++) {
            faceNames.add(folder + frame2Prefix + i + ".png");
        }
        secondSprite.setFiles(faceNames, 83);
    }

    @Override
    public void reset() {
        super.reset();
        // Attaching the renderers here and setting IDLE alongside means each reset starts the
        // cycle again.
        faceModels.addChild(mainSprite);
        faceModels.addChild(secondSprite);
        state = State.IDLE;
    }

    @Override
    public void applyFace(FaceData faceData, float x, float y, float z) {
        super.applyFace(faceData, x, y, z);
        updateState(faceData);

        // Both renderers get the same placement, so they share one spot. updateState decides which
        // one is in effect through the face-check flags.
        transformSprite(mainSprite, faceData, -5, 50, 0, 0.37f);
        transformSprite(secondSprite, faceData, -5, 50, 0, 0.37f);
    }

    // switches between the opening animation and the second sprite depending on the lips
    private void updateState(FaceData faceData) {
        float[] landmarks = mainSprite.getLandmarkBuffer(faceData.index);
        switch (state) {
            case IDLE: {
                // While idle, both face checks are turned off, which also clears the flag that
                // OPENED leaves on.
                mainSprite.setFaceCheckEnabled(false);
                secondSprite.setFaceCheckEnabled(false);
                if (FaceStateDetector.isLipOpen(landmarks)) {
                    mainSprite.play(true);
                    state = State.OPENING;
                    // Frame 4 is the last of the five main frames, Wackyface_00004.png.
                    mainSprite.getLoopConfig().setDefaultFrame(4);
                }
                break;
            }
            case OPENING: {
                if (FaceStateDetector.isLipOpen(landmarks)) {
                    mainSprite.setFaceCheckEnabled(true);
                    secondSprite.setFaceCheckEnabled(false);
                    // Once the one-shot run has ended, control passes from mainSprite to
                    // secondSprite by swapping their face-check flags.
                    if (!mainSprite.getLoopConfig().isOneTimeRunning()) {
                        state = State.OPENED;
                        mainSprite.setFaceCheckEnabled(false);
                        secondSprite.setFaceCheckEnabled(true);

                    }
                } else {
                    // Closing the lips before the one-shot ends returns to IDLE. onReset is called
                    // only on this path and not when leaving OPENED.
                    state = State.IDLE;
                    mainSprite.getLoopConfig().setDefaultFrame(0);
                    mainSprite.onReset();
                }

                break;
            }
            case OPENED: {
                // After this transition, secondSprite's face check stays on until the next IDLE
                // tick turns it off.
                if (!FaceStateDetector.isLipOpen(landmarks)) {
                    state = State.IDLE;
                    mainSprite.getLoopConfig().setDefaultFrame(0);
                }
                break;
            }
        }
    }

    private void transformSprite(BaseFilterProgram sprite, FaceData faceData, float offsetX, float offsetY, float offsetZ, float scale) {
        Matrix.setIdentityM(sprite.getTransformMatrix(), 0);
        float[] transform = sprite.getTransformMatrix();
        // The build matches ThumbsUpEffect. At scale 0.37, the offset (-5, 50, 0) becomes (1.85,
        // 18.5, 0) before faceData.matrix is applied.
        Matrix.scaleM(transform, 0, scale, scale, scale);
        Matrix.rotateM(transform, 0, 0, 0, 1, 0);
        Matrix.rotateM(transform, 0, 180, 1, 0, 0);
        Matrix.rotateM(transform, 0, 180, 0, 0, 1);
        Matrix.translateM(transform, 0, offsetX, offsetY, offsetZ);
        Matrix.multiplyMM(transform, 0, faceData.matrix, 0, transform.clone(), 0);

    }

    @Override
    public boolean hasFiles() {
        boolean r = true;
        // A break leaves only the current loop, so the second loop still runs. r ends true only
        // when all nine paths exist.
        for (int i = 0; i <= 4; i++) {
            File fold = new File(folder + framePrefix + i + ".png");
            if (!fold.exists()) {
                r = false;
                break;
            }
        }
        for (int i = 1; i < 5; i++) {
            File fold = new File(folder + frame2Prefix + i + ".png");
            if (!fold.exists()) {
                r = false;
                break;
            }
        }
        return r;
    }

    @Override
    public void deleteFiles() {
        File fold = new File(folder);
        if (fold.exists()) {
            FileUtils.delete(fold);
        }
    }

    /**
     * IDLE waits for the lips to open, OPENING runs the main one-shot, and OPENED holds until the
     * lips close.
     */
    enum State {
        IDLE,
        OPENING,
        OPENED
    }
}
