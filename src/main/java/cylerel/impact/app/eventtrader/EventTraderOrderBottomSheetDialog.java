/*
 * Formats an order record into at most four text lines and shows them in a plain bottom sheet.
 * newInstance renders the text once through orderText and stores only the string in the arguments.
 * onCreateView puts that string in a padded TextView. join and appendLine both skip empty parts,
 * so no stray spaces or line breaks appear.
 */
package cylerel.impact.app.eventtrader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import orders.OrderRecord2;

import util.StringUtils;

/**
 * The impact app's sheet of an event-trading order (an order on an event contract): the contract,
 * the order and its status, one a line.
 */
public class EventTraderOrderBottomSheetDialog extends BottomSheetDialogFragment {
    public static final String TAG = "EventTraderOrderBottomSheetDialog";
    private static final String ARG_TEXT = "cylerel.eventtrader.order_text";

    public static EventTraderOrderBottomSheetDialog newInstance(OrderRecord2 order) {
        EventTraderOrderBottomSheetDialog dialog = new EventTraderOrderBottomSheetDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, orderText(order));
        dialog.setArguments(args);
        return dialog;
    }

    /** The lines shown: contract, side/size/type, status (empty parts left out). */
    public static String orderText(OrderRecord2 order) {
        StringBuilder text = new StringBuilder();
        appendLine(text, order.getDisplayName() != null ? order.getDisplayName() : order.getSymbol());
        appendLine(text, order.getDescription1());
        Character side = order.getSide();
        String size = order.getSize() != null ? order.getSize().toString() : null;
        // Example: side 'B', size 100 and type "LMT" join to "B 100 LMT". With a null side the
        // line is "100 LMT". With all three missing, the empty result is dropped by appendLine.
        appendLine(text, join(side != null ? side.toString() : null, size, order.getOrderType()));
        appendLine(text, order.getOrderStatus());
        return text.toString();
    }

    private static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (StringUtils.isNotEmpty(part)) {
                // A space goes only between two kept parts, never before the first one.
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }

    private static void appendLine(StringBuilder text, String line) {
        if (StringUtils.isNotEmpty(line)) {
            // The newline goes before every line but the first, so the text never starts or ends
            // with a break.
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(line);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        int pad = (int) (16 * inflater.getContext().getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        // Arguments are absent when the fragment is made without newInstance; the view then shows
        // no text.
        Bundle args = getArguments();
        view.setText(args != null ? args.getString(ARG_TEXT) : null);
        return view;
    }

    public void show(FragmentManager manager) {
        // Shows the sheet under the fixed TAG, with no check for a saved state or for a sheet
        // already shown.
        show(manager, TAG);
    }
}
