/*
 * Ties one field row of the order entry form to an OrderEntryPresenter. The constructor resolves
 * the optional edit button, message view and extra view from ids held by an OrderSectionBuilder.
 * An id equal to Integer.MAX_VALUE means "absent", so that field stays null, and later methods
 * null-check it. initialize creates the popup controller, so it must run before dismissTooltip.
 * updateSelected and updateVisibility handle selection changes: they restyle the value text, swap
 * the background colour and let the edit button give way to the message view. The presenter
 * decides highlighting, padding and validity.
 */
package cylerel.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import control.ControlFlags;

import cylerel.shared.util.BaseUIUtil;

import java.util.List;

import resources.ColorIds;
import resources.ColorResIds;
import res.StringIds;
import resources.ViewIds;

import strings.ResourceStrings;

public class OrderEntryFieldSection {
    public final FieldTextHolder fieldText;
    public final View container;
    public final Activity activity;
    public final View editButton;
    public final TextView messageText;
    public final View secondaryView;
    public final View focusView;
    public final OrderEntryPresenter presenter;
    /**
     * This field is not final: it stays null until initialize stores the result of createTooltip.
     */
    public OrderPopupController tooltip;

    public OrderEntryFieldSection(OrderEntryPresenter presenter, OrderSectionBuilder builder) {
        this.presenter = presenter;
        activity = builder.getActivity();
        container = builder.getContainer();
        // Integer.MAX_VALUE is the builder's default for an unset id, so an id that was never set
        // yields a null view rather than a lookup.
        editButton = builder.getEditButtonId() != Integer.MAX_VALUE ? builder.getContainer().findViewById(builder.getEditButtonId()) : null;
        if (editButton != null) {
            BaseUIUtil.setAutomationId(editButton, StringIds.edit, "EDIT");
        }
        messageText = builder.getMessageViewId() != Integer.MAX_VALUE ? (TextView) builder.getContainer().findViewById(builder.getMessageViewId()) : null;
        secondaryView = builder.getExtraViewId() != Integer.MAX_VALUE ? builder.getContainer().findViewById(builder.getExtraViewId()) : null;

        TextView targetView = (TextView) builder.getContainer().findViewById(ViewIds.field_value);
        // If the container has no view with ViewIds.field_value, fieldText is null, and
        // updateSelected and updateVisibility skip their text work.
        fieldText = targetView != null ? createFieldText(targetView) : null;
        if (fieldText != null) {
            // Tapping the value text opens the error dialog, which returns early while the
            // presenter reports the field as valid.
            fieldText.setClickListener((v) -> OrderEntryFieldSection.this.showErrorDialog(presenter, v));
        }
        int focusTargetId = presenter.getFocusViewId();
        // The focus target id comes from the presenter, not the builder, and is searched for
        // within the container.
        focusView = focusTargetId != Integer.MAX_VALUE ? BaseUIUtil.findChild(getContainer(), focusTargetId) : null;
    }

    public void setContainerVisible(boolean visible) {
        BaseUIUtil.setVisible(container, visible);
    }

    public void setEditEnabled(boolean enabled) {
        if (editButton != null) {
            editButton.setEnabled(enabled);
        }
    }

    public void setMessage(String message) {
        if (messageText != null) {
            messageText.setText( message);
        }
    }

    public boolean isSubmittable() {
        return presenter.isSubmittable();
    }

    public void applyPadding() {
        if (presenter.hasStartPadding()) {
            // Only the start padding is replaced. The end padding is forced to 0, and top and
            // bottom are kept.
            container.setPaddingRelative(getPaddingStart(), container.getPaddingTop(), 0, container.getPaddingBottom());
        }

    }

    public void updateSelected(boolean selected) {
        if (container != null && fieldText != null) {
            // The presenter decides whether selection means bold, so a selected row is not
            // necessarily highlighted.
            boolean bold = presenter.isHighlighted(selected);
            fieldText.applyBoldStyle(bold);
            setBackgroundForState(selected, container);
        }
    }

    public View getContainer() {
        return container;
    }

    public int getPaddingStart() {
        return presenter.getPaddingStart();
    }

    public OrderPopupController createTooltip() {
        // The controller's dialog creation and button callbacks do nothing; the host adapter
        // supplies its views and forwards hide events to onHide.
        return new OrderPopupController(new SectionHostAdapter(this)) {
            @Override
            public void createDialog(final Activity activity, View view) {
            }

            @Override
            public void onDialogButton(int i) {
            }
        };
    }

    public FieldTextHolder createFieldText(final TextView v) {
        return new FieldTextHolder(v);
    }

    public void onAttach() {
    }

    public void dismissTooltip() {
        // Requires initialize to have run first, because tooltip is assigned only there.
        tooltip.dismissDialog();
    }

    public View getSecondaryView() {
        return secondaryView;
    }

    public View getEditButton() {
        return editButton;
    }

    public void onHide() {
    }

    public View getFocusView() {
        return focusView;
    }

    public void initialize() {
        // The tooltip is created before the padding is applied. This call must precede any
        // dismissTooltip call.
        tooltip = createTooltip();
        applyPadding();
    }

    public void onDialogData(Activity activity, List list) {
    }

    public OrderPopupController getTooltip() {
        return tooltip;
    }

