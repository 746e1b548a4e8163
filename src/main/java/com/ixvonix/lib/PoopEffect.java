/*
 * Places a textured 3D poop mask with body, two eyes and a mouth on the face; it animates the eyes
 * on blinks and stretches the mouth by how far the lips are open. init builds the renderers and a
 * FaceStateDetector whose listener calls play(false) on the matching eye sequence. reset adds the
 * four renderers to faceModels. applyFace feeds the detector first, then rebuilds every transform
 * from the face matrix. hasFiles requires 12 eye frames, 12 smoke frames and two textures under
 * the poop folder.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.opengl.Matrix;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PoopEffect extends BaseEffect {
    private static final String eyeFramePrefix = "poop_eye_000";
    private static final String smokeFramePrefix = "smoke_000";
    private static final String assetDir = StoragePaths.getEffectsDir() + File.separator + "poop" + File.separator;
    private DiffuseModelRenderer bodySprite;
    private DiffuseModelRenderer leftEyeSprite;
    private DiffuseModelRenderer rightEyeSprite;
    private DiffuseModelRenderer mouthSprite;
    private FaceStateDetector eyeDetector;
    private DecorationRenderer smokeSprite;
    private float[] cornerBuffer = new float[8];

    @Override
    public int getIconRes() {
        return R.mipmap.mask_effect_poop;
    }

    @Override
    public int getTitleRes() {
        return R.string.general_effect_title;
    }

    @Override
    public int getTipRes() {
        return R.string.mask_tips_blink_eyes;
    }

    @Override
    public String getDescription() {
        return "poop";
    }

    @Override
    public void init(Context ctx, MediaConfig props) {
        super.init(ctx, props);
        this.bodySprite = new DiffuseModelRenderer(ctx, props);
        this.bodySprite.setResourceId(R.raw.poop_body);
        this.bodySprite.setLight(0.0F, 1.0F, 1.0F, 0.5F);
        this.bodySprite.setFile(assetDir + "poop_texture.png");
        // The frame-name pattern is repeated in hasFiles and must stay identical there.
        List eyeFrames = new ArrayList();

        for (int i = 0; i < 12; ++i) {
            // Two-digit index: i = 3 gives poop_eye_00003.png and i = 11 gives poop_eye_00011.png.
            String imageFile = assetDir + "poop_eye_000" + (i < 10 ? "0" + i : i) + ".png";
            eyeFrames.add(imageFile);
        }

        this.leftEyeSprite = new DiffuseModelRenderer(ctx, props);
        this.leftEyeSprite.setResourceId(R.raw.poop_left_eye);
        // Both eyes get the same list of frame paths, each in its own one-time sequence.
        this.leftEyeSprite.setFiles(eyeFrames, FrameSequence.PlayMode.ONE_TIME);
        this.leftEyeSprite.setLight(0.0F, 1.0F, 1.0F, 0.5F);
        this.rightEyeSprite = new DiffuseModelRenderer(ctx, props);
        this.rightEyeSprite.setResourceId(R.raw.poop_right_eye);
        this.rightEyeSprite.setFiles(eyeFrames, FrameSequence.PlayMode.ONE_TIME);
        this.rightEyeSprite.setLight(0.0F, 1.0F, 1.0F, 0.5F);
        this.mouthSprite = new DiffuseModelRenderer(ctx, props);
        this.mouthSprite.setResourceId(R.raw.poop_mouth);
        this.mouthSprite.setFile(assetDir + "poop_mouth_texture.png");
        this.mouthSprite.setLight(0.0F, 1.0F, 1.0F, 0.5F);
        List smokeFrames = new ArrayList();

        for (int i = 0; i < 12; ++i) {
            String smokeFrameFile = assetDir + "smoke_000" + (i < 10 ? "0" + i : i) + ".png";
            smokeFrames.add(smokeFrameFile);
        }

        this.eyeDetector = new FaceStateDetector();
        // A blink restarts the matching eye animation
        this.eyeDetector.setEyeListener(new FaceStateDetector.EyeListener() {
            @Override
            public void onLeftEyeClosed() {
                PoopEffect.this.leftEyeSprite.play(false);
            }

            @Override
            public void onRightEyeClosed() {
                PoopEffect.this.rightEyeSprite.play(false);
            }
        });
    }

    @Override
    public void reset() {
        super.reset();
        this.faceModels.addChild(this.bodySprite);
        this.faceModels.addChild(this.leftEyeSprite);
        this.faceModels.addChild(this.rightEyeSprite);
        this.faceModels.addChild(this.mouthSprite);
    }

    @Override
    public void applyFace(FaceData face, float yaw, float roll, float pitch) {
        super.applyFace(face, yaw, roll, pitch);
        // detect runs first, so the listeners see this frame's landmarks.
        this.eyeDetector.detect(this.mouthSprite.getLandmarkBuffer(face.index));
        this.drawCentered(this.bodySprite, face);
        this.drawCentered(this.leftEyeSprite, face);
        this.drawCentered(this.rightEyeSprite, face);
        this.drawMouthSprite(this.mouthSprite, face);
    }

    private void drawCentered(DiffuseModelRenderer sprite, FaceData face) {
        // Uniform scale of 70 on every axis, a -70 Y offset, and no mouth shift.
        this.applyEyeTransform(sprite, face, 70.0F, 70.0F, 0.0F);
    }

    // Stretches and shifts the mouth according to how far the lips are open
    private void drawMouthSprite(DiffuseModelRenderer sprite, FaceData face) {
        float[] landmarks = this.mouthSprite.getLandmarkBuffer(face.index);
        // The ratio is lip height over upper-lip width, so the mouth follows the proportion of the
        // opening rather than face size.
        float openRatio = FaceStateDetector.getLipHeight(landmarks);
        openRatio /= FaceStateDetector.getUpperLipWidth(landmarks);
        float scaleY;
        float scaleX;
        // Trace at ratio 0.1: scaleY = 18 * 0.5 + 50 = 59 and scaleX = 70 - 3.5 = 66.5. At 0.6:
        // scaleY = 18 * 0.5 + 70 = 79 and scaleX = 65 - 3.5 = 61.5. A wider opening makes the
        // mouth taller and narrower.
        if (openRatio < 0.2D) {
            scaleY = 18.0F * openRatio / 0.2F;
            scaleY += 50.0F;
            scaleX = 70.0F - 7.0F * openRatio / 0.2F;
        } else {
            scaleY = 18.0F * ((openRatio - 0.2F) / 0.8F) + 70.0F;
            scaleX = 65.0F - 7.0F * ((openRatio - 0.2F) / 0.8F);
        }

        // The Y shift is (1 - ratio) * 20: 18 at ratio 0.1, 8 at 0.6, 0 at 1.0, and negative above
        // 1.
        openRatio = 1.0F - openRatio;
        openRatio *= 20.0F;
        this.applyEyeTransform(sprite, face, scaleX, scaleY, openRatio);
    }

    /**
     * Parameter mapping: x scales X, z scales Y, and y is added to the Y translation; Z is always
     * scaled by 70.
     */
    private void applyEyeTransform(DiffuseModelRenderer sprite, FaceData face, float x, float z, float y) {
        Matrix.setIdentityM(sprite.getTransformMatrix(), 0);
        float[] matrix = sprite.getTransformMatrix();
        Matrix.scaleM(matrix, 0, x, z, 70.0F);
        Matrix.rotateM(matrix, 0, 0.0F, 0.0F, 1.0F, 0.0F);
        Matrix.rotateM(matrix, 0, 180.0F, 1.0F, 0.0F, 0.0F);
        // The translation column is edited after the scale and flip, so the -70 + y offset is not
        // multiplied by the scale.
        matrix[13] = matrix[13] - 70.0F + y;
        matrix[14] += 70.0F;
        Matrix.multiplyMM(sprite.getTransformMatrix(), 0, face.matrix, 0, sprite.getTransformMatrix().clone(), 0);
    }

    @Override
    public boolean hasFiles() {
        boolean ret = true;
        // Eye and smoke frames are checked in pairs by index, and the first missing file ends the
        // loop. The two textures are checked only when every frame exists.
        for (int i = 0; i < 12; ++i) {
            String eyeFrameFile = assetDir + "poop_eye_000" + (i < 10 ? "0" + i : i) + ".png";
            File file = new File(eyeFrameFile);
            if (!file.exists()) {
                ret = false;
                break;
            }

            String smokeFrameFile = assetDir + "smoke_000" + (i < 10 ? "0" + i : i) + ".png";
            file = new File(smokeFrameFile);
            if (!file.exists()) {
                ret = false;
                break;
            }
        }

        if (ret) {
            File textureFile = new File(assetDir + "poop_texture.png");
            if (!textureFile.exists()) {
                ret = false;
            }
        }

        if (ret) {
            File mouthFile = new File(assetDir + "poop_mouth_texture.png");
            if (!mouthFile.exists()) {
                ret = false;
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
