/*
 * Shows a 24-frame broken-heart animation that follows a tracked face and calls play on it
 * whenever the lips are detected open. init builds the frame paths and attaches one
 * DecorationRenderer to faceOverlay. applyFace then runs per face: it sizes the sprite from the
 * distance between two landmark points and maps the texture corners into mappedPoints. hasFiles
 * checks the same 24 names that init builds, and deleteFiles removes the whole frame folder.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.graphics.Matrix;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class BrokenHeartEffect extends BaseEffect {
    private static final String FRAMES_DIR
            = StoragePaths.getEffectsDir() + File.separator + "brokenheart" + File.separator;
    private static final String FRAME_PREFIX = "brokenheart_000";
    private DecorationRenderer sprite;
    /**
     * Screen positions of the texture corners (0,0), (w,0), (w,h), (0,h) as x,y pairs. applyFace
     * fills them and hands them to the sprite.
     */
    private float[] mappedPoints = new float[8];


    @Override
    public final void init(final Context ctx, final MediaConfig
            config) {
        super.init(ctx, config);
        sprite = new DecorationRenderer(ctx, config);

        final List<String> framePaths =
                new ArrayList<String>();

        // The index is padded to two digits after the prefix, so 3 gives brokenheart_00003.png and
        // 12 gives brokenheart_00012.png. hasFiles builds the same names, so both must change
        // together.
        int index = 0;
        while (index < 24) {
            framePaths.add(FRAMES_DIR
                    + FRAME_PREFIX
                    + (index < 10 ? "0" + index : index) + ".png");
            index++;
        }
        // ONE_TIME mode here works with the play call in applyFace, which is made only while the
        // lips are open.
        sprite.setFiles(framePaths, 83,
                FrameSequence.PlayMode.ONE_TIME);
        faceOverlay.addChild(sprite);

    }

    @Override
    public final int getIconRes() {
        return (R.mipmap.mask_effect_brokenheart);
    }


    @Override
    public final int getTitleRes() {
        return (R.string.general_effect_title);
    }

    @Override
    public int getTipRes() {
        return (R.string.mask_tips_open_mouth);
    }

    @Override
    public String getDescription() {
        return ("brokenheart");
    }

    @Override
    public final void reset() {
        super.reset();
    }

    @Override
    public final void applyFace(final FaceData fd, final float rotationX,
                                final float rotationY, final float rotationZ) {

        final float[] transformedPoints = sprite.getLandmarkBuffer(fd.index);
        final int textureWidth = sprite.getTextureWidth();
        final int textureHeight = sprite.getTextureHeight();

        final float faceSize = GeometryUtils.distance(transformedPoints[57], transformedPoints[58],
                transformedPoints[72], transformedPoints[73]);
        final Matrix transform = new Matrix();
        // The sprite is 4.5 face sizes wide. With faceSize 100 and a 450-wide texture, scale is
        // 1.0, so the sprite spans 450.
        float scale = (faceSize * 4.5f) / textureWidth;
        transform.postScale(scale, scale);
        // Scaling is applied before the translation, so the offsets use scaled sizes. The sprite
        // is centred horizontally on buffer entries 222/223 and moved up by a seventh of its
        // scaled height. With scale 1.0 and a 700-high texture, it is moved up 100.
        transform.postTranslate(
                transformedPoints[222] - (scale * textureWidth / 2.0f),
                transformedPoints[223] - (scale * textureHeight / 7.0f));
        // map the texture corners onto the screen quad
        transform.mapPoints(mappedPoints, new float[]{0.0f, 0.0f, textureWidth, 0.0f,
                textureWidth, textureHeight, 0.0f, textureHeight});
        if (FaceStateDetector.isLipOpen(transformedPoints)) {
            sprite.play(false);
        }
        sprite.setVertexPositions(mappedPoints);
    }

    @Override
    public boolean hasFiles() {

        int index = 0;
        while (index < 24) {
            final String prefix = FRAME_PREFIX + (index < 10 ? "0" + index : index) + ".png";
            // Returns false at the first missing frame, so one absent file makes the whole effect
            // report its files as missing.
            if (!new File(FRAMES_DIR + prefix).exists()) {
                return false;
            } else {
                index++;
            }
        }
        return true;
    }


    @Override
    public void deleteFiles() {
        final File unzippedDir = new File(FRAMES_DIR);
        if (unzippedDir.exists()) {
            // Removes the whole brokenheart folder, not only the 24 frames that hasFiles checks.
            FileUtils.delete(unzippedDir);
        }
    }
}
