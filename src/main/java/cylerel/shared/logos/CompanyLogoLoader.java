package cylerel.shared.logos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import control.ContractInfo;
import cylerel.shared.app.BaseTwsPlatform;
import remotefileloader.FileLoader;

/**
 * Company logos by conid: fetched once from the server through a {@link FileLoader}, kept on disk
 * and in memory, and handed to views. Listeners hear of every logo that arrives; a load for a view
 * key answers only if no later load was made for the same key (a recycled row).
 */
public class CompanyLogoLoader {
    private static final int MEMORY_CACHE_SIZE = 64;
    private static CompanyLogoLoader s_instance;

    public enum CompanyLogoType {
        ORIGINAL("original"),
        WHITE("white");

        private final String m_code;

        CompanyLogoType(String code) {
            m_code = code;
        }

        public String code() {
            return m_code;
        }
    }

    /** Answer of a logo load: the logo, or null when there is none. */
    public interface LogoCallback {
        void onLogo(Bitmap bitmap);
    }

    private final CopyOnWriteArrayList<FileLoader.CompanyLogoCallback> m_listeners = new CopyOnWriteArrayList<>();
    private final LruCache<String, Bitmap> m_memory = new LruCache<>(MEMORY_CACHE_SIZE);
    private final Set<String> m_pending = new HashSet<>();
    private final Set<String> m_missing = new HashSet<>();
    private final Map<Integer, String> m_latestByKey = new HashMap<>();
    private FileLoader m_fileLoader;

    public static synchronized CompanyLogoLoader getInstance() {
        if (s_instance == null) {
            s_instance = new CompanyLogoLoader();
        }
        return s_instance;
    }

    public static CompanyLogoLoader instance() {
        return getInstance();
    }

    /** QuotesPredefinedLogic's name for the loader. */
    public static CompanyLogoLoader B() {
        return getInstance();
    }

    /** Sets up the disk cache; loads made before call it on their own. */
    public synchronized void init() {
        if (m_fileLoader == null) {
            BaseTwsPlatform platform = BaseTwsPlatform.instance();
            Context context = platform != null ? platform.context() : null;
            File base = context != null ? context.getCacheDir() : new File(System.getProperty("java.io.tmpdir"));
            m_fileLoader = new FileLoader(new File(base, "company_logos"));
        }
    }

    /** Forgets every logo (on logout): memory, disk and the list of logos the server lacks. */
    public synchronized void clear() {
        m_memory.evictAll();
        m_missing.clear();
        m_latestByKey.clear();
        if (m_fileLoader != null) {
            m_fileLoader.clear();
        }
    }

    public void addListener(FileLoader.CompanyLogoCallback listener) {
        m_listeners.addIfAbsent(listener);
    }

    public void removeListener(FileLoader.CompanyLogoCallback listener) {
        m_listeners.remove(listener);
    }

    public void addCallback(FileLoader.CompanyLogoCallback listener) {
        addListener(listener);
    }

    /** QuotesPredefinedLogic's names for addListener / removeListener. */
    public void k(FileLoader.CompanyLogoCallback listener) {
        addListener(listener);
    }

    public void o(FileLoader.CompanyLogoCallback listener) {
        removeListener(listener);
    }

    public void removeCallback(FileLoader.CompanyLogoCallback listener) {
        removeListener(listener);
    }

    /** Starts fetching a record's logo; listeners hear when it arrives. */
    public void requestLogo(ContractInfo record, CompanyLogoType type) {
        if (record != null && record.conid() > 0) {
            fetch(record.conid(), type, null);
        }
    }

    public void requestLogos(ContractInfo record, CompanyLogoType type) {
        requestLogo(record, type);
    }

    public void load(ContractInfo record, CompanyLogoType type) {
        requestLogo(record, type);
    }

    public void loadLogo(ContractInfo record, CompanyLogoType type) {
        requestLogo(record, type);
    }

    public void loadLogo(ContractInfo record, CompanyLogoType type, int viewKey, LogoCallback callback) {
        loadLogo(record == null ? 0 : record.conid(), type, viewKey, callback);
    }

    /** Answers with the logo (null when there is none) unless a later load was made for viewKey. */
    public void loadLogo(int conid, CompanyLogoType type, int viewKey, LogoCallback callback) {
        String name = fileName(conid, type);
        synchronized (this) {
            m_latestByKey.put(viewKey, name);
        }
        if (conid <= 0) {
            deliver(viewKey, name, null, callback);
            return;
        }
        Bitmap cached = m_memory.get(name);
        if (cached != null) {
            deliver(viewKey, name, cached, callback);
            return;
        }
        fetch(conid, type, bitmap -> deliver(viewKey, name, bitmap, callback));
    }

    /** The logo when it is already in memory, else null. */
    public Bitmap cachedLogo(int conid, CompanyLogoType type) {
        return m_memory.get(fileName(conid, type));
    }

    private void deliver(int viewKey, String name, Bitmap bitmap, LogoCallback callback) {
        synchronized (this) {
            if (!name.equals(m_latestByKey.get(viewKey))) {
                return;
            }
            m_latestByKey.remove(viewKey);
        }
        callback.onLogo(bitmap);
    }

    private static String fileName(int conid, CompanyLogoType type) {
        return conid + "_" + (type == null ? CompanyLogoType.ORIGINAL : type).code() + ".png";
    }

    private void fetch(final int conid, final CompanyLogoType type, final LogoCallback callback) {
        final String name = fileName(conid, type);
        FileLoader loader;
        synchronized (this) {
            if (m_missing.contains(name)) {
                if (callback != null) {
                    callback.onLogo(null);
                }
                return;
            }
            if (callback == null && (m_pending.contains(name) || m_memory.get(name) != null)) {
                return;
            }
            m_pending.add(name);
            init();
            loader = m_fileLoader;
        }
        loader.load(name, file -> {
            Bitmap bitmap = file == null ? null : BitmapFactory.decodeFile(file.getPath());
            synchronized (CompanyLogoLoader.this) {
                m_pending.remove(name);
                if (bitmap != null) {
                    m_memory.put(name, bitmap);
                } else {
                    m_missing.add(name);
                }
            }
            if (callback != null) {
                callback.onLogo(bitmap);
            }
            if (bitmap != null) {
                String code = (type == null ? CompanyLogoType.ORIGINAL : type).code();
                for (FileLoader.CompanyLogoCallback listener : m_listeners) {
                    listener.onLogoLoaded(String.valueOf(conid), code);
                }
            }
        });
    }
}
