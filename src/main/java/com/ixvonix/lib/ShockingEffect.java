package com.ixvonix.lib;

import android.content.Context;
import android.opengl.Matrix;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A 12-frame sequence placed through the face's data.matrix. Its frames are read from
 * effectDir.
 */
public class ShockingEffect extends BaseEffect {
    private static final String effectDir = StoragePaths.getBasePath() + File.separator + "shocking" + File.separator;
    private static final String framePrefix = "shocking_000";
    private DecorationRenderer layer;

    @Override
    public final void init(Context context, MediaConfig config) {
        super.init(context, config);

        layer = new DecorationRenderer(context, config);

        List<String> frames = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            // Single digits get an extra zero. i=3 gives "shocking_00003.png" and i=11 gives
            // "shocking_00011.png".
            frames.add(effectDir + framePrefix + (i < 10 ? "0" + i : i) + ".png");
        }
        layer.setFiles(frames, 83);
        layer.setFaceCheck(BaseFilterProgram.FaceCheck.LARGE);
    }

    @Override
    public final int getIconRes() {
        return R.mipmap.mask_effect_shocking;
    }

    @Override
    public final int getTitleRes() {
        return R.string.general_effect_title;
    }

    @Override
    public int getTipRes() {
        return R.string.mask_tips_open_mouth;
    }

    @Override
    public String getDescription() {
        return "shocking";
    }

    @Override
    public final void reset() {
        super.reset();
        // The layer is registered here, after super.reset(), rather than in init.
        faceModels.addChild(layer);
    }

    @Override
    public final void applyFace(FaceData data, float pitch, float yaw, float roll) {
        applyTransform(layer, data, 0f, -50f, 30f, 0.6f, 180f);
    }

    /**
     * Rebuilds the layer transform from identity on each call. The steps below multiply in place
     * on the right, so vertices see them in reverse: translate, rotate by angle about z, flip 180°
     * about x, scale, then data.matrix last.
     */
    private void applyTransform(BaseFilterProgram program, FaceData data, float tx, float ty, float tz, float scale, float angle) {
        Matrix.setIdentityM(program.getTransformMatrix(), 0);
        float[] transformMatrix = program.getTransformMatrix();

        Matrix.scaleM(transformMatrix, 0, scale, scale, scale);
        Matrix.rotateM(transformMatrix, 0, 0, 0, 1, 0);
        Matrix.rotateM(transformMatrix, 0, 180, 1, 0, 0);
        Matrix.rotateM(transformMatrix, 0, angle, 0, 0, 1);
        Matrix.translateM(transformMatrix, 0, tx, ty, tz);
        Matrix.multiplyMM(transformMatrix, 0, data.matrix, 0, transformMatrix.clone(), 0);
    }

    @Override
    public boolean hasFiles() {
        File file;
        for (int i = 0; i < 12; i++) {
            file = new File(effectDir + framePrefix + (i < 10 ? "0" + i : i) + ".png");
            // If any of the 12 frames is missing, the effect reports false.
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
            // Deletes every frame, so hasFiles() returns false afterwards.
            FileUtils.delete(dir);
        }
    }
}
