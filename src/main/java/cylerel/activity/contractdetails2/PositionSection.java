/*
 * Shows the portfolio position for the current contract as a titled contract details section, with
 * a title row, a value row and a bar of position action buttons. Its views come from three hooks:
 * createTitleView captures the bullet and title views, initViews builds the buttons panel, and
 * createContent builds the value row. The first two must have run before updateFromPosition. Each
 * updateFromPosition applies the record, tints the bullet, sets the title and passes one computed
 * screen mode to both the buttons panel and the value row. The buttons panel stores the given
 * position on the section, and the PnL dialog, exit strategy and close actions read it back from
 * there.
 */
package cylerel.activity.contractdetails2;

import fields.FieldIds;
import fields.FieldSet;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import contractdetails.ContractDetailsHolder;
import app.contract.SecType;
import app.login.AccountSession;

import control.Control;
import control.Record;

import cylerel.activity.contractdetails.PositionButtonsPanelBase;
import cylerel.app.R;
import cylerel.shared.ui.TwsBottomSheetDialogFragment;
import cylerel.shared.util.BaseUIUtil;

import portfolio.PortfolioPosition2;
import portfolio.PortfolioPositionUtils;

public class PositionSection extends TitledSectionWrapper {
    /**
     * These are the field ids this section asks for, returned by getFieldSet: position, market
     * value and PnL.
     */
    public static final FieldSet buttonTypes =
        new FieldSet(
            FieldIds.POSITION,
            FieldIds.MARKET_VALUE,
            FieldIds.PNL);

    /**
     * Position for the section. Can be null if we don't have one at the moment.
     */
    public PortfolioPosition2 position;
    public PositionButtonsPanel buttonsPanel;
    public PositionValueRow positionValueRow;
    public TextView titleView;
    public View bulletView;

    /**
     * Get the position instance for this section or null if none.
     */
    public static PortfolioPosition2 getPosition(PositionSection p_section) {
        // Static, taking the section explicitly, so the inner buttons panel can read it; the field
        // holds null until a position is first set.
        return p_section.position;
    }

    /**
     * Set the position instance for this section.
     */
    public static void setPosition(PositionSection p_section, PortfolioPosition2 p_position) {
        p_section.position = p_position;
    }

    /**
     * Create the section, not bulleted.
     * @param p_title - section title
     * @param p_superParent - parent to create the section view in.
     * @param p_activity - related activity for resources, lifecycle, etc.
     * @param p_contractHolder - contract data holder.
     */
    public static PositionSection create(String p_title, ViewGroup p_superParent, ContractDetailsHost p_activity, ContractDetailsHolder p_contractHolder) {
        return new PositionSection(p_title, p_superParent, p_activity, p_contractHolder, false);
    }

    /**
     * Create the section, bulleted.
     * @param p_title - section title
     * @param p_superParent - parent to create the section view in.
     * @param p_activity - related activity for resources, lifecycle, etc.
     * @param p_contractHolder - contract data holder.
     */
    public static PositionSection createBulleted(String p_title, ViewGroup p_superParent, ContractDetailsHost p_activity, ContractDetailsHolder p_contractHolder) {
        return new PositionSection(p_title, p_superParent, p_activity, p_contractHolder, true);
    }

    /**
     * @param p_title - section title
     * @param p_superParent - parent to create the section view in.
     * @param p_activity - related activity for resources, lifecycle, etc.
     * @param p_contractHolder - contract data holder.
     * @param p_bullet - whether to provide a bullet in this section on the left of the title.
     */
    public PositionSection(
            String p_title,
            ViewGroup p_superParent,
            ContractDetailsHost p_activity,
            ContractDetailsHolder p_contractHolder,
            boolean p_bullet) {
        super(p_title,
                p_superParent, p_activity, p_contractHolder,
                R.layout.contract_details_section_position,
                "", p_bullet);
    }

    // Re-arranges the partition allocations whenever the open state changes.
    @Override
    public void onOpenChanged(boolean p_open) {
        super.onOpenChanged(p_open);
        getHost().updatePartitionAllocations();
    }

