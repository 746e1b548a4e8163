/*
 * Animates a fly that starts at a random edge of the face rectangle, flies toward a point on the
 * face, and is eaten if the mouth opens wide as it arrives. updateState steps a four-state cycle
 * (IDLE, FLYING, EATING, DIGESTING). updateBug then moves the two-frame fly sprite, and
 * placeSprite pins the 24-frame eating animation in face space. Positions are kept as fractions of
 * frame.faceRect and converted to pixels only when the corners are built.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.torberio.liveemoji.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class FlyBuzzEffect extends BaseEffect {

    private static final String dirPath = StoragePaths.getRootPath() + File.separator + "flybuzz" + File.separator;

    private static final String xiaoCangyingFramePrefix = "xiaocangying_000";

    private static final String cangyingFramePrefix = "cangying_000";

    enum FlyBuzzState {IDLE, FLYING, EATING, DIGESTING}

    /**
     * flySpeed is in face-rectangle fractions per second. arriveTolerance is a dead band for
     * turning the fly around, and arriveDistance is how close it must be before it can be eaten.
     */
    private static final float flySpeed = 0.3f;
    private static final float arriveTolerance = 0.03f;
    private static final float arriveDistance = 0.02f;

    private DecorationRenderer bugSprite;
    private DecorationRenderer eatSprite;

    private FlyBuzzState state;
    private PointF target;
    private PointF faceAnchor = new PointF();
    private float facing = 1.0f;
    private long lastFrameTime;
    private float[] corners = new float[8];

    @Override
    public int getIconRes() {
        return R.mipmap.mask_effect_cangying;
    }

    @Override
    public int getTitleRes() {
        return R.string.general_effect_title;
    }

    @Override
    public int getTipRes() {
        return R.string.mask_tips_open_mouth_wildly;
    }

    @Override
    public String getDescription() {
        return "flybuzz";
    }

    @Override
    public void init(Context context, MediaConfig config) {
        super.init(context, config);
        bugSprite = new DecorationRenderer(context, config);
        eatSprite = new DecorationRenderer(context, config);

        List<String> flyPaths = new ArrayList<>();
        for (int seq = 0; seq < 2; seq++) {
            String fileName = dirPath + xiaoCangyingFramePrefix + (seq < 10 ? "0" + seq : seq) + ".png";
            flyPaths.add(fileName);
        }
        bugSprite.setFiles(flyPaths, 83);

        List<String> eatPaths = new ArrayList<>();
        for (int seq = 0; seq < 24; seq++) {
            String fileName = dirPath + cangyingFramePrefix + (seq < 10 ? "0" + seq : seq) + ".png";
            eatPaths.add(fileName);
        }
        eatSprite.setFiles(eatPaths, 41, FrameSequence.PlayMode.ONE_TIME);
        eatSprite.setStarted(false);
    }

    @Override
    public void reset() {
        super.reset();
        // reset must run before applyFace: until state is set here it is null, and the switch in
        // updateState would throw a NullPointerException.
        state = FlyBuzzState.IDLE;
        faceUnderlay.addChild(bugSprite);
        faceModels.addChild(eatSprite);
    }

    @Override
    public void applyFace(FaceData face, float x, float y, float z) {
        super.applyFace(face, x, y, z);
        // updateState must come before updateBug, because the IDLE step is what first assigns
        // target, which moveToward then reads.
        updateState(face);
        updateBug(face);
        placeSprite(eatSprite, face, 0, 30, 30, 0.8f);
    }

    private void updateState(FaceData face) {
        float[] coords = bugSprite.getLandmarkBuffer(face.index);
        switch (state) {
            case IDLE:
                // Resetting the clock keeps the first flight step from counting time spent in
                // other states, and the fly restarts from a random edge point.
                lastFrameTime = System.currentTimeMillis();
                target = randomEdgePoint();
                state = FlyBuzzState.FLYING;
                eatSprite.getLoopConfig().setDefaultFrame(0);
                bugSprite.setFaceCheckEnabled(true);
                break;
            case FLYING:
                // Eating starts only when both conditions hold on the same frame: the lips are
                // wide open and the fly is within 0.02 of the anchor. If the mouth opens early,
                // the fly simply keeps flying.
                if (FaceStateDetector.isLipWideOpen(coords) && GeometryUtils.distance(target, faceAnchor) < arriveDistance) {
                    eatSprite.play(false);
                    state = FlyBuzzState.EATING;
                }
                break;
            case EATING:
                // From frame index 11 the fly's face check is turned off. The state then waits in
                // DIGESTING until the one-time eating run ends, and then returns to IDLE for a new
                // fly.
                if (eatSprite.getCurrentIndex() >= 11) {
                    bugSprite.setFaceCheckEnabled(false);
                    state = FlyBuzzState.DIGESTING;
                }
                break;
            case DIGESTING:
                if (!eatSprite.getLoopConfig().isOneTimeRunning()) {
                    state = FlyBuzzState.IDLE;
                }
                break;
        }
    }

    private void updateBug(FaceData face) {
        float[] coords = bugSprite.getLandmarkBuffer(face.index);
        int w = bugSprite.getTextureWidth();
        int h = bugSprite.getTextureHeight();
        RectF bounds = frame.faceRect;
        // 脸部尺寸作为缩放基准
        float faceWidth = FaceStateDetector.getFaceSize(coords);
        Matrix mat = new Matrix();
        // The fly is drawn at half the face size; for example, a face size of 400 with a texture
        // 200 wide gives a scale of 1.0.
        float scale = (faceWidth * 0.5f) / w;

        faceAnchor.set(
                coords[90] / bounds.width(),
                (coords[91] - bounds.top) / bounds.height()
        );
        // 平滑移动向脸部
        target = moveToward(target, faceAnchor, flySpeed);
        // 根据目标方向翻转（飞向右则水平翻转）
        if (target.x < faceAnchor.x - arriveTolerance) {
            facing = -1.0f;
        } else if (target.x > faceAnchor.x + arriveTolerance) {
            facing = 1.0f;
        }

        // 按朝向水平缩放（朝向为 -1 时镜像）
        mat.postScale(scale * facing, scale);
        // 平移使贴纸中心对齐目标点
        float px = target.x * bounds.width() - facing * w * scale / 2;
        float py = target.y * bounds.height();
        mat.postTranslate(px, bounds.top + py - (h * scale / 2));
        mat.mapPoints(corners,
                new float[]{0, 0, w, 0, w, h, 0, h}
        );
        bugSprite.setVertexPositions(corners);
    }

    /**
     * The eating sprite at offset (0, 30, 30) with scale 0.8 lands at (0, 24, -24) relative to the
     * face, because the two 180-degree turns negate x and z. face.matrix is applied last.
     */
    private void placeSprite(BaseFilterProgram sprite, FaceData face, float tx, float ty, float tz, float scale) {
        android.opengl.Matrix.setIdentityM(sprite.getTransformMatrix(), 0);
        float[] m = sprite.getTransformMatrix();
        android.opengl.Matrix.scaleM(m, 0, scale, scale, scale);
        android.opengl.Matrix.rotateM(m, 0, 0, 0, 1, 0);
        android.opengl.Matrix.rotateM(m, 0, 180, 1, 0, 0);
        android.opengl.Matrix.rotateM(m, 0, 180, 0, 0, 1);
        android.opengl.Matrix.translateM(m, 0, tx, ty, tz);
        android.opengl.Matrix.multiplyMM(m, 0, face.matrix, 0, m.clone(), 0);
    }

    private PointF moveToward(PointF curr, PointF target, float speed) {
        long now = System.currentTimeMillis();
        // The step length is speed × elapsed seconds: 0.3 over 50 ms gives 0.015, and with 0.1
        // left the point moves 15% of the way. If the step reaches the target, a copy of the
        // target is returned. A zero total with non-negative elapsed time also takes that branch,
        // so the division is skipped.
        float dist = speed * (now - lastFrameTime) / 1_000;
        lastFrameTime = now;
        float total = GeometryUtils.distance(curr, target);
        if (dist < total) {
            float ratio = dist / total;
            float x = (1 - ratio) * curr.x + ratio * target.x;
            float y = (1 - ratio) * curr.y + ratio * target.y;
            return new PointF(x, y);
        } else {
            return new PointF(target.x, target.y);
        }
    }

    private PointF randomEdgePoint() {
        // t lies in [0, 4) because nextFloat is below 1. Its integer part picks the edge (0 left,
        // 1 right, 2 top, 3 bottom) and its fraction the position along it; for example, t = 2.3
        // gives (0.3, 0).
        float t = new Random().nextFloat() * 4;
        int seg = (int) t;
        PointF pt = new PointF();
        switch (seg) {
            case 0:
                pt.x = 0;
                pt.y = t - seg;
                break;
            case 1:
                pt.x = 1;
                pt.y = t - seg;
                break;
            case 2:
                pt.x = t - seg;
                pt.y = 0;
                break;
            case 3:
                pt.x = t - seg;
                pt.y = 1;
                break;
        }
        return pt;
    }

    @Override
    public boolean hasFiles() {
        for (int seq = 0; seq < 24; seq++) {
            // Fly frames exist only for indices 0 and 1, so they are checked inside the same loop
            // that covers the 24 eating frames.
            if (seq < 2) {
                File file1 = new File(dirPath + xiaoCangyingFramePrefix + (seq < 10 ? "0" + seq : seq) + ".png");
                if (!file1.exists()) return false;
            }
            File file2 = new File(dirPath + cangyingFramePrefix + (seq < 10 ? "0" + seq : seq) + ".png");
            if (!file2.exists()) return false;
        }
        return true;
    }

    @Override
    public void deleteFiles() {
        File file = new File(dirPath);
        if (file.exists()) {
            FileUtils.delete(file);
        }
    }
}
