/*
 * Plays a 24-frame sweat animation on the face model layer so that it follows the face. init loads
 * the frames into one mirrored decoration renderer and attaches it to faceModels. Each applyFace
 * call rebuilds that renderer's transform from the face's matrix. hasFiles and deleteFiles work on
 * the same "fullsweat" directory that init reads the frames from.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.opengl.Matrix;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FullOfSweatEffect extends BaseEffect {

    private static final String framesDir = StoragePaths.getResourceDir() + File.separator + "fullsweat" + File.separator;
    private static final String framePrefix = "FullofSweat_000";

    private DecorationRenderer sticker;

    @Override
    public int getIconRes() {
        return R.mipmap.mask_effect_fullofsweat;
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
    public String getDescription(){
        return "fullsweat";
    }

    @Override
    public void init(Context context, MediaConfig config) {
        super.init(context, config);
        sticker = new DecorationRenderer(context, config);
        List<String> files = new ArrayList<>();
        int fileCount = 24;
        for (int i = 0; i < fileCount; i++) {
            // Indices below 10 get an extra zero, so frame 3 becomes FullofSweat_00003.png and
            // frame 12 becomes FullofSweat_00012.png; hasFiles builds the same names.
            files.add(framesDir + framePrefix + ((i < 10) ? ("0" + i) : i) + ".png");
        }
        sticker.setFiles(files, 83);
        sticker.setFlipX(true);
        // The renderer joins faceModels here in init, so reset adds nothing.
        faceModels.addChild(sticker);
    }

    @Override
    public void reset() {
        super.reset();
    }

    @Override
    public void applyFace(FaceData face, float x, float y, float absObliquity) {
        super.applyFace(face, x, y, absObliquity);
        // The offsets (0, -10, 30) and scale 0.7 act in the sticker's own space, before the face
        // matrix is applied.
        applyTransform(sticker, face, 0, -10, 30, 0.7f);
    }


    /**
     * Rebuilds the sticker's matrix in place, starting from identity. Vertices are translated
     * first, then turned half a turn about Z and then about X, then scaled evenly, and face.matrix
     * is multiplied on the left last.
     */
    private void applyTransform(BaseFilterProgram program, FaceData face, float offsetX, float offsetY, float offsetZ, float scale) {
        Matrix.setIdentityM(program.getTransformMatrix(), 0);
        float[] matrix = program.getTransformMatrix();
        Matrix.scaleM(matrix, 0, scale, scale, scale);
        Matrix.rotateM(matrix, 0, 0, 0, 1, 0);
        Matrix.rotateM(matrix, 0, 180, 1, 0, 0);
        Matrix.rotateM(matrix, 0, 180, 0, 0, 1);
        Matrix.translateM(matrix, 0, offsetX, offsetY, offsetZ);
        // The clone is needed because multiplyMM writes into the same array that would otherwise
        // be read as its right operand.
        Matrix.multiplyMM(matrix, 0, face.matrix, 0, matrix.clone(), 0);
    }

    @Override
    public boolean hasFiles() {
        int fileCount = 24;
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
