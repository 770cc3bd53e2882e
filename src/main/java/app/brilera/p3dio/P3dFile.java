/*
 * Reads and writes the P3D layout: a UTF "P3D" tag, int version 0, image width and height, then
 * DepthData, paired with a JPEG placed either before it, followed by a start marker, or after it.
 * Import buffers the whole stream and first tries to parse it as P3D-first. If that fails, it
 * splits at the last start marker, storing the JPEG part as an imported file. The depth part is
 * center-cropped and resampled to 1.1 times the screen size and saved under the id's depth file.
 * Export writes one shared file and adds EXIF tags only to the JPEG-first form.
 */
package app.brilera.p3dio;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import app.photo.depth.DepthData;
import app.photo.depth.Size;
import app.photo.source.FileImageSource;
import app.photo.source.ImageSource;
import app.util.helpers.Helpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class P3dFile {

    /**
     * One depth file per id, named "z" joined with the id, inside the BrileRa storage directory.
     */
    public static File getFileFor(Context context, int id) {
        String fileName = Helpers.concatInt("z", id);
        return new File(getStorageDir(context), fileName);
    }

    public static File getStorageDir(Context context) {
        return new File(context.getFilesDir(), "BrileRa");
    }

    public static byte[] readAll(InputStream ip) throws IOException {

        ByteArrayOutputStream bo = new ByteArrayOutputStream();

        byte[] buf = new byte[4000];
        int len;

        // Stops on -1 at end of stream and also on a 0-byte read; ip is left open for the caller
        // to close.
        while ((len = ip.read(buf, 0, buf.length)) > 0) {
            bo.write(buf, 0, len);
        }

        return bo.toByteArray();
    }

    public static void saveData(Context context, int id, DepthData data) throws IOException {

        // Nothing is written, and no file is created, when there is no depth array.
        if (data == null || data.data == null) {
            return;
        }

        getStorageDir(context).mkdirs();

        File file = getFileFor(context, id);
        // Overwrites any earlier depth file for the same id.
        FileOutputStream fos = new FileOutputStream(file);
        DataOutputStream dos = new DataOutputStream(fos);

        data.write(dos);

        dos.flush();
        fos.flush();
        dos.close();
        fos.close();
    }

    public static void decodeAndFit(Context context, InputStream is, int screenWidth, int screenHeight, int id) throws IOException {

        DataInputStream dis = new DataInputStream(is);

        // Every format check throws IOException before saveData runs, so a rejected stream leaves
        // the saved depth file untouched.
        if (!dis.readUTF().equals("P3D")) {
            throw new IOException();
        }

        int ver = dis.readInt();
        if (ver != 0) {
            throw new IOException();
        }

        int bmpWidth = dis.readInt();
        int bmpHeight = dis.readInt();

        if (bmpWidth <= 0 || bmpHeight <= 0) {
            throw new IOException();
        }

        DepthData data = DepthData.read(dis, bmpWidth, bmpHeight);
        if (data == null || data.data == null) {
            throw new IOException();
        }

        // The product is taken as long so huge header dimensions cannot overflow into a small
        // value that passes this check.
        if ((long) data.data.length < (long) bmpWidth * bmpHeight) {
            throw new IOException();
        }

        // E.g. a 1080x1920 screen gives a 1188x2112 target.
        Size scaledSize = scaledSize(screenWidth, screenHeight);

        int targetWidth = scaledSize.width;
        int targetHeight = scaledSize.height;

        if (bmpWidth != targetWidth || bmpHeight != targetHeight) {

            // center-crop the depth map to the target aspect ratio and resample it
            byte[] newData = new byte[targetWidth * targetHeight];
            int x, y;

            int xpos, ypos;
            int xEnd, yEnd;

            // Cross-multiplying compares aspect ratios without division. A wider source keeps full
            // height and crops width: a 2000x1000 map fitted to 1000x1000 gives xEnd 1000 and xpos
            // 500, using columns 500 to 1499.
            if ((long) bmpWidth * targetHeight > (long) bmpHeight * targetWidth) {
                yEnd = bmpHeight;
                xEnd = (int) ((long) bmpHeight * targetWidth / targetHeight);
                xpos = (bmpWidth - xEnd) / 2;
                ypos = 0;
            } else {
                xEnd = bmpWidth;
                yEnd = (int) ((long) bmpWidth * targetHeight / targetWidth);
                ypos = (bmpHeight - yEnd) / 2;
                xpos = 0;
            }

            int index = 0;
            for (y = 0; y < targetHeight; y++) {
                // Picks the source row by integer scaling of y into the crop height, shifted by
                // ypos. E.g. with yEnd 1000 and targetHeight 500, y 3 reads source row 6.
                int offset = (int) (((long) y * yEnd / targetHeight + ypos) * bmpWidth + xpos);
                for (x = 0; x < targetWidth; x++) {
                    int scaledOffset = Helpers.scaleAndOffset(x, xEnd, targetWidth, offset);
                    // Any source index outside the depth array aborts the import with IOException
                    // instead of saving a partial map.
                    if (scaledOffset < 0 || scaledOffset >= data.data.length) {
                        throw new IOException();
                    }
                    newData[index++] = data.data[scaledOffset];
                }
            }

            data.data = newData;

        }

        saveData(context, id, data);
    }

    public static String importedFileName(int id) {
        return "imported" + id + ".jpg";
    }

    public static void writeImported(Context context, int id, InputStream is) throws IOException {

        String fileName = importedFileName(id);

        // MODE_PRIVATE replaces any earlier imported file for this id; is is not closed here.
        OutputStream os = context.openFileOutput(fileName, Context.MODE_PRIVATE);

        byte[] buf = new byte[1024];
        int len;
        while ((len = is.read(buf)) > 0) {
            os.write(buf, 0, len);
        }

        os.flush();
        os.close();

    }

    /**
     * Written between the JPEG and the P3D header when noExif is false, and searched for on
     * import.
     */
    public static final byte[] startMarker = "<p3d start>".getBytes();

    public static void importStream(InputStream is, Context context, int screenWidth, int screenHeight, int id) throws IOException {

        if (is == null) {
            throw new IOException();
        }

        // Buffering the whole input lets it be parsed twice: once as P3D-first, and again split
        // around the marker.
        byte[] buffer = readAll(is);

        ByteArrayInputStream inputStream1 = new ByteArrayInputStream(buffer);

        try {
            decodeAndFit(context, inputStream1, screenWidth, screenHeight, id);
            // Whatever decodeAndFit left unread in inputStream1, the trailing JPEG in the
            // P3D-first layout, is copied out.
            writeImported(context, id, inputStream1);

        } catch (IOException e) {

            // the file starts with the jpeg; find the last start marker that precedes the depth data
            int start = buffer.length - startMarker.length;
            int start2 = -1;

            // Scans backward, so the match nearest the end wins, and start2 is the index just past
            // the marker. E.g. a 5000-byte JPEG followed by the 11-byte marker gives start2 5011.
            outer:
            for (int i = start - 1; i >= 0; i--) {
                for (int j = 0; j < startMarker.length; j++) {
                    if (buffer[i + j] == startMarker[j]) {
                        if (j == startMarker.length - 1) {
                            start2 = i + j + 1;
                            break outer;
                        }
                    } else {
                        break;
                    }
                }
            }

            if (start2 < 0) {
                throw new IOException();
            }

            // Bytes 0 to start2 include the marker itself, so the stored JPEG ends with the marker
            // bytes.
            ByteArrayInputStream inputStream2 = new ByteArrayInputStream(buffer, 0, start2);

            writeImported(context, id, inputStream2);

            inputStream2 = new ByteArrayInputStream(buffer, start2, buffer.length - start2);

            // Errors from this second attempt propagate to the caller.
            decodeAndFit(context, inputStream2, screenWidth, screenHeight, id);

        }

    }

    public static Size scaledSize(int screenWidth, int screenHeight) {

        float k = 1.1f;

        // Each side grows by 10% and is truncated toward zero.
        return new Size((int) (screenWidth * k), (int) (screenHeight * k));
    }

    public static void writePhotoJpeg(Context context, OutputStream out, Bitmap bmp, ImageSource imageSource, int screenWidth, int screenHeight) {

        // safeOpen becomes true only after the source's original bytes were copied. When it stays
        // false, the bitmap is encoded as JPEG at quality 95. That bitmap is possibly a larger
        // thumbnail, for file sources.
        boolean safeOpen = false;

        Bitmap bitmap = bmp;

        if (imageSource instanceof FileImageSource) {

            int bmpWidth = bitmap.getWidth();
            int bmpHeight = bitmap.getHeight();

            // required size for a reference width of 1280 with the screen's aspect ratio
            float width = screenWidth;
            float scale = 1280.0f / width;
            // E.g. a 1080x2400 screen gives scale of about 1.185, a 1280x2844 base and a required
            // size of 1408x3128.
            Size size = scaledSize((int) (width * scale), (int) (screenHeight * scale));
            if (bmpWidth < size.width || bmpHeight < size.height) {
                // Replaces a bitmap smaller than the target with a thumbnail loaded at the
                // target's longer side, when the source can give one (a source that is the file
                // being written is still empty).
                Bitmap larger = imageSource.loadThumbnail(context, Math.max(size.width, size.height));
                if (larger != null) {
                    bitmap = larger;
                }
            }

        } else {

            InputStream inputStream = imageSource.openStream(context);

            if (inputStream != null) {
                try {
                    out.write(readAll(inputStream));
                    // The source's stream is closed; out stays open, so the start marker and the
                    // depth data can follow the JPEG.
                    inputStream.close();
                    safeOpen = true;
                } catch (IOException e) {
                    Log.e("Photo 3D", "Error in original jpg save");
                }
            }

        }

        if (!safeOpen && bitmap != null) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }

    }

    public static void writeP3d(Context context, OutputStream ostream, DepthData depthData, Bitmap bmp, ImageSource imageSource, int screenWidth, int screenHeight, boolean noExif) throws IOException {

        DataOutputStream o = new DataOutputStream(ostream);

        // With noExif false the layout is JPEG, marker, then P3D; with noExif true the P3D header
        // and depth come first and the JPEG is appended. importStream accepts either.
        if (!noExif) {
            writePhotoJpeg(context, o, bmp, imageSource, screenWidth, screenHeight);
            o.write(startMarker);
        }

        o.writeUTF("P3D");
        o.writeInt(0); // ver
        // bmp must be non-null here; these dimensions are what decodeAndFit later treats as the
        // depth map's size.
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();
        o.writeInt(bmpWidth);
        o.writeInt(bmpHeight);
        depthData.write(o);

        if (noExif) {
            writePhotoJpeg(context, o, bmp, imageSource, screenWidth, screenHeight);
        }

        // Flushes but does not close; closing ostream is left to the caller.
        ostream.flush();
    }

    /**
     * Every export overwrites the single shared brilera.p3d and returns a content Uri for it, or
     * null on failure.
     */
    public static Uri exportUri(Context context, DepthData depthData, Bitmap bmp, ImageSource imageSource, int screenWidth, int screenHeight, boolean noExif) {

        boolean ok = true;

        File outFile = null;
        FileOutputStream outputStream = null;
        try {
            File folder = new File(context.getFilesDir(), "/shared");
            // The mkdir result is ignored; an existing folder works the same.
            folder.mkdir();

            String fileName = "brilera.p3d";

            outFile = new File(folder, fileName);
            outputStream = new FileOutputStream(outFile);
            writeP3d(context, outputStream, depthData, bmp, imageSource, screenWidth, screenHeight, noExif);

        } catch (IOException e) {
            ok = false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        // EXIF is only written in the JPEG-first layout, which is the one used when noExif is
        // false.
        if (!noExif && ok) {
            try {
                ExifInterface exif;
                // ExifInterface rewrites the finished file in place; on failure the file is
                // deleted and null is returned.
                exif = new ExifInterface(outFile.getAbsolutePath());
                exif.setAttribute("Make", "Example Studio");
                exif.setAttribute("Model", "Photo 3D");
                // Locale.US keeps the digits ASCII in EXIF's colon-separated DateTime pattern,
                // taken from the file's modification time.
                exif.setAttribute(ExifInterface.TAG_DATETIME, new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date(outFile.lastModified())));
                exif.saveAttributes();
            } catch (IOException e) {
                e.printStackTrace();
                ok = false;
                outFile.delete();
            }
        }

        if (ok) {
            // The path segments match the shared folder and file name written above.
            return Uri.parse("content://com.quanevex.brilera.fileprovider" + "/shared/brilera.p3d");
        }

        return null;
    }

}
