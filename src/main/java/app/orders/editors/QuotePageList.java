package app.orders.editors;

import android.view.View;

import androidx.core.widget.TextViewCompat;

import cylerel.shared.activity.orders.OrderEntryFieldSection;
import cylerel.shared.activity.orders.OrderSectionBuilder;
import cylerel.shared.activity.orders.oe2.Oe2EditorType;

import trading.orders.editor.OrderEditorState;

/**
 * The form row of an order editor (BaseOrderEditor): an OrderEntryFieldSection that knows which
 * editor sheet it stands for (null: none) and the editor state it edits, and shows a value put to it
 * in its text field.
 */
public class QuotePageList extends OrderEntryFieldSection {

  private final Oe2EditorType m_editorType;
  private final BaseOrderEditor m_editor;
  private OrderEditorState m_dataHolder;

  public QuotePageList(Oe2EditorType editorType, BaseOrderEditor presenter, OrderSectionBuilder builder) {
    super(presenter, builder);
    m_editorType = editorType;
    m_editor = presenter;
  }

  /** The view the value is typed into: the row's value field, else its focus view. */
  public View getInputView() {
    FieldTextHolder holder = getFieldText();
    return holder != null ? holder.textView : getFocusView();
  }

  /** Gives the row's input the keyboard focus (its focus view by default). */
  public void requestInputFocus() {
    focusField();
  }

  public void setDataHolder(OrderEditorState dataHolder) {
    m_dataHolder = dataHolder;
  }

  /** Shows the value in the row's text field as its editor formats it (no text for null). */
  public void setDisplayValue(Object value) {
    FieldTextHolder holder = getFieldText();
    if (holder != null) {
      String text = value != null ? m_editor.formatValue(value) : null;
      holder.textView.setText(text != null ? text : "");
    }
  }

  /** Puts the text into the row's text field as it is. */
  public void setText(String text) {
    FieldTextHolder holder = getFieldText();
    if (holder != null) {
      holder.setText(text);
    }
  }

  /** The text field's auto-size mode (TextViewCompat.AUTO_SIZE_TEXT_TYPE_*). */
  public int getSizeMode() {
    FieldTextHolder holder = getFieldText();
    return holder != null ? TextViewCompat.getAutoSizeTextType(holder.textView) : TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE;
  }

  /** Auto-sized: the value's text shrinks to fit the field; else it keeps its size. */
  public void showAutoSized(boolean autoSized) {
    FieldTextHolder holder = getFieldText();
    if (holder != null) {
      TextViewCompat.setAutoSizeTextTypeWithDefaults(holder.textView,
          autoSized ? TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM : TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
    }
  }
}
