/*
 * GLSurfaceView set up for OpenGL ES 2.0 that keeps its EGL context across pauses and draws with
 * the given renderer only when a render is requested.
 */
package app.render.gl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.opengl.GLSurfaceView;

public class PhotoGLView extends GLSurfaceView {
	public PhotoRenderer renderer;
	
	@SuppressLint("NewApi")
	public PhotoGLView(Context context, PhotoRenderer renderer) {
		super(context);
		setEGLContextClientVersion(2);
		setPreserveEGLContextOnPause(true);
		this.renderer = renderer;
		setRenderer(renderer);
		this.setRenderMode(RENDERMODE_WHEN_DIRTY);
	}
	
	public PhotoRenderer getRenderer() {
		return renderer;
	}
}
