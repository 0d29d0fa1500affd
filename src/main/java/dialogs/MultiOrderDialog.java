/*
 * Builds an order dialog with one text section per prompt code, each inserted above the parent's
 * button row. The first code becomes the prompt id, and titles, messages and links are matched to
 * codes by index. A list shorter than codes leaves the later sections without that part, and a
 * section shows a link only when its link is non-empty.
 */
package dialogs;

import android.app.Activity;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import cylerel.shared.util.BaseUIUtil;
import res.StringIds;
import strings.ResourceStrings;

/**
 * An order dialog for a prompt with several codes (warnings): one section per code, each with its
 * title, its message and, when the prompt has a link for it, a "more info" link.
 */
public class MultiOrderDialog extends OrderDialog {
    public final List<String> codes;

    public MultiOrderDialog(Activity activity, int state, List<String> codes, boolean cancelable, boolean showingCopyText,
                            int layout, List<String> titles, List<String> links, List<String> messages, List<String> options) {
        // An empty code list gives a null prompt id, and multi is always passed as true here.
        super(activity, state, codes.isEmpty() ? null : codes.get(0), cancelable, showingCopyText, layout, options, true);
        this.codes = codes;
        // Sections go in at the buttons' position so they stay above them, and each added view
        // moves the insertion point down by one; e.g. title at 3, message at 4, link at 5.
        int at = m_root.indexOfChild(m_buttons);
        for (int i = 0; i < codes.size(); i++) {
            String title = titles != null && i < titles.size() ? titles.get(i) : null;
            String message = messages != null && i < messages.size() ? messages.get(i) : null;
            String link = links != null && i < links.size() ? links.get(i) : null;
            at = addText(BaseUIUtil.fromHtml(title), at, false);
            at = addText(message, at, false);
            if (!TextUtils.isEmpty(link)) {
                at = addText(BaseUIUtil.fromHtml(ResourceStrings.formatString(StringIds.moreInfoLink, "<a href=\"" + link + "\">", "</a>")), at, true);
            }
        }
    }

    /**
     * Returns the next insertion index. Null or empty text adds no view and returns index
     * unchanged, so a missing part leaves no gap.
     */
    private int addText(CharSequence text, int index, boolean clickable) {
        if (TextUtils.isEmpty(text)) {
            return index;
        }
        TextView view = new TextView(activity);
        view.setText(text);
        view.setPadding(dp(16), dp(4), dp(16), dp(4));
        if (clickable) {
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
        m_root.addView(view, index);
        return index + 1;
    }
}
