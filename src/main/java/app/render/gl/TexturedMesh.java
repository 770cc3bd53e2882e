/*
 * Holds vertex, index and texture coordinate data in direct native-order buffers and draws them as
 * triangles with a PhotoRenderer's shader program. The constructor copies the arrays once. On the
 * first draw, draw creates the GL texture lazily: it scales the bitmap to power-of-two sides
 * within the device maximum and uploads it. Each draw binds the position and texture attributes,
 * sets the matrix uniform and draws. After upload the bitmap is recycled and dropped, so later
 * draws use only the texture id.
 */
package app.render.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import app.util.helpers.Helpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Mesh with attached texture.
 */
public class TexturedMesh {
	public FloatBuffer vertexBuffer;
	public final ShortBuffer indexBuffer;
	public final FloatBuffer texCoordBuffer;
	public BitmapTexture texture;
	/**
	 * Counts floats, not vertices: with 3 floats per vertex, 4 vertices give 12.
	 */
	public int vertexCount;
	/**
	 * Number of short indices passed to glDrawElements, three per triangle.
	 */
	public final int indexCount;

	/**
	 * Each vertex takes COORDS_PER_VERTEX floats in vertices and 2 in texuv; indices are 16-bit,
	 * so at most 65536 distinct vertices can be addressed.
	 */
	public TexturedMesh(BitmapTexture texture, float[] vertices, short[] indices, float[] texuv, int stride) {
		this.texture = texture;
		indexCount = indices.length;
		// In the constructor vertexBuffer is always null, so a new buffer is allocated every time,
		// at 4 bytes per float.
		if (vertexBuffer == null || vertices.length != vertexCount) {
			ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
			bb.order(ByteOrder.nativeOrder());
			vertexBuffer = bb.asFloatBuffer();
		}
		vertexCount = vertices.length;
		vertexBuffer.put(vertices);
		// Rewinds so GL reads from the first vertex.
		vertexBuffer.position(0);

		// initialize byte buffer for the draw list
		ByteBuffer dlb = ByteBuffer.allocateDirect(indices.length * 2);
		// Indices take 2 bytes each as shorts.
		dlb.order(ByteOrder.nativeOrder());
		indexBuffer = dlb.asShortBuffer();
		indexBuffer.put(indices);
		indexBuffer.position(0);
		// initialize byte buffer for the texture coordinates
		ByteBuffer texbb = ByteBuffer.allocateDirect(texuv.length * 4);
		texbb.order(ByteOrder.nativeOrder());
		texCoordBuffer = texbb.asFloatBuffer();
		texCoordBuffer.put(texuv);
		texCoordBuffer.position(0);
	}

	public void draw(float[] mvpMatrix, PhotoRenderer photoRenderer) {
		// Get handle to vertex shader's aPosition member
		int program = photoRenderer.program;
		// Looked up on every draw from the renderer's current program, which PhotoRenderer
		// recreates on each surface change.
		int mPositionHandle = GLES20.glGetAttribLocation(program, "aPosition");
		// Enable generic vertex attribute array
		GLES20.glEnableVertexAttribArray(mPositionHandle);
		// Prepare the vertex coordinate data
		GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, COORDS_PER_VERTEX * 4,
				vertexBuffer);
		// checkGlError throws on the first pending GL error, so any failed step aborts the draw
		// before glDrawElements.
		PhotoRenderer.checkGlError("aPosition");
		int mSamplerLoc = GLES20.glGetUniformLocation(program, "sTexture");
		// The sampler reads texture unit 0, the unit activated before the bind below.
		GLES20.glUniform1i(mSamplerLoc, 0);
		int mTextureCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoordinate");
		// Prepare the texturecoordinates
		texCoordBuffer.position(0);
		// Texture coordinates are two floats per vertex, tightly packed (stride 0).
		GLES20.glVertexAttribPointer(mTextureCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
		// Enable parameter
		GLES20.glEnableVertexAttribArray(mTextureCoordHandle);
		// First draw since the texture was created or released: build the GL texture.
		if (texture.textureId == BitmapTexture.NO_TEXTURE) {
			texture.release();
			// The shared tempIds array receives the maximum texture side from GL.
			GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, BitmapTexture.tempIds, 0);
			int maximum = BitmapTexture.tempIds[0];
			int width = texture.width;
			int height = texture.height;

			// round the size down to a power of two
			int top = 1 << 30;
			// Finds the highest set bit: width 1000 gives top 512, and width 0 ends with top 0,
			// which max(1, ...) turns into 1.
			while ((top & width) == 0 && top != 0) {
				top >>= 1;
			}
			width = Math.max(1, Math.min(top, maximum));
			top = 1 << 30;
			while (top != 0 && (top & height) == 0) {
				top >>= 1;
			}
			// Same rounding for height; the result is also capped at the device maximum.
			height = Math.max(1, Math.min(top, maximum));
			// The bitmap is rescaled only when a side changes, for example 1000x600 becomes
			// 512x512.
			if (texture.bitmap.getWidth() != width || texture.bitmap.getHeight() != height) {
				texture.bitmap = Bitmap.createScaledBitmap(texture.bitmap, width, height, true);
			}

			GLES20.glGenTextures(1, BitmapTexture.tempIds, 0);
			PhotoRenderer.checkGlError("glGenTextures");
			texture.textureId = BitmapTexture.tempIds[0];
			// texture.width and height still hold the size from fromBitmap, so the log shows the
			// size before scaling.
			Log.v("TextureBitmap", Helpers.newBuilderWith("Create texture, id=").append(texture.textureId).append(" size=").append(texture.width).append("x").append(texture.height).toString());
			// A zero id means glGenTextures gave no texture; then nothing is uploaded and the next
			// draw tries again.
			if (texture.textureId != BitmapTexture.NO_TEXTURE) {
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.textureId);
				PhotoRenderer.checkGlError("glBindTexture");

				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
						GLES20.GL_LINEAR);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
						GLES20.GL_LINEAR);
				PhotoRenderer.checkGlError("glTexParameteri");

				if (texture.bitmap != null) {
					// This blend function adds the source in full and scales the destination by
					// one minus source alpha, the formula for premultiplied colors.
					GLES20.glEnable(GLES20.GL_BLEND);
					GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
					GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, texture.bitmap, 0);
					PhotoRenderer.checkGlError("texImage2D");
					// glTexImage2D copies the pixels into GL, so the bitmap is recycled and
					// cleared here.
					texture.bitmap.recycle();
					texture.bitmap = null;
				}
			}
		}
		// Unit 0 is activated and bound on every draw, matching the sampler value set above.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.textureId);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		PhotoRenderer.checkGlError("texture");

		// get handle to shape's transformation matrix
		int mMVPMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
		PhotoRenderer.checkGlError("glGetUniformLocation");

		// Apply the projection and view transformation
		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);
		PhotoRenderer.checkGlError("glUniformMatrix4fv");

		// Draw the mesh
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, indexBuffer);

		// Disable vertex array
		GLES20.glDisableVertexAttribArray(mPositionHandle);
	}

	// Number of coordinates per vertex in this array
	static final int COORDS_PER_VERTEX = 3;

}
