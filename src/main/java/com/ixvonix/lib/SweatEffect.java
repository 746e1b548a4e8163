package com.ixvonix.lib;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One 24-frame sprite whose width follows the distance between two landmark midpoints. It hangs
 * from landmark 24 (landmarks[48], landmarks[49]).
 */
public class SweatEffect extends BaseEffect {
    private static final String folder = StoragePaths.getBasePath() + File.separator + "sweat" + File.separator;
    private static final String framePrefix = "sweat_000";
    private float[] points = new float[8];
    private DecorationRenderer sprite;

    @Override
    public final void init(Context mContext, MediaConfig mConfig) {
        super.init(mContext, mConfig);
        sprite = new DecorationRenderer(mContext, mConfig);

        int frameCount = 24;
        List<String> names = new ArrayList<>();
        // frame numbers below 10 are padded with a leading zero
        int zero = 0;
        for (int index = 0; index < frameCount; index++) {
            String fileName;
            if (index < 10) {
                fileName = folder + framePrefix + zero + index + ".png";
                names.add(fileName);
            } else {
                fileName = folder + framePrefix + index + ".png";
                names.add(fileName);
            }

        }
        sprite.setFiles(names);
        faceOverlay.addChild(sprite);
    }

    @Override
    public final int getIconRes() {
        return R.mipmap.mask_effect_sweat;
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
        return "sweat";
    }

    @Override
    public final void reset() {
        super.reset();
    }

    @Override
    public final void applyFace(FaceData faceData, float x, float y, float z) {
        float[] landmarks = sprite.getLandmarkBuffer(faceData.index);
        int w = sprite.getTextureWidth();
        int h = sprite.getTextureHeight();
        // These midpoints only set the size. The position comes from landmarks[48] and landmarks[49].
        PointF pointLeft = GeometryUtils.midpoint(landmarks[135], landmarks[136], landmarks[126], landmarks[127]);
        PointF pointRight = GeometryUtils.midpoint(landmarks[117], landmarks[118], landmarks[108], landmarks[109]);
        //两点距离
        float size = GeometryUtils.distance(pointLeft, pointRight);

        Matrix matrix = new Matrix();

        // With a distance of 100 and w 250, scale is 0.48 and the quad is 120 wide.
        float scale = size * 1.2f / w;
        matrix.postScale(scale, scale);
        // x is centered on landmarks[48], but y is not shifted by half the height. The top edge sits at
        // landmarks[49] and the quad extends below it.
        matrix.postTranslate(landmarks[48] - w * scale / 2, landmarks[49]);
        matrix.mapPoints(points, new float[]{0, 0, w, 0, w, h, 0, h});
        sprite.setVertexPositions(points);

    }

    @Override
    public boolean hasFiles() {
        // Must produce the same 24 names as init.
        int frameCount = 24;
        boolean r = true;
        int zero = 0;
        for (int index = 0; index < frameCount; index++) {
            String fileName;
            if (index < 10) {
                fileName = folder + framePrefix + zero + index + ".png";
            } else {
                fileName = folder + framePrefix + index + ".png";
            }
            File file = new File(fileName);
            if (!file.exists()) {
                return false;
            }
        }
        return r;
    }

    @Override
    public void deleteFiles() {
        File fold = new File(folder);
        if (fold.exists()) {
            FileUtils.delete(fold);
        }
    }

}
