package com.ixvonix.lib;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws the 24-frame animation twice, at 2.5 times the distance between two landmark midpoints.
 * The second copy gets setFlipX(true).
 */
public class TearsEffect extends BaseEffect {
    private static final String folder = StoragePaths.getBasePath() + File.separator + "tears" + File.separator;
    private static final String framePrefix = "tears_000";
    private float[] mPoints = new float[8];
    private float[] eyePoints = new float[8];
    private DecorationRenderer tearSprite;
    private DecorationRenderer mirroredTearSprite;


    @Override
    public final void init(Context mContext, MediaConfig mConfig) {
        super.init(mContext, mConfig);
        tearSprite = new DecorationRenderer(mContext, mConfig);

        this.mirroredTearSprite = new DecorationRenderer(mContext, mConfig);
        // Only mirroredTearSprite gets setFlipX(true). tearSprite keeps the default.
        mirroredTearSprite.setFlipX(true);
        tearSprite.setFaceCheck(BaseFilterProgram.FaceCheck.OPEN);
        mirroredTearSprite.setFaceCheck(BaseFilterProgram.FaceCheck.OPEN);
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
        tearSprite.setFiles(names);
        mirroredTearSprite.setFiles(names);
        faceOverlay.addChild(tearSprite);
        faceOverlay.addChild(mirroredTearSprite);
    }

    @Override
    public final int getIconRes() {
        return R.mipmap.mask_effect_tear;
    }

    @Override
    public final int getTitleRes() {
        return R.string.general_effect_title;
    }

    @Override
    public int getTipRes() {
        return R.string.mask_tips_open_mouth;
    }

    @Override
    public String getDescription() {
        // The description says "cry" while the frames live under "tears". Changing one does not
        // change the other.
        return "cry";
    }

    @Override
    public final void reset() {
        super.reset();
    }

    @Override
    public final void applyFace(FaceData faceData, float x, float y, float z) {
        float[] landmarks = tearSprite.getLandmarkBuffer(faceData.index);
        int w = tearSprite.getTextureWidth();
        int h = tearSprite.getTextureHeight();
        PointF pointLeft = GeometryUtils.midpoint(landmarks[135], landmarks[136], landmarks[126], landmarks[127]);
        PointF pointRight = GeometryUtils.midpoint(landmarks[117], landmarks[118], landmarks[108], landmarks[109]);
        //两点距离
        float size = GeometryUtils.distance(pointLeft, pointRight);

        Matrix matrix = new Matrix();

        // With a distance of 100 and w 250, scale is 1.0 and each quad is 250 wide.
        float scale = size * 2.5f / w;
        matrix.postScale(scale, scale);
        // The left edge is one fifth of the scaled width left of landmarks[135], so with width 250 it is
        // landmarks[135] - 50. The top is one fifth of the scaled height above pointLeft.y.
        matrix.postTranslate(landmarks[135] - w * scale / 5, pointLeft.y - h * scale / 5);
        matrix.mapPoints(mPoints, new float[]{0, 0, w, 0, w, h, 0, h});
        // Clears the first quad's transform so the second starts from identity.
        matrix.reset();
        matrix.postScale(scale, scale);
        // Placed as the mirror of the first quad: four fifths of the width lie left of landmarks[108] and
        // one fifth lies to its right.
        matrix.postTranslate(landmarks[108] - w * scale * 4 / 5, pointRight.y - h * scale / 5);
        matrix.mapPoints(eyePoints, new float[]{0, 0, w, 0, w, h, 0, h});

        tearSprite.setVertexPositions(mPoints);
        mirroredTearSprite.setVertexPositions(eyePoints);
    }

    @Override
    public boolean hasFiles() {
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
