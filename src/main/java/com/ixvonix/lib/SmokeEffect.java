/*
 * Shows a looping hand sequence fixed to the 3D face and a one-time smoke sequence that plays each
 * time the mouth opens. init loads both sequences, attaching only the hand layer; reset attaches
 * the smoke layer and sets the state machine to IDLE. applyFace first advances that state machine
 * from the lip landmarks, then places both layers through data.matrix. reset must run before the
 * first applyFace, because a switch on a null enum throws NullPointerException.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.opengl.Matrix;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SmokeEffect extends BaseEffect {
    private static final String effectDir = StoragePaths.getBasePath() + File.separator + "smoke" + File.separator;
    private static final String smokeHandPrefix = "smokehand_000";
    private static final String smokeYanPrefix = "smokeyan_000";
    private DecorationRenderer handLayer;
    private DecorationRenderer smokeYanLayer;

    @Override
    public int getIconRes() {
        return R.mipmap.mask_effect_smoke;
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
        return "smock";
    }


    /**
     * Requires all 29 hand frames and all 24 smoke frames, returning false at the first missing
     * file.
     */
    @Override
    public boolean hasFiles() {
        File file;
        for (int i = 0; i < 29; i++) {
            file = new File(effectDir + smokeHandPrefix + (i < 10 ? "0" + i : i) + ".png");
            if (!file.exists()) {
                return false;
            }
        }

        for (int i = 0; i < 24; i++) {
            file = new File(effectDir + smokeYanPrefix + (i < 10 ? "0" + i : i) + ".png");
            if (!file.exists()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void deleteFiles() {
        File dir = new File(effectDir);
        if (dir.exists()) {
            FileUtils.delete(dir);
        }
    }


    @Override
    public void init(Context context, MediaConfig config) {
        super.init(context, config);
        handLayer = new DecorationRenderer(context, config);
        List<String> frames = new ArrayList<>();
        for (int i = 0; i < 29; i++) {
            frames.add(effectDir + smokeHandPrefix + (i < 10 ? "0" + i : i) + ".png");
        }
        handLayer.setFiles(frames, 83);
        handLayer.setFlipX(true);

        faceModels.addChild(handLayer);

        smokeYanLayer = new DecorationRenderer(context, config);
        List<String> smokeFrames = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            smokeFrames.add(effectDir + smokeYanPrefix + (i < 10 ? "0" + i : i) + ".png");
        }
        // ONE_TIME makes the smoke run through its frames once per play call instead of looping,
        // and setStarted(false) keeps it still until updateState starts it.
        smokeYanLayer.setFiles(smokeFrames, 83, FrameSequence.PlayMode.ONE_TIME);
        smokeYanLayer.setStarted(false);
    }

    @Override
    public void reset() {
        super.reset();
        faceModels.addChild(smokeYanLayer);
        // Must be set before applyFace runs, since updateState switches on this field.
        state = State.IDLE;
    }

    @Override
    public void applyFace(FaceData data, float pitch, float yaw, float roll) {
        super.applyFace(data, pitch, yaw, roll);

        // Runs before placement, so a playback started by this frame's landmarks is placed in the
        // same call.
        updateState(data);

        placeLayer(handLayer, data, 10, 30, 0f, 1f);

        // The smoke sits 5 units left of centre, 10 units forward and 1.2 times larger, against
        // the hand layer at (10, 30, 0) with scale 1.
        placeLayer(smokeYanLayer, data, -5f, 30, 10f, 1.2f);
    }

    private State state;

    /**
     * IDLE waits for the lips to open, OPENING lasts while the smoke plays, and FINISH waits for
     * the lips to close. Each opening of the mouth therefore plays the smoke once, and keeping it
     * open afterwards does not replay it.
     */
    enum State {
        IDLE,
        OPENING,
        FINISH
    }

    private void updateState(FaceData data) {
        // Landmarks come from the hand layer's buffer for this face, but only feed the lip check.
        float[] formattedLandmarks = handLayer.getLandmarkBuffer(data.index);
        switch (state) {
            case IDLE:
                if (FaceStateDetector.isLipOpen(formattedLandmarks)) {
                    smokeYanLayer.play(true);
                    state = State.OPENING;
                }
                break;

            case OPENING:
                // Moves on once the one-time run has ended; the mouth may still be open, which
                // FINISH handles.
                if (!smokeYanLayer.getLoopConfig().isOneTimeRunning()) {
                    state = State.FINISH;
                }
                break;

            case FINISH:
                if (!FaceStateDetector.isLipOpen(formattedLandmarks)) {
                    state = State.IDLE;
                }
                break;
        }
    }

    /**
     * Same step order as the hand and smoke placement needs: reset to identity, post-multiply
     * scale, the 180° turns about x and z and the translation, then left-multiply by data.matrix,
     * using a clone because multiplyMM needs an output array that does not overlap its inputs.
     */
    private void placeLayer(BaseFilterProgram program, FaceData data, float tx, float ty, float tz, float scale) {
        Matrix.setIdentityM(program.getTransformMatrix(), 0);
        float[] transformMatrix = program.getTransformMatrix();

        Matrix.scaleM(transformMatrix, 0, scale, scale, scale);
        Matrix.rotateM(transformMatrix, 0, 0, 0, 1, 0);
        Matrix.rotateM(transformMatrix, 0, 180, 1, 0, 0);
        Matrix.rotateM(transformMatrix, 0, 180, 0, 0, 1);
        Matrix.translateM(transformMatrix, 0, tx, ty, tz);
        Matrix.multiplyMM(transformMatrix, 0, data.matrix, 0, transformMatrix.clone(), 0);
    }
}
