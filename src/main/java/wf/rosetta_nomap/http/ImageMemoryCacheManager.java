/*
 * Holds up to 32 small bitmaps in memory, keyed by URI, and evicts them in insertion order; every
 * method is synchronized on the class because the map is not thread-safe.
 */
package wf.rosetta_nomap.http;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImageMemoryCacheManager {
    private static LinkedHashMap<String, Bitmap> sImageCache;
    
    static {
        sImageCache = new LinkedHashMap<String, Bitmap>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
                // Adding a 33rd entry drops the earliest inserted one; get does not change that
                // order.
                if (size() > 32) {
                    return true;
                }
                
                return false;
            }
        };        
    }
    
    static public synchronized Bitmap get(String uri) {
        return sImageCache.get(uri);
    }
    
    static public synchronized void put(String uri, Bitmap bm) {
        // we only put smaller image in cache
        if (bm.getWidth() * bm.getHeight() > 16384) {
            return;
        }
        
        sImageCache.put(uri, bm);
    }
    
    static public synchronized void clear() {
        sImageCache.clear();
    }
}
