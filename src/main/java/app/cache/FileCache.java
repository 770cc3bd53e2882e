/*
 * Keeps cached files under names made of a prefix and a numeric id, with a CacheIndex file named
 * prefix plus ".cachelist" mapping keys to ids.
 */
package app.cache;

import android.content.Context;
import android.util.Log;

import app.util.helpers.Helpers;

public class FileCache {
    public Context context;
    public CacheIndex index;
    public int version;
    public String prefix;

    public void remove(String key) {
        Log.d("Cache", "Delete cache item:" + key);
        CacheEntry entry = index.findEntry(key);
        // Unknown keys are ignored; otherwise the file and then its index entry are dropped.
        if (entry != null) {
            context.deleteFile(getFileName(entry.fileId));
            index.entries.remove(entry);
            index.dirty = true;
        }
    }

    public FileCache(Context context, String prefix, int version) {
        this.context = context;
        this.version = version;
        this.prefix = prefix;
        index = new CacheIndex(context, Helpers.concat(prefix, ".cachelist"));
    }

    public final String getFileName(int fileId) {
        // For prefix "img" and id 7 this gives "imgcache_7".
        return prefix+"cache_" + fileId;
    }
}
