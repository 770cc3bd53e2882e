package app.photo.depth;

/**
 * Pair of width and height.
 */
public class Size {
    public int width;
    public int height;

    /**
     * Sets the width and height
     */
    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
