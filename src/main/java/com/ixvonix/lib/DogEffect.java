/*
 * Shows a 24-frame animation on a tracked face, set up in ONE_TIME play mode and started through
 * play(false) whenever FaceStateDetector.isLipOpen holds. init loads the frames from one storage
 * directory into a single DecorationRenderer attached to faceModels. Each applyFace call checks
 * the layer's landmark buffer and rebuilds the layer's model matrix from faceData.matrix.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.opengl.Matrix;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DogEffect extends BaseEffect {

    private DecorationRenderer dogLayer;

    @Override
    public int getIconRes() {
        return R.mipmap.mask_effect_dog;
    }

    @Override
    public int getTipRes() {
        return R.string.mask_tips_open_mouth;
    }

    private final static String framesDir = StoragePaths.getBaseDir() + File.separator + "dog" + File.separator;

    private final static String dogPrefix = "dog_000";

    @Override
    public final void init(Context context, MediaConfig mediaConfig) {
        super.init(context, mediaConfig);

        dogLayer = new DecorationRenderer(context, mediaConfig);
        List<String> files = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            // This animation has 24 frames, so indices run to 23 and the last name is
            // dog_00023.png.
            files.add(framesDir + dogPrefix + (i < 10 ? "0" + i : i) + ".png");
        }
        dogLayer.setFiles(files, 83, FrameSequence.PlayMode.ONE_TIME);

        faceModels.addChild(dogLayer);
    }

    @Override
    public final void reset() {
        super.reset();
    }

    @Override
    public void applyFace(FaceData faceData, float minLeftEyeOpen, float maxLeftEyeOpen, float minRightEyeOpen) {
        super.applyFace(faceData, minLeftEyeOpen, maxLeftEyeOpen, minRightEyeOpen);

        float[] positions = dogLayer.getLandmarkBuffer(faceData.index);

        // play(false) is called on every frame in which isLipOpen is true, not only on the first.
        if (FaceStateDetector.isLipOpen(positions)) {
            dogLayer.play(false);
        }
        // The offset is zero, so only the 1.1 scale, the rotations and faceData.matrix apply.
        applyTransform(dogLayer, faceData, 0, 0, 0, 1.1f);
    }

    private void applyTransform(BaseFilterProgram program, FaceData faceData, float x, float y, float z, float ratio) {
        // The transform array is reset to identity before it is rebuilt, so each frame starts
        // fresh rather than stacking on the previous one.
        Matrix.setIdentityM(program.getTransformMatrix(), 0);
        float[] matrix = program.getTransformMatrix();
        Matrix.scaleM(matrix, 0, ratio, ratio, ratio);
        Matrix.rotateM(matrix, 0, 0, 0, 1, 0);
        Matrix.rotateM(matrix, 0, 180, 1, 0, 0);
        Matrix.rotateM(matrix, 0, 180, 0, 0, 1);
        Matrix.translateM(matrix, 0, x, y, z);
        // clone() keeps the output array from overlapping the right operand, an overlap that
        // Android's multiplyMM does not allow.
        Matrix.multiplyMM(matrix, 0, faceData.matrix, 0, matrix.clone(), 0);

    }

    @Override
    public boolean hasFiles() {
        boolean exist = true;

        // Returns true only when all 24 frames are present; the loop ends at the first missing
        // one.
        for (int i = 0; i < 24; i++) {
            String file = framesDir + dogPrefix + (i < 10 ? "0" + i: i) + ".png";
            exist = new File(file).exists();
            if (!exist) {
                break;
            }
        }
        return exist;
    }

    @Override
    public int getTitleRes() {
        return R.string.general_effect_title;
    }

    @Override
    public String getDescription() {
        return "dog";
    }

    @Override
    public void deleteFiles() {
        // Once the directory is gone, hasFiles returns false until the frames are written again.
        File dir = new File(framesDir);
        if (dir.exists()) {
            FileUtils.delete(dir);
        }
    }
}
