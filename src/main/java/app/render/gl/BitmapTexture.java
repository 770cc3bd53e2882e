package app.render.gl;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Build;

/**
 * A texture with Bitmap data. Can be released later.
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class BitmapTexture {
	/**
	 * One-element scratch for GL id calls; use it only from the GL thread.
	 */
	public static int[] tempIds = new int[1];

	/**
	 * width and height record the source size and stay unchanged after any rescale in draw.
	 */
	public static BitmapTexture fromBitmap(Bitmap bitmap) {
		BitmapTexture tex = new BitmapTexture();
		tex.bitmap = bitmap;
		tex.width = bitmap.getWidth();
		tex.height = tex.bitmap.getHeight();
		return tex;
	}

	public Bitmap bitmap;

	/** Width */
	public int width;
	
	/** Height */
	public int height;
	
	/** OpenGL texture id */
	public int textureId;

	/** Id value when no texture has yet been created */
	static final int NO_TEXTURE = 0;

	/**
	 * Deletes the GL texture and resets the id; calling it again does nothing.
	 */
	public void release() {
		if (textureId != NO_TEXTURE) {
			tempIds[0] = textureId;
			GLES20.glDeleteTextures(1, tempIds, 0);
			textureId = NO_TEXTURE;
		}
	}

}
