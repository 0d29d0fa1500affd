/*
 * Shows a bottom sheet with one checkbox row per saved watchlist, for the contract passed in the
 * arguments. show stores the contract, and onCreateViewGuarded reads it back and wires each row to
 * toggle. toggle edits the shared WatchlistManager list, flags the quotes subscription dirty and
 * saves. When an add is refused, the checkbox is flipped back, so a row's check follows whether
 * the change took.
 */
package cylerel.fragment.addtowatchlists;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import java.util.List;

import app.login.AccountSubscriptionKeys;
import conid.ConidKey;
import cylerel.activity.quotes.QuotesSubscription;
import cylerel.app.R;
import cylerel.shared.persistent.PersistentWatchlist;
import cylerel.shared.ui.TwsBottomSheetDialogFragment;
import quotes.QuotesPage;
import watchlists.WatchlistManager;

/**
 * Lists the user's watchlists with a check on those holding the contract: checking a watchlist
 * adds the contract to it (while it has room), unchecking removes it; each change is saved at once.
 */
public class AddToWatchlistsBottomSheetDialogFragment extends TwsBottomSheetDialogFragment {
    public static final String TAG = "AddToWatchlistsBottomSheetDialogFragment";
    private static final String ARG_CONTRACT = "cylerel.addtowatchlists.contract";

    public static void show(ConidKey contract, FragmentManager fragmentManager) {
        // A null contract opens no sheet, since both the rows and toggle match quotes against it.
        if (contract == null) {
            return;
        }
        AddToWatchlistsBottomSheetDialogFragment fragment = new AddToWatchlistsBottomSheetDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_CONTRACT, contract);
        fragment.setArguments(args);
        fragment.show(fragmentManager, TAG);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        ConidKey contract = requireArguments().getParcelable(ARG_CONTRACT);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(context);
        title.setText(R.string.add_to_watchlists_title);
        list.addView(title);
        // With no watchlists the sheet still shows the title plus a notice line, and the loop
        // below adds no rows.
        List<PersistentWatchlist> watchlists = WatchlistManager.getInstance().watchlists();
        if (watchlists.isEmpty()) {
            TextView none = new TextView(context);
            none.setText(R.string.add_to_watchlists_none);
            list.addView(none);
        }
        for (PersistentWatchlist watchlist : watchlists) {
            CheckBox row = new CheckBox(context);
            row.setText(watchlist.getName());
            // The first check state is set before the listener is attached, so it does not call
            // toggle.
            row.setChecked(WatchlistManager.containsContract(contract, watchlist.quotes()));
            row.setOnCheckedChangeListener((button, checked) -> {
                if (!toggle(contract, watchlist, checked)) {
                    // Undoes the click when toggle refuses it; this setChecked runs the listener
                    // again with the opposite value, so a refused add is followed by a remove call
                    // through toggle.
                    button.setChecked(!checked);
                }
            });
            list.addView(row);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        return scroll;
    }

    /** Adds or removes the contract; false when a full watchlist cannot take it. */
    static boolean toggle(ConidKey contract, PersistentWatchlist watchlist, boolean add) {
        if (add) {
            // A watchlist holding QuotesPage.MAX_QUOTES or more entries refuses the add, and
            // nothing is flagged or saved.
            if (watchlist.quotes().size() >= QuotesPage.MAX_QUOTES) {
                return false;
            }
            // Adding a contract already present changes nothing, but the call still reaches the
            // dirty flag and the save.
            if (!WatchlistManager.containsContract(contract, watchlist.quotes())) {
                watchlist.quotes().add(contract);
                watchlist.setModified();
            }
        } else {
            WatchlistManager.removeContract(contract, watchlist);
        }
        // The dirty flag is set after every accepted change; when no quotes subscription exists,
        // only the save runs.
        QuotesSubscription quotes = AccountSubscriptionKeys.quotesSubscription();
        if (quotes != null) {
            quotes.setDirty(true);
        }
        WatchlistManager.getInstance().save(null);
        return true;
    }
}
