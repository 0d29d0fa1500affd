/*
 * Contract for the order editor's screen. It exposes the quantity, price, limit and stop input
 * fields, together with their numeric values and the total value. It also provides option lists
 * for side, time in force, account and duration, and contract details such as symbol, exchange and
 * currency. The presenter uses it to set order type, order condition, market hours, editor type
 * and loading, and to refresh or clear the inputs. The option lists are raw Lists, so their
 * element types are not fixed here.
 */
package trading.orders.editor;

import android.widget.EditText;

import control.Record;
import control.OrderSide;

import cylerel.shared.activity.orders.oe2.MarketHours;
import cylerel.shared.activity.orders.oe2.Oe2EditorType;
import cylerel.shared.ui.component.PriceLadder;

import java.util.List;

import orders.OrderRulesResponse;
import orders.OrderSpec;
import orders.OrderTypeWithFlags;

import app.contract.SecType;

public interface OrderEditorView {

    void clearInputs();

    OrderSide getContract();

    List getSideOptions();

    void setMarketHours(MarketHours marketHours);

    EditText getPriceField();

    OrderRulesResponse getOrderRulesResponse();

    double getStopPrice();

    SecType getAccountDataView();

    boolean isAdvancedVisible();

    String getCurrency();

    OrderTypeWithFlags getOrderType();

    boolean isSimulated();

    String getExchange();

    OrderSpec getOrderCondition();

    EditText getQuantityField();

    MarketHours getMarketHours();

    void setEditorTypeView(Oe2EditorType editorType);

    EditText getLimitPriceField();

    double getQuantity();

    void setOrderType(OrderTypeWithFlags orderType);

    List getTifOptions();

    List getAccountOptions();

    List getDurationOptions();

    double getTotalValue();

    void setOrderCondition(OrderSpec orderSpec);

    Record record();

    String getSymbol();

    boolean isValid();

    EditText getStopPriceField();

    void setLoading(boolean loading);

    void refresh();

    String getTimeInForce();

    PriceLadder getStatusBar();

    boolean isReadOnlyView();

}
