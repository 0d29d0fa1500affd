/*
 * Shows a bottom-sheet preview of an exit strategy before it is submitted. The constructor
 * inflates the layout, wires the submit button to the owning ExitStrategyActivity's
 * onSubmitPressed, and sets the sheet's peek height. initContent reads the activity's
 * ExitStrategySubscription and fills the profit-taker and stop-loss panels. It then shows or hides
 * the directed-exchange notice and rebuilds the label/value list through bindPreview.
 */
package cylerel.activity.orders;

import account.AllocationDataHolder;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import control.OrderSide;
import control.Record;

import util.StringUtils;

import cylerel.app.R;
import cylerel.shared.activity.orders.AttachOrderHelper;
import cylerel.shared.activity.orders.OrderRequest;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.ui.WrappedBottomSheetDialog;
import cylerel.shared.util.BaseUIUtil;

import strings.ResourceStrings;

import java.util.ArrayList;
import java.util.List;

import orders.OrderRulesResponse;
import orders.OrderTypeToken;
import orders.TimeInForce;

import utils.LogUtils;

import app.contract.SecType;
import app.valredex.ContractDetailsHolder;

public class ExitStrategyDialog extends WrappedBottomSheetDialog {

    public final View contentView;

    public ExitStrategyDialog(ExitStrategyActivity exitStrategyActivity) {
        super(exitStrategyActivity);

        setOwnerActivity(exitStrategyActivity);

        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent; the view gets its final layout parameters once setContentView
        // attaches it.
        contentView = inflater.inflate(R.layout.exit_strategy_preview, null);

        ((Button)contentView.findViewById(R.id.submit_button)).setOnClickListener(v -> onSubmitClicked(exitStrategyActivity, v));

        // Must run before applyPeekHeight, which finds the behavior through this view's
        // grandparent, and that exists only after the view is attached to the sheet.
        setContentView(contentView);

        applyPeekHeight(contentView);

        // Lay out the holder by optical bounds unless clip bounds are used
        if (!BaseUIUtil.useClipBounds()) {
            ((ViewGroup)contentView.findViewById(R.id.layout_holder)).setLayoutMode(ViewGroup.LAYOUT_MODE_OPTICAL_BOUNDS);
        }
    }

    private void applyPeekHeight(View view) {
        // Goes up two levels from the content view to the sheet container that carries the
        // BottomSheetBehavior; BottomSheetBehavior.from throws if that view's layout params hold
        // no such behavior.
        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from((View)view.getParent().getParent());
        Context context = view.getContext();
        // The peek height is the full display height in pixels, so the sheet opens showing as much
        // of the preview as fits.
        behavior.setPeekHeight(BaseUIUtil.getDisplayMetrics(context).heightPixels);
    }

    public static void onSubmitClicked(ExitStrategyActivity exitStrategyActivity, View v) {
        exitStrategyActivity.onSubmitPressed();
    }

    /**
     * A disabled order only hides its panel; the texts and icon from an earlier bind stay as they
     * were.
     */
    public final void bindAttachOrder(int panelId, AttachOrderHelper order) {
        View panel = findViewById(panelId);
        boolean enabled = order.isEnabled();
        BaseUIUtil.setVisible(panel, enabled);
        if (enabled) {
            boolean isProfit = order.isProfitTaker();
            String price = order.getOrder().getTimeInForce();
            String amount = order.getLabel();
            boolean limitOnly = order.isLimitOnly();
            boolean forSide = order.isLabelEnabled();

            // Picks one of four templates from limitOnly and isLabelEnabled; for example limitOnly
            // true and isLabelEnabled false gives ATTACH_LIMIT_ORDER_AS_LOSS_DESCRIPTION.
            String description = limitOnly ? (
                    forSide ? ResourceStrings.getString(R.string.ATTACH_LIMIT_ORDER_AS_PROFIT_DESCRIPTION) : ResourceStrings.getString(R.string.ATTACH_LIMIT_ORDER_AS_LOSS_DESCRIPTION) ) : (
                    forSide ? ResourceStrings.getString(R.string.ATTACH_STOP_ORDER_AS_PROFIT_DESCRIPTION) : ResourceStrings.getString(R.string.ATTACH_STOP_ORDER_AS_LOSS_DESCRIPTION)
            );

            // Each placeholder is replaced by a bold HTML fragment, and Html.fromHtml then turns
            // the finished string into styled text for the description view.
            description = description
                    .replace("{attachType}", "<b>" + ResourceStrings.getString(isProfit ? R.string.PROFIT_TAKER : R.string.STOP_LOSS) + "</b>")
                    .replace("{price}", "<b>" + price + "</b>")
                    .replace("{amount}", "<b>" + amount + "</b>");
            ((TextView)panel.findViewById(R.id.description)).setText(Html.fromHtml(description));
            ImageView icon = ((ImageView)panel.findViewById(R.id.icon));

            // With inverse tick colors the drawables swap and the icon is rotated 180 degrees; a
            // profit taker then shows the stop-loss drawable upside down.
            boolean inverseTicksColor = PersistentConfig.instance.isInverseTicksColor();
            if (inverseTicksColor) {
                icon.setImageResource(isProfit ? R.drawable.exit_stop_loss : R.drawable.exit_profit_taker);
                icon.setRotation(180);
            } else {
                icon.setImageResource(isProfit? R.drawable.exit_profit_taker : R.drawable.exit_stop_loss);
            }
        }
    }

