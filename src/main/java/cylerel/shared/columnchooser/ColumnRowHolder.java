/*
 * Binds one table row's leading cell to a record: it fills the title, a description line, a detail
 * line built from contract, position or trade data, an account label and an accent view. bind
 * picks a branch from the model's runtime type. The four cases are group records that also provide
 * column titles, portfolio rows, trade rows, and other title providers, and each reads its data
 * differently. Forex group records and group records without a description use the parent binding
 * instead. The positive and negative colors are resolved once in the constructor and reused by
 * updateDescription to tint the description.
 */
package cylerel.shared.columnchooser;

import android.view.View;
import android.widget.TextView;

import strings.ResourceStrings;

import app.broker.ColumnTitleProvider;

import control.Record;

import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.ui.table.DetailRowAdapter;
import cylerel.shared.ui.table.GroupRecord;
import cylerel.shared.util.BaseUIUtil;

import fields.AccountFields;

import model.BaseColumnModel;
import model.BaseRecordModel;

import portfolio.PortfolioRow;
import portfolio.Position;

import resources.ColorIds;
import resources.ColorResIds;
import resources.ViewIds;

import dc.TradeDetails;
import cylerel.activity.trades.TradesTableRow;

import util.StringUtils;

import utils.LogUtils;

import app.contract.ConidExchange;
import app.contract.SecType;

/**
 * Views are looked up once in the constructor and kept in final fields, so bind only updates them.
 */
public class ColumnRowHolder extends DetailRowAdapter.TitledRowHolder {
    public final View rowView;

    /**
     * One holder is tied to one column, which supplies the field values, titles and gravity for
     * every model this holder binds.
     */
    public final WebAppColumn column;

    public final TextView descriptionText;
    /**
     * Used by updateDescription when it gets no security type.
     */
    public final int defaultTextColor = ResourceStrings.getColor(ColorResIds.defaultText);
    public final int positiveColor;
    public final int negativeColor;

    public final TextView accountText;

    public ColumnRowHolder(View view, WebAppColumn column) {
        super(view);

        this.column = column;

        // The accent view id depends on which layout variant is active, so the lookup must match
        // the inflated layout; findViewById yields null when the id is absent.
        rowView = view.findViewById(BaseUIUtil.isAlternateLayout() ? ViewIds.rowAccentAlt : ViewIds.rowAccent);
        descriptionText = (TextView) BaseUIUtil.findView(view, ViewIds.description);
        positiveColor = BaseUIUtil.resolveColor(view, ColorIds.positive);
        negativeColor = BaseUIUtil.resolveColor(view, ColorIds.negative);

        accountText = view.findViewById(ViewIds.account);
    }

