/*
 * Draws the carousel's image in OpenGL, either as one full texture or as layered pages. Level 0 is
 * split into a front and a back piece at depthMap.offsetX. Levels 1 to 5 are split into left and
 * right halves at depthMap.strength. onDrawFrame draws only the full texture when it exists;
 * otherwise it draws the front/back pair and each complete page pair, placed by the carousel's
 * zoom, rotation, offsets and depth map. Surface creation pauses the carousel, and a size change
 * resumes it.
 */
package app.gallery;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import app.photo.depth.Size;
import app.render.gl.BitmapTexture;
import app.render.gl.TexturedMesh;
import app.util.helpers.Helpers;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PhotoRenderer extends app.render.gl.PhotoRenderer
{
	public float[] mvpMatrix = new float[16];
	public TexturedMesh fullTexture, frontTexture, backTexture;
	public GalleryCarousel carousel;
	/**
	 * Slot l holds the two halves of level l+1, and both halves share one texture.
	 */
	public TexturedMesh[] leftTextures = new TexturedMesh[5],
													rightTextures = new TexturedMesh[5];
	
	
	
	public PhotoRenderer() {
		super(true);
	}
	
	
	/**
	 * Builds a quad spanning 0 to -1 in x and y from two triangles, mapping the texture window
	 * (s1,t1)-(s2,t2) onto it; placement and size come from the draw call.
	 */
	public final TexturedMesh createTexture(BitmapTexture bmp,
										  					       float s1, float t1, float s2, float t2) {
		return new TexturedMesh(
				bmp,
				new float[] {
					//							x								y					z
					0.0f,				0.0f,				0.0f,
					-1.0f,			0.0f,				0.0f,
					0.0f,				-1.0f,		0.0f,
					-1.0f,			-1.0f,		0.0f
				},
				new short[]{
					0   , 1,	2,
					2   , 3,	1
				},
				new float[] {
					s1, t1,
					s2, t1,
					s1, t2,
					s2, t2
				},
				4);
	}
	
	public final void drawPage(int level, TexturedMesh tex, boolean left) {
		GalleryCarousel gallery = carousel;
		
		// curve is indexed by level-1, so level must be at least 1. For example, level 2 with
		// curve 0.25 gives mapped 1.5.
		float map = gallery.depthMap.curve[level - 1];
		float mapped = (1.0f - map)*level;
		
		Size imageSize = gallery.getImageSize();
		Size screenSize = carousel.getScreenSize();
		
		float cx = screenSize.width/2;
		float cy = screenSize.height/2;
		
		PointF pt = carousel.levelToPoint(mapped);
		float zoom = gallery.zoom;
		// For example, zoom 2, mapped 1.5 and 5 blur levels give a scale of 1.3.
		float scale = 1.0f +
			(zoom-1.0f)*mapped / gallery.blurLevels.length;
		
		float iw = (float)imageSize.width;
		float ih = (float)imageSize.height;
		float x = Helpers.lerp(pt.x, cx, scale, cx);
		float y = Helpers.lerp(pt.y, cy, scale, cy);
		float depth = gallery.depthMap.strength;
		float w = iw*scale*depth;
		float displace = ih*scale*gallery.depthMap.offsetX;
		x += gallery.extraOffset;
		
		int stripWidth = (int)(iw*depth);
		float stripX = left ? -stripWidth : imageSize.width - stripWidth;
		float distort = 1.0f;
		float n = 0.0f;
		
		// skew and stretch the page by the carousel rotation
		if(map > 0.0f && stripX != 0.0f) {
			float angle = (imageSize.height - screenSize.height) * gallery.rotation[1];
			float strength = gallery.depthMap.offsetY / 4.0f * map;
			n = angle / stripX * strength;
			distort = strength * (imageSize.width - screenSize.width) * gallery.rotation[0] / stripX + 1.0f;
		}
		float sqrtZoom = (float)Math.sqrt(zoom);
		n *= sqrtZoom;
		
		x += w;
		y += displace;
		float newImageHeight = imageSize.height * sqrtZoom;
		
		Matrix.setIdentityM(mvpMatrix, 0);
		float pageWidth = (left ? w : imageSize.width - w) * distort * sqrtZoom;
		// Adding n to element 1 maps x into y, shearing the page vertically in proportion to x.
		Matrix.translateM(mvpMatrix, 0, 0.0f, n*x, 0.0f);
		mvpMatrix[1] += n;
		drawMeshWithMatrix(tex, x - (left?pageWidth:0),
						   y - displace, pageWidth, displace+(newImageHeight-displace),
						   mvpMatrix);
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		super.onDrawFrame(unused);
		
		Size imageSize = this.carousel.getImageSize();
		Size screenSize = this.carousel.getScreenSize();
		
		if(screenSize == null)
			return;
		
		int aOpacity = GLES20.glGetUniformLocation(this.program, "aOpacity");
		GLES20.glUniform1f(aOpacity, 1.0f);
		
		if(fullTexture != null) {
			// The full image is centred and shifted by extraOffset. For example, a 1200-wide image
			// on a 1000-wide screen starts at extraOffset - 100.
			drawMesh(fullTexture,
					carousel.extraOffset - (imageSize.width-screenSize.width)*0.5f,
					-(imageSize.height-(float)screenSize.height)*0.5f,
					imageSize.width, imageSize.height);
			return;// can't draw both modes at once
		}
		
		for(int l = 0; l < 5; l++) {
			GalleryCarousel gallery = this.carousel;
			float x = gallery.extraOffset;
			float cx = screenSize.width/2;
			float cy = screenSize.height/2;
			PointF pt = gallery.levelToPoint(l);
			float scale = 1.0f +
				(gallery.zoom-1.0f)*l / gallery.blurLevels.length;
			float w = imageSize.width*scale;
			float maxHeight = imageSize.height*scale;
			float gx = Helpers.lerp(pt.x, cx, scale, cx);
			float gy = Helpers.lerp(pt.y, cy, scale, cy);
			
			float displace = maxHeight*gallery.depthMap.offsetX;
			float depth = gallery.depthMap.strength;
			
			if(l == 0) {
				if(frontTexture != null && backTexture != null) {
					x += gx;
					drawMesh(frontTexture, x, gy, w, displace);
					
					// bottom
					float n = 0.0f;
					float distort = 1.0f;
					// scanPos is the row where the back piece starts. Shearing happens only while
					// rows remain below it, which keeps scanHeight above 0.
					int scanPos = (int)(imageSize.height * gallery.depthMap.offsetX);
					if(scanPos < imageSize.height) {
						int scanHeight = imageSize.height - scanPos;
						float angle = (imageSize.width - screenSize.width) * gallery.rotation[0];
						n = angle / scanHeight * (gallery.depthMap.offsetY / 4);
						float heightRatio = (imageSize.height-screenSize.height);
						distort = gallery.depthMap.offsetY / 4 * heightRatio * gallery.rotation[1] / scanHeight + 1.0f;
					}
					float scale1 = (float)Math.sqrt(gallery.zoom);
					n *= scale1;
									
					float y = gy + displace;
					Matrix.setIdentityM(mvpMatrix, 0);
					Matrix.translateM(mvpMatrix, 0, -(imageSize.height-y)*n, 0.0f, 0.0f);
					mvpMatrix[4] += n;
					drawMeshWithMatrix(backTexture, x, y,
									   imageSize.width,
									   (imageSize.height-displace)*distort*scale1,
									   mvpMatrix);
				}
			}
			
			// A page is drawn only when both halves exist. Slot l holds level l+1.
			if(leftTextures[l] != null && rightTextures[l] != null) {
				drawPage(l + 1, leftTextures[l], true);
				drawPage(l + 1, rightTextures[l], false);
			}
		}
	}
	
	/**
	 * null releases and drops the full texture, so onDrawFrame returns to drawing pages. A bitmap
	 * that cannot become a texture leaves the old texture in place.
	 */
	public void setFullBitmap(Bitmap bmp) {
		if(bmp != null) {
			// full image
			BitmapTexture tex = BitmapTexture.fromBitmap(bmp);
			if(tex == null)
				return;
			if(fullTexture != null)
				fullTexture.texture.release();
			fullTexture = createTexture(tex, 0.0f, 0.0f, 1.0f, 1.0f);
		} else {
			if(fullTexture == null)
				return;
			fullTexture.texture.release();
			fullTexture = null;
		}
	}
	
	public void setPageBitmap(int level, Bitmap bmp) {
		// The front and back share one texture, as do the two halves of a page, so only one
		// release is made per level.
		if(level == 0) {
			if(frontTexture != null)
				frontTexture.texture.release();
			backTexture = frontTexture = null;
		} else {
			int l = level-1;
			if(leftTextures[l] != null) {
				leftTextures[l].texture.release();
				leftTextures[l] = null;
			}
			if(rightTextures[l] != null) {
				// shares its texture with the left half
				rightTextures[l] = null;
			}
		}
		
		// A null bitmap only clears the level. The split points are taken from the depth map at
		// this call.
		if(bmp != null) {
			BitmapTexture tex = BitmapTexture.fromBitmap(bmp);
			if(tex != null) {
				if(level == 0) {
					frontTexture = createTexture(tex, 0.0f, 0.0f,
							1.0f, carousel.depthMap.offsetX);
					backTexture = createTexture(tex, 0.0f, carousel.depthMap.offsetX, 1.0f, 1.0f);
				} else {
					int l = level-1;
					leftTextures[l] = createTexture(tex,
												0.0f, 0.0f,
												carousel.depthMap.strength, 1.0f);
					rightTextures[l] = createTexture(tex,
									  carousel.depthMap.strength, 0.0f,
									  1.0f, 1.0f);
				}
			}
		}
	}
	
	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		super.onSurfaceChanged(unused, width, height);
		if(carousel != null)
			carousel.setPaused(false);
	}
	
	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		super.onSurfaceCreated(unused, config);
		if(carousel != null)
			carousel.setPaused(true);
	}
}
