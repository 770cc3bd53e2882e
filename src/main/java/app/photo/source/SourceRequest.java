/*
 * Pairs an image source with a fixed level and key, plus a mutable hits counter.
 */
package app.photo.source;

/*
 * Request for an image source.
 */
public class SourceRequest {
    public final ImageSource source;
    public final int level;
    public final String key;
    
    public int hits;

    public SourceRequest(ImageSource source, int level, String key) {
        this.source = source;
        this.level = level;
        this.key = key;
    }
}
