/*
 * Loads the cache entry list from a private app file when constructed and finds entries by key;
 * the dirty flag marks the list as changed since loading.
 */
package app.cache;

import android.content.Context;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class CacheIndex {
    public Context context;
    public String fileName;
    public ArrayList<CacheEntry> entries = new ArrayList<CacheEntry>();
    public Random random = new Random();
    public boolean dirty;

    public CacheIndex(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
        try {
            FileInputStream file = context.openFileInput(fileName);
            DataInputStream in = new DataInputStream(file);
            // Layout: an entry count, then per entry a UTF key, a file id and a timestamp; adding
            // each at index 0 leaves the list in reverse file order.
            int count = in.readInt();
            while (count-- > 0) {
                String key = in.readUTF();
                int fileId = in.readInt();
                CacheEntry entry = new CacheEntry(key, fileId);
                entry.timestamp = in.readInt();
                entries.add(0, entry);
            }
            in.close();
        } catch (IOException x) {
            // a missing or unreadable index leaves the cache empty
        }
    }

    /**
     * Linear scan that returns the first entry with an equal key, or null.
     */
    public CacheEntry findEntry(String key) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).key.equals(key)) {
                return entries.get(i);
            }
        }
        return null;
    }
}
