/*
 * Plays a looping 24-frame bubbles animation stretched over a screen rectangle instead of
 * following face landmarks. init attaches the sprite to screenOverlay and leaves the effect
 * disabled. reset places the corners from frame.faceRect, and applyFace only delegates to
 * BaseEffect. hasFiles and deleteFiles both work on the same bubbles folder.
 */
package com.ixvonix.lib;

import android.content.Context;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BubblesEffect extends BaseEffect {
    private static final String FRAMES_DIR
            = StoragePaths.getEffectsDir() + File.separator + "bubbles" + File.separator;
    private static final String FRAME_PREFIX = "bubble_loop_000";

    private DecorationRenderer sprite;
    private float[] mappedPoints = new float[8];

    @Override
    public int getIconRes() {
        return (R.mipmap.mask_effect_bubbles);
    }

    @Override
    public int getTitleRes() {
        return (R.string.general_effect_title);
    }

    @Override
    public int getTipRes() {
        // 0 is not a valid Android resource id, so this effect supplies no tip resource.
        return (0);
    }

    @Override
    public String getDescription() {
        return ("bubbles");
    }

    @Override
    public final void init(final Context ctx, final MediaConfig config) {
        super.init(ctx, config);

        sprite = new DecorationRenderer(ctx, config);

        final List<String> filesList = new ArrayList<String>();
        int index = 0;
        while (index < 24) {
            // The index is padded to two digits, so 7 gives bubble_loop_00007.png; hasFiles must
            // build the same names.
            filesList.add(FRAMES_DIR + FRAME_PREFIX
                    + (index < 10 ? "0" + index : index) + ".png");
            index++;
        }
        sprite.setFiles(filesList, 83,
                FrameSequence.PlayMode.LOOP);
        screenOverlay.addChild(sprite);

        // The effect starts disabled once its sprite is attached to screenOverlay.
        this.enabled = false;
    }

    @Override
    public void reset() {
        super.reset();
        // stretch the sprite over the whole frame
        mappedPoints[0] = mappedPoints[6] = frame.faceRect.left;
        mappedPoints[2] = mappedPoints[4] = frame.faceRect.right;
        mappedPoints[1] = mappedPoints[3] = frame.faceRect.top;
        mappedPoints[5] = mappedPoints[7] = frame.faceRect.bottom;
        // This class sets the vertex positions only here, so the sprite keeps this rectangle until
        // the next reset.
        sprite.setVertexPositions(mappedPoints);
    }

    @Override
    public void applyFace(final FaceData fd, final float rotationX,
                          final float rotationY, final float rotationZ) {
        super.applyFace(fd, rotationX, rotationY, rotationZ);

    }

    @Override
    public boolean hasFiles() {
        int index = 0;
        while (index < 24) {
            // Builds the same padded names as init. The loop returns false at the first missing
            // frame.
            if (!new File(FRAMES_DIR + FRAME_PREFIX
                    + (index < 10 ? "0" + index : index) + ".png").exists()) {
                return (false);
            } else {
                index++;
            }
        }
        return (true);
    }

    @Override
    public void deleteFiles() {
        final File unzippedDir = new File(FRAMES_DIR);
        if (unzippedDir.exists()) {
            FileUtils.delete(unzippedDir);
        }
    }
}
