/*
 * Muscle-arm effect that pairs a left renderer with a mirrored right one for two twelve-frame
 * one-time sequences, a ready pose and a muscle pose, loaded from the muscle data directory. A
 * two-state machine in applyFace restarts the ready pair while idle. On open lips it switches to
 * the muscle pair until the left muscle run finishes, toggling face-check flags so only the active
 * pair has them enabled. init builds the renderers, but reset attaches them to faceModels and sets
 * the state, so reset must follow init and precede applyFace.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.opengl.Matrix;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 肌肉男特效
 */
public class MuscleEffect extends BaseEffect {

    private static final String baseDir = StoragePaths.getDataDir() + File.separator + "muscle" + File.separator;
    private static final String readyFramePrefix = "Ready_000";
    private static final String muscleFramePrefix = "Muscle_000";

    private DecorationRenderer readyLeftAnim;
    private DecorationRenderer readyRightAnim;
    private DecorationRenderer muscleLeftAnim;
    private DecorationRenderer muscleRightAnim;

    /**
     * IDLE shows the ready pose and waits for open lips; OPENING lasts for one run of the muscle
     * pose.
     */
    enum MuscleState {
        IDLE,
        OPENING
    }
    private MuscleState state;

    @Override
    public boolean hasFiles() {
        boolean ok = true;
        // Frames 00 through 11 of both sequences are checked in step; the first missing file
        // returns false.
        for (int i = 0; i < 12; ++i) {
            String readyFilename = readyFramePrefix + (i < 10 ? "0" + i : i) + ".png";
            File f = new File(baseDir + readyFilename);
            if (!f.exists()) {
                ok = false;
                break;
            }

            String muscleFilename = muscleFramePrefix + (i < 10 ? "0" + i : i) + ".png";
            f = new File(baseDir + muscleFilename);
            if (!f.exists()) {
                ok = false;
                break;
            }
        }
        return ok;
    }

    @Override
    public void deleteFiles() {
        File f = new File(baseDir);
        if (f.exists()) {
            FileUtils.delete(f);
        }
    }

    @Override
    public void init(Context context, MediaConfig config) {
        super.init(context, config);
        readyLeftAnim = new DecorationRenderer(context, config);
        readyRightAnim = new DecorationRenderer(context, config);

        List<String> paths = new ArrayList<String>();
        for (int i = 0; i < 12; ++i) {
            String filename = readyFramePrefix + (i < 10 ? "0" + i : i) + ".png";
            paths.add(baseDir + filename);
        }
        readyLeftAnim.setFiles(paths, 83, FrameSequence.PlayMode.ONE_TIME);
        readyRightAnim.setFiles(paths, 83, FrameSequence.PlayMode.ONE_TIME);
        // The right-hand sequences reuse the left path lists and are set apart by setFlipX(true) and
        // their offset.
        readyRightAnim.setFlipX(true);

        muscleLeftAnim = new DecorationRenderer(context, config);
        muscleRightAnim = new DecorationRenderer(context, config);

        List<String> musclePaths = new ArrayList<String>();
        for (int i = 0; i < 12; ++i) {
            String filename = muscleFramePrefix + (i < 10 ? "0" + i : i) + ".png";
            musclePaths.add(baseDir + filename);
        }
        muscleLeftAnim.setFiles(musclePaths, 83, FrameSequence.PlayMode.ONE_TIME);
        muscleRightAnim.setFiles(musclePaths, 83, FrameSequence.PlayMode.ONE_TIME);
        muscleRightAnim.setFlipX(true);
    }

    @Override
    public void reset() {
        super.reset();
        state = MuscleState.IDLE;

        // The renderers become faceModels children here, not in init, so they are not children
        // until reset runs.
        faceModels.addChild(readyLeftAnim);
        faceModels.addChild(readyRightAnim);
        faceModels.addChild(muscleLeftAnim);
        faceModels.addChild(muscleRightAnim);
    }

    @Override
    public int getIconRes() {
        return R.mipmap.mask_effect_muscle;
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
        return "muscle";
    }

    @Override
    public void applyFace(FaceData face, float pitch, float yaw, float roll) {
        super.applyFace(face, pitch, yaw, roll);

        updateState(face);

        // Both poses share one spot per side: with scale 0.8 and x negated by the turns in
        // applyTransform, the left pair lands at x = 144 and the right at x = -144, both at y =
        // 80.
        applyTransform(readyLeftAnim, face, -180.0f, 100.0f, 0.0f, 0.8f);
        applyTransform(readyRightAnim, face, 180.0f, 100.0f, 0.0f, 0.8f);
        applyTransform(muscleLeftAnim, face, -180.0f, 100.0f, 0.0f, 0.8f);
        applyTransform(muscleRightAnim, face, 180.0f, 100.0f, 0.0f, 0.8f);
    }

    private void updateState(FaceData face) {
        float[] keyPoints = readyLeftAnim.getLandmarkBuffer(face.index);
        switch (state) {
            case IDLE:
                // The ready pair is started with play(false) on every idle frame, and the muscle
                // pair's face check is off while it waits.
                readyLeftAnim.setFaceCheckEnabled(true);
                readyRightAnim.setFaceCheckEnabled(true);
                readyLeftAnim.play(false);
                readyRightAnim.play(false);

                muscleLeftAnim.setFaceCheckEnabled(false);
                muscleRightAnim.setFaceCheckEnabled(false);

                // Open lips start both muscle runs together on the switch to OPENING.
                if (FaceStateDetector.isLipOpen(keyPoints)) {
                    state = MuscleState.OPENING;
                    muscleLeftAnim.play(false);
                    muscleRightAnim.play(false);
                }
                break;
            case OPENING:
                readyLeftAnim.setFaceCheckEnabled(false);
                readyRightAnim.setFaceCheckEnabled(false);
                muscleLeftAnim.setFaceCheckEnabled(true);
                muscleRightAnim.setFaceCheckEnabled(true);
                // Only the left muscle run is polled; the right one uses the same paths and starts
                // on the same frame.
                if (!muscleLeftAnim.getLoopConfig().isOneTimeRunning()) {
                    state = MuscleState.IDLE;
                }
                break;
        }
    }

    private void applyTransform(BaseFilterProgram filter, FaceData face,
                                float translateX, float translateY, float translateZ, float scale) {
        // Composes face.matrix * S * Rx(180) * Rz(180) * T, the zero-degree Y turn being the
        // identity; the clone keeps multiplyMM's output apart from its input.
        Matrix.setIdentityM(filter.getTransformMatrix(), 0);
        float[] m = filter.getTransformMatrix();
        Matrix.scaleM(m, 0, scale, scale, scale);

        Matrix.rotateM(m, 0, 0, 0.0f, 1.0f, 0.0f);
        Matrix.rotateM(m, 0, 180, 1f, 0f, 0f);
        Matrix.rotateM(m, 0, 180, 0f, 0, 1f);

        Matrix.translateM(m, 0, translateX, translateY, translateZ);
        Matrix.multiplyMM(m, 0, face.matrix, 0, m.clone(), 0);
    }
}
