package app.billing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import app.brilera.p3dio.P3dFile;
import app.photo.depth.Size;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Error logging, compression of depth data and decoding of picked images.
 */
public class ErrorLogger {

	public static void logError(String message, Throwable e) {
		Log.e("Photo 3D", message, e);
	}

	/**
	 * Compresses the bytes (compress true) or inflates them back (false). Null gives null; an empty
	 * array inflates to an empty array, and so does data that does not inflate (callers then find
	 * the wrong size).
	 */
	public static byte[] deflate(byte[] data, boolean compress) {
		if (data == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		if (compress) {
			Deflater deflater = new Deflater();
			deflater.setInput(data);
			deflater.finish();
			while (!deflater.finished()) {
				out.write(buffer, 0, deflater.deflate(buffer));
			}
			deflater.end();
		} else {
			Inflater inflater = new Inflater();
			inflater.setInput(data);
			try {
				while (!inflater.finished()) {
					int n = inflater.inflate(buffer);
					if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
						break;
					}
					out.write(buffer, 0, n);
				}
			} catch (DataFormatException e) {
				logError("Depth data does not inflate", e);
				return new byte[0];
			} finally {
				inflater.end();
			}
		}
		return out.toByteArray();
	}

	/**
	 * Decodes a picked image, sampled down while its long and short edges stay at or above the
	 * given sizes.
	 */
	public static Bitmap decodeBitmap(Context context, Uri uri, int longEdge, int shortEdge) throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		InputStream is = context.getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(is, null, opts);
		is.close();
		int imageLong = Math.max(opts.outWidth, opts.outHeight);
		int imageShort = Math.min(opts.outWidth, opts.outHeight);
		opts.inSampleSize = Math.max(1, Math.min(imageLong / Math.max(1, longEdge), imageShort / Math.max(1, shortEdge)));
		opts.inJustDecodeBounds = false;
		is = context.getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);
		is.close();
		if (bitmap == null) {
			throw new IOException("Not an image: " + uri);
		}
		return bitmap;
	}

	/**
	 * Scales and centre-crops the bitmap to exactly P3dFile.scaledSize(width, height).
	 */
	public static Bitmap decodeSampled(Bitmap bitmap, int width, int height) {
		if (bitmap == null) {
			return null;
		}
		Size size = P3dFile.scaledSize(width, height);
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// The longer axis, relative to the target's aspect, is cropped to match it.
		int cropW = w;
		int cropH = h;
		if ((long) w * size.height > (long) h * size.width) {
			cropW = (int) ((long) h * size.width / size.height);
		} else {
			cropH = (int) ((long) w * size.height / size.width);
		}
		Bitmap cropped = Bitmap.createBitmap(bitmap, (w - cropW) / 2, (h - cropH) / 2, Math.max(1, cropW), Math.max(1, cropH));
		return Bitmap.createScaledBitmap(cropped, size.width, size.height, true);
	}
}
