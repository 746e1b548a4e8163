/*
 * Attaches one textured long-nose model to the tracked face and rebuilds its transform from the
 * face matrix every frame. init creates the renderer and reset adds it to faceModels, so init must
 * run first; hasFiles and deleteFiles handle the single texture under the pinocchio folder.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.opengl.Matrix;

import com.torberio.liveemoji.R;

import java.io.File;

public class PinocchioEffect extends BaseEffect {
    private static final String assetDir = StoragePaths.getEffectsDir() + File.separator + "pinocchio" + File.separator;
    private DiffuseModelRenderer pinocchioSprite;

    @Override
    public void init(Context ctx, MediaConfig props) {
        super.init(ctx, props);
        this.pinocchioSprite = new DiffuseModelRenderer(ctx, props);
        this.pinocchioSprite.setResourceId(R.raw.pinocchio);
        this.pinocchioSprite.setFile(assetDir + "pinocchio.png");
        this.pinocchioSprite.setLight(0.0F, 1.0F, 1.0F, 0.5F);
    }

    @Override
    public void reset() {
        super.reset();
        this.faceModels.addChild(this.pinocchioSprite);
    }

    @Override
    public int getIconRes() {
        return R.mipmap.mask_effect_longnose;
    }

    @Override
    public int getTitleRes() {
        return R.string.general_effect_title;
    }

    @Override
    public int getTipRes() {
        // Returns 0 rather than a tip resource id.
        return 0;
    }

    @Override
    public String getDescription() {
        return "pinocchio";
    }

    @Override
    public void applyFace(FaceData face, float yaw, float roll, float pitch) {
        super.applyFace(face, yaw, roll, pitch);
        // Fixed placement: scale 12 and no Z rotation; 10 is subtracted from Y and 100 from Z.
        this.applyTransform(this.pinocchioSprite, face, 0.0F, 10.0F, 100.0F, 12.0F, 0.0F);
    }

    /**
     * Unlike the pig transforms, the offsets here are subtracted, and the scale and Z angle are
     * parameters. Writing straight into the translation column leaves the offsets unscaled.
     */
    private void applyTransform(DiffuseModelRenderer sprite, FaceData face, float x, float y, float z, float scale, float rotate) {
        Matrix.setIdentityM(sprite.getTransformMatrix(), 0);
        float[] matrix = sprite.getTransformMatrix();
        Matrix.scaleM(matrix, 0, scale, scale, scale);
        Matrix.rotateM(matrix, 0, 0.0F, 0.0F, 1.0F, 0.0F);
        Matrix.rotateM(matrix, 0, 180.0F, 1.0F, 0.0F, 0.0F);
        Matrix.rotateM(matrix, 0, rotate, 0.0F, 0.0F, 1.0F);
        matrix[13] -= y;
        matrix[14] -= z;
        matrix[12] -= x;
        // Cloning keeps the output array from overlapping multiplyMM's inputs, which that call
        // does not allow.
        Matrix.multiplyMM(sprite.getTransformMatrix(), 0, face.matrix, 0, sprite.getTransformMatrix().clone(), 0);
    }

    @Override
    public boolean hasFiles() {
        File file = new File(assetDir + "pinocchio.png");
        return file.exists();
    }

    @Override
    public void deleteFiles() {
        File dir = new File(assetDir);
        if (dir.exists()) {
            FileUtils.delete(dir);
        }

    }
}
