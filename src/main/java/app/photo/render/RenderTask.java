/*
 * Splits a source bitmap into one layer bitmap per mask level, 0 to maxLevel, and hands each to
 * the Host. start records the source, mask and size, then launches Worker tasks on the AsyncTask
 * pool; workers claim levels from the shared nextLevel counter and run processLevel, which reports
 * progress and calls setLevelBitmap. When the last worker ends, finish clears the source and mask
 * and calls finishedRendering, and clearing running stops work early.
 */
package app.photo.render;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import app.photo.depth.DepthImage;
import app.photo.depth.Size;

import java.util.ArrayList;

/*
 * Renders the image into one bitmap per mask level on worker threads.
 */
public class RenderTask {
    // Photo owner
    public final Host owner;
    
    // The source content being rendered.
    public DepthImage source;
    /**
     * Its width caps fill distance along rows and diagonals, its height along columns.
     */
    public Size params;
    
    // Highest level to process
    public final int maxLevel;
    
    // Layer center coordinates
    public int centerX;
    public int centerY;

    // Mask data
    public byte[] mask;

    // Source dimensions
    public int width;
    public int height;

    // Rendering status
    public boolean running;
    /**
     * Next level a worker will claim; advanced under the workers lock.
     */
    public int nextLevel;

    public final ArrayList<Worker> workers = new ArrayList();

    public interface Host {

        void loadingProgress(float progress);

        void setLevelBitmap(int level, Bitmap bitmap);

        void finishedRendering();
    }

    public RenderTask(Host owner, int maxLevel, Size params)
    {
        this.owner = owner;
        this.maxLevel = maxLevel;
        this.params = params;
    }
    
