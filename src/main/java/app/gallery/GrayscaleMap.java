package app.gallery;

/**
 * Per-pixel brightness for region growing; visited marks pixels already claimed.
 */
public class GrayscaleMap
{
	public float[] values;
	public int width, height;
	public byte[] visited;
	
	public float valueAt(int x, int y) {
		return values[y*width+x];
	}
	
	/**
	 * Returns the pixel's value and marks it visited, or -1 when it is out of bounds, already
	 * claimed, or it or any of its four neighbours differs from desiredValue by more than
	 * tolerance. Neighbours past the edge are not checked.
	 */
	public float claimPixel(int x, int y, float tolerance, float desiredValue) {
		if(x < 0 || y < 0 || x >= width || y >= height)
			return -1.0f;
		int index = y*width+x;
		if(visited[index] == 1)
			return -1.0f;
		float value = values[index];
		if(Math.abs(value-desiredValue) > tolerance)
			return -1.0f;
		
		//finally, make sure all the pixel's neighbors match as well
		if((x > 0 && Math.abs(values[index-1]-desiredValue) > tolerance) ||
		   (y > 0 && Math.abs(values[index-width]-desiredValue) > tolerance) ||
		   (x < width-1 && Math.abs(values[index+1]-desiredValue) > tolerance) ||
		   (y < height-1 && Math.abs(values[index+width]-desiredValue) > tolerance))
			return -1.0f;
		
		visited[index] = 1;
		return value;
	}
	
	/**
	 * Initializes a grayscale data map from the given pixel data
	 * @param pixels
	 *          The pixel data in ARGB format
	 */
	public GrayscaleMap(int[] pixels, int width, int height) {
    visited = new byte[width*height];
    values = new float[width*height];
    this.width = width;
    this.height = height;
		
		int i = 0;
		for(int y = 0; y < height; y++) {
			// pixels must be row-major with at least width*height entries.
			for(int x = 0; x < width; x++) {
				int pixel = pixels[i];
				// Alpha is ignored; the value is the mean of the channels, so 0xFF306090 gives
				// (48+96+144)/3 = 96.
				int r = (pixel&0xff0000)>>16, g = (pixel&0xff00)>>8, b = (pixel&0xff);
				values[i++] = (r+g+b) / 3.0f;
			}
		}
	}
}
