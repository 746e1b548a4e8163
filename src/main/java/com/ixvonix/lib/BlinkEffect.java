/*
 * Puts a 3D box head on the face, gray-filtered, and animates it from face landmarks. The box
 * model plays a 12-image one-time texture sequence each time the blink detector calls back, and a
 * separate eyebrow model moves up as the eye span grows against face size. Every face frame also
 * moves four rows of box vertices up or down by the mouth-opening ratio. init builds the
 * renderers, reset attaches them to faceModels, and applyFace positions and deforms them each
 * frame.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.opengl.Matrix;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BlinkEffect extends BaseEffect {

    private static final String boxheadDir = StoragePaths.getResourceDir() + File.separator + "boxhead" + File.separator;
    private static final String BLINK_PREFIX = "blink_";

    private DiffuseModelRenderer eyebowSprite;
    private DiffuseModelRenderer boxSprite;
    /**
     * Fed landmarks every frame in applyFace; its blink callback starts the box sequence.
     */
    private FaceStateDetector faceDetector;

    @Override
    public int getIconRes() {
        return R.mipmap.mask_effect_box;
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
        return "boxhead";
    }

    @Override
    public void init(Context context, MediaConfig config) {
        super.init(context, config);

        final List<String> blinkPaths = new ArrayList<>();
        // Names run from 1 to 12 without padding, blink_1.jpg to blink_12.jpg, the same set that
        // hasFiles checks.
        for (int i = 1; i <= 12; i++) {
            blinkPaths.add(boxheadDir + BLINK_PREFIX + i + ".jpg");
        }

        filterType = TextureFilter.GRAY_FILTER;

        boxSprite = new DiffuseModelRenderer(context, config);
        boxSprite.setResourceId(R.raw.boxhead);
        boxSprite.setFiles(blinkPaths, FrameSequence.PlayMode.ONE_TIME);
        boxSprite.setLight(0, 1.0f, 1.0f, 0.5f);

        eyebowSprite = new DiffuseModelRenderer(context, config);
        eyebowSprite.setResourceId(R.raw.eyebow);
        eyebowSprite.setFile(boxheadDir + "eyebow.png");
        eyebowSprite.setLight(0, -1.0f, -1.0f, 0.5f);

        faceDetector = new FaceStateDetector();
        faceDetector.setBlinkListener(new FaceStateDetector.BlinkListener() {
            @Override
            public void onBlink() {
                // Each reported blink calls play on the box sequence.
                boxSprite.play(false);
            }
        });
    }

    @Override
    public void reset() {
        super.reset();
        // The models are attached here, not in init, so reset must follow init.
        faceModels.addChild(boxSprite);
        faceModels.addChild(eyebowSprite);
    }

    @Override
    public void applyFace(FaceData faceData, float deltaX, float deltaY, float deltaZ) {
        super.applyFace(faceData, deltaX, deltaY, deltaZ);
        // The box gets no vertical offset; only the eyebrow is shifted.
        positionSprite(boxSprite, faceData, 0f);

        final float[] facePoints = boxSprite.getLandmarkBuffer(faceData.index);
        faceDetector.detect(facePoints);
        float faceHeight = FaceStateDetector.getFaceSize(facePoints);
        float lipHeight = FaceStateDetector.getLipHeight(facePoints) / faceHeight;
        float eyeWidth = FaceStateDetector.getEyeSpan(facePoints);
        // The eye span is compared with a third of the face size and clamped to 0..1: face 300 and
        // span 150 give (150 - 100) / 100 = 0.5; spans of 100 or less give 0, and 200 or more give
        // 1.
        float eyebrowHeight = GeometryUtils.clamp((eyeWidth - faceHeight / 3f) / (faceHeight / 3f), 0f, 1f);

        // For the example above the offset is 0.5 * 300 / 2 - 30 = 45; at ratio 0 it is -30, which
        // positionSprite turns into +30 on y.
        positionSprite(eyebowSprite, faceData, eyebrowHeight * faceHeight / 2f - 30f);


        // Capped at 1, so upperLidY goes no higher than 0.022212 + 0.58471197 = 0.606924.
        lipHeight = Math.min(lipHeight, 1f);
        // Upper and middle-A rows increase and the other two decrease by BLINK_STEP times the lip
        // ratio. Ratio 0.5 gives upperLidY = 0.022212 + 0.292356 = 0.314568.
        float upperLidY = LID_Y_1 + BLINK_STEP * lipHeight;
        float midLidYA = LID_Y_3 + BLINK_STEP * lipHeight;
        float midLidYB = LID_Y_5 - BLINK_STEP * lipHeight;
        float lowerLidY = LID_Y_4 - BLINK_STEP * lipHeight;
        // Each loop reads a vertex, changes only its y component and writes it back, so x and z
        // keep their model values.
        for (int index = 0; index < UPPER_LID_IDS.length; index++) {
            final float[] positions = boxSprite.getPositions(UPPER_LID_IDS[index]);
            positions[1] = upperLidY;
            boxSprite.setPositions(UPPER_LID_IDS[index], positions);
        }
        for (int index = 0; index < MID_LID_IDS_A.length; index++) {
            final float[] positions = boxSprite.getPositions(MID_LID_IDS_A[index]);
            positions[1] = midLidYA;
            boxSprite.setPositions(MID_LID_IDS_A[index], positions);
        }
        for (int index = 0; index < MID_LID_IDS_B.length; index++) {
            final float[] positions = boxSprite.getPositions(MID_LID_IDS_B[index]);
            positions[1] = midLidYB;
            boxSprite.setPositions(MID_LID_IDS_B[index], positions);
        }
        for (int index = 0; index < LOWER_LID_IDS.length; index++) {
            final float[] positions = boxSprite.getPositions(LOWER_LID_IDS[index]);
            positions[1] = lowerLidY;
            boxSprite.setPositions(LOWER_LID_IDS[index], positions);
        }
    }

    private void positionSprite(DiffuseModelRenderer sprite, FaceData faceData, float offsetY) {
        Matrix.setIdentityM(sprite.getTransformMatrix(), 0);
        float[] m = sprite.getTransformMatrix();
        // The scale and the 90-degree Y and 180-degree X turns set the box model's size and facing
        // before the face matrix is applied.
        Matrix.scaleM(m, 0, 35f, 35f, 30f);
        Matrix.rotateM(m, 0, 90f, 0f, 1f, 0f);
        Matrix.rotateM(m, 0, 180f, 1.0f, 0.0f, 0f);
        // Element 13 is the y translation of the column-major matrix, so the offset is added after
        // the scale instead of being scaled by it.
        m[13] -= offsetY;
        m[14] -= 0;
        // A clone is used because multiplyMM must not write into an array it is reading.
        Matrix.multiplyMM(sprite.getTransformMatrix(), 0, faceData.matrix, 0, sprite.getTransformMatrix().clone(), 0);
    }

    @Override
    public boolean hasFiles() {
        // Checks the 12 blink images and eyebow.png; any missing file makes the result false.
        boolean allExist = true;
        for (int i = 1; i <= 12; i++) {
            final File file = new File(boxheadDir + BLINK_PREFIX + i + ".jpg");
            if (!file.exists()) {
                allExist = false;
                break;
            }
        }

        final File eyebow = new File(boxheadDir + "eyebow.png");
        if (!eyebow.exists()) {
            allExist = false;
        }

        return allExist;
    }

    @Override
    public void deleteFiles() {
        // Removes the whole boxhead directory, so hasFiles returns false afterwards.
        File dirFile = new File(boxheadDir);
        if (dirFile.exists()) {
            FileUtils.delete(dirFile);
        }
    }

    private static final float EYE_SCALE = 0.606924f;
    /**
     * Resting y values of the lid rows when the lip ratio is 0; applyFace shifts them by
     * BLINK_STEP times the ratio.
     */
    private static final float LID_Y_1 = 0.022212f;
    private static final float LID_Y_2 = 0.022212f;
    private static final float LID_Y_3 = -0.400361f;
    private static final float LID_Y_4 = -0.7034f;
    private static final float LID_Y_5 = -1.088747f;
    private static final float BLINK_STEP = 0.58471197f;

    /**
     * Vertex indices into the R.raw.boxhead mesh, five per row; they only mean anything for that
     * model.
     */
    private static final int[] UPPER_LID_IDS = new int[]{201, 205, 211, 213, 219};
    private static final int[] MID_LID_IDS_A = new int[]{198, 197, 210, 209, 218};
    private static final int[] MID_LID_IDS_B = new int[]{842, 841, 846, 845, 850};
    private static final int[] LOWER_LID_IDS = new int[]{843, 844, 847, 848, 851};
}
