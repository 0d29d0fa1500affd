package cylerel.activity.ibkey.debitcard;

import android.graphics.Bitmap;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

/**
 * A retained (view-less) fragment keeping the debit card images by card id, so a recreated screen
 * shows them without loading them again.
 */
public class BitmapFragment extends Fragment {
    private final Map<String, Bitmap> m_bitmaps = new HashMap<>();

    public synchronized Bitmap get(String key) {
        return m_bitmaps.get(key);
    }

    public synchronized void put(String key, Bitmap bitmap) {
        if (bitmap == null) {
            m_bitmaps.remove(key);
        } else {
            m_bitmaps.put(key, bitmap);
        }
    }
}
