/*
 * Draws a looping 2D rabbit frame sequence behind the face and a carrot sequence in front of it.
 * The rabbit quad is sized from the jaw width and plays faster while the lips are open. init
 * builds both DecorationRenderers and adds them to faceUnderlay and faceOverlay, so reset only
 * runs the base reset. applyFace sets the carrot quad from frame.faceRect, picks the rabbit frame
 * duration, then calls positionTexture. hasFiles needs 24 rabbit frames and 24 carrot frames.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.opengl.Matrix;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RabbitEffect extends BaseEffect {
    private static final String rabbitFramePrefix = "rabbit_000";
    private static final String carrotFramePrefix = "Carrot_000";
    private static final String assetDir = StoragePaths.getEffectsDir() + File.separator + "rabbit" + File.separator;
    private DecorationRenderer rabbitSprite;
    private DecorationRenderer carrotSprite;
    private float[] carrotQuad = new float[8];
    private float[] mappedPoints = new float[8];

    @Override
    public int getIconRes() {
        return R.mipmap.mask_effect_rabbit;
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
        return "rabbit";
    }

    @Override
    public final void init(Context ctx, MediaConfig props) {
        super.init(ctx, props);
        this.carrotSprite = new DecorationRenderer(ctx, props);
        this.rabbitSprite = new DecorationRenderer(ctx, props);
        List rabbitFrames = new ArrayList();

        for (int i = 0; i < 24; ++i) {
            // Two-digit index: i = 7 gives rabbit_00007.png and i = 23 gives rabbit_00023.png.
            String imageFile = assetDir + "rabbit_000" + (i < 10 ? "0" + i : i) + ".png";
            rabbitFrames.add(imageFile);
        }

        // 83 is the same value setFrameDuration returns to when the lips are closed.
        this.rabbitSprite.setFiles(rabbitFrames, 83, FrameSequence.PlayMode.LOOP);
        List carrotFrames = new ArrayList();

        for (int i = 0; i < 24; ++i) {
            String carrotFrameFile = assetDir + "Carrot_000" + (i < 10 ? "0" + i : i) + ".png";
            carrotFrames.add(carrotFrameFile);
        }

        // No play mode is passed for the carrot, unlike the rabbit.
        this.carrotSprite.setFiles(carrotFrames, 83);
        this.carrotSprite.setFaceCheck(BaseFilterProgram.FaceCheck.OPEN);
        this.faceUnderlay.addChild(this.rabbitSprite);
        this.faceOverlay.addChild(this.carrotSprite);
    }

    @Override
    public final void reset() {
        super.reset();
    }

    @Override
    public void applyFace(FaceData face, float yaw, float roll, float pitch) {
        super.applyFace(face, yaw, roll, pitch);
        // The carrot covers the whole frame
        this.carrotQuad[0] = this.carrotQuad[6] = this.frame.faceRect.left;
        this.carrotQuad[2] = this.carrotQuad[4] = this.frame.faceRect.right;
        this.carrotQuad[1] = this.carrotQuad[3] = this.frame.faceRect.top;
        this.carrotQuad[5] = this.carrotQuad[7] = this.frame.faceRect.bottom;
        this.carrotSprite.setVertexPositions(this.carrotQuad);
        // Open lips switch the frame duration to 20; otherwise it is 83.
        if (FaceStateDetector.isLipOpen(this.rabbitSprite.getLandmarkBuffer(face.index))) {
            this.rabbitSprite.setFrameDuration(20);
        } else {
            this.rabbitSprite.setFrameDuration(83);
        }

        this.positionTexture(this.rabbitSprite, face);
    }

    private void applyTransform(BaseFilterProgram sprite, FaceData face, float x, float y, float z, float scale) {
        Matrix.setIdentityM(sprite.getTransformMatrix(), 0);
        float[] matrix = sprite.getTransformMatrix();
        Matrix.scaleM(matrix, 0, scale, scale, scale);
        Matrix.rotateM(matrix, 0, 0.0F, 0.0F, 1.0F, 0.0F);
        Matrix.rotateM(matrix, 0, 180.0F, 1.0F, 0.0F, 0.0F);
        Matrix.rotateM(matrix, 0, 180.0F, 0.0F, 0.0F, 1.0F);
        Matrix.translateM(matrix, 0, x, y, z);
        Matrix.multiplyMM(matrix, 0, face.matrix, 0, matrix.clone(), 0);
    }

    // Scales the texture to the jaw width and centres it on landmark 87/88
    public final void positionTexture(DecorationRenderer sprite, FaceData face) {
        float[] landmarks = sprite.getLandmarkBuffer(face.index);
        int width = sprite.getTextureWidth();
        int height = sprite.getTextureHeight();
        float jawWidth = FaceStateDetector.getJawWidth(landmarks);
        android.graphics.Matrix pointMatrix = new android.graphics.Matrix();
        // Trace: a jaw width of 200 with a 400x300 texture gives scale 1.25 and a 500x375 quad, so
        // the quad is always 2.5 jaw widths wide, whatever the texture size.
        float scale = 2.5f * jawWidth / width;
        pointMatrix.postScale(scale, scale);
        float widthF = width;
        // The x offset centres the quad on buffer entry 87. The y offset centres it on entry 88,
        // then adds jawWidth / 4 (50 in the trace), moving it toward larger y.
        pointMatrix.postTranslate(landmarks[87] - widthF * scale / 2.0F, landmarks[88] - height * scale / 2.0F + jawWidth / 4.0F);
        // The mapped corners go into mappedPoints, which is reused every frame and passed to the
        // renderer.
        pointMatrix.mapPoints(this.mappedPoints, new float[]{0.0F, 0.0F, widthF, 0.0F, widthF, height, 0.0F, height});
        sprite.setVertexPositions(this.mappedPoints);
    }

    @Override
    public boolean hasFiles() {
        boolean ret = true;
        // Rabbit and carrot frames are checked in pairs by index, and the method returns false at
        // the first missing file.
        for (int i = 0; i < 24; ++i) {
            String rabbitFrameFile = assetDir + "rabbit_000" + (i < 10 ? "0" + i : i) + ".png";
            File file = new File(rabbitFrameFile);

            if(!file.exists()) {
                return false;
            }

            String carrotFrameFile = assetDir + "Carrot_000" + (i < 10 ? "0" + i : i) + ".png";
            file = new File(carrotFrameFile);
            if (!file.exists()) {
                return false;
            }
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
}
