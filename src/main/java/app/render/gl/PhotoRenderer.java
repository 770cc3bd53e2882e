package app.render.gl;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws textured meshes in pixel space; program and projection exist only after onSurfaceChanged.
 */
public class PhotoRenderer implements GLSurfaceView.Renderer {

	public final float[] viewProjection = new float[16];
	public final float[] projection = new float[16];
	public final float[] view = new float[16];
	public final float[] modelViewProjection = new float[16];
	/**
	 * Surface height in pixels, used to flip y so callers measure from the top.
	 */
	public int height;
	
	/**
	 * Model matrix.
	 */
	public final float[] model = new float[16];

	public int program;
	public final float[] scratch = new float[16];
	
	/**
	 * Model starts as identity; drawMesh later overwrites only the scale and translation entries.
	 */
	public PhotoRenderer(boolean orthographic) {
		this.orthographic = orthographic;
		Matrix.setIdentityM(model, 0);
	}

	/**
	 * Throws on the first pending GL error, so later queued errors are not logged.
	 */
	public static void checkGlError(String op) {
		int error;
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			Log.e("GLRenderer", op + ": glError " + error);
			throw new RuntimeException(op + ": glError " + error);
		}
	}

	/**
	 * x is negated and y flipped: with height 800, y = 100 gives model[13] = 700.
	 */
	public void drawMesh(TexturedMesh mesh, float x, float y, float sx, float sy) {
		model[0] = sx;
		model[5] = sy;
		model[12] = -x;
		model[13] = height - y;
		Matrix.multiplyMM(modelViewProjection, 0, viewProjection, 0, model, 0);
		mesh.draw(modelViewProjection, this);
	}
	
	/**
	 * The extra matrix is applied after the model scale and translation, before view and
	 * projection.
	 */
	public void drawMeshWithMatrix(TexturedMesh mesh, float x, float y, float sx, float sy, float[] matrix) {
		model[0] = sx;
		model[5] = sy;
		model[12] = -x;
		model[13] = height - y;
		Matrix.multiplyMM(scratch, 0, matrix, 0, model, 0);
		Matrix.multiplyMM(modelViewProjection, 0, viewProjection, 0, scratch, 0);
		mesh.draw(modelViewProjection, this);
	}
	
	/**
	 * Rebuilds viewProjection each frame; drawMesh calls depend on it being current.
	 */
	@Override
	public void onDrawFrame(GL10 gl) {
		// clear the frame
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		// camera view matrix
		Matrix.setLookAtM(view, 0, 0.0f, 0.0f, -3.0f, 0.0f, 0.0f, 0f, 0f, 1.0f, 0.0f);

		// combine view projection and model transformation
		Matrix.multiplyMM(viewProjection, 0, projection, 0, view, 0);
		// Select shaders
		GLES20.glUseProgram(program);
		checkGlError("glUseProgram " + program);
	}

	/**
	 * The constructor always overwrites this default.
	 */
	public boolean orthographic = true;

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Log.d("GLRenderer", "Surface changed " + width + " x " + height);
		this.height = height;
		GLES20.glViewport(0, 0, width, height);
		// A height of zero makes ratio infinite.
		float ratio = (float) width / height;
		if (!orthographic) {
			// this projection matrix is applied to object coordinates
			// in the onDrawFrame() method
			Matrix.frustumM(projection, 0, -ratio, ratio, -1, 1, 3, 7);
		} else {
			// One unit is one pixel: x spans 0..width and y spans 0..height.
			Matrix.orthoM(projection, 0, 0.0f, width, 0, height, -1, 10);
		}
		 // Create the shaders, images
        int vertexShader = loadVShader(GLES20.GL_VERTEX_SHADER,
                                                        vShader);
        int fragmentShader = loadFShader(GLES20.GL_FRAGMENT_SHADER,
                                                          fShader);

        // A new program is made on every surface change, and the previous one is deleted; draw
        // reads this field each call. The shaders go with the program they are attached to.
        GLES20.glDeleteProgram(program);
        program = GLES20.glCreateProgram();             // create empty OpenGL ES Program
        GLES20.glAttachShader(program, vertexShader);   // add the vertex shader to program
        GLES20.glAttachShader(program, fragmentShader); // add the fragment shader to program
        GLES20.glLinkProgram(program);                  // creates OpenGL ES program executables
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
	}
	
	/**
	 * The attribute and uniform names must match the strings TexturedMesh looks up.
	 */
	private static final String vShader =
		"uniform mat4 uMVPMatrix;"+
		"attribute vec4 aPosition;" +
		"attribute vec2 aTextureCoordinate;" +
		"varying vec2 vTextureCoordinate;" +
	    "void main() {" +
	    "  gl_Position = uMVPMatrix * aPosition;" +
	    "  vTextureCoordinate = aTextureCoordinate;"+
	    "}";
	/**
	 * Output alpha is the texel alpha multiplied by the aOpacity uniform.
	 */
	private static final String fShader =
		"precision mediump float;" +
    	"uniform float aOpacity;"+
    	"varying vec2 vTextureCoordinate;"+
	    "uniform sampler2D sTexture;"+	
        "void main() {" +
        "  gl_FragColor = texture2D( sTexture, vTextureCoordinate );"+
        "  gl_FragColor.a *= aOpacity;"+
        "}";
	
	/**
	 * Returns the handle without querying the compile status.
	 */
	private static int loadVShader(int type, String shaderCode){

        // create a vertex shader type (GLES20.GL_VERTEX_SHADER)
        // or a fragment shader type (GLES20.GL_FRAGMENT_SHADER)
        int shader = GLES20.glCreateShader(type);

        // add the source code to the shader and compile it
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);

        return shader;
    }
	
	private static int loadFShader(int type, String shaderCode){

        // create a vertex shader type (GLES20.GL_VERTEX_SHADER)
        // or a fragment shader type (GLES20.GL_FRAGMENT_SHADER)
        int shader = GLES20.glCreateShader(type);

        // add the source code to the shader and compile it
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);

        return shader;
    }

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.d("GLRenderer", "Surface created");
		// A new context holds none of the old GL objects, so there is no program to delete.
		program = 0;
	}
}
