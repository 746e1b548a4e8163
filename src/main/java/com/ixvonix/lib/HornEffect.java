/*
 * Paints a textured face mesh and two horn stickers into the face overlay. The mesh maps an image
 * onto a 75-point landmark set, using fixed texture coordinates and a triangle index list. Both
 * horns use one image, with the right horn mirrored, and each frame they are placed on two
 * landmarks so they rise above them. Nothing is attached in init; reset adds the mesh first and
 * then both horns. hasFiles needs both images in the "horn" directory.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.torberio.liveemoji.R;

import java.io.File;

public class HornEffect extends BaseEffect {
    private static final String hornDir = StoragePaths.getResourceDir() + File.separator + "horn" + File.separator;

    private DecorationRenderer leftHorn, rightHorn;
    private Face2DRenderer landmarkMesh;

    private int segmentCount = 5;
    /**
     * Seventy-five (x, y) texture coordinates, each between 0 and 1, so pair k belongs to landmark
     * k of the 75-point set. meshIndices refers to points by these pair positions.
     */
    private final double[] landmarkCoords = new double[]{
            0.956581, 0.367071,
            0.962664, 0.465264,
            0.959404, 0.565769,
            0.927913, 0.661674,
            0.885050, 0.749449,
            0.826577, 0.834105,
            0.741387, 0.900448,
            0.654673, 0.944268,
            0.495480, 0.960099,
            0.408915, 0.953701,
            0.296972, 0.925442,
            0.192659, 0.862293,
            0.133407, 0.781736,
            0.092320, 0.697889,
            0.058841, 0.598539,
            0.038530, 0.500741,
            0.036000, 0.404821,
            0.887422, 0.325755,
            0.827192, 0.284337,
            0.751641, 0.270130,
            0.675155, 0.276122,
            0.583504, 0.311374,
            0.403517, 0.304278,
            0.292222, 0.278615,
            0.214130, 0.272039,
            0.141861, 0.292424,
            0.103456, 0.328122,
            0.495480, 0.311713,
            0.495480, 0.383434,
            0.495480, 0.453163,
            0.495480, 0.563361,
            0.612973, 0.584955,
            0.558018, 0.621535,
            0.495480, 0.627877,
            0.419340, 0.625204,
            0.363207, 0.592516,
            0.810367, 0.384634,
            0.756127, 0.352570,
            0.694658, 0.354617,
            0.636819, 0.393985,
            0.698579, 0.418662,
            0.765390, 0.418464,
            0.347086, 0.390292,
            0.293223, 0.353244,
            0.235871, 0.352977,
            0.185317, 0.381882,
            0.227495, 0.413933,
            0.288536, 0.415752,
            0.664026, 0.739187,
            0.617395, 0.719130,
            0.568999, 0.700315,
            0.495480, 0.710019,
            0.448482, 0.703598,
            0.387874, 0.722445,
            0.338464, 0.745476,
            0.401168, 0.774953,
            0.448009, 0.785802,
            0.495480, 0.785037,
            0.567130, 0.777869,
            0.611219, 0.762663,
            0.617126, 0.736054,
            0.560963, 0.728008,
            0.495480, 0.734478,
            0.459797, 0.733414,
            0.386530, 0.737829,
            0.454835, 0.739669,
            0.495480, 0.740294,
            0.564819, 0.736006,
            0.906817, 0.203261,
            0.864983, 0.135603,
            0.743219, 0.044030,
            0.241425, 0.047991,
            0.106262, 0.136237,
            0.069539, 0.190729,
            0.495480, 0.026294
    };

    /**
     * Each three consecutive values name the landmarks, and so the texture pairs above, that form
     * one triangle. Every value lies between 0 and 74, which matches the 75 coordinate pairs.
     */
    private final short[] meshIndices = new short[]{
            58,  67,  59,   60,  49,  48,   58,  59,   6,   34,  52,  35,
            44,  45,   25,  39,  40,  29,   37,  18,  36,   27,  42,  22,
            23,  44,   24,  41,  36,   1,   50,  62,  51,   56,  65,  66,
            57,  58,    7,  64,  53,  63,   28,  27,  39,   52,  34,  51,
            54,  14,   35,  29,  42,  28,   35,  15,  46,   37,  19,  18,
            36,   0,    1,  18,  17,  36,   37,  20,  19,   38,  20,  37,
            21,  20,   38,  21,  38,  39,   24,  44,  25,   30,  34,  35,
            21,  39,   27,  28,  42,  27,   39,  29,  28,   29,  30,  35,
            31,  30,   29,  30,  33,  34,   31,  29,  40,   36,  17,   0,
            41,  31,   40,  31,  32,  30,   31,  41,   1,   49,  31,  48,
            48,2,   3,  67,  60,   59,   4,  48,  3,   5,  48,   4,
            6,  59,   5,  59,  48,   5,   60,  48,  59,   7,  58,   6,
            61,  49,  60,  58,  66,  67,   31, 2,   48,  31,  50,  32,
            1, 2,   31,  61, 50,   49,   52,62,  63,  50,  31,  49,
            34, 33,  51,  51,62,  52,   32,50,  51, 50,  61,  62,
            63,53,  52,   54,55,11,   57,  8,    9,66,   58, 57, 8,
            57,7,56,   57,9,66,   57,56, 10, 56, 9, 55, 56,10,
            53,54, 35, 53, 35, 52, 12,54, 11, 55,10, 11, 65,56,
            55, 64, 55, 54, 65, 55, 64, 54, 53,64, 12, 13,54, 14,
            54, 13, 15, 35, 14,47, 35, 46,  33,32, 51,  30,32, 33,
            29, 35, 47, 15, 45,46, 22,  21, 27,43,  23,  22, 29,
            47, 42, 22, 42, 43,23, 43,  44, 45,16, 26, 15, 16,
            45, 25, 45, 26, 41,37,  36  , 40,37,41,  38, 37,
            40, 39,38,  40,47,43,   42, 46,43,47,  46,  44,43,
            45,44,46,   67,60,61,   66, 67,61,62,   66,   61,
            65, 66, 62, 63,65,62,  64, 65, 63, 26, 73, 25,
            73, 72, 25, 26,16,73,  25,72,24,   70, 69, 19,   19, 69,
            18,  69,68,18,   17,68,  0,  18,68,   17,   72,71,  24,
            20,70,  19, 70, 20,74,  20,  21, 74,  22,   74, 21,
            23,74,22,   24,  74,23, 71,74,24};

    /**
     * Corner buffers of four (x, y) points each, refilled on every applyFace call.
     */
    private float[] leftPoints = new float[8], rightPoints = new float[8];

    @Override
    public final void init(Context context, MediaConfig config) {
        super.init(context, config);

        leftHorn = new DecorationRenderer(context, config);
        // Both horns load the same file, so hasFiles checks it only once.
        leftHorn.setFile(hornDir + "horn.png");

        rightHorn = new DecorationRenderer(context, config);
        rightHorn.setFile(hornDir + "horn.png");
        // The right horn uses the same image and differs from the left only by setFlipX(true).
        rightHorn.setFlipX(true);

        // Built for the 75-point landmark set, the same count as the coordinate pairs loaded a few
        // lines below.
        landmarkMesh = new Face2DRenderer(context, LandmarkSet.LANDMARKS_75, config);
        landmarkMesh.setFlipW(true);
        landmarkMesh.loadTexCoords(landmarkCoords);
        landmarkMesh.loadIndices(meshIndices);
        landmarkMesh.setFile(hornDir + "imp_face.png");
        landmarkMesh.setAlpha(1.0f);
    }

    @Override
    public final int getIconRes() {
        return R.mipmap.mask_effect_horn;
    }

    @Override
    public final int getTitleRes() {
        return R.string.general_effect_title;
    }

    @Override
    public int getTipRes() {
        return 0;
    }
    @Override
    public String getDescription(){
        return "evil";
    }

    @Override
    public final void reset() {
        super.reset();
        // The mesh is added before the left and right horns.
        faceOverlay.addChild(landmarkMesh);
        faceOverlay.addChild(leftHorn);
        faceOverlay.addChild(rightHorn);
    }

    @Override
    public final void applyFace(FaceData face, float x, float y, float absObliquity) {
        float[] points = leftHorn.getLandmarkBuffer(face.index);
        int width = leftHorn.getTextureWidth();
        int height = leftHorn.getTextureHeight();

        // These two centres only set the horn size; the positions come from other landmarks below.
        PointF leftCenter = GeometryUtils.midpoint(points[135], points[136], points[126], points[127]);
        PointF rightCenter = GeometryUtils.midpoint(points[117], points[118], points[108], points[109]);
        float distance = GeometryUtils.distance(leftCenter, rightCenter);
        // Each horn is half as wide as the gap between the centres. With centres 160 apart and a
        // 100-pixel-wide image, scale is 0.8 and the horn is 80 wide.
        float scale = distance / 2.0f / width;

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // Centres the horn horizontally on landmark (207, 208) and raises it by its full scaled
        // height, so its bottom edge sits on that point and the horn extends upward.
        matrix.postTranslate(points[207] - scale * width / 2, points[208] - scale * height);
        matrix.mapPoints(leftPoints, new float[] {0, 0, width, 0, width, height, 0, height});

        // Clears the left placement so the right horn's scale and translation start fresh.
        matrix.reset();
        matrix.postScale(scale, scale);
        // Same placement as the left horn, anchored on landmark (216, 217).
        matrix.postTranslate(points[216] - scale * width / 2, points[217] - scale * height);
        matrix.mapPoints(rightPoints, new float[] {0, 0, width, 0, width, height, 0, height});

        // Only the left horn's transform is reset to identity here. The corners set next were
        // computed directly from the landmark buffer.
        android.opengl.Matrix.setIdentityM(leftHorn.getTransformMatrix(), 0);
        leftHorn.setVertexPositions(leftPoints);
        rightHorn.setVertexPositions(rightPoints);
    }

    @Override
    public boolean hasFiles() {
        // Needs both horn.png and imp_face.png; if either one is missing the result is false.
        return new File(hornDir + "horn.png").exists() && new File(hornDir + "imp_face.png").exists();
    }

    @Override
    public void deleteFiles() {
        // Removes both images together, so hasFiles reports false afterwards.
        File dir = new File(hornDir);
        if (dir.exists()) {
            FileUtils.delete(dir);
        }
    }
}
