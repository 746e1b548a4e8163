/*
 * Places cat ears, fur patches, a mouth image and a claw animation on a tracked face as
 * 3D-positioned sprites. init loads twelve-frame sequences for the ears, fur and claw plus a
 * single mouth image. It also mirrors the right ear and fur and adds all six renderers to
 * faceModels. Each applyFace call plays the claw while the lips are open, then rebuilds every
 * renderer's transform from the face matrix through placeSprite.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.opengl.Matrix;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CatEarEffect extends BaseEffect {
    private static final String FRAMES_DIR
            = StoragePaths.getEffectsDir() + File.separator + "cat" + File.separator;
    private static final String FRAME_PREFIX_CATEAR = "catear_000";
    private static final String FRAME_PREFIX_FUR = "fur_000";
    private static final String FRAME_PREFIX_CLAW = "claw_000";

    private DecorationRenderer earLeft;
    private DecorationRenderer earRight;
    private DecorationRenderer furLeft;
    private DecorationRenderer furRight;
    private DecorationRenderer mouth;
    private DecorationRenderer claw;

    @Override
    public int getIconRes() {
        return (R.mipmap.mask_effect_cat);
    }

    @Override
    public int getTitleRes() {
        return (R.string.general_effect_title);
    }

    @Override
    public int getTipRes() {
        return (R.string.mask_tips_open_mouth);
    }

    @Override
    public String getDescription() {
        return ("cat");
    }

    @Override
    public final void init(final Context ctx, final MediaConfig config) {
        super.init(ctx, config);

        earLeft = new DecorationRenderer(ctx, config);
        earRight = new DecorationRenderer(ctx, config);
        furLeft = new DecorationRenderer(ctx, config);
        furRight = new DecorationRenderer(ctx, config);
        mouth = new DecorationRenderer(ctx, config);

        claw = new DecorationRenderer(ctx, config);

        final List<String> earPaths = new ArrayList<String>();

        int nFrames = 12;
        int index = 0;
        while (index < nFrames) {
            earPaths.add(FRAMES_DIR + FRAME_PREFIX_CATEAR
                    + (index < 10 ? "0" + index : index) + ".png");
            index++;
        }
        // Both ears share one path list. earRight differs only by the flip set below, and the fur
        // pair is built the same way.
        earLeft.setFiles(earPaths, 83);
        earRight.setFiles(earPaths, 83);

        final List<String> furPaths = new ArrayList<String>();
        index = 0;
        while (index < nFrames) {
            furPaths.add(FRAMES_DIR + FRAME_PREFIX_FUR
                    + (index < 10 ? "0" + index : index) + ".png");
            index++;
        }
        furLeft.setFiles(furPaths, 83);
        furRight.setFiles(furPaths, 83);

        final List<String> clawPaths = new ArrayList<String>();
        index = 0;
        while (index < nFrames) {
            clawPaths.add(FRAMES_DIR + FRAME_PREFIX_CLAW
                    + (index < 10 ? "0" + index : index) + ".png");
            index++;
        }
        // Only the claw gets ONE_TIME. The ears and fur use the two-argument setFiles, with no
        // play mode given.
        claw.setFiles(clawPaths, 83, FrameSequence.PlayMode.ONE_TIME);
        mouth.setFile(FRAMES_DIR + "mouth.png");

        earRight.setFlipX(true);
        furRight.setFlipX(true);
        // The claw is marked started at load time, before applyFace ever calls play on it.
        claw.setStarted(true);

        // Renderers are added to faceModels once, here in init, in the order mouth, ears, fur,
        // claw.
        faceModels.addChild(mouth);
        faceModels.addChild(earLeft);
        faceModels.addChild(earRight);
        faceModels.addChild(furLeft);
        faceModels.addChild(furRight);
        faceModels.addChild(claw);

    }

    @Override
    public final void reset() {
        super.reset();
    }

    @Override
    public void applyFace(final FaceData fd, final float rotationX,
                          final float rotationY, final float rotationZ) {
        super.applyFace(fd, rotationX, rotationY, rotationZ);

        // Landmarks are read from the mouth renderer's buffer for this face. The lip test decides
        // whether play is called on the claw this frame.
        final float[] transformedPoints = mouth.getLandmarkBuffer(fd.index);
        if (FaceStateDetector.isLipOpen(transformedPoints)) {
            claw.play(false);
        }

        // The arguments are x, y and z offsets, then scale. Each left/right pair uses mirrored x
        // offsets with the same y, z and scale, so the pair sits symmetrically about the face.
        placeSprite(earLeft, fd, -140.0f, -280.0f, -50.0f, 0.4f);
        placeSprite(earRight, fd, 140f, -280.0f, -50.0f, 0.4f);
        placeSprite(furLeft, fd, -150.0f, 040.0f, 31.0f, 0.4f);
        placeSprite(furRight, fd, 150f, 040.0f, 31.0f, 0.4f);
        placeSprite(mouth, fd, 0.0f, 20.0f, 30.0f, 0.4f);
        placeSprite(claw, fd, 0.0f, 220.0f, 32.0f, 0.45f);
    }


    // builds the sprite's model matrix relative to the face matrix
    private void placeSprite(final BaseFilterProgram sprite,
                             final FaceData fd,
                             final float offsetX,
                             final float offsetY,
                             final float offsetZ,
                             final float scale) {
        // The local matrix is scale × 180° about x × 180° about z × translate. The two half-turns
        // together negate x and z and keep y, and the offsets are scaled as well. For example,
        // earLeft's (-140, -280, -50) at scale 0.4 becomes (56, -112, 20) before the face matrix
        // is applied.
        Matrix.setIdentityM(sprite.getTransformMatrix(), 0);
        final float[] m = sprite.getTransformMatrix();
        Matrix.scaleM(m, 0, scale, scale, scale);
        Matrix.rotateM(m, 0, 0.0f, 0.0f, 1.0f, 0.0f);
        Matrix.rotateM(m, 0, 180.0f, 1.0f, 0.0f, 0.0f);
        Matrix.rotateM(m, 0, 180.0f, 0.0f, 0.0f, 1.0f);
        Matrix.translateM(m, 0, offsetX, offsetY, offsetZ);
        // The face matrix goes on the left, so the local transform is applied first and the result
        // follows the face. A clone is passed because Android's multiplyMM gives undefined results
        // when the output array overlaps an input.
        Matrix.multiplyMM(m, 0, fd.matrix, 0, m.clone(), 0);
    }

    @Override
    public boolean hasFiles() {

        // All three sequences are tested at each index, so the loop returns false at the first
        // missing ear, fur or claw frame. mouth.png is checked only after all 36 frames are found.
        int index = 0;
        while (index < 12) {
            if (!new File(FRAMES_DIR + FRAME_PREFIX_CATEAR
                    + (index < 10 ? "0" + index : index) + ".png").exists()) {
                return (false);
            }
            if (!new File(FRAMES_DIR + FRAME_PREFIX_FUR
                    + (index < 10 ? "0" + index : index) + ".png").exists()) {
                return (false);
            }
            if (!new File(FRAMES_DIR + FRAME_PREFIX_CLAW
                    + (index < 10 ? "0" + index : index) + ".png").exists()) {
                return (false);
            } else {
                index++;
            }
        }
        return (new File(FRAMES_DIR + "mouth.png").exists());
    }


    @Override
    public void deleteFiles() {
        final File unzippedDir = new File(FRAMES_DIR);
        if (unzippedDir.exists()) {
            // Deletes the whole cat folder, mouth.png included.
            FileUtils.delete(unzippedDir);
        }
    }
}
