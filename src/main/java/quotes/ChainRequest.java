package quotes;

import java.util.ArrayList;
import java.util.List;

import conid.ConidKey;
import cylerel.activity.selectcontract.ResultCallback;
import cylerel.shared.persistent.PersistentWatchlist;

/**
 * Keeps a screen's pages (the user's watchlists, or the expirations of an option chain) and which
 * one is shown. The owner fills the pages in {@link #load()} and persists them through the save
 * action it sets. The tracker of the user's watchlists is registered as the current one, which
 * the page copy and scanner save act on.
 */
public class ChainRequest {
    public static final int MAX_PAGES = 20;
    public static int maxPages = MAX_PAGES;

    private static ChainRequest s_watchlists;

    private final String m_conid;
    private final List<QuotesPage> m_pages = new ArrayList<>();
    private int m_currentIndex;
    private boolean m_initialized;
    private Runnable m_saveAction;

    /** Starts with one empty page (the screen's rows until pages are set or loaded). */
    public ChainRequest(String conid) {
        m_conid = conid;
        m_pages.add(new QuotesPage(conid, conid));
    }

    /** Makes this the tracker of the user's watchlists. */
    public static void setWatchlists(ChainRequest tracker) {
        s_watchlists = tracker;
    }

    public static ChainRequest watchlists() {
        return s_watchlists;
    }

    public String conid() {
        return m_conid;
    }

    public void setSaveAction(Runnable saveAction) {
        m_saveAction = saveAction;
    }

    /** Replaces the pages, keeping the current index within them. */
    public void setPages(List<QuotesPage> pages) {
        m_pages.clear();
        if (pages != null) {
            m_pages.addAll(pages.size() > maxPages ? pages.subList(0, maxPages) : pages);
        }
        clampIndex();
        m_initialized = true;
    }

    /** Shows the stored watchlists (PersistentWatchlist items; other items are skipped). */
    public void setStoredPages(List<?> stored) {
        List<QuotesPage> pages = new ArrayList<>();
        if (stored != null) {
            for (Object item : stored) {
                if (item instanceof PersistentWatchlist) {
                    pages.add(QuotesPage.fromWatchlist((PersistentWatchlist) item));
                }
            }
        }
        setPages(pages);
    }

    /** The pages in their stored form, in order. */
    public List<PersistentWatchlist> toStoredPages() {
        List<PersistentWatchlist> stored = new ArrayList<>();
        for (QuotesPage page : m_pages) {
            stored.add(page.toWatchlist());
        }
        return stored;
    }

    public boolean shouldLoad() {
        return !m_initialized;
    }

    /** Marks the pages loaded; owners that fetch pages override this. */
    public void load() {
        clampIndex();
        m_initialized = true;
    }

    public void setInitialized(boolean initialized) {
        m_initialized = initialized;
    }

    /** Loads the pages again when due, and goes back to the first page unless asked to stay. */
    public void reload(boolean keepIndex) {
        m_initialized = false;
        if (shouldLoad()) {
            load();
        }
        if (!keepIndex) {
            m_currentIndex = 0;
        }
        clampIndex();
    }

    /** Keeps the current index within the pages after they were edited in place. */
    public void refreshPages() {
        clampIndex();
    }

    public void save() {
        if (m_saveAction != null) {
            m_saveAction.run();
        }
    }

    private void clampIndex() {
        if (m_currentIndex >= m_pages.size()) {
            m_currentIndex = Math.max(0, m_pages.size() - 1);
        }
        if (m_currentIndex < 0) {
            m_currentIndex = 0;
        }
    }

    // pages
    public List<QuotesPage> pages() {
        return m_pages;
    }

    public int pageCount() {
        return m_pages.size();
    }

    public QuotesPage pageAt(int index) {
        return index >= 0 && index < m_pages.size() ? m_pages.get(index) : null;
    }

    public QuotesPage currentPage() {
        return pageAt(m_currentIndex);
    }

    public QuotesPage getCurrentPage() {
        return currentPage();
    }

    public int currentIndex() {
        return m_currentIndex;
    }

    public int currentPageIndex() {
        return m_currentIndex;
    }

    public int getPageIndex() {
        return m_currentIndex;
    }

    public void setCurrentIndex(int index) {
        m_currentIndex = index;
        clampIndex();
    }

    public void setCurrentPageIndex(int index) {
        setCurrentIndex(index);
    }

    public void setPageIndex(int index) {
        setCurrentIndex(index);
    }

    public boolean hasNextPage() {
        return m_currentIndex < m_pages.size() - 1;
    }

    public boolean hasPreviousPage() {
        return m_currentIndex > 0;
    }

