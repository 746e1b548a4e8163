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

/**
 * Builds MeshData either from a packed binary resource or by scanning OBJ text with regular
 * expressions.
 */
public class ObjMeshLoader {
    /**
     * loadObjMesh compiles its own copies of these expressions, so editing these constants does
     * not change parsing.
     */
    private static final String VERTEX_PATTERN = "v( +[\\d|\\.|\\+|\\-|e]+)( +[\\d|\\.|\\+|\\-|e]+)( +[\\d|\\.|\\+|\\-|e]+)";
    private static final String TEXCOORD_PATTERN = "vt( +[\\d|\\.|\\+|\\-|e]+)( +[\\d|\\.|\\+|\\-|e]+)";
    private static final String NORMAL_PATTERN = "vn( +[\\d|\\.|\\+|\\-|e]+)( +[\\d|\\.|\\+|\\-|e]+)";
    private static final String FACE_PATTERN_V = "f( +[\\d]+)( [\\d]+)( [\\d]+)( [\\d]+)?";
    private static final String FACE_PATTERN_VT = "f( +([\\d]+)/([\\d]+))( ([\\d]+)/([\\d]+))( ([\\d]+)/([\\d]+))( ([\\d]+)/([\\d]+))?";
    private static final String FACE_PATTERN_VTN = "f( +([\\d]+)/([\\d]+)/([\\d]+))( ([\\d]+)/([\\d]+)/([\\d]+))( ([\\d]+)/([\\d]+)/([\\d]+))( ([\\d]+)/([\\d]+)/([\\d]+))?";
    private static final String FACE_PATTERN_VN = "f( +([\\d]+)//([\\d]+))( ([\\d]+)//([\\d]+))( ([\\d]+)//([\\d]+))( ([\\d]+)/\\/([d]+))?";

    /**
     * Layout: four big-endian ints (float counts for vertices and tex coords, short count for
     * indices, float count for normals), four ignored ints, then the arrays in that order. Zero
     * tex or normal counts leave those arrays null; a negative count throws
     * NegativeArraySizeException; a short resource ends in RuntimeException.
     */
    public MeshData loadBinaryMesh(Context context, int resId) {
        InputStream resource = context.getResources().openRawResource(resId);
        DataInputStream dataInputStream = new DataInputStream(resource);
        MeshData obj = new MeshData();
        try {
            obj.vertexCount = dataInputStream.readInt();
            obj.texCoordCount = dataInputStream.readInt();
            obj.indexCount = dataInputStream.readInt();
            obj.normalCount = dataInputStream.readInt();
            // skip the remaining four header ints
            for (int i1 = 0; i1 < 4; ++i1) {
                dataInputStream.readInt();
            }
            obj.vertices = new float[obj.vertexCount];
            for (int i1 = 0; i1 < obj.vertexCount; ++i1) {
                obj.vertices[i1] = dataInputStream.readFloat();
            }
            if (obj.texCoordCount > 0) {
                obj.texCoords = new float[obj.texCoordCount];
                for (int i1 = 0; i1 < obj.texCoordCount; ++i1) {
                    obj.texCoords[i1] = dataInputStream.readFloat();
                }
            }
            obj.indices = new short[obj.indexCount];
            for (int i1 = 0; i1 < obj.indexCount; ++i1) {
                obj.indices[i1] = dataInputStream.readShort();
            }
            if (obj.normalCount > 0) {
                obj.normals = new float[obj.normalCount];
                for (int i1 = 0; i1 < obj.normalCount; ++i1) {
                    obj.normals[i1] = dataInputStream.readFloat();
                }
            }
            resource.close();
            return obj;
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("cannot load mesh from resource");
        }
    }

