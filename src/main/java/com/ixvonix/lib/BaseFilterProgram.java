/*
 * Draws one textured layer with its own GL program, which subclasses render in applyFilter.
 * setFile or setFiles stores the image file names and builds the FrameSequence that drives
 * animation. loadTextures turns each name into a GlTexture, and bindTexture picks the texture for
 * the current frame. Each draw advances the sequence and then asks shouldDraw, which can gate the
 * layer on the mouth state read from landmark buffer 0. updateLandmarks fills the per-face
 * landmark buffers, projecting the extra points of the 74 and 75 sets through the face matrix, and
 * createProgram and releaseProgram own the shader and program ids.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for a GL program that draws one textured layer. The layer can be animated over a sequence
 * of image files, and a face check can gate it on each frame. A file must be set before draw,
 * setStarted, play or the frame setters are called, because they all use loopConfig.
 */
public abstract class BaseFilterProgram implements FilterHost {

    private static final String TAG = "BaseFilterProgram";

    /**
     * NONE draws whenever the sequence is active, OPEN needs FaceStateDetector.isLipOpen and LARGE
     * needs isLipWideOpen, as tested in shouldDraw.
     */
    public enum FaceCheck {NONE, OPEN, LARGE}

    private static final int LANDMARK_COUNT_75 = 75;

    private static final int LANDMARK_COUNT_68 = 68;

    /**
     * Milliseconds per frame used by the setFiles overloads without a duration; 1000 / 41 gives
     * about 24 frames per second.
     */
    private static final int DEFAULT_FRAME_DURATION = 41;

    /**
     * -1 means no linked program; releaseProgram and a failed link in createProgram both reset it
     * to -1.
     */
    public int programId;

    // Shader ids
    private int vertexShader, fragmentShader;

    protected Context context;

    protected TextureFilter filterType = TextureFilter.BASIC_TEXTURE_FILTER;

    protected float[] transformMatrix;

    protected BasicTextureFilter filterImpl;

    // Default is true
    private boolean enabled;

    private boolean faceCheckEnabled;

    // The filenames
    private List<String> fileNames;

    // The textures
    private List<GlTexture> textureList;

    /**
     * Replaced by every setFile or setFiles call, so each call starts a fresh sequence and any
     * setStartFrame, setLoopLength or setFrameDuration value applied earlier is lost.
     */
    private FrameSequence loopConfig;
    private boolean mipmap = true;

    private FaceCheck faceCheck;
    private int textureWidth;
    private int textureHeight;

    public MediaConfig config;
    protected LandmarkSet landmarkSet;
    protected List<float[]> landmarkBuffers;
    /**
     * Set in the constructor to 75, 74 or 68 to match landmarkSet.
     */
    protected int landmarkCount;
    private int frameIndex;

    public BaseFilterProgram(Context context, MediaConfig config) {
        this(context, LandmarkSet.LANDMARKS_75, config);
    }

    public BaseFilterProgram(Context context, LandmarkSet landmarkSet, MediaConfig config) {
        Logger.debug(TAG, getClass().getSimpleName() + ", construct");
        this.context = context;
        this.filterImpl = null;
        this.enabled = true;
        this.faceCheckEnabled = true;
        this.faceCheck = FaceCheck.NONE;
        this.programId = -1;
        this.vertexShader = -1;
        this.fragmentShader = -1;
        this.transformMatrix = new float[16];
        this.config = config;
        // Field initializers run before this body, so filterType is still BASIC_TEXTURE_FILTER
        // here and this switch picks BasicTextureFilter; setFilterType swaps the implementation
        // later.
        switch (filterType) {
            case BASIC_TEXTURE_FILTER:
                filterImpl = new BasicTextureFilter(this.context);
                break;
            case GRAY_TEXTURE_FILTER:
                filterImpl = new GrayscaleShaderProgram(this.context);
                break;
            case GRAY_FILTER:
                filterImpl = new GrayShaderProgram(this.context);
                break;
            case RANDOM_TEXTURE_FILTER:
                filterImpl = new FilterChain(this.context);
                break;
        }

        Matrix.setIdentityM(transformMatrix, 0);

        this.landmarkSet = landmarkSet;
        if (landmarkSet == LandmarkSet.LANDMARKS_75) {
            landmarkCount = LANDMARK_COUNT_75;
        } else if (landmarkSet == LandmarkSet.LANDMARKS_74) {
            landmarkCount = 74;
        } else {
            landmarkCount = LANDMARK_COUNT_68;
        }
        landmarkBuffers = new ArrayList<>();
        // Two buffers, indexed by the id passed to updateLandmarks. Each buffer holds 225 floats,
        // which is 75 points times 3 (x, y, z), enough for the largest set.
        for (int i = 0; i < 2; i++) {
            float[] buffer = new float[225];
            landmarkBuffers.add(buffer);
        }
        frameIndex = 0;
    }

