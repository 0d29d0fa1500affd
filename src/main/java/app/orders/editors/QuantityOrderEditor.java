package app.orders.editors;

import android.view.View;
import android.widget.TextView;

import cylerel.shared.activity.orders.OrderSectionBuilder;
import cylerel.shared.activity.orders.oe2.Oe2EditorType;

import resources.ViewIds;

/**
 * The quantity row of the order editor form. It knows whether the quantity is a cash amount
 * (amount mode); in amount mode its label's currency is highlighted.
 */
public class QuantityOrderEditor extends QuotePageList {

  private boolean m_amountMode;

  public QuantityOrderEditor(Oe2EditorType editorType, BaseOrderEditor presenter, OrderSectionBuilder builder) {
    super(editorType, presenter, builder);
  }

  public void setAmountMode(boolean amountMode) {
    m_amountMode = amountMode;
  }

  /** The label is highlighted while the quantity is a cash amount. */
  public boolean isLabelHighlighted() {
    return m_amountMode;
  }

  /** Shows the label in the row's title view. */
  public void setTitle(CharSequence title) {
    View container = getContainer();
    View titleView = container != null ? container.findViewById(ViewIds.title) : null;
    if (titleView instanceof TextView) {
      ((TextView) titleView).setText(title);
    }
  }
}
