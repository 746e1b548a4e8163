/*
 * Shows a 24-frame one-shot animation twice, one copy on each side of the face, placed in 3D
 * through the face's pose matrix instead of 2D quads. init gives both renderers the same frame
 * list, leaves them stopped, flips the right one horizontally and adds both to faceModels. Each
 * applyFace call runs the base class, plays both sprites while the lips are open, and then
 * rebuilds each renderer's transform with transformSprite using mirrored x offsets. hasFiles and
 * deleteFiles cover the thumbs_up folder that init reads.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.opengl.Matrix;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ThumbsUpEffect extends BaseEffect {
    private static final String folder = StoragePaths.getBasePath() + File.separator + "thumbs_up" + File.separator;
    private static final String framePrefix = "thumbsup_000";
    private DecorationRenderer leftSprite;
    private DecorationRenderer rightSprite;

    @Override
    public int getIconRes() {
        return R.mipmap.mask_effect_thumbsup;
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
        return "thumbsup";
    }

    @Override
    public final void init(Context mContext, MediaConfig mConfig) {
        super.init(mContext, mConfig);
        leftSprite = new DecorationRenderer(mContext, mConfig);
        rightSprite = new DecorationRenderer(mContext, mConfig);

        int frameCount = 24;
        List<String> names = new ArrayList<>();
        // frame numbers below 10 are padded with a leading zero
        int zero = 0;
        for (int index = 0; index < frameCount; index++) {
            String fileName;
            if (index < 10) {
                fileName = folder + framePrefix + zero + index + ".png";
                names.add(fileName);
            } else {
                fileName = folder + framePrefix + index + ".png";
                names.add(fileName);
            }

        }
        // The names run from thumbsup_00000.png to thumbsup_00023.png, in one-time mode.
        leftSprite.setFiles(names, 83, FrameSequence.PlayMode.ONE_TIME);
        rightSprite.setFiles(names, 83, FrameSequence.PlayMode.ONE_TIME);
        // Only the right sprite gets setFlipX(true). Both share the same frame list.
        rightSprite.setFlipX(true);
        leftSprite.setStarted(false);
        rightSprite.setStarted(false);
        // These renderers go to faceModels and are placed by transform matrices, not by 2D vertex
        // positions.
        faceModels.addChild(leftSprite);
        faceModels.addChild(rightSprite);
    }

    @Override
    public final void reset() {
        super.reset();
    }

    @Override
    public void applyFace(FaceData faceData, float x, float y, float z) {
        super.applyFace(faceData, x, y, z);
        // There is no latch here, so play(false) is called on both renderers on every frame the
        // lips are seen open.
        if (FaceStateDetector.isLipOpen(leftSprite.getLandmarkBuffer(faceData.index))) {
            leftSprite.play(false);
            rightSprite.play(false);
        }
        // The x offsets are mirror images, -170 and 170, which puts the two sprites on opposite
        // sides of the face.
        transformSprite(leftSprite, faceData, -170, 130, 30, 0.5f);
        transformSprite(rightSprite, faceData, 170, 130, 30, 0.5f);
    }

    private void transformSprite(BaseFilterProgram sprite, FaceData faceData, float offsetX, float offsetY, float offsetZ, float scale) {
        Matrix.setIdentityM(sprite.getTransformMatrix(), 0);
        float[] transform = sprite.getTransformMatrix();
        // The calls post-multiply, so vertices are translated first, then rotated, then scaled.
        // The two 180-degree turns combine into diag(-1, 1, -1). An offset of (-170, 130, 30) at
        // scale 0.5 therefore becomes (85, 65, -15) before the face matrix is applied.
        Matrix.scaleM(transform, 0, scale, scale, scale);
        Matrix.rotateM(transform, 0, 0, 0, 1, 0);
        Matrix.rotateM(transform, 0, 180, 1, 0, 0);
        Matrix.rotateM(transform, 0, 180, 0, 0, 1);
        Matrix.translateM(transform, 0, offsetX, offsetY, offsetZ);
        // The result is faceData.matrix times the local transform. A clone is passed because
        // Android's multiplyMM is undefined when the result array overlaps an input.
        Matrix.multiplyMM(transform, 0, faceData.matrix, 0, transform.clone(), 0);

    }

    @Override
    public boolean hasFiles() {
        int frameCount = 24;
        boolean r = true;
        int zero = 0;
        for (int index = 0; index < frameCount; index++) {
            String fileName;
            if (index < 10) {
                fileName = folder + framePrefix + zero + index + ".png";
            } else {
                fileName = folder + framePrefix + index + ".png";
            }
            File file = new File(fileName);
            // Returns false at the first missing frame; otherwise r stays true.
            if (!file.exists()) {
                return false;
            }
        }
        return r;
    }

    @Override
    public void deleteFiles() {
        File fold = new File(folder);
        if (fold.exists()) {
            FileUtils.delete(fold);
        }
    }
}
