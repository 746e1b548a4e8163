/*
 * Shows one looping twelve-frame sprite twice, as two renderers attached to the face model, with
 * one of them mirrored in X. After the base class handles the face, applyFace gives each renderer
 * its own model matrix. That matrix is scaled, turned and shifted to a side offset, then
 * multiplied by the face's pose matrix so both sprites follow the head. hasFiles reports whether
 * every frame is on disk, and deleteFiles removes the whole frame folder.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.opengl.Matrix;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 特效: 小怒气
 */
public final class AngerAirEffect extends BaseEffect {
    private static final String FILE_PREFIX = "angerair_000";
    private static final String FRAME_DIR = StoragePaths.getRootDir()
            + File.separator + "angeryair" + File.separator;

    //左右两侧的小气泡
    private DecorationRenderer rightSequence, leftSequence;

    @Override
    public final void init(Context context, MediaConfig config) {
        super.init(context, config);

        rightSequence = new DecorationRenderer(context, config);
        leftSequence = new DecorationRenderer(context, config);

        List<String> fileList = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            // Indices below 10 gain a leading zero, so i = 5 gives angerair_00005.png and i = 11
            // gives angerair_00011.png, the same names hasFiles checks.
            fileList.add(FRAME_DIR + FILE_PREFIX + (i < 10 ? "0" + i : i) + ".png");
        }
        rightSequence.setFiles(fileList, 83);
        leftSequence.setFiles(fileList, 83);
        rightSequence.setFlipX(true);
        rightSequence.setLoopLength(1000);
        leftSequence.setLoopLength(1000);
        faceModels.addChild(rightSequence);
        faceModels.addChild(leftSequence);
    }


    @Override
    public final int getIconRes() {
        return R.mipmap.mask_effect_yan;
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
    public String getDescription() {
        return "angeryair";
    }

    @Override
    public final void reset() {
        super.reset();
    }

    /**
     * 根据动态视频信号处理特效效果
     */
    @Override
    public void applyFace(FaceData faceData, float mouthOffsetX, float mouthOffsetY, float aspect) {
        super.applyFace(faceData, mouthOffsetX, mouthOffsetY, aspect);

        applyTransform(leftSequence, faceData, -100, 120, 31, 0.4f);
        applyTransform(rightSequence, faceData, 100, 120, 31, 0.4f);
    }

    private void applyTransform(BaseFilterProgram sequence, FaceData faceData,
            float x, float y, float z, float scale) {
        Matrix.setIdentityM(sequence.getTransformMatrix(), 0);
        float[] modelMatrix = sequence.getTransformMatrix();

        Matrix.scaleM(modelMatrix, 0, scale, scale, scale);
        Matrix.rotateM(modelMatrix, 0, 0, 0, 1, 0); // y轴旋转
        // The 0° turn about y changes nothing, and the two 180° turns about x and then z together
        // negate x and z, so the offsets passed in come out with those two signs flipped.
        Matrix.rotateM(modelMatrix, 0, 180, 1, 0, 0); // x轴旋转
        Matrix.rotateM(modelMatrix, 0, 180, 0, 0, 1); // z轴旋转

        // translateM works in the scaled, turned frame: for the left sprite, (-100, 120, 31) at
        // scale 0.4 becomes a shift of (40, 48, -12.4).
        Matrix.translateM(modelMatrix, 0, x, y, z);

        // The face matrix goes on the left so the local placement is applied first. The clone
        // gives multiplyMM a separate right operand, because android.opengl.Matrix does not allow
        // the result to overlap an input.
        Matrix.multiplyMM(modelMatrix, 0, faceData.matrix, 0, modelMatrix.clone(), 0);
    }

    /**
     * 判断序列帧贴图是否存在，即效果是否需要更新
     */
    @Override
    public boolean hasFiles() {
        for (int i = 0; i < 12; i++) {
            File f = new File(FRAME_DIR + FILE_PREFIX + (i < 10 ? "0" + i : i) + ".png");
            if (!f.exists()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void deleteFiles() {
        File dir = new File(FRAME_DIR);
        if (dir.exists()) {
            FileUtils.delete(dir);
        }
    }
}