    public final void bindPreview(ExitStrategySubscription subscription) {
        OrderRequest order = subscription.getOrderSource();
        OrderRulesResponse response = subscription.getOrderRules();

        String account = AllocationDataHolder.find(order.getAccount()).getDisplayName();
        ((TextView)contentView.findViewById(R.id.accountValue)).setText(account);
        AttachOrderHelper profitTaker = subscription.getProfitTaker();
        AttachOrderHelper stopLoss = subscription.getStopLoss();
        LinearLayout list = contentView.findViewById(R.id.list);

        // Cleared first so that binding again rebuilds the rows instead of appending a second set.
        list.removeAllViews();
        OrderSide side = OrderSide.fromCode(order.side());
        SecType secType = SecType.fromCode(order.getSecurityType());
        Number qtyd = order.getQuantity();
        // A null quantity is formatted as 0.
        double qty = qtyd != null ? qtyd.doubleValue() : 0;
        // With no order-rules response, the unit and precision are passed as null and the quantity
        // template as empty.
        String currentQuantityAmountUnit = response != null ? response.getCurrentQuantityAmountUnit() : null;
        String templateQuantity = response != null ? response.getTemplateQuantity() : "";
        String quantity = OrderRulesResponse.formatQuantity(qty, false, currentQuantityAmountUnit, secType,
                templateQuantity, order.hasCashQuantity(), side.getCode(), false, response != null ? response.getQuantityPrecision() : null);
        final boolean withProfitTaker = profitTaker.isEnabled();
        final boolean withStopLoss = stopLoss.isEnabled();
        // Both orders enabled gives BRACKET and only the profit taker gives LIMIT; every other
        // case, including neither enabled, gives STOP.
        String orderType = withProfitTaker ? (withStopLoss ? ResourceStrings.getString(R.string.BRACKET) : OrderTypeToken.LIMIT.getDisplayName()) : OrderTypeToken.STOP.getDisplayName();
        String symbol = ContractDetailsHolder.symbolOf(subscription.getCurrentRecord());

        // Row order: symbol, quantity, order type, optional limit and stop prices, then time in
        // force (GTC, as createExitOrder sends the exit orders) and outside RTH (always No).
        List<Pair<String, String>> data = new ArrayList<>();
        data.add(new Pair<>(ResourceStrings.getString(R.string.SYMBOL), symbol));
        data.add(new Pair<>(ResourceStrings.getString(R.string.QUANTITY), quantity));
        data.add(new Pair<>(ResourceStrings.getString(R.string.ORDER_TYPE_2), orderType));
        if (withProfitTaker) {
            String value = profitTaker.getOrder().getTimeInForce();
            data.add(new Pair<>(ResourceStrings.getString(R.string.PROFIT_TAKER_LIMIT_PRICE), value));
        }
        if (withStopLoss) {
            String value = stopLoss.getOrder().getTimeInForce();
            data.add(new Pair<>(ResourceStrings.getString(R.string.STOP_LOSS_STOP_PRICE), value));
        }
        data.add(new Pair<>(ResourceStrings.getString(R.string.TIME_IN_FORCE), TimeInForce.GTC.getDescription()));
        data.add(new Pair<>(ResourceStrings.getString(R.string.OUTSIDE_RTH), ResourceStrings.getString(R.string.NO)));

        LayoutInflater inflater = getLayoutInflater();

        for (Pair<String, String> item: data) {
            // Inflated against the list with attachToRoot false, so the row takes the list's
            // layout params and is added once, by addView below.
            View labelValue = inflater.inflate(R.layout.exit_strategy_preview_label_value, list, false);

            TextView label = labelValue.findViewById(R.id.label);
            label.setText(item.first);
            TextView value = labelValue.findViewById(R.id.value);
            value.setText(item.second);

            list.addView(labelValue);
        }
    }

    public void initContent(ExitStrategyActivity activity, Bundle savedInstanceState) {
        // The subscription must already be available from the activity, since every bind below
        // reads from it.
        ExitStrategySubscription subscription = activity.getSubscription();
        bindAttachOrder(R.id.profit_taker, subscription.getProfitTaker());
        bindAttachOrder(R.id.stop_loss, subscription.getStopLoss());

        View directedExchangePanel = contentView.findViewById(R.id.directed_exchange_panel);
        TextView directedExchangeText = contentView.findViewById(R.id.directed_exchange_text);

        Record currentRecord = subscription.getCurrentRecord();
        String exchange = currentRecord.getDirectedExchange();
        // The direct-routed notice appears only for a non-empty directed exchange; otherwise the
        // panel is GONE and takes no space.
        if (StringUtils.isNotEmpty(exchange)) {
            directedExchangePanel.setVisibility(View.VISIBLE);
            directedExchangeText.setText(ResourceStrings.formatString(R.string.THIS_IS_A_DIRECT_ROUTED_ORDER, BaseUIUtil.formatExchange(exchange, currentRecord.getExchangeInfo())));
        }
        else {
            directedExchangePanel.setVisibility(View.GONE);
        }

        // The preview rows are bound last, after the attach panels and the exchange notice.
        bindPreview(subscription);
    }
}
