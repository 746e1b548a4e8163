/*
 * Places three animated sprites over a face. Two copies of a 12-frame eye animation are each
 * centred on a point derived from the landmarks, and a 12-frame head animation sits near landmark
 * 111. init builds all three DecorationRenderer layers from one storage directory and adds them to
 * faceOverlay. applyFace then computes screen-space quad corners with android.graphics.Matrix and
 * passes them to the layers. hasFiles and deleteFiles work on that same directory.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DizzyEffect extends BaseEffect {

    @Override
    public int getTipRes() {
        return 0;
    }

    private DecorationRenderer leftEyeLayer;
    private DecorationRenderer rightEyeLayer;
    private DecorationRenderer headLayer;

    private final static String framesDir = StoragePaths.getBaseDir() + File.separator + "dizzy" + File.separator;

    private final static String dizzyEyesPrefix = "dizzyeyes_000";
    private final static String dizzyHeadPrefix  = "dizzyhead_000";

    private  float[] leftPosition = new float[8];
    private  float[] rightPosition = new float[8];
    private  float[] headPosition = new float[8];

    @Override
    public final void init(Context context, MediaConfig mediaConfig) {
        super.init(context, mediaConfig);

        leftEyeLayer = new DecorationRenderer(context, mediaConfig);
        rightEyeLayer = new DecorationRenderer(context, mediaConfig);
        headLayer = new DecorationRenderer(context, mediaConfig);
        List<String> headList = new ArrayList<>();
        List<String> files = new ArrayList<>();
        // One loop fills both lists; for example, i = 4 yields dizzyeyes_00004.png and
        // dizzyhead_00004.png.
        for (int i = 0; i < 12; i++) {
            files.add(framesDir + dizzyEyesPrefix + (i < 10 ? "0" + i : i) + ".png");
            headList.add(framesDir + dizzyHeadPrefix + (i < 10 ? "0" + i : i) + ".png");
        }
        leftEyeLayer.setFiles(files, 83);
        rightEyeLayer.setFiles(files, 83);
        headLayer.setFiles(headList, 83);

        faceOverlay.addChild(leftEyeLayer);
        faceOverlay.addChild(rightEyeLayer);
        faceOverlay.addChild(headLayer);
    }

    @Override
    public final int getIconRes() {
        return R.mipmap.mask_effect_dizzy;
    }

    @Override
    public final void reset() {
        super.reset();
    }

    @Override
    public final void applyFace(FaceData faceData, float minLeftEyeOpen, float maxLeftEyeOpen, float minRightEyeOpen) {
        float[] landmarks = leftEyeLayer.getLandmarkBuffer(faceData.index);
        int width = leftEyeLayer.getTextureWidth(), height = leftEyeLayer.getTextureHeight();

        PointF leftPoint = GeometryUtils.midpoint(landmarks[67 * 2 + 1], landmarks[67 * 2 + 2], landmarks[63 * 2], landmarks[63 * 2 + 1]);
        PointF rightPoint = GeometryUtils.midpoint(landmarks[58 * 2 + 1], landmarks[58 * 2 + 2], landmarks[54 * 2], landmarks[54 * 2 + 1]);

        float distance = GeometryUtils.distance(leftPoint, rightPoint);

        Matrix leftMatrix = new Matrix(), rightMatrix = new Matrix();
        // Each eye quad is as wide as the distance between the two anchor points and is centred on
        // its own point. Both quads use the left layer's texture size because the two layers share
        // one file list.
        float scale =  1f * distance / width;
        leftMatrix.postScale(scale, scale);
        leftMatrix.postTranslate(leftPoint.x - scale * width / 2, leftPoint.y - scale * height / 2);
        leftMatrix.mapPoints(leftPosition, new float[] {0, 0, width, 0, width, height, 0, height});
        
        rightMatrix.postScale(scale, scale);
        rightMatrix.postTranslate(rightPoint.x - scale * width / 2, rightPoint.y - scale * height / 2);
        rightMatrix.mapPoints(rightPosition, new float[] {0, 0, width, 0, width, height, 0, height});
        
        leftEyeLayer.setVertexPositions(leftPosition);
        rightEyeLayer.setVertexPositions(rightPosition);

        //dizzy head
        int headWidth = headLayer.getTextureWidth(), headHeight = headLayer.getTextureHeight();
        // The head quad is four times that distance wide but only two thirds as tall in scale. Its
        // vertical centring uses the full scale, and subtracting distance / 3 lifts it further.
        // With distance 50 and a 200 by 200 head texture, scale is 1, the quad is 200 by about
        // 133.3, and its top-left is (x - 100, y - 116.7), where (x, y) is landmark 111.
        scale = 4f * distance / headWidth ;
        Matrix headMatrix = new Matrix();
        headMatrix.postScale(scale, 2 * scale / 3);
        headMatrix.postTranslate(landmarks[111 * 2] - scale * headWidth / 2, landmarks[111 * 2 + 1] - scale * headHeight / 2 - distance / 3);
        // Corners go top-left, top-right, bottom-right, bottom-left, the same order used for the
        // eye quads.
        headMatrix.mapPoints(headPosition, new float[] {0, 0, headWidth, 0, headWidth, headHeight, 0, headHeight});
        headLayer.setVertexPositions(headPosition);
    }

    @Override
    public boolean hasFiles() {
        boolean exist = true;

        // For each index the eye frame is checked first and then the head frame, and false is
        // returned at the first missing one.
        for (int i = 0; i < 12; i++) {
            String file = framesDir + dizzyEyesPrefix + (i < 10 ? "0" + i: i) + ".png";
            exist = new File(file).exists();
            if (!exist) {
                break;
            }
            file = framesDir + dizzyHeadPrefix + (i < 10 ? "0" + i: i) + ".png";
            exist = new File(file).exists();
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
        return "dizzy";
    }

    @Override
    public void deleteFiles() {
        File dir = new File(framesDir);
        if (dir.exists()) {
            FileUtils.delete(dir);
        }
    }
}
