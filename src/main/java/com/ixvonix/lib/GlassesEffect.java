/*
 * Shows a 12-frame glasses animation on the face model layer, posed from the face matrix each time
 * a face is applied. init only loads the frames into a mirrored decoration renderer. The renderer
 * joins faceModels in reset, so it is not on that layer until reset runs. hasFiles and deleteFiles
 * act on the same "glass" directory the frames are read from.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.opengl.Matrix;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GlassesEffect extends BaseEffect {
    private static final String framesDir = StoragePaths.getResourceDir() + File.separator + "glass" + File.separator;
    private static final String framePrefix = "glass_000";

    private DecorationRenderer sticker;

    /**
     * Loads glass_00000.png through glass_00011.png; attaching the renderer to a layer is left to
     * reset.
     */
    @Override
    public final void init(Context context, MediaConfig config) {
        super.init(context, config);
        sticker = new DecorationRenderer(context, config);
        List<String> files = new ArrayList<>();
        int fileCount = 12;
        for (int i = 0; i < fileCount; i++) {
            files.add(framesDir + framePrefix + ((i < 10) ? ("0" + i) : i) + ".png");
        }
        sticker.setFiles(files, 83);
        sticker.setFlipX(true);
    }

    @Override
    public final int getIconRes() {
        return R.mipmap.mask_effect_yanjing;
    }

    @Override
    public final int getTitleRes() {
        return R.string.general_effect_title;
    }

    @Override
    public int getTipRes() {
        return 0;
    }
    @Override
    public String getDescription(){
        return "glasses";
    }

    /**
     * The sticker is attached here, after the base class reset, not in init.
     */
    @Override
    public final void reset() {
        super.reset();
        faceModels.addChild(sticker);
    }

    @Override
    public final void applyFace(FaceData face, float x, float y, float absObliquity) {
        // The 180-degree Z turn, followed by the 180-degree X turn inside applyTransform, maps (x,
        // y, z) to (-x, y, -z), which is a half-turn about Y. The offsets (0, -30, 30) and scale
        // 0.8 are applied before the face matrix.
        applyTransform(sticker, face, 0, -30, 30, 0.8f, 180);
    }


    /**
     * angle is the rotation about Z in degrees. Translation applies first, then the rotations,
     * then the scale, then the face projection.
     */
    private void applyTransform(BaseFilterProgram program, FaceData face, float offsetX, float offsetY, float offsetZ, float scale, float angle) {
        Matrix.setIdentityM(program.getTransformMatrix(), 0);
        float[] matrix = program.getTransformMatrix();
        Matrix.scaleM(matrix, 0, scale, scale, scale);
        Matrix.rotateM(matrix, 0, 0, 0, 1, 0);
        Matrix.rotateM(matrix, 0, 180, 1, 0, 0);
        Matrix.rotateM(matrix, 0, angle, 0, 0, 1);
        Matrix.translateM(matrix, 0, offsetX, offsetY, offsetZ);
        Matrix.multiplyMM(matrix, 0, face.matrix, 0, matrix.clone(), 0);
    }

    /**
     * Requires all 12 frames, and returns false at the first file that is missing.
     */
    @Override
    public boolean hasFiles() {
        int fileCount = 12;
        for (int i = 0; i < fileCount; i++) {
            String path = framesDir + framePrefix + ((i < 10) ? ("0" + i) : i) + ".png";
            if (!new File(path).exists()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void deleteFiles() {
        File dir = new File(framesDir);
        if (dir.exists()) {
            FileUtils.delete(dir);
        }
    }
}
