/*
 * Plays a one-shot 24-frame kiss animation in the face overlay, placed near the mouth and sized
 * from the face. init loads the frames with playback not started, and reset attaches the renderer.
 * Each applyFace call starts playback while FaceStateDetector reports open lips, then positions
 * the quad again.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class KissEffect extends BaseEffect {
    private static final String framesDir = StoragePaths.getResourceDir() + File.separator + "kiss" + File.separator;
    private static final String framePrefix = "kiss_000";

    private DecorationRenderer kissSticker;

    /**
     * Output corners for the sticker; the local points array in applyFace hides this field, so the
     * code refers to it as this.points.
     */
    private float[] points = new float[8];

    @Override
    public final void init(Context context, MediaConfig config) {
        super.init(context, config);
        this.kissSticker = new DecorationRenderer(context, config);
        List<String> files = new ArrayList<>();
        int fileCount = 24;
        for (int i = 0; i < fileCount; i++) {
            files.add(framesDir + framePrefix + ((i < 10) ? ("0" + i) : i) + ".png");
        }
        kissSticker.setFiles(files, 83, FrameSequence.PlayMode.ONE_TIME);
        // Left unstarted, so nothing plays until applyFace sees open lips.
        kissSticker.setStarted(false);
    }

    @Override
    public final int getIconRes() {
        return R.mipmap.mask_effect_kiss;
    }

    @Override
    public final int getTitleRes() {
        return R.string.general_effect_title;
    }

    @Override
    public int getTipRes() {
        return R.string.mask_tips_kiss;
    }
    @Override
    public String getDescription(){
        return "kiss";
    }

    @Override
    public final void reset() {
        super.reset();
        faceOverlay.addChild(kissSticker);
    }

    @Override
    public final void applyFace(FaceData face, float x, float y, float absObliquity) {
        float[] points = kissSticker.getLandmarkBuffer(face.index);
        int width = kissSticker.getTextureWidth();
        int height = kissSticker.getTextureHeight();
        // This check runs on every face update, so play(false) is called on each frame while the
        // lips stay open.
        if (FaceStateDetector.isLipOpen(points)) {
            kissSticker.play(false);
        }
        float size = FaceStateDetector.getFaceSize(points);
        Matrix matrix = new Matrix();
        // The quad is three face sizes wide. With size 50 and a 300-pixel-wide texture, scale is
        // 0.5 and the sticker is 150 wide.
        float scale = size * 3.0f / width;
        matrix.postScale(scale, scale);
        PointF center = GeometryUtils.midpoint(points[198], points[199], points[189], points[190]);
        // Places the anchor three eighths of the way in from the left edge, on the bottom edge.
        // With scale 0.5 and width 300, the left edge sits 56.25 left of center.x.
        matrix.postTranslate(center.x - width * scale * 3.0f / 8.0f, center.y - scale * height);
        matrix.mapPoints(this.points, new float[] {0, 0, width, 0, width, height, 0, height});
        kissSticker.setVertexPositions(this.points);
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
