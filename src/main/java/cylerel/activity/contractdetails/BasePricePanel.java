package cylerel.activity.contractdetails;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import control.Record;

/**
 * A panel showing a contract's symbol, last price and change. Subclasses name the text views each
 * value goes to (a panel may show a value in several places); the panel fills them from every
 * record update.
 */
public abstract class BasePricePanel {
    private final Context m_context;

    public BasePricePanel(View container) {
        this(container.getContext());
    }

    public BasePricePanel(Context context) {
        m_context = context;
    }

    public Context getContext() {
        return m_context;
    }

    /** The panel's views of one kind as a list (a missing view is left out). */
    public static List<TextView> listOf(TextView... views) {
        List<TextView> list = new ArrayList<>();
        for (TextView view : views) {
            if (view != null) {
                list.add(view);
            }
        }
        return list;
    }

    public List<TextView> getLastViews() {
        return Collections.emptyList();
    }

    public List<TextView> getChangeViews() {
        return Collections.emptyList();
    }

    public List<TextView> getSymbolViews() {
        return Collections.emptyList();
    }

    /** Puts the record's symbol, last price and change text into the panel's views. */
    public void updateFromRecord(Record rec) {
        if (rec == null) {
            return;
        }
        setText(getSymbolViews(), rec.symbol());
        setText(getLastViews(), rec.lastPrice());
        setText(getChangeViews(), rec.getChangeText());
    }

    /** Shows the record's change in the view, coloured by its sign (negative / positive / none). */
    public void updatePriceChange(TextView view, Record rec) {
        String change = rec.getChangeText();
        view.setText(change);
        view.setTextColor(cylerel.shared.util.BaseUIUtil.getChangeColor(rec.getChangeValue(), change, view.getContext()));
    }

    /** A record update that also shows or hides the panel's values (View.VISIBLE, GONE...). */
    public void onRecord(Record rec, int visibility) {
        updateFromRecord(rec);
        setVisibility(getSymbolViews(), visibility);
        setVisibility(getLastViews(), visibility);
        setVisibility(getChangeViews(), visibility);
    }

    /** The name the panel's view model is kept under. */
    public String getViewModelId() {
        return getClass().getSimpleName();
    }

    private static void setText(List<TextView> views, CharSequence text) {
        for (TextView view : views) {
            if (view != null) {
                view.setText(text);
            }
        }
    }

    private static void setVisibility(List<TextView> views, int visibility) {
        for (TextView view : views) {
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }
}
