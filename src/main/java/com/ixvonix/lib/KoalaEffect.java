/*
 * Koala face effect: hasFiles checks that 13 blink frames, two single images and 24 mouth frames
 * exist under the koala data directory, and init builds one renderer per asset set from the same
 * names. The blink, top and bottom layers are attached to faceModels and re-posed on each
 * applyFace with fixed offsets. The mouth sequence sits in screenOverlay on a quad that reset
 * sizes from the face rectangle. A three-state machine fires the mouth sequence once per lip
 * opening and waits for the lips to close before it can fire again. reset must run after init and
 * before the first applyFace, since it reads mouthAnim and sets state.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.opengl.Matrix;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class KoalaEffect extends BaseEffect {

    private static final String baseDir = StoragePaths.getDataDir() + File.separator + "koala" + File.separator;
    private static final String blinkFramePrefix = "koala_000";
    private static final String mouthFramePrefix = "koala2_000";
    private static final String koala3FileName = "koala3_00000.png";
    private static final String koala4FileName = "koala4_00000.png";

    private DecorationRenderer blinkAnim;
    private DecorationRenderer topAnim;
    private DecorationRenderer bottomAnim;
    private DecorationRenderer mouthAnim;
    /**
     * Eight floats holding four x,y corners in the order (left, top), (right, top), (right,
     * bottom), (left, bottom), filled by reset.
     */
    private float[] quadCoords = new float[8];

    /**
     * IDLE waits for open lips, OPENING waits for the one-time mouth run to end, and OPENED waits
     * for the lips to close.
     */
    enum KoalaState {
        IDLE,
        OPENING,
        OPENED
    }
    private KoalaState state;

    @Override
    public boolean hasFiles() {
        boolean eyeAnimOK = true;
        for (int i = 0; i < 13; ++i) {
            // Pads the index to two digits after the prefix, so i=3 gives koala_00003.png and i=12
            // gives koala_00012.png.
            String filename = blinkFramePrefix + (i < 10 ? "0" + i : i) + ".png";
            File f = new File(baseDir + filename);
            if (!f.exists()) {
                eyeAnimOK = false;
                break;
            }
        }
        // A missing top or bottom image fails the check just as a missing blink frame does.
        if (!new File(baseDir + koala3FileName).exists()) {
            eyeAnimOK = false;
        }
        if (!new File(baseDir + koala4FileName).exists()) {
            eyeAnimOK = false;
        }
        boolean mouthAnimOK = true;
        for (int i = 0; i < 24; ++i) {
            String filename = mouthFramePrefix + (i < 10 ? "0" + i : i) + ".png";
            File f = new File(baseDir + filename);
            if (!f.exists()) {
                mouthAnimOK = false;
                break;
            }
        }
        // True only when all 13 blink frames, both still images and all 24 mouth frames exist.
        return eyeAnimOK && mouthAnimOK;
    }

    /**
     * Removes the whole koala directory, after which hasFiles returns false.
     */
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
        blinkAnim = new DecorationRenderer(context, config);
        List<String> paths = new ArrayList<String>();
        // These names must match the ones hasFiles checks, or an effect reported ready would load
        // absent files.
        for (int i = 0; i < 13; ++i) {
            String filename = blinkFramePrefix + (i < 10 ? "0" + i : i) + ".png";
            paths.add(baseDir + filename);
        }
        blinkAnim.setFiles(paths, 83);
        faceModels.addChild(blinkAnim);

        topAnim = new DecorationRenderer(context, config);
        topAnim.setFile(baseDir + koala3FileName);
        faceModels.addChild(topAnim);

        bottomAnim = new DecorationRenderer(context, config);
        bottomAnim.setFile(baseDir + koala4FileName);
        faceModels.addChild(bottomAnim);

        mouthAnim = new DecorationRenderer(context, config);
        List<String> mouthPaths = new ArrayList<String>();
        for (int i = 0; i < 24; ++i) {
            String filename = mouthFramePrefix + (i < 10 ? "0" + i : i) + ".png";
            mouthPaths.add(baseDir + filename);
        }
        // Plays once per trigger and sits in screenOverlay, apart from the three faceModels
        // layers.
        mouthAnim.setFiles(mouthPaths, 83, FrameSequence.PlayMode.ONE_TIME);
        screenOverlay.addChild(mouthAnim);
        enabled = false;
    }

    @Override
    public int getIconRes() {
        return R.mipmap.mask_effect_koala;
    }

    @Override
    public void reset() {
        super.reset();
        state = KoalaState.IDLE;
        // Each edge moves outward by texture size times face width times 0.0013; with face width
        // 200 and texture width 500 the left edge moves 500*200*0.0013 = 130 units left and the
        // right edge 130 units right. Vertical margins use texture height but still scale by face
        // width.
        quadCoords[0] = quadCoords[6] = frame.faceRect.left - (mouthAnim.getTextureWidth() * frame.faceRect.width() * 0.0013f);
        quadCoords[2] = quadCoords[4] = frame.faceRect.right + (mouthAnim.getTextureWidth() * frame.faceRect.width() * 0.0013f);
        quadCoords[1] = quadCoords[3] = frame.faceRect.top - (mouthAnim.getTextureHeight() * frame.faceRect.width() * 0.0013f);
        quadCoords[5] = quadCoords[7] = frame.faceRect.bottom + (mouthAnim.getTextureHeight() * frame.faceRect.width() * 0.0013f);
        // Needs init to have run, because mouthAnim is dereferenced, and a current frame.faceRect.
        mouthAnim.setVertexPositions(quadCoords);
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
        return "koala";
    }

    @Override
    public void applyFace(FaceData face, float pitch, float yaw, float roll) {
        super.applyFace(face, pitch, yaw, roll);

        // Runs before the transforms so the state reflects this frame's landmarks.
        updateState(face);

        applyTransform(blinkAnim, face, 0.0f, 10.0f, 0.0f, 1.4f);
        applyTransform(topAnim, face, -2.0f, -6.0f, 10.0f, 0.8f);
        applyTransform(bottomAnim, face, 0.0f, 40.0f, 0.0f, 0.8f);
    }

    private void updateState(FaceData face) {
        // Lip landmarks come from the mouth renderer's buffer for this face index.
        float[] keyPoints = mouthAnim.getLandmarkBuffer(face.index);
        switch (state) {
            case IDLE:
                if (FaceStateDetector.isLipOpen(keyPoints)) {
                    // Started only on the IDLE to OPENING edge, so holding the mouth open does not
                    // restart it.
                    mouthAnim.play(true);
                    state = KoalaState.OPENING;
                }
                break;
            case OPENING:
                // Leaves OPENING once the one-time run finishes, even if the lips are still open;
                // OPENED then blocks a retrigger until they close.
                if (!mouthAnim.getLoopConfig().isOneTimeRunning()) {
                    state = KoalaState.OPENED;
                }
                break;
            case OPENED:
                if (!FaceStateDetector.isLipOpen(keyPoints)) {
                    state = KoalaState.IDLE;
                }
                break;
        }
    }

    private void applyTransform(BaseFilterProgram filter, FaceData face,
                                float translateX, float translateY, float translateZ, float scale) {
        // Builds M = face.matrix * S * Rx(180) * Rz(180) * T, so a vertex is translated first,
        // then turned, then scaled, then placed on the face. The Y turn by 0 degrees is the
        // identity, and Rx(180)*Rz(180) equals diag(-1, 1, -1), negating x and z and keeping y.
        // For bottomAnim, translate (0, 40, 0) at scale 0.8 ends at y = 32 in face space;
        // topAnim's (-2, -6, 10) ends at (1.6, -4.8, -8).
        Matrix.setIdentityM(filter.getTransformMatrix(), 0);
        float[] m = filter.getTransformMatrix();
        Matrix.scaleM(m, 0, scale, scale, scale);

        Matrix.rotateM(m, 0, 0, 0.0f, 1.0f, 0.0f);
        Matrix.rotateM(m, 0, 180, 1f, 0f, 0f);
        Matrix.rotateM(m, 0, 180, 0f, 0, 1f);

        Matrix.translateM(m, 0, translateX, translateY, translateZ);
        // The clone is needed because Matrix.multiplyMM gives undefined results when the result
        // array overlaps an input.
        Matrix.multiplyMM(m, 0, face.matrix, 0, m.clone(), 0);
    }
}
