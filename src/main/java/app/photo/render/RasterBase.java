/*
 * Shared base for per-level raster work; it captures the owner's size and mask at construction, so
 * it must be built after RenderTask.start, and callers assign pixels themselves.
 */
package app.photo.render;

/*
 * Base class for raster classes
 */
public abstract class RasterBase {
    public RenderTask owner;

    public int width, height;

    public byte[] mask;
    public int[] pixels;

    public RasterBase(RenderTask owner)
    {
        this.owner = owner;
        this.width = owner.width;
        this.height = owner.height;
        this.mask = owner.mask;
    }

    public int max(int i, int j) {
        if (i <= j) {
            return j;
        }
        return i;
    }

    public int min(int i, int j) {
        if (i >= j) {
            return j;
        }
        return i;
    }
}