    @Override
    public void bind(BaseColumnModel model) {
        // Title alignment is applied before any branch runs, so it also holds when binding falls
        // back to super.bind.
        TextView titleView = getTitleView();
        if(titleView != null)
            titleView.setGravity(column.getGravity());

        String description = null;
        CharSequence details = "";
        // Group records get custom content only when they also provide column titles; otherwise
        // description stays null and the empty-description fallback below runs.
        if (model instanceof GroupRecord) {
            if (model instanceof ColumnTitleProvider) {
                // When account masking is on, a fixed placeholder is shown instead of the account
                // field.
                String account = Record.maskAccount
                    ? "PaXoS"
                    : column.fieldValue(model, AccountFields.ACCOUNT.key(), null);
                BaseUIUtil.setTextOrHide(accountText, account);
                String secType = column.fieldValue(model, AccountFields.SEC_TYPE.key(), null);
                // Forex group rows skip the description and details and use the parent binding;
                // the account label set just above stays as it is.
                if(SecType.FOREX.getCode().equals(secType)) {
                    super.bind(model);
                    return;
                }
                // An empty title leaves setDescription uncalled, and the empty-description check
                // below then routes the row to the parent binding.
                description = column.titleValue(model, null);
                if(StringUtils.isNotEmpty(description))
                    setDescription(description);
                String exchange = column.fieldValue(model, AccountFields.EXCHANGE.key(), null);
                String currency = column.fieldValue(model, AccountFields.CURRENCY.key(), null);
                String tradingClass = column.fieldValue(model, AccountFields.TRADING_CLASS.key(), null);

                // The venue is the exchange's display name when an exchange is present, else the
                // currency; for example, a null exchange with currency USD gives USD.
                details = BaseUIUtil.buildContractDetails(
                        getContext(),
                        SecType.fromCode(secType),
                        exchange != null
                                ? ConidExchange.displayName(exchange)
                                : currency,
                        column.fieldValue(model, AccountFields.CONTRACT_INFO.key(), null),
                        tradingClass
                );
            }

            // This also catches group records that are not title providers, since description is
            // still null for them; the account label is hidden in that case.
            if(StringUtils.isEmpty(description)) {//without a description the title shows the exchange / currency
                super.bind(model);
                accountText.setVisibility(View.GONE);
                return;
            }
        }else if (model instanceof PortfolioRow) {
            PortfolioRow obreDex = (PortfolioRow) model;
            Position position = obreDex.getPosition();
            // A portfolio row without a position is logged and returns before setDetailText, so
            // the detail line is not updated.
            if (position == null) {
                LogUtils.logError("no position for row: " + model);
                return;
            }
            setDescription(obreDex.getTitle());
            applyGravity(getGravity());

            SecType secType = obreDex.getSecType();
            details = BaseUIUtil.buildPositionDetails(getContext(), position);
            // The description falls back to the symbol and is tinted by security type; see
            // updateDescription.
            updateDescription(obreDex.getDescription(), position.getSymbol(), secType);

            // Accent view visibility follows the row's indicator flag.
            BaseUIUtil.setVisible(rowView, obreDex.hasIndicator());
            BaseUIUtil.setTextOrHide(accountText, obreDex.getAccount());
        } else if(model instanceof TradesTableRow) {
            TradesTableRow tableRow = (TradesTableRow) model;
            TradeDetails trade = tableRow.getTrade();
            // Without trade details the description is not set and details stays the empty string,
            // so the detail line is cleared; the account label is still set.
            if(trade != null) {
                setDescription(tableRow.getDisplayName());

                details = BaseUIUtil.getTradeDescription(getContext(), trade);
            }
            BaseUIUtil.setTextOrHide(accountText, tableRow.getAccount());
        } else if(model instanceof ColumnTitleProvider) {
            description = column.titleValue(model, null);
            setDescription(description);

            String secType = column.fieldValue(model, AccountFields.SEC_TYPE.key(), null);
            String exchange = column.fieldValue(model, AccountFields.EXCHANGE.key(), null);
            String currency = column.fieldValue(model, AccountFields.CURRENCY.key(), null);
            String tradingClass = column.fieldValue(model, AccountFields.TRADING_CLASS.key(), null);
            details = BaseUIUtil.buildContractDetails(
                    getContext(),
                    SecType.fromCode(secType),
                    exchange != null
                            ? ConidExchange.displayName(exchange)
                            : currency,
                    column.fieldValue(model, AccountFields.CONTRACT_INFO.key(), null),
                    tradingClass
            );
        }

        // Reached by every branch that did not return early; a model that matches no branch gets
        // an empty detail line.
        setDetailText(details);
    }

    /**
     * Works only on the separate description view; when the layout has none, nothing happens.
     */
    public final void updateDescription(String description, String symbol, SecType secType) {
        if(descriptionText != null) {
            // The symbol fallback applies only when the company-name setting is on; with it off,
            // an empty description hides the view.
            if (StringUtils.isEmpty(description) && PersistentConfig.instance.shouldShowCompanyName())
                //fall back to the symbol
                description = symbol;

            if(StringUtils.isNotEmpty(description)) {
                descriptionText.setVisibility(View.VISIBLE);
                descriptionText.setText(description);
            }else{
                descriptionText.setVisibility(View.GONE);
            }

            // The color is set on every call, whether or not the text is shown.
            descriptionText.setTextColor(secType != null ? textColorFor(secType.getCode()) : defaultTextColor);
        }
    }

    /**
     * Returns negativeColor when BaseRecordModel.isExcluded reports the code, otherwise
     * positiveColor.
     */
    public final int textColorFor(String secType) {
        return BaseRecordModel.isExcluded(secType) ? negativeColor : positiveColor;
    }
}
