package utils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The user's quote pages (watchlists) in order, remembering whether the list was changed since it
 * was last loaded or saved (markClean / resetModified).
 */
public class QuotePageList extends ArrayList<Object> {

    /** A screen that can show its feature introduction. */
    public interface FeatureIntroHost {
        void checkFeatureIntro();
    }

    private boolean m_modified;

    public QuotePageList() {
    }

    public QuotePageList(Collection<?> pages) {
        super(pages);
    }

    @Override
    public boolean add(Object page) {
        m_modified = true;
        return super.add(page);
    }

    @Override
    public void add(int index, Object page) {
        m_modified = true;
        super.add(index, page);
    }

    @Override
    public Object set(int index, Object page) {
        m_modified = true;
        return super.set(index, page);
    }

    @Override
    public Object remove(int index) {
        m_modified = true;
        return super.remove(index);
    }

    @Override
    public boolean remove(Object page) {
        boolean removed = super.remove(page);
        m_modified |= removed;
        return removed;
    }

    @Override
    public boolean addAll(Collection<?> pages) {
        m_modified |= !pages.isEmpty();
        return super.addAll(pages);
    }

    @Override
    public void clear() {
        m_modified |= !isEmpty();
        super.clear();
    }

    public boolean isModified() {
        return m_modified;
    }

    public boolean isChanged() {
        return m_modified;
    }

    /** The list now matches what is stored. */
    public void markClean() {
        m_modified = false;
    }

    public void resetModified() {
        m_modified = false;
    }
}
