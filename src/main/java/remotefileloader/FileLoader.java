package remotefileloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches files the server publishes (company logos and the like) into a local cache folder, one
 * download at a time per loader, and answers on the main thread. The server's address is the
 * system property {@value #BASE_URL_PROPERTY}, by default the stand-in server on loopback.
 */
public class FileLoader {
    public static final String BASE_URL_PROPERTY = "cylerel.files.url";
    public static final String DEFAULT_BASE_URL = "http://127.0.0.1:8080/files/";
    private static final int TIMEOUT_MS = 15000;

    /** Told when a file for a security has arrived: the security's id and the file's type. */
    public interface CompanyLogoCallback {
        void onLogoLoaded(String securityId, String type);
    }

    /** Answer of one load: the cached file, or null when it could not be had. */
    public interface LoadCallback {
        void onLoaded(File file);
    }

    private final ExecutorService m_executor = Executors.newSingleThreadExecutor();
    private final Handler m_mainHandler = new Handler(Looper.getMainLooper());
    private final File m_cacheDir;

    public FileLoader(File cacheDir) {
        m_cacheDir = cacheDir;
    }

    public static String baseUrl() {
        String url = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
        return url.endsWith("/") ? url : url + "/";
    }

    public File cacheDir() {
        return m_cacheDir;
    }

    /** The cached copy of a file, whether or not it was loaded yet. */
    public File cachedFile(String name) {
        return new File(m_cacheDir, name);
    }

    /** Answers with the cached file when there is one, else downloads it first. */
    public void load(final String name, final LoadCallback callback) {
        final File target = cachedFile(name);
        if (target.isFile() && target.length() > 0) {
            m_mainHandler.post(() -> callback.onLoaded(target));
            return;
        }
        m_executor.execute(() -> {
            File result = download(baseUrl() + name, target) ? target : null;
            m_mainHandler.post(() -> callback.onLoaded(result));
        });
    }

    /** Removes every cached file. */
    public void clear() {
        File[] files = m_cacheDir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    private static boolean download(String url, File target) {
        HttpURLConnection connection = null;
        File partial = new File(target.getPath() + ".part");
        try {
            File dir = target.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                return false;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            return partial.length() > 0 && partial.renameTo(target);
        } catch (IOException e) {
            return false;
        } finally {
            partial.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
