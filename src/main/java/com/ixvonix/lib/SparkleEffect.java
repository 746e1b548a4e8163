/*
 * Plays a 12-frame sparkle animation once over the face each time the lips open. init builds the
 * frame paths under the sparkle folder, gives them to one DecorationRenderer that starts stopped,
 * and attaches it to faceOverlay. For each face, applyFace sizes a quad to the face, centres it on
 * a landmark midpoint, and uses the flag field as a latch so that one opening of the lips starts
 * one playback. hasFiles checks the same 12 paths that init builds, and deleteFiles removes the
 * whole folder.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SparkleEffect extends BaseEffect {
    private static final String folder = StoragePaths.getBasePath() + File.separator + "sparkle" + File.separator;
    private static final String framePrefix = "sparkle_000";
    /**
     * Reused buffer for the four mapped corners as x,y pairs, in the order top-left, top-right,
     * bottom-right, bottom-left; each applyFace call overwrites it.
     */
    private float[] points = new float[8];
    /**
     * Latch for playback, where true means armed. Its default is false, so nothing plays until
     * reset runs or the lips are first seen closed.
     */
    private boolean flag;
    private DecorationRenderer sprite;

    @Override
    public final void init(Context mContext, MediaConfig mConfig) {
        super.init(mContext, mConfig);
        sprite = new DecorationRenderer(mContext, mConfig);

        int frameCount = 12;
        List<String> names = new ArrayList<>();
        // frame numbers below 10 are padded with a leading zero
        int zero = 0;
        // With the padding, index 3 gives sparkle_00003.png and index 11 gives sparkle_00011.png,
        // so every number has five digits.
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
        sprite.setFiles(names, 83, FrameSequence.PlayMode.ONE_TIME);
        // The one-time sequence stays stopped until applyFace calls play.
        sprite.setStarted(false);
        faceOverlay.addChild(sprite);
    }

    @Override
    public final int getIconRes() {
        return R.mipmap.mask_effect_sparkle;
    }

    @Override
    public final int getTitleRes() {
        return R.string.general_effect_title;
    }

    @Override
    public int getTipRes() {
        return R.string.mask_tips_teeth;
    }

    @Override
    public String getDescription() {
        return "sparkle";
    }

    @Override
    public final void reset() {
        super.reset();
        flag = true;
    }

    @Override
    public final void applyFace(FaceData faceData, float x, float y, float z) {
        float[] landmarks = sprite.getLandmarkBuffer(faceData.index);
        int w = sprite.getTextureWidth();
        int h = sprite.getTextureHeight();
        float faceSize = FaceStateDetector.getFaceSize(landmarks);
        Matrix matrix = new Matrix();

        // The sprite width becomes 1.2 times the face size. With faceSize 200 and w 400, scale is 0.6
        // and the quad is 240 wide.
        float scale = faceSize * 1.2f / w;
        matrix.postScale(scale, scale);
        // The quad centre is the midpoint of the landmark points at buffer indices 183,184 and
        // 201,202.
        PointF mid = GeometryUtils.midpoint(landmarks[183], landmarks[184], landmarks[201], landmarks[202]);
        // The translate runs after the scale, so subtracting half the scaled size puts the quad's
        // centre on mid.
        matrix.postTranslate(mid.x - w * scale / 2, mid.y - h * scale / 2);
        matrix.mapPoints(points, new float[]{0, 0, w, 0, w, h, 0, h});
        sprite.setVertexPositions(points);
        // restart the one-time animation each time the lips open again
        if (FaceStateDetector.isLipOpen(landmarks)) {
            if (flag) {
                sprite.play(false);
                // Disarm until the lips close, so a mouth held open does not call play on every
                // frame.
                flag = false;
            }
        } else {
            flag = true;
        }

    }

    @Override
    public boolean hasFiles() {
        int frameCount = 12;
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
            // Returns false at the first missing frame; r never changes, so true means all 12
            // paths exist.
            if (!file.exists()) {
                return false;
            }
        }
        return r;
    }

    @Override
    public void deleteFiles() {
        // After this delete, hasFiles returns false until the frames are present again.
        File fold = new File(folder);
        if (fold.exists()) {
            FileUtils.delete(fold);
        }
    }

}
