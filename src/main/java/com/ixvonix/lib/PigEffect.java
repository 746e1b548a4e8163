/*
 * Puts a textured 3D pig mask on a tracked face from four diffuse model renderers: face, left ear,
 * right ear and nose. init creates them and reset adds them to faceModels, so init must run first.
 * applyFace rebuilds each transform from the face matrix every frame. The ears loop, and their
 * frame index drives a back-and-forth swing; when the lips open, the one-time nose sequence is
 * played, and its frame index drives a short nod.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.opengl.Matrix;

import com.torberio.liveemoji.R;

import java.io.File;

public class PigEffect extends BaseEffect {
    /**
     * Folder holding both textures; init, hasFiles and deleteFiles all build paths from it, so
     * their file names must stay in step.
     */
    private static final String assetDir = StoragePaths.getEffectsDir() + File.separator + "pig" + File.separator;
    private static final int earFrameCount = 24;
    private static final int noseFrameCount = 50;
    private DiffuseModelRenderer faceSprite;
    private DiffuseModelRenderer leftEarSprite;
    private DiffuseModelRenderer rightEarSprite;
    private DiffuseModelRenderer noseSprite;

    @Override
    public int getIconRes() {
        return R.mipmap.mask_effect_pig;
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
        return "pig";
    }

    @Override
    public void init(Context ctx, MediaConfig props) {
        super.init(ctx, props);
        this.faceSprite = new DiffuseModelRenderer(ctx, props);
        this.faceSprite.setResourceId(R.raw.pig_face);
        this.faceSprite.setLight(0.0F, 1.0F, 1.0F, 0.5F);
        this.faceSprite.setFile(assetDir + "pig_face.png");
        this.leftEarSprite = new DiffuseModelRenderer(ctx, props);
        this.leftEarSprite.setResourceId(R.raw.pig_left_ear);
        // Both ears and the nose read the same texture file; only the face has its own.
        this.leftEarSprite.setFile(assetDir + "pig_earandmouth.png", 24, 41, FrameSequence.PlayMode.LOOP);
        this.leftEarSprite.setLight(0.0F, 1.0F, 1.0F, 0.5F);
        this.rightEarSprite = new DiffuseModelRenderer(ctx, props);
        this.rightEarSprite.setResourceId(R.raw.pig_right_ear);
        this.rightEarSprite.setFile(assetDir + "pig_earandmouth.png", 24, 41, FrameSequence.PlayMode.LOOP);
        this.rightEarSprite.setLight(0.0F, 1.0F, 1.0F, 0.5F);
        this.noseSprite = new DiffuseModelRenderer(ctx, props);
        this.noseSprite.setResourceId(R.raw.pig_nose);
        this.noseSprite.setFile(assetDir + "pig_earandmouth.png", 50, 40, FrameSequence.PlayMode.ONE_TIME);
        this.noseSprite.setLight(0.0F, 1.0F, 1.0F, 0.5F);
    }

    @Override
    public void reset() {
        super.reset();
        this.faceModels.addChild(this.faceSprite);
        this.faceModels.addChild(this.leftEarSprite);
        this.faceModels.addChild(this.rightEarSprite);
        this.faceModels.addChild(this.noseSprite);
    }

    @Override
    public void applyFace(FaceData face, float yaw, float roll, float pitch) {
        super.applyFace(face, yaw, roll, pitch);
        this.transformFace(this.faceSprite, face);
        // Ears swing forth and back over the 24-frame loop
        int index;
        // Trace: frames 0 to 11 pass through unchanged, and 12 to 23 map to 12 down to 1, so frame
        // 12 is the peak, giving 12 * 1.3 = 15.6 degrees.
        if (this.leftEarSprite.getCurrentIndex() >= 12) {
            index = 24 - this.leftEarSprite.getCurrentIndex();
        } else {
            index = this.leftEarSprite.getCurrentIndex();
        }

        // Opposite signs mirror the ears: at index 5 the left ear turns -6.5 degrees about a pivot
        // at x = -2.5, and the right ear turns +6.5 degrees about x = +2.5.
        this.transformEar(this.leftEarSprite, face, -index * 1.3F, 2.5F);
        this.transformEar(this.rightEarSprite, face, index * 1.3F, -2.5F);
        if (FaceStateDetector.isLipOpen(this.noseSprite.getLandmarkBuffer(face.index))) {
            this.noseSprite.play(false);
        }

        // Nose nods twice during the first 24 frames, then stays level
        index = this.noseSprite.getCurrentIndex();
        if (index >= 24) {
            this.transformNose(this.noseSprite, face, 0.0F);
        } else {
            // Trace: index 17 becomes 5 and stays 5 (tilt -5); index 9 becomes 3 (tilt -3); index
            // 6 stays 6, the deepest tilt of -6.
            if (index >= 12) {
                index -= 12;
            }

            if (index >= 6) {
                index = 12 - index;
            }

            this.transformNose(this.noseSprite, face, -index);
        }

    }

    /**
     * Scales by 18 and flips 180 degrees about X, which negates Y and Z. The offset is then
     * written straight into the translation column, so the -40 on Y and +70 on Z are not
     * multiplied by the scale.
     */
    private void transformFace(DiffuseModelRenderer sprite, FaceData face) {
        Matrix.setIdentityM(sprite.getTransformMatrix(), 0);
        float[] matrix = sprite.getTransformMatrix();
        Matrix.scaleM(matrix, 0, 18.0F, 18.0F, 18.0F);
        Matrix.rotateM(matrix, 0, 0.0F, 0.0F, 1.0F, 0.0F);
        Matrix.rotateM(matrix, 0, 180.0F, 1.0F, 0.0F, 0.0F);
        matrix[13] -= 40.0F;
        matrix[14] += 70.0F;
        // The result is face.matrix times the local matrix. The clone is needed because
        // android.opengl.Matrix.multiplyMM is undefined when the result overlaps an input.
        Matrix.multiplyMM(sprite.getTransformMatrix(), 0, face.matrix, 0, sprite.getTransformMatrix().clone(), 0);
    }

    private void transformEar(DiffuseModelRenderer sprite, FaceData face, float rotate, float translate) {
        Matrix.setIdentityM(sprite.getTransformMatrix(), 0);
        float[] matrix = sprite.getTransformMatrix();
        Matrix.scaleM(matrix, 0, 18.0F, 18.0F, 18.0F);
        Matrix.rotateM(matrix, 0, 0.0F, 0.0F, 1.0F, 0.0F);
        Matrix.rotateM(matrix, 0, 180.0F, 1.0F, 0.0F, 0.0F);
        matrix[13] -= 40.0F;
        matrix[14] += 70.0F;
        // Rotate around the ear's pivot point
        Matrix.translateM(matrix, 0, -translate, 7.5F, 0.0F);
        Matrix.rotateM(matrix, 0, rotate, 0.0F, 0.0F, 1.0F);
        Matrix.translateM(matrix, 0, translate, -7.5F, 0.0F);
        Matrix.multiplyMM(sprite.getTransformMatrix(), 0, face.matrix, 0, sprite.getTransformMatrix().clone(), 0);
    }

    private void transformNose(DiffuseModelRenderer sprite, FaceData face, float rotate) {
        Matrix.setIdentityM(sprite.getTransformMatrix(), 0);
        float[] matrix = sprite.getTransformMatrix();
        Matrix.scaleM(matrix, 0, 18.0F, 18.0F, 18.0F);
        Matrix.rotateM(matrix, 0, 0.0F, 0.0F, 1.0F, 0.0F);
        Matrix.rotateM(matrix, 0, 180.0F, 1.0F, 0.0F, 0.0F);
        matrix[13] -= 40.0F;
        matrix[14] += 70.0F;
        // The nod is a rotation about X, applied after the base offset, inside the scaled model
        // space.
        Matrix.rotateM(matrix, 0, rotate, 1.0F, 0.0F, 0.0F);
        Matrix.multiplyMM(sprite.getTransformMatrix(), 0, face.matrix, 0, sprite.getTransformMatrix().clone(), 0);
    }

    @Override
    public boolean hasFiles() {
        // The second texture is checked only when the face texture exists; both must be present.
        boolean ready = false;
        File file = new File(assetDir + "pig_face.png");
        if (file.exists()) {
            file = new File(assetDir + "pig_earandmouth.png");
            if (file.exists()) {
                ready = true;
            }
        }

        return ready;
    }

    @Override
    public void deleteFiles() {
        // Removes the whole effect folder. hasFiles then returns false until the files
        // exist again.
        File dir = new File(assetDir);
        if (dir.exists()) {
            FileUtils.delete(dir);
        }

    }
}
