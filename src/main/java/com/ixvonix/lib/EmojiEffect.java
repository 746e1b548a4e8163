/*
 * Shows a 3D emoji model on the face whose texture is one of seven face images, starting from a
 * random one. Each time the mouth goes from closed to wide open, applyFace switches to a different
 * random face. It then places the model by combining a fixed model matrix with the face's matrix.
 * currentFace and wasMouthOpen carry this state from frame to frame.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.opengl.Matrix;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class EmojiEffect extends BaseEffect {
    private static final String emojiDir = StoragePaths.getBaseDir() + File.separator + "emoji" + File.separator;
    private static final String facePrefix = "face_";
    /**
     * Files are numbered from 1, face_1.png to face_7.png, while frame indices run from 0 to 6.
     */
    private static final int faceCount = 7;
    private DiffuseModelRenderer emojiSprite;
    private int currentFace;

    /**
     * Mouth state from the previous frame, so that only the closed-to-open change triggers a
     * switch.
     */
    private boolean wasMouthOpen;

    @Override
    public int getTipRes() {
        return R.string.mask_tips_open_mouth_wildly;
    }

    @Override
    public int getIconRes() {
        return R.mipmap.mask_effect_bianlian;
    }

    @Override
    public int getTitleRes() {
        return R.string.general_effect_title;
    }

    @Override
    public String getDescription() {
        return "emoji";
    }

    @Override
    public void init(Context context, MediaConfig config) {
        super.init(context, config);
        emojiSprite = new DiffuseModelRenderer(context, config);
        emojiSprite.setResourceId(R.raw.emoji);
        emojiSprite.setLight(0, 1, 1, 0.5f);
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < faceCount; i++) {
            String path = emojiDir + facePrefix + (i + 1) + ".png";
            paths.add(path);
        }
        emojiSprite.setFiles(paths, FrameSequence.PlayMode.NONE);
        // Random start index from 0 to 6, stored so that the first switch can avoid it.
        currentFace = new Random().nextInt(faceCount);
        emojiSprite.setStartFrame(currentFace);
    }

    @Override
    public void reset() {
        super.reset();
        // The sprite is added to faceModels on each reset, not in init.
        faceModels.addChild(emojiSprite);
        wasMouthOpen = false;

    }

    @Override
    public void applyFace(FaceData face, float previewWidth, float
            previewHeight, float rotation) {
        super.applyFace(face, previewWidth, previewHeight, rotation);
        boolean mouthOpen = FaceStateDetector.isLipWideOpen(
                emojiSprite.getLandmarkBuffer(face.index));
        // Switch face only once per mouth opening
        if (mouthOpen) {
            if (!wasMouthOpen) {
                emojiSprite.setStartFrame(pickRandomFace());
                wasMouthOpen = true;
            }
        } else {
            wasMouthOpen = false;
        }
        applyTransform(emojiSprite, face);
    }

    // Picks a random face that differs from the current one
    private int pickRandomFace() {
        // nextInt(6) gives 0 to 5, and values at or above currentFace move up by one, so the
        // result covers 0 to 6 except currentFace. With currentFace 3, a draw of 3 gives 4 and a
        // draw of 2 stays 2, so every other face is equally likely.
        int index = new Random().nextInt(faceCount - 1);
        if (index >= currentFace) {
            index++;
        }
        currentFace = index;
        return index;
    }

    private void applyTransform(DiffuseModelRenderer sprite, FaceData
            face) {
        Matrix.setIdentityM(sprite.getTransformMatrix(), 0);
        float[] matrix = sprite.getTransformMatrix();
        // Scaling by 27 and the 180-degree turn about X leave the translation column at zero.
        Matrix.scaleM(matrix, 0, 27, 27, 27);
        Matrix.rotateM(matrix, 0, 0, 0, 1, 0);
        Matrix.rotateM(matrix, 0, 180, 1, 0, 0);
        // android.opengl matrices are column-major, so elements 13 and 14 are the y and z
        // translation; setting them directly gives a fixed offset of (0, -40, 70) that is neither
        // scaled nor rotated.
        matrix[13] -= 40f;
        matrix[14] += 70f;
        // The result is face.matrix times the model matrix; the clone is needed because multiplyMM
        // must not write into one of its own inputs.
        Matrix.multiplyMM(sprite.getTransformMatrix(), 0, face.matrix, 0,
                sprite.getTransformMatrix().clone(), 0);

    }

    @Override
    public boolean hasFiles() {
        // Checks the same seven names that init builds.
        for (int i = 0; i < faceCount; i++) {
            String path = emojiDir + facePrefix + (i + 1) + ".png";
            if (!new File(path).exists()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void deleteFiles() {
        File dir = new File(emojiDir);
        if (dir.exists()) {
            FileUtils.delete(dir);
        }
    }

}
