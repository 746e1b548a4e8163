/*
 * Plays a 24-frame fist animation over the face rectangle whenever a wide-open mouth is detected.
 * init puts a single one-time sprite, not yet started, into faceOverlay. applyFace stretches the
 * sprite to frame.faceRect on every call and triggers play while the lips stay wide open. The
 * frame names in hasFiles and the directory in deleteFiles match those built in init.
 */
package com.ixvonix.lib;

import android.content.Context;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 拳头特效：拳头序列帧贴纸铺满画面，**嘴大张**时播放一次
 */
public final class FistEffect extends BaseEffect {

    private static final String dirPath = StoragePaths.getRootPath() + File.separator + "fist" + File.separator;
    private static final String fistFramePrefix = "Fist_000";

    // 拳头序列帧渲染器（单次播放）
    private DecorationRenderer fistSprite;

    private float[] corners = new float[8];

    @Override
    public final int getIconRes() {
        return R.mipmap.mask_effect_quantou;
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
        return "fist";
    }

    @Override
    public final void init(Context context, MediaConfig config) {
        super.init(context, config);

        fistSprite = new DecorationRenderer(context, config);

        // 构建拳头序列帧文件列表（共 24 帧）
        List<String> files = new ArrayList<>();
        for (int seq = 0; seq < 24; seq++) {
            files.add(dirPath + fistFramePrefix + (seq < 10 ? "0" + seq : seq) + ".png");
        }
        // 单次播放模式，不循环
        fistSprite.setFiles(files, 83, FrameSequence.PlayMode.ONE_TIME);
        fistSprite.setStarted(false);
        faceOverlay.addChild(fistSprite);
    }

    @Override
    public final void reset() {
        super.reset();
    }

    @Override
    public final void applyFace(FaceData face, float x, float y, float z) {
        // Landmarks are fetched only for the lip test; placement comes from the face rectangle
        // alone.
        float[] coords = fistSprite.getLandmarkBuffer(face.index);
        // 顶点坐标为全屏矩形
        corners[0] = corners[6] = frame.faceRect.left;
        corners[2] = corners[4] = frame.faceRect.right;
        corners[1] = corners[3] = frame.faceRect.top;
        corners[5] = corners[7] = frame.faceRect.bottom;
        fistSprite.setVertexPositions(corners);

        // 嘴大张时触发播放
        boolean wideOpen = FaceStateDetector.isLipWideOpen(coords);
        if (wideOpen) {
            fistSprite.play(false);
        }
    }

    @Override
    public boolean hasFiles() {
        for (int seq = 0; seq < 24; seq++) {
            File file = new File(dirPath + fistFramePrefix + (seq < 10 ? "0" + seq : seq) + ".png");
            // The first missing frame among indices 0 to 23 makes the whole set count as absent.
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
