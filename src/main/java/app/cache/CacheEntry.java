/*
 * Links a cache key to the numeric id of its file, with a timestamp.
 */
package app.cache;

public class CacheEntry {
    public String key;
    public int fileId;
    public int timestamp;

    public CacheEntry(String key, int fileId) {
        this.key = key;
        this.fileId = fileId;
    }
}
