package cylerel.shared.util;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/** Common set-up of table headers, rows and lists. */
public class ViewUtils {

    private ViewUtils() {
    }

    /** Column headers: bold, one line, cut at the end. */
    public static void applyHeaderStyle(TextView header) {
        header.setTypeface(header.getTypeface(), Typeface.BOLD);
        header.setSingleLine(true);
        header.setEllipsize(TextUtils.TruncateAt.END);
    }

    /** The row's content views take the row's pressed/selected state, so the row highlights as one. */
    public static void setupViews(View root, List ids) {
        if (root == null || ids == null) {
            return;
        }
        for (Object id : ids) {
            View v = root.findViewById((Integer) id);
            if (v != null) {
                v.setDuplicateParentStateEnabled(true);
            }
        }
    }

    /** A list item that reacts to taps and focus as one. */
    public static void setupItemView(View itemView) {
        itemView.setClickable(true);
        itemView.setFocusable(true);
    }

    /** Quote tables: rows keep their size and update in place without animation. */
    public static void configureTable(RecyclerView list) {
        list.setHasFixedSize(true);
        list.setItemAnimator(null);
    }
}