    /*
     * Starts the rendering workers.
     */
    public void start(DepthImage source, byte[] mask, int centerX, int centerY)
    {
        // Save the original source
        this.centerX = centerX;
        this.centerY = centerY;
        this.running = true;
        this.mask = mask;
        this.source = source;

        // The mask is indexed as y * width + x, so it must hold width * height entries for this
        // bitmap.
        width = source.bitmap.getWidth();
        height = source.bitmap.getHeight();
        nextLevel = 0;
        int cores = Math.min(1, Runtime.getRuntime().availableProcessors());

        Log.d("Photo 3D", "Process with " + cores + " cores");
        for (int i=0; i<cores; i++) {
            Worker worker = new Worker();
            workers.add(worker);
            // Each worker runs doInBackground on a pool thread and onPostExecute on the main
            // thread.
            worker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public final void finish()
    {
        // Clearing running also stops any level loop still checking it.
        this.source = null;
        this.mask = null;
        this.running = false;

        owner.finishedRendering();
    }

    public final void processLevel(int level) {
        // Created per level so each call owns its own pixel copy while sharing this task's mask.
        EdgeFiller work = new EdgeFiller(this);
        // The box of visible pixels starts as the single centre point, so a bitmap is emitted only
        // if visible pixels widen it in both directions.
        int minX = work.width / 2;
        int minY = work.height / 2;
        int maxX = minX;
        int maxY = minY;
        int j = this.width * this.height;
        int[] argb = new int[j];
        this.source.bitmap.getPixels(argb, 0, this.width, 0, 0, this.width, this.height);
        work.pixels = argb;
        int progressStep = work.height / 10;
        int co = 0;
        int y = 0;
        while (y < work.height) {
            if (!work.owner.running) {
                break;
            }
            // Progress is (y/height + level)/(maxLevel+1); for example, level 1 of maxLevel 3,
            // halfway down, gives (0.5+1)/4 = 0.375.
            if (y % progressStep == 0) {
                work.owner.owner.loadingProgress(((((float) y) / ((float) work.height)) + ((float) level)) / ((float) (work.owner.maxLevel + 1)));
            }
            int x = 0;
            while (x < work.width) {
                int left;
                int top;
                int right;
                int bottom;
                // Pixels whose mask is above this level are cleared here and later refilled by
                // spreadRun.
                if (level >= work.mask[co]) {
                    left = work.max(x - 3, 0);
                    top = work.max(y - 3, 0);
                    right = work.min(x + 3, work.width - 1);
                    bottom = work.min(y + 3, work.height - 1);
                    int pos = work.width * top;
                    int value = work.mask[(work.width * y) + x];
                    // If all four corners of the 7x7 window, clipped to the image, match the
                    // centre's mask value, the area counts as uniform; since that value is at most
                    // level here, it is opaque only when it equals level.
                    if (work.mask[pos + left] == value && work.mask[pos + right] == value && work.mask[(((work.width * bottom) - (work.width * top)) + pos) + left] == value && work.mask[(((work.width * bottom) - (work.width * top)) + pos) + right] == value) {
                        j = value >= level ? 255 : 0;
                    } else {
                        // Otherwise alpha is 255 times the share of window pixels at or above this
                        // level.
                        j = 0;
                        int samples = 0;
                        for (int c = top; c <= bottom; c++) {
                            int rr = c * work.width;
                            for (int r = left; r <= right; r++) {
                                if (work.mask[rr + r] >= level) {
                                    j += 255;
                                }
                                samples++;
                            }
                        }
                        // Average coverage; a full 7x7 window is fully opaque
                        if (samples > 1 && j > 0) {
                            // A full unclipped window with every sample at or above the level sums
                            // to 49 * 255 = 12495, which maps to 255.
                            if (j == 12495) {
                                j = 255;
                            } else {
                                j /= samples;
                            }
                        }
                    }
                    // Zero alpha clears the pixel, full alpha keeps it unchanged, and anything
                    // between replaces only the alpha byte, keeping the RGB.
                    if (j == 0) {
                        work.pixels[co] = 0;
                    } else {
                        if (j < 255) {
                            work.pixels[co] = j << 24 | (work.pixels[co] & 16777215);
                        }
                        minX = work.min(minX, x);
                        maxX = work.max(maxX, x);
                        minY = work.min(minY, y);
                        maxY = work.max(maxY, y);
                    }
                } else {
                    work.pixels[co] = 0;
                }
                co++;
                x++;
            }
            y++;
        }
        if (work.owner.running) {
            // Fills cleared pixels from same-level neighbours along rows, columns and both
            // diagonals.
            if (maxX - minX > 0 && maxY - minY > 0) {
                for (y = 0; y < work.height; y++) {
                    work.spreadRun(level, 1, y * work.width, (y * work.width) + work.width, work.owner.params.width);
                }
                int co2 = work.width * work.height;
                for (int g = 0; g < work.width; g++) {
                    work.spreadRun(level, work.width, g, co2 + g, work.owner.params.height);
                }
                // Steps of width+1 and width-1 walk down-right and down-left diagonals, started
                // from each top-row pixel and then from each row's first and last pixel.
                int gi = work.width + 1;
                int it = work.width - 1;
                for (int x = 0; x < work.width; x++) {
                    work.spreadRun(level, gi, x, (Math.min(work.width - x, work.height) * gi) + x, work.owner.params.width);
                    work.spreadRun(level, it, x, (Math.min(x, work.height) * it) + x, work.owner.params.width);
                }
                for (y = 0; y < work.height; y++) {
                    int currentCo2 = Math.min(work.height - y, work.width);
                    work.spreadRun(level, gi, y * work.width, (y * work.width) + (currentCo2 * gi), work.owner.params.width);
                    int rowEnd = ((y * work.width) + work.width) - 1;
                    work.spreadRun(level, it, rowEnd, (currentCo2 * it) + rowEnd, work.owner.params.width);
                }
                System.gc();
                // Level 0 is stored as RGB_565, which drops alpha; the other levels keep alpha in
                // ARGB_8888.
                work.owner.owner.setLevelBitmap(level, Bitmap.createBitmap(work.pixels, work.width, work.height, level == 0 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888));
            }
        }
    }

    /*
     * Rendering worker.
     */
    public class Worker extends AsyncTask<Void, Object, Void> {
        // Worker loop (thread)
        @Override
        protected Void doInBackground(Void... params) {
            // nextLevel is read here without the lock, so after claiming a level the worker checks
            // it against maxLevel again before rendering.
            while (nextLevel <= maxLevel && running) {
                int level;
                synchronized (workers) {
                    level = nextLevel;
                    nextLevel++;
                }
                // Render the next unprocessed level
                if (level <= maxLevel) {
                    Log.d("Photo 3D", new StringBuilder("Thread ").append(Thread.currentThread().getId()).append(" process level ").append(level).toString());
                    processLevel(level);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Removal happens on the main thread, so only the last worker to finish calls finish.
            workers.remove(this);
            if (workers.isEmpty()) {
                finish();
            }
        }
    }
}
