/*
 * Covers the frame rectangle with a looping 12-frame falling-heart animation drawn in
 * screenOverlay instead of following the face. reset copies the corners of frame.faceRect into the
 * quad. applyFace adds nothing beyond the base class, so the quad stays fixed until the next
 * reset.
 */
package com.ixvonix.lib;

import android.content.Context;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class FallingHeartEffect extends BaseEffect {
    private static final String effectDir = StoragePaths.getBaseDir() + File.separator +
            "fallingheart" + File.separator;
    private final static String framePrefix = "fallingheart_000";
    private DecorationRenderer heartSprite;
    /**
     * Quad corners as x, y pairs in the order top-left, top-right, bottom-right, bottom-left,
     * reused on every reset.
     */
    private float[] faceBounds = new float[8];

    @Override
    public final void init(Context context, MediaConfig config) {
        super.init(context, config);
        heartSprite = new DecorationRenderer(context, config);
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            String path = effectDir + framePrefix + (i < 10 ? "0" + i : i) + ".png";
            paths.add(path);
        }
        // Twelve frames, 00 to 11, looped; hasFiles() checks the same twelve.
        heartSprite.setFiles(paths, 83, FrameSequence.PlayMode.LOOP);

        screenOverlay.addChild(heartSprite);
        this.enabled = false;
    }

    @Override
    public final int getIconRes() {
        return R.mipmap.mask_effect_xinsanluo;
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
        return "fallingheart";
    }

    @Override
    public final void reset() {
        super.reset();
        // Stretch the hearts over the whole frame
        faceBounds[2] = faceBounds[4] = frame.faceRect.right;
        faceBounds[5] = faceBounds[7] = frame.faceRect.bottom;
        faceBounds[0] = faceBounds[6] = frame.faceRect.left;
        faceBounds[1] = faceBounds[3] = frame.faceRect.top;
        // The same array is passed on each reset, after all eight values have been written.
        heartSprite.setVertexPositions(faceBounds);
    }

    @Override
    public void applyFace(FaceData face, float previewWidth,
            float previewHeight, float rotation) {
        // No per-face placement here, so the hearts keep the quad set in reset.
        super.applyFace(face, previewWidth, previewHeight, rotation);
    }

    @Override
    public boolean hasFiles() {
        // Checks the twelve names that init builds and stops at the first missing one.
        for (int i = 0; i < 12; i++) {
            String path = effectDir + framePrefix + (i < 10 ? "0" + i : i) + ".png";
            if (!new File(path).exists()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void deleteFiles() {
        File dir = new File(effectDir);
        if (dir.exists()) {
            FileUtils.delete(dir);
        }
    }

}
