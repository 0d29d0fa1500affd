package cylerel.activity.portfolio;

import cylerel.shared.ui.table.TableBase;
import cylerel.shared.ui.table.TableContext;
import cylerel.shared.ui.table.TableLayout;

import uportfolio.UPortfolioType;

public abstract class PortfolioTableCore extends PortfolioTableAdapter {
    public PortfolioTableCore(TableContext tableContext, UPortfolioType uPortfolioType, TableBase tableBase, int i2, int i3, int i4, TableLayout tableLayout) {
        super(tableContext, uPortfolioType, tableBase, i2, i3, i4, tableLayout);
    }

    private PortfolioTableContext getPortfolioContext() {
        return (PortfolioTableContext) getTableContext();
    }

    /**
     * Attachment is checked when the task actually runs, so a detached table skips the sync.
     */
    private void applyViewportSynch(boolean z2) {
        if (isAttached()) {
            getPortfolioContext().viewportSynch(z2);
        }
    }

    public void setViewportSynch(boolean z2) {
        // Deferred through runWhenReady. The flag value is captured now and applied later.
        runWhenReady(() -> applyViewportSynch(z2));
    }

    public PortfolioTableBase getPortfolioModel() {
        return (PortfolioTableBase) getTableModel();
    }
}