    /**
     * Update the UI from the record and positions data.
     */
    public void updateFromPosition(Record record, PortfolioPosition2 p_position) {
        // p_position is dereferenced without a check, so callers must pass a non-null position.
        applyRecord(record);

        String bulletColorStr = p_position.getBulletColor();
        // A null bullet color leaves the bullet's current tint. bulletView is assigned in
        // createTitleView, which must have run before this point.
        if (bulletColorStr != null) {
            Drawable d = bulletView.getBackground();
            if (d != null) {
                // Color.parseColor accepts forms such as "#RRGGBB" and throws
                // IllegalArgumentException for a string it cannot parse.
                int bulletColor = Color.parseColor(bulletColorStr);
                // SRC_ATOP paints the color only where the drawable already has pixels, so the
                // bullet keeps its shape and takes the new color.
                d.setColorFilter(new PorterDuffColorFilter(bulletColor, PorterDuff.Mode.SRC_ATOP));
            }
        }
        titleView.setText(p_position.getTitle());
        updateTitleLayout();
        // The screen mode is computed once and shared, so the buttons panel and the value row lay
        // out for the same mode.
        int screenMode = BaseUIUtil.getScreenMode(record, record.getDisplayMode(), false);
        // Buttons, and the stored position they set, are refreshed on every update.
        buttonsPanel.updateButtons(record, p_position, screenMode);
        // The value row exists only after createContent has run, hence the null check.
        if (positionValueRow != null)
            positionValueRow.updateValue(record, p_position, screenMode);
    }

    @Override
    public ContractDetailsSubscription createSubscription(ContractDetailsHost p_activity) {
        return null;
    }

    @Override
    public FieldSet getFieldSet() {
        return buttonTypes;
    }

    @Override
    public void initViews() {
        super.initViews();

        // The panel is built over the content view, so super.initViews must run first;
        // updateFromPosition relies on this field.
        buttonsPanel = new PositionButtonsPanel(getContentView(), getHost());
    }

    @Override
    public void createContent(Object obj) {
        // The argument is ignored; the value row binds to the content view.
        positionValueRow = new PositionValueRow(getContentView());
    }

    @Override
    public View createTitleView(String title) {
        View root = super.createTitleView(title);

        ViewGroup container = (ViewGroup) root.findViewById(R.id.sectionTitleExtraContainer);

        // The position value header is inflated into the title's extra container, so it sits in
        // the title row.
        LayoutInflater.from(root.getContext()).inflate(R.layout.contract_details_section_position_value, container);

        bulletView = root.findViewById(R.id.bullet);
        bulletView.setVisibility(View.VISIBLE);

        // The title view is kept so updateFromPosition can replace the title text with the
        // position's own title.
        titleView = (TextView) root.findViewById(R.id.sectionTitle);

        return root;
    }

    /**
     * Button panel for the positions section.
     */
    public class PositionButtonsPanel extends PositionButtonsPanelBase {
        /**
         * The buttons are created once here; on each updateButtons call, every button bar slot
         * then receives either its button or null.
         */
        public final Button closeButton;
        public final Button rollButton;
        public final Button exerciseButton;
        public final Button deliveryButton;
        public final Button exchangeButton;
        public final int buyColor;
        public final int sellColor;

        public PositionButtonsPanel(View view, final ContractDetailsHost activity) {
            super(view, activity);

            // Each button is inflated with a null parent, so it belongs to no view until the
            // button bar takes it.
            closeButton =
                    (Button) activity.getLayoutInflater().inflate(
                            R.layout.contract_details_section_position_button, null);
            closeButton.setText(R.string.CLOSE_POSITION_);
            closeButton.setOnClickListener((View v) -> onCloseClicked(activity, v));
            rollButton =
                    (Button) activity.getLayoutInflater().inflate(
                            R.layout.contract_details_section_position_button, null);
            rollButton.setText(R.string.ROLL_POSITION);
            rollButton.setOnClickListener((View v) -> onRollClicked(v));
            exerciseButton =
                    (Button) activity.getLayoutInflater().inflate(
                            R.layout.contract_details_section_position_button, null);
            exerciseButton.setText(R.string.EXERCISE_LAPSE_SHORT);
            exerciseButton.setOnClickListener((View v) -> onExerciseClicked(v));

            deliveryButton =
                    (Button) activity.getLayoutInflater().inflate(
                            R.layout.contract_details_section_position_button, null);
            deliveryButton.setText(R.string.DELIVERY);
            deliveryButton.setOnClickListener((View v) -> onDeliveryClicked(v));

            exchangeButton =
                    (Button) activity.getLayoutInflater().inflate(
                            R.layout.contract_details_section_position_button, null);
            exchangeButton.setText(R.string.EXCHANGE_POSITION);
            exchangeButton.setOnClickListener((View v) -> onExchangeClicked(v));

            // These theme colors are used by onPnlChanged to color the close and roll button text.
            buyColor = BaseUIUtil.getThemeColor(view.getContext(), R.attr.buy_blue_100);
            sellColor = BaseUIUtil.getThemeColor(view.getContext(), R.attr.common_red_100);
        }

