/*
 * Shows a rock decoration on the face: an animated head, a static eye image and two alternative
 * hand animations. Only one hand has its face check enabled at a time. reset attaches all four
 * renderers and starts the hand state machine at IDLE with handOpen true. applyFace steps that
 * machine from the lip landmarks before writing every transform, so each opening of the lips flips
 * the hands once, and the mouth must close before the next flip. hasFiles needs 12 frames for each
 * of three sequences plus the eye image.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.opengl.Matrix;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RockEffect extends BaseEffect {
    private static final String yaoguntouFramePrefix = "yaoguntou_000";
    private static final String yaogunshou1FramePrefix = "yaogunshou1_000";
    private static final String yaogunshou2FramePrefix = "yaogunshou2_000";
    private static final String assetDir = StoragePaths.getEffectsDir() + File.separator + "rock" + File.separator;
    /**
     * Holding OPENING until the lips close keeps an open mouth from flipping the hands on every
     * frame.
     */
    private RockEffect.HandState handState;
    private DecorationRenderer headSprite;
    private DecorationRenderer eyeSprite;
    private DecorationRenderer handSprite;
    private DecorationRenderer altHandSprite;
    /**
     * Selects the hand with face check enabled: true for handSprite, false for altHandSprite.
     */
    private boolean handOpen;

    @Override
    public int getIconRes() {
        return R.mipmap.mask_effect_yaogun;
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
        return "Rock";
    }

    @Override
    public void init(Context ctx, MediaConfig props) {
        super.init(ctx, props);
        this.headSprite = new DecorationRenderer(ctx, props);
        List headFrames = new ArrayList();

        int i;
        for (i = 0; i < 12; ++i) {
            // Two-digit index: i = 4 gives yaoguntou_00004.png and i = 11 gives
            // yaoguntou_00011.png.
            String imageFile = assetDir + "yaoguntou_000" + (i < 10 ? "0" + i : i) + ".png";
            headFrames.add(imageFile);
        }

        this.headSprite.setFiles(headFrames, 83);
        this.handSprite = new DecorationRenderer(ctx, props);
        List handFrames = new ArrayList();

        String frameFile;
        for (i = 0; i < 12; ++i) {
            frameFile = assetDir + "yaogunshou1_000" + (i < 10 ? "0" + i : i) + ".png";
            handFrames.add(frameFile);
        }

        this.handSprite.setFiles(handFrames, 83);
        this.altHandSprite = new DecorationRenderer(ctx, props);
        List altHandFrames = new ArrayList();

        for (i = 0; i < 12; ++i) {
            frameFile = assetDir + "yaogunshou2_000" + (i < 10 ? "0" + i : i) + ".png";
            altHandFrames.add(frameFile);
        }

        this.altHandSprite.setFiles(altHandFrames, 83);
        this.eyeSprite = new DecorationRenderer(ctx, props);
        frameFile = assetDir + "yaogunyanjing-03.png";
        this.eyeSprite.setFile(frameFile);
    }

    @Override
    public void reset() {
        super.reset();
        this.faceModels.addChild(this.headSprite);
        this.faceModels.addChild(this.eyeSprite);
        this.faceModels.addChild(this.handSprite);
        this.faceModels.addChild(this.altHandSprite);
        this.handState = RockEffect.HandState.IDLE;
        this.handOpen = true;
    }

    @Override
    public void applyFace(FaceData face, float yaw, float roll, float pitch) {
        super.applyFace(face, yaw, roll, pitch);
        // Hand flags change before the transforms below are written for this frame.
        this.updateHandState(face);
        // The rotations negate X and Z, and translateM works in scaled space, so the head offset
        // becomes 1.3 * (0, -65, -10) = (0, -84.5, -13) before the face matrix is applied.
        this.applyTransform(this.headSprite, face, 0.0F, -65.0F, 10.0F, 1.3F);
        this.applyTransform(this.eyeSprite, face, 0.0F, -60.0F, 30.0F, 0.6F);
        this.applyTransform(this.handSprite, face, 0.0F, 0.0F, 40.0F, 1.0F);
        this.applyTransform(this.altHandSprite, face, 0.0F, 0.0F, 40.0F, 1.0F);
    }

    @Override
    public boolean hasFiles() {
        boolean ret = true;

        for (int i = 0; i < 12; ++i) {
            String headFrameFile = assetDir + "yaoguntou_000" + (i < 10 ? "0" + i : i) + ".png";
            File file = new File(headFrameFile);
            if (!file.exists()) {
                ret = false;
                break;
            }

            String handFrameFile = assetDir + "yaogunshou1_000" + (i < 10 ? "0" + i : i) + ".png";
            file = new File(handFrameFile);
            if (!file.exists()) {
                ret = false;
                break;
            }

            handFrameFile = assetDir + "yaogunshou2_000" + (i < 10 ? "0" + i : i) + ".png";
            file = new File(handFrameFile);
            if (!file.exists()) {
                ret = false;
                break;
            }
        }

        // The eye image is checked even when a missing frame broke the loop; ret is false either
        // way.
        File eyeFile = new File(assetDir + "yaogunyanjing-03.png");
        if (!eyeFile.exists()) {
            ret = false;
        }

        return ret;
    }

    @Override
    public void deleteFiles() {
        File dir = new File(assetDir);
        if (dir.exists()) {
            FileUtils.delete(dir);
        }

    }

    // Each mouth opening switches to the other hand animation
    private void updateHandState(FaceData face) {
        float[] landmarks = this.handSprite.getLandmarkBuffer(face.index);
        // Trace from reset: IDLE with handOpen true enables handSprite. When the lips open,
        // handOpen becomes false, altHandSprite is enabled and the state moves to OPENING. Nothing
        // changes while they stay open; closing returns to IDLE, and the next opening switches
        // back.
        switch (this.handState) {
            case IDLE:
                this.setHandVisible(this.handOpen);
                if (FaceStateDetector.isLipOpen(landmarks)) {
                    this.handOpen = !this.handOpen;
                    this.setHandVisible(this.handOpen);
                    this.handState = HandState.OPENING;
                }
                break;
            case OPENING:
                if (FaceStateDetector.isLipOpen(landmarks)) {
                    this.setHandVisible(this.handOpen);
                    break;
                }
                this.handState = HandState.IDLE;
                break;
            default:
                break;
        }

    }

    private void setHandVisible(boolean show) {
        // The flags are set to opposite values, so after each call exactly one hand has its face
        // check enabled.
        this.handSprite.setFaceCheckEnabled(show);
        this.altHandSprite.setFaceCheckEnabled(!show);
    }

    private void applyTransform(BaseFilterProgram sprite, FaceData face, float x, float y, float z, float scale) {
        Matrix.setIdentityM(sprite.getTransformMatrix(), 0);
        float[] matrix = sprite.getTransformMatrix();
        Matrix.scaleM(matrix, 0, scale, scale, scale);
        Matrix.rotateM(matrix, 0, 0.0F, 0.0F, 1.0F, 0.0F);
        Matrix.rotateM(matrix, 0, 180.0F, 1.0F, 0.0F, 0.0F);
        // Together with the X flip, this makes a 180-degree turn about Y, negating X and Z.
        Matrix.rotateM(matrix, 0, 180.0F, 0.0F, 0.0F, 1.0F);
        Matrix.translateM(matrix, 0, x, y, z);
        // The result goes into the array reached through getTransformMatrix; the clone keeps
        // multiplyMM's inputs from overlapping its output.
        Matrix.multiplyMM(matrix, 0, face.matrix, 0, matrix.clone(), 0);
    }

    /**
     * IDLE waits for the lips to open; OPENING waits for them to close.
     */
    enum HandState {
        IDLE,
        OPENING
    }
}
