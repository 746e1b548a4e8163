/*
 * Draws a flat square centered on the origin, placed by the public translateX, translateY and
 * scale fields. The constructor fills the position, color and texture streams and a native-order
 * index buffer in memory. setContext with a context sets GL state, compiles an inline shader pair,
 * links the program and creates the buffer objects; setContext(null) deletes them. draw builds the
 * projection, view and model product and issues one indexed draw of two triangles. It relies on a
 * prior non-null setContext, since it uses the program and index buffer created there.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class QuadSprite implements FilterHost {
    private MediaConfig config;
    private int program;
    /**
     * Uniform scale and translation applied in draw; with corners at ±0.5, scale is the side
     * length of the square in world units.
     */
    public float scale = 1;
    public float translateX;
    public float translateY;

    private int mvpLocation;

    private int positionLocation;
    private VertexStream positionBuffer;

    private int colorLocation;
    private VertexStream colorBuffer;

    private int texCoordLocation;
    private VertexStream texCoordBuffer;

    private IndexBuffer indexBuffer;

    private float[] modelMatrix = new float[16];
    private float[] viewMatrix = new float[16];
    private float[] mvpMatrix = new float[16];

    private ByteBuffer indexData = null;

    /**
     * Reported through isEnabled and setEnabled; draw itself does not consult it.
     */
    private boolean visible = true;

    @Override
    public final boolean isEnabled() {
        return visible;
    }

    @Override
    public final void setEnabled(boolean enabled) {
        visible = enabled;
    }

    public QuadSprite(MediaConfig config) {
        this.config = config;

        // A 1×1 square in the z = 0 plane, listed counterclockwise from the lower-left corner.
        final float[] vertices = {
            -0.5f, -0.5f, 0.f,
            +0.5f, -0.5f, 0.f,
            +0.5f, +0.5f, 0.f,
            -0.5f, +0.5f, 0.f,
        };
        positionBuffer = new VertexStream(4, new VertexLayout().addField(new PositionField()), this.config.isUseVbo(), GLES20.GL_DYNAMIC_DRAW);
        positionBuffer.putFloats(AttributeSemantic.Position, vertices, 0, 0, 4);

        // Each corner maps to the matching texture corner, from (0,0) at lower left to (1,1) at
        // upper right.
        final float[] textureCoordinates = {
            0.f, 0.f,
            1.f, 0.f,
            1.f, 1.f,
            0.f, 1.f
        };
        texCoordBuffer = new VertexStream(4, new VertexLayout().addField(new TexCoordAttribute()), this.config.isUseVbo(), GLES20.GL_DYNAMIC_DRAW);
        texCoordBuffer.putFloats(AttributeSemantic.TexCoords, textureCoordinates, 0, 0, 4);

        // Opaque white at all four corners; the fragment shader outputs this interpolated color,
        // so the square draws solid white.
        final float[] colorCoordinates = {
            1.f, 1.f, 1.f, 1.f,
            1.f, 1.f, 1.f, 1.f,
            1.f, 1.f, 1.f, 1.f,
            1.f, 1.f, 1.f, 1.f,
        };
        colorBuffer = new VertexStream(4, new VertexLayout().addField(new ColorAttribute()), this.config.isUseVbo(), GLES20.GL_DYNAMIC_DRAW);
        colorBuffer.putFloats(AttributeSemantic.Color, colorCoordinates, 0, 0, 4);

        // Two triangles, 0-1-2 and 2-3-0, share the diagonal from corner 0 to corner 2 and cover
        // the square with the same counterclockwise winding.
        final short[] indices = {
            0, 1, 2, 2, 3, 0
        };
        // Stored as 16-bit shorts, 2 bytes each, in native byte order with the position reset to
        // 0; setContext builds the index buffer from this on every non-null call.
        indexData = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder());
        ((Buffer) indexData.asShortBuffer().put(indices)).position(0);
    }

    /**
     * With a context, this sets GL state and builds the program and buffers. With null, it deletes
     * the vertex buffers and releases the index buffer.
     */
    @Override
    public final void setContext(Context context) {
        if (context != null) {
            // Clears to transparent black and turns off face culling and depth testing, so the
            // flat square draws whatever its winding or depth.
            GLES20.glClearColor(0.f,  0.f, 0.f, 0.f);
            GLES20.glDisable(GLES20.GL_CULL_FACE);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            // Camera at z = 10 looking toward negative z with +Y up, so the square at z = 0 lies
            // 10 units in front of it.
            Matrix.setLookAtM(viewMatrix, 0, 0.f, 0.f, 10.f, 0.f, 0.f, -5.f, 0.f, 1.f, 0.f);

            String vertexShader =
                "uniform mat4 u_MVPMatrix;      \n"
                    + "attribute vec4 a_Position;     \n"
                    + "attribute vec4 a_Color;        \n"
                    + "attribute vec2 a_TexCoordinate;\n"
                    + "varying vec2 v_TexCoordinate;  \n"
                    + "varying vec4 v_Color;          \n"
                    + "void main()                    \n"
                    + "{                              \n"
                    + "   v_Color = a_Color;          \n"
                    + "v_TexCoordinate = a_TexCoordinate;\n"
                    + "   gl_Position = u_MVPMatrix   \n"
                    + "               * a_Position;   \n"
                    + "}                              \n";

            // shader receives the vertex shader only after it compiles; on failure it stays 0 and
            // the check after the loop throws.
            int shader = 0;
            int status[] = new int[1];

            int vertex_shader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
            // The do/while(false) blocks let break skip the remaining steps at the first failure.
            do {
                if (0 == vertex_shader) {
                    break;
                }
                GLES20.glShaderSource(vertex_shader, vertexShader);
                GLES20.glCompileShader(vertex_shader);
                GLES20.glGetShaderiv(vertex_shader, GLES20.GL_COMPILE_STATUS, status, 0);
                if (GLES20.GL_FALSE == status[0]) {
                    GLES20.glDeleteShader(vertex_shader);
                    break;
                }
                shader = vertex_shader;
            } while (false);
            if (0 == shader) {
                throw new RuntimeException("Error creating vertex shader.");
            }

            // The fragment shader writes only the interpolated vertex color.
            String fragmentShader =
                "precision mediump float;       \n"
                    + "varying vec4 v_Color;          \n"
                    + "varying vec2 v_TexCoordinate;   \n"
                    + "void main()                    \n"
                    + "{                              \n"
                    + " gl_FragColor = v_Color;     \n"
                    + "}                              \n";
            // Unlike the vertex block, this one marks failure by resetting fragment_shader itself
            // to 0.
            int fragment_shader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
            do {
                if (0 == fragment_shader) {
                    break;
                }
                GLES20.glShaderSource(fragment_shader, fragmentShader);
                GLES20.glCompileShader(fragment_shader);
                GLES20.glGetShaderiv(fragment_shader, GLES20.GL_COMPILE_STATUS, status, 0);
                if (GLES20.GL_FALSE == status[0]) {
                    GLES20.glDeleteShader(fragment_shader);
                    fragment_shader = 0;
                }
            } while (false);
            if (0 == fragment_shader) {
                throw new RuntimeException("Error creating fragment shader.");
            }

            program = GLES20.glCreateProgram();
            do {
                if (0 == program) {
                    break;
                }
                GLES20.glAttachShader(program, shader);
                GLES20.glAttachShader(program, fragment_shader);
                // Attribute indices are bound before linking, since glBindAttribLocation takes
                // effect only at link time; the locations are still queried after linking below.
                GLES20.glBindAttribLocation(program, 0, "a_Position");
                GLES20.glBindAttribLocation(program, 1, "a_Color");
                GLES20.glBindAttribLocation(program, 2, "a_TexCoordinate");
                GLES20.glLinkProgram(program);
                GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
                if (GLES20.GL_FALSE == status[0]) {
                    GLES20.glDeleteProgram(program);
                    program = 0;
                }
            } while (false);
            if (0 == program) {
                throw new RuntimeException("Error creating program.");
            }
            // A failed compile or link has already thrown, so program is nonzero here; it is made
            // current before the locations are queried.
            GLES20.glUseProgram(program);
            mvpLocation = GLES20.glGetUniformLocation(program, "u_MVPMatrix");

            positionLocation = GLES20.glGetAttribLocation(program, "a_Position");

            colorLocation = GLES20.glGetAttribLocation(program, "a_Color");

            texCoordLocation = GLES20.glGetAttribLocation(program, "a_TexCoordinate");

            // Buffer objects are created from the data the constructor filled in.
            colorBuffer.createVbo();
            texCoordBuffer.createVbo();
            positionBuffer.createVbo();

            indexBuffer = new IndexBuffer(indexData, config.isUseVbo(), GLES20.GL_DYNAMIC_DRAW);
        } else {
            colorBuffer.deleteVbo();
            texCoordBuffer.deleteVbo();
            positionBuffer.deleteVbo();
            // indexBuffer is null only if setContext has never run with a context.
            if (indexBuffer != null) {
                indexBuffer.delete();
            }
        }
    }

    @Override
    public final void draw(RenderFrame frame) {
        GLES20.glUseProgram(program);
        // translateM and then scaleM post-multiply, so a vertex is scaled first and then moved:
        // with scale 2 and translateX 1, corner (0.5, 0.5) becomes (1, 1) and then (2, 1).
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, translateX, translateY, 0.f);
        Matrix.scaleM(modelMatrix, 0, scale, scale, scale);
        // The result is mvp = projection × view × model; the clone keeps the input apart from the
        // output, because multiplyMM leaves the result undefined when they overlap.
        Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, frame.projectionMatrix, 0, mvpMatrix.clone(), 0);
        GLES20.glEnableVertexAttribArray(positionLocation);
        positionBuffer.enableAttribute(positionLocation, AttributeSemantic.Position);

        GLES20.glEnableVertexAttribArray(colorLocation);
        colorBuffer.enableAttribute(colorLocation, AttributeSemantic.Color);

        GLES20.glEnableVertexAttribArray(texCoordLocation);
        texCoordBuffer.enableAttribute(texCoordLocation, AttributeSemantic.TexCoords);

        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);

        // Six indices draw both triangles; the attribute arrays stay enabled after this call.
        indexBuffer.draw(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, 0);
    }
}
