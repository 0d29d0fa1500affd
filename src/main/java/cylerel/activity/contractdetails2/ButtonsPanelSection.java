/*
 * Extends the contract details buttons panel with a full-chart button taken from the buttons
 * container. findViews must run before addButtons and getButtons, because findViews is what
 * assigns fullChartView. addButtons then puts that view first in the container. Both
 * updateButtonsState and update hide the chart button when the panel is blocked or trading is
 * restricted, and otherwise give it the shared click listener. update also hides the button when
 * no chart is available, and it refreshes the layout only once the panel is ready.
 */
package cylerel.activity.contractdetails2;

import android.view.View;

import cylerel.activity.contractdetails.BaseTradingRestrictedBottomSheetDialog;
import cylerel.activity.contractdetails.ButtonsPanelAdapter;
import cylerel.activity.contractdetails.TradingRestrictedBottomSheetDialog;
import cylerel.app.R;

import strings.ResourceStrings;

import java.util.List;

public class ButtonsPanelSection extends ButtonsPanelAdapter {

    public View fullChartView;

    public ButtonsPanelSection(ContractDetails2Panel panel) {
        super(panel);
    }

    @Override
    public List getButtons() {
        List result = super.getButtons();
        // The list from the parent gets the chart view appended, so the chart view is counted with
        // the other buttons.
        result.add(fullChartView);
        return result;
    }

    @Override
    public void updateButtonsState() {
        boolean isBlockedOrEntitlementsMissing = panel.isBlocked();
        boolean tradingRestricted = panel.isTradingRestricted();

        if (isBlockedOrEntitlementsMissing || tradingRestricted) {
            if (fullChartView != null) {
                fullChartView.setVisibility(View.GONE);
            }
            // In the blocked or restricted state the status text gets the taller error height and
            // three lines for a longer message; otherwise it uses the regular button height and
            // two lines.
            statusText.getLayoutParams().height = (int) ResourceStrings.getDimension(R.dimen.cd_error_height);
            statusText.setMaxLines(3);
        } else {
            if (fullChartView != null) {
                fullChartView.setOnClickListener(clickListener);
            }
            statusText.getLayoutParams().height = (int) ResourceStrings.getDimension(R.dimen.ct_new_button_height);
            statusText.setMaxLines(2);
        }
    }

    @Override
    public void findViews() {
        super.findViews();
        fullChartView = buttonsContainer.findViewById(R.id.full_chart);
    }

    @Override
    public String loggerName() {
        return "ButtonsPanelAdapter";
    }

    @Override
    public void addButtons() {
        super.addButtons();
        // Index 0 places the chart button ahead of the buttons added by the parent.
        buttonsContainer.addView(fullChartView, 0);
    }

    @Override
    public void update() {
        super.update();

        if (panel.isReady()) {

            if (fullChartView != null) {
                if (panel.isChartAvailable()) {
                    boolean isBlockedOrEntitlementsMissing = panel.isBlocked();
                    boolean tradingRestricted = panel.isTradingRestricted();

                    if (isBlockedOrEntitlementsMissing || tradingRestricted) {
                        fullChartView.setVisibility(View.GONE);
                    } else {
                        fullChartView.setOnClickListener(clickListener);
                    }
                } else {
                    fullChartView.setVisibility(View.GONE);
                }
            }
            refreshLayout();
        }
    }

    @Override
    public BaseTradingRestrictedBottomSheetDialog createTradingRestrictedDialog(CharSequence message) {
        return TradingRestrictedBottomSheetDialog.newInstance(message);
    }
}
