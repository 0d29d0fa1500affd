/*
 * Narrows the adapter's context and model to their portfolio types. It also defers viewport
 * synchronization until the adapter is ready and attached.
 */
package cylerel.activity.portfolio;

import cylerel.shared.ui.table.TableBase;
import cylerel.shared.ui.table.TableContext;
import cylerel.shared.ui.table.TableLayout;

import uportfolio.UPortfolioType;

public abstract class PortfolioTableCore extends PortfolioTableAdapter {
    public PortfolioTableCore(TableContext tableContext, UPortfolioType uPortfolioType, TableBase tableBase, int requestAsofSize, int fixedColumnChooserId, int scrollableColumnChooserId, TableLayout tableLayout) {
        super(tableContext, uPortfolioType, tableBase, requestAsofSize, fixedColumnChooserId, scrollableColumnChooserId, tableLayout);
    }

    private PortfolioTableContext getPortfolioContext() {
        return (PortfolioTableContext) getTableContext();
    }

    /**
     * Skipped when the adapter is not attached at the time the deferred call runs.
     */
    private void applyViewportSynch(boolean snapToTop) {
        if (isAttached()) {
            getPortfolioContext().viewportSynch(snapToTop);
        }
    }

    public void setViewportSynch(boolean snapToTop) {
        // Deferred through runWhenReady, so the attachment check happens at run time, not at call
        // time.
        runWhenReady(() -> applyViewportSynch(snapToTop));
    }

    public PortfolioTableBase getPortfolioModel() {
        return (PortfolioTableBase) getTableModel();
    }
}
