import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * <p>
 * Title: ImageCache
 * </p>
 * <p>
 * Description: An image cache for MIDP handsets
 * </p>
 * <p>
 * When free memory drops below an eighth of the total memory, entries that have not been used for longer than the
 * maximum age are released
 * </p>
 */
public final class ImageCache {

    private int capacity;
    private int maxAge;
    /**
     * Hashtable of the items in the Cache
     */
    public Hashtable entries;

    /**
     * @param capacity the initial capacity of the cache
     * @param maxAge the maximum age in milliseconds for a Cached item
     */
    public ImageCache(int capacity, int maxAge) {
        this.maxAge = maxAge;

        // create a hashtable with the given initial capacity
        this.capacity = capacity;
        entries = new Hashtable(this.capacity);
    }

    /**
     * Gets an image from the cache, building and caching it first if it is not present yet. Entries are keyed by the
     * identity of the two arrays, so the same arrays must be passed to find a cached image again.
     * 
     * @param rawData the image data the header and remaining chunks are taken from
     * @param payload the bytes inserted after the first 33 bytes of the image
     * @return the image, or null if either argument is null
     */
    public final Image getImage(byte[] rawData, byte[] payload) {
        if (rawData == null || payload == null) {
            System.out.println("Cache wrong request");
            return null;
        }

        // Checks to see if the image is already in the cache
        CachedImage ci = (CachedImage) entries.get("" + rawData + "#" + payload);
        // A hit returns at once, with no memory check.
        if (ci != null) {
            // if we found it tell cached image to update it's access time and return the image
            return ci.getImage();
        }

        long freeMemory = Runtime.getRuntime().freeMemory();

        // Shifting right by 3 divides by eight; with 8 MB total, eviction starts below 1 MB free.
        if (freeMemory < (Runtime.getRuntime().totalMemory() >> 3)) {
            System.out.println("CACHED: " + entries.size());
            System.out.println("memory warning: " + freeMemory);

            // Entries are removed only here, on a miss under low memory, so capacity sets the
            // starting table size, not a limit.
            evictStale();

            long afterFreeMemory = Runtime.getRuntime().freeMemory();
            System.out.println("memory freed: " + (afterFreeMemory - freeMemory));
        }

        // Added even if eviction freed nothing; an entry whose image is null is stored too and is
        // returned again for the same arrays.
        ci = new CachedImage(rawData, payload);
        entries.put("" + rawData + "#" + payload, ci);
        return ci.getImage();
    }

    private void evictStale() {
        // dump expired items
        Enumeration e = entries.elements();
        CachedImage ci;

        while (e.hasMoreElements()) {
            ci = (CachedImage) e.nextElement();
            if (ci.isExpired(maxAge)) {
                entries.remove(ci.key);
            }
        }
        // tell gc that it could check if there is anything to clean
        System.gc();
    }

}
