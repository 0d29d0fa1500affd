package cylerel.activity.ccpcloud;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.Toast;

import cylerel.app.R;

import strings.ResourceStrings;

/**
 * Keeps watchlist (page) names, which are stored in the cloud storage, to printable ASCII: other
 * characters are dropped and the invalid-character warning is shown.
 */
public class NameInputFilter implements InputFilter {
    private final Context m_context;

    public NameInputFilter(Context context) {
        m_context = context;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = null;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            boolean valid = c >= 0x20 && c <= 0x7E;
            if (!valid && kept == null) {
                kept = new StringBuilder(source.subSequence(start, i));
            } else if (valid && kept != null) {
                kept.append(c);
            }
        }
        if (kept == null) {
            return null; // everything typed is accepted as is
        }
        if (m_context != null) {
            Toast.makeText(m_context, ResourceStrings.getString(R.string.INVALID_CHARACTER_WARNING), Toast.LENGTH_LONG).show();
        }
        return kept.toString();
    }
}
