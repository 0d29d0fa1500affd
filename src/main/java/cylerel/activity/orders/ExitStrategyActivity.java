package cylerel.activity.orders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.login.AccountSubscriptionKeys;
import contractdetails.ContractDetailsData;
import control.Record;
import cylerel.activity.base.BaseActivity;
import cylerel.app.R;
import cylerel.shared.activity.orders.AttachOrderHelper;
import handlers.OrderRecordHandler;
import orders.OrderKey;
import util.StringUtils;

/**
 * The exit strategy tool of a position or of an order (profit taker and stop loss orders), opened
 * for a result (RequestCodes.EXIT_STRATEGY) with a position's exit side (BUY for a short position,
 * SELL for a long one), or with an order's side and id when it exits an order. Its order logic is an
 * ExitStrategySubscription; each attached order is a row (on/off, price, probability); Preview opens
 * the ExitStrategyDialog, whose submit sends the orders. RESULT_OK (with the chosen prices) once the
 * orders were sent, RESULT_CANCELED when left.
 */
public class ExitStrategyActivity extends BaseActivity<ExitStrategySubscription> {
    public static final String EXTRA_SIDE = "cylerel.act.contractdetails.orderSide";
    public static final String EXTRA_ORDER_ID = "cylerel.act.order.orderId";
    public static final String EXTRA_POSITION_KEY = "cylerel.pportfolio.partition.id";

    /** Registers itself with the order fields, so an order's status keeps its average fill price (AVG_PRICE, as the order list reads it). */
    private static final orders.ServiceConnection2 AVG_FILL = new orders.ServiceConnection2("avg price", fields.AccountFields.AVG_PRICE);

    private ExitStrategySubscription m_subscription;
    private ExitStrategyDialog m_dialog;
    private boolean m_submitted;
    private boolean m_binding;

    /** Declares NameNotFoundException as the contract screen expects (the tool's screen may be absent from the package). */
    public static Intent createIntent(Context context, char side) throws android.content.pm.PackageManager.NameNotFoundException {
        Intent intent = new Intent(context, ExitStrategyActivity.class);
        intent.putExtra(EXTRA_SIDE, side);
        return intent;
    }

    /** The side of the exit orders ('B' or 'S'); 0 when not given. */
    public char side() {
        return getIntent().getCharExtra(EXTRA_SIDE, (char) 0);
    }

    /** The parent order's id; 0 for a position. */
    private long parentOrderId() {
        Object id = getIntent().getSerializableExtra(EXTRA_ORDER_ID);
        return id instanceof Long ? (Long) id : 0L;
    }

    /** The screen's own order logic, made for the contract, side and parent order the intent names. */
    @Override
    public ExitStrategySubscription getSubscription() {
        if (m_subscription == null) {
            ContractDetailsData data = ContractDetailsData.fromIntent(getIntent());
            Record record = data != null ? data.getRecord() : null;
            if (record == null) {
                return null;
            }
            // the order logic takes the parent's side (its exit orders take the opposite): a position's is the opposite of its exit side
            char parentSide = parentOrderId() == 0 ? control.OrderSide.fromCode(side()).opposite().getCode() : side();
            m_subscription = new ExitStrategySubscription(parentOrderId(), parentSide, record, getIntent().getStringExtra(EXTRA_POSITION_KEY));
            m_subscription.setOrderSubscription(new RecordHeader());
        }
        return m_subscription;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setResult(RESULT_CANCELED);
        if (getSubscription() == null) {
            finish();
            return;
        }
        setContentView(R.layout.x_exit_strategy);
        bindRow(R.id.x_exit_profit_taker_check, R.id.x_exit_profit_taker_price, true);
        bindRow(R.id.x_exit_stop_loss_check, R.id.x_exit_stop_loss_price, false);
        findViewById(R.id.x_exit_preview_button).setOnClickListener(v -> showPreview());
        findViewById(R.id.x_exit_snapshot_button).setOnClickListener(v -> getSubscription().getOrderEntry().refreshSnapshotButton());
        onParentOrderLoaded();
    }

