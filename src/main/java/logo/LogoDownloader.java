package logo;

import android.content.Context;

import net.HttpLoader;

/**
 * Downloads a white label logo image. Runs on the calling thread (callers use a worker thread).
 */
public final class LogoDownloader {
    private LogoDownloader() {
    }

    /** context is not needed for the download and may be null. */
    public static void download(Context context, String url, HttpLoader.Callback callback) {
        HttpLoader.load(url, callback);
    }
}
