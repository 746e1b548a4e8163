/*
 * Draws a drooling face from files in one storage directory: a textured mesh over 75 face
 * landmarks plays 11 mouth frames, and one 4-frame sprite is centred on each eye. init builds the
 * three renderers and adds them to faceOverlay, so it must run before applyFace. Each time
 * applyFace runs, it reads the face's landmark buffer, finds both eye centres and rewrites the two
 * eye quads. hasFiles and deleteFiles use only the static directory path, so they work on an
 * instance that was never initialised. The mesh's texture coordinates and index array are fixed
 * arrays held by each instance.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DroolingEffect extends BaseEffect {
    /**
     * deleteFiles() deletes this whole directory, and hasFiles() returns false as soon as any frame
     * file is gone.
     */
    private static final String assetDir = StoragePaths.getBaseDir() + File.separator +
            "droolingface" + File.separator;
    /**
     * Frame names add a two-digit number and ".png" to this prefix, so eye frame 2 is assetDir
     * plus droolingeye_00002.png.
     */
    private static final String eyeFramePrefix = "droolingeye_000";
    /**
     * Mouth frames use the same scheme; frame 10 already has two digits and gives
     * drooling_00010.png.
     */
    private static final String mouthFramePrefix = "drooling_000";

    /**
     * Both eye sprites get the same list of frame paths; only their vertex quads differ.
     */
    private DecorationRenderer leftEyeSprite;
    private DecorationRenderer rightEyeSprite;
    /**
     * Mesh renderer over the 75-landmark set that carries the mouth animation.
     */
    private Face2DRenderer landmarkSprite;
    /**
     * Reused on every frame: four corners as x, y pairs, filled in place by Matrix.mapPoints in
     * applyFace.
     */
    private float[] leftEyeQuad = new float[8];
    private float[] rightEyeQuad = new float[8];

    /**
     * 150 values read as 75 texture-coordinate pairs, one per mesh vertex, all between 0 and 1.
     */
    private final double[] landmarkCoords = new double[]{0.972435, 0.361597, 0.983396, 0.465264,
            0.964282, 0.565769, 0.943767, 0.660762, 0.898465, 0.752186, 0.833894, 0.835017,
            0.749924, 0.905922, 0.659551, 0.953391, 0.501577, 0.972871, 0.413793, 0.963736,
            0.296972, 0.925442, 0.192659, 0.862293, 0.118773, 0.784473, 0.080125, 0.699714,
            0.039329, 0.599451, 0.021457, 0.500741, 0.020146, 0.399347, 0.904495, 0.319369,
            0.851582, 0.271566, 0.758958, 0.252797, 0.673935, 0.259702, 0.588383, 0.275796,
            0.382786, 0.275086, 0.293442, 0.258545, 0.210472, 0.262917, 0.123568, 0.289688,
            0.091261, 0.342718, 0.491821, 0.39564, 0.495479, 0.433608, 0.496699, 0.496951,
            0.497918, 0.561536, 0.606875, 0.590429, 0.565335, 0.624272, 0.501577, 0.626052,
            0.430316, 0.627941, 0.387597, 0.593428, 0.82866, 0.384634, 0.759786, 0.361693,
            0.690999, 0.358266, 0.636819, 0.390336, 0.698579, 0.421399, 0.761732, 0.421201,
            0.371476, 0.395766, 0.302979, 0.362367, 0.234651, 0.366661, 0.173122, 0.383707,
            0.229933, 0.421231, 0.308048, 0.419401, 0.675002, 0.738275, 0.606419, 0.714569,
            0.558024, 0.702139, 0.501577, 0.711844, 0.447262, 0.705422, 0.386654, 0.718796,
            0.327488, 0.741827, 0.386534, 0.775865, 0.438253, 0.784889, 0.501577, 0.79051,
            0.569569, 0.784254, 0.620975, 0.776346, 0.613467, 0.736054, 0.564621, 0.727096,
            0.501577, 0.732654, 0.445163, 0.727941, 0.379213, 0.736917, 0.44264, 0.73602,
            0.501577, 0.742118, 0.563599, 0.73783, 0.934866, 0.192314, 0.871081, 0.111885,
            0.757853, 0.061363, 0.208498, 0.070797, 0.106262, 0.12529, 0.04149, 0.179782,
            0.501577, 0.033592};

    /**
     * Index values run from 0 to 74, so each one refers to one of the 75 coordinate pairs above.
     */
    private final short[] landmarkIndices = new short[]{58, 67, 59, 60, 49, 48, 58, 59, 6, 34,
            52, 35, 44, 45, 25, 39, 40, 29, 37, 18, 36, 27, 42, 22, 23, 44, 24, 41, 36, 1, 50,
            62, 51, 56, 65, 66, 57, 58, 7, 64, 53, 63, 28, 27, 39, 52, 34, 51, 54, 14, 35, 29,
            42, 28, 35, 15, 46, 37, 19, 18, 36, 0, 1, 18, 17, 36, 37, 20, 19, 38, 20, 37, 21,
            20, 38, 21, 38, 39, 24, 44, 25, 30, 34, 35, 21, 39, 27, 28, 42, 27, 39, 29, 28,
            29, 30, 35, 31, 30, 29, 30, 33, 34, 31, 29, 40, 36, 17, 0, 41, 31, 40, 31, 32, 30,
            31, 41, 1, 49, 31, 48, 48, 2, 3, 67, 60, 59, 4, 48, 3, 5, 48, 4, 6, 59, 5, 59,
            48, 5, 60, 48, 59, 7, 58, 6, 61, 49, 60, 58, 66, 67, 31, 2, 48, 31, 50, 32, 1, 2,
            31, 61, 50, 49, 52, 62, 63, 50, 31, 49, 34, 33, 51, 51, 62, 52, 32, 50, 51, 50,
            61, 62, 63, 53, 52, 54, 55, 11, 57, 8, 9, 66, 58, 57, 8, 57, 7, 56, 57, 9, 66, 57,
            56, 10, 56, 9, 55, 56, 10, 53, 54, 35, 53, 35, 52, 12, 54, 11, 55, 10, 11, 65, 56,
            55, 64, 55, 54, 65, 55, 64, 54, 53, 64, 12, 13, 54, 14, 54, 13, 15, 35, 14, 47, 35,
            46, 33, 32, 51, 30, 32, 33, 29, 35, 47, 15, 45, 46, 22, 21, 27, 43, 23, 22, 29, 47,
            42, 22, 42, 43, 23, 43, 44, 45, 16, 26, 15, 16, 45, 25, 45, 26, 41, 37, 36, 40,
            37, 41, 38, 37, 40, 39, 38, 40, 47, 43, 42, 46, 43, 47, 46, 44, 43, 45, 44, 46, 67,
            60, 61, 66, 67, 61, 62, 66, 61, 65, 66, 62, 63, 65, 62, 64, 65, 63, 26, 73, 25, 73,
            72, 25, 26, 16, 73, 25, 72, 24, 70, 69, 19, 19, 69, 18, 69, 68, 18, 17, 68, 0, 18, 68,
            17, 72, 71, 24, 20, 70, 19, 70, 20, 74, 20, 21, 74, 22, 74, 21, 23, 74, 22, 24, 74, 23,
            71, 74, 24};

    @Override
    public int getTipRes() {
        // 0 is never a valid Android resource id, so this effect names no tip string.
        return 0;
    }

    @Override
    public int getIconRes() {
        return R.mipmap.mask_effect_drooling;
    }

    @Override
    public int getTitleRes() {
        return R.string.general_effect_title;
    }

    @Override
    public String getDescription() {
        return "drooling";
    }

    @Override
    public final void init(Context context, MediaConfig config) {
        super.init(context, config);
        leftEyeSprite = new DecorationRenderer(context, config);
        rightEyeSprite = new DecorationRenderer(context, config);
        List<String> eyeFramePaths = new ArrayList<>();
        // Four eye frames, 00 to 03; this count must match the one checked in hasFiles().
        for (int i = 0; i < 4; i++) {
            String path = assetDir + eyeFramePrefix + (i < 10 ? "0" + i : i) + ".png";
            eyeFramePaths.add(path);
        }
        // Both eye sprites get the same frames and the same timing value.
        leftEyeSprite.setFiles(eyeFramePaths, 83);
        rightEyeSprite.setFiles(eyeFramePaths, 83);

        // The mesh is bound to the 75-landmark set, which matches the 75 coordinate pairs loaded
        // below.
        landmarkSprite = new Face2DRenderer(context, LandmarkSet.LANDMARKS_75, config);
        landmarkSprite.setFlipW(true);
        landmarkSprite.loadTexCoords(landmarkCoords);
        landmarkSprite.loadIndices(landmarkIndices);
        landmarkSprite.setAlpha(1.0f);
        List<String> paths = new ArrayList<>();
        // Eleven mouth frames, 00 to 10; hasFiles() checks the same eleven.
        for (int i = 0; i < 11; i++) {
            String path = assetDir + mouthFramePrefix + (i < 10 ? "0" + i : i) + ".png";
            paths.add(path);
        }
        landmarkSprite.setFiles(paths, 83);

        // All three renderers go into faceOverlay, with the mesh added before the eye sprites.
        faceOverlay.addChild(landmarkSprite);
        faceOverlay.addChild(leftEyeSprite);
        faceOverlay.addChild(rightEyeSprite);
    }

    @Override
    public final void reset() {
        // Nothing of its own to clear, because applyFace rewrites both eye quads in full on every
        // call.
        super.reset();
    }

    @Override
    public void applyFace(FaceData face, float previewWidth, float
            previewHeight, float rotation) {
        super.applyFace(face, previewWidth, previewHeight, rotation);

        // Both eyes are read from the left sprite's buffer for this face index, with the offsets
        // taken as x, y pairs.
        float[] landmarks = leftEyeSprite.getLandmarkBuffer(face.index);
        int eyeWidth = leftEyeSprite.getTextureWidth();
        int eyeHeight = leftEyeSprite.getTextureHeight();
        // Eye centres are midpoints of two landmark points each
        PointF leftEye = GeometryUtils.midpoint(landmarks[135], landmarks[136],
                landmarks[126], landmarks[127]);
        PointF rightEye = GeometryUtils.midpoint(landmarks[117], landmarks[118],
                landmarks[108], landmarks[109]);

        // The distance between the two eye centres sets the size of each eye sprite.
        float eyeDistance = GeometryUtils.distance(leftEye, rightEye);

        Matrix matrix = new Matrix();
        // Each sprite is scaled so that its width equals eyeDistance: with eyeDistance 120 and a
        // texture 240 wide, the ratio is 0.5 and the quad is 120 wide.
        float scaleRatio = eyeDistance * 1.0f / eyeWidth;
        matrix.postScale(scaleRatio, scaleRatio);
        // Subtracting half the scaled size centres the quad on the eye: with ratio 0.5 and a 240
        // by 160 texture, the top-left corner lands at leftEye minus (60, 40).
        matrix.postTranslate(leftEye.x - eyeWidth * scaleRatio / 2, leftEye.y - eyeHeight *
                scaleRatio / 2);
        // Corners in the order top-left, top-right, bottom-right, bottom-left, written as 8 floats
        // into leftEyeQuad.
        matrix.mapPoints(leftEyeQuad, new float[]{0, 0, eyeWidth, 0, eyeWidth, eyeHeight, 0,
                eyeHeight});

        // postScale and postTranslate build on whatever the matrix already holds, so without this
        // reset the right quad would also carry the left eye's translation and a squared scale.
        matrix.reset();
        matrix.postScale(scaleRatio, scaleRatio);
        matrix.postTranslate(rightEye.x - eyeWidth * scaleRatio / 2, rightEye.y - eyeHeight *
                scaleRatio / 2);
        matrix.mapPoints(rightEyeQuad, new float[]{0, 0, eyeWidth, 0, eyeWidth, eyeHeight, 0,
                eyeHeight});

        // Hands the new corners to each sprite; the same two arrays are refilled on the next call.
        leftEyeSprite.setVertexPositions(leftEyeQuad);
        rightEyeSprite.setVertexPositions(rightEyeQuad);
    }

    @Override
    public boolean hasFiles() {
        // Checks all 4 eye frames, then the 11 mouth frames, and returns false at the first
        // missing file.
        for (int i = 0; i < 4; i++) {
            String path = assetDir + eyeFramePrefix + (i < 10 ? "0" + i : i) + ".png";
            if (!new File(path).exists()) {
                return false;
            }
        }
        for (int i = 0; i < 11; i++) {
            String path = assetDir + mouthFramePrefix + (i < 10 ? "0" + i : i) + ".png";
            if (!new File(path).exists()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void deleteFiles() {
        // The existence check skips the delete when the pack was never unpacked or has already
        // been removed.
        File dir = new File(assetDir);
        if (dir.exists()) {
            FileUtils.delete(dir);
        }
    }
}
