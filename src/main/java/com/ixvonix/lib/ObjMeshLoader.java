/*
 * Loads a mesh resource into flat arrays of positions, texture coordinates, normals and 16-bit
 * indices. The binary path reads a big-endian header of counts followed by the arrays; the text
 * path scans OBJ text with regular expressions and rebuilds one texture coordinate and one normal
 * per position from the faces. Both return a MeshData whose counts are numbers of array elements,
 * not of vertices.
 */
package com.ixvonix.lib;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ObjMeshLoader {
    private static final String VERTEX_PATTERN = "v( +[\\d|\\.|\\+|\\-|e]+)( +[\\d|\\.|\\+|\\-|e]+)( +[\\d|\\.|\\+|\\-|e]+)";
    private static final String TEXCOORD_PATTERN = "vt( +[\\d|\\.|\\+|\\-|e]+)( +[\\d|\\.|\\+|\\-|e]+)";
    private static final String NORMAL_PATTERN = "vn( +[\\d|\\.|\\+|\\-|e]+)( +[\\d|\\.|\\+|\\-|e]+)";
    private static final String FACE_PATTERN_V = "f( +[\\d]+)( [\\d]+)( [\\d]+)( [\\d]+)?";
    private static final String FACE_PATTERN_VT = "f( +([\\d]+)/([\\d]+))( ([\\d]+)/([\\d]+))( ([\\d]+)/([\\d]+))( ([\\d]+)/([\\d]+))?";
    private static final String FACE_PATTERN_VTN = "f( +([\\d]+)/([\\d]+)/([\\d]+))( ([\\d]+)/([\\d]+)/([\\d]+))( ([\\d]+)/([\\d]+)/([\\d]+))( ([\\d]+)/([\\d]+)/([\\d]+))?";
    private static final String FACE_PATTERN_VN = "f( +([\\d]+)//([\\d]+))( ([\\d]+)//([\\d]+))( ([\\d]+)//([\\d]+))( ([\\d]+)/\\/([d]+))?";

    /**
     * Layout: eight big-endian ints, the first four being float, float, short and float counts,
     * then the arrays in that order; zero texture or normal counts mean those arrays are absent.
     * Counts 12, 8, 6 and 0 read 32 header bytes, then 48, 32 and 12 bytes of data. A truncated
     * stream throws EOFException, rethrown as RuntimeException.
     */
    public MeshData loadBinaryMesh(Context context, int resId) {
        InputStream resource = context.getResources().openRawResource(resId);
        DataInputStream dataInputStream = new DataInputStream(resource);
        MeshData mesh = new MeshData();
        try {
            mesh.vertexCount = dataInputStream.readInt();
            mesh.texCoordCount = dataInputStream.readInt();
            mesh.indexCount = dataInputStream.readInt();
            mesh.normalCount = dataInputStream.readInt();
            // skip the remaining four header ints
            for (int i = 0; i < 4; ++i) {
                dataInputStream.readInt();
            }
            // Element count, so 12 floats are four xyz positions.
            mesh.vertices = new float[mesh.vertexCount];
            for (int i = 0; i < mesh.vertexCount; ++i) {
                mesh.vertices[i] = dataInputStream.readFloat();
            }
            if (mesh.texCoordCount > 0) {
                mesh.texCoords = new float[mesh.texCoordCount];
                for (int i = 0; i < mesh.texCoordCount; ++i) {
                    mesh.texCoords[i] = dataInputStream.readFloat();
                }
            }
            mesh.indices = new short[mesh.indexCount];
            for (int i = 0; i < mesh.indexCount; ++i) {
                mesh.indices[i] = dataInputStream.readShort();
            }
            if (mesh.normalCount > 0) {
                mesh.normals = new float[mesh.normalCount];
                for (int i = 0; i < mesh.normalCount; ++i) {
                    mesh.normals[i] = dataInputStream.readFloat();
                }
            }
            resource.close();
            return mesh;
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("cannot load mesh from resource");
        }
    }

    /**
     * Only faces written as v/t/n at every corner are read; a position that no face references has
     * no map entry, and unboxing its null lookup below throws NullPointerException.
     */
    public MeshData loadObjMesh(Context context, int resId) {
        final InputStream resource = context.getResources().openRawResource(resId);
        DataInputStream dataInputStream = new DataInputStream(resource);
        final ArrayList<Float[]> positions = new ArrayList<>();
        final ArrayList<Float[]> texCoords = new ArrayList<>();
        final ArrayList<Float[]> normals = new ArrayList<>();
        final ArrayList<Integer> indices = new ArrayList<>();
        final Map<Integer, Integer> texIndexByVertex = new HashMap<>();
        final Map<Integer, Integer> normalIndexByVertex = new HashMap<>();
        final String text;
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final byte[] chunk = new byte[1024];
            while (true) {
                final int read = dataInputStream.read(chunk);
                if (read == -1) {
                    break;
                }
                byteArrayOutputStream.write(chunk, 0, read);
            }
            // Decoded with the platform default charset.
            text = byteArrayOutputStream.toString();
            byteArrayOutputStream.close();
            dataInputStream.close();
            resource.close();
        } catch (IOException ex) {
            throw new RuntimeException("cannot load mesh from resource");
        }
        if (text == null) {
            return null;
        }
        // A space must follow the v, so vt and vn lines do not match here; each match yields one
        // xyz position.
        final Matcher vertexMatcher = Pattern.compile("v( +[\\d|\\.|\\+|\\-|e]+)( +[\\d|\\.|\\+|\\-|e]+)( +[\\d|\\.|\\+|\\-|e]+)").matcher(text);
        while (vertexMatcher.find()) {
            positions.add(new Float[]{Float.parseFloat(vertexMatcher.group(1)), Float.parseFloat(vertexMatcher.group(2)), Float.parseFloat(vertexMatcher.group(3))});
        }
        final Matcher texCoordMatcher = Pattern.compile("vt( +[\\d|\\.|\\+|\\-|e]+)( +[\\d|\\.|\\+|\\-|e]+)").matcher(text);
        while (texCoordMatcher.find()) {
            texCoords.add(new Float[]{Float.parseFloat(texCoordMatcher.group(1)), Float.parseFloat(texCoordMatcher.group(2))});
        }
        final Matcher normalMatcher = Pattern.compile("vn( +[\\d|\\.|\\+|\\-|e]+)( +[\\d|\\.|\\+|\\-|e]+)( +[\\d|\\.|\\+|\\-|e]+)").matcher(text);
        while (normalMatcher.find()) {
            normals.add(new Float[]{Float.parseFloat(normalMatcher.group(1)), Float.parseFloat(normalMatcher.group(2)), Float.parseFloat(normalMatcher.group(3))});
        }
        final Matcher faceMatcher = Pattern.compile("f( +([\\d]+)/([\\d]+)/([\\d]+))( ([\\d]+)/([\\d]+)/([\\d]+))( ([\\d]+)/([\\d]+)/([\\d]+))( ([\\d]+)/([\\d]+)/([\\d]+))?").matcher(text);
        while (faceMatcher.find()) {
            // Groups 1, 5, 9 and 13 hold a face's vertices; a quad's fourth vertex makes a second
            // triangle with the first and third.
            final int[] corners = faceMatcher.group(13) == null ? new int[]{1, 5, 9} : new int[]{1, 5, 9, 1, 9, 13};
            // For "f 1/1/1 2/2/2 3/3/3 4/4/4" the corners are groups 1, 5, 9, 1, 9, 13, giving
            // indices 0, 1, 2, 0, 2, 3.
            for (int i : corners) {
                // Group 1 keeps its leading spaces, hence the trim before splitting into vertex,
                // texture and normal numbers.
                final String[] split = faceMatcher.group(i).trim().split("/");
                // OBJ numbers from 1, the arrays from 0.
                final int vertexIndex = Integer.parseInt(split[0].trim()) - 1;
                indices.add(vertexIndex);
                if (split.length > 1) {
                    // Keyed by position, so a position used with several texture coordinates keeps
                    // the last one seen; the same holds for normals.
                    texIndexByVertex.put(vertexIndex, Integer.parseInt(split[1].trim()) - 1);
                }
                if (split.length > 2) {
                    normalIndexByVertex.put(vertexIndex, Integer.parseInt(split[2].trim()) - 1);
                }
            }
        }
        MeshData mesh = new MeshData();
        mesh.vertexCount = positions.size() * 3;
        // Map sizes count the positions that faces reference, times floats per entry.
        mesh.texCoordCount = texIndexByVertex.size() * 2;
        mesh.indexCount = indices.size();
        mesh.normalCount = normalIndexByVertex.size() * 3;
        mesh.vertices = new float[mesh.vertexCount];
        for (int i = 0; i < mesh.vertexCount; ++i) {
            // i / 3 picks the position and i % 3 the component: i = 7 reads the y of position 2.
            mesh.vertices[i] = positions.get(i / 3)[i % 3];
        }
        if (mesh.texCoordCount > 0) {
            mesh.texCoords = new float[mesh.texCoordCount];
            int out = 0;
            for (int vertex = 0; vertex < positions.size(); ++vertex) {
                // Texture coordinates are laid out in position order, so they line up with
                // vertices rather than with face corners.
                final int texIndex = texIndexByVertex.get(vertex);
                mesh.texCoords[out++] = texCoords.get(texIndex)[0];
                mesh.texCoords[out++] = texCoords.get(texIndex)[1];
            }
        }
        mesh.indices = new short[mesh.indexCount];
        for (int i = 0; i < mesh.indexCount; ++i) {
            // Narrowed to 16 bits, so indices above 32767 wrap to negative values.
            mesh.indices[i] = indices.get(i).shortValue();
        }
        if (mesh.normalCount > 0) {
            mesh.normals = new float[mesh.normalCount];
            int out = 0;
            for (int vertex = 0; vertex < positions.size(); ++vertex) {
                final int normalIndex = normalIndexByVertex.get(vertex);
                mesh.normals[out++] = normals.get(normalIndex)[0];
                mesh.normals[out++] = normals.get(normalIndex)[1];
                mesh.normals[out++] = normals.get(normalIndex)[2];
            }
        }
        return mesh;
    }

    /**
     * Non-static inner class, so instances belong to a loader; array fields stay null when their
     * count is zero.
     */
    public class MeshData {
        public int vertexCount = 0;
        public int texCoordCount = 0;
        public int normalCount = 0;
        public int indexCount = 0;
        public float[] vertices = null;
        public float[] texCoords = null;
        public float[] normals = null;
        public short[] indices = null;
    }
}
