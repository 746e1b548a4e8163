/*
 * Draws a fear mask: a full-face sticker mapped through a fixed 75-point mesh sits under the face,
 * while two eye animations and a mouth animation are pinned at fixed offsets in face space. init
 * creates the four renderers, builds frame paths in one storage directory and attaches the
 * renderers to the base class's layer containers. applyFace then rebuilds each pinned sprite's
 * transform from face.matrix on every frame. hasFiles and deleteFiles work on the same directory
 * and file names that init builds, so all three must agree.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.opengl.Matrix;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 恐惧特效：眼睛和嘴巴各自在固定位置播放动画，
 * 主贴纸跟随人脸变形
 */
public class FearEffect extends BaseEffect {

    /**
     * deleteFiles() deletes this whole directory and hasFiles() checks files under it, so frame names
     * built below must match what is stored here.
     */
    private static final String dirPath = StoragePaths.getRootPath() + File.separator + "fear" + File.separator;
    private static final String eyeFramePrefix = "eye_000";
    private static final String mouthFramePrefix = "mouth_000";

    // 第三层：双眼
    private DecorationRenderer leftEye;   // 左眼（faceCheck=LARGE）
    private DecorationRenderer rightEye;  // 右眼（faceCheck=LARGE）
    // 第三层：嘴巴
    private DecorationRenderer mouthSprite;
    // 第一层：人脸主贴纸
    private Face2DRenderer faceSticker;

    // 人脸网格顶点坐标（归一化）
    private final double[] landmarkCoords = {
        0.972435, 0.361597, 0.983396, 0.465264, 0.964282, 0.565769, 0.943767, 0.660762,
        0.898465, 0.752186, 0.833894, 0.835017, 0.749924, 0.905922, 0.659551, 0.953391,
        0.501577, 0.972871, 0.413793, 0.963736, 0.296972, 0.925442, 0.192659, 0.862293,
        0.118773, 0.784473, 0.080125, 0.699714, 0.039329, 0.599451, 0.021457, 0.500741,
        0.020146, 0.399347, 0.904495, 0.319369, 0.851582, 0.271566, 0.758958, 0.252797,
        0.673935, 0.259702, 0.588383, 0.275796, 0.382786, 0.275086, 0.293442, 0.258545,
        0.210472, 0.262917, 0.123568, 0.289688, 0.091261, 0.342718, 0.491821, 0.395640,
        0.495479, 0.433608, 0.496699, 0.496951, 0.497918, 0.561536, 0.606875, 0.590429,
        0.565335, 0.624272, 0.501577, 0.626052, 0.430316, 0.627941, 0.387597, 0.593428,
        0.828660, 0.384634, 0.759786, 0.361693, 0.690999, 0.358266, 0.636819, 0.390336,
        0.698579, 0.421399, 0.761732, 0.421201, 0.371476, 0.395766, 0.302979, 0.362367,
        0.234651, 0.366661, 0.173122, 0.383707, 0.229933, 0.421231, 0.308048, 0.419401,
        0.675002, 0.738275, 0.606419, 0.714569, 0.558024, 0.702139, 0.501577, 0.711844,
        0.447262, 0.705422, 0.386654, 0.718796, 0.327488, 0.741827, 0.386534, 0.775865,
        0.438253, 0.784889, 0.501577, 0.790510, 0.569569, 0.784254, 0.620975, 0.776346,
        0.613467, 0.736054, 0.564621, 0.727096, 0.501577, 0.732654, 0.445163, 0.727941,
        0.379213, 0.736917, 0.442640, 0.736020, 0.501577, 0.742118, 0.563599, 0.737830,
        0.934866, 0.192314, 0.871081, 0.111885, 0.757853, 0.061363, 0.208498, 0.070797,
        0.106262, 0.125290, 0.041490, 0.179782, 0.501577, 0.033592
    };

