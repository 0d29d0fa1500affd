package marketdata;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import control.Control;
import control.Record;
import control.UpdateIntervals;

import cylerel.app.R;

import util.StringUtils;

/**
 * A contract's market data snapshot in a dialog: title, bid and ask (price and size), the last trade and a
 * button that asks for a fresh snapshot. The contract comes in the arguments (EXTRA_CONID_EX, EXTRA_TITLE); a
 * snapshot is requested each time the dialog is shown. Subclasses may give their own layout (createContentView)
 * holding the views of the snapshot_* ids, and their own label formats.
 */
public class MarketDataSnapshotDialog extends Dialog {
    public static final String EXTRA_CONID_EX = "marketdata.snapshot.conidex";
    public static final String EXTRA_TITLE = "marketdata.snapshot.title";

    private final Activity m_activity;
    private final ContractData m_contractData;
    private final View m_rootView;
    private final TextView m_bidView;
    private final TextView m_askView;
    private final TextView m_quantityView;
    private final View m_snapshotButton;
    private final View m_progress;

    public MarketDataSnapshotDialog(Activity activity, Bundle bundle) {
        super(activity);
        m_activity = activity;
        m_contractData = new ContractData(bundle.getString(EXTRA_CONID_EX), bundle.getString(EXTRA_TITLE));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        m_rootView = createContentView();
        setContentView(m_rootView);
        m_bidView = m_rootView.findViewById(R.id.snapshot_bid);
        m_askView = m_rootView.findViewById(R.id.snapshot_ask);
        m_quantityView = m_rootView.findViewById(R.id.snapshot_last);
        m_progress = m_rootView.findViewById(R.id.snapshot_progress);
        m_snapshotButton = m_rootView.findViewById(R.id.snapshot_button);
        m_snapshotButton.setOnClickListener(v -> requestSnapshot());
        setTitle((TextView) m_rootView.findViewById(R.id.snapshot_title));
    }

    /** The dialog's content; the default layout holds the snapshot_* views. */
    public View createContentView() {
        return getLayoutInflater().inflate(R.layout.market_data_snapshot_dialog, null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        requestSnapshot();
    }

    /** Asks the server for the contract's current quote; the rows show it when it arrives. */
    public void requestSnapshot() {
        String conidEx = m_contractData.getConidEx();
        if (StringUtils.isEmpty(conidEx)) {
            return;
        }
        setLoading(false, true);
        Control.getInstance().requestSnapshot(conidEx, record -> m_activity.runOnUiThread(() -> onSnapshot(record)), UpdateIntervals.SNAPSHOT);
    }

    private void onSnapshot(Record record) {
        if (record == null || !isShowing()) {
            return;
        }
        String bid = record.getBid();
        String bidSize = record.bidSize();
        m_bidView.setText(formatQuantityLabelReversed(StringUtils.isNotEmpty(bid) || StringUtils.isNotEmpty(bidSize), bidSize, bid));
        String ask = record.getAsk();
        String askSize = record.getAskSize();
        m_askView.setText(formatQuantityLabel(StringUtils.isNotEmpty(ask) || StringUtils.isNotEmpty(askSize), ask, askSize));
        updateQuantity(record);
        setLoading(true, true);
    }

    /** "price x size" (the ask row); empty without data. */
    public CharSequence formatQuantityLabel(boolean hasData, String price, String size) {
        return hasData ? String.format("%s x %s", StringUtils.nullToEmpty(price), StringUtils.nullToEmpty(size)) : "";
    }

    /** "size x price" (the bid row); empty without data. */
    public CharSequence formatQuantityLabelReversed(boolean hasData, String size, String price) {
        return hasData ? String.format("%s x %s", StringUtils.nullToEmpty(size), StringUtils.nullToEmpty(price)) : "";
    }

    /** The last trade: "price x size", empty when the snapshot has neither. */
    public void updateQuantity(Record r) {
        String price = r.getLastPrice();
        String size = r.getLastSize();
        m_quantityView.setText(StringUtils.isEmpty(price) && StringUtils.isEmpty(size) ? ""
                : String.format("%s x %s", StringUtils.nullToEmpty(price), StringUtils.nullToEmpty(size)));
    }

    /** While a snapshot is awaited (loaded false) the progress shows instead of the rows and the button is off. */
    public void setLoading(boolean loaded, boolean animate) {
        m_progress.setVisibility(loaded ? View.GONE : View.VISIBLE);
        int rows = loaded ? View.VISIBLE : View.INVISIBLE;
        m_bidView.setVisibility(rows);
        m_askView.setVisibility(rows);
        m_quantityView.setVisibility(rows);
        m_snapshotButton.setEnabled(loaded);
    }

    /** Shows the contract's title in the title view. */
    public void setTitle(TextView view) {
        view.setText(m_contractData.getTitleText());
    }

    public TextView getQuantityView() {
        return m_quantityView;
    }

    public View getSnapshotButton() {
        return m_snapshotButton;
    }

    public View getRootView() {
        return m_rootView;
    }

    public ContractData getContractData() {
        return m_contractData;
    }

    /** The contract the dialog shows: its conid and exchange, and its title text (may hold HTML). */
    public static class ContractData {
        private final String m_conidEx;
        private final String m_titleText;

        public ContractData(String conidEx, String titleText) {
            m_conidEx = conidEx;
            m_titleText = titleText;
        }

        public String getConidEx() {
            return m_conidEx;
        }

        public String getTitleText() {
            return StringUtils.nullToEmpty(m_titleText);
        }
    }
}