    public TextView getMessageText() {
        return messageText;
    }

    public final void showErrorDialog(OrderEntryPresenter presenter, View v) {
        // The constructor passes its own presenter in, so the validity check and the error message
        // come from the same object.
        if (getPresenter().isValid()) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("ERROR_MESSAGE", presenter.getErrorMessage());
        // Dialog id 124 reaches the activity's dialog callbacks together with the bundle, where
        // the message sits under "ERROR_MESSAGE".
        activity.showDialog(124, bundle);
    }

    public OrderEntryPresenter getPresenter() {
        return presenter;
    }

    public void updateVisibility(boolean selected, boolean updatePadding) {
        // Without a message view, the edit button stays visible whether or not the row is
        // selected. With one, selected=true hides the button and shows the message.
        if (editButton != null) {
            // Avoid showing both the edit button and the "message" view
            BaseUIUtil.setVisible(editButton, !selected || messageText == null);
        }
        if (messageText != null) {
            BaseUIUtil.setVisible(messageText, selected);
        }
        // Vertical padding is recomputed only when the caller asks for it and the value text
        // exists.
        if (fieldText != null && updatePadding) {
            fieldText.updateVerticalPadding();
        }
    }

    /** Redraws the row from its presenter (selection, visibility, the shown value). */
    public void refreshView() {
        presenter.updateView();
    }

    public void focusField() {
        if (focusView != null) {
            focusView.requestFocus();
        }
    }

    public FieldTextHolder getFieldText() {
        return fieldText;
    }

    public void setBackgroundForState(boolean selected, View container) {
        // The colour follows the selected flag alone, unlike the bold style, which asks the
        // presenter.
        int colorRes = selected ? ColorResIds.selected_background : ColorResIds.default_background;
        container.setBackgroundColor(ResourceStrings.getColor(colorRes));
    }

    /**
     * Popup host backed by a section. It always reports not visible, returns the secondary view as
     * both content and indicator, casts the container to ViewGroup as the parent, and returns null
     * bounds. It ignores clicks and dialogs.
     */
    public static class SectionHostAdapter implements OrderPopupController.PopupHost {
        public final OrderEntryFieldSection owner;

        public SectionHostAdapter(OrderEntryFieldSection section) {
            owner = section;
        }

        @Override
        public boolean isVisible() {
            return false;
        }

        @Override
        public void handleClick() {

        }

        @Override
        public void hidePopup() {
            owner.onHide();
        }

        @Override
        public View getContentView() {
            return owner.secondaryView;
        }

        @Override
        public View getIndicatorView() {
            return owner.secondaryView;
        }

        @Override
        public Activity context() {
            return owner.activity;
        }

        @Override
        public ViewGroup getParentView() {
            return (ViewGroup) owner.getContainer();
        }

        @Override
        public void setDialog(Dialog dialog) {
        }

        @Override
        public Rect getBounds() {
            return null;
        }
    }

    /**
     * This is an inner class so that it can read the outer section's presenter for padding and
     * submit checks.
     */
    public class FieldTextHolder {

        public final TextView textView;

        public FieldTextHolder(TextView textView) {
            this.textView = textView;
        }

        public void applyBoldStyle(boolean bold) {
            Typeface typeface = textView.getTypeface();
            // "Bold" here means BOLD_ITALIC, not plain bold.
            int boldStyle = bold ? Typeface.BOLD_ITALIC : Typeface.NORMAL;

            // TextView.setTypeface with a NORMAL style uses the given typeface unchanged. A
            // typeface that is already bold-italic is therefore re-created as normal first, so
            // that the style is actually cleared.
            if (typeface != null && typeface.getStyle() == Typeface.BOLD_ITALIC && boldStyle == Typeface.NORMAL) {
                typeface = Typeface.create(typeface, boldStyle);
            }

            textView.setTypeface(typeface, boldStyle);
            // The selected text colour is used only when the text is bold and the legacy theme is
            // off.
            setTextColorState(textView, bold && !ControlFlags.isLegacyTheme());
        }

        public CharSequence getText() {
            return textView.getText();
        }

        public void setClickListener(View.OnClickListener l) {
            textView.setOnClickListener(l);
        }

        public void updateVerticalPadding() {
            // The same value goes to the top and bottom padding, and it is zero when the presenter
            // reports no vertical padding; left and right padding are kept.
            int padding = presenter.hasVerticalPadding() ? presenter.getVerticalPadding() : 0;
            textView.setPadding(textView.getPaddingLeft(), padding, textView.getPaddingRight(), padding);
        }

        public void setClickListenerIfEnabled(View.OnClickListener l) {
            // The listener is replaced only while the presenter is not submittable; a null
            // listener also makes the text non-clickable.
            if (!presenter.isSubmittable()) {
                textView.setOnClickListener(l);
                textView.setClickable(l != null);
            }
        }

        public void setSelected(boolean val) { textView.setSelected(val); }

        public void setTextRes(int intValue) { textView.setText(intValue); }

        public void setText(CharSequence cs) {
            textView.setText(cs);
        }

        public void setTextColorState(TextView target, boolean selected) {
            target.setTextColor(BaseUIUtil.resolveColor(target.getContext(), selected ? ColorIds.selected_text : ColorIds.default_text));
        }

    }
}