    public void setMipmap(boolean mipmap) {
        this.mipmap = mipmap;
    }

    /**
     * A single image for the content.
     */
    public void setFile(String file) {
        fileNames = new ArrayList<>();
        fileNames.add(file);
        // A single still image gives a one-frame sequence with zero duration and PlayMode.NONE.
        loopConfig = new FrameSequence(fileNames.size(), 0, FrameSequence.PlayMode.NONE);
    }

    /**
     * Only one file name is kept, but the sequence counts frameCount frames with the given
     * duration and play mode.
     */
    public void setFile(String file, int frameCount, int frameDuration, FrameSequence.PlayMode loop) {
        fileNames = new ArrayList<>();
        fileNames.add(file);
        loopConfig = new FrameSequence(frameCount, frameDuration, loop, false);
    }

    public void setFiles(List<String> files) {
        // This overload uses the default 41 ms frames and PlayMode.LOOP.
        setFiles(files, DEFAULT_FRAME_DURATION);
    }

    public void setFiles(List<String> files, int frameDuration) {
        setFiles(files, frameDuration, FrameSequence.PlayMode.LOOP);
    }

    public void setFiles(List<String> files, FrameSequence.PlayMode loop) {
        setFiles(files, DEFAULT_FRAME_DURATION, loop);
    }

    public void setStarted(boolean started) {
        this.loopConfig.setStarted(started);
    }

    /**
     * Sets the source files for the content.
     */
    public void setFiles(List<String> files, int frameDuration, FrameSequence.PlayMode loop) {
        Logger.debug(TAG, getClass().getSimpleName() + ", filename");
        // The caller's list is stored by reference, so later changes to it change what
        // loadTextures reads.
        this.fileNames = files;
        loopConfig = new FrameSequence(files.size(), frameDuration, loop);
    }

    public void setFaceCheck(FaceCheck check) {
        faceCheck = check;
    }

    /**
     * Loads one texture per file, in list order. After the loop, textureWidth and textureHeight
     * hold the size of the last file loaded. If no file was set, nothing is loaded and textureList
     * keeps its old value.
     */
    protected void loadTextures(boolean mirrored) {
        Logger.debug(TAG, getClass().getSimpleName() + ", loadTextures");
        if (fileNames != null) {
            textureList = new ArrayList<>();
            for (int i = 0; i < fileNames.size(); i++) {
                GlTexture texture = new GlTexture(false);
                texture.loadFile(context, fileNames.get(i), mirrored, mipmap);
                textureWidth = texture.width;
                textureHeight = texture.height;
                textureList.add(texture);
            }
        }
    }

    protected boolean hasFiles() {
        return fileNames != null;
    }

    protected boolean isFirstTextureLoaded() {
        return textureList.get(0).premultiplied;
    }

    /**
     * Repeatable sequences bind the texture of the current frame; others always bind the first.
     * draw calls updateFrame before applyFilter, so a bind and unbind made inside applyFilter see
     * the same frame.
     */
    protected void bindTexture() {
        if (textureList != null) {
            if (loopConfig.isRepeatable()) {
                textureList.get(loopConfig.getCurrentFrame()).bind();
            } else {
                textureList.get(0).bind();
            }
        }
    }

    protected void unbindTexture() {
        if (textureList != null) {
            if (loopConfig.isRepeatable()) {
                textureList.get(loopConfig.getCurrentFrame()).unbind();
            } else {
                textureList.get(0).unbind();
            }
        }
    }

    public void setFilterType(TextureFilter filter) {
        Logger.debug(TAG, getClass().getSimpleName() + ", setFilterType");
        // The implementation and the program are rebuilt only when the type changes, and the
        // program only when a context is set. filterType is stored in every case.
        if (filter != filterType) {
            switch (filter) {
                case BASIC_TEXTURE_FILTER:
                    filterImpl = new BasicTextureFilter(context);
                    break;
                case GRAY_TEXTURE_FILTER:
                    filterImpl = new GrayscaleShaderProgram(context);
                    break;
                case GRAY_FILTER:
                    filterImpl = new GrayShaderProgram(context);
                    break;
                case RANDOM_TEXTURE_FILTER:
                    filterImpl = new FilterChain(context);
                    break;
            }

            if (context != null) {
                createProgram(filterImpl.getVertexShader(), filterImpl.getFragmentShader());
            }
        }
        filterType = filter;
    }

