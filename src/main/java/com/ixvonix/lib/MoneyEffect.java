/*
 * Money-eyes face effect: hasFiles and init both walk twelve frames of two sequences under the
 * money data directory. One sequence feeds a pair of eye renderers that share a single path list,
 * the other a third renderer set to FaceCheck.OPEN. All three are mirrored with setFlipX, attached
 * to faceModels, and re-posed by applyFace on every frame with fixed offsets on the tracked face.
 * No state is kept between frames beyond what the renderers hold.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.opengl.Matrix;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 金钱特效
 */
public class MoneyEffect extends BaseEffect {

    private static final String baseDir = StoragePaths.getDataDir() + File.separator + "money" + File.separator;
    private static final String moneyEyesFramePrefix = "moneyeyes_000";
    private static final String toughFramePrefix = "money_tough_000";

    private DecorationRenderer leftEyeAnim;
    private DecorationRenderer rightEyeAnim;
    private DecorationRenderer toughAnim;

    @Override
    public boolean hasFiles() {
        boolean ok = true;
        // Checks eye and tough frames in step for indices 00 through 11 and stops at the first
        // missing file, so any gap in either set makes hasFiles false.
        for (int i = 0; i < 12; ++i) {
            String eyesFilename = moneyEyesFramePrefix + (i < 10 ? "0" + i : i) + ".png";
            File f = new File(baseDir + eyesFilename);
            if (!f.exists()) {
                ok = false;
                break;
            }

            String toughFilename = toughFramePrefix + (i < 10 ? "0" + i : i) + ".png";
            f = new File(baseDir + toughFilename);
            if (!f.exists()) {
                ok = false;
                break;
            }
        }
        return ok;
    }

    /**
     * Deletes the whole money directory; hasFiles is false afterwards.
     */
    @Override
    public void deleteFiles() {
        File f = new File(baseDir);
        if (f.exists()) {
            FileUtils.delete(f);
        }
    }

    @Override
    public final void init(Context context, MediaConfig config) {
        super.init(context, config);
        leftEyeAnim = new DecorationRenderer(context, config);
        rightEyeAnim = new DecorationRenderer(context, config);
        // One path list feeds both eye renderers; they differ only in the offset applied in
        // applyFace.
        List<String> paths = new ArrayList<String>();
        for (int i = 0; i < 12; ++i) {
            String filename = moneyEyesFramePrefix + (i < 10 ? "0" + i : i) + ".png";
            paths.add(baseDir + filename);
        }
        leftEyeAnim.setFiles(paths, 83);
        rightEyeAnim.setFiles(paths, 83);
        leftEyeAnim.setFlipX(true);
        rightEyeAnim.setFlipX(true);

        toughAnim = new DecorationRenderer(context, config);
        List<String> toughPaths = new ArrayList<String>();
        for (int i = 0; i < 12; ++i) {
            String filename = toughFramePrefix + (i < 10 ? "0" + i : i) + ".png";
            toughPaths.add(baseDir + filename);
        }
        toughAnim.setFiles(toughPaths, 83);
        toughAnim.setFlipX(true);
        toughAnim.setFaceCheck(BaseFilterProgram.FaceCheck.OPEN);
        // toughAnim is attached before the eyes, so it comes first among the three children.
        faceModels.addChild(toughAnim);

        faceModels.addChild(leftEyeAnim);
        faceModels.addChild(rightEyeAnim);
    }

    @Override
    public int getIconRes() {
        return R.mipmap.mask_effect_moneyeye;
    }

    @Override
    public final void reset() {
        super.reset();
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
        return "money";
    }

    @Override
    public void applyFace(FaceData face, float pitch, float yaw, float roll) {
        super.applyFace(face, pitch, yaw, roll);
        // The turns in applyTransform negate x and z and scale 0.3 applies, so the left eye ends
        // at x = 27 and the right at x = -33 in face space, both at y = -36 and z = -9; the tough
        // layer sits at y = 54.
        applyTransform(leftEyeAnim, face, -90.0f, -120.0f, 30f, 0.3f);
        applyTransform(rightEyeAnim, face, 110.0f, -120.0f, 30f, 0.3f);
        applyTransform(toughAnim, face, 0.0f, 180.0f, 30f, 0.3f);
    }

    private void applyTransform(BaseFilterProgram filter, FaceData face,
                                float translateX, float translateY, float translateZ, float scale) {
        // Composes face.matrix * S * Rx(180) * Rz(180) * T, with the zero-degree Y turn leaving
        // the matrix unchanged; the clone keeps multiplyMM's output from overlapping its input.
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