        @Override
        public TwsBottomSheetDialogFragment createPnlDialog(String title, String message) {
            // This reads the stored position, so updateButtons must have run before the dialog is
            // requested.
            return PnLComputationBottomSheetFragment.newInstance(title, message, getPosition(PositionSection.this).getPnlDetails());
        }

        public final void onRollClicked(View button) {
            PositionSection.this.getHost().rollPosition();
        }

        /**
         * Handle button click for exit strategy button.
         */
        @Override
        public void onExitStrategyClicked() {
            ContractDetailsHost activity = PositionSection.this.getHost();
            activity.exitStrategy(getPosition(PositionSection.this).getStrategy());
        }

        public final void onCloseClicked(ContractDetailsHost activity, View button) {
            // Passes the stored position to the host's createOrder, so a position must already
            // have been set by updateButtons.
            activity.createOrder('B', true, getPosition(PositionSection.this));
        }

        public final void onExerciseClicked(View button) {
            PositionSection.this.getHost().exerciseOption();
        }

        public final void onDeliveryClicked(View button) {
            PositionSection.this.getHost().onDeliveryIntent();
        }

        public final void onExchangeClicked(View button) {
            PositionSection.this.getHost().onExchangePosition();
        }

        @Override
        public void onPnlChanged(String plStr, boolean firstTimeFlyout) {
            super.onPnlChanged(plStr, firstTimeFlyout);

            // A P&L string starting with "-" selects sellColor. Anything else, including null,
            // selects buyColor. For example, "-12.50" gives sellColor.
            int color = (plStr != null && plStr.startsWith("-")) ? sellColor : buyColor;
            closeButton.setTextColor(color);
            rollButton.setTextColor(color);
        }

        public void updateButtons(Record record, PortfolioPosition2 p_position, int screenMode) {
            // The position is stored first, so the click handlers and the PnL dialog act on this
            // same position.
            setPosition(PositionSection.this, p_position);

            // The record's security type decides the value: bond contracts show the bond market
            // value, and all others show the plain market value.
            final String mktValue = SecType.isBond(SecType.fromCode(record.getSecType())) ?
                            p_position.getBondMarketValue() :
                            p_position.getMarketValue();
            final String pl = p_position.getPnl();
            final String marketPrice = p_position.getMarketPrice();
            final String currency = p_position.getCurrency();
            final String positionText = p_position.getPositionText();
            final String avgPrice = p_position.getAvgPrice();

            final boolean showLatestPl = AccountSession.instance().showLatestPnl();
            // When the account session does not show the latest PnL, an empty string goes to
            // updateValues in its place.
            final String latestPl = showLatestPl ? p_position.getLatestPnl() : "";
            updateValues(record, screenMode, mktValue, pl, marketPrice, latestPl, currency, positionText, avgPrice);

            final boolean isClosable = p_position.isClosable();

            // Each slot is set on every update from the current position and record, so a button
            // drops out as soon as its condition fails; close goes in slot 4 only for a closable
            // position.
            getButtonBar().setButton(4, isClosable ? closeButton : null);

            // Roll needs an option-like security type and a PIN state that allows rolling.
            final boolean rollable = SecType.isOptionLike(SecType.fromCode(record.getSecType()))
                    && Control.getInstance().pinRequired().allowsRoll();
            getButtonBar().setButton(2, rollable ? rollButton : null);
            getButtonBar().setButton(3, PortfolioPositionUtils.canExercise(record) ? exerciseButton : null);
            // The exit strategy button needs both a closable position and an exit strategy on the
            // record.
            getButtonBar().setButton(5, isClosable && PortfolioPositionUtils.hasExitStrategy(record) ? exitStrategyButton : null);
            // Delivery uses the section's own canDeliver check, while the other slots use
            // PortfolioPositionUtils.
            getButtonBar().setButton(6, PositionSection.this.canDeliver(record) ? deliveryButton : null);
            getButtonBar().setButton(8, PortfolioPositionUtils.canExchange(record) ? exchangeButton : null);
        }
    }
}