    /**
     * Reads the whole resource into a string using the platform default charset before scanning
     * it.
     */
    public MeshData loadObjMesh(Context context, int resId) {
        final InputStream resource = context.getResources().openRawResource(resId);
        DataInputStream dataInputStream = new DataInputStream(resource);
        final ArrayList array = new ArrayList();
        final ArrayList array2 = new ArrayList();
        final ArrayList array3 = new ArrayList();
        final ArrayList array4 = new ArrayList();
        final Map hashMap = new HashMap();
        final Map hashMap2 = new HashMap();
        final String s;
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final byte[] array5 = new byte[1024];
            while (true) {
                final int read = dataInputStream.read(array5);
                if (read == -1) {
                    break;
                }
                byteArrayOutputStream.write(array5, 0, read);
            }
            s = byteArrayOutputStream.toString();
            byteArrayOutputStream.close();
            dataInputStream.close();
            resource.close();
        } catch (IOException ex) {
            throw new RuntimeException("cannot load mesh from resource");
        }
        if (s == null) {
            return null;
        }
        // A space must follow "v", so "vt" and "vn" lines do not match here.
        final Matcher matcher = Pattern.compile("v( +[\\d|\\.|\\+|\\-|e]+)( +[\\d|\\.|\\+|\\-|e]+)( +[\\d|\\.|\\+|\\-|e]+)").matcher(s);
        while (matcher.find()) {
            array.add(new Float[]{Float.parseFloat(matcher.group(1)), Float.parseFloat(matcher.group(2)), Float.parseFloat(matcher.group(3))});
        }
        final Matcher matcher2 = Pattern.compile("vt( +[\\d|\\.|\\+|\\-|e]+)( +[\\d|\\.|\\+|\\-|e]+)").matcher(s);
        while (matcher2.find()) {
            array2.add(new Float[]{Float.parseFloat(matcher2.group(1)), Float.parseFloat(matcher2.group(2))});
        }
        final Matcher matcher3 = Pattern.compile("vn( +[\\d|\\.|\\+|\\-|e]+)( +[\\d|\\.|\\+|\\-|e]+)( +[\\d|\\.|\\+|\\-|e]+)").matcher(s);
        while (matcher3.find()) {
            array3.add(new Float[]{Float.parseFloat(matcher3.group(1)), Float.parseFloat(matcher3.group(2)), Float.parseFloat(matcher3.group(3))});
        }
        // Only faces in v/vt/vn form match; other face forms are skipped.
        final Matcher matcher4 = Pattern.compile("f( +([\\d]+)/([\\d]+)/([\\d]+))( ([\\d]+)/([\\d]+)/([\\d]+))( ([\\d]+)/([\\d]+)/([\\d]+))( ([\\d]+)/([\\d]+)/([\\d]+))?").matcher(s);
        while (matcher4.find()) {
            // Groups 1, 5, 9 and 13 hold a face's vertices; a quad's fourth vertex makes a second
            // triangle with the first and third.
            final int[] corners = matcher4.group(13) == null ? new int[]{1, 5, 9} : new int[]{1, 5, 9, 1, 9, 13};
            for (int i : corners) {
                final String[] split = matcher4.group(i).trim().split("/");
                // OBJ indices are 1-based; subtracting 1 makes them 0-based.
                final int n = Integer.parseInt(split[0].trim()) - 1;
                array4.add(n);
                if (split.length > 1) {
                    // Tex and normal indices are keyed by vertex index, so if faces disagree the
                    // last one wins.
                    hashMap.put(n, Integer.parseInt(split[1].trim()) - 1);
                }
                if (split.length > 2) {
                    hashMap2.put(n, Integer.parseInt(split[2].trim()) - 1);
                }
            }
        }
        MeshData loadObjMesh = new MeshData();
        // Counts are array lengths, not vertices: 100 positions give 300 floats.
        loadObjMesh.vertexCount = array.size() * 3;
        // One (u, v) pair per distinct vertex index that has a texture index.
        loadObjMesh.texCoordCount = hashMap.size() * 2;
        loadObjMesh.indexCount = array4.size();
        loadObjMesh.normalCount = hashMap2.size() * 3;
        loadObjMesh.vertices = new float[loadObjMesh.vertexCount];
        for (int n2 = 0; n2 < loadObjMesh.vertexCount; ++n2) {
            loadObjMesh.vertices[n2] = ((Float[]) array.get(n2 / 3))[n2 % 3];
        }
        if (loadObjMesh.texCoordCount > 0) {
            loadObjMesh.texCoords = new float[loadObjMesh.texCoordCount];
            int n3 = 0;
            // Walks positions in order, so every position must have a map entry; otherwise
            // unboxing null throws NullPointerException.
            for (int n4 = 0; n4 < array.size(); ++n4) {
                final int intValue = (Integer) hashMap.get(n4);
                loadObjMesh.texCoords[n3++] = ((Float[]) array2.get(intValue))[0];
                loadObjMesh.texCoords[n3++] = ((Float[]) array2.get(intValue))[1];
            }
        }
        loadObjMesh.indices = new short[loadObjMesh.indexCount];
        for (int n5 = 0; n5 < loadObjMesh.indexCount; ++n5) {
            // Indices must fit in a short; 40000 becomes -25536.
            loadObjMesh.indices[n5] = ((Integer) array4.get(n5)).shortValue();
        }
        if (loadObjMesh.normalCount > 0) {
            loadObjMesh.normals = new float[loadObjMesh.normalCount];
            int n6 = 0;
            for (int n7 = 0; n7 < array.size(); ++n7) {
                final int intValue2 = (Integer) hashMap2.get(n7);
                final float floatValue = ((Float[]) array3.get(intValue2))[0];
                final float floatValue2 = ((Float[]) array3.get(intValue2))[1];
                final float floatValue3 = ((Float[]) array3.get(intValue2))[2];
                loadObjMesh.normals[n6++] = floatValue;
                loadObjMesh.normals[n6++] = floatValue2;
                loadObjMesh.normals[n6++] = floatValue3;
            }
        }
        return loadObjMesh;
    }

    /**
     * Counts are element counts of the arrays. As a non-static inner class it needs an
     * ObjMeshLoader instance.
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