    public final float[] getTransformMatrix() {
        return transformMatrix;
    }

    /**
     * Returns whether the filter is enabled.
     */
    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void setContext(Context ctx) {
        Logger.debug(TAG, getClass().getSimpleName() + ", setContext");
        context = ctx;
    }

    public abstract void applyFilter(RenderFrame frame);

    public void onReset() {
    }

    @Override
    public void draw(RenderFrame frame) {
        // The sequence advances before the gate is checked, so animation time moves on even on
        // frames where the face check hides the layer.
        loopConfig.updateFrame();
        if (shouldDraw()) {
            applyFilter(frame);
        }
    }

    /**
     * Clears out the shader program.
     */
    protected final void releaseProgram() {
        // The -1 checks make a repeated call skip deletes that were already done, and
        // glUseProgram(0) comes first so the program is no longer current when it is deleted.
        Logger.debug(TAG, getClass().getSimpleName() + ", clear");
        GLES20.glUseProgram(0);
        GlUtil.checkGlError("glUseProgram 0");

        // remove the shaders from the program.
        if (vertexShader != -1) {
            GLES20.glDeleteShader(vertexShader);
            GlUtil.checkGlError("glDeleteShader");
            vertexShader = -1;
        }

        if (fragmentShader != -1) {
            GLES20.glDeleteShader(fragmentShader);
            GlUtil.checkGlError("glDeleteShader");
            fragmentShader = -1;
        }

        // remove program
        if (programId != -1) {
            GLES20.glDeleteProgram(programId);
            programId = -1;
            GlUtil.checkGlError("glDeleteProgram");
        }
    }

