/*
 * A screen effect that plays thirty PNG frames through a DecorationRenderer added to
 * screenOverlay: fifteen movingworm frames, then fifteen worm frames, in loop mode. It starts
 * disabled. reset places the renderer's quad against the bottom of frame.faceRect, so init must
 * have created the renderer first.
 */
package com.ixvonix.lib;

import android.content.Context;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WormEffect extends BaseEffect {
    private static final String wormDir = StoragePaths.getRootPath() + File.separator + "worm" + File.separator;
    private static final String wormPrefix = "worm_000";
    private static final String movingWormPrefix = "movingworm_000";

    private DecorationRenderer renderer;
    private float[] vertices = new float[8];

    @Override
    public int getIconRes() {
        return R.mipmap.mask_effect_worm;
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
        return "worm";
    }

    @Override
    public boolean hasFiles() {
        // Each pass checks the movingworm frame and the worm frame with the same number, so all
        // thirty names that init builds are covered.
        for (int i = 0; i < 15; i++) {
            String path = wormDir + movingWormPrefix + (i < 10 ? "0" + i : i) + ".png";
            File f = new File(path);
            if (!f.exists()) {
                return false;
            }
            path = wormDir + wormPrefix + (i < 10 ? "0" + i : i) + ".png";
            f = new File(path);
            if (!f.exists()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void deleteFiles() {
        File dir = new File(wormDir);
        if (dir.exists()) {
            FileUtils.delete(dir);
        }
    }

    @Override
    public final void init(Context context, MediaConfig config) {
        super.init(context, config);
        renderer = new DecorationRenderer(context, config);
        List<String> sources = new ArrayList<String>();
        for (int i = 0; i < 15; i++) {
            String path = wormDir + movingWormPrefix + (i < 10 ? "0" + i : i) + ".png";
            sources.add(path);
        }
        for (int i = 0; i < 15; i++) {
            String path = wormDir + wormPrefix + (i < 10 ? "0" + i : i) + ".png";
            sources.add(path);
        }
        // The list holds every movingworm frame before any worm frame, so that is the order the
        // renderer gets them.
        renderer.setFiles(sources, 83, FrameSequence.PlayMode.LOOP);

        screenOverlay.addChild(renderer);
        // This is set after attaching, so the renderer is already on screenOverlay while the
        // effect is off.
        this.enabled = false;
    }

    @Override
    public void reset() {
        super.reset();
        // Quad spans the frame width and straddles its bottom edge, scaled by the texture aspect ratio
        vertices[0] = vertices[6] = frame.faceRect.left;
        vertices[2] = vertices[4] = frame.faceRect.right;
        // With faceRect left 0, right 1, bottom 1 and a texture 200 wide by 100 high, the quad
        // height is 100*1/200 = 0.5. Its top is then 1 - 0.87*0.5 = 0.565 and its bottom is 1 +
        // 0.13*0.5 = 1.065.
        vertices[1] = vertices[3] = frame.faceRect.bottom - 0.87f * renderer.getTextureHeight() * frame.faceRect.width() / renderer.getTextureWidth();
        vertices[5] = vertices[7] = frame.faceRect.bottom + 0.13f * renderer.getTextureHeight() * frame.faceRect.width() / renderer.getTextureWidth();

        renderer.setVertexPositions(vertices);
    }

    @Override
    public void applyFace(FaceData face, float cameraWidth, float cameraHeight, float offsetRatio) {
        super.applyFace(face, cameraWidth, cameraHeight, offsetRatio);
    }
}
