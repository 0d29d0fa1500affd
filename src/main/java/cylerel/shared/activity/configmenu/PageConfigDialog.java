/*
 * Builds a scrolling vertical list of views, one per non-null entry the provider returns, and
 * keeps each entry and its row at the same index in two parallel lists so that lookups by title
 * can reach the row. The constructor fills the list right away through refresh, and refresh can be
 * called again to rebuild it. A row click runs the entry and then, if the entry dismisses the
 * menu, asks the provider to close its managed dialog and also dismisses this dialog if it is
 * still showing.
 */
package cylerel.shared.activity.configmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The page configuration menu: one row per entry of the screen's configItemsList (actions, check
 * boxes and switches with their state, separators, custom views bound by their binder). Choosing
 * an entry runs it; entries other than ACTION_DO_NOT_DISMISS close the menu. setItems shows or
 * hides entries by title.
 */
public class PageConfigDialog extends AlertDialog {
    public final PageConfigProvider provider;
    private final LinearLayout m_list;
    /**
     * Entries in display order; index i here belongs to the row at index i of m_rows, because
     * refresh adds to both lists together and skips null entries for both.
     */
    private final List<PageConfigContext> m_items = new ArrayList<>();
    private final List<View> m_rows = new ArrayList<>();

    public PageConfigDialog(Activity activity, PageConfigProvider provider) {
        super(activity);
        setOwnerActivity(activity);
        this.provider = provider;
        m_list = new LinearLayout(activity);
        m_list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(m_list);
        setView(scroll);
        setCanceledOnTouchOutside(true);
        // The rows exist as soon as the dialog is constructed, so setItems and setPageItems can be
        // called before it is shown.
        refresh();
    }

    /** Rebuilds the rows from the screen's current entries. */
    public final void refresh() {
        m_list.removeAllViews();
        m_items.clear();
        m_rows.clear();
        // A null provider or a null list leaves the dialog empty instead of failing.
        List<PageConfigContext> items = provider != null ? provider.configItemsList() : null;
        if (items == null) {
            return;
        }
        for (PageConfigContext item : items) {
            if (item == null) {
                continue;
            }
            View row = createRow(item);
            m_items.add(item);
            m_rows.add(row);
            m_list.addView(row);
        }
    }

    private View createRow(final PageConfigContext item) {
        final android.content.Context ctx = getContext();
        // Converts 16 density-independent pixels to pixels, e.g. 32 on a screen of density 2.0;
        // rows use this value whole or halved.
        int pad = (int) (16 * ctx.getResources().getDisplayMetrics().density);
        switch (item.getType()) {
            case SEPARATOR: {
                View line = new View(ctx);
                // A separator is a full-width line one pixel high with a translucent black
                // background, and it gets no click listener.
                line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                line.setBackgroundColor(0x33000000);
                return line;
            }
            case CUSTOM_VIEW: {
                // The list is passed as parent only so that the layout's own layout params are
                // resolved; attachToRoot is false because refresh adds the row itself.
                View view = LayoutInflater.from(ctx).inflate(item.getLayoutRes(), m_list, false);
                if (item.getBinder() != null) {
                    item.getBinder().bindConfigView(view, provider);
                }
                return view;
            }
            case CHECK_BOX:
            case SWITCH: {
                // Switches and check boxes share one setup; the checked and enabled states are
                // read once here, so a later change to the entry shows only after refresh.
                final android.widget.CompoundButton box = item.getType() == PageConfigContext.PageConfigType.SWITCH
                        ? new Switch(ctx) : new CheckBox(ctx);
                box.setText(item.getTitle());
                box.setChecked(item.isChecked());
                box.setEnabled(item.isEnabled());
                box.setPadding(pad, pad / 2, pad, pad / 2);
                box.setOnClickListener(v -> choose(item));
                return box;
            }
            default: {
                TextView text = new TextView(ctx);
                text.setText(item.getTitle());
                text.setEnabled(item.isEnabled());
                text.setPadding(pad, pad, pad, pad);
                if (item.getIconRes() != null) {
                    text.setCompoundDrawablesRelativeWithIntrinsicBounds(item.getIconRes(), 0, 0, 0);
                    text.setCompoundDrawablePadding(pad / 2);
                }
                // Custom colours apply only when the entry opts out of the default colour, and the
                // text and icon colours each apply only when their attribute is non-zero.
                if (!item.isUseDefaultColor()) {
                    if (item.getTextColorAttr() != 0) {
                        text.setTextColor(cylerel.shared.util.BaseUIUtil.getColorFromAttr(ctx, item.getTextColorAttr()));
                    }
                    if (item.getIconColorAttr() != 0) {
                        androidx.core.widget.TextViewCompat.setCompoundDrawableTintList(text,
                                android.content.res.ColorStateList.valueOf(cylerel.shared.util.BaseUIUtil.getColorFromAttr(ctx, item.getIconColorAttr())));
                    }
                }
                text.setOnClickListener(v -> choose(item));
                return text;
            }
        }
    }

    private void choose(PageConfigContext item) {
        // The entry's action runs before any dismissal, so it still sees the menu open.
        item.perform();
        if (item.dismissesMenu()) {
            if (provider != null) {
                // The provider closes the dialog it manages; this instance is then dismissed as
                // well if it is still on screen, e.g. when the provider's default lookup finds no
                // activity.
                provider.dismissPageConfigurationDialog();
            }
            if (isShowing()) {
                dismiss();
            }
        }
    }

    /** Shows the entries whose title matches when paired with true, else hides them. */
    public void setItems(List<Pair<String, Boolean>> states) {
        if (states == null) {
            return;
        }
        for (Pair<String, Boolean> state : states) {
            for (int i = 0; i < m_items.size(); i++) {
                // Every row whose title equals the pair's string is affected, so rows with
                // duplicate titles change together; a pair with a null title matches nothing, and
                // a null flag counts as false and hides the row.
                if (state.first != null && state.first.equals(m_items.get(i).getTitle())) {
                    m_rows.get(i).setVisibility(Boolean.TRUE.equals(state.second) ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /** Enables or disables the entries whose title matches (e.g. a pager's next/previous page actions). */
    public void setPageItems(List<Pair<String, Boolean>> states) {
        if (states == null) {
            return;
        }
        for (Pair<String, Boolean> state : states) {
            for (int i = 0; i < m_items.size(); i++) {
                if (state.first != null && state.first.equals(m_items.get(i).getTitle())) {
                    // Uses the same matching as setItems but toggles the enabled state instead of
                    // visibility; a null flag disables the row.
                    m_rows.get(i).setEnabled(Boolean.TRUE.equals(state.second));
                }
            }
        }
    }

    public List<PageConfigContext> items() {
        // Returns a copy, so callers cannot change the list that indexes the rows.
        return new ArrayList<>(m_items);
    }
}
