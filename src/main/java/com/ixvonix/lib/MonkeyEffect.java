/*
 * Monkey effect with three 24-frame sequences from the monkey data directory: a looping monkey
 * layer and two one-time hand layers, one started by a blink and one by open lips. The blink
 * listener and applyFace each check the other hand's run first, so while one hand sequence plays
 * the other cannot start. applyFace also feeds the blink detector on every frame and poses all
 * three layers at the face origin, differing only in depth.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.opengl.Matrix;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 猴子特效
 */
public class MonkeyEffect extends BaseEffect {

    private static final String baseDir = StoragePaths.getDataDir() + File.separator + "monkey" + File.separator;
    private static final String monkeyFramePrefix = "monkey_000";
    private static final String handFacePrefix = "hand_face_000";
    private static final String handMouthPrefix = "hand_mouth_000";

    private DecorationRenderer monkeyAnim;
    private DecorationRenderer handFaceAnim;
    private DecorationRenderer handMouthAnim;
    /**
     * Created in init; its listener is the only place that starts handFaceAnim.
     */
    private FaceStateDetector blinkDetector;


    @Override
    public boolean hasFiles() {
        boolean ok = true;
        // Each index 00 to 23 checks the mouth, face and monkey frame in turn; the first missing
        // one ends the check with false.
        for (int i = 0; i < 24; ++i) {
            String mouthFilename = handMouthPrefix + (i < 10 ? "0" + i : i) + ".png";
            File f = new File(baseDir + mouthFilename);
            if (!f.exists()) {
                ok = false;
                break;
            }

            String faceFilename = handFacePrefix + (i < 10 ? "0" + i : i) + ".png";
            f = new File(baseDir + faceFilename);
            if (!f.exists()) {
                ok = false;
                break;
            }

            String monkeyFilename = monkeyFramePrefix + (i < 10 ? "0" + i : i) + ".png";
            f = new File(baseDir + monkeyFilename);
            if (!f.exists()) {
                ok = false;
                break;
            }
        }
        return ok;
    }

    @Override
    public void deleteFiles() {
        File f = new File(baseDir);
        if (f.exists()) {
            FileUtils.delete(f);
        }
    }

    @Override
    public void init(Context context, MediaConfig config) {
        super.init(context, config);
        monkeyAnim = new DecorationRenderer(context, config);
        handFaceAnim = new DecorationRenderer(context, config);
        handMouthAnim = new DecorationRenderer(context, config);
        List<String> paths = new ArrayList<String>();
        for (int i = 0; i < 24; ++i) {
            String filename = monkeyFramePrefix + (i < 10 ? "0" + i : i) + ".png";
            paths.add(baseDir + filename);
        }
        monkeyAnim.setFiles(paths, 83, FrameSequence.PlayMode.LOOP);

        List<String> handFacePaths = new ArrayList<String>();
        for (int i = 0; i < 24; ++i) {
            String filename = handFacePrefix + (i < 10 ? "0" + i : i) + ".png";
            handFacePaths.add(baseDir + filename);
        }
        handFaceAnim.setFiles(handFacePaths, 83, FrameSequence.PlayMode.ONE_TIME);

        List<String> handMouthPaths = new ArrayList<String>();
        for (int i = 0; i < 24; ++i) {
            String filename = handMouthPrefix + (i < 10 ? "0" + i : i) + ".png";
            handMouthPaths.add(baseDir + filename);
        }
        handMouthAnim.setFiles(handMouthPaths, 83, FrameSequence.PlayMode.ONE_TIME);

        faceModels.addChild(monkeyAnim);
        faceModels.addChild(handFaceAnim);
        faceModels.addChild(handMouthAnim);
        blinkDetector = new FaceStateDetector();
        // onBlink starts the face-hand run unless the mouth-hand run is still playing, so the two
        // hands never start over each other.
        blinkDetector.setBlinkListener(new FaceStateDetector.BlinkListener() {
            @Override
            public void onBlink() {
                if (!handMouthAnim.getLoopConfig().isOneTimeRunning()) {
                    handFaceAnim.play(false);
                }
            }
        });
    }

    @Override
    public final void reset() {
        super.reset();
    }

    @Override
    public int getIconRes() {
        return R.mipmap.mask_effect_monkey;
    }

    @Override
    public int getTitleRes() {
        return R.string.general_effect_title;
    }

    @Override
    public int getTipRes() {
        return R.string.mask_tips_mouth_eyes;
    }

    @Override
    public String getDescription() {
        return "monkey";
    }

    @Override
    public void applyFace(FaceData face, float pitch, float yaw, float roll) {
        super.applyFace(face, pitch, yaw, roll);
        // Open lips start the mouth-hand sequence only while the face-hand run is idle, mirroring
        // the check in the blink listener.
        if (!handFaceAnim.getLoopConfig().isOneTimeRunning()) {
            float[] landmarks = handMouthAnim.getLandmarkBuffer(face.index);
            if (FaceStateDetector.isLipOpen(landmarks)) {
                handMouthAnim.play(false);
            }
        }

        // Blink landmarks come from the face-hand renderer's buffer for this face index, and
        // detection runs whether or not a hand sequence is playing.
        blinkDetector.detect(handFaceAnim.getLandmarkBuffer(face.index));

        // Offsets differ only in z (0, -5 and -6), and these pass through unchanged because this
        // effect's turns cancel out.
        applyTransform(monkeyAnim, face, 0.0f, 0.0f, 0.0f, 1.0f);
        applyTransform(handFaceAnim, face, 0.0f, 0.0f, -5.0f, 1.0f);
        applyTransform(handMouthAnim, face, 0.0f, 0.0f, -6.0f, 1.0f);
    }

    private void applyTransform(BaseFilterProgram filter, FaceData face,
                                float translateX, float translateY, float translateZ, float scale) {
        Matrix.setIdentityM(filter.getTransformMatrix(), 0);
        float[] m = filter.getTransformMatrix();
        Matrix.scaleM(m, 0, scale, scale, scale);

        // Unlike the other effects, Y is turned 180 degrees too, and Ry(180)*Rx(180)*Rz(180) is
        // the identity, so the result is face.matrix * S * T: a translate of (0, 0, -5) stays (0,
        // 0, -5) in face space. The clone keeps multiplyMM's result from overlapping an input.
        Matrix.rotateM(m, 0, 180, 0.0f, 1.0f, 0.0f);
        Matrix.rotateM(m, 0, 180, 1f, 0f, 0f);
        Matrix.rotateM(m, 0, 180, 0f, 0, 1f);

        Matrix.translateM(m, 0, translateX, translateY, translateZ);
        Matrix.multiplyMM(m, 0, face.matrix, 0, m.clone(), 0);
    }
}
