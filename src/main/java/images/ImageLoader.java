package images;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Keeps the images loaded for the session (company logos, ads) in memory, so they are loaded
 * once; init() starts an empty cache at login, clear() drops it at logout.
 */
public class ImageLoader {

    public static final int MAX_BYTES = 4 * 1024 * 1024;
    public static final ImageLoader s_instance = new ImageLoader();

    public LruCache<String, Bitmap> m_cache = newCache();

    public static ImageLoader getInstance() {
        return s_instance;
    }

    public static LruCache<String, Bitmap> newCache() {
        return new LruCache<String, Bitmap>(MAX_BYTES) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public synchronized void init() {
        m_cache = newCache();
    }

    public synchronized void clear() {
        m_cache.evictAll();
    }

    public synchronized Bitmap get(String url) {
        return url == null ? null : m_cache.get(url);
    }

    public synchronized void put(String url, Bitmap image) {
        if (url != null && image != null) {
            m_cache.put(url, image);
        }
    }
}
