/*
 * Adds watchlist and alert buttons to the shared contract-details buttons panel and leaves out the
 * info button. Each override calls the base version and builds on it. findViews looks the two
 * views up inside buttonsContainer. addButtons puts them ahead of the base buttons. setupButtons
 * wires them to the shared clickListener. getButtons appends them to the base list. findViews must
 * run before the other methods, because they read the two fields it fills.
 */
package cylerel.activity.contractdetails4;

import android.widget.ImageView;

import control.Record;

import cylerel.activity.contractdetails.BaseButtonsPanelAdapter;
import cylerel.activity.contractdetails.BaseTradingRestrictedBottomSheetDialog;
import cylerel.activity.contractdetails.TradingRestrictedBottomSheetDialog;
import cylerel.activity.contractdetails2.ContractDetails2Panel;
import cylerel.app.R;
import cylerel.shared.util.BaseUIUtil;

import java.util.List;

public class ContractDetails4ButtonsPanelAdapter extends BaseButtonsPanelAdapter {
    private ImageView addToWatchlistButton;
    private ImageView createAlertButton;

    public ContractDetails4ButtonsPanelAdapter(ContractDetails2Panel panel) {
        super(panel);
    }

    @Override
    public String loggerName() {
        return "ButtonsPanelAdapter4";
    }

    @Override
    public void findViews() {
        super.findViews();

        addToWatchlistButton = buttonsContainer.findViewById(R.id.add_to_watchlist);
        createAlertButton = buttonsContainer.findViewById(R.id.create_alert);
    }

    @Override
    public void addButtons() {
        // These two are added before super.addButtons, so they sit ahead of the base buttons in
        // the container.
        buttonsContainer.addView(addToWatchlistButton);
        buttonsContainer.addView(createAlertButton);

        super.addButtons();
    }

    @Override
    public void setupButtons() {
        super.setupButtons();

        addToWatchlistButton.setOnClickListener(clickListener);
        createAlertButton.setOnClickListener(clickListener);

        // Only in limited view is visibility refreshed here, and the whole container is hidden
        // when the panel is embedded.
        if (panel.isLimitedView()) {
            updateButtonsVisibility();
            BaseUIUtil.setVisible(buttonsContainer, !panel.isEmbedded());
        }
    }

    @Override
    public BaseTradingRestrictedBottomSheetDialog createTradingRestrictedDialog(CharSequence contractName) {
        return TradingRestrictedBottomSheetDialog.newInstance(contractName);
    }

    @Override
    public List getButtons() {
        List lst = super.getButtons();

        // The base list is extended in place, so these two come after the base buttons.
        lst.add(addToWatchlistButton);
        lst.add(createAlertButton);

        return lst;
    }

    @Override
    public void updateButtonsVisibility() {
        super.updateButtonsVisibility();

        Record record = panel.record();
        // The alert button is shown only when the current record allows alerts; the other buttons
        // get their visibility from the base call.
        BaseUIUtil.setVisible(createAlertButton, record.canCreateAlert());
    }

    /** No info button setup in this panel */
    @Override
    public void setupInfoButton() {}
}
