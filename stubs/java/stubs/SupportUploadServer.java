package stubs;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the support server that receives diagnostic uploads (not reachable from this
 * build): it keeps each bundle in the app's cache under "uploads/" and answers with the bundle's
 * name as the upload reference.
 */
public final class SupportUploadServer {

    private SupportUploadServer() {
    }

    /** Stores the bundle; returns its reference. */
    public static String send(File bundle, File cacheDir) throws IOException {
        File dir = new File(cacheDir, "uploads");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File target = new File(dir, bundle.getName());
        if (!bundle.renameTo(target)) {
            throw new IOException("cannot store " + bundle + " in " + dir);
        }
        return target.getName();
    }
}
