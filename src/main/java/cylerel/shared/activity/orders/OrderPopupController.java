package cylerel.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import cylerel.shared.util.ExpandedTouchDelegate;
import cylerel.shared.util.Refreshable;

/**
 * Shows at most one dialog per controller, opened by clicking the host's content view. The
 * indicator view stays selected while the dialog is open.
 */
public abstract class OrderPopupController {
    public Dialog dialog;
    public final PopupHost host;
    public final DialogInterface.OnClickListener dismissListener;
    /** touch delegate expanding the anchor view's touch area */
    public ExpandedTouchDelegate touchDelegate = null;

    /**
     * Opens a dialog first if none is open, then lets the host react to the click.
     */
    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onViewClick(v);
            host.handleClick();
        }
    };

    public interface PopupHost {
        /**
         * Activity to use when creating a dialog
         */
        Activity context();

        /**
         * @return parent ViewGroup view
         */
        ViewGroup getParentView();

        /**
         * Anchor view with contents to click on
         */
        View getContentView();

        /**
         * Indicator view, selected while the dialog is shown
         */
        View getIndicatorView();

        /**
         * Attach the current dialog to this host
         *
         * @param dialog dialog to attach to this host
         */
        void setDialog(Dialog dialog);

        /**
         * @return area used to expand the anchor view's touch area
         */
        Rect getBounds();

        /**
         * Check if host is currently visible
         */
        boolean isVisible();

        /**
         * Act on click received
         */
        void handleClick();

        /**
         * Called when the dialog is dismissed
         */
        void hidePopup();
    }


    public OrderPopupController(PopupHost host) {
        // Assigned first because attachListener reads the anchor view from the host. clickListener
        // is a field initializer, so it already exists at this point.
        this.host = host;
        attachListener();
        dismissListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed before the button is handled, so the handler runs with
                // no dialog open.
                dismissDialog();
                onDialogButton(which);
            }
        };
    }

    /**
     * Perform action upon button click from attached dialog.
     *
     * @param which button id
     */
    public abstract void onDialogButton(int which);

    /**
     * Create new dialog for the anchor view.
     *
     * @param activity where to create dialog
     */
    public abstract void createDialog(Activity activity, View anchor);

    /**
     * On anchor view click.
     *
     * @param anchorView view which was clicked.
     */
    public void onViewClick(View anchorView) {
        // A click while a dialog is open does not create a second one.
        if (dialog != null) {
            return;
        }
        OrderPopupController.this.createDialog(host.context(), anchorView);
    }

    /**
     * Attach the dialog to the host and track its dismissal
     */
    public void showDialog(Dialog dialog) {
        this.dialog = dialog;
        // The dismiss listener releases Refreshable dialogs, whatever dismissed the dialog. Unless a
        // newer dialog is shown by then, it also clears the field, deselects the indicator and
        // notifies the host.
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dialog instanceof Refreshable) {
                    ((Refreshable) dialog).release();
                }
                if (OrderPopupController.this.dialog != null && OrderPopupController.this.dialog != dialog) {
                    return;
                }
                OrderPopupController.this.dialog = null;
                host.getIndicatorView().setSelected(false);
                host.hidePopup();
            }
        });
        host.getIndicatorView().setSelected(true);
        host.setDialog(this.dialog);
    }

    /**
     * Dismiss current dialog if possible
     */
    public void dismissDialog() {
        if (dialog == null) {
            return;
        }
        dialog.dismiss();
        // Cleared right away even though the dismiss listener clears it again. Android may run
        // that listener later, and until it does, a click would otherwise be ignored.
        dialog = null;
    }

    /**
     * @return currently attached dialog
     */
    public Dialog getDialog() {
        return dialog;
    }

    /**
     * @return anchor view to attach all listeners to
     */
    public View getAnchorView() {
        return host.getContentView();
    }

    /**
     * Click listener to attach to view
     *
     * @param view view to attach listener
     */
    public void attachClickListener(View view) {
        view.setOnClickListener(clickListener);
    }

    /**
     * Detach the click listener and make the view non-clickable.
     *
     * @param view view to detach listener
     */
    public void detachClick(View view) {
        if (view == null) {
            return;
        }
        view.setOnClickListener(null);
        view.setClickable(false);
    }

    /**
     * Attach click listener to anchor view
     */
    public void attachListener() {
        if (getAnchorView() != null) {
            attachClickListener(getAnchorView());
        }
    }

    /**
     * Remove the anchor view's click listener when disable is true, restore it otherwise
     */
    public void setClickEnabled(boolean disable) {
        // The argument means "disable": true removes the click listener and false restores it.
        // Unlike detachClick, clickability is not changed.
        if (getAnchorView() != null) {
            getAnchorView().setOnClickListener(disable ? null : clickListener);
        }
    }

    /**
     * update touch delegate if host or its indicator is visible
     *
     * @return {@link ExpandedTouchDelegate} for this controller
     */
    public ExpandedTouchDelegate updateTouchDelegate() {
        View content = getAnchorView();
        if (content == null) {
            return null;
        }
        // Nothing is updated unless the host or its indicator view is visible.
        if (!host.isVisible() && host.getIndicatorView().getVisibility() != View.VISIBLE) {
            return null;
        }
        View parent = (View) content.getParent();
        // The delegate is created once, on the anchor's parent at that moment. Later calls clear
        // and re-expand the same delegate. With no parent and no delegate yet, null is returned.
        if (touchDelegate != null) {
            touchDelegate.clearDelegates();
        } else if (parent != null) {
            touchDelegate = new ExpandedTouchDelegate(parent);
            parent.setTouchDelegate(touchDelegate);
        }
        Rect b = host.getBounds();
        if (b != null && touchDelegate != null) {
            touchDelegate.expandArea(content, b);
        }
        return touchDelegate;
    }
}
