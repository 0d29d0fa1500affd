/*
 * Base for list models whose rows live in the provider's OrderRowList rather than in the model.
 * Row changes go through getItems and are reported to subclasses through notifyChanged with one of
 * the event codes, while setState tracks loading, loaded, empty or error together with the status
 * text shown for it.
 */
package model;

import cylerel.shared.fyi.ListState;

import util.LogSink;

import utils.ListItem;
import utils.TaggedLogger;

public abstract class BaseListModel {
    public static int EVENT_CLEARED = 0; // items removed
    public static int EVENT_RESET = 1; // whole list changed
    public static int EVENT_INSERTED = 2; // item inserted
    public static int EVENT_UPDATED = 3;

    public static int MAX_SIZE = Integer.MAX_VALUE;

    public final OrderFieldBase provider;

    public final LogSink modelKey;
    public String statusText = "";
    public ListState state = ListState.LOADING;
    public int loadCount = 0;

    public BaseListModel(OrderFieldBase provider) {
        this.provider = provider;
        // The log tag is built once from getName() and hashCode(), in the form name@hash, and
        // stays fixed for the model's life.
        modelKey = new TaggedLogger(getName() + "@" + hashCode());
    }

    public void addAndNotify(ListItem element) {
        getItems().addRow(element);
        notifyAllChanged();
    }

    public String getStatusText() {
        return statusText;
    }

    public abstract void notifyChanged(int type, int index);

    public abstract void notifyIndices(int[] indices);

    public void notifyInserted(int index) {
        notifyChanged(EVENT_INSERTED, index);
    }

    public void fireIndicesChanged(int[] indices) {
        notifyIndices(indices);
    }

    public void notifyAllChanged() {
        // A reset passes the current row count as the index, e.g. 5 for a five-row list, whereas
        // clear passes -1.
        notifyChanged(EVENT_RESET, getItems().size());
    }

    public int size() {
        return getItems().size();
    }

    public ListState getState() {
        return state;
    }
    /**
     * A non-null statusText always wins; with null, the text comes from the subclass for LOADING,
     * EMPTY and ERROR and is empty for LOADED or any other state.
     */
    public void setState(ListState newState, final String statusText) {
        this.state = newState;
        if (statusText != null)
            this.statusText = statusText;
        else {
            switch (newState) {
                case LOADING:
                    this.statusText = getLoadingText();
                    break;
                case LOADED:
                    this.statusText = "";
                    break;
                case EMPTY:
                    this.statusText = getEmptyText();
                    break;
                case ERROR:
                    this.statusText = getErrorText();
                    break;
                default:
                    this.statusText = "";
                    break;
            }
        }
    }

    public abstract String getErrorText();

    public abstract  String getLoadingText();

    public LogSink getKey() {
        return modelKey;
    }

    public abstract String getName();

    public int getLimit() {
        return MAX_SIZE;
    }

    public abstract String getEmptyText();

    public void onShow() {

    }

    public void clear() {
        getItems().removeAllElements();
        notifyChanged(EVENT_CLEARED, -1);
    }

    public void removeAt(int rowIdx) {
        // Out-of-range indices are ignored without any notification.
        if (rowIdx < size() && rowIdx >= 0) {
            getItems().removeElementAt(rowIdx);
            notifyChanged(EVENT_CLEARED, rowIdx);
        }
    }

    public OrderRowList getItems() {
        return provider.items();
    }

    public OrderFieldBase getProvider() {
        return provider;
    }

    public void onHide() {
        // do nothing
    }

    public boolean canLoad() {
        return true;
    }

    public void onRefresh() {

    }
}