    // 人脸网格三角形索引
    private final short[] landmarkIndices = {
        58, 67, 59, 60, 49, 48, 58, 59, 6, 34, 52, 35, 44, 45, 25, 39, 40, 29, 37, 18,
        36, 27, 42, 22, 23, 44, 24, 41, 36, 1, 50, 62, 51, 56, 65, 66, 57, 58, 7, 64,
        53, 63, 28, 27, 39, 52, 34, 51, 54, 14, 35, 29, 42, 28, 35, 15, 46, 37, 19, 18,
        36, 0, 1, 18, 17, 36, 37, 20, 19, 38, 20, 37, 21, 20, 38, 21, 38, 39, 24, 44,
        25, 30, 34, 35, 21, 39, 27, 28, 42, 27, 39, 29, 28, 29, 30, 35, 31, 30, 29, 30,
        33, 34, 31, 29, 40, 36, 17, 0, 41, 31, 40, 31, 32, 30, 31, 41, 1, 49, 31, 48,
        48, 2, 3, 67, 60, 59, 4, 48, 3, 5, 48, 4, 6, 59, 5, 59, 48, 5, 60, 48, 59, 7,
        58, 6, 61, 49, 60, 58, 66, 67, 31, 2, 48, 31, 50, 32, 1, 2, 31, 61, 50, 49, 52,
        62, 63, 50, 31, 49, 34, 33, 51, 51, 62, 52, 32, 50, 51, 50, 61, 62, 63, 53, 52,
        54, 55, 11, 57, 8, 9, 66, 58, 57, 8, 57, 7, 56, 57, 9, 66, 57, 56, 10, 56, 9,
        55, 56, 10, 53, 54, 35, 53, 35, 52, 12, 54, 11, 55, 10, 11, 65, 56, 55, 64, 55,
        54, 65, 55, 64, 54, 53, 64, 12, 13, 54, 14, 54, 13, 15, 35, 14, 47, 35, 46, 33,
        32, 51, 30, 32, 33, 29, 35, 47, 15, 45, 46, 22, 21, 27, 43, 23, 22, 29, 47, 42,
        22, 42, 43, 23, 43, 44, 45, 16, 26, 15, 16, 45, 25, 45, 26, 41, 37, 36, 40, 37,
        41, 38, 37, 40, 39, 38, 40, 47, 43, 42, 46, 43, 47, 46, 44, 43, 45, 44, 46, 67,
        60, 61, 66, 67, 61, 62, 66, 61, 65, 66, 62, 63, 65, 62, 64, 65, 63, 26, 73, 25,
        73, 72, 25, 26, 16, 73, 25, 72, 24, 70, 69, 19, 19, 69, 18, 69, 68, 18, 17, 68,
        0, 18, 68, 17, 72, 71, 24, 20, 70, 19, 70, 20, 74, 20, 21, 74, 22, 74, 21, 23,
        74, 22, 24, 74, 23, 71, 74, 24
    };

    @Override
    public int getIconRes() {
        return R.mipmap.mask_effect_fear;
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
        return "fear";
    }

    @Override
    public final void init(Context context, MediaConfig config) {
        super.init(context, config);

        // 创建左右眼和嘴巴的渲染器（第三层）
        leftEye = new DecorationRenderer(context, config);
        rightEye = new DecorationRenderer(context, config);
        mouthSprite = new DecorationRenderer(context, config);
        // 创建人脸主贴纸（第一层）
        faceSticker = new Face2DRenderer(context, config);

        // 构建 eye 帧序列（左右眼共用同一组文件）
        List<String> eyeFiles = new ArrayList<>();
        // Frame names pad seq to two digits after the prefix: seq 7 gives "eye_00007.png" and seq
        // 11 gives "eye_00011.png". hasFiles() rebuilds the same names and must stay in step
        // with this loop.
        for (int seq = 0; seq < 12; seq++) {
            eyeFiles.add(dirPath + eyeFramePrefix + (seq < 10 ? "0" + seq : seq) + ".png");
        }
        // Both eye renderers get the same list object of twelve paths, and setFlipX mirrors only
        // the right one, so a single set of eye frames serves both sides.
        leftEye.setFiles(eyeFiles, 83);
        rightEye.setFiles(eyeFiles, 83);
        rightEye.setFlipX(true);

        // 构建 mouth 帧序列
        List<String> mouthFiles = new ArrayList<>();
        // Mouth frames use the same twelve two-digit indices as the eye frames, under their own
        // prefix in the same directory.
        for (int seq = 0; seq < 12; seq++) {
            mouthFiles.add(dirPath + mouthFramePrefix + (seq < 10 ? "0" + seq : seq) + ".png");
        }
        mouthSprite.setFiles(mouthFiles, 83);

        // 配置人脸主贴纸
        faceSticker.setFile(dirPath + "fear.png");
        faceSticker.setFlipW(true);
        // The texture coordinates are 150 values, read as 75 (x, y) pairs in the 0..1 range of
        // fear.png. The triangle list passed next refers to these points in groups of three, with
        // indices running up to 74.
        faceSticker.loadTexCoords(landmarkCoords);
        faceSticker.loadIndices(landmarkIndices);
        faceSticker.setAlpha(1.0f);

        // 注册到各图层渲染链
        faceUnderlay.addChild(faceSticker);
        faceModels.addChild(mouthSprite);
        faceModels.addChild(leftEye);
        faceModels.addChild(rightEye);

        // 所有渲染器使用 LARGE 检测模式
        leftEye.setFaceCheck(BaseFilterProgram.FaceCheck.LARGE);
        rightEye.setFaceCheck(BaseFilterProgram.FaceCheck.LARGE);
        faceSticker.setFaceCheck(BaseFilterProgram.FaceCheck.LARGE);
        mouthSprite.setFaceCheck(BaseFilterProgram.FaceCheck.LARGE);
    }

