/*
 * Shows two mirrored looping sequences fixed to the 3D face and two mirrored heart sequences drawn
 * on the 2D overlay. init loads the 6 shy frames into one left/right pair and the 12 heart frames
 * into another, flips one layer of each pair, and attaches the shy pair to faceModels and the
 * heart pair to faceOverlay. On each frame applyFace places the shy pair through data.matrix and
 * builds screen quads for the hearts from the landmark buffer. hasFiles and deleteFiles cover the
 * same frame files that init loads.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.graphics.Matrix;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShyEffect extends BaseEffect {
    private static final String effectDir = StoragePaths.getBasePath() + File.separator + "shy" + File.separator;
    private static final String shyPrefix = "shy_000";
    private static final String heartPrefix = "heart_000";
    private DecorationRenderer shyLeftLayer;
    private DecorationRenderer shyRightLayer;
    private DecorationRenderer heartLeftLayer;
    private DecorationRenderer heartRightLayer;

    @Override
    public int getIconRes() {
        return R.mipmap.mask_effect_shy;
    }

    @Override
    public int getTitleRes() {
        return R.string.general_effect_title;
    }

    @Override
    public int getTipRes() {
        return 0;
    }

    @Override
    public String getDescription() {
        return "shy";
    }

    @Override
    public final void init(Context context, MediaConfig config) {
        super.init(context, config);

        shyLeftLayer = new DecorationRenderer(context, config);
        shyRightLayer = new DecorationRenderer(context, config);
        heartLeftLayer = new DecorationRenderer(context, config);
        heartRightLayer = new DecorationRenderer(context, config);

        // Both layers of a pair share one list, so they always load identical frames.
        List<String> shyFiles = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            shyFiles.add(effectDir + shyPrefix + (i < 10 ? "0" + i : i) + ".png");
        }
        shyLeftLayer.setFiles(shyFiles, 166);
        shyRightLayer.setFiles(shyFiles, 166);

        List<String> heartFiles = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            heartFiles.add(effectDir + heartPrefix + (i < 10 ? "0" + i : i) + ".png");
        }
        heartLeftLayer.setFiles(heartFiles, 83);
        heartRightLayer.setFiles(heartFiles, 83);

        // In each left/right pair, only one layer gets setFlipX(true).
        shyRightLayer.setFlipX(true);
        heartLeftLayer.setFlipX(true);

        faceModels.addChild(shyLeftLayer);
        faceModels.addChild(shyRightLayer);

        faceOverlay.addChild(heartLeftLayer);
        faceOverlay.addChild(heartRightLayer);
    }

    @Override
    public final void reset() {
        super.reset();
    }

    private float[] leftHeartPoints = new float[8];
    private float[] rightHeartPoints = new float[8];

    @Override
    public void applyFace(FaceData data, float pitch, float yaw, float roll) {
        super.applyFace(data, pitch, yaw, roll);

        float[] shyPoints = shyLeftLayer.getLandmarkBuffer(data.index);

        Matrix matrix = null;
        int imgWidth = 0;
        int imgHeight = 0;
        // The shy pair differs only in the sign of tx, which puts the two layers at mirrored
        // offsets of 80 on either side of the face.
        placeLayer(shyLeftLayer, data, -80f, -20f, 30f, 0.4f);
        placeLayer(shyRightLayer, data, 80f, -20f, 30f, 0.4f);

        matrix = new Matrix();
        // Both hearts are sized from heartLeftLayer's texture; this holds for the right heart too
        // because both load the same frame list.
        imgWidth = heartLeftLayer.getTextureWidth();
        imgHeight = heartLeftLayer.getTextureHeight();
        // Each heart is 1.5 times the face size wide. For example, a face size of 200 and a
        // 300-px-wide frame give a scale of 1.0, so the quad is 300 px wide.
        float scale = 1.5f * FaceStateDetector.getFaceSize(shyPoints) / imgWidth;

        matrix.postScale(scale, scale);
        float targetX, targetY;
        // Left heart: its left edge sits at landmark 18's x and its bottom edge at landmark 18's
        // y, so it extends right of and above that point.
        targetX = shyPoints[18 * 2];
        targetY = shyPoints[18 * 2 + 1] - scale * imgHeight;
        matrix.postTranslate(targetX, targetY);

        float[] srcPoints = {
                0, 0,
                imgWidth, 0,
                imgWidth, imgHeight,
                0, imgHeight
        };

        matrix.mapPoints(leftHeartPoints, srcPoints);

        // Clears the left heart's scale and shift so the right heart's transform starts from
        // identity.
        matrix.reset();
        matrix.postScale(scale, scale);
        // Right heart: subtracting the scaled width puts its right edge at landmark 6, mirroring
        // the left heart about the face.
        targetX = shyPoints[6 * 2] - scale * imgWidth;
        targetY = shyPoints[6 * 2 + 1] - scale * imgHeight;
        matrix.postTranslate(targetX, targetY);

        matrix.mapPoints(rightHeartPoints, srcPoints);

        heartLeftLayer.setVertexPositions(leftHeartPoints);
        heartRightLayer.setVertexPositions(rightHeartPoints);
    }

    /**
     * Starts from identity, then each step multiplies on the right, so a vertex is first
     * translated by (tx, ty, tz), then turned 180° about z and about x, then scaled, and finally
     * mapped by data.matrix. The clone is needed because multiplyMM gives undefined results when
     * the output array overlaps an input.
     */
    private void placeLayer(BaseFilterProgram program, FaceData data, float tx, float ty, float tz, float scale) {
        android.opengl.Matrix.setIdentityM(program.getTransformMatrix(), 0);
        float[] transformMatrix = program.getTransformMatrix();

        android.opengl.Matrix.scaleM(transformMatrix, 0, scale, scale, scale);
        android.opengl.Matrix.rotateM(transformMatrix, 0, 0, 0, 1, 0);
        android.opengl.Matrix.rotateM(transformMatrix, 0, 180, 1, 0, 0);
        android.opengl.Matrix.rotateM(transformMatrix, 0, 180, 0, 0, 1);
        android.opengl.Matrix.translateM(transformMatrix, 0, tx, ty, tz);
        android.opengl.Matrix.multiplyMM(transformMatrix, 0, data.matrix, 0, transformMatrix.clone(), 0);
    }

    /**
     * Checks the 6 shy frames first, then the 12 heart frames, and returns false at the first
     * missing one.
     */
    @Override
    public boolean hasFiles() {
        File file;
        for (int i = 0; i < 6; i++) {
            file = new File(effectDir + shyPrefix + (i < 10 ? "0" + i : i) + ".png");
            if (!file.exists()) {
                return false;
            }
        }

        for (int i = 0; i < 12; i++) {
            file = new File(effectDir + heartPrefix + (i < 10 ? "0" + i : i) + ".png");
            if (!file.exists()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void deleteFiles() {
        File dir = new File(effectDir);
        if (dir.exists()) {
            FileUtils.delete(dir);
        }
    }
}
