package app.photo.depth;

import android.util.Log;

import app.billing.ErrorLogger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Depth data
 */
public class DepthData {
    public byte[] data;
    public float strength = 0.5F;
    public float[] curve = new float[5];
    public float offsetX;
    public float offsetY;

    public DepthData(byte [] data, float offsetX, float offsetY)
    {
        this.data = data;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * Loads depth data from a stream.
     * @param stream input stream to load from
     * @param width expected width
     * @param height expected height
     * @return depth data, or null if the data is invalid
     * @throws IOException on file read error
     */
    public static DepthData read(DataInputStream stream, int width, int height) throws IOException {
        DepthData data = null;
        int version = stream.readInt();
        if (version == FORMAT_DEFAULT || version == FORMAT_REFOCUS || version == FORMAT_30) {
            int size = stream.readInt();
            // A negative size is treated as invalid. readBytes also yields null if the stream ends
            // before size bytes arrive.
            byte[] zData = size >= 0 ? readBytes(stream, size) : null;
            if (zData != null) {
                zData = ErrorLogger.deflate(zData, false);
                // The decompressed depth map must hold exactly one byte per pixel, for example
                // 640x480 gives 307200 bytes.
                size = width * height;
                if (zData.length != size) {
                    Log.e("Photo 3D", "Wrong z size " + zData.length + " " + size);
                } else {
                    // Older formats store positive depths one lower. Each positive byte is raised
                    // by one so all versions share the same scale.
                    if (version != FORMAT_30) {
                        for (int i = 0; i < zData.length; i++) {
                            if (zData[i] > 0) {
                                zData[i] = (byte) (zData[i] + 1);
                            }
                        }
                    }
                    // Version 1 has no stored offsets, so these defaults stay in place.
                    data = new DepthData(zData, 0.9F, LAYER_OFFSET_DELTA);

                    // Load offset
                    if (version >= FORMAT_REFOCUS) {
                        // Floats are stored as int fixed point scaled by 10000, for example 2500
                        // reads back as 0.25.
                        data.offsetX = ((float) stream.readInt()) / 10000.0F;
                        data.offsetY = ((float) stream.readInt()) / 10000.0F;
                    }

                    if (version == FORMAT_30) {
                        // Load strength and curve
                        data.strength = ((float) stream.readInt()) / 10000.0F;
                        for (int i = 0; i < 5; i++) {
                            data.curve[i] = ((float) stream.readInt()) / 10000.0F;
                        }
                    }
                }
            } else {
                Log.e("Photo 3D", "Invalid z size " + size);
            }
        } else {
            Log.e("Photo 3D", "Invalid z header");
        }

        return data;
    }

    /**
     * Writes this data to a stream.
     * Version 1 contains the size of z data and data itself.
     * Version 2 adds x,y offset.
     * Version 3 adds strength and curve values.
     * @param stream stream to write to
     * @throws IOException on file write error
     */
    public void write(DataOutputStream stream) throws IOException {
        byte[] zData = ErrorLogger.deflate(data, true);
        stream.writeInt(FORMAT_30);
        // A null compressed result is written as a zero length with no bytes, which keeps the
        // following fields aligned.
        if (zData != null) {
            stream.writeInt(zData.length);
            stream.write(zData);
        } else {
            stream.writeInt(0);
        }
        // The cast truncates toward zero, so values keep only four decimal places, for example
        // 0.12349 becomes 1234.
        stream.writeInt((int) (offsetX * 10000.0F));
        stream.writeInt((int) (offsetY * 10000.0F));
        stream.writeInt((int) (strength * 10000.0F));
        for (int i = 0; i < 5; i++) {
            stream.writeInt((int) (curve[i] * 10000.0F));
        }
    }

    /**
     * Reads the given number of bytes, growing the buffer as data arrives.
     * @return the bytes read, or null if the stream ends first
     */
    private static byte[] readBytes(DataInputStream stream, int size) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 65536));
        byte[] buffer = new byte[8192];
        int remaining = size;
        while (remaining > 0) {
            // read may return fewer bytes than requested, so the loop continues until remaining
            // reaches zero.
            int n = stream.read(buffer, 0, Math.min(buffer.length, remaining));
            if (n < 0) {
                return null;
            }
            out.write(buffer, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    // File format versions
    private final static int FORMAT_DEFAULT = 1;
    private final static int FORMAT_REFOCUS = 2;
    private final static int FORMAT_30 = 3;

    // Default layer offset
    private final static float LAYER_OFFSET_DELTA = 1.0F;
}