    @Override
    public final void reset() {
        super.reset();
    }

    @Override
    public void applyFace(FaceData face, float x, float y, float z) {
        // The base handling runs first. The three sprites are then repositioned from this frame's
        // face.matrix, so they follow the head instead of keeping an earlier pose.
        super.applyFace(face, x, y, z);

        // 将左眼放置在人脸左侧单位空间 x=-70, y=-80
        placeSprite(leftEye, face, -70, -80, 30, 0.4f);
        // 将右眼放置在人脸右侧单位空间 x=+70, y=-80
        placeSprite(rightEye, face, 70, -80, 30, 0.4f);
        // 将嘴巴放置在人脸下方单位空间 x=0, y=+100
        placeSprite(mouthSprite, face, 0, 100, 30, 0.4f);
    }

    /**
     * 将子渲染器的变换矩阵设置为将单位空间坐标系映射到人脸空间的矩阵
     * @param sprite 子渲染器（眼睛/嘴巴）
     * @param face   当前帧人脸数据（face.matrix 为人脸变换矩阵）
     * @param tx     在人脸坐标系中的 X 平移
     * @param ty     在人脸坐标系中的 Y 平移
     * @param tz     在人脸坐标系中的 Z 平移
     * @param scale  缩放系数
     */
    private void placeSprite(BaseFilterProgram sprite, FaceData face, float tx, float ty, float tz, float scale) {
        // Each android.opengl.Matrix call multiplies on the right, so the local matrix is scale ×
        // rotX(180) × rotZ(180) × translate, and a vertex is translated first, then rotated, then
        // scaled. The two 180-degree turns together negate x and z. For example, the left eye's
        // offset (-70, -80, 30) at scale 0.4 lands at (28, -32, -12) before face.matrix is
        // applied.
        Matrix.setIdentityM(sprite.getTransformMatrix(), 0);
        float[] m = sprite.getTransformMatrix();
        Matrix.scaleM(m, 0, scale, scale, scale);
        Matrix.rotateM(m, 0, 0, 0, 1, 0);
        Matrix.rotateM(m, 0, 180, 1, 0, 0);
        Matrix.rotateM(m, 0, 180, 0, 0, 1);
        Matrix.translateM(m, 0, tx, ty, tz);
        // 左乘人脸变换矩阵
        Matrix.multiplyMM(m, 0, face.matrix, 0, m.clone(), 0);
    }

    @Override
    public boolean hasFiles() {
        // 检查所有 12 帧的 eye 文件和 mouth 文件是否存在
        for (int seq = 0; seq < 12; seq++) {
            // Eye and mouth checks alternate for each index, and the method returns false at the
            // first missing file. fear.png is checked only after all 24 frame files are found.
            String eyePath = dirPath + eyeFramePrefix + (seq < 10 ? "0" + seq : seq) + ".png";
            if (!new File(eyePath).exists()) return false;
            String mouthPath = dirPath + mouthFramePrefix + (seq < 10 ? "0" + seq : seq) + ".png";
            if (!new File(mouthPath).exists()) return false;
        }
        // 同时检查主贴纸 fear.png 是否存在
        return new File(dirPath + "fear.png").exists();
    }

    @Override
    public void deleteFiles() {
        // 删除资源目录
        File file = new File(dirPath);
        // Removes the whole resource directory, so hasFiles() returns false afterwards until the
        // files exist again.
        if (file.exists()) {
            // The delete is reached only when the directory exists, so calling this when nothing
            // is stored does nothing.
            FileUtils.delete(file);
        }
    }
}
