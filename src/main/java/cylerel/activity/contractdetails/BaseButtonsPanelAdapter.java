package cylerel.activity.contractdetails;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import cylerel.activity.contractdetails2.ContractDetails2Panel;
import cylerel.app.R;
import utils.LogUtils;

/**
 * The trade buttons of a contract details panel (ContractDetails2Panel): Buy and Sell, and, when the contract
 * cannot be traded, the status text saying why (tapping it shows the reasons). create() builds it in this order:
 * findViews (views of the panel's layout), addButtons (into the emptied buttons row, in order), setupButtons
 * (clicks go to clickListener), setupInfoButton, update. Subclasses add their own buttons around these steps.
 */
public abstract class BaseButtonsPanelAdapter {
    public final ContractDetails2Panel panel;
    public ViewGroup buttonsContainer;
    public TextView statusText;
    public View buyButton;
    public View sellButton;

    /** The panel's buttons' clicks: Buy/Sell open the order ticket, chart/alert buttons their screens, the status text the reasons. */
    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onButtonClicked(v);
        }
    };

    public BaseButtonsPanelAdapter(ContractDetails2Panel panel) {
        this.panel = panel;
    }

    /** Builds the buttons into the panel's view and shows their state for the panel's contract. */
    public void create() {
        findViews();
        // The layout's views come out of the row; addButtons puts back the ones shown, in their order.
        buttonsContainer.removeAllViews();
        addButtons();
        setupButtons();
        setupInfoButton();
        panel.setButtonsAdapter(this);
        update();
    }

    public String loggerName() {
        return "BaseButtonsPanelAdapter";
    }

    public void findViews() {
        View view = panel.view();
        buttonsContainer = view.findViewById(R.id.cd_buttons_container);
        statusText = view.findViewById(R.id.cd_status_text);
        buyButton = view.findViewById(R.id.cd_buy_button);
        sellButton = view.findViewById(R.id.cd_sell_button);
    }

    public void addButtons() {
        buttonsContainer.addView(buyButton);
        buttonsContainer.addView(sellButton);
    }

    public void setupButtons() {
        buyButton.setOnClickListener(clickListener);
        sellButton.setOnClickListener(clickListener);
    }

    /** The status text is the info button: it shows why the contract cannot be traded. */
    public void setupInfoButton() {
        statusText.setOnClickListener(clickListener);
    }

    /** The buttons of the row (a new list each time; subclasses add theirs). */
    public List getButtons() {
        List buttons = new ArrayList();
        buttons.add(buyButton);
        buttons.add(sellButton);
        return buttons;
    }

    /** The record changed: the buttons show the contract's state, once the panel has its data. */
    public void update() {
        if (panel.isReady()) {
            updateButtonsVisibility();
            updateButtonsState();
            refreshLayout();
        }
    }

    /** Buy and Sell only when the contract can be traded; else the status text says why. */
    public void updateButtonsVisibility() {
        boolean canTrade = !panel.isBlocked() && !panel.isTradingRestricted();
        buyButton.setVisibility(canTrade ? View.VISIBLE : View.GONE);
        sellButton.setVisibility(canTrade ? View.VISIBLE : View.GONE);
        statusText.setVisibility(canTrade ? View.GONE : View.VISIBLE);
        statusText.setText(canTrade ? null : panel.statusMessage());
    }

    /** After the visibility: subclasses adjust their buttons and the status text; nothing by default. */
    public void updateButtonsState() {
    }

    /** The buttons row is shown only while one of its buttons is. */
    public void refreshLayout() {
        boolean anyShown = false;
        for (Object button : getButtons()) {
            if (button instanceof View && ((View) button).getVisibility() == View.VISIBLE) {
                anyShown = true;
                break;
            }
        }
        buttonsContainer.setVisibility(anyShown ? View.VISIBLE : View.GONE);
        buttonsContainer.requestLayout();
    }

    public BaseTradingRestrictedBottomSheetDialog createTradingRestrictedDialog(CharSequence reasons) {
        return TradingRestrictedBottomSheetDialog.newInstance(reasons);
    }

    public void onButtonClicked(View v) {
        int id = v.getId();
        if (id == R.id.cd_buy_button) {
            panel.openOrder('B');
        } else if (id == R.id.cd_sell_button) {
            panel.openOrder('S');
        } else if (id == R.id.full_chart) {
            panel.openChart();
        } else if (id == R.id.add_to_watchlist) {
            panel.addToWatchlist();
        } else if (id == R.id.create_alert) {
            panel.createAlert();
        } else if (id == R.id.cd_status_text) {
            Activity activity = panel.activity();
            if (activity instanceof FragmentActivity) {
                createTradingRestrictedDialog(panel.statusMessage()).show(((FragmentActivity) activity).getSupportFragmentManager(), loggerName());
            }
        } else {
            LogUtils.logError(loggerName() + ": no action for button " + v);
        }
    }
}
