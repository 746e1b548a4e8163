/*
 * Drives one effect of each kind frame by frame, using faces built by Faces. The tests inspect the
 * programs each effect holds in its faceOverlay, faceUnderlay, faceModels and screenOverlay
 * groups. A Faces.Stage binds an effect to the context and feeds it face frames, after which the
 * tests read loop state, face-check flags or vertex data from chosen children. Before each test,
 * storage is emptied and FileUtils.prepare runs. instrumentedPackages has Robolectric instrument
 * the com.ixvonix.lib package.
 */
package com.ixvonix.lib;

import static com.ixvonix.lib.Faces.CLOSED;
import static com.ixvonix.lib.Faces.LIDS_OPEN;
import static com.ixvonix.lib.Faces.LIDS_SHUT;
import static com.ixvonix.lib.Faces.OPEN;
import static com.ixvonix.lib.Faces.WIDE;
import static com.ixvonix.lib.Faces.face;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Collections;

/**
 * One effect of each kind, driven by faces the test builds; the packs come from the built-in art.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ixvonix.lib")
public class EffectStateTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Faces.emptyStorage();
        FileUtils.prepare(context);
    }

    /**
     * Children are taken by index and cast, so these tests depend on the order in which each
     * effect adds its programs.
     */
    private static BaseFilterProgram child(RenderGroup group, int i) {
        return (BaseFilterProgram) group.getChildren().get(i);
    }

    @Test
    public void spriteEffectPlaysOncePerMouthOpening() {
        // With the mouth closed the one-shot sparkle stays idle. The first open frame starts it,
        // and after 30 more open frames it has ended even though the mouth is still open.
        Faces.Stage stage = new Faces.Stage(new SparkleEffect(), context);
        FrameSequence sparkle = child(stage.effect.faceOverlay, 0).getLoopConfig();
        stage.frame(face(0, CLOSED, LIDS_OPEN));
        assertFalse(sparkle.isOneTimeRunning());
        stage.frame(face(0, OPEN, LIDS_OPEN));
        assertTrue(sparkle.isOneTimeRunning());
        stage.frames(30, face(0, OPEN, LIDS_OPEN));
        assertFalse(sparkle.isOneTimeRunning());
        // It runs again only after a closed frame followed by a new opening, so it plays once per
        // opening.
        stage.frame(face(0, CLOSED, LIDS_OPEN));
        stage.frame(face(0, OPEN, LIDS_OPEN));
        assertTrue(sparkle.isOneTimeRunning());
    }

    /** A group that has no handler yet still passes frames on to its nested groups. */
    @Test
    public void aGroupWithoutAHandlerUpdatesItsNestedGroups() {
        Faces.Stage stage = new Faces.Stage(new SparkleEffect(), context);
        // The stage's root is nested in a fresh group that has no handler. An empty face list
        // passed to that group must still leave the sparkle program enabled.
        RenderGroup unhandled = new RenderGroup();
        unhandled.addChild(stage.root);
        unhandled.updateFrames(Collections.<FaceData>emptyList());
        assertTrue(child(stage.effect.faceOverlay, 0).isEnabled());
    }

    @Test
    public void meshFollowsEachFacesLandmarks() throws Exception {
        Faces.Stage stage = new Faces.Stage(new FearEffect(), context);
        Face2DRenderer mesh = (Face2DRenderer) child(stage.effect.faceUnderlay, 0);
        // vertexBuffer is private, so it is read by reflection.
        Field field = Face2DRenderer.class.getDeclaredField("vertexBuffer");
        field.setAccessible(true);
        VertexStream vertices = (VertexStream) field.get(mesh);

        // Two faces are sent in one frame. The position at vertex 8 is then checked as 420 and
        // 550, within 0.01.
        stage.frame(face(0, WIDE, LIDS_OPEN), face(1, CLOSED, LIDS_OPEN, 100));
        float[] chin = vertices.getFloats(AttributeSemantic.Position, 8);
        assertEquals(420, chin[0], 0.01);
        assertEquals(550, chin[1], 0.01);
    }

    @Test
    public void modelEffectBlinksAndOpensItsLids() {
        BlinkEffect blink = new BlinkEffect();
        Faces.Stage stage = new Faces.Stage(blink, context);
        // The blink effect selects the gray texture filter.
        assertEquals(TextureFilter.GRAY_FILTER, blink.filterType);
        DiffuseModelRenderer box = (DiffuseModelRenderer) child(blink.faceModels, 0);

        stage.frame(face(0, CLOSED, LIDS_OPEN));
        assertFalse(box.getLoopConfig().isOneTimeRunning());
        // Vertex 201's y is recorded after a frame with mouth closed and lids open. A lids-shut
        // frame then starts the one-shot, and after a wide-mouth frame the same y is larger.
        float closedLid = box.getPositions(201)[1];
        stage.frame(face(0, CLOSED, LIDS_SHUT));
        assertTrue(box.getLoopConfig().isOneTimeRunning());
        stage.frame(face(0, WIDE, LIDS_OPEN));
        assertTrue(box.getPositions(201)[1] > closedLid);
    }

    @Test
    public void fullScreenEffectExplodesThenReturnsToTheFuse() {
        Faces.Stage stage = new Faces.Stage(new BombEffect(), context);
        // Index 0 of screenOverlay is the explosion. Indexes 0 and 3 of faceModels are the head
        // and the fuse.
        BaseFilterProgram explosion = child(stage.effect.screenOverlay, 0);
        BaseFilterProgram head = child(stage.effect.faceModels, 0);
        BaseFilterProgram fuse = child(stage.effect.faceModels, 3);

        // An open mouth leaves the fuse checking faces and the explosion off. A wide mouth turns
        // the explosion on and the fuse and head off.
        stage.frame(face(0, OPEN, LIDS_OPEN));
        assertTrue(fuse.isFaceCheckEnabled());
        assertFalse(explosion.isFaceCheckEnabled());
        stage.frame(face(0, WIDE, LIDS_OPEN));
        assertTrue(explosion.isFaceCheckEnabled());
        assertFalse(fuse.isFaceCheckEnabled());
        assertFalse(head.isFaceCheckEnabled());
        // After 20 closed frames the head is back on. After 110 more the fuse returns and the head
        // is off again.
        stage.frames(20, face(0, CLOSED, LIDS_OPEN));
        assertTrue(head.isFaceCheckEnabled());
        stage.frames(110, face(0, CLOSED, LIDS_OPEN));
        assertTrue(fuse.isFaceCheckEnabled());
        assertFalse(head.isFaceCheckEnabled());
    }
}
