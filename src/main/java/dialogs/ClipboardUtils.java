package dialogs;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import cylerel.shared.persistent.PersistentConfig;
import strings.ResourceStrings;

/**
 * The "do not show again" choices of the order dialogs and prompts, kept in the settings (by
 * dialog id, warning code or prompt id), and copying a dialog's text to the clipboard. An
 * instance holds the state of one dialog's copy box: shown, and confirmed by the user.
 */
public class ClipboardUtils {
    private static final String SUPPRESSED_DIALOG = "SUPPRESSED_DIALOG_";
    private static final String CHECKED_CODE = "DONT_SHOW_WARNING_";
    private static final String DISMISSED_PROMPT = "DISMISSED_PROMPT_";

    private final boolean m_showing;
    private final boolean m_confirmed;

    public ClipboardUtils(boolean showing, boolean confirmed) {
        m_showing = showing;
        m_confirmed = confirmed;
    }

    public boolean isShowing() {
        return m_showing;
    }

    public boolean isConfirmed() {
        return m_confirmed;
    }

    // ---- dialogs the user asked not to see again

    public static void suppress(int dialogId) {
        put(SUPPRESSED_DIALOG + dialogId, true);
    }

    public static void suppressDialog(int dialogId) {
        suppress(dialogId);
    }

    public static void setDoNotShowAgain(int dialogId) {
        suppress(dialogId);
    }

    public static boolean isSuppressed(int dialogId) {
        return get(SUPPRESSED_DIALOG + dialogId);
    }

    public static boolean isDialogSuppressed(int dialogId) {
        return isSuppressed(dialogId);
    }

    /** Whether the user checked "do not show again" for the order warning with this code. */
    public static boolean isChecked(String code) {
        return code != null && get(CHECKED_CODE + code);
    }

    public static void setChecked(String code, boolean checked) {
        if (code != null) {
            put(CHECKED_CODE + code, checked);
        }
    }

    /** Whether the one-time prompt with this id was dismissed before. */
    public static boolean isDismissed(String promptId) {
        return promptId != null && get(DISMISSED_PROMPT + promptId);
    }

    public static void setDismissed(String promptId) {
        if (promptId != null) {
            put(DISMISSED_PROMPT + promptId, true);
        }
    }

    private static boolean get(String key) {
        PersistentConfig config = PersistentConfig.instance;
        return config != null && config.getBool(key);
    }

    private static void put(String key, boolean value) {
        PersistentConfig config = PersistentConfig.instance;
        if (config != null) {
            config.putBoolean(key, value);
        }
    }

    // ---- clipboard

    public static void copy(String text) {
        ClipboardManager clipboard = clipboard();
        if (clipboard != null && text != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        }
    }

    /** Whether the clipboard holds exactly this text. */
    public static boolean isCopied(String text) {
        ClipboardManager clipboard = clipboard();
        if (clipboard == null || text == null || !clipboard.hasPrimaryClip()) {
            return false;
        }
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return false;
        }
        CharSequence current = clip.getItemAt(0).getText();
        return current != null && text.contentEquals(current);
    }

    private static ClipboardManager clipboard() {
        Context context = ResourceStrings.context();
        return context != null ? (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE) : null;
    }
}
