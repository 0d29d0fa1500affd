package clarificationui;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import clarification.ClarificationCache;
import crypto.ContractClarificationOrigin;
import cylerel.app.R;

/**
 * The contract clarification line of a row (the "contract_clarification" text view in the row's
 * layout): asks the clarification cache for the clarification of a contract token (or several) and
 * shows the text once it is known. Tapping the line expands or collapses it; the toggle listener
 * hears of each change.
 */
public class ClarificationView {

    /** Hears the clarification line being expanded or collapsed. */
    public interface ToggleListener {
        void onToggle(boolean expanded);
    }

    private final TextView m_text;
    private final int m_collapsedLines;
    private final Map<String, String> m_texts = new LinkedHashMap<>();
    private final List<ClarificationCache.ClarificationWaiter> m_waiters = new ArrayList<>();
    private ToggleListener m_toggleListener;
    private boolean m_expanded;

    /**
     * @param root the row view holding the clarification text view
     * @param collapsedLines lines shown while collapsed; -1 shows the whole text
     */
    public ClarificationView(View root, int collapsedLines) {
        m_text = root != null ? root.findViewById(R.id.contract_clarification) : null;
        m_collapsedLines = collapsedLines;
        if (m_text != null) {
            m_text.setOnClickListener(v -> toggle());
        }
    }

    public void setToggleListener(ToggleListener listener) {
        m_toggleListener = listener;
    }

    /** Shows the clarification of the token (a contract's full name or domain). */
    public void show(String token, ContractClarificationOrigin origin) {
        List<String> tokens = new ArrayList<>();
        tokens.add(token);
        show(tokens, origin);
    }

    /** Shows the clarifications of the tokens, one paragraph each, in order. */
    public void show(List tokens, ContractClarificationOrigin origin) {
        clear();
        if (tokens == null) {
            return;
        }
        for (Object o : tokens) {
            String token = o != null ? o.toString() : null;
            if (token == null || token.isEmpty()) {
                continue;
            }
            m_texts.put(token, null);
            ClarificationCache.ClarificationWaiter waiter = new ClarificationCache.ClarificationWaiter() {
                @Override
                public void onResult(String resultToken, String text, boolean fromCache) {
                    m_text.post(() -> onClarification(token, text));
                }
            };
            m_waiters.add(waiter); // the cache holds waiters weakly
            ClarificationCache.getInstance().requestDefault(token, origin, waiter);
        }
    }

    private void onClarification(String token, String text) {
        if (!m_texts.containsKey(token)) {
            return; // cleared or shown for other tokens meanwhile
        }
        m_texts.put(token, text);
        StringBuilder all = new StringBuilder();
        for (String t : m_texts.values()) {
            if (t != null && !t.isEmpty()) {
                if (all.length() > 0) {
                    all.append("<br/>");
                }
                all.append(t);
            }
        }
        if (m_text == null) {
            return;
        }
        if (all.length() == 0) {
            hide();
        } else {
            m_text.setText(Html.fromHtml(all.toString(), Html.FROM_HTML_MODE_LEGACY));
            applyLines();
            m_text.setVisibility(View.VISIBLE);
        }
    }

    private void toggle() {
        m_expanded = !m_expanded;
        applyLines();
        if (m_toggleListener != null) {
            m_toggleListener.onToggle(m_expanded);
        }
    }

    private void applyLines() {
        if (m_text != null) {
            m_text.setMaxLines(m_expanded || m_collapsedLines < 0 ? Integer.MAX_VALUE : m_collapsedLines);
        }
    }

    public void hide() {
        if (m_text != null) {
            m_text.setVisibility(View.GONE);
        }
    }

    /** Forgets the tokens shown; late answers for them are ignored. */
    public void clear() {
        m_texts.clear();
        m_waiters.clear();
        m_expanded = false;
        if (m_text != null) {
            m_text.setText(null);
        }
    }
}
