/*
 * Draws the same 12-frame PNG animation twice over a tracked face, one copy centred on each of two
 * points derived from the face landmarks. init builds two DecorationRenderer layers from frame
 * paths under the storage base directory and attaches them to faceOverlay. Each applyFace call
 * then computes screen-space corners for both quads. hasFiles and deleteFiles check for and remove
 * those frames, which sit in one directory that both layers share.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CuteEffect extends BaseEffect {
    
    private DecorationRenderer leftLayer;
    private DecorationRenderer rightLayer;

    private float[] leftPosition = new float[8];
    private float[] rightPosition = new float[8];

    @Override
    public int getTipRes() {
        return 0;
    }

    private final static String framesDir = StoragePaths.getBaseDir() + File.separator + "cute" + File.separator;

    private final static String framePrefix = "cute_000";

    @Override
    public final void init(Context context, MediaConfig mediaConfig) {
        super.init(context, mediaConfig);

        leftLayer = new DecorationRenderer(context, mediaConfig);
        rightLayer = new DecorationRenderer(context, mediaConfig);

        List<String> files = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            // Indices below 10 get an extra zero, so i = 3 gives cute_00003.png and i = 11 gives
            // cute_00011.png, the same names hasFiles checks.
            files.add(framesDir + framePrefix + (i < 10 ? "0" + i : i) + ".png");
        }
        leftLayer.setFiles(files);
        rightLayer.setFiles(files);

        faceOverlay.addChild(leftLayer);
        faceOverlay.addChild(rightLayer);
    }

    @Override
    public final int getIconRes() {
        return R.mipmap.mask_effect_cute;
    }

    @Override
    public final void reset() {
        super.reset();
    }

    @Override
    public final void applyFace(FaceData faceData, float minLeftEyeOpen, float maxLeftEyeOpen, float minRightEyeOpen) {
        float[] landmarks = leftLayer.getLandmarkBuffer(faceData.index);
        // Both quads are sized from the left layer's texture; the two layers load the same file
        // list.
        int width = leftLayer.getTextureWidth(), height = leftLayer.getTextureHeight();
        
        // Each anchor is the midpoint of two points read from the landmark buffer for
        // faceData.index.
        PointF leftPoint = GeometryUtils.midpoint(landmarks[67 * 2 + 1], landmarks[67 * 2 + 2], landmarks[63 * 2], landmarks[63 * 2 + 1]);
        PointF rightPoint = GeometryUtils.midpoint(landmarks[58 * 2 + 1], landmarks[58 * 2 + 2], landmarks[54 * 2], landmarks[54 * 2 + 1]);
        float distance = GeometryUtils.distance(leftPoint, rightPoint);
        
        Matrix leftMatrix = new Matrix(), rightMatrix = new Matrix();
        // The scale makes each quad as wide as the distance between the anchors, and the
        // translation centres it on its anchor: with width 200, height 100 and distance 50, scale
        // is 0.25, the quad is 50 by 25, and its top-left is (x - 25, y - 12.5).
        float scale = 1f * distance / width;
        leftMatrix.postScale(scale, scale);
        leftMatrix.postTranslate(leftPoint.x - scale * width / 2, leftPoint.y - scale * height / 2);
        leftMatrix.mapPoints(leftPosition, new float[] {0, 0, width, 0, width, height, 0, height});

        rightMatrix.postScale(scale, scale);
        rightMatrix.postTranslate(rightPoint.x - scale * width / 2, rightPoint.y - scale * height / 2);
        rightMatrix.mapPoints(rightPosition, new float[] {0, 0, width, 0, width, height, 0, height});

        leftLayer.setVertexPositions(leftPosition);
        rightLayer.setVertexPositions(rightPosition);
    }

    @Override
    public boolean hasFiles() {
        boolean exist = true;
        
        for (int i = 0; i < 12; i++) {
            // The loop stops at the first missing frame, so true means all 12 frames exist.
            exist = new File(framesDir + framePrefix + (i < 10 ? "0" + i : i) + ".png").exists();
            if (!exist) {
                break;
            }
        }
        return exist;
    }

    @Override
    public final int getTitleRes() {
        return R.string.general_effect_title;
    }

    @Override
    public String getDescription() {
        return "cute";
    }

    @Override
    public void deleteFiles() {
        // Removes every frame file, so hasFiles reports false until they are written again.
        File dir = new File(framesDir);
        if (dir.exists()) {
            FileUtils.delete(dir);
        }
    }
    
}