    /** A row's check turns its order on or off; a typed price becomes the order's price. */
    private void bindRow(int checkId, int priceId, boolean profitTaker) {
        CheckBox check = findViewById(checkId);
        EditText price = findViewById(priceId);
        check.setOnCheckedChangeListener((button, checked) -> {
            if (!m_binding) {
                getSubscription().getExitLeg(profitTaker).setEnabled(checked);
                getSubscription().syncAll();
            }
        });
        price.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                AttachOrderHelper leg = getSubscription().getExitLeg(profitTaker);
                if (!m_binding && leg.getOrder() != null) {
                    leg.setPriceText(s.toString());
                    getSubscription().syncAll();
                }
            }
        });
    }

    private void showPreview() {
        ExitStrategySubscription subscription = getSubscription();
        if (!subscription.hasAllOrderRules() || subscription.getOrderSource() == null) {
            return;
        }
        setLegend(subscription.getProfitTaker(), subscription);
        setLegend(subscription.getStopLoss(), subscription);
        m_dialog = new ExitStrategyDialog(this);
        m_dialog.initContent(this, null);
        m_dialog.show();
    }

    /** The exit order's legend: the profit (or loss) it makes against the order's fill price (else its price), for the order's quantity. */
    private static void setLegend(AttachOrderHelper leg, ExitStrategySubscription subscription) {
        // a profit taker is a limit order, a stop loss a stop order (AttachOrderHelper.setupAttachOrder)
        leg.setLimitOnly(leg.isProfitTaker());
        Double exit = subscription.getExitPriceValue(leg.isProfitTaker());
        Number quantity = subscription.getOrderSource().getQuantity();
        orders.OrderSubscription main = subscription.getMainOrder();
        String filled = main != null ? fields.AccountFields.AVG_PRICE.getString(main.order) : null;
        String entry = StringUtils.isNotEmpty(filled) ? filled : subscription.getOrderSource().getPriceOrFallback();
        if (exit == null || quantity == null || StringUtils.isEmpty(entry)) {
            return;
        }
        try {
            double amount = (exit - Double.parseDouble(entry.replace(",", ""))) * quantity.doubleValue()
                    * (Character.valueOf('S').equals(subscription.getOrderSource().side()) ? -1 : 1);
            leg.setLabelState(amount > 0, utils.NumberUtils.formatDecimals(Math.abs(amount), 2));
        } catch (NumberFormatException e) {
            leg.setLabelState(false, null);
        }
    }

    /** The preview's submit: the orders go out. */
    public void onSubmitPressed() {
        if (m_dialog != null) {
            m_dialog.dismiss();
            m_dialog = null;
        }
        m_submitted = false;
        getSubscription().submitOrder();
    }

    /** The order logic reports the orders sent. */
    public void onOrderSubmitted() {
        if (!onUiThread(this::onOrderSubmitted)) {
            return;
        }
        m_submitted = true;
        finish();
    }

    /** The parent order's data changed: the rows follow. */
    public void onParentOrderUpdated() {
        onParentOrderLoaded();
    }

    /** The parent order (or the position) and the rules came: the rows show the attached orders. */
    public void onParentOrderLoaded() {
        if (!onUiThread(this::onParentOrderLoaded)) {
            return;
        }
        ExitStrategySubscription subscription = getSubscription();
        if (subscription == null || findViewById(R.id.x_exit_preview_button) == null) {
            return;
        }
        m_binding = true;
        try {
            showRow(subscription.getProfitTaker(), R.id.x_exit_profit_taker_check, R.id.x_exit_profit_taker_price);
            showRow(subscription.getStopLoss(), R.id.x_exit_stop_loss_check, R.id.x_exit_stop_loss_price);
        } finally {
            m_binding = false;
        }
        boolean anyLeg = subscription.getProfitTaker().getOrder() != null && subscription.getProfitTaker().isEnabled()
                || subscription.getStopLoss().getOrder() != null && subscription.getStopLoss().isEnabled();
        // a ticked order without a price can't be sent: no preview until it has one
        boolean priced = (!subscription.getProfitTaker().isEnabled() || subscription.getExitPriceValue(true) != null)
                && (!subscription.getStopLoss().isEnabled() || subscription.getExitPriceValue(false) != null);
        findViewById(R.id.x_exit_preview_button).setEnabled(subscription.hasAllOrderRules() && anyLeg && priced);
        onPriceProbabilityLoaded();
    }

    private void showRow(AttachOrderHelper leg, int checkId, int priceId) {
        CheckBox check = findViewById(checkId);
        EditText price = findViewById(priceId);
        check.setEnabled(leg.getOrder() != null);
        check.setChecked(leg.getOrder() != null && leg.isEnabled());
        String text = leg.getOrderId();
        if (!StringUtils.equalsString(price.getText().toString(), text)) {
            price.setText(text != null ? text : "");
        }
    }

    /** The attached orders' price probabilities came: each row shows its own. */
    public void onPriceProbabilityLoaded() {
        if (!onUiThread(this::onPriceProbabilityLoaded)) {
            return;
        }
        ExitStrategySubscription subscription = getSubscription();
        if (subscription == null || findViewById(R.id.x_exit_preview_button) == null) {
            return;
        }
        showProbability(subscription.getProfitTaker(), R.id.x_exit_profit_taker_probability);
        showProbability(subscription.getStopLoss(), R.id.x_exit_stop_loss_probability);
    }

    private void showProbability(AttachOrderHelper leg, int textId) {
        OrderKey probability = leg.getOrderHandle();
        ((TextView) findViewById(textId)).setText(probability != null ? probability.getOrderType() : "");
    }

    /** The snapshot button shows while the order logic reads the order's record from snapshots (several accounts). */
    public void updateSnapshotButton() {
        if (!onUiThread(this::updateSnapshotButton)) {
            return;
        }
        View button = findViewById(R.id.x_exit_snapshot_button);
        if (button != null) {
            button.setVisibility(getSubscription().getOrderEntry().useRecord ? View.VISIBLE : View.GONE);
        }
    }

    /** The order logic calls from its own threads: the views change on the UI thread (true: already on it). */
    private boolean onUiThread(Runnable call) {
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            return true;
        }
        runOnUiThread(call);
        return false;
    }

    @Override
    public void finish() {
        if (m_submitted && m_subscription != null) {
            Intent result = m_subscription.buildResultIntent();
            setResult(RESULT_OK, result);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        if (isFinishing() && m_subscription != null) {
            AccountSubscriptionKeys.unregister(m_subscription);
        }
        super.onDestroy();
    }

    /** Shows the contract the orders exit (symbol, last price, position) as its record changes. */
    private final class RecordHeader implements OrderRecordHandler {
        private Activity m_activity;

        @Override
        public void bindRecord(Record record) {
            Activity activity = m_activity;
            if (activity == null || record == null) {
                return;
            }
            activity.runOnUiThread(() -> {
                TextView header = activity.findViewById(R.id.x_exit_header);
                if (header != null) {
                    String position = record.position();
                    header.setText(record.getSymbol() + "  " + StringUtils.notNull(record.getLastPrice())
                            + (StringUtils.isNotEmpty(position) ? "  (" + position + ")" : ""));
                }
            });
        }

        @Override
        public void setActivity(Activity activity) {
            m_activity = activity;
        }
    }
}
