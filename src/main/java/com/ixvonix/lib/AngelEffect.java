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

    private DecorationRenderer haloSprite;
    private float[] corners = new float[8];

    @Override
    public final void init(Context context, MediaConfig config) {
        super.init(context, config);

        haloSprite = new DecorationRenderer(context, config);
        List<String> fileList = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            // Pads the index to two digits: i = 3 gives halo_00003.png and i = 12 gives
            // halo_00012.png, for 24 frames numbered 00 to 23.
            fileList.add(FRAME_DIR + FILE_PREFIX + (i < 10 ? "0" + i : i) + ".png");
        }
        haloSprite.setFiles(fileList);
        faceOverlay.addChild(haloSprite);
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
    public final void applyFace(FaceData faceData, float mouthOffsetX, float mouthOffsetY, float aspect) {
        float[] landmarks = haloSprite.getLandmarkBuffer(faceData.index);

        int width = haloSprite.getTextureWidth();
        int height = haloSprite.getTextureHeight();

        // Face width measure. landmarks must hold at least 224 values, since index 223 is read below.
        float spread = GeometryUtils.distance(landmarks[57], landmarks[58], landmarks[72], landmarks[73]);

        Matrix matrix = new Matrix();

        //放大的尺寸相对于贴图的倍数，与面部宽度相关
        matrix.postScale(2.5f * spread / width, 2.5f * spread / width * 2 / 3.f);  //放大
        // Centres horizontally on landmarks[222]. The top is lifted by half the height times the x scale
        // plus a quarter spread; with the numbers above and height 250, that is 125 + 25 = 150.
        matrix.postTranslate(landmarks[222] - width * (2.5f * spread / width) / 2,
                landmarks[223] - 2.5f * spread / width * height / 2 - spread / 4);  //平移
        // The four texture corners, clockwise from top-left, become eight floats in corners.
        matrix.mapPoints(corners, new float[]{0, 0, width, 0, width, height, 0, height});
        haloSprite.setVertexPositions(corners);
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
