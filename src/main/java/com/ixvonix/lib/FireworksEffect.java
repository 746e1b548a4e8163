/*
 * Plays a 24-frame fireworks animation stretched over the face rectangle, started when the mouth
 * opens wide. init registers one sprite in faceOverlay in one-time play mode and leaves it not
 * started. On every frame, applyFace stretches the sprite over frame.faceRect and calls play while
 * the lips are wide open. hasFiles and deleteFiles use the same directory and frame names that
 * init builds.
 */
package com.ixvonix.lib;

import android.content.Context;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 烟花特效：烟花序列帧贴纸铺满画面，**嘴大张**时播放一次
 */
public final class FireworksEffect extends BaseEffect {

    private static final String dirPath = StoragePaths.getRootPath() + File.separator + "fireworks" + File.separator;
    private static final String hornFramePrefix = "Horn_000";

    // 烟花序列帧渲染器（单次播放）
    private DecorationRenderer fireworksSprite;

    private float[] corners = new float[8];

    @Override
    public final int getIconRes() {
        return R.mipmap.mask_effect_huatong;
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
        return "fireworks";
    }

    @Override
    public final void init(Context context, MediaConfig config) {
        super.init(context, config);

        fireworksSprite = new DecorationRenderer(context, config);

        // 构建烟花序列帧文件列表（共 24 帧）
        List<String> files = new ArrayList<>();
        for (int seq = 0; seq < 24; seq++) {
            files.add(dirPath + hornFramePrefix + (seq < 10 ? "0" + seq : seq) + ".png");
        }
        // 单次播放模式
        fireworksSprite.setFiles(files, 83, FrameSequence.PlayMode.ONE_TIME);
        // 禁用自动循环
        fireworksSprite.setStarted(false);
        faceOverlay.addChild(fireworksSprite);
    }

    @Override
    public final void reset() {
        super.reset();
    }

    @Override
    public final void applyFace(FaceData face, float x, float y, float z) {
        // The landmark buffer is read only for the mouth test below; the sprite's position does
        // not depend on landmarks.
        float[] coords = fireworksSprite.getLandmarkBuffer(face.index);
        // 设置顶点坐标（以帧矩形为全屏区域）
        corners[0] = corners[6] = frame.faceRect.left;
        corners[2] = corners[4] = frame.faceRect.right;
        corners[1] = corners[3] = frame.faceRect.top;
        corners[5] = corners[7] = frame.faceRect.bottom;
        fireworksSprite.setVertexPositions(corners);
        // 嘴大张时触发播放
        boolean wideOpen = FaceStateDetector.isLipWideOpen(coords);
        if (wideOpen) {
            fireworksSprite.play(false);
        }
    }

    @Override
    public boolean hasFiles() {
        for (int seq = 0; seq < 24; seq++) {
            // Checks frames 0 to 23 and returns false at the first missing file, matching the 24
            // paths that init builds.
            File file = new File(dirPath + hornFramePrefix + (seq < 10 ? "0" + seq : seq) + ".png");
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
