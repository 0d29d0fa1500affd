/*
 * Holds a key, a Bitmap and an optional error text as one ExpanderData entry that is matched by
 * its key. The copy constructor copies the Bitmap reference, so both cells share one image and
 * recycling either one recycles it for both.
 */
package cylerel.shared.ui.table;

import android.graphics.Bitmap;

import expander.ExpanderData;

import util.StringUtils;

public class BitmapCell implements ExpanderData {
    public final String m_key;
    public String m_error;
    public Bitmap m_image;

    public BitmapCell(String key) {
        m_key = key;
    }

    public BitmapCell(BitmapCell other) {
        m_key = other.m_key;
        m_image = other.m_image;
        m_error = other.m_error;
    }


    @Override
    public void recycle() {
        // The field keeps its reference after recycling, so getBitmap still returns the recycled
        // object.
        if (m_image != null) {
            m_image.recycle();
        }
    }

    @Override
    public String getKey() {
        return m_key;
    }

    @Override
    public String describe() {
        return String.format("%s img=%s err %s", m_key, m_image, m_error);
    }

    @Override
    public boolean matchesKey(Object other) {
        // Matching compares only the key, through StringUtils.isEqual against the given object.
        return StringUtils.isEqual(other, m_key);
    }

    public void setBitmap(Bitmap image, String error) {
        // Both fields are overwritten together, so any call replaces an earlier error, including
        // with null.
        m_image = image;
        m_error = error;
    }

    public Bitmap getBitmap() {
        return m_image;
    }
}