    /**
     * The compile status is not read here; a shader that fails to compile makes the link step in
     * createProgram fail.
     */
    private static int compileShader(final int type, final String shaderCode) {
        final int shaderHandle = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shaderHandle, shaderCode);
        GLES20.glCompileShader(shaderHandle);
        return shaderHandle;
    }

    /**
     * Calls releaseProgram first so a rebuild frees the old shaders and program. On a link failure
     * it logs the info log and releases again, leaving programId at -1.
     */
    protected void createProgram(String vertexShader, String fragmentShader) {
        Logger.debug(TAG, getClass().getSimpleName() + ", createProgram");
        // Free resource first
        releaseProgram();

        this.vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        this.fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);

        programId = GLES20.glCreateProgram();
        GLES20.glAttachShader(programId, this.vertexShader);
        GLES20.glAttachShader(programId, this.fragmentShader);
        GLES20.glLinkProgram(programId);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            Logger.error(TAG, "Could not link program: ");
            Logger.error(TAG, GLES20.glGetProgramInfoLog(programId));
            releaseProgram();
        }
    }

    /**
     * Copies the 68 tracked 2D points into the buffer for face id with stride 3 and z = 0. For the
     * 74 and 75 sets it then appends points 68 onward, built from 3D model points 17–19 and 24–26
     * (and 27 for 75). Each keeps the model x and z, takes its y from points3d[82] (27 * 3 + 1,
     * the y of point 27) raised by 40 to 60 units, and is projected to the image.
     */
    public void updateLandmarks(FaceData data, int id) {
        float[] landmarks = landmarkBuffers.get(id);
        for (int j = 0; j < LANDMARK_COUNT_68; j++) {
            landmarks[j * 3] = data.points2d[j * 2];
            landmarks[j * 3 + 1] = data.points2d[j * 2 + 1];
            landmarks[j * 3 + 2] = 0;
        }

        int h = config.getPreviewHeight();
        int w = config.getPreviewWidth();
        // Pinhole intrinsics matching CameraFrameThread.configure: with a 640x480 preview, fx =
        // 560, cx = 240 and cy = 320; with the 640x640 default, fx = 640 and cx = cy = 320.
        float fx = (h + w) * 0.5f;
        float cx = 0.5f * h;
        float cy = 0.5f * w;

        float[] face_matrix = data.matrix;

        if (landmarkSet == LandmarkSet.LANDMARKS_74) {
            short[] v = new short[]{17, 18, 19, 24, 25, 26};
            float[] x = new float[]{0f, 0f, 0f, 0f, 0f, 0f};
            float[] y = new float[]{-40f, -50f, -60f, -60f, -50f, -40f};
            for (int i = 0; i < 6; i++) {
                int idx = v[i] * 3;
                float x0 = data.points3d[idx] + x[i];
                float y0 = data.points3d[82] + y[i];
                float z0 = data.points3d[idx + 2];

                // face_matrix is read column-major: elements 2, 6, 10 and 14 form the depth row,
                // so x1 and y1 are the camera-space x and y divided by depth, scaled by fx and
                // shifted to the center.
                float w0 = face_matrix[2] * x0 + face_matrix[6] * y0
                        + face_matrix[10] * z0 + face_matrix[14];
                float x1 = (face_matrix[0] * x0 + face_matrix[4] * y0
                        + face_matrix[8] * z0 + face_matrix[12]) * fx / w0 + cx;
                float y1 = (face_matrix[1] * x0 + face_matrix[5] * y0
                        + face_matrix[9] * z0 + face_matrix[13]) * fx / w0 + cy;
                landmarks[(i + 68) * 3] = x1;
                landmarks[(i + 68) * 3 + 1] = y1;
                landmarks[(i + 68) * 3 + 2] = 0;
            }
        } else if (landmarkSet == LandmarkSet.LANDMARKS_75) {
            short[] v = new short[]{17, 18, 19, 24, 25, 26, 27};
            float[] x = new float[]{0f, 0f, 0f, 0f, 0f, 0f, 0f};
            float[] y = new float[]{-40f, -50f, -60f, -60f, -50f, -40f, -60f};
            for (int i = 0; i < 7; i++) {
                int idx = v[i] * 3;
                float x0 = data.points3d[idx] + x[i];
                float y0 = data.points3d[82] + y[i];
                float z0 = data.points3d[idx + 2];

                float w0 = face_matrix[2] * x0 + face_matrix[6] * y0
                        + face_matrix[10] * z0 + face_matrix[14];
                float x1 = (face_matrix[0] * x0 + face_matrix[4] * y0
                        + face_matrix[8] * z0 + face_matrix[12]) * fx / w0 + cx;
                float y1 = (face_matrix[1] * x0 + face_matrix[5] * y0
                        + face_matrix[9] * z0 + face_matrix[13]) * fx / w0 + cy;
                landmarks[(i + 68) * 3] = x1;
                landmarks[(i + 68) * 3 + 1] = y1;
                landmarks[(i + 68) * 3 + 2] = 0;
            }
        }

    }

    public void onLandmarks(FaceData data) {

    }

    public int getFrameIndex() {
        return frameIndex;
    }

    public float[] getLandmarkBuffer(int index) {
        return landmarkBuffers.get(index);
    }

    public int getTextureWidth() {
        return textureWidth;
    }

    public int getTextureHeight() {
        return textureHeight;
    }

    public void play(boolean restart) {
        loopConfig.play(restart);
    }

    public int getCurrentIndex() {
        return loopConfig.getCurrentFrame();
    }

    public void setFaceCheckEnabled(boolean check) {
        faceCheckEnabled = check;
    }

    public boolean isFaceCheckEnabled() {
        return faceCheckEnabled;
    }

    /**
     * Returns false whenever face checking is disabled or the sequence is inactive. The mouth
     * tests read only landmark buffer 0, the first face.
     */
    private boolean shouldDraw() {
        boolean shouldDraw = false;
        if (faceCheckEnabled && loopConfig.isActive()) {
            if (faceCheck == FaceCheck.LARGE) {
                shouldDraw = FaceStateDetector.isLipWideOpen(getLandmarkBuffer(0));
            } else if (faceCheck == FaceCheck.OPEN) {
                shouldDraw = FaceStateDetector.isLipOpen(getLandmarkBuffer(0));
            } else {
                shouldDraw = true;
            }
        }
        return shouldDraw;
    }

    public void setStartFrame(int start) {
        loopConfig.setDefaultFrame(start);
    }

    public void setLoopLength(int length) {
        loopConfig.setLoopLength(length);
    }

    public void setFrameDuration(int duration) {
        loopConfig.setFrameDuration(duration);
    }

    public FrameSequence getLoopConfig() {
        return loopConfig;
    }

}
