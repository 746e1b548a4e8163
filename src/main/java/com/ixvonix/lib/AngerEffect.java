/*
 * Draws an angry look in two layers on the 2D face overlay: a textured mesh over 75 face points
 * and a looping twelve-frame sprite above the face. init sets up both layers, giving the mesh
 * fixed texture coordinates and triangle indices and giving the sprite its frame list. On each
 * frame, applyFace sizes the sprite from the distance between two landmark points, places it with
 * a 2D matrix and writes its four screen corners back to the renderer. hasFiles needs every frame
 * and the face texture to exist, and deleteFiles removes the whole folder.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.graphics.Matrix;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 特效: 怒气
 */
public class AngerEffect extends BaseEffect {

    /**
     * 序列帧文件前缀
     */
    private static final String FILE_PREFIX = "Anger_000";
    /**
     * 序列帧存放路径
     */
    private static final String FRAME_DIR = StoragePaths.getRootDir() + File.separator + "anger" + File.separator;

    /**
     * Mesh renderer that stretches its texture over the tracked points using VERTEX_TEXCOORDS0 and
     * VERTEX_TRIANGLES.
     */
    private Face2DRenderer landmarkFilter;
    //怒气序列帧
    private DecorationRenderer faceSequence;
    /**
     * Scratch buffer reused on every frame for the sprite's four screen corners, stored as x, y
     * pairs.
     */
    private float[] corners = new float[8];

    // 75个面部关键点对应的纹理坐标(x, y)
    private final double[] VERTEX_TEXCOORDS0 = {
            0.972435, 0.361597,
            0.983396, 0.465264,
            0.964282, 0.565769,
            0.943767, 0.660762,
            0.898465, 0.752186,
            0.833894, 0.835017,
            0.749924, 0.905922,
            0.659551, 0.953391,
            0.521207, 0.972871,
            0.413793, 0.963736,
            0.296972, 0.925442,
            0.192659, 0.862293,
            0.118773, 0.784473,
            0.080125, 0.699714,
            0.039329, 0.599451,
            0.021457, 0.500741,
            0.020146, 0.399347,
            0.913032, 0.281967,
            0.866216, 0.243286,
            0.772373, 0.217219,
            0.673935, 0.235071,
            0.583504, 0.263937,
            0.380347, 0.275998,
            0.293442, 0.258545,
            0.197057, 0.238286,
            0.108934, 0.265969,
            0.068090, 0.322648,
            0.482065, 0.307152,
            0.482474, 0.366101,
            0.487527, 0.457724,
            0.488928, 0.555151,
            0.617851, 0.600463,
            0.567774, 0.627009,
            0.492263, 0.636087,
            0.409584, 0.630678,
            0.358329, 0.608024,
            0.810367, 0.384634,
            0.764664, 0.341623,
            0.683682, 0.344582,
            0.602673, 0.393985,
            0.692481, 0.419575,
            0.770268, 0.421201,
            0.381232, 0.390292,
            0.304199, 0.343209,
            0.227334, 0.342030,
            0.185317, 0.381882,
            0.222617, 0.416670,
            0.294634, 0.416665,
            0.644514, 0.741924,
            0.610077, 0.721867,
            0.556804, 0.703963,
            0.500677, 0.711844,
            0.448482, 0.707246,
            0.382996, 0.726094,
            0.338464, 0.736354,
            0.404826, 0.749410,
            0.449229, 0.759346,
            0.501851, 0.764055,
            0.558593, 0.758711,
            0.602683, 0.749891,
            0.606150, 0.738791,
            0.559743, 0.723447,
            0.497799, 0.728093,
            0.450041, 0.724292,
            0.386530, 0.739654,
            0.452396, 0.740581,
            0.499149, 0.740294,
            0.553843, 0.742391,
            0.939744, 0.166771,
            0.875959, 0.088166,
            0.757853, 0.029434,
            0.208498, 0.038868,
            0.101384, 0.101571,
            0.036612, 0.154239,
            0.480659, 0.035417};

    /**
     * Each run of three values is one triangle, naming points by their pair index in
     * VERTEX_TEXCOORDS0. Every value must stay within 0 to 74, and 74 is the largest used here.
     */
    private final short[] VERTEX_TRIANGLES = {
            58, 67, 59, 60, 49, 48, 58, 59, 6, 34, 52, 35, 44, 45, 25, 39, 40,
            29, 37, 18, 36, 27, 42, 22, 23, 44, 24, 41, 36, 1, 50, 62, 51,
            56, 65, 66, 57, 58, 7, 64, 53, 63, 28, 27, 39, 52, 34, 51, 54,
            14, 35, 29, 42, 28, 35, 15, 46, 37, 19, 18, 36, 0, 1, 18, 17,
            36, 37, 20, 19, 38, 20, 37, 21, 20, 38, 21, 38, 39, 24, 44, 25,
            30, 34, 35, 21, 39, 27, 28, 42, 27, 39, 29, 28, 29, 30, 35, 31,
            30, 29, 30, 33, 34, 31, 29, 40, 36, 17, 0, 41, 31, 40, 31, 32,
            30, 31, 41, 1, 49, 31, 48, 48, 2, 3, 67, 60, 59, 4, 48, 3, 5,
            48, 4, 6, 59, 5, 59, 48, 5, 60, 48, 59, 7, 58, 6, 61, 49, 60,
            58, 66, 67, 31, 2, 48, 31, 50, 32, 1, 2, 31, 61, 50, 49, 52, 62,
            63, 50, 31, 49, 34, 33, 51, 51, 62, 52, 32, 50, 51, 50, 61, 62,
            63, 53, 52, 54, 55, 11, 57, 8, 9, 66, 58, 57, 8, 57, 7, 56, 57,
            9, 66, 57, 56, 10, 56, 9, 55, 56, 10, 53, 54, 35, 53, 35, 52, 12,
            54, 11, 55, 10, 11, 65, 56, 55, 64, 55, 54, 65, 55, 64, 54, 53,
            64, 12, 13, 54, 14, 54, 13, 15, 35, 14, 47, 35, 46, 33, 32, 51,
            30, 32, 33, 29, 35, 47, 15, 45, 46, 22, 21, 27, 43, 23, 22, 29,
            47, 42, 22, 42, 43, 23, 43, 44, 45, 16, 26, 15, 16, 45, 25, 45,
            26, 41, 37, 36, 40, 37, 41, 38, 37, 40, 39, 38, 40, 47, 43, 42,
            46, 43, 47, 46, 44, 43, 45, 44, 46, 67, 60, 61, 66, 67, 61, 62,
            66, 61, 65, 66, 62, 63, 65, 62, 64, 65, 63, 26, 73, 25, 73, 72,
            25, 26, 16, 73, 25, 72, 24, 70, 69, 19, 19, 69, 18, 69, 68, 18,
            17, 68, 0, 18, 68, 17, 72, 71, 24, 20, 70, 19, 70, 20, 74, 20, 21,
            74, 22, 74, 21, 23, 74, 22, 24, 74, 23, 71, 74, 24};

