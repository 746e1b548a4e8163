package com.ixvonix.lib;

import android.content.Context;
import android.graphics.Matrix;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 特效: 小天使
 */
public final class AngelEffect extends BaseEffect {
    private static final String FILE_PREFIX = "halo_000";
    private static final String FRAME_DIR = StoragePaths.getRootDir() + File.separator + "angel"
            + File.separator;

    private DecorationRenderer frameSequence;
    private float[] mTmp = new float[8];

    @Override
    public final void init(Context context, MediaConfig config) {
        super.init(context, config);

        frameSequence = new DecorationRenderer(context, config);
        List<String> fileList = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            // Pads the index to two digits: i = 3 gives halo_00003.png and i = 12 gives
            // halo_00012.png, for 24 frames numbered 00 to 23.
            fileList.add(FRAME_DIR + FILE_PREFIX + (i < 10 ? "0" + i : i) + ".png");
        }
        frameSequence.setFiles(fileList);
        faceOverlay.addChild(frameSequence);
    }

    @Override
    public final int getIconRes() {
        return R.mipmap.mask_effect_angel;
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
        return "angel";
    }

    @Override
    public final void reset() {
        super.reset();
    }

    @Override
    public final void applyFace(FaceData faceData, float a1, float a2, float a3) {
        float[] arr = frameSequence.getLandmarkBuffer(faceData.index);

        // h holds the texture width and w its height.
        int h = frameSequence.getTextureWidth();
        int w = frameSequence.getTextureHeight();

        // Face width measure. arr must hold at least 224 values, since index 223 is read below.
        float spread = GeometryUtils.distance(arr[57], arr[58], arr[72], arr[73]);

        Matrix matrix1 = new Matrix();

        //放大的尺寸相对于贴图的倍数，与面部宽度相关
        matrix1.postScale(2.5f * spread / h, 2.5f * spread / h * 2 / 3.f);  //放大
        // Centres horizontally on arr[222]. The top is lifted by half the height times the x scale
        // plus a quarter spread; with the numbers above and height 250, that is 125 + 25 = 150.
        matrix1.postTranslate(arr[222] - h * (2.5f * spread / h) / 2,
                arr[223] - 2.5f * spread / h * w / 2 - spread / 4);  //平移
        // The four texture corners, clockwise from top-left, become eight floats in mTmp.
        matrix1.mapPoints(mTmp, new float[]{0, 0, h, 0, h, w, 0, w});
        frameSequence.setVertexPositions(mTmp);
    }

    @Override
    public boolean hasFiles() {
        // True only when all 24 frame files exist, so this name list must match the one in init().
        for (int i = 0; i < 24; i++) {
            File file =
                    new File(FRAME_DIR + FILE_PREFIX + (i < 10 ? "0" + i : i) + ".png");
            if (!file.exists()) {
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
