/*
 * Animates a face with three sprite layers and a textured 2D mesh. The sprites are two copies of a
 * 12-frame eye animation and a 12-frame mouth animation, and the mesh draws a single image over a
 * 75-point face mesh. init creates the layers, loads paths from one storage directory, adds the
 * sprites to faceModels and adds the mesh to faceUnderlay. Each applyFace call runs the base class
 * first, then applyTransform rebuilds each sprite's model matrix from a fixed offset and
 * faceData.matrix. hasFiles and deleteFiles check and remove that same directory.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.opengl.Matrix;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DisgorgeEffect extends BaseEffect {

    private Face2DRenderer faceMesh;

    private DecorationRenderer leftEyeLayer;
    private DecorationRenderer rightEyeLayer;
    private DecorationRenderer mouthLayer;

    private final static String framesDir = StoragePaths.getBaseDir() + File.separator + "disgorge" + File.separator;

    private final static String eyesPrefix = "eyes_000";
    private final static String disgorgePrefix = "disgorge_000";
    
    @Override
    public int getTipRes() {
        return R.string.mask_tips_open_mouth;
    }

    @Override
    public final void init(Context context, MediaConfig mediaConfig) {
        super.init(context, mediaConfig);
        
        leftEyeLayer = new DecorationRenderer(context, mediaConfig);
        rightEyeLayer = new DecorationRenderer(context, mediaConfig);
        
        List<String> files = new ArrayList<>();
        // Indices are zero-padded to two digits, so i = 7 gives eyes_00007.png and i = 10 gives
        // eyes_00010.png.
        for (int i = 0; i < 12; i++) {
            files.add(framesDir + eyesPrefix + (i < 10 ? "0" + i: i) + ".png");
        }

        // Both eyes use the same frames; only the right eye layer is mirrored with setFlipX, so
        // the two sprites face opposite ways.
        leftEyeLayer.setFiles(files, 83);
        rightEyeLayer.setFiles(files, 83);
        rightEyeLayer.setFlipX(true);
        
        mouthLayer = new DecorationRenderer(context, mediaConfig);
        List<String> mouthFiles = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            mouthFiles.add(framesDir + disgorgePrefix + (i < 10 ? "0" + i: i) + ".png");
        }

        mouthLayer.setFiles(mouthFiles, 83);
        mouthLayer.setFlipX(true);
        // The mouth layer gets the OPEN face check, which matches the open-mouth tip that
        // getTipRes returns.
        mouthLayer.setFaceCheck(BaseFilterProgram.FaceCheck.OPEN);
        
        // The mesh uses the 75-point landmark set, matching the 75 texture-coordinate pairs below
        // and the index range of triangles.
        faceMesh = new Face2DRenderer(context, LandmarkSet.LANDMARKS_75, mediaConfig);

        faceMesh.setFile(framesDir + "disgorge.png");
        // triangles and texCoords are already filled here, because instance field initializers run
        // during construction, before init can be called.
        faceMesh.loadIndices(triangles);
        faceMesh.loadTexCoords(texCoords);
        
        faceModels.addChild(mouthLayer);
        faceModels.addChild(leftEyeLayer);
        faceModels.addChild(rightEyeLayer);

        faceUnderlay.addChild(faceMesh);
    }

    @Override
    public int getIconRes() {
        return R.mipmap.mask_effect_disgorge;
    }

    @Override
    public final void reset() {
        super.reset();
    }

    @Override
    public void applyFace(FaceData faceData, float eyeMin, float eyeMax, float mouthRatio) {
        super.applyFace(faceData, eyeMin, eyeMax, mouthRatio);

        // The two eye offsets differ only in the sign of x. Traced through applyTransform, the
        // left eye (-70, -100, 30) becomes (28, -40, -12) and the right eye becomes (-28, -40,
        // -12) before faceData.matrix, so the sprites sit symmetrically in x.
        applyTransform(leftEyeLayer, faceData, -70, -100, 30, 0.4f);
        applyTransform(rightEyeLayer, faceData, 70, -100, 30, 0.4f);
        applyTransform(mouthLayer, faceData, 0, 265, 30, 0.25f);
    }

    /**
     * Builds the layer's model matrix. Because scaleM, rotateM and translateM multiply on the
     * right, a vertex is first translated by (x, y, z), then rotated, then scaled by ratio, and
     * finally taken through faceData.matrix. The two 180-degree turns together negate x and z. For the
     * mouth, (0, 265, 30) becomes (0, 66.25, -7.5) before faceData.matrix.
     */
    private void applyTransform(BaseFilterProgram program, FaceData faceData, float x, float y, float z, float ratio) {
        // The array from getTransformMatrix is reset and then written in place on every call, so
        // earlier frames' transforms never accumulate; no setter is called afterwards.
        Matrix.setIdentityM(program.getTransformMatrix(), 0);
        float[] matrix = program.getTransformMatrix();
        Matrix.scaleM(matrix, 0, ratio, ratio, ratio);
        Matrix.rotateM(matrix, 0, 0, 0, 1, 0);
        Matrix.rotateM(matrix, 0, 180, 1, 0, 0);
        Matrix.rotateM(matrix, 0, 180, 0, 0, 1);
        Matrix.translateM(matrix, 0, x, y, z);
        // A clone is passed as the right operand because Android's multiplyMM gives undefined
        // results when the output array overlaps an input.
        Matrix.multiplyMM(matrix, 0, faceData.matrix, 0, matrix.clone(), 0);

    }

    @Override
    public boolean hasFiles() {
        boolean exist = true;

        // Each pass checks the eye frame and the mouth frame for one index and stops at the first
        // missing file.
        for (int i = 0; i < 12; i++) {
            String file = framesDir + eyesPrefix + (i < 10 ? "0" + i: i) + ".png";
            exist = new File(file).exists();
            if (!exist) {
                break;
            }
            file = framesDir + disgorgePrefix + (i < 10 ? "0" + i: i) + ".png";
            exist = new File(file).exists();
            if (!exist) {
                break;
            }
        }
        // The mesh image is checked only when all 24 frames exist, so true means every file that
        // init loads is present.
        if (exist) {
            exist = new File(framesDir + "disgorge.png").exists();
        }
        return exist;
    }

    @Override
    public int getTitleRes() {
        return R.string.general_effect_title;
    }

    @Override
    public String getDescription() {
        return "disgorge";
    }

    @Override
    public void deleteFiles() {
        // Removing the whole directory also deletes disgorge.png, so hasFiles returns false
        // afterwards.
        File dir = new File(framesDir);
        if (dir.exists()) {
            FileUtils.delete(dir);
        }
    }

    /**
     * Holds 75 (u, v) pairs, every value between 0 and 1, one pair for each of the 75 landmark
     * points.
     */
    private final double[] texCoords = {
            0.972435, 0.361597,
            0.983396, 0.465264,
            0.964282, 0.565769,
            0.943767, 0.660762,
            0.898465, 0.752186,
            0.833894, 0.835017,
            0.749924, 0.905922,
            0.659551, 0.953391 ,
            0.501577, 0.972871 ,
            0.413793, 0.963736,
            0.296972, 0.925442 ,
            0.192659, 0.862293 ,
            0.118773, 0.784473 ,
            0.080125, 0.699714 ,
            0.039329, 0.599451,
            0.021457, 0.500741 ,
            0.020146, 0.399347 ,
            0.904495, 0.319369 ,
            0.851582, 0.271566 ,
            0.758958, 0.252797 ,
            0.673935, 0.259702 ,
            0.588383, 0.275796 ,
            0.382786, 0.275086 ,
            0.293442, 0.258545 ,
            0.210472, 0.262917 ,
            0.123568, 0.289688 ,
            0.091261, 0.342718 ,
            0.491821, 0.395640 ,
            0.495479, 0.433608,
            0.496699, 0.496951 ,
            0.497918, 0.561536,
            0.606875, 0.590429 ,
            0.565335, 0.624272 ,
            0.501577, 0.626052 ,
            0.430316, 0.627941 ,
            0.387597, 0.593428 ,
            0.828660, 0.384634 ,
            0.759786, 0.361693 ,
            0.690999, 0.358266 ,
            0.636819, 0.390336 ,
            0.698579, 0.421399 ,
            0.761732, 0.421201,
            0.371476, 0.395766 ,
            0.302979, 0.362367 ,
            0.234651, 0.366661 ,
            0.173122, 0.383707 ,
            0.229933, 0.421231 ,
            0.308048, 0.419401,
            0.675002, 0.738275 ,
            0.606419, 0.714569 ,
            0.558024, 0.702139 ,
            0.501577, 0.711844 ,
            0.447262, 0.705422 ,
            0.386654, 0.718796 ,
            0.327488, 0.741827 ,
            0.386534, 0.775865 ,
            0.438253, 0.784889,
            0.501577, 0.790510,
            0.569569, 0.784254,
            0.620975, 0.776346 ,
            0.613467, 0.736054 ,
            0.564621, 0.727096,
            0.501577, 0.732654 ,
            0.445163, 0.727941,
            0.379213, 0.736917 ,
            0.442640, 0.736020 ,
            0.501577, 0.742118 ,
            0.563599, 0.737830 ,
            0.934866, 0.192314 ,
            0.871081, 0.111885,
            0.757853, 0.061363 ,
            0.208498, 0.070797 ,
            0.106262, 0.125290,
            0.041490, 0.179782 ,
            0.501577, 0.033592
    };

    /**
     * Mesh vertex indices; no value is below 0 or above 74, so each one refers to one of the 75
     * texture-coordinate pairs.
     */
    private final short[] triangles = {
            58,67,59,60,49,48,58,59,6,34,52,35,44,45,25,39,40,29,37
            ,18,36,27,42,22,23,44,24,41,36,1,50,62,51,56,65,66,57,58
            ,7,64,53,63,28,27,39,52,34,51,54,14,35,29,42,28,35,15,
            46,37,19,18,36,0,1,18,17,36,37,20,19,38,20,37,21,20,38,
            21,38,39,24,44,25,30,34,35,21,39,27,28,42,27,39,29,28,29
            ,30,35,31,30,29,30,33,34,31,29,40,36,17,0,41,31,40,31,
            32,30,31,41,1,49,31,48,48,2,3,67,60,59,4,48,3,5,48,4,6,
            59,5,59,48,5,60,48,59,7,58,6,61,49,60,58,66,67,31,2,48,
            31,50,32,1,2,31,61,50,49,52,62,63,50,31,49,34,33,51,51,
            62,52,32,50,51,50,61,62,63,53,52,54,55,11,57,8,9,66,58,
            57,8,57,7,56,57,9,66,57,56,10,56,9,55,56,10,53,54,35,53
            ,35,52,12,54,11,55,10,11,65,56,55,64,55,54,65,55,64,54,
            53,64,12,13,54,14,54,13,15,35,14,47,35,46,33,32,51,30,32
            ,33,29,35,47,15,45,46,22,21,27,43,23,22,29,47,42,22,42,43
            ,23,43,44,45,16,26,15,16,45,25,45,26,41,37,36,40,37,41,
            38,37,40,39,38,40,47,43,42,46,43,47,46,44,43,45,44,46,67
            ,60,61,66,67,61,62,66,61,65,66,62,63,65,62,64,65,63,26,73
            ,25,73,72,25,26,16,73,25,72,24,70,69,19,19,69,18,69,68,
            18,17,68,0,18,68,17,72,71,24,20,70,19,70,20,74,20,21,74,
            22,74,21,23,74,22,24,74,23,71,74,24
    };

}
