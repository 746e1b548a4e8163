/*
 * Nose effect with a single renderer playing four frames from the nose data directory; hasFiles
 * and init build the same four names. applyFace pins the renderer to the tracked face on every
 * frame with a fixed offset. getTipRes returns 0, so no tip resource is given.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.opengl.Matrix;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 鼻子特效
 */
public class NoseEffect extends BaseEffect {

    private static final String baseDir = StoragePaths.getDataDir() + File.separator + "nose" + File.separator;
    private static final String noseFramePrefix = "bikong_0000";

    private DecorationRenderer noseAnim;

    @Override
    public boolean hasFiles() {
        boolean ok = true;
        for (int i = 0; i < 4; ++i) {
            // The index is a single digit here, so i=2 gives bikong_00002.png; the check stops at
            // the first missing frame.
            File f = new File(baseDir + noseFramePrefix + i + ".png");
            if (!f.exists()) {
                ok = false;
                break;
            }
        }
        return ok;
    }

    /**
     * Deletes the nose directory; hasFiles is false afterwards.
     */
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
        noseAnim = new DecorationRenderer(context, config);
        List<String> paths = new ArrayList<String>();
        for (int i = 0; i < 4; ++i) {
            // Same names that hasFiles checks, and the two must stay in sync.
            paths.add(baseDir + noseFramePrefix + i + ".png");
        }
        noseAnim.setFiles(paths, 83);
        faceModels.addChild(noseAnim);
    }

    @Override
    public void reset() {
        super.reset();
    }

    @Override
    public int getIconRes() {
        return R.mipmap.mask_effect_bikong;
    }

    @Override
    public int getTitleRes() {
        return R.string.general_effect_title;
    }

    @Override
    public int getTipRes() {
        return 0;
    }

    @Override
    public String getDescription() {
        return "nose";
    }

    @Override
    public void applyFace(FaceData face, float pitch, float yaw, float roll) {
        super.applyFace(face, pitch, yaw, roll);
        // After the turns in applyTransform negate x and z and scale 0.8 applies, the offset (-5,
        // -5, 30) becomes (4, -4, -24) in face space.
        applyTransform(noseAnim, face, -5.0f, -5.0f, 30f, 0.8f);
    }

    private void applyTransform(BaseFilterProgram filter, FaceData face,
                                float translateX, float translateY, float translateZ, float scale) {
        // Composes face.matrix * S * Rx(180) * Rz(180) * T as in the other effects; the
        // zero-degree Y turn changes nothing, and the clone keeps multiplyMM's result from
        // overlapping its input.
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