    public String pageName(QuotesPage page) {
        return page == null ? null : page.getPage();
    }

    public String getPageTitle(QuotesPage page) {
        return pageName(page);
    }

    public String pageKey(QuotesPage page) {
        return page == null ? null : page.id();
    }

    public int indexOfKey(String key) {
        for (int i = 0; i < m_pages.size(); i++) {
            if (key != null && key.equals(m_pages.get(i).id())) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the page with this name, -1 when there is none. */
    public int pageIndex(String name) {
        for (int i = 0; i < m_pages.size(); i++) {
            if (name != null && name.equalsIgnoreCase(m_pages.get(i).getPage())) {
                return i;
            }
        }
        return -1;
    }

    /** The rows of all pages. */
    public int totalItemCount() {
        int count = 0;
        for (QuotesPage page : m_pages) {
            count += page.rows().size();
        }
        return count;
    }

    /**
     * Where a contract being added goes: the current page when it takes more rows, -1 for a new
     * empty page when the current one is full or read-only, -2 when no page can take it.
     */
    public int pageIndexFor(ConidKey key) {
        QuotesPage current = currentPage();
        if (current != null && current.allowsAddingRows() && !current.isFull()) {
            return m_currentIndex;
        }
        return m_pages.size() < maxPages ? -1 : -2;
    }

    // adding and renaming
    public boolean canAddPage(String name) {
        return m_pages.size() < maxPages && name != null && !name.trim().isEmpty() && pageIndex(name.trim()) < 0;
    }

    /** Adds a user page first and shows it. */
    public QuotesPage addPage(String name) {
        QuotesPage page = new QuotesPage(newPageId(), name.trim());
        m_pages.add(0, page);
        m_currentIndex = 0;
        return page;
    }

    /** Adds an unnamed user page first and shows it. */
    public QuotesPage addEmptyPage() {
        QuotesPage page = new QuotesPage(newPageId(), uniqueName("Watchlist"));
        m_pages.add(0, page);
        m_currentIndex = 0;
        return page;
    }

    public boolean canRenamePage(String name) {
        if (name == null || name.trim().isEmpty()) {
            return false;
        }
        int index = pageIndex(name.trim());
        return index < 0 || index == m_currentIndex;
    }

    public void renameCurrentPage(String name) {
        QuotesPage page = currentPage();
        if (page != null && canRenamePage(name)) {
            page.setTitle(name.trim());
        }
    }

    private String newPageId() {
        String id;
        int n = m_pages.size();
        do {
            id = "P" + (++n);
        } while (indexOfKey(id) >= 0);
        return id;
    }

    /** "Base", else "Base 2", "Base 3" and so on, whichever is not a page's name yet. */
    public String uniqueName(String base) {
        if (pageIndex(base) < 0) {
            return base;
        }
        int n = 2;
        while (pageIndex(base + " " + n) >= 0) {
            n++;
        }
        return base + " " + n;
    }

    // rows of a page
    public static boolean containsRow(QuotesPage page, ConidKey key) {
        return page != null && key != null && page.rows().contains(key);
    }

    /** Appends a contract the page does not hold yet, if the page takes more rows. */
    public static boolean addRow(QuotesPage page, ConidKey key) {
        if (page == null || key == null || page.isFull() || containsRow(page, key)) {
            return false;
        }
        page.rows().add(key);
        return true;
    }

    public static boolean addToPage(QuotesPage page, ConidKey key) {
        return addRow(page, key);
    }

    /** Adds a copy of a page to the user's watchlists and shows it; the callback hears the new name. */
    public static void copyPage(QuotesPage page, ResultCallback callback) {
        addAsWatchlist(page, page == null ? null : page.getPage() + " copy", callback);
    }

    /** Saves the contracts of a scanner page as a new watchlist; the callback hears its name. */
    public static void saveSymbols(QuotesPage page, ResultCallback callback) {
        addAsWatchlist(page, page == null ? null : page.getPage(), callback);
    }

    @SuppressWarnings("unchecked")
    private static void addAsWatchlist(QuotesPage page, String name, ResultCallback callback) {
        ChainRequest tracker = s_watchlists;
        if (page == null || tracker == null) {
            callback.onError("No watchlists to add the page to");
            return;
        }
        if (tracker.pageCount() >= maxPages) {
            callback.onMessage("Watchlists are full (" + maxPages + ")");
            return;
        }
        String unique = tracker.uniqueName(name);
        tracker.m_pages.add(QuotesPage.copyOf(page, tracker.newPageId(), unique));
        tracker.m_currentIndex = tracker.m_pages.size() - 1;
        tracker.save();
        callback.onSuccess(unique);
    }
}