    @Override
    public int getIconRes() {
        return R.mipmap.mask_effect_anger;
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
        return "angry";
    }

    @Override
    public final void init(Context context, MediaConfig config) {
        super.init(context, config);

        // 面部网格
        landmarkFilter =
                new Face2DRenderer(context, LandmarkSet.LANDMARKS_75, config);
        landmarkFilter.setFlipW(true);
        // Any edit to these tables must keep exactly one x, y pair for each point in the 75-point
        // set, or the triangle indices will point past the coordinates.
        landmarkFilter.loadTexCoords(VERTEX_TEXCOORDS0);
        landmarkFilter.loadIndices(VERTEX_TRIANGLES);
        // The face texture sits in the same folder as the frames, so hasFiles() checks it too.
        landmarkFilter.setFile(FRAME_DIR + "anger_face.png");
        landmarkFilter.setAlpha(1.f);
        faceOverlay.addChild(landmarkFilter);

        // 序列帧动画
        faceSequence = new DecorationRenderer(context, config);
        faceSequence.setFlipX(true);
        List<String> fileList = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            // For example, i = 3 gives Anger_00003.png and i = 11 gives Anger_00011.png.
            fileList.add(FRAME_DIR + FILE_PREFIX + (i < 10 ? "0" + i : i) + ".png");
        }
        faceSequence.setFiles(fileList); // 装载贴图
        faceOverlay.addChild(faceSequence);
    }

    /**
     * 根据动态视频信号处理特效效果
     */
    @Override
    public void applyFace(FaceData faceData, float mouthOffsetX, float mouthOffsetY, float aspect) {
        // landmarks must hold at least 74 values, since index 73 is read.
        float[] landmarks = faceSequence.getLandmarkBuffer(faceData.index);

        // Both sizes come from the frames loaded in init. width must be nonzero, since the scale
        // below divides by it.
        int width = faceSequence.getTextureWidth(); // 贴图的宽度
        int height = faceSequence.getTextureHeight();// 贴图的高度

        // spread is the distance from (landmarks[57], landmarks[58]) to (landmarks[72],
        // landmarks[73]), so the sprite grows and shrinks with the face.
        float spread = GeometryUtils.distance(landmarks[57], landmarks[58], landmarks[72], landmarks[73]);
        // postScale comes before postTranslate, so the shift below is in screen units and is not
        // itself scaled.
        Matrix matrix = new Matrix();
        // This is a uniform scale of 0.7 spread per texture width. With spread 200, width 100 and
        // height 75, the factor is 1.4 and the sprite becomes 140 by 105, keeping its aspect.
        matrix.postScale(.7f * spread / width, .7f * spread / width);
        // Centres on landmarks[57], the first spread endpoint. The top is lifted by a third of the
        // scaled height plus a quarter spread; with the numbers above, that is 35 + 50 = 85.
        matrix.postTranslate(landmarks[57] - width * (.7f * spread / width) / 2,
                landmarks[58] - .7f * spread / width * height / 3 - spread / 4);
        // Maps the texture corners, clockwise from top-left, into corners as four x, y pairs,
        // refilling the same array on every call.
        matrix.mapPoints(corners,
                new float[]{0, 0, width, 0, width, height, 0, height});
        faceSequence.setVertexPositions(corners);
    }

    /**
     * 判断序列帧贴图是否存在，即效果是否需要更新
     */
    @Override
    public boolean hasFiles() {
        // Stops at the first missing frame, so the method returns true only when all twelve frames
        // and the face texture exist.
        for (int i = 0; i < 12; i++) {
            File f = new File(FRAME_DIR + FILE_PREFIX + (i < 10 ? "0" + i : i) + ".png");
            if (!f.exists()) {
                return false;
            }
        }
        File faceFile = new File(FRAME_DIR + "anger_face.png");
        return faceFile.exists();
    }

    @Override
    public void deleteFiles() {
        // Deletes the whole frame folder, face texture included, and does nothing if the folder is
        // already gone.
        File dir = new File(FRAME_DIR);
        if (dir.exists()) {
            FileUtils.delete(dir);
        }
    }
}
