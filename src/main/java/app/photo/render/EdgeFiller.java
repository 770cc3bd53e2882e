/*
 * Fills cleared pixels inside runs of higher mask level by mirroring same-level pixels from both
 * sides of each run; RenderTask calls spreadRun along rows, columns and diagonals of one level's
 * pixel buffer.
 */
package app.photo.render;

/*
 * Fills transparent pixels next to mask edges by copying nearby pixels.
 */
public class EdgeFiller extends RasterBase {

    public EdgeFiller(RenderTask owner) {
        super(owner);
    }

  public final void spreadRun(int level, int delta, int co, int inc, int max) {
    int i = co;
    while (i < inc) {
      if (level < this.mask[i]) {
        int j;
        int count;
        for (j = i, count = 0; j < inc && this.mask[j] > level; count++) {
          j += delta;
        }
        // Each side of a run fills half of it, rounded up and capped at max: a run of 3 gives
        // (3+1)>>1 = 2 pixels per side.
        int spread = Math.min(count + 1 >> 1, max);
        int count2 = delta * spread;
        int start = Math.max(co, i - count2);
        int temp;
        for (temp = i - delta; temp > start && this.mask[temp] == level; temp -= delta) {
        }
        if (temp < i - delta) {
          copyRun(i, spread, temp, i - delta, delta);
        }
        int count3 = Math.min(inc, j + count2);
        for (temp = j; temp < count3 && this.mask[temp] == level; temp += delta) {
        }
        if (temp > j) {
          copyRun(j - delta, spread, j - delta, temp, -delta);
        }
        i += count * delta;
        continue;
      }
      i += delta;
    }
  }

    /**
     * Fills empty pixels of a run with pixels mirrored from the other side of co.
     */
    public final void copyRun(int co, int count, int end, int dst, int delta) {
        // Sources step away from co until they reach the far source limit, then repeat that edge
        // pixel; only pixels still 0 are overwritten.
        int src = co - delta;
        for (int i = 0; i < count; i++) {
            if (this.pixels[co] == 0) {
                this.pixels[co] = this.pixels[src];
            }
            if (delta >= 0 ? src > end + delta : src < dst + delta) {
                src -= delta;
            }
            co += delta;
        }
    }

}
