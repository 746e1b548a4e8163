/*
 * Wraps a native face-tracking object held by a numeric handle, and unpacks data assets into
 * files. The public constructor creates the native object and marks it as owned, so finalization
 * deletes it through release. detectFaces runs the native detector on one image buffer, then
 * copies each found face's pose and landmarks into caller-supplied FaceData objects. The static
 * helpers read an asset whose header holds big-endian byte counts, then stream each XOR-encoded
 * segment into its file in header order.
 */
package com.dormelor.android;

import android.content.Context;

import com.ixvonix.lib.FaceData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Tracker {

    /**
     * Only when true does release delete the native object; the private constructor can wrap a
     * handle without taking ownership.
     */
    private boolean ownsHandle;
    /**
     * Zero means no native object; every instance wrapper passes this as the first native
     * argument.
     */
    private long nativeHandle;

    protected static native long createObj();

    protected static native void deleteObj(long handle);

    protected final native int calculate(long handle, byte[] buf, int scaleIdx, int width, int height, boolean frontCamera, int faceCount, float threshold);

    protected final native boolean getMyFace(long handle, int index, float[] rotation, float[] translation, float[] landmarks);

    protected final native void loadData(long handle, String appKey, String dataDir, String authIp);

    protected final native void setPara(long handle, float pupilBeta1, float dMax, float mouthFactor, float blurThreshold);

    @Override
    protected void finalize() {
        release();
    }

    /**
     * Synchronized so the check and clear happen together and deleteObj runs at most once per
     * handle; later calls find zero and do nothing.
     */
    private synchronized void release() {
        if (this.nativeHandle != 0) {
            if (this.ownsHandle) {
                this.ownsHandle = false;
                deleteObj(this.nativeHandle);
            }
            this.nativeHandle = 0;
        }
    }

    public Tracker() {
        this(createObj(), true);
    }

    private Tracker(long nat, boolean owns) {
        this.ownsHandle = owns;
        this.nativeHandle = nat;
    }

    public final void loadDataStrings(String AppKey, String DataDir, String AuthIP) {
        loadData(this.nativeHandle, AppKey, DataDir, AuthIP);
    }

    public final void setParameters(float Pupil_beta1, float D_max, float Mouth_factor, float MviewBlurTh) {
        setPara(this.nativeHandle, Pupil_beta1, D_max, Mouth_factor, MviewBlurTh);
    }

    /**
     * faces needs at least as many entries as calculate returns, each with its arrays allocated,
     * since getMyFace writes into them; e.g. a result of 2 fills faces[0] and faces[1], and zero
     * or less fills none.
     */
    public final int detectFaces(byte[] buf, int scaleidx, int width, int height, boolean frontCamera, FaceData[] faces, int FaceCount) {
        int FaceState = calculate(this.nativeHandle, buf, scaleidx, width, height, frontCamera, FaceCount, 0.8f);
        for (int i = 0; i < FaceState; i++) {
            FaceData f = faces[i];
            getMyFace(this.nativeHandle, i, f.rotation, f.translation, f.landmarks);
        }
        return FaceState;
    }

    // Reads a big-endian int from the first four bytes.
    private static int readInt(byte[] b) {
        // Masking with 255 stops sign extension; bytes 00 00 01 02 give 258.
        return (b[3] & 255) | ((b[2] & 255) << 8) | ((b[1] & 255) << 16) | ((b[0] & 255) << 24);
    }

    // Copies cont bytes from in to out, XOR-decoding each byte with 0x11.
    private static void copyDecrypted(InputStream in, FileOutputStream out, int cont, byte[] buf) {
        while (cont > 0) {
            try {
                // The last chunk reads only the remaining count so the next segment stays in the
                // stream; a count of 2500 reads 1024, 1024, then 452.
                int num = cont >= 1024 ? in.read(buf) : in.read(buf, 0, cont);
                for (int i = 0; i < num; i++) {
                    buf[i] = (byte) (buf[i] ^ 17);
                }
                out.write(buf, 0, num);
                cont -= num;
            } catch (Throwable e) {
                return;
            }
        }
    }

    /**
     * The header's three counts come first, then the segments back to back, so the copies must run
     * in header order on the one stream. Errors are swallowed and nothing is reported.
     */
    public static void extractThreeFiles(Context context, String nameIn, File f1, File f2, File f3) {
        try {
            InputStream in = context.getAssets().open(nameIn);
            try {
                byte[] buf = new byte[1024];
                // Each header read reuses buf, and readInt looks only at its first four bytes.
                in.read(buf, 0, 4);
                int first = readInt(buf);
                in.read(buf, 0, 4);
                int second = readInt(buf);
                in.read(buf, 0, 4);
                int third = readInt(buf);
                FileOutputStream out = new FileOutputStream(f1);
                copyDecrypted(in, out, first, buf);
                out.close();
                FileOutputStream out2 = new FileOutputStream(f2);
                copyDecrypted(in, out2, second, buf);
                out2.close();
                FileOutputStream out3 = new FileOutputStream(f3);
                copyDecrypted(in, out3, third, buf);
                out3.close();
                in.close();
            } catch (Throwable e) {
                in.close();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Same layout with two counts, but I/O errors from opening or writing propagate to the caller.
     */
    public static void extractTwoFiles(Context context, String nameIn, File f1, File f2) throws IOException {
        if (!f1.exists()) {
            f1.createNewFile();
        }
        if (!f2.exists()) {
            f1.createNewFile();
        }
        InputStream in = context.getAssets().open(nameIn);
        byte[] buf = new byte[1024];
        int cant = 0 + in.read(buf, 0, 4);
        int first = readInt(buf);
        int cant2 = cant + in.read(buf, 0, 4);
        int second = readInt(buf);
        FileOutputStream out = new FileOutputStream(f1);
        copyDecrypted(in, out, first, buf);
        out.close();
        FileOutputStream out2 = new FileOutputStream(f2);
        copyDecrypted(in, out2, second, buf);
        out2.close();
        in.close();
    }
}
