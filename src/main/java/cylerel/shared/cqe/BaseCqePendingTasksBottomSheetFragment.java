/*
 * A bottom sheet that shows a pending-tasks message and a button that opens a url through single
 * sign-on. onCreateViewGuarded inflates the subclass's layout and reads the url, message and link
 * caption from the fragment arguments. It then wires the button to dismiss the sheet and log in
 * with the url. Subclasses supply only the layout id, and both the text view and the button are
 * optional in that layout.
 */
package cylerel.shared.cqe;

import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import util.StringUtils;

import cylerel.shared.app.BaseClient;
import cylerel.shared.ui.TwsBottomSheetDialogFragment;

import resources.ViewIds;

public abstract class BaseCqePendingTasksBottomSheetFragment extends TwsBottomSheetDialogFragment {
    private View m_rootView;
    private Button m_viewTasksButton;
    private TextView m_serviceText;
    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {
        m_rootView = inflater.inflate(layoutId(), container, false);
        Bundle args = getArguments();
        // Arguments are required; a missing bundle fails view creation instead of showing an empty
        // sheet.
        if (args == null) {
            throw new IllegalArgumentException("PendingTasksBottomSheetFragment should have arguments");
        }

        String url = args.getString("cqe.url");
        String message = args.getString("cqe.message");

        m_serviceText = m_rootView.findViewById(ViewIds.serviceText);
        m_viewTasksButton = m_rootView.findViewById(ViewIds.viewTasksButton);

        // The message is HTML and is shown only when it is non-empty and the layout has the text
        // view.
        if (m_serviceText != null && StringUtils.isNotEmpty(message)) {
            m_serviceText.setText(Html.fromHtml(message));

            // Clean spans at the end so no trailing line break appears
            m_serviceText.setText(cleanupTrailingSpaces(Html.fromHtml(message)));
        }

        // Without a url the button keeps its layout text and gets no click action.
        if (m_viewTasksButton != null && StringUtils.isNotEmpty(url)) {
            m_viewTasksButton.setText(getReviewTasksButtonText());
            // The sheet is dismissed before the login starts, which uses the button's context at
            // click time.
            m_viewTasksButton.setOnClickListener(v -> {
                dismiss();
                BaseClient.getInstance()
                    .loginWithSso(m_viewTasksButton.getContext(), url);
            });
        }
        return m_rootView;
    }

    // Removes trailing whitespace and line breaks from the Spannable
    private Spanned cleanupTrailingSpaces(Spanned spannable) {
        // Only a SpannableStringBuilder is trimmed; other Spanned types are returned unchanged.
        if (spannable instanceof SpannableStringBuilder) {
            SpannableStringBuilder ssb = (SpannableStringBuilder) spannable;
            int length = ssb.length();
            int i = length - 1;
            // Deletes from the end every char with code 32 or below, such as spaces and newlines;
            // for example, text ending in a paragraph newline loses that newline. An all-blank
            // text becomes empty.
            while (i >= 0 && (int) ssb.charAt(i) <= 32) {
                ssb.delete(i, i + 1);
                i--;
            }
        }
        return spannable;
    }

    public abstract int layoutId();

    public String getReviewTasksButtonText() {
        Bundle args = getArguments();
        // Returns null when the cqe.linkcaption key is missing, and an empty string only when
        // there are no arguments.
        return args != null ? args.getString("cqe.linkcaption") : "";
    }
}
