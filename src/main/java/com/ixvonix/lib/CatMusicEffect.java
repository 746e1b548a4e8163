/*
 * Shows the same looping 16-frame animation in both bottom corners of a screen rectangle, with the
 * left copy mirrored. init attaches two DecorationRenderers to screenOverlay and leaves the effect
 * disabled. reset positions them from frame.faceRect through placeRight and placeLeft, and
 * applyFace only delegates to BaseEffect. Both placement methods write into the one mappedPoints
 * array and pass it to their own sprite.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.util.Log;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CatMusicEffect extends BaseEffect {
    private static final String FRAMES_DIR
            = StoragePaths.getEffectsDir() + File.separator + "catmusic" + File.separator;
    private static final String FRAME_PREFIX = "catmusic_000";
    private DecorationRenderer rightSprite;
    private DecorationRenderer leftSprite;
    /**
     * Shared scratch array. placeRight and placeLeft each overwrite every element and pass it to
     * setVertexPositions before the other runs.
     */
    private float[] mappedPoints = new float[8];

    @Override
    public int getIconRes() {
        return (R.mipmap.mask_effect_catmusic);
    }

    @Override
    public int getTitleRes() {
        return (R.string.general_effect_title);
    }

    @Override
    public int getTipRes() {
        return (0);
    }

    @Override
    public String getDescription() {
        return ("catmusic");
    }


    @Override
    public boolean hasFiles() {
        int index = 0;
        while (index < 16) {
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

    @Override
    public void init(final Context ctx, final MediaConfig config) {
        super.init(ctx, config);
        leftSprite = new DecorationRenderer(ctx, config);
        final List<String> filesList = new ArrayList<String>();
        int index = 0;
        while (index < 16) {
            filesList.add(FRAMES_DIR + FRAME_PREFIX
                    + (index < 10 ? "0" + index : index) + ".png");
            index++;
        }
        leftSprite.setFiles(filesList, 83,
                FrameSequence.PlayMode.LOOP);
        screenOverlay.addChild(leftSprite);
        leftSprite.setFlipX(true);
        this.enabled = false;

        rightSprite = new DecorationRenderer(ctx, config);

        // Reuses the left sprite's path list. Only the left copy is flipped.
        rightSprite.setFiles(filesList, 83,
                FrameSequence.PlayMode.LOOP);
        screenOverlay.addChild(rightSprite);
        this.enabled = false;
    }

    @Override
    public void reset() {
        super.reset();
        placeRight();
        placeLeft();
    }


    // pins the left sprite to the bottom-left corner of the frame
    private void placeLeft() {
        // Every offset scales with textureWidth × faceRect.width(), so the height also comes from
        // the width. A 200-wide texture and a 1000-wide rect give 200000. The quad then runs from
        // left − 20 to left + 320, and from bottom − 340 to bottom.
        mappedPoints[0] = mappedPoints[6] = frame.faceRect.left -
                (leftSprite.getTextureWidth() * frame.faceRect.width() * 0.0001f);
        mappedPoints[2] = mappedPoints[4] = frame.faceRect.left +
                (leftSprite.getTextureWidth() * frame.faceRect.width() * 0.0016f);
        mappedPoints[1] = mappedPoints[3] = frame.faceRect.bottom -
                (leftSprite.getTextureWidth() * frame.faceRect.width() * 0.0017f);
        mappedPoints[5] = mappedPoints[7] = frame.faceRect.bottom;

        leftSprite.setVertexPositions(mappedPoints);

        Log.d("mysize", "" + leftSprite.getTextureWidth() * frame.faceRect.width() * 0.01f);
        Log.d("mysize2", "" + leftSprite.getTextureWidth());
    }

    // pins the right sprite to the bottom-right corner of the frame
    private void placeRight() {
        // Mirrors placeLeft about the right edge. With the same numbers, the quad spans right −
        // 320 to right + 20, with the same 340 height.
        mappedPoints[0] = mappedPoints[6] = frame.faceRect.right -
                (rightSprite.getTextureWidth() * frame.faceRect.width() * 0.0016f);
        mappedPoints[2] = mappedPoints[4] = frame.faceRect.right +
                (rightSprite.getTextureWidth() * frame.faceRect.width() * 0.0001f);
        mappedPoints[1] = mappedPoints[3] = frame.faceRect.bottom -
                (rightSprite.getTextureWidth() * frame.faceRect.width() * 0.0017f);
        mappedPoints[5] = mappedPoints[7] = frame.faceRect.bottom;

        rightSprite.setVertexPositions(mappedPoints);
    }


    @Override
    public void applyFace(final FaceData fd, final float rotationX,
                          final float rotationY, final float rotationZ) {
        super.applyFace(fd, rotationX, rotationY, rotationZ);
    }
}
