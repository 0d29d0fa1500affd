package cylerel.activity.contractdetails;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import control.Record;

import cylerel.activity.contractdetails2.ContractDetailsHost;
import cylerel.app.R;
import cylerel.shared.ui.TwsBottomSheetDialogFragment;
import cylerel.shared.util.BaseUIUtil;

import fields.FieldIds;

import strings.ResourceStrings;

import util.StringUtils;

/**
 * The details and action buttons of a position on the contract details screen: size, prices, value and P&L
 * (position_detail_* views of the section's content), the button bar (position_button_bar: buttons in numbered slots)
 * and the exit strategy button. A tap on the P&L opens how it is computed (createPnlDialog).
 */
public abstract class PositionButtonsPanelBase {
    /** The tag the P&L computation sheet is shown under. */
    public static final String PNL_DIALOG_TAG = "PnLComputation";

    public final Button exitStrategyButton;
    private final ContractDetailsHost m_host;
    private final ButtonBar m_buttonBar;
    private final TextView m_size;
    private final TextView m_avgPrice;
    private final TextView m_marketPrice;
    private final TextView m_marketValue;
    private final TextView m_pnl;
    private final TextView m_latestPnl;
    private Record m_record;
    private String m_lastPnl;

    public PositionButtonsPanelBase(View view, ContractDetailsHost host) {
        m_host = host;
        exitStrategyButton = (Button) LayoutInflater.from(view.getContext()).inflate(R.layout.contract_details_section_position_button, null);
        exitStrategyButton.setText(R.string.EXIT_STRATEGY);
        exitStrategyButton.setOnClickListener(v -> onExitStrategyClicked());
        m_buttonBar = new ButtonBar((LinearLayout) view.findViewById(R.id.position_button_bar));
        m_size = view.findViewById(R.id.position_detail_size);
        m_avgPrice = view.findViewById(R.id.position_detail_avg_price);
        m_marketPrice = view.findViewById(R.id.position_detail_market_price);
        m_marketValue = view.findViewById(R.id.position_detail_market_value);
        m_pnl = view.findViewById(R.id.position_detail_pnl);
        m_latestPnl = view.findViewById(R.id.position_detail_latest_pnl);
        m_pnl.setOnClickListener(v -> showPnlComputation());
    }

    /** The sheet that shows how the P&L field (fieldId) of the contract (conidEx) is computed. */
    public abstract TwsBottomSheetDialogFragment createPnlDialog(String fieldId, String conidEx);

    /** The exit strategy button was tapped. */
    public abstract void onExitStrategyClicked();

    public ButtonBar getButtonBar() {
        return m_buttonBar;
    }

    /** The P&L shown changed (firstTimeFlyout: the first one shown): it takes the colour of its sign. */
    public void onPnlChanged(String plStr, boolean firstTimeFlyout) {
        if (StringUtils.isNotEmpty(plStr)) {
            m_pnl.setTextColor(BaseUIUtil.getColorForValue(plStr, m_pnl.getContext()));
        }
    }

    /** Shows the position's values (each row hidden while it has none); a changed P&L goes to onPnlChanged. */
    public void updateValues(Record record, int screenMode, String mktValue, String pl, String marketPrice, String latestPl,
                             String currency, String positionText, String avgPrice) {
        m_record = record;
        show(m_size, R.string.CD_POSITION_SIZE, positionText);
        show(m_avgPrice, R.string.CD_POSITION_AVG_PRICE, avgPrice);
        show(m_marketPrice, R.string.CD_POSITION_MARKET_PRICE, marketPrice);
        show(m_marketValue, R.string.CD_POSITION_MARKET_VALUE,
                StringUtils.isEmpty(mktValue) || StringUtils.isEmpty(currency) ? mktValue : mktValue + " " + currency);
        show(m_pnl, R.string.CD_POSITION_PNL, pl);
        show(m_latestPnl, R.string.CD_POSITION_LATEST_PNL, latestPl);
        if (!Objects.equals(pl, m_lastPnl)) {
            boolean first = m_lastPnl == null;
            m_lastPnl = pl;
            onPnlChanged(pl, first);
        }
    }

    private static void show(TextView view, int formatId, String value) {
        boolean has = StringUtils.isNotEmpty(value);
        BaseUIUtil.setVisible(view, has);
        if (has) {
            view.setText(ResourceStrings.getString(formatId, value));
        }
    }

    /** Opens the P&L computation sheet of the unrealized P&L of the shown contract. */
    private void showPnlComputation() {
        Activity activity = m_host != null ? m_host.activity() : null;
        if (m_record == null || !(activity instanceof FragmentActivity)) {
            return;
        }
        TwsBottomSheetDialogFragment dialog = createPnlDialog(String.valueOf(FieldIds.UNREALIZED_PNL), m_record.conidExchange().asString());
        if (dialog != null) {
            dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), PNL_DIALOG_TAG);
        }
    }

    /** A row of buttons in numbered slots: a slot's button shows in slot order, a null button empties the slot. */
    public static class ButtonBar {
        private final LinearLayout m_container;
        private final Map<Integer, Button> m_slots = new TreeMap<>();

        public ButtonBar(LinearLayout container) {
            m_container = container;
        }

        public void setButton(int slot, Button button) {
            if (button == null ? m_slots.remove(slot) == null : m_slots.put(slot, button) == button) {
                return;
            }
            m_container.removeAllViews();
            for (Button b : m_slots.values()) {
                if (b.getParent() != null) {
                    ((android.view.ViewGroup) b.getParent()).removeView(b);
                }
                m_container.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            }
        }
    }
}
