/*
 * Places an animated beard and a still cap on the 3D face model. init attaches two renderers to
 * faceModels: a twelve-frame beard and a single-image cap mirrored in X. On each frame, after the
 * base class handles the face, applyFace builds each renderer's model matrix from a scale and an
 * offset and then multiplies in the face's pose matrix. hasFiles needs all frames plus the cap
 * image, and deleteFiles removes the folder.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.opengl.Matrix;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 *  形象动画-胡子帽子
 */
public class BeardCapEffect extends BaseEffect {
    private static final String FILE_PREFIX="huzi_000";
    private static final String FRAME_DIR = StoragePaths.getRootDir() + File.separator + "beardcap" + File.separator; // 序列帧存放路径

    private DecorationRenderer beardSequence; //胡子序列帧
    private DecorationRenderer capSequence; //帽子

    @Override
    public int getIconRes() {
        return R.mipmap.mask_effect_huzi;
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
        return "beardcap";
    }

    @Override
    public void init(Context context, MediaConfig config) {
        super.init(context, config);

        beardSequence = new DecorationRenderer(context, config); //创建序列帧纹理
        List<String> fileList = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            fileList.add(FRAME_DIR + FILE_PREFIX + (i < 10 ? "0" + i : i) + ".png");
        }
        beardSequence.setFiles(fileList, 83); // 设置纹理图片
        faceModels.addChild(beardSequence); //添加到渲染器中

        capSequence = new DecorationRenderer(context, config);
        String file = FRAME_DIR + "maozi-01.png";
        capSequence.setFile(file);
        capSequence.setFlipX(true);
        faceModels.addChild(capSequence);
    }

    @Override
    public void reset() {
        super.reset();
    }

    /**
     * 修改纹理参数
     * @param faceData 人脸信息
     */
    @Override
    public void applyFace(FaceData faceData, float mouthOffsetX, float mouthOffsetY, float aspect) {
        super.applyFace(faceData, mouthOffsetX, mouthOffsetY, aspect);

        // The net 180° turns negate x and z. So the beard's (-1.6, 35, 30) at scale 0.65 becomes a
        // shift of (1.04, 22.75, -19.5), and the cap's (10, -120, 0) at scale 1.1 becomes (-11,
        // -132, 0).
        applyTransform(beardSequence, faceData, -1.6f, 35, 30, .65f);     //胡子
        applyTransform(capSequence, faceData, 10, -120, 0, 1.1f);   //帽子
    }

    private void applyTransform(BaseFilterProgram sequence, FaceData faceData,
                                float x, float y, float z, float scale) {
        // Resetting the matrix and then reading it only affects one array if getTransformMatrix
        // returns the same array on each call.
        Matrix.setIdentityM(sequence.getTransformMatrix(), 0);
        float[] modelMatrix = sequence.getTransformMatrix();

        Matrix.scaleM(modelMatrix, 0, scale, scale, scale);
        Matrix.rotateM(modelMatrix, 0, 0,0,1, 0); // y轴旋转
        Matrix.rotateM(modelMatrix, 0, 180,1,0,0);   // x轴旋转
        Matrix.rotateM(modelMatrix, 0, 180,0, 0, 1);   // z轴旋转

        Matrix.translateM(modelMatrix, 0, x, y, z);

        // The face pose goes on the left and the local placement on the right, and the result is
        // written back into the renderer's array. The clone keeps the result of multiplyMM apart
        // from its input.
        Matrix.multiplyMM(modelMatrix, 0, faceData.matrix, 0, modelMatrix.clone(),0);
    }

    /**
     * 判断序列帧贴图是否存在，即效果是否需要更新
     * @return true:还存在
     *         false:不存在（被删除）
     */
    @Override
    public boolean hasFiles() {
        for (int i = 0; i < 12; i++) {
            File f = new File(FRAME_DIR + FILE_PREFIX + (i < 10 ? "0" + i : i) + ".png");
            if (!f.exists()) {
                return false;
            }
        }
        // This is checked after the frames, so the method returns true only when all twelve frames
        // and the cap image exist.
        File capFile = new File(FRAME_DIR + "maozi-01.png");
        return capFile.exists();
    }

    @Override
    public void deleteFiles() {
        File dir = new File(FRAME_DIR);
        if (dir.exists()) {
            FileUtils.delete(dir);
        }
    }
}
