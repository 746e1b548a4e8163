/*
 * Plays two animated sprites on the face: a dance sequence and a one-shot palm sequence that does
 * not start until the mouth opens. applyFace first runs a two-state machine and then places both
 * sprites with a fixed model matrix times the face matrix. In the DANCE state it waits for an open
 * lip; in the PALM state it waits for the one-shot run to end. While the state is PALM, the dance
 * sprite's face check is turned off, and reset puts the machine back in DANCE.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.opengl.Matrix;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FacepalmEffect extends BaseEffect {
    private static final String DANCE1_PREFIX = "Dance1_000";
    private static final String DANCE2_PREFIX = "Dance2_000";
    private static final String assetDir = StoragePaths.getBaseDir() + File.separator +
            "facepalm" + File.separator;
    private DecorationRenderer dance1Sprite, dance2Sprite;
    /**
     * Null until reset runs; applyFace relies on reset having set it to DANCE.
     */
    private PalmState palmState;

    @Override
    public int getTipRes() {
        return R.string.mask_tips_open_mouth;
    }

    @Override
    public int getIconRes() {
        return R.mipmap.mask_effect_facepalm;
    }

    @Override
    public int getTitleRes() {
        return R.string.general_effect_title;
    }

    @Override
    public String getDescription() {
        return "facepalm";
    }

    @Override
    public final void init(Context context, MediaConfig config) {
        super.init(context, config);
        dance1Sprite = new DecorationRenderer(context, config);
        dance2Sprite = new DecorationRenderer(context, config);
        List<String> dance1Paths = new ArrayList<>();
        // Twenty-four dance frames, 00 to 23; the count must match hasFiles().
        for (int i = 0; i < 24; i++) {
            String path = assetDir + DANCE1_PREFIX + (i < 10 ? "0" + i : i) + ".png";
            dance1Paths.add(path);
        }
        dance1Sprite.setFiles(dance1Paths, 83);

        List<String> dance2Paths = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            String path;
            // Frames 5..20 hold on frame 5
            if (i >= 5 && i < 21) {
                // So this sprite needs only files 00 to 05 and 21 to 23, nine in all, with 05
                // shown for sixteen entries.
                path = assetDir + DANCE2_PREFIX + "05" + ".png";
            } else {
                path = assetDir + DANCE2_PREFIX + (i < 10 ? "0" + i : i) + ".png";
            }
            dance2Paths.add(path);
        }
        // Plays once and is left unstarted here, so it begins only when updatePalmState calls
        // play.
        dance2Sprite.setFiles(dance2Paths, 83, FrameSequence.PlayMode.ONE_TIME);
        dance2Sprite.setStarted(false);

        // Both sprites go into faceModels and are placed by applyTransform on every frame.
        faceModels.addChild(dance1Sprite);
        faceModels.addChild(dance2Sprite);
    }

    @Override
    public final void reset() {
        super.reset();
        palmState = PalmState.DANCE;
    }

    @Override
    public void applyFace(FaceData face, float previewWidth,
            float previewHeight, float rotation) {
        super.applyFace(face, previewWidth, previewHeight, rotation);
        updatePalmState(face);
        // Both sprites use scale 0.6; before scaling, the dance sprite is offset by y 130 and the
        // palm sprite by y 70.
        applyTransform(dance1Sprite, face, 0, 130f, 0f, 0.6f);
        applyTransform(dance2Sprite, face, 0, 70f, 0f, 0.6f);
    }

    private void updatePalmState(FaceData face) {
        // The mouth is checked only in DANCE, so opening it again while the palm runs does
        // nothing.
        if (palmState == PalmState.DANCE) {
            boolean isLipOpen = FaceStateDetector.isLipOpen(
                    dance2Sprite.getLandmarkBuffer(face.index));
            if (isLipOpen) {
                // Starts the one-shot run and switches state in the same frame.
                dance2Sprite.play(false);
                palmState = PalmState.PALM;
                dance1Sprite.setFaceCheckEnabled(false);
            }
        } else {
            // Returns to DANCE on the first frame after the one-time run has ended and turns the
            // face check back on.
            if (!dance2Sprite.getLoopConfig().isOneTimeRunning()) {
                palmState = PalmState.DANCE;
                dance1Sprite.setFaceCheckEnabled(true);
            }
        }
    }

    private void applyTransform(BaseFilterProgram sprite, FaceData
            face, float x, float y, float z, float scale) {
        Matrix.setIdentityM(sprite.getTransformMatrix(), 0);
        float[] matrix = sprite.getTransformMatrix();
        Matrix.scaleM(matrix, 0, scale, scale, scale);
        Matrix.rotateM(matrix, 0, 0, 0, 1, 0);
        Matrix.rotateM(matrix, 0, 180, 1, 0, 0);
        // Together the two 180-degree turns about X and Z map (x, y, z) to (-x, y, -z), so a y
        // offset keeps its sign.
        Matrix.rotateM(matrix, 0, 180, 0, 0, 1);
        // translateM works in the scaled and rotated frame: y 130 at scale 0.6 becomes a
        // translation of (0, 78, 0), and y 70 becomes 42.
        Matrix.translateM(matrix, 0, x, y, z);
        // The clone keeps the right-hand input separate from the result array that multiplyMM
        // writes.
        Matrix.multiplyMM(matrix, 0, face.matrix, 0, matrix.clone(), 0);

    }

    /**
     * DANCE waits for an open lip; PALM lasts while the one-time sequence is running.
     */
    enum PalmState {DANCE, PALM}

    @Override
    public boolean hasFiles() {
        for (int i = 0; i < 24; i++) {
            String path = assetDir + DANCE1_PREFIX + (i < 10 ? "0" + i : i) + ".png";
            if (!new File(path).exists()) {
                return false;
            }
        }
        for (int i = 0; i < 24; i++) {
            String path;
            // Repeats the substitution from init, so frame 05 is checked sixteen times and frames
            // 06 to 20 are never looked for.
            if (i >= 5 && i < 21) {
                path = assetDir + DANCE2_PREFIX + "05" + ".png";
            } else {
                path = assetDir + DANCE2_PREFIX + (i < 10 ? "0" + i : i) + ".png";
            }
            if (!new File(path).exists()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void deleteFiles() {
        File dir = new File(assetDir);
        if (dir.exists()) {
            FileUtils.delete(dir);
        }
    }

}
