package cylerel.shared.activity.orders;

import orders.OrderView;
import pb.OrderPreviewMessages;

/**
 * The order logic as the ticket's subscription (OrderEditBase) drives it: the order shown (its
 * OrderView), the preview received, and the busy / processing states of the ticket.
 */
public abstract class OrderPreviewHost extends BaseOrderSubscriptionLogic {
    private volatile OrderView orderView;
    private volatile boolean processing;

    public OrderPreviewHost(OrderEntryController controller) {
        super(controller);
    }

    public OrderView getOrderView() {
        return orderView;
    }

    public void setOrderView(OrderView orderView) {
        this.orderView = orderView;
    }

    public OrderPreviewMessages.OrderPreviewData getOrderPreview() {
        return orderPreview;
    }

    /** Shows this preview on the ticket (and keeps it as the order's preview). */
    public void showPreview(OrderPreviewMessages.OrderPreviewData preview) {
        if (preview != null && preview.hasData()) {
            orderPreview = preview;
            costReportJson = preview.getJsonData();
        }
        OrderEntryCallbacks view = getView();
        if (view != null) {
            view.onOrderPreviewData(preview);
        }
    }

    public boolean hasValidPreview() {
        OrderPreviewMessages.OrderPreviewData preview = orderPreview;
        return preview != null && preview.isValid();
    }

    /** A price picked on the ticket becomes the order's limit price; the old preview no longer applies. */
    public void setPrice(double value) {
        controller.setLimitPrice(value);
        clearOrderPreview();
    }

    /** The order is being sent or changed: the ticket's buttons wait. */
    public void setProcessing(boolean processing) {
        this.processing = processing;
        controller.getHost().updateState();
    }

    public boolean isProcessing() {
        return processing;
    }

    /** Busy: the screen shows its hourglass until the work is done. */
    public void setBusy(boolean busy) {
        OrderBaseActivity host = controller.getHost();
        if (busy) {
            host.showHourglass();
        } else {
            host.clearState(host.hourglassState);
        }
    }

    /**
     * Clears the error message shown for the order. Clearing the message state brings the screen back
     * here (OrderEditBase.clearStateAsync clears the error state of a text dialog state going away): that
     * inner call has nothing more to do.
     */
    public void clearErrorState() {
        if (clearingError) {
            return;
        }
        clearingError = true;
        try {
            OrderBaseActivity host = controller.getHost();
            host.clearState(host.messageState);
        } finally {
            clearingError = false;
        }
    }

    private boolean clearingError;

    /** A screen state ended: nothing is processing any more. */
    public void onStateCleared() {
        processing = false;
    }

    public OrderState getOrderState() {
        OrderSubmitter submitter = getRulesSubscriptionValue();
        return OrderState.of(submitter != null ? submitter.getOrderRequest() : null);
    }

    /** The edits are taken: the old preview no longer matches the order. */
    public void commitChanges() {
        clearOrderPreview();
    }

    /** The edits are dropped: the ticket goes back to the order's initial state. */
    public void revertChanges() {
        refreshInitialState();
    }
}
