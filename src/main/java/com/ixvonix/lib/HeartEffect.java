/*
 * Draws two copies of a 24-frame heart animation in the face overlay, each centred on a point
 * derived from landmarks and sized from the distance between the two points. init gives both
 * renderers one shared file list and sets FaceCheck.OPEN on each. applyFace computes both corner
 * quads from the left sticker's landmark buffer and texture size, which works because both
 * renderers load the same frames.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HeartEffect extends BaseEffect {
    private static final String framesDir = StoragePaths.getResourceDir() + File.separator + "heart" + File.separator;
    private static final String framePrefix = "heart_000";

    private DecorationRenderer leftSticker, rightSticker;

    /**
     * Four (x, y) corners per sticker, refilled on each applyFace call rather than allocated every
     * frame.
     */
    private float[] leftPoints = new float[8], rightPoints = new float[8];

    @Override
    public final void init(Context context, MediaConfig config) {
        super.init(context, config);
        leftSticker = new DecorationRenderer(context, config);
        rightSticker = new DecorationRenderer(context, config);
        leftSticker.setFaceCheck(BaseFilterProgram.FaceCheck.OPEN);
        rightSticker.setFaceCheck(BaseFilterProgram.FaceCheck.OPEN);
        List<String> files = new ArrayList<>();
        int fileCount = 24;
        for (int i = 0; i < fileCount; i++) {
            files.add(framesDir + framePrefix + ((i < 10) ? ("0" + i) : i) + ".png");
        }
        leftSticker.setFiles(files);
        rightSticker.setFiles(files);
        faceOverlay.addChild(leftSticker);
        faceOverlay.addChild(rightSticker);
    }

    @Override
    public final int getIconRes() {
        return R.mipmap.mask_effect_heart;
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
    public String getDescription(){
        return "se";
    }

    @Override
    public final void reset() {
        super.reset();
    }

    @Override
    public final void applyFace(FaceData face, float x, float y, float absObliquity) {
        // The buffer is a flat array of x and y values, so a pair such as (135, 136) holds one
        // landmark's coordinates.
        float[] points = leftSticker.getLandmarkBuffer(face.index);
        int width = leftSticker.getTextureWidth();
        int height = leftSticker.getTextureHeight();
        Matrix matrix = new Matrix();

        PointF leftCenter = GeometryUtils.midpoint(points[135], points[136], points[126], points[127]);
        PointF rightCenter = GeometryUtils.midpoint(points[117], points[118], points[108], points[109]);
        // Each heart's width equals 1.2 times the gap between the two centres. With a
        // 200-pixel-wide texture and centres 100 apart, distance is 120 and scale is 0.6, so each
        // heart is 120 wide.
        float distance = GeometryUtils.distance(leftCenter, rightCenter) * 1.2F;

        float scale = distance / width;
        matrix.postScale(scale, scale);
        // Subtracting half the scaled size puts the quad's centre on leftCenter. With scale 0.6
        // and a 200x200 texture, the top-left corner lands 60 left of leftCenter and 60 above it.
        matrix.postTranslate(leftCenter.x - scale * width / 2, leftCenter.y - scale * height / 2);
        matrix.mapPoints(leftPoints, new float[] {0, 0, width, 0, width, height, 0, height});
        // Clearing the matrix drops the left placement; without it, the right translation would
        // add onto the left one.
        matrix.reset();
        matrix.postScale(scale, scale);
        matrix.postTranslate(rightCenter.x - scale * width / 2, rightCenter.y - scale * height / 2);
        matrix.mapPoints(rightPoints, new float[] {0, 0, width, 0, width, height, 0, height});
        leftSticker.setVertexPositions(leftPoints);
        rightSticker.setVertexPositions(rightPoints);
    }

    @Override
    public boolean hasFiles() {
        int fileCount = 24;
        for (int i = 0; i < fileCount; i++) {
            String path = framesDir + framePrefix + ((i < 10) ? ("0" + i) : i) + ".png";
            if (!new File(path).exists()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void deleteFiles() {
        File dir = new File(framesDir);
        if (dir.exists()) {
            FileUtils.delete(dir);
        }
    }
}
