/*
 * upload reads the pending screenshot on the caller's thread. A single worker thread then zips
 * info.txt, the direct files of files/logs and the screenshot into the cache folder, and passes
 * that file to SupportUploadServer.send. The outcome comes back on the activity's UI thread, which
 * shows a toast unless the upload is silent and runs at most one of onUploaded or onFailed. A
 * screenshot is included only if uploadDecorView stored one before the call. The preference and
 * dialog helpers all use the short upload form, which has no screenshot, description or callbacks.
 */
package cylerel.shared.log;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.preference.Preference;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cylerel.app.R;

import stubs.SupportUploadServer;

import strings.ResourceStrings;

/**
 * Sends diagnostics to support: the app's log files (files/logs), a description, the device and
 * app versions, and optionally a screenshot, zipped into one bundle. The bundle goes to the
 * support server (see stubs.SupportUploadServer); the user sees the reference it answers with.
 */
public final class Uploader {

    /** Why the diagnostics are sent. */
    public enum LogType {
        USER,
        FEEDBACK,
        TWS,
        TICK
    }

    /**
     * A single thread, so bundles are built and sent one at a time, in request order.
     */
    private static final ExecutorService s_worker = Executors.newSingleThreadExecutor();
    /**
     * Shared by uploadDecorView, upload and the worker. Volatile makes the worker's reset visible
     * to other threads.
     */
    private static volatile byte[] s_screenshot;

    private Uploader() {
    }

    /** Keeps a screenshot of the view (the screen before a feedback sheet covers it) for the next upload. */
    public static void uploadDecorView(View decorView) {
        // createBitmap rejects a zero size, so a view that is not laid out captures nothing and
        // the earlier screenshot is kept.
        if (decorView == null || decorView.getWidth() <= 0 || decorView.getHeight() <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
        decorView.draw(new Canvas(bitmap));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 90 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, png);
        // Frees the pixels at once; only the compressed bytes are kept.
        bitmap.recycle();
        s_screenshot = png.toByteArray();
    }

    public static void upload(Activity activity, boolean silent, LogType type) {
        // The short form: no screenshot, no description and no callbacks.
        upload(activity, silent, false, null, type, null, null);
    }

    /**
     * Builds and sends the bundle off the UI thread. The result (the reference, or null on failure)
     * goes to onUploaded; unless silent, the user is told in a toast.
     */
    public static void upload(Activity activity, boolean silent, boolean addScreenshot, String description,
                              LogType type, Consumer<String> onUploaded, Runnable onFailed) {
        if (activity == null) {
            return;
        }
        Context app = activity.getApplicationContext();
        // Read now, on the caller's thread, so a screenshot taken after this call is not in this
        // bundle.
        byte[] screenshot = addScreenshot ? s_screenshot : null;
        s_worker.execute(() -> {
            String reference;
            String error = null;
            try {
                File bundle = buildBundle(app, description, type, screenshot);
                reference = SupportUploadServer.send(bundle, app.getCacheDir());
                if (addScreenshot) {
                    // Only an upload that succeeded and carried the screenshot uses it up. After a
                    // failure it stays for the next try.
                    s_screenshot = null;
                }
            } catch (IOException e) {
                reference = null;
                error = e.getMessage();
            }
            // Copies the results into final locals so the UI lambda can capture them.
            String result = reference;
            String reason = error;
            // Toasts and callbacks need the UI thread. This runs even when silent, so callbacks
            // still fire.
            activity.runOnUiThread(() -> {
                if (!silent) {
                    String text = result != null
                            ? ResourceStrings.getString(R.string.LOGS_UPLOADED, result)
                            : ResourceStrings.getString(R.string.LOGS_UPLOAD_FAILED, reason);
                    Toast.makeText(app, text, Toast.LENGTH_LONG).show();
                }
                if (result != null) {
                    if (onUploaded != null) {
                        onUploaded.accept(result);
                    }
                } else if (onFailed != null) {
                    onFailed.run();
                }
            });
        });
    }

    /** The "upload log" setting sends the diagnostics when tapped. */
    public static void setupUploadPreference(Preference preference, Activity activity, boolean silent) {
        if (preference == null) {
            return;
        }
        preference.setOnPreferenceClickListener(p -> {
            // A tap always sends type USER, without a screenshot. Returning true marks the click
            // as handled.
            upload(activity, silent, LogType.USER);
            return true;
        });
    }

    public static Dialog createUploadTwsDialog(Activity activity) {
        return confirmDialog(activity, R.string.UPLOAD_LOGS_MESSAGE, LogType.TWS);
    }

    public static Dialog createUploadTickFileDialog(Activity activity) {
        return confirmDialog(activity, R.string.UPLOAD_TICK_FILE_MESSAGE, LogType.TICK);
    }

    private static Dialog confirmDialog(Activity activity, int messageId, LogType type) {
        // Cancel only dismisses the dialog. OK sends a non-silent upload, so the user sees the
        // result toast.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.UPLOAD_LOGS_TITLE)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, (d, w) -> upload(activity, false, type))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private static File buildBundle(Context app, String description, LogType type, byte[] screenshot) throws IOException {
        // For type TICK the name is diag-tick-<millis>.zip in the cache folder; the milliseconds
        // keep bundles from overwriting each other.
        File bundle = new File(app.getCacheDir(), "diag-" + type.name().toLowerCase() + "-" + System.currentTimeMillis() + ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bundle))) {
            StringBuilder info = new StringBuilder()
                    .append("type=").append(type.name()).append('\n')
                    .append("device=").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n')
                    .append("android=").append(Build.VERSION.RELEASE).append('\n');
            // A null description leaves its line out of info.txt.
            if (description != null) {
                info.append("description=").append(description).append('\n');
            }
            zip.putNextEntry(new ZipEntry("info.txt"));
            zip.write(info.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            // listFiles returns null when logs is missing or not a folder. Such a bundle holds
            // only info.txt and any screenshot.
            File[] logs = new File(app.getFilesDir(), "logs").listFiles();
            if (logs != null) {
                for (File log : logs) {
                    // Subfolders are skipped; each direct file is stored under logs/ with its own
                    // name.
                    if (log.isFile()) {
                        zip.putNextEntry(new ZipEntry("logs/" + log.getName()));
                        try (InputStream in = new FileInputStream(log)) {
                            byte[] buf = new byte[8192];
                            int n;
                            // read returns -1 at end of stream, so the loop stops once nothing
                            // more is read.
                            while ((n = in.read(buf)) > 0) {
                                zip.write(buf, 0, n);
                            }
                        }
                        zip.closeEntry();
                    }
                }
            }
            if (screenshot != null) {
                zip.putNextEntry(new ZipEntry("screenshot.png"));
                zip.write(screenshot);
                zip.closeEntry();
            }
        }
        // Try-with-resources has already closed the zip here, which completes the archive before
        // the file is handed to the sender.
        return bundle;
    }
}
