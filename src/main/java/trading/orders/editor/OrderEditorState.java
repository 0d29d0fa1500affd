/*
 * Contract for the state behind the order editor. Its queries expose the order record, order
 * rules, order type and token, side, account data, crypto display rule and reference price. Its
 * flags tell whether the form is loading, editable, read-only, valid, dirty, submitted or a
 * close-position order. Its setters take mode changes from the editor: editor type, close-position
 * mode, submitting, confirmation and auto-sizing. reset returns it to a starting state. It
 * declares behaviour only; implementations decide how these values relate.
 */
package trading.orders.editor;

import account.Account;

import control.Record;

import cylerel.shared.activity.orders.CryptoDisplayRule;
import cylerel.shared.activity.orders.oe2.Oe2EditorType;

import app.contract.SecType;

import orders.OrderRulesResponse;
import orders.OrderTypeToken;
import orders.OrderTypeWithFlags;
import orders.OrderView;

public interface OrderEditorState {

    boolean isSubmitEnabled();

    SecType getAccountData();

    boolean allowOvernightTradingSwitch();

    boolean isReadOnly();

    Account getAccountModel();

    boolean isEditable();

    OrderRulesResponse getOrderRules();

    OrderTypeWithFlags getOrderTypeState();

    Record getRecordOrSnapshot();

    boolean isLoading();

    void setSubmitting(boolean submitting);

    boolean isClosePosition();

    boolean isCloseSide();

    boolean isNewOrder();

    boolean isOvernight();

    boolean isQuantityEditable();

    void setEditorType(Oe2EditorType editorType);

    Double getReferencePrice();

    boolean isAdvanced();

    OrderView.OrderViewAdapter getOrderDetails();

    String orderOrigin();

    boolean isFormValid();

    void applyEditorType(Oe2EditorType editorType);

    boolean isReadOnlyForm();

    Record record();

    OrderTypeToken getOrderTypeToken();

    char side();

    void setEditorMode(boolean isClosePosition, Oe2EditorType editorType);

    boolean isDirty();

    void reset();

    CryptoDisplayRule getCryptoDisplayRule();

    boolean isSubmitted();

    void setConfirmationRequired(boolean confirmationRequired);

    /** Whether the price field shrinks its text to fit, with the field's auto-size mode. */
    void setAutoSized(boolean autoSized, int sizeMode);

    /** The order type row is not shown for this order. */
    boolean isOrderTypeHidden();

}
