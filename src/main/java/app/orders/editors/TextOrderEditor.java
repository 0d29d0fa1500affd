/*
 * Plain text section for an order field; requesting input focus puts the focus on its input view.
 */
package app.orders.editors;

import cylerel.shared.activity.orders.OrderSectionBuilder;
import cylerel.shared.activity.orders.oe2.Oe2EditorType;

public class TextOrderEditor extends QuotePageList {

  public TextOrderEditor(Oe2EditorType editorType, BaseOrderEditor presenter, OrderSectionBuilder builder) {
    super(editorType, presenter, builder);
  }

  @Override public void requestInputFocus() {
    getInputView().requestFocus();
  }
}
