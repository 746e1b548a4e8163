package com.ixvonix.lib;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Shows a frog sticker animation at a random position on one of the four edges of the frame. Each
 * onFrame call places it at a new spot.
 */
public class FrogEffect extends BaseEffect {
    private static final String framesDir = StoragePaths.getResourceDir() + File.separator + "frog" + File.separator;
    private static final String framePrefix = "frog_000";

    private DecorationRenderer sticker;

    private int phase;

    private int direction;

    private float[] corners = new float[8];

    @Override
    public int getIconRes() {
        return R.mipmap.mask_effect_frog;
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
    public String getDescription(){
        return "frog";
    }

    @Override
    public boolean hasFiles() {
        // This count must match the 26 frames that init queues. The method returns true only when
        // every frame file exists.
        int fileCount = 26;
        for (int i = 0; i < fileCount; i++) {
            // Indices below 10 get a leading zero, so i = 3 gives "frog_00003.png" and i = 12
            // gives "frog_00012.png".
            String path = framesDir + framePrefix + ((i < 10) ? ("0" + i) : i) + ".png";
            if (!new File(path).exists()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void deleteFiles() {
        // Deletes the whole frame directory, so hasFiles reports false until the files are
        // present again.
        File dir = new File(framesDir);
        if (dir.exists()) {
            FileUtils.delete(dir);
        }
    }

    @Override
    public void init(Context context, MediaConfig config) {
        super.init(context, config);
        sticker = new DecorationRenderer(context, config);
        List<String> files = new ArrayList<>();
        int fileCount = 26;
        for (int i = 0; i < fileCount; i++) {
            files.add(framesDir + framePrefix + ((i < 10) ? ("0" + i) : i) + ".png");
        }
        // Appends the same 26 paths a second time. The one-time sequence therefore holds 52
        // entries and runs through the frames twice.
        for (int i = 0; i < fileCount; i++) {
            files.add(framesDir + framePrefix + ((i < 10) ? ("0" + i) : i) + ".png");
        }
        sticker.setFiles(files, 41, FrameSequence.PlayMode.ONE_TIME);
        screenOverlay.addChild(sticker);
        enabled = false;
    }

    @Override
    public void reset() {
        super.reset();
        // Returns to phase 0 and places a new quad, so the next onFrame call starts from the first
        // state.
        phase = 0;
        updateQuad();
    }

    /**
     * Places the sticker at a random position along one of the four edges of the frame.
     */
    public void updateQuad() {
        PointF p = randomEdgePoint();
        RectF bounds = frame.faceRect;
        // The direction comes from randomEdgePoint: 0 is the left edge, 1 the right, 2 the top and
        // 3 the bottom. Extents are scaled by bounds.width() / 700, so a 1400-wide frame doubles
        // them.
        switch (direction) {
            case 0:
                // The corners hold four (x, y) pairs. The offset (p.y + 0.5) lies in [0.5, 0.8) of
                // the height.
                corners[1] = corners[7] = bounds.top + (p.y + 0.5f) * bounds.height() - sticker.getTextureWidth();
                corners[3] = corners[5] = bounds.top + (p.y + 0.5f) * bounds.height() + sticker.getTextureWidth() * 1.5f * bounds.width() / 700f;
                corners[0] = corners[2] = bounds.left + sticker.getTextureHeight() * 2.5f * bounds.width() / 700f;
                corners[4] = corners[6] = bounds.left;
                break;
            case 1:
                corners[1] = corners[7] = bounds.bottom - (p.y + 0.5f) * bounds.height() + sticker.getTextureWidth();
                corners[3] = corners[5] = bounds.bottom - (p.y + 0.5f) * bounds.height() - sticker.getTextureWidth() * 1.5f * bounds.width() / 700f;
                corners[0] = corners[2] = bounds.right - sticker.getTextureHeight() * 2.5f * bounds.width() / 700f;
                corners[4] = corners[6] = bounds.right;
                break;
            case 2:
                corners[0] = corners[6] = bounds.right - (p.x + 0.5f) * bounds.width() + sticker.getTextureWidth();
                corners[2] = corners[4] = bounds.right - (p.x + 0.5f) * bounds.width() - sticker.getTextureWidth() * 1.5f * bounds.width() / 700f;
                corners[1] = corners[3] = bounds.top + sticker.getTextureHeight() * 2.5f * bounds.width() / 700f;
                corners[5] = corners[7] = bounds.top;
                break;
            case 3:
                corners[0] = corners[6] = bounds.left + (p.x + 0.5f) * bounds.width() - sticker.getTextureWidth();
                corners[2] = corners[4] = bounds.left + (p.x + 0.5f) * bounds.width() + sticker.getTextureWidth() * 1.5f * bounds.width() / 700f;
                corners[1] = corners[3] = bounds.bottom - sticker.getTextureHeight() * 2.5f * bounds.width() / 700f;
                corners[5] = corners[7] = bounds.bottom;
                break;
            default:
                break;
        }
        Log.d("direction",String.valueOf(direction));
        sticker.setVertexPositions(corners);
        sticker.play(false);
    }

    @Override
    public void applyFace(FaceData face, float x, float y, float absObliquity) {
        super.applyFace(face, x, y, absObliquity);
    }

    @Override
    public void onFrame() {
        super.onFrame();
        advanceState();
    }

    /**
     * Called on every onFrame call. Phase 0 places the sticker and moves to 1. Phase 1 returns to 0
     * only after the one-time playback has stopped, so an onFrame call during playback does not move it.
     */
    private void advanceState() {
        switch (phase) {
            case 0:
                updateQuad();
                phase = 1;
                break;
            case 1:
                if (!sticker.getLoopConfig().isOneTimeRunning()) {
                    phase = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Picks a random edge (stored in {@link #direction}) and a relative offset along it.
     */
    private PointF randomEdgePoint() {
        // The value lies in [0, 4). Its integer part picks the edge and its fraction times 0.3
        // gives the offset. For example, 2.5 gives direction 2 and x = 0.15.
        float p = new Random().nextFloat() * 4;
        direction = (int) p;
        PointF point = new PointF();
        switch (direction) {
            case 0:
                point.x = 0;
                point.y = (p - direction) * 0.3f;
                break;
            case 1:
                point.x = 1;
                point.y = (p - direction) * 0.3f;
                break;
            case 2:
                point.x = (p - direction) * 0.3f;
                point.y = 0;
                break;
            case 3:
                point.x = (p - direction) * 0.3f;
                point.y = 1;
                break;
            default:
                break;
        }
        return point;
    }
}
