/*
 * Backs a photo gallery list with SourceRequest items and builds each row: the thumbnail, a
 * vertically mirrored reflection under a gradient, an optional lock icon and text labels.
 * Thumbnails are read from a FileCache under a key made from cachePrefix and the source id. On a
 * miss they are loaded from the ImageSource, cropped to the item's aspect ratio and stored back as
 * JPEG. The cache index is kept most-recently-used first, so storeThumbnail evicts from its end,
 * and saveIndex writes the index out only when it is dirty.
 */
package app.photo.gallery.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.cache.CacheEntry;
import app.cache.CacheIndex;
import app.cache.FileCache;
import app.gallery.StringPair;
import app.brilera.p3dio.P3dFile;
import app.photo.source.DataStoreSource;
import app.photo.source.ImageSource;
import app.photo.source.SourceRequest;

import androidx.core.view.ViewCompat;

import com.quanevex.brilera.PhotoGalleryActivity;
import com.quanevex.brilera.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Each item's level serves as its id: nextFreeId picks the lowest unused one, and deleteItem and
 * addImage use the same level to find the P3dFile to delete.
 */
public class PhotoAdapter extends ArrayAdapter<SourceRequest> {
    public String cachePrefix;
    public int itemHeight;
    public int itemWidth;
    public LoadMoreListener loadMoreListener;
    public int loadMoreCount = 1;
    public FileCache thumbnailCache;

    public interface LoadMoreListener {
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public PhotoAdapter(Context context, int resource, String cachePrefix, int itemWidth, int itemHeight, boolean limitCache, LoadMoreListener loadMoreListener) {
        super(context, resource);
        this.cachePrefix = cachePrefix;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.loadMoreListener = loadMoreListener;
        // The third argument is 10000000 when limitCache is set and -1 otherwise; storeThumbnail
        // only evicts when the cache's version is positive.
        this.thumbnailCache = new FileCache(context, cachePrefix, limitCache ? 10000000 : -1);
    }

    /**
     * Reads back what saveSettings wrote: a one-byte count, then for each item the ImageSource
     * object followed by its level int. Java evaluates arguments left to right, so readObject runs
     * before readInt, matching the write order. Items are appended with no key and no cache
     * clearing.
     */
    public void loadSettings() throws IOException, ClassNotFoundException {
        ObjectInputStream objectInputStream = new ObjectInputStream(getContext().openFileInput("Settings"));
        try {
            int count = objectInputStream.read();
            for (int i = 0; i < count; i++) {
                addImage((ImageSource) objectInputStream.readObject(), objectInputStream.readInt(), null, true, false);
            }
        } finally {
            objectInputStream.close();
        }
    }

