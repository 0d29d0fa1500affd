/*
 * Section base whose input field submits the order when Enter is released, provided the
 * controller's state allows keyboard submit. setupView installs the key listener after the base
 * setup, so the input view must be an EditText by then.
 */
package app.orders.editors;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import cylerel.shared.activity.orders.OrderSectionBuilder;
import cylerel.shared.activity.orders.OrderQuantityParamItem;
import cylerel.shared.activity.orders.oe2.Oe2EditorType;

public abstract class EnterKeyOrderEditor extends QuotePageList {

  public EnterKeyOrderEditor(Oe2EditorType editorType, BaseOrderEditor presenter, OrderSectionBuilder builder) {
    super(editorType, presenter, builder);
  }

  @Override public boolean isEnterSubmitEnabled() {
    return OrderQuantityParamItem.isKeyboardSubmitAllowed(getController().getState());
  }

  @Override public void requestInputFocus() {
    getInputView().requestFocus();
  }

  public final boolean onEnterKey(View view, int keyCode, KeyEvent keyEvent) {
    final int action = keyEvent.getAction();
    // Only the key-up of Enter is consumed. It returns true even when submit is not allowed, so
    // Enter never reaches the field's default handling; key-down and other keys return false.
    if (action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
      if (isEnterSubmitEnabled()) {
        getController().submitOrder();
      }
      return true;
    }
    return false;
  }

  @Override
  public void setupView() {
    super.setupView();
    ((EditText) getInputView()).setOnKeyListener((view, keyCode, keyEvent) -> onEnterKey(view, keyCode, keyEvent));
  }
}
