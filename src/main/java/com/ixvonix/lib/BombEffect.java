/*
 * Plays a bomb gesture on the tracked face. In IDLE only a fuse sprite has face checking enabled;
 * a wide-open mouth starts an explosion drawn over the face rectangle on screen. Once the
 * explosion passes frame 6, a bombed-head sprite and two eye sprites are played once on the face,
 * and when the left eye finishes the state returns to IDLE. Each face frame runs updateState and
 * then places the four face sprites with the face matrix.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.opengl.Matrix;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BombEffect extends BaseEffect {
    /**
     * IDLE waits for a wide-open mouth, OPENING waits for the explosion to reach frame 7, and
     * BOMBED waits for the eye sequence to end.
     */
    enum BombState {IDLE, OPENING, BOMBED}

    private BombState state;
    /**
     * Four x,y corner pairs, (left,top), (right,top), (right,bottom), (left,bottom), for the
     * explosion quad.
     */
    private float[] corners = new float[8];
    private static final String bombDir = StoragePaths.getResourceDir() + File.separator + "bomb" + File.separator;

    private static final String EXPLODE_PREFIX = "Explode_000";
    private static final String BOMBED_HEAD_PREFIX = "Bombedhead_000";
    private static final String LEFT_EYE_PREFIX = "Left_eye_000";
    private static final String BOMB_PREFIX = "bomb_";

    private DecorationRenderer explodeSprite;

    private DecorationRenderer leftEyeSprite;
    private DecorationRenderer rightEyeSprite;
    private DecorationRenderer fuseSprite;
    private DecorationRenderer bombedHeadSprite;


    @Override
    public int getIconRes() {
        return R.mipmap.mask_effect_bomb;
    }

    @Override
    public int getTitleRes() {
        return R.string.general_effect_title;
    }

    @Override
    public int getTipRes() {
        return R.string.mask_tips_open_mouth_wildly;
    }

    @Override
    public String getDescription() {
        return "bomb";
    }

    @Override
    public final void init(Context context, MediaConfig config) {
        super.init(context, config);

        explodeSprite = new DecorationRenderer(context, config);
        final List<String> explodePaths = new ArrayList<>();
        // Frame counts are 13 explode, 25 head, 50 eye and 2 fuse frames, and must match
        // hasFiles.
        for (int i = 0; i < 13; i++) {
            final String suffix = i < 10 ? "0" + i : "" + i;
            explodePaths.add(bombDir + EXPLODE_PREFIX + suffix + ".png");
        }
        explodeSprite.setFiles(explodePaths, 83, FrameSequence.PlayMode.ONE_TIME);
        // The explosion stays stopped until updateState plays it.
        explodeSprite.setStarted(false);
        screenOverlay.addChild(explodeSprite);


        bombedHeadSprite = new DecorationRenderer(context, config);
        final List<String> bombedHeadPaths = new ArrayList<>();
        for (int i = 0; i < 25; i++) {
            final String suffix = i < 10 ? "0" + i : "" + i;
            bombedHeadPaths.add(bombDir + BOMBED_HEAD_PREFIX + suffix + ".png");
        }
        bombedHeadSprite.setFiles(bombedHeadPaths, 83, FrameSequence.PlayMode.ONE_TIME);
        bombedHeadSprite.setStarted(true);
        faceModels.addChild(bombedHeadSprite);


        leftEyeSprite = new DecorationRenderer(context, config);
        rightEyeSprite = new DecorationRenderer(context, config);
        final List<String> eyePaths = new ArrayList<>();
        // Both eyes use one Left_eye frame list; the left sprite is flipped on x so the same
        // frames show mirrored.
        for (int i = 0; i < 50; i++) {
            final String suffix = i < 10 ? "0" + i : "" + i;
            eyePaths.add(bombDir + LEFT_EYE_PREFIX + suffix + ".png");
        }
        leftEyeSprite.setFiles(eyePaths, 83, FrameSequence.PlayMode.ONE_TIME);
        leftEyeSprite.setStarted(false);
        leftEyeSprite.setFlipX(true);

        rightEyeSprite.setFiles(eyePaths, 83, FrameSequence.PlayMode.ONE_TIME);
        rightEyeSprite.setStarted(false);

        faceModels.addChild(leftEyeSprite);
        faceModels.addChild(rightEyeSprite);

        fuseSprite = new DecorationRenderer(context, config);
        final List<String> fusePaths = new ArrayList<>();
        // The fuse has two frames, bomb_1.png and bomb_2.png.
        for (int i = 1; i < 3; i++) {
            fusePaths.add(bombDir + BOMB_PREFIX + i + ".png");
        }
        // The fuse uses the setFiles overload that takes no play mode.
        fuseSprite.setFiles(fusePaths, 83);
        fuseSprite.setFlipX(true);

        faceModels.addChild(fuseSprite);
    }

    @Override
    public void reset() {
        super.reset();
        // The explosion quad covers the whole face rectangle; it is set here, so reset must follow
        // init.
        corners[0] = corners[6] = frame.faceRect.left;
        corners[2] = corners[4] = frame.faceRect.right;
        corners[1] = corners[3] = frame.faceRect.top;
        corners[5] = corners[7] = frame.faceRect.bottom;
        explodeSprite.setVertexPositions(corners);
        state = BombState.IDLE;
    }

    @Override
    public void applyFace(FaceData faceData, float deltaX, float deltaY, float deltaZ) {
        super.applyFace(faceData, deltaX, deltaY, deltaZ);
        updateState(faceData);

        // The same local transform as BeerEffect; the flip about Y turns the left eye's (50, -80,
        // 20) at scale 0.5 into (-25, -40, -10), and the right eye's into (25, -40, -10).
        applyTransform(fuseSprite, faceData, 220f, -290f, 0, 0.4f);
        applyTransform(leftEyeSprite, faceData, 50f, -80f, 20f, 0.5f);
        applyTransform(rightEyeSprite, faceData, -50f, -80f, 20f, 0.5f);
        applyTransform(bombedHeadSprite, faceData, 0f, -60f, 0f, 1.4f);

    }

    @Override
    public boolean hasFiles() {
        // Checks the same paths that init builds; any missing file makes the result false.
        boolean allExist = true;

        for (int i = 0; i < 13; i++) {
            final String suffix = i < 10 ? "0" + i : "" + i;
            final File file = new File(bombDir + EXPLODE_PREFIX + suffix + ".png");
            if (!file.exists()) {
                allExist = false;
                break;
            }
        }

        for (int i = 0; i < 25; i++) {
            final String suffix = i < 10 ? "0" + i : "" + i;
            final File file = new File(bombDir + BOMBED_HEAD_PREFIX + suffix + ".png");
            if (!file.exists()) {
                allExist = false;
                break;
            }
        }

        for (int i = 0; i < 50; i++) {
            final String suffix = i < 10 ? "0" + i : "" + i;
            final File file = new File(bombDir + LEFT_EYE_PREFIX + suffix + ".png");
            if (!file.exists()) {
                allExist = false;
                break;
            }
        }

        for (int i = 1; i < 3; i++) {
            final File file = new File(bombDir + BOMB_PREFIX + i + ".png");
            if (!file.exists()) {
                allExist = false;
                break;
            }
        }

        return allExist;
    }

    @Override
    public void deleteFiles() {
        // Deletes the whole bomb resource directory; after this, hasFiles returns false.
        File dirFile = new File(bombDir);
        if (dirFile.exists()) {
            FileUtils.delete(dirFile);
        }
    }

    private void updateState(FaceData faceData) {
        final float[] facePoints = fuseSprite.getLandmarkBuffer(faceData.index);
        switch (state) {
            case IDLE:
                // IDLE sets all five flags on every frame, so the fuse comes back and the rest are
                // turned off right after BOMBED ends.
                fuseSprite.setFaceCheckEnabled(true);
                leftEyeSprite.setFaceCheckEnabled(false);
                rightEyeSprite.setFaceCheckEnabled(false);
                bombedHeadSprite.setFaceCheckEnabled(false);
                explodeSprite.setFaceCheckEnabled(false);
                // A wide-open mouth swaps the fuse for the explosion and starts it in the same
                // frame.
                if (FaceStateDetector.isLipWideOpen(facePoints)) {
                    state = BombState.OPENING;
                    fuseSprite.setFaceCheckEnabled(false);
                    explodeSprite.setFaceCheckEnabled(true);
                    explodeSprite.play(false);
                }
                break;
            case OPENING:
                // From explosion frame 7 of 13, the head and both eyes are enabled and played
                // together.
                if (explodeSprite.getCurrentIndex() > 6) {
                    bombedHeadSprite.setFaceCheckEnabled(true);
                    leftEyeSprite.setFaceCheckEnabled(true);
                    rightEyeSprite.setFaceCheckEnabled(true);
                    bombedHeadSprite.play(false);
                    leftEyeSprite.play(false);
                    rightEyeSprite.play(false);
                    state = BombState.BOMBED;
                }
                break;
            case BOMBED:
                // Only the left eye is checked; the right eye has the same 50 frames and starts on
                // the same call.
                if (!leftEyeSprite.getLoopConfig().isOneTimeRunning()) {
                    state = BombState.IDLE;
                }
                break;
        }
    }

    private void applyTransform(BaseFilterProgram sprite, FaceData faceData, float x, float y, float z, float scale) {
        // Post-multiplied scale, turns and offset; the two 180-degree turns equal one about Y,
        // flipping x and z of the offset before the face matrix is applied.
        Matrix.setIdentityM(sprite.getTransformMatrix(), 0);
        float[] transform = sprite.getTransformMatrix();
        Matrix.scaleM(transform, 0, scale, scale, scale);
        Matrix.rotateM(transform, 0, 0, 0f, 1.0f, 0f);
        Matrix.rotateM(transform, 0, 180, 1.0f, 0.0f, 0f);
        Matrix.rotateM(transform, 0, 180, 0f, 0f, 1.0f);
        Matrix.translateM(transform, 0, x, y, z);
        // A clone is used because multiplyMM must not write into an array it is reading.
        Matrix.multiplyMM(transform, 0, faceData.matrix, 0, transform.clone(), 0);
    }
}
