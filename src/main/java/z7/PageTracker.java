package z7;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The pages of the option chain (one per shown expiration), which one is shown, and who redraws
 * when the pages' content changes (reload: e.g. the picked legs changed).
 */
public class PageTracker {
    private final List<OptionChainPage> m_pages = new ArrayList<>();
    private final List<Runnable> m_reloadListeners = new CopyOnWriteArrayList<>();
    private int m_currentIndex;

    public synchronized List<OptionChainPage> getPages() {
        return new ArrayList<>(m_pages);
    }

    /** The new pages; the shown one is kept by its date when it is still there. */
    public synchronized void setPages(List<OptionChainPage> pages) {
        String current = currentDate();
        m_pages.clear();
        m_pages.addAll(pages);
        int index = current != null ? indexOfDate(current) : -1;
        m_currentIndex = Math.max(0, index);
    }

    private String currentDate() {
        return m_currentIndex >= 0 && m_currentIndex < m_pages.size() ? m_pages.get(m_currentIndex).date() : null;
    }

    public synchronized int currentIndex() {
        return m_currentIndex;
    }

    public synchronized void setCurrentIndex(int index) {
        if (index >= 0 && index < m_pages.size()) {
            m_currentIndex = index;
        }
    }

    public synchronized OptionChainPage currentPage() {
        return m_currentIndex < m_pages.size() ? m_pages.get(m_currentIndex) : null;
    }

    public synchronized int indexOfDate(String date) {
        for (int i = 0; i < m_pages.size(); i++) {
            if (m_pages.get(i).date().equals(date)) {
                return i;
            }
        }
        return -1;
    }

    public void addReloadListener(Runnable listener) {
        m_reloadListeners.add(listener);
    }

    public void removeReloadListener(Runnable listener) {
        m_reloadListeners.remove(listener);
    }

    /** The pages' content changed: every page's table is drawn again. */
    public void reload() {
        for (Runnable listener : m_reloadListeners) {
            listener.run();
        }
    }
}
