/*
 * Draws a beer animation around the tracked face that reacts to the mouth opening. A looping beer
 * sequence sits at the lower left of the face rectangle, and a one-time sequence sits at the lower
 * right. A star sequence is attached to the face model and follows the face matrix. Each face
 * frame runs updateState, which moves through IDLE, OPENING, OPENING2 and OPENED and starts the
 * one-time sequences on the way. init must run before reset, because reset sizes both screen
 * sprites from their textures.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.opengl.Matrix;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BeerEffect extends BaseEffect {
    /**
     * IDLE waits for the lips to open, OPENING follows the one-time sequence, OPENING2 waits for
     * the stars to finish, and OPENED waits for the lips to close again.
     */
    enum BeerState {IDLE, OPENING, OPENING2, OPENED}

    private static final String BEER_PREFIX = "beer_000";
    private static final String GOOD_PREFIX = "good_000";
    private static final String STAR_PREFIX = "star_000";

    private DecorationRenderer beerSprite;
    private DecorationRenderer goodSprite;
    private DecorationRenderer starSprite;

    private BeerState state;
    /**
     * Scratch array of four x,y corner pairs, filled in the order (left,top), (right,top),
     * (right,bottom), (left,bottom); both position methods reuse it.
     */
    private float[] corners = new float[8];
    private static final String beerDir = StoragePaths.getResourceDir() + File.separator + "bear" + File.separator;

    /**
     * Frame index of the one-time sequence seen on the previous face frame; OPENING uses it to
     * notice when the sequence starts over.
     */
    private int openingFrame;

    @Override
    public int getIconRes() {
        return R.mipmap.mask_effect_beer;
    }

    @Override
    public int getTitleRes() {
        return R.string.general_effect_title;
    }

    @Override
    public int getTipRes() {
        return R.string.mask_tips_open_mouth;
    }

    @Override
    public String getDescription() {
        return "beer";
    }

    @Override
    public boolean hasFiles() {
        // Checks the same 24 beer, 19 good and 5 star paths that init builds; any missing file
        // makes the result false, and an empty group check is never possible because each count is
        // fixed.
        boolean allExist = true;
        for (int i = 0; i < 24; i++) {
            // Pads to two digits, so i = 7 gives "beer_00007.png" and i = 23 gives
            // "beer_00023.png".
            final String suffix = i < 10 ? "0" + i : "" + i;
            final File file = new File(beerDir + BEER_PREFIX + suffix + ".png");
            if (!file.exists()) {
                allExist = false;
                break;
            }
        }
        for (int i = 0; i < 19; i++) {
            final String suffix = i < 10 ? "0" + i : "" + i;
            final File file = new File(beerDir + GOOD_PREFIX + suffix + ".png");
            if (!file.exists()) {
                allExist = false;
                break;
            }
        }
        for (int i = 0; i < 5; i++) {
            final String suffix = i < 10 ? "0" + i : "" + i;
            final File file = new File(beerDir + STAR_PREFIX + suffix + ".png");
            if (!file.exists()) {
                allExist = false;
                break;
            }
        }
        return allExist;
    }

    @Override
    public void deleteFiles() {
        File dir = new File(beerDir);
        if (dir.exists()) {
            FileUtils.delete(dir);
        }
    }

    @Override
    public void init(Context context, MediaConfig config) {
        super.reset();

        beerSprite = new DecorationRenderer(context, config);
        final List<String> beerPaths = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            final String suffix = i < 10 ? "0" + i : "" + i;
            beerPaths.add(beerDir + BEER_PREFIX + suffix + ".png");
        }
        // The beer sequence loops for as long as the effect runs.
        beerSprite.setFiles(beerPaths, 83, FrameSequence.PlayMode.LOOP);
        screenOverlay.addChild(beerSprite);

        goodSprite = new DecorationRenderer(context, config);
        final List<String> goodPaths = new ArrayList<>();
        for (int i = 0; i < 19; i++) {
            final String suffix = i < 10 ? "0" + i : "" + i;
            goodPaths.add(beerDir + GOOD_PREFIX + suffix + ".png");
        }
        goodSprite.setFiles(goodPaths, 83, FrameSequence.PlayMode.ONE_TIME);
        screenOverlay.addChild(goodSprite);

        starSprite = new DecorationRenderer(context, config);
        final List<String> starPaths = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            final String suffix = i < 10 ? "0" + i : "" + i;
            starPaths.add(beerDir + STAR_PREFIX + suffix + ".png");
        }
        starSprite.setFiles(starPaths, 83, FrameSequence.PlayMode.ONE_TIME);
        // The stars stay stopped until updateState plays them in OPENING.
        starSprite.setStarted(false);
        // Added to faceModels instead of screenOverlay, so its position comes from the face matrix
        // in applyTransform and not from corner coordinates.
        faceModels.addChild(starSprite);
    }

    @Override
    public void reset() {
        super.reset();
        // The state is cleared and both screen sprites are placed again, because the face
        // rectangle may have changed.
        state = BeerState.IDLE;

        positionLeftSprite();
        positionRightSprite();

    }

    private void positionRightSprite() {
        // Texture size is scaled by face width times 0.0038, so a 200-pixel texture on a 500-wide
        // face spans 200 * 500 * 0.0038 = 380 units and ends at the right and bottom edges.
        corners[0] = corners[6] = frame.faceRect.right - goodSprite.getTextureWidth() * frame.faceRect.width() * 0.0038f;
        corners[2] = corners[4] = frame.faceRect.right;
        corners[1] = corners[3] = frame.faceRect.bottom - goodSprite.getTextureHeight() * frame.faceRect.width() * 0.0038f;
        corners[5] = corners[7] = frame.faceRect.bottom;
        goodSprite.setVertexPositions(corners);
    }

    private void positionLeftSprite() {
        corners[0] = corners[6] = frame.faceRect.left;
        // Mirror of positionRightSprite: anchored at the left and bottom edges and growing right
        // and up.
        corners[2] = corners[4] = frame.faceRect.left + beerSprite.getTextureWidth() * frame.faceRect.width() * 0.0038f;
        corners[1] = corners[3] = frame.faceRect.bottom - beerSprite.getTextureHeight() * frame.faceRect.width() * 0.0038f;
        corners[5] = corners[7] = frame.faceRect.bottom;
        beerSprite.setVertexPositions(corners);
    }

    @Override
    public void applyFace(FaceData faceData, float deltaX, float deltaY, float deltaZ) {
        super.applyFace(faceData, deltaX, deltaY, deltaZ);
        // The state is updated before the star transform, so a star started this frame is already
        // placed on the face.
        updateState(faceData);
        applyTransform(starSprite, faceData, -13f, 8f, 0, 1.5f);
    }

    private void updateState(FaceData faceData) {
        // Landmarks for this face index are read through the star renderer's buffer.
        final float[] facePoints = starSprite.getLandmarkBuffer(faceData.index);
        switch (state) {
            case IDLE:
                if (FaceStateDetector.isLipOpen(facePoints)) {
                    goodSprite.play(true);
                    state = BeerState.OPENING;
                    openingFrame = 0;
                }
                break;
            case OPENING:
                // Once the one-time sequence is past frame 12, the stars start.
                if (goodSprite.getLoopConfig().getCurrentFrame() > 12) {
                    starSprite.play(true);
                    state = BeerState.OPENING2;
                }
                // A frame index lower than the last one means the sequence started over, so the
                // gesture goes back to IDLE; this check runs after the frame-12 check and can undo
                // its switch to OPENING2.
                if (goodSprite.getLoopConfig().getCurrentFrame() < openingFrame) {
                    state = BeerState.IDLE;
                    break;
                }
                openingFrame = goodSprite.getLoopConfig().getCurrentFrame();
                break;
            case OPENING2:
                if (!starSprite.getLoopConfig().isOneTimeRunning()) {
                    state = BeerState.OPENED;
                }
                break;
            case OPENED:
                // The gesture can only fire again after the lips close, so holding the mouth open
                // plays the sequence once.
                if (!FaceStateDetector.isLipOpen(facePoints)) {
                    state = BeerState.IDLE;
                }
                break;
        }
    }

    private void applyTransform(BaseFilterProgram sprite, FaceData faceData, float x, float y, float z, float scale) {
        // The scale, rotate and translate calls post-multiply, so the offset is applied in the
        // scaled and rotated frame. The 180-degree turns about X and Z together equal a 180-degree
        // turn about Y, which flips x and z; (-13, 8, 0) at scale 1.5 becomes (19.5, 12, 0) before
        // the face matrix.
        Matrix.setIdentityM(sprite.getTransformMatrix(), 0);
        float[] transform = sprite.getTransformMatrix();
        Matrix.scaleM(transform, 0, scale, scale, scale);
        Matrix.rotateM(transform, 0, 0, 0f, 1.0f, 0f);
        Matrix.rotateM(transform, 0, 180, 1.0f, 0.0f, 0f);
        Matrix.rotateM(transform, 0, 180, 0f, 0f, 1.0f);
        Matrix.translateM(transform, 0, x, y, z);
        // The local matrix is cloned because multiplyMM must not write into an array it is
        // reading.
        Matrix.multiplyMM(transform, 0, faceData.matrix, 0, transform.clone(), 0);
    }
}
