/*
 * Shows a twelve-frame fire animation anchored to the face and started when the mouth opens wide.
 * init registers one sprite in faceOverlay in one-time play mode. Each frame, applyFace sizes and
 * centres the sprite from landmark coordinates and calls play while the lips stay wide open.
 * hasFiles rebuilds the frame names that init uses, and deleteFiles removes their directory.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.graphics.Matrix;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 火焰特效：火焰序列帧贴纸跟随人脸，**嘴大张**时触发一次播放
 */
public final class FireEffect extends BaseEffect {

    private static final String dirPath = StoragePaths.getRootPath() + File.separator + "fire" + File.separator;
    private static final String fireFramePrefix = "fire_000";

    // 火焰序列帧渲染器（单次播放，不循环）
    private DecorationRenderer fireSprite;

    private float[] corners = new float[8];

    @Override
    public final int getIconRes() {
        return R.mipmap.mask_effect_fire;
    }

    @Override
    public final int getTitleRes() {
        return R.string.general_effect_title;
    }

    @Override
    public int getTipRes() {
        return R.string.mask_tips_open_mouth_wildly;
    }

    @Override
    public String getDescription() {
        return "fire";
    }

    @Override
    public final void init(Context context, MediaConfig config) {
        super.init(context, config);

        fireSprite = new DecorationRenderer(context, config);

        // 构建火焰序列帧文件列表
        List<String> files = new ArrayList<>();
        for (int seq = 0; seq < 12; seq++) {
            files.add(dirPath + fireFramePrefix + (seq < 10 ? "0" + seq : seq) + ".png");
        }
        // 单次播放
        fireSprite.setFiles(files, 83, FrameSequence.PlayMode.ONE_TIME);
        faceOverlay.addChild(fireSprite);
    }

    @Override
    public final void reset() {
        super.reset();
    }

    @Override
    public final void applyFace(FaceData face, float x, float y, float z) {
        // 获取人脸关键点坐标
        float[] coords = fireSprite.getLandmarkBuffer(face.index);
        int w = fireSprite.getTextureWidth();
        int h = fireSprite.getTextureHeight();
        // 以关键点 (57,58) 到 (72,73) 的距离作为缩放基准
        float eyeDist = GeometryUtils.distance(coords[57], coords[58], coords[72], coords[73]);
        // 用变换矩阵将贴纸中心放在关键点 (186,187)
        Matrix mat = new Matrix();
        // The sprite is drawn 4.5 times as wide as the distance between the two landmark points.
        // For example, a distance of 100 with a texture 300 wide gives a scale of 1.5 and a drawn
        // width of 450.
        float scale = (eyeDist * 4.5f) / w;
        mat.postScale(scale, scale);
        // Subtracting half the scaled width and height centres the image on the point
        // (coords[186], coords[187]).
        mat.postTranslate(coords[186] - (w * scale / 2), coords[187] - (h * scale / 2));
        // The source corners run top-left, top-right, bottom-right, bottom-left, and mapPoints
        // writes their screen positions into the reused corners array.
        mat.mapPoints(corners,
                new float[]{0, 0, w, 0, w, h, 0, h}
        );

        // 嘴大张时触发火焰播放
        boolean wideOpen = FaceStateDetector.isLipWideOpen(coords);
        if (wideOpen) {
            // play(false) is called on every frame the mouth stays wide open, not only on the
            // frame it first opens.
            fireSprite.play(false);
        }
        fireSprite.setVertexPositions(corners);
    }

    @Override
    public boolean hasFiles() {
        for (int seq = 0; seq < 12; seq++) {
            File file = new File(dirPath + fireFramePrefix + (seq < 10 ? "0" + seq : seq) + ".png");
            if (!file.exists()) return false;
        }
        return true;
    }

    @Override
    public void deleteFiles() {
        File file = new File(dirPath);
        if (file.exists()) {
            FileUtils.delete(file);
        }
    }
}
