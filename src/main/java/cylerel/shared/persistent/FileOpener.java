package cylerel.shared.persistent;

import android.content.Context;

import java.io.File;

/**
 * Files the app hands to other apps to open (PDF reports and the like) are written to one cache
 * folder; at platform start the files a previous run left there are removed.
 */
public final class FileOpener {

    public static final String FOLDER = "opened";

    private FileOpener() {
    }

    public static void init(Context context) {
        File dir = new File(context.getCacheDir(), FOLDER);
        File[] old = dir.listFiles();
        if (old != null) {
            for (File f : old) {
                if (f.isFile()) {
                    f.delete();
                }
            }
        }
    }

    /** Opens the file in an app that shows this type (through the app's FileProvider, read access granted). */
    public static void openFile(java.io.File file, android.app.Activity activity, String mimeType) {
        android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(activity, "cylerel.fileprovider", file);
        cylerel.shared.util.BaseUIUtil.openDownloadedFile(activity, uri, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION, mimeType,
                new utils.TaggedLogger("FileOpener"));
    }
}