    public void saveSettings() throws IOException {
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(getContext().openFileOutput("Settings", Context.MODE_PRIVATE));
        try {
            int count = getCount();
            objectOutputStream.write(count);
            for (int i = 0; i < count; i++) {
                objectOutputStream.writeObject(getItem(i).source);
                objectOutputStream.writeInt(getItem(i).level);
            }
        } finally {
            objectOutputStream.close();
        }
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        Bitmap thumbnail = null;
        // A fresh row is inflated on every call and the passed-in view is not reused, so views
        // added below never pile up on an old row.
        View itemView = inflater.inflate(R.layout.photo_item, null);
        try {
            // openThumbnail throws FileNotFoundException on a cache miss; that is an IOException,
            // so it is only logged and thumbnail stays null.
            InputStream stream = openThumbnail(getItem(i));
            if (stream != null) {
                thumbnail = BitmapFactory.decodeStream(stream);
                stream.close();
            }
        } catch (IOException e) {
            Log.d("ImageAdapter", "No thumb for: " + i);
        }
        ImageView imageView = new ImageView(getContext());
        imageView.setId(R.id.load_image);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        ImageView reflectionView = new ImageView(getContext());
        reflectionView.setScaleType(ImageView.ScaleType.FIT_XY);
        int width = this.itemWidth;
        SourceRequest sourceRequest = getItem(i);
        int height;
        if (thumbnail == null && i < getCount()) {
            // On a miss the source itself supplies a thumbnail, requested at a quarter of
            // itemWidth.
            thumbnail = sourceRequest.source.loadThumbnail(getContext(), this.itemWidth / 4);
            if (thumbnail == null) {
                imageView.setImageResource(R.drawable.loading);
                reflectionView.setImageResource(R.drawable.loading);
                height = imageView.getDrawable().getIntrinsicHeight();
            } else {
                int bitmapWidth = thumbnail.getWidth();
                int bitmapHeight = thumbnail.getHeight();
                int targetWidth = this.itemWidth;
                // Comparing itemWidth*bitmapHeight with itemHeight*bitmapWidth compares the two
                // aspect ratios without division. Example: item 200x100 and bitmap 300x300 give
                // 60000 against 30000, so the else branch keeps the full width and crops the
                // height to 30000/200 = 150, starting at row (300-150)/2 = 75.
                int widthByHeight = targetWidth * bitmapHeight;
                int targetHeight = this.itemHeight;
                int heightByWidth = targetHeight * bitmapWidth;
                // Crop the thumbnail to the item's aspect ratio
                if (widthByHeight < heightByWidth) {
                    int cropWidth = widthByHeight / targetHeight;
                    thumbnail = Bitmap.createBitmap(thumbnail, (bitmapWidth - cropWidth) / 2, 0, cropWidth, bitmapHeight);
                } else {
                    int cropHeight = heightByWidth / targetWidth;
                    thumbnail = Bitmap.createBitmap(thumbnail, 0, (bitmapHeight - cropHeight) / 2, bitmapWidth, cropHeight);
                }
                try {
                    // A failed cache write is ignored; the cropped bitmap is still shown, and the
                    // next miss loads and crops it again.
                    storeThumbnail(sourceRequest, thumbnail);
                } catch (IOException e) {
                }
                height = 0;
            }
        } else {
            height = 0;
        }
        if (thumbnail != null) {
            imageView.setImageBitmap(thumbnail);
            // Width follows the bitmap's aspect at itemHeight: the 300x150 crop with itemHeight
            // 100 gives 300*100/150 = 200.
            width = thumbnail.getWidth() * this.itemHeight / thumbnail.getHeight();
            reflectionView.setImageBitmap(thumbnail);
            height = thumbnail.getHeight();
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, this.itemHeight);
        imageView.setLayoutParams(layoutParams);
        ViewCompat.setTransitionName(imageView, "Photo " + sourceRequest.level);
        LinearLayout linearLayout = (LinearLayout) itemView.findViewById(R.id.photo_frame);
        linearLayout.addView(imageView);
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(width, this.itemHeight);
        reflectionView.setLayoutParams(layoutParams2);
        // Mirror the image vertically to draw its reflection
        Matrix matrix = new Matrix();
        // Without a bitmap, height is the loading image's, so it is scaled like a bitmap.
        float scale = (float) this.itemHeight / height;
        // Scaling y by -scale flips the image about its top edge, and the translate by itemHeight
        // moves it back into view. With a 150-pixel bitmap and itemHeight 100, scale is 0.667, so
        // source row 0 lands at y 100 and row 150 at y 0.
        matrix.postScale(scale, -scale);
        matrix.postTranslate(0.0f, this.itemHeight);
        reflectionView.setScaleType(ImageView.ScaleType.MATRIX);
        reflectionView.setImageMatrix(matrix);
        reflectionView.setFocusable(false);
        FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.addView(reflectionView);
        // The gradient only covers real thumbnails; because it is added after the reflection, it
        // draws on top of it.
        if (thumbnail != null) {
            ImageView fadeView = new ImageView(getContext());
            fadeView.setImageDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{-1607454624, Color.BLACK, Color.BLACK}));
            fadeView.setScaleType(ImageView.ScaleType.FIT_XY);
            frameLayout.addView(fadeView);
        }
        View infoRow = itemView.findViewById(R.id.inforow);
        ImageSource imageSource = sourceRequest.source;
        DataStoreSource dataStoreSource = imageSource instanceof DataStoreSource ? (DataStoreSource) imageSource : null;
        int permission = 1;
        if (dataStoreSource != null) {
            permission = dataStoreSource.permission;
        }
        // Permission 1, also used for sources that are not a DataStoreSource, hides the info row;
        // any other value shows it, with the lock drawable for 2 and lock2 for the rest.
        if (permission == 1) {
            infoRow.setVisibility(View.GONE);
        } else {
            infoRow.setVisibility(View.VISIBLE);
            ((ImageView) itemView.findViewById(R.id.icon)).setImageResource(permission == 2 ? R.drawable.lock : R.drawable.lock2);
        }
        // Margins and padding scale with itemHeight: for 200 the key label gets 10 on each side,
        // the user label 10 on the left and 7 elsewhere, and the photo frame 2 on left and right.
        int margin = this.itemHeight / 20;
        String key = sourceRequest.key;
        if (key != null) {
            TextView textView = new TextView(getContext());
            textView.setText(key);
            textView.setTextColor(-2130706433);
            FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.itemHeight);
            layoutParams3.gravity = 49;
            layoutParams3.setMargins(margin, margin, margin, margin);
            frameLayout.addView(textView, layoutParams3);
        }
        if (dataStoreSource != null) {
            StringPair stringPair = dataStoreSource.user;
            if (!(stringPair == null || stringPair.value == null)) {
                TextView textView2 = new TextView(getContext());
                StringBuilder sb = new StringBuilder("\nBy ");
                sb.append(dataStoreSource.user.value);
                textView2.setText(sb.toString());
                textView2.setTextColor(-2136298838);
                FrameLayout.LayoutParams layoutParams4 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.itemHeight);
                layoutParams4.gravity = 49;
                int smallMargin = this.itemHeight / 26;
                layoutParams4.setMargins(margin, smallMargin, smallMargin, smallMargin);
                frameLayout.addView(textView2, layoutParams4);
            }
        }
        int padding = this.itemHeight / 80;
        linearLayout.setPadding(padding, 0, padding, 0);
        linearLayout.addView(frameLayout);
        // Building the last position's row triggers the fetch of more photos, which happens as the
        // list is scrolled to its end.
        if (this.loadMoreCount > 0) {
            LoadMoreListener listener = this.loadMoreListener;
            if (listener != null && i == getCount() - 1) {
                ((PhotoGalleryActivity.PhotoGalleryListener) listener).activity.loadMorePhotos();
            }
        }
        return itemView;
    }

    /**
     * Drops the item's cached thumbnail and its level's P3dFile before removing the item itself;
     * an index outside the list fails inside getItem before any of this.
     */
    public void deleteItem(int i) {
        SourceRequest sourceRequest = getItem(i);
        if (sourceRequest != null) {
            this.thumbnailCache.remove(thumbnailKey(sourceRequest));
            P3dFile.getFileFor(getContext(), sourceRequest.level).delete();
            remove(sourceRequest);
            Toast.makeText(getContext(), "Image deleted", Toast.LENGTH_SHORT).show();
            notifyDataSetChanged();
        }
    }

    /**
     * The key is cachePrefix, then _thumb_, then the source id; prefix p and id 7 give p_thumb_7.
     */
    public final String thumbnailKey(SourceRequest sourceRequest) {
        StringBuilder sb = new StringBuilder();
        sb.append(this.cachePrefix);
        sb.append("_thumb_");
        sb.append(sourceRequest.source.getId());
        return sb.toString();
    }

    /**
     * Compresses the bitmap to JPEG at quality 90, makes room when the cache's version is
     * positive, then writes the bytes to a new file and indexes it at the front. A null bitmap
     * stores nothing.
     */
    public void storeThumbnail(SourceRequest sourceRequest, Bitmap bitmap) throws IOException {
        if (bitmap != null) {
            String thumbnailKey = thumbnailKey(sourceRequest);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
            StringBuilder sb = new StringBuilder("Store thumb:");
            sb.append(thumbnailKey);
            Log.d("ImageAdapter", sb.toString());
            FileCache fileCache = this.thumbnailCache;
            byte[] data = byteArrayOutputStream.toByteArray();
            StringBuilder sb2 = new StringBuilder("Save cache item: ");
            sb2.append(thumbnailKey);
            Log.d("Cache", sb2.toString());
            // Removing any old entry first keeps a replaced thumbnail from being counted in the
            // size sum or left in the index.
            fileCache.remove(thumbnailKey);
            if (data != null) {
                // Each entry's timestamp holds its byte size, as set below. With version 1000 and
                // 300 new bytes the sum must fall to 700: entries summing 900 whose last is 250
                // lose that one, leaving 650, and the loop stops. An empty index sums to 0 and
                // always breaks.
                if (fileCache.version > 0) {
                    // Evict the oldest entries until the new item fits
                    while (true) {
                        CacheIndex cacheIndex = fileCache.index;
                        int totalSize = 0;
                        for (int i = 0; i < cacheIndex.entries.size(); i++) {
                            totalSize += cacheIndex.entries.get(i).timestamp;
                        }
                        if (totalSize <= Math.max(0, fileCache.version - data.length)) {
                            break;
                        }
                        // The last entry is the least recently used, since new and opened entries
                        // go to the front.
                        fileCache.remove(cacheIndex.entries.get(cacheIndex.entries.size() - 1).key);
                    }
                }
                try {
                    CacheIndex cacheIndex = fileCache.index;
                    int fileId;
                    int index;
                    // Pick a random file id that no entry uses yet
                    do {
                        fileId = cacheIndex.random.nextInt();
                        if (fileId < 0) {
                            fileId = -fileId;
                        }
                        index = cacheIndex.entries.size();
                        // Scans from the end; index reaches -1 only when no entry already uses
                        // fileId, which ends the retry loop.
                        while (--index >= 0 && cacheIndex.entries.get(index).fileId != fileId) {
                        }
                    } while (index >= 0);
                    FileOutputStream out = fileCache.context.openFileOutput(fileCache.getFileName(fileId), Context.MODE_PRIVATE);
                    out.write(data);
                    out.close();
                    CacheEntry cacheEntry = new CacheEntry(thumbnailKey, fileId);
                    cacheEntry.timestamp = data.length;
                    cacheIndex.entries.add(0, cacheEntry);
                    cacheIndex.dirty = true;
                    Log.d("Cache", "Cache item saved");
                } catch (Exception e) {
                    Log.d("Cache", "Cache item save failed");
                    e.printStackTrace();
                }
            }
            byteArrayOutputStream.close();
        }
    }

    /**
     * Returns a stream on the cached JPEG for the item; a key with no entry throws
     * FileNotFoundException instead of returning null. The caller closes the stream, as getView
     * does.
     */
    public InputStream openThumbnail(SourceRequest sourceRequest) throws FileNotFoundException {
        String thumbnailKey = thumbnailKey(sourceRequest);
        FileCache fileCache = this.thumbnailCache;
        CacheEntry entry = fileCache.index.findEntry(thumbnailKey);
        if (entry != null) {
            // Move the entry to the front as most recently used
            CacheIndex cacheIndex = fileCache.index;
            cacheIndex.entries.remove(entry);
            cacheIndex.dirty = true;
            cacheIndex.entries.add(0, entry);
            return fileCache.context.openFileInput(fileCache.getFileName(entry.fileId));
        }
        throw new FileNotFoundException();
    }

    @Override
    public void clear() {
        super.clear();
    }

    /**
     * Finds the smallest non-negative level no item uses, restarting the scan after each clash.
     * Levels 0, 1 and 3 give: 0 taken, 1 taken, then 2 matches none and is returned.
     */
    public int nextFreeId() {
        boolean taken = true;
        int id = 0;
        while (taken) {
            taken = false;
            int index = 0;
            while (true) {
                if (index >= getCount()) {
                    break;
                } else if (getItem(index).level == id) {
                    taken = true;
                    id++;
                    break;
                } else {
                    index++;
                }
            }
        }
        return id;
    }

    /**
     * Writes the index only when dirty: an int count, then for each entry its key as UTF, its
     * fileId and its byte size. Write errors are dropped silently.
     */
    public void saveIndex() {
        CacheIndex cacheIndex = this.thumbnailCache.index;
        if (cacheIndex.dirty) {
            try {
                FileOutputStream fileOutputStream = cacheIndex.context.openFileOutput(cacheIndex.fileName, Context.MODE_PRIVATE);
                DataOutputStream dataOutputStream = new DataOutputStream(fileOutputStream);
                dataOutputStream.writeInt(cacheIndex.entries.size());
                for (int i = 0; i < cacheIndex.entries.size(); i++) {
                    CacheEntry cacheEntry = cacheIndex.entries.get(i);
                    dataOutputStream.writeUTF(cacheEntry.key);
                    dataOutputStream.writeInt(cacheEntry.fileId);
                    dataOutputStream.writeInt(cacheEntry.timestamp);
                }
                dataOutputStream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Returns -1 for a null or vanished source, without inserting anything. A negative level asks
     * nextFreeId for one.
     */
    public int addImage(ImageSource imageSource, int level, String key, boolean append, boolean clearCached) {
        if (imageSource == null) {
            return -1;
        }
        if (!imageSource.exists(getContext())) {
            StringBuilder sb = new StringBuilder("Image ");
            sb.append(imageSource.toString());
            sb.append(" doesn't exist anymore, remove.");
            Log.d("ImageAdapter", sb.toString());
            return -1;
        }
        if (level < 0) {
            level = nextFreeId();
        }
        SourceRequest sourceRequest = new SourceRequest(imageSource, level, key);
        // Appending inserts at the current count, otherwise at the front; the position used is
        // what the method returns.
        int count = append ? getCount() : 0;
        insert(sourceRequest, count);
        // Clearing drops the cached thumbnail and the level's P3dFile, so getView rebuilds the
        // thumbnail from the source.
        if (clearCached) {
            this.thumbnailCache.remove(thumbnailKey(sourceRequest));
            P3dFile.getFileFor(getContext(), level).delete();
        }
        notifyDataSetChanged();
        return count;
    }
}
