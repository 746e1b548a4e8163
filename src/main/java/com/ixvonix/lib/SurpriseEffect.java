/*
 * Draws the same 24-frame animation twice, with one copy centred on each of two landmark
 * midpoints. init builds the frame paths, gives both renderers that list and FaceCheck.OPEN, and
 * adds both to faceOverlay. applyFace reads landmarks through mouthSprite and sizes both quads
 * from the distance between the midpoints. It writes each quad's corners into its own eight-float
 * array and passes that array to its renderer. hasFiles and deleteFiles use the same surprise
 * folder that init reads from.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SurpriseEffect extends BaseEffect {
    private static final String folder = StoragePaths.getBasePath() + File.separator + "surprise" + File.separator;
    private static final String framePrefix = "surprise_000";
    /**
     * Corners of the quad centred on pointLeft, filled by mapPoints and given to mouthSprite.
     * eyePoints holds the quad centred on pointRight.
     */
    private float[] mPoints = new float[8];
    private DecorationRenderer mouthSprite;
    private DecorationRenderer eyeSprite;
    private float[] eyePoints = new float[8];

    @Override
    public final void init(Context mContext, MediaConfig mConfig) {
        super.init(mContext, mConfig);
        mouthSprite = new DecorationRenderer(mContext, mConfig);
        this.eyeSprite = new DecorationRenderer(mContext, mConfig);
        mouthSprite.setFaceCheck(BaseFilterProgram.FaceCheck.OPEN);
        eyeSprite.setFaceCheck(BaseFilterProgram.FaceCheck.OPEN);
        int frameCount = 24;
        List<String> names = new ArrayList<>();
        // frame numbers below 10 are padded with a leading zero
        int zero = 0;
        for (int index = 0; index < frameCount; index++) {
            String fileName;
            if (index < 10) {
                // Index 7 gives surprise_00007.png and index 23 gives surprise_00023.png.
                fileName = folder + framePrefix + zero + index + ".png";
                names.add(fileName);
            } else {
                fileName = folder + framePrefix + index + ".png";
                names.add(fileName);
            }

        }
        mouthSprite.setFiles(names);
        // Both renderers receive the same list, so the texture size read from mouthSprite in
        // applyFace serves both quads.
        eyeSprite.setFiles(names);
        faceOverlay.addChild(mouthSprite);
        faceOverlay.addChild(eyeSprite);
    }

    @Override
    public final int getIconRes() {
        return R.mipmap.mask_effect_surprise;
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
        return "surprise";
    }

    @Override
    public final void reset() {
        super.reset();
    }

    @Override
    public final void applyFace(FaceData faceData, float x, float y, float z) {
        // Landmarks for both quads come from mouthSprite's buffer for this face index.
        float[] landmarks = mouthSprite.getLandmarkBuffer(faceData.index);
        int w = mouthSprite.getTextureWidth();
        int h = mouthSprite.getTextureHeight();
        PointF pointLeft = GeometryUtils.midpoint(landmarks[135], landmarks[136], landmarks[126], landmarks[127]);
        PointF pointRight = GeometryUtils.midpoint(landmarks[117], landmarks[118], landmarks[108], landmarks[109]);
        //两点距离
        float size = GeometryUtils.distance(pointLeft, pointRight);

        Matrix matrix = new Matrix();

        // Each quad becomes 1.2 times the point distance wide. With a distance of 100 and w 250, scale
        // is 0.48 and the quad is 120 wide.
        float scale = size * 1.2f / w;
        matrix.postScale(scale, scale);
        // Subtracting half the scaled width and height centres the first quad on pointLeft.
        matrix.postTranslate(pointLeft.x - w * scale / 2, pointLeft.y - h * scale / 2);
        matrix.mapPoints(mPoints, new float[]{0, 0, w, 0, w, h, 0, h});
        // Clears the first placement. Without this, the second scale and translate would compound
        // on the first, and the second quad would land in the wrong place and at the wrong size.
        matrix.reset();
        matrix.postScale(scale, scale);
        matrix.postTranslate(pointRight.x - w * scale / 2, pointRight.y - h * scale / 2);
        // Same size as the first quad; only the centre moves to pointRight.
        matrix.mapPoints(eyePoints, new float[]{0, 0, w, 0, w, h, 0, h});

        mouthSprite.setVertexPositions(mPoints);
        eyeSprite.setVertexPositions(eyePoints);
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
            // Returns false at the first of the 24 paths that is missing; otherwise r stays true.
            if (!file.exists()) {
                return false;
            }
        }
        return r;
    }

    @Override
    public void deleteFiles() {
        // Deleting the folder makes hasFiles false for this effect.
        File fold = new File(folder);
        if (fold.exists()) {
            FileUtils.delete(fold);
        }
    }

}
