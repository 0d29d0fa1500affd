/*
 * Adapts a list of row models to a ListView whose rows are laid out as a table of columns
 * described by a TableLayout. Rows come from getRows, may be pre-sorted into sortedRows, and are
 * then narrowed by rowFilter into filteredRows; getVisibleRows picks the last stage present and
 * feeds getCount, getItem and getView. getView inflates or reuses a row and builds a list of
 * RowHolders whose first entry records the layout id and version, and it rebuilds the row when
 * that stamp no longer matches. Header cells are sized from column width percentages plus a shared
 * extra width. Change notifications go through notifyChange, which can throttle refreshes with a
 * paced Handler and skip rows outside a tracked view port.
 */
package cylerel.shared.ui.table;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import control.Control;

import sorting.TableSortingModel;

import expander.ExpanderData;

import features.NestedRowsFeature;

import model.BaseColumnModel;

import util.PerfTimer;
import util.StringUtils;

import utils.LogUtils;

import strings.ResourceStrings;

import resources.ColorIds;
import resources.ColorIds2;
import resources.DimenResIds;
import resources.LayoutIds;
import resources.TagIds;
import resources.ViewIds;

import cylerel.activity.base.ActivityFeatures;
import cylerel.shared.columnchooser.WebAppColumn;
import cylerel.shared.ui.component.PerfFlags;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Subclasses supply rows through getRows and may override hooks such as createExpandLogic,
 * getRowLayout, getRowResId and getExtraRowCount. The constructor calls createExpandLogic and
 * createExpandHelper, so those overrides run before the subclass's own field initializers and must
 * not rely on them.
 */
public abstract class BaseTableAdapter extends BaseAdapter implements TableEventListener {

    /**
     * Shared by every adapter instance and keyed by layoutKey, so a sort saved by one adapter is
     * restored by any adapter with the same layout key and table name; clearSavedSorts empties
     * both maps together.
     */
    public static final Map savedSortColumns = new HashMap();
    public static final Map savedSortAscending = new HashMap();
    /**
     * Global switch: while true, setPace ignores every call and leaves paceInterval as it was.
     */
    public static boolean paceDisabled;
    /**
     * When false, notifySingleRow refreshes the whole list through notifyChange instead of
     * rebinding the one visible child.
     */
    public static boolean useSingleRowUpdate = true;
    /**
     * Counts notifySingleRow calls, made while PerfFlags is enabled, whose row was in the list but
     * outside the visible positions.
     */
    public static int skippedRowCount;

    /**
     * outerTimer brackets the posting in notifySingleRow and innerTimer brackets the work inside
     * the posted runnable; both run only when PerfFlags.enabled.
     */
    public static PerfTimer outerTimer = new PerfTimer();
    public static PerfTimer innerTimer = new PerfTimer();

    public final TableHost contextProvider;
    public final int rowLayoutRes;
    public final LayoutInflater layoutInflater;
    public final RowExpander expandLogic;
    public final TableSortingModel expandHelper;
    public final TableLayout tableModel;
    /**
     * Result of the last applyFilter; only read while rowFilter is set.
     */
    public List filteredRows;
    /**
     * Null means there is no sort cache, in which case getActiveRows falls back to getRows on
     * every call.
     */
    public List sortedRows; // pre-sorted rows
    /**
     * Inclusive row range from setViewPort; -1 in viewPortStart means no view port, which makes
     * the notify methods refresh unconditionally.
     */
    public int viewPortStart = -1;
    public int viewPortEnd = -1;
    /**
     * Handler(Callback) binds to the Looper of the thread that constructs the adapter, so paced
     * refreshes run there. Only message 1 is used: on delivery the callback consumes paceTriggered
     * and refreshes once if any change arrived while the pacer was pending.
     */
    public final Handler pacingHandler = new Handler(new Handler.Callback() {
        @Override public boolean handleMessage(Message msg) {
            boolean shouldRefresh = isPaced(BaseTableAdapter.this);
            setPaced(BaseTableAdapter.this, false);
            if (shouldRefresh) {
                refreshRunnable.run();
                if (Control.isDebugMode()) {
                    logStatic("Table paced update executed", true);
                }
            }
            return true;
        }
    });
    /**
     * Zero turns pacing off, so notifyChange refreshes on every call; otherwise this is the delay
     * in milliseconds for message 1.
     */
    public long paceInterval = 0;
    /**
     * Volatile because notifyChange may set it off the handler's thread while handleMessage reads
     * and clears it.
     */
    public volatile boolean paceTriggered;
    /**
     * Starts at -1 so the first notifyChange sees a changed count and refreshes without pacing.
     */
    public int lastRowCount = -1;

    /**
     * While non-null, getVisibleRows returns filteredRows, which only applyFilter recomputes;
     * setting the predicate through setRowFilter does not refilter.
     */
    public Predicate rowFilter;
    /**
     * Both runnables end in notifyDataSetChanged. refreshRunnable is shared by notifyChange and
     * the pacer, so replacing it changes both paths.
     */
    public Runnable refreshRunnable = () -> refreshRows();
    public Runnable viewPortRunnable = () -> refreshRowsQuiet();
    public Drawable rowBackground = null;

    public ListView listView;
    /**
     * Window start for the debug log of the cell inflation rate in bindCells.
     */
    public long lastLogTime = System.currentTimeMillis();
    public int inflatedCellCount = 0;

    /**
     * Creates an adapter for a fragment host.
     */
    public BaseTableAdapter(ActivityFeatures activityFeatures, int rowLayoutRes, TableLayout tableModel) {
        this(new TableHost.FragmentHost(activityFeatures), rowLayoutRes, tableModel);
    }

    /**
     * Creates an adapter for an activity host.
     */
    public BaseTableAdapter(Activity activity, int rowLayoutRes, TableLayout tableModel) {
        this(new TableHost.ActivityHost(activity), rowLayoutRes, tableModel);
    }

    /**
     * Creates an adapter for a custom host.
     */
    public BaseTableAdapter(TableHost host, int rowLayoutRes, TableLayout tableModel) {
        contextProvider = host;
        this.rowLayoutRes = rowLayoutRes;
        this.tableModel = tableModel;
        final Activity activity = host.activity();
        // The inflater comes from the host activity, so inflated rows pick up that activity's
        // theme.
        layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Called from the constructor, so a subclass override runs before that subclass's own
        // fields are assigned.
        expandLogic = createExpandLogic();
        if (expandLogic == null) {
            LogUtils.logWarning("m_expandLogic == null is deprecated! Please use TableExpandLogic.NULL instead of null.");
        }
        expandHelper = createExpandHelper(activity);
        // One Drawable instance that findRowContainer applies to every row container and to the
        // header container.
        rowBackground = AppCompatResources.getDrawable(host.activity(), ColorIds2.ROW_BACKGROUND);
    }

    /**
     * Clears the saved sorts for every adapter at once, since both maps are static.
     */
    public static void clearSavedSorts() {
        savedSortColumns.clear();
        savedSortAscending.clear();
    }

    public void setListView(final ListView lv) {
        this.listView = lv;
    }

    /**
     * Runs onBeforeRefresh first so subclasses can prepare data before the list re-queries
     * getCount and getView.
     */
    public void refreshRows() {
        onBeforeRefresh();
        notifyDataSetChanged();
        if (Control.isDebugMode()) {
            log("Update", false);
        }
    }

    /**
     * Same as refreshRows without the debug log; used by refreshViewPort.
     */
    private void refreshRowsQuiet() {
        onBeforeRefresh();
        notifyDataSetChanged();
    }

    /**
     * Left plus right padding; several layout steps subtract it from the width they distribute.
     */
    public static int horizontalPadding(ViewGroup group) {
        return group.getPaddingRight() + group.getPaddingLeft();
    }

    public static LayoutInflater getInflater(BaseTableAdapter a) {
        return a.layoutInflater;
    }

    public static ListView getListView(BaseTableAdapter a) {
        return a.listView;
    }

    public static boolean isPaced(BaseTableAdapter a) {
        return a.paceTriggered;
    }

    public static void setPaced(BaseTableAdapter a, boolean b) {
        a.paceTriggered = b;
    }

    public static boolean isInViewPortOf(BaseTableAdapter a, int pos) {
        return a.isInViewPort(pos);
    }

    public static void logStatic(String msg, boolean force) {
        log(msg, force);
    }

    /**
     * Hook run before every refresh, paced or not; empty by default.
     */
    public void onBeforeRefresh() {}

    private static void log(String msg, boolean force) {
        LogUtils.logWithFlag("BaseTableAdapter:" + msg, force);
    }

    /**
     * Used when the row container has no ROW_HEADER view. The spacer layout must contain that id,
     * because layoutHeaderColumns looks it up right after this call and sets its padding.
     */
    private void addSpacerCell(ViewGroup cellsContainer) {
        final View cell = layoutInflater.inflate(LayoutIds.SPACER_LAYOUT, cellsContainer, false);
        cellsContainer.addView(cell);
        // The cast requires the container to be a RelativeLayout; ALIGN_PARENT_START pins the
        // spacer as the first cell, vertically centred.
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cell.getLayoutParams();
        lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
    }

    /**
     * Fills the unused width after the header cells so the row reaches the screen width; a null
     * container does nothing.
     */
    public void addTrailingSpacer(ViewGroup cellsContainer, int totalCellsWidth) {
        if (cellsContainer == null) {
            return;
        }

        final ViewGroup cells = cellsContainer;
        // Child count is taken before the spacer is added, and the END_OF anchor below is derived
        // from it.
        final int cellCount = cellsContainer.getChildCount();
        final int viewWidth = BaseUIUtil.getScreenWidth(contextProvider.activity()) - horizontalPadding(cells);
        // No spacer is added when the cells already overflow the width visible on screen.
        if (totalCellsWidth > viewWidth) {
            return;
        }

        // Example: screen width 1080, container padding 40, cells totalling 900 and extra width 0
        // give a spacer 140 wide and 10 high.
        final int available = viewWidth - totalCellsWidth + getExtraWidth();
        if (available > 0) {
            final View view = new View(cellsContainer.getContext());
            cellsContainer.addView(view);
            final ViewGroup.LayoutParams p = view.getLayoutParams();
            p.width = available;
            p.height = 10;
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) p;
            lp.addRule(RelativeLayout.END_OF, cellCount + 1862861107);
        }
    }

    /**
     * Hook adding pixels to the trailing spacer; zero by default.
     */
    public int getExtraWidth() {
        return 0;
    }

    /**
     * Setting the current interval again changes nothing. A new value only reschedules a pacer
     * that is already pending, restarting its full delay from now; otherwise it takes effect on
     * the next paced notifyChange.
     */
    public void setPace(long paceInterval) {
        if (paceDisabled) {
            return;
        }

        if (paceInterval != this.paceInterval) {
            // restart a pending pacer with the new interval
            if (pacingHandler.hasMessages(1)) {
                pacingHandler.removeMessages(1);
                pacingHandler.sendEmptyMessageDelayed(1, paceInterval);
            }
        }
        this.paceInterval = paceInterval;
        if (Control.isDebugMode()) {
            log("Pace set to:" + paceInterval, false);
        }
    }

    /**
     * Returns what expandLogic.expand reports for this position against the visible rows.
     */
    public boolean isPositionVisible(int position) {
        return expandLogic.expand(position, getVisibleRows());
    }

    /**
     * Null when no expander is present, so callers need not check the expander themselves.
     */
    public BaseColumnModel getExpandedRow() {
        return RowExpander.isPresent(expandLogic) ? expandLogic.getExpandedRow(getVisibleRows()) : null;
    }


    /**
     * Each holder gets the row position and model, and any view it returns from createRowView has
     * the row layout applied, which applyRowLayout skips when the row container already carries
     * the current layout version.
     */
    public void bindHolders(View rowView, BaseColumnModel model, ArrayList holders, int position) {
        for (Object h : holders) {
            ((RowHolder) h).bindNested(position, model);
            View cell = ((RowHolder) h).createRowView(rowView, model);
            if (cell != null) {
                applyRowLayout(cell, model);
            }
        }
    }

    /**
     * Prefers the sort cache; a null cache means raw, unsorted rows from the subclass.
     */
    public final List getActiveRows() {
        return sortedRows == null ? getRows() : sortedRows;
    }

    /**
     * This is the method to be overridden to provide the rows in the subclasses
     */
    public abstract List getRows();

    /**
     * The list every position refers to: getCount, getItem, indexOfRow and the notify methods all
     * index into it.
     */
    public List getVisibleRows() {
        return rowFilter != null ? filteredRows : getActiveRows();
    }


    /**
     * Highlighted rows count as visible here: getView shows ROW_DETAILS and hides ROW_SELECTION
     * for them.
     */
    @Override
    public boolean isRowVisible(BaseColumnModel m) {
        return m.isHighlighted();
    }

    public RowHolder createCellHolder(TableColumn column, View rowView, boolean hasHolders) {
        return column.createHolder(rowView, hasHolders);
    }

    /**
     * A null row makes applyRowLayout size the non-grouped header columns as well as lay out the
     * grouped header cells.
     */
    public void bindHeaderView(View sstView) {
        applyRowLayout(sstView, null);
    }

    /**
     * With no row view, findRowContainer looks up the row container through the host, so this
     * re-lays the header that sits outside the list rows.
     */
    @Override
    public void refreshHeader() {
        bindHeaderView(null);
    }

    /**
     * Called by getView each time a highlighted row's ROW_DETAILS view is shown; empty by default.
     */
    public void onHeaderCreated(View headerView) {}

    /**
     * Rebuilds the grouped header cells. The container is cleared once, on the first grouped
     * column; each grouped column then gets an inflated header cell chained after the previous
     * one, and a trailing spacer fills the leftover width. A null rowLayout means the main table
     * layout.
     */
    public final void layoutHeaderColumns(View rowView, TableLayout rowLayout) {
        int viewWidth = getViewWidth(contextProvider.activity());
        // A non-positive table width leaves the header as it was.
        if (viewWidth <= 0) {
            return;
        }

        final TableLayout model = rowLayout == null ? tableModel : rowLayout;
        final List cols = model.getColumns();
        final int verticalPadding = (int) ResourceStrings.getDimension(DimenResIds.CELL_PADDING_BOTTOM);
        // Maps each column to its header text view, handed to ColumnTooltips when header tracking
        // is on; columns without a text view are left out.
        final Map textViewsMap = new HashMap(); // tool-tips

        ViewGroup cellsContainer = null;
        int availableWidth = viewWidth;
        int totalCellsWidth = 0;
        int cellCount = 0;
        int extraWidth = 0;
        View rowHeader = null;
        for (Iterator ci = cols.iterator(); ci.hasNext();) {
            TableColumn c = (TableColumn) ci.next();
            // Only grouped columns become cells here; the other columns are sized by
            // sizeHeaderColumns.
            if (c.isGrouped()) {
                // Setup happens once, on the first grouped column. Without grouped columns
                // cellsContainer stays null and addTrailingSpacer returns early.
                if (cellsContainer == null) {
                    cellsContainer = findRowContainer(rowView);
                    cellsContainer.setPaddingRelative(cellsContainer.getPaddingStart(), 0,
                    cellsContainer.getPaddingEnd(), 0);
                    // The row header is fetched before removeAllViews so it can be added back as
                    // the first child.
                    rowHeader = cellsContainer.findViewById(ViewIds.ROW_HEADER);
                    cellsContainer.removeAllViews();
                    extraWidth = computeCellWidth(cols, cellsContainer);
                    availableWidth -= horizontalPadding(cellsContainer);
                    if (rowHeader != null) {
                        cellsContainer.addView(rowHeader);
                        rowHeader.setPaddingRelative(rowHeader.getPaddingStart(), verticalPadding,
                          rowHeader.getPaddingEnd(), verticalPadding);
                    }
                }
                // if no row_header available add dummy spacer
                if (rowHeader == null && cellCount == 0) {
                    // Runs only before the first cell: the spacer stands in for the missing row
                    // header, and its ROW_HEADER view then stops further spacers.
                    addSpacerCell(cellsContainer);
                    rowHeader = cellsContainer.findViewById(ViewIds.ROW_HEADER);
                    rowHeader.setPaddingRelative(rowHeader.getPaddingStart(),
                      verticalPadding, rowHeader.getPaddingEnd(), verticalPadding);
                }
                final View cell = createHeaderCell(c);
                final TextView headerView = (TextView) cell.findViewById(c.getTextViewId());
                if (headerView != null) {
                    textViewsMap.put(c, headerView);
                }
                // Consecutive ids let applyColumnWidth chain each cell to the view whose id is one
                // lower, which is the previous header cell.
                cell.setId(1862861109 + cellCount);
                cellsContainer.addView(cell);
                // Example: availableWidth 1000, 25 percent, extra 50 and fixed width 0 give a cell
                // 300 wide; integer division truncates.
                final int w = availableWidth * c.getWidthPercent() / 100 + extraWidth + c.getFixedWidth();
                totalCellsWidth += w;
                applyColumnWidth(cellsContainer, cell, w);
                c.bindHeaderView(headerView);
                cellCount++;
            }
        }

        // Receives the summed cell widths; a null container makes it a no-op.
        addTrailingSpacer(cellsContainer, totalCellsWidth);

        if (getTableModel().isTrackingHeaders()) {
            ColumnTooltips.attach(textViewsMap, contextProvider);
        }
    }

    /**
     * Sets the width and places the cell. The container's only child is pinned to the parent start
     * (-1 is RelativeLayout.TRUE), and any later cell goes after the view whose id is one lower.
     * Text cells also align to the ROW_HEADER baseline and take the cell padding.
     */
    private static void applyColumnWidth(ViewGroup cellsContainer, View cell, int w) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cell.getLayoutParams();
        lp.width = w;
        if (cell instanceof TextView) {
            lp.addRule(RelativeLayout.ALIGN_BASELINE, ViewIds.ROW_HEADER);
            cell.setPaddingRelative(cell.getPaddingStart(), (int) ResourceStrings.getDimension(DimenResIds.CELL_PADDING_TOP),
              cell.getPaddingEnd(), (int) ResourceStrings.getDimension(DimenResIds.CELL_PADDING_BOTTOM));
        }
        if (cellsContainer.getChildCount() == 1) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_START, -1);
        } else {
            lp.addRule(RelativeLayout.END_OF, (cell.getId() - 1));
        }
    }

    /**
     * When false, applyRowLayout sets the row container height to 0.
     */
    public boolean usesRowHeight() {
        return true;
    }


    /**
     * Sub-classes are expected to override this method to create their own kind of expand-logic.
     */
    public RowExpander createExpandLogic() {
        return RowExpander.EMPTY;
    }

    /**
     * Returns expand logic in use.
     */
    public RowExpander getExpandLogic() {
        return expandLogic;
    }

    /**
     * This method allows sub-classes to define the layout of their cells. The default behavior is to use the main
     * table-layout that was specified in the constructor.
     */
    public TableLayout getRowLayout(BaseColumnModel m) {
        return tableModel;
    }

    /**
     * This method allows to change row layout based on the current row values.
     * The default implementation returns always static rowLayoutRes which entered constructor.
     */
    public int getRowResId(BaseColumnModel rowModel) {
        return rowLayoutRes;
    }

    /**
     * Builds a list of holder objects for the given view to
     * bind it's content for each row that is being rendered.
     */
    public final ArrayList buildRowHolders(View rowView, BaseColumnModel rowModel) {
        final TableLayout rowLayout = getRowLayout(rowModel); // allows sub-class to define the layout
        // Holders always start with the LayoutVersionHolder at index 0, which isLayoutStale reads.
        // Cell holders follow in column order, then the editor cell and the nested-rows holder
        // when present.
        ArrayList holders = new ArrayList(
          rowLayout.getColumns().size() + 2 /* arrays to hold layoutVersionHolder(1) and expandLogic rowCell(1) */);
        holders.add(new LayoutVersionHolder(rowLayout));
        try {
            bindCells(rowView, rowModel, rowLayout, holders);
            // An editor cell is added only for editable rows while an expander is present. The
            // nested-rows holder is added only after an editor cell was created, with the feature
            // enabled and getExtraRowCount non-zero.
            if (rowModel.canEdit() && RowExpander.isPresent(expandLogic)) {
                final RowHolder editorCell = expandLogic.createRowCell(rowView, rowModel);
                if (editorCell != null) {
                    holders.add(editorCell);
                    if (NestedRowsFeature.isEnabled()) {
                        int extraRowCount = getExtraRowCount();
                        if (extraRowCount != 0) {
                            RowHolder nestedRowsHolder = createChildRowsHolder(rowView, rowLayout, extraRowCount);
                            if (nestedRowsHolder != null) {
                                holders.add(nestedRowsHolder);
                            }
                        }
                    }
                }
            }
        } catch (NullPointerException err) {
            // A null pointer anywhere in binding leaves the row with an empty holder list;
            // isLayoutStale treats an empty list as stale, so the next getView with this view
            // rebuilds it.
            LogUtils.logException(err);
            holders = new ArrayList(); // just returns the empty holders
        }
        return holders;
    }

    /**
     * Zero by default, which leaves rows without a nested-rows holder.
     */
    public int getExtraRowCount() {
        return 0;
    }

    /**
     * Returns null with an error log when the row view has no CHILD_ROWS_CONTAINER;
     * buildRowHolders then leaves that holder out.
     */
    public final RowHolder createChildRowsHolder(View rowView, TableLayout rowLayout, int layoutResource) {
        ViewGroup containerView = (ViewGroup) rowView.findViewById(ViewIds.CHILD_ROWS_CONTAINER);
        if (containerView == null) {
            LogUtils.logError("no child_rows_container found");
            return null;
        }
        return new ChildRowsHolder(containerView, rowLayout, layoutResource);
    }

    /**
     * Binds cell views to row holders and puts these holders into a list.
     * The list returned and passed into the method allows displayed view to rebind it's content later.
     */
    public void bindCells(View rowView, BaseColumnModel rowModel, TableLayout rowLayout, List holders) {
        final List cols = rowLayout.getColumns();
        int availableWidth = getViewWidth(contextProvider.activity());
        ViewGroup cellsContainer = null;
        int extra = 0;
        // Computed once from all columns and passed to every createCellHolder call.
        boolean hasHolders = WebAppColumn.hasWebAppColumn(cols);
        for (Iterator ci = cols.iterator(); ci.hasNext();) {
            final TableColumn c = (TableColumn) ci.next();
            RowHolder rh = null;
            if (c.isGrouped()) {
                // The cells container is found and cleared on the first grouped column. If it is
                // missing, that grouped column is skipped with no holder added, and the lookup
                // repeats for the next grouped column.
                if (cellsContainer == null) {
                    cellsContainer = (ViewGroup)rowView.findViewById(ViewIds.CELLS_CONTAINER);
                    if (cellsContainer == null) {
                        continue;
                    }
                    cellsContainer.removeAllViews();
                    // availableWidth loses the container's horizontal padding once, so
                    // WidthAwareHolder and the cell widths both use the padded width.
                    extra = computeCellWidth(cols, cellsContainer);
                    availableWidth -= horizontalPadding(cellsContainer);
                }
                int cellLayoutResId = c.getLayoutRes();
                View cellView = getInflater(this).inflate(cellLayoutResId, cellsContainer, false);

                // Debug only: counts inflated cells and logs the count at most once per second,
                // then resets the count.
                if (Control.isDebugMode()) {
                    inflatedCellCount++;
                    long currentTime = System.currentTimeMillis();
                    long timeElapsed = currentTime - lastLogTime;
                    if (timeElapsed > 1000) {
                        log("inflated " + inflatedCellCount + " cells in " + timeElapsed + "ms", true);
                        inflatedCellCount = 0;
                        lastLogTime = currentTime;
                    }
                }

                cellsContainer.addView(cellView);

                rh = createCellHolder(c, cellView, hasHolders);

                if (rh instanceof WidthAwareHolder) {
                    ((WidthAwareHolder) rh).setWidth(availableWidth);
                }

                cellView.setId(1862861109);
                BaseUIUtil.setAutomationId(cellView, null, c.getColumnId() + ".cell");
                // Same rule as the header cells without the fixed width: width 1000, 30 percent
                // and extra 20 give 320.
                cellView.getLayoutParams().width = availableWidth * c.getWidthPercent() / 100 + extra;
            } else {
                // Non-grouped columns bind against the whole row view, and the view the holder
                // returns is stretched to the screen width.
                rh = createCellHolder(c, rowView, hasHolders);
                final View cell = rh.getRowView(rowView, rowModel);
                if (cell != null) {
                    cell.getLayoutParams().width = BaseUIUtil.getScreenWidth(contextProvider.activity());
                }
            }
            // Done once per column that reaches this point, so a row whose only columns were
            // skipped grouped ones never gets its row width set.
            BaseUIUtil.setRowWidth(rowView, BaseUIUtil.getScreenWidth(contextProvider.activity()));
            // Holders are indented by the extra width only when computeCellWidth found spare width
            // and the holder supports indentation.
            if (extra > 0 && rh instanceof IndentedHolder) {
                ((IndentedHolder) rh).setIndent(extra);
            }
            holders.add(rh);
        }
    }

    /**
     * Defaults to the table width; computeCellWidth and both layout passes read it, so an override
     * changes all of them.
     */
    public int getViewWidth(Context context) {
        return BaseUIUtil.getTableWidth(context);
    }

    /**
     * Sizes the non-grouped header views, found through the host, as a percent of availableWith; a
     * column span merges the widths of the columns after it into its own header.
     */
    public void sizeHeaderColumns(int availableWith) {
        if (availableWith <= 0) {
            return;
        }

        final List cols = tableModel.getColumns();
        ViewGroup.LayoutParams sp = null;
        int spanCount = 0;
        for (Iterator ci = cols.iterator(); ci.hasNext();) {
            TableColumn c = (TableColumn) ci.next();
            if (c.isGrouped()) {
                continue; // skip group columns
            }

            final int headerViewId;
            // A negative header view id means the column has no header view.
            if ((headerViewId = c.getHeaderViewId()) < 0) {
                continue;
            }
            String text = c.getHeaderText();
            TextView header = (TextView) findHeaderView(headerViewId);
            if (header == null) {
                log("unable to find header for " + text, false);
                continue;
            }
            // toUpperCase without a locale uses the device's default locale.
            header.setText(text.toUpperCase());
            // Only headers that are neither sortable nor FixedColumnTextView get an exact width;
            // the others get a minimum width only when hasMinWidth is true.
            if (!c.isSortable() && !(header instanceof FixedColumnTextView)) {
                final ViewGroup.LayoutParams hp = header.getLayoutParams();
                final int width = availableWith * c.getWidthPercent() / 100;
                // Example with a three-column span at 20, 10 and 10 percent of 1000: the first
                // header gets 200 and spanCount 2, the next two get width 0 while the first grows
                // to 300 and then 400, and sp is cleared once spanCount reaches 0.
                if (sp == null || spanCount <= 0) {
                    hp.width = width;
                    if (c instanceof TableColumn.ColumnSpan) {
                        sp = hp;
                        spanCount = ((TableColumn.ColumnSpan) c).getSpanCount() - 1;
                    }
                } else {
                    hp.width = 0;
                    sp.width += width;
                    if (--spanCount < 1) {
                        sp = null;
                    }
                }
            }
            else if (c.hasMinWidth()) {
                header.setMinimumWidth(availableWith * c.getWidthPercent() / 100);
            }
            header.setGravity(c.getGravity());
        }
    }

    /**
     * Computes common additional cell width based on counted number of grouped columns.
     * @param cols cell columns
     * @param container container
     * @return width up to fill the container.
     */
    public int computeCellWidth(List cols, ViewGroup container) {
        // Example: table width 1000, screen width 1200, no padding or fixed widths, two grouped
        // columns at 40 percent each: totalPercent is 800, so each grouped cell gets (1200 - 800)
        // / 2 = 200 extra.
        int customPadding = horizontalPadding(container);
        int viewWidth = getViewWidth(contextProvider.activity()) - customPadding;
        int availableWidth = BaseUIUtil.getScreenWidth(contextProvider.activity()) - customPadding;
        // Fixed widths of all columns, grouped or not, are taken out of the width the percentages
        // apply to.
        for (Iterator c = cols.iterator(); c.hasNext(); viewWidth -= ((TableColumn)c.next()).getFixedWidth());
        int grouped = 0;
        int totalPercent = 0;
        for (Iterator c = cols.iterator(); c.hasNext();) {
            TableColumn col = (TableColumn) c.next();
            if (col.isGrouped()) {
                int percent = col.getWidthPercent();
                // totalPercent sums pixel widths: each grouped column's percent of the reduced
                // view width.
                totalPercent += viewWidth * percent / 100;
                grouped += 1;
            }
        }
        // Zero when there are no grouped columns or the percent widths already fill the screen
        // width; integer division drops the remainder.
        if (grouped > 0 && availableWidth > totalPercent) {
            return (availableWidth - totalPercent) / grouped;
        }
        return 0;
    }

    @Override
    public boolean handleColumnAction(TableColumn column, Boolean sortBy, boolean stateChanged, boolean rowsReordered) {
        forceRefresh();
        return true; // true means the actions have been handled
    }

    public View findHeaderView(int headerViewId) {
        return contextProvider.findViewById(headerViewId);
    }

    /**
     * This method is designed to handle derived rows.
     */
    public int getRowViewType(BaseColumnModel row) {
        // An override returning other types also needs getViewTypeCount, which BaseAdapter reports
        // as 1, to cover them.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return getRowViewType(getItem(position));
    }

    public BaseColumnModel getRowFromList(List rows) {
        // Unlike getExpandedRow, this calls the expander without checking RowExpander.isPresent.
        return expandLogic.getExpandedRow(rows);
    }

    /**
     * Stamps the row container with a LayoutVersionHolder of the main table model and returns
     * early when the stamp already matches, so repeated binds skip all column layout work until
     * the model version changes.
     */
    public void applyRowLayout(View rowRenderer, BaseColumnModel tableRow) {
        // row level layout
        ViewGroup rowContainer = findRowContainer(rowRenderer);
        if (rowContainer != null) {
            LayoutVersionHolder holder = (LayoutVersionHolder) rowContainer.getTag();
            // Only the version is compared here, against the main table model, not the layout id.
            if (holder != null && LayoutVersionHolder.versionOf(holder) == tableModel.getVersion()) {
                return;
            }
            rowContainer.setTag(new LayoutVersionHolder(tableModel));
            if (!usesRowHeight()) {
                ViewGroup.LayoutParams p = rowContainer.getLayoutParams();
                p.height = 0;
                rowContainer.setLayoutParams(p);
            }
        }

        // column level layout
        TableLayout model = null;
        // A null row means the header, sized to the screen width with the main layout for grouped
        // cells; a real row uses its own getRowLayout.
        if (tableRow == null) {
            sizeHeaderColumns(BaseUIUtil.getScreenWidth(contextProvider.activity()));
        } else {
            model = getRowLayout(tableRow);
        }
        layoutHeaderColumns(rowRenderer, model);
    }

    /**
     * When true, getView inflates a fresh row view instead of reusing convertView.
     */
    public boolean isRowTypeMismatch(BaseColumnModel m, View rowView) {
        return false;
    }

    @Override
    public BaseColumnModel getItem(int position) {
        return (BaseColumnModel) getVisibleRows().get(position);
    }

    @Override
    public int getCount() {
        return getVisibleRows().size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever rows are re-sorted or filtered.
        return position;
    }

    public Activity activity() {
        return contextProvider.activity();
    }

    /**
     * Refreshes at once when the row count changed or pacing is off. With pacing, the first change
     * in a window refreshes and starts the pacer; later changes in that window only set
     * paceTriggered, so the pacer's message brings one more refresh. Example at 500 ms: changes at
     * 0, 100 and 300 ms give refreshes at 0 and 500.
     */
    public void notifyChange() {
        final int rowCount = getCount();
        if (rowCount != lastRowCount) {
            // dynamic update required immediately because row number changed
            if (Control.isDebugMode()) {
                log("rows num changed - notify without pace (" + lastRowCount + "->" + rowCount + ")", true);
            }
            runOnUiThread(refreshRunnable);
        } else if (paceInterval == 0) {
            // no pacing
            runOnUiThread(refreshRunnable);
        } else if (!pacingHandler.hasMessages(1)) {
            // we're running paced and there is no running pacer -> trigger dynamic update
            runOnUiThread(refreshRunnable);
            // Cleared before the pacer starts so only changes arriving during this window cause
            // the follow-up refresh.
            paceTriggered = false;
            pacingHandler.sendEmptyMessageDelayed(1, paceInterval);
            if (Control.isDebugMode()) {
                log("Table executed pacer started", true);
            }
        } else {
            // set paced flag to trigger refresh by the next pacer message
            paceTriggered = true;
            // Re-checks in case the pending message was delivered between the earlier check and
            // setting the flag; the flag would otherwise wait for a pacer that is no longer
            // scheduled.
            if (!pacingHandler.hasMessages(1)) {
                // the pacer message was handled meanwhile, so refresh directly
                runOnUiThread(refreshRunnable);
            }
        }
        // Recorded on every call, so only a count change between consecutive calls bypasses
        // pacing.
        lastRowCount = rowCount;
    }

    /**
     * All UI work goes through the host, which decides how the action reaches the UI thread.
     */
    public void runOnUiThread(final Runnable action) {
        contextProvider.runOnUiThread(action);
    }

    /**
     * Posted to the UI thread so the expander reads the visible rows there.
     */
    public void onRowDataChanged(final String id, final int value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                expandLogic.onDataChanged(getVisibleRows(), id, value);
            }
        });
    }

    /**
     * With no view port or an empty array this refreshes directly. Otherwise the check runs on the
     * UI thread and issues one notifyChange if any listed row lies in the view port.
     */
    public void notifyRowsChanged(final int[] rows) {
        if (viewPortStart == -1 || rows.length == 0) {
            notifyChange();
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                for (int row : rows) {
                    if (isInViewPortOf(BaseTableAdapter.this, row)) {
                        notifyChange();
                        break;
                    }
                }
            }
        });
    }

    /**
     * Same view-port rule as notifyRowsChanged for a single row index.
     */
    public void notifyViewPortChanged(final int row) {
        if (viewPortStart == -1) {
            notifyChange();
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                if (isInViewPortOf(BaseTableAdapter.this, row)) {
                    notifyChange();
                }
            }
        });
    }

    /**
     * The row's index is looked up on the UI thread; a row missing from the visible rows gives -1,
     * which lies outside any view port starting at 0 or later, so nothing is refreshed.
     */
    public void notifyRowChanged(final BaseColumnModel m) {
        if (!hasViewPort()) {
            notifyChange();
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                final int indexOf = getVisibleRows().indexOf(m);
                if (isInViewPortOf(BaseTableAdapter.this, indexOf)) {
                    notifyChange();
                }
            }
        });
    }

    /**
     * Redraws only the given row when it is visible in the list.
     */
    public void notifySingleRow(final BaseColumnModel row) {
        if (PerfFlags.enabled) {
            outerTimer.start();
        }
        // Without a list view there are no children to rebind, so it falls back to the view-port
        // check.
        if (listView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (PerfFlags.enabled) {
                        innerTimer.start();
                    }
                    final int indexOf = getVisibleRows().indexOf(row);
                    // Rows not in the visible list fall back to notifyRowChanged, which refreshes
                    // everything only when no view port is set.
                    if (indexOf >= 0) {
                        final int firstVisiblePosition = getListView(BaseTableAdapter.this).getFirstVisiblePosition();
                        if (indexOf >= firstVisiblePosition
                          && indexOf <= getListView(BaseTableAdapter.this).getLastVisiblePosition()) {
                            if (useSingleRowUpdate) {
                                // Child views are indexed from the first visible position, so the
                                // child offset is the row index minus getFirstVisiblePosition;
                                // passing that child to getView rebinds it in place.
                                View childAt = getListView(BaseTableAdapter.this).getChildAt(indexOf - firstVisiblePosition);
                                if (childAt != null) {
                                    // A STALE_ROW tag marks a child that no longer matches the
                                    // adapter, so the whole list is refreshed instead.
                                    if (childAt.getTag(TagIds.STALE_ROW) == null) {
                                        getView(indexOf, childAt, getListView(BaseTableAdapter.this));
                                    } else {
                                        LogUtils.logWarning("list-adapter not in sync, notifySingleRow ignored");
                                        notifyChange();
                                    }
                                }
                            } else {
                                notifyChange();
                            }
                        } else if (PerfFlags.enabled) {
                            skippedRowCount++;
                        }
                    } else {
                        notifyRowChanged(row);
                    }
                    if (PerfFlags.enabled) {
                        innerTimer.stop();
                    }
                }
            });
        } else {
            notifyRowChanged(row);
        }
        if (PerfFlags.enabled) {
            outerTimer.stop();
        }
    }

    /**
     * True by default, which makes updateRows always rebuild the sort cache and filter.
     */
    public boolean canFilter() {
        return true;
    }

    /**
     * Called when a nested child row is clicked; empty by default.
     */
    public void onRowClicked(BaseColumnModel m) {}

    /**
     * Index of the first visible row the filter accepts, or -1.
     */
    public int indexOfRow(RowFilter filter) {
        List<BaseColumnModel> rows = getVisibleRows();
        for (int i = 0; i < rows.size(); i++) {
            if (filter.accept(rows.get(i))) {
                return i;
            }
        }
        return -1;
    }


    public boolean isPositionInRange(int position) {
        return expandLogic.expand(position, getVisibleRows());
    }

    /**
     * Both ends are inclusive: setViewPort(10, 5) covers rows 10 through 15.
     */
    public final boolean isInViewPort(int row) {
        return row <= viewPortEnd && row >= viewPortStart;
    }

    /**
     * Stored in the static maps under layoutKey; with a null or empty key nothing is saved and an
     * error is logged.
     */
    public void saveSortOrder(String tableName, String columnId, Boolean ascending) {
        String key = layoutKey(tableName);
        if (StringUtils.isNullOrEmpty(key)) {
            LogUtils.logError("Failed to save sorting since layout is unknown.");
            return;
        }
        savedSortColumns.put(key, columnId);
        savedSortAscending.put(key, ascending);
    }

    /**
     * height is added to start, so the view port ends at start + height.
     */
    public void setViewPort(int start, int height) {
        viewPortStart = start;
        viewPortEnd = start + height;
        if (Control.isDebugMode()) {
            log("View port set:" + viewPortStart + "-" + viewPortEnd, false);
        }
    }


    /**
     * A key with nothing saved passes null for both values, so applySortOrder only updates the
     * sort state and leaves the row order alone.
     */
    public void restoreSortOrder(String tableName) {
        final String key = layoutKey(tableName);
        if (StringUtils.isNullOrEmpty(key)) {
            return;
        }

        final String columnId = (String) savedSortColumns.get(key);
        final Boolean ascending = (Boolean) savedSortAscending.get(key);
        applySortOrder(columnId, ascending);
    }

    /**
     * The sort state is updated with whatever getColumnById returns, but rows are re-sorted only
     * when an id is given; applyFilter runs afterwards so filteredRows follows the new order.
     */
    public void applySortOrder(String columnId, Boolean ascending) {
        final TableColumn column = tableModel.getColumnById(columnId);
        expandHelper.setSortState(column, ascending, false);
        if (columnId != null) {
            final List rows = getRows();
            sortedRows = expandHelper.sortRowsByState(rows);
            applyFilter();
        }
    }

    /**
     * Use this method in order to trigger content refresh.
     */
    public void forceRefresh() {
        // Rebuilds and persists first, then notifies, so the refresh sees the new sorted and
        // filtered rows.
        updateRows(true, true);
        notifyChange();
    }

    /**
     * Does not filter: call applyFilter or refreshFiltered afterwards, or getVisibleRows keeps
     * returning the previous filteredRows.
     */
    public void setRowFilter(Predicate pred) {
        rowFilter = pred;
    }

    /**
     * Filters the active rows, in sorted order when a cache exists, into a new list; with no
     * filter set, filteredRows is left untouched.
     */
    public void applyFilter() {
        if (rowFilter != null) {
            final List filtered = new ArrayList();
            final List rows = getActiveRows();
            for (Iterator it = rows.iterator(); it.hasNext();) {
                BaseColumnModel model = (BaseColumnModel) it.next();
                if (rowFilter.test(model)) {
                    filtered.add(model);
                }
            }
            filteredRows = filtered;
        }
    }

    /**
     * Until the next rebuildSortCache or applySortOrder, rows come unsorted from getRows.
     */
    public void clearCachedRows() {
        sortedRows = null;
    }

    public void rebuildSortCache() {
        final List rows = getRows();
        sortedRows = expandHelper.sortRows(rows); // pre-sort here
    }

    /**
     * A null renderer searches the host, which is how the header container is found; the shared
     * row background is reapplied on every lookup.
     */
    public final ViewGroup findRowContainer(View rowRenderer) {
        final View container = rowRenderer == null
          ? findHeaderView(ViewIds.ROW_CONTAINER)
          : rowRenderer.findViewById(ViewIds.ROW_CONTAINER);
        if (container != null) {
            container.setBackground(rowBackground);
        }
        return (ViewGroup) container;
    }

    /**
     * Posts the quiet refresh without pacing or view-port checks.
     */
    public void refreshViewPort() {
        BaseUIUtil.checkThread();
        runOnUiThread(viewPortRunnable);
    }

    /**
     * Returns in bool whether view port has been set.
     *
     * @return true if set, false otherwise.
     */
    public boolean hasViewPort() {
        return viewPortStart != -1;
    }

    /**
     * Refilters, then notifies through notifyChange, so the pacing rules still apply.
     */
    public void refreshFiltered() {
        applyFilter();
        notifyChange();
    }

    public void applyStyle(ExpanderData col) {
        expandLogic.applyUpdate(col, getVisibleRows(), contextProvider);
    }

    /**
     * Since canFilter defaults to true, rows are rebuilt even when sortAndFilter is false. The
     * layout is persisted only when rows were rebuilt and persistSavedState is set. Returns
     * whether the rebuild happened.
     */
    public boolean updateRows(boolean persistSavedState, boolean sortAndFilter) {
        final boolean needUpdateRows = canFilter() || sortAndFilter;
        if (needUpdateRows) {
            rebuildSortCache();
            applyFilter();
            if (persistSavedState) {
                getTableModel().persistLayout();
            }
        }
        return needUpdateRows;
    }

    // internal

    public class ChildRowsHolder extends RowHolder {
        /**
         * Holder for a row's nested child rows: one ChildRowHolder per nested model, each with its
         * own inflated view inside the CHILD_ROWS_LIST container.
         */
        public final View view;
        public final ViewGroup container;
        public final TableLayout model;
        public final List nestedRows = new ArrayList(); // list of ChildRowHolders

        public ChildRowsHolder(ViewGroup containerView, TableLayout model, int layoutResource) {
            // No row view for the base holder; this holder manages its own views.
            super(null);
            this.model = model;
            containerView.removeAllViews();
            // inflate with attachToRoot true returns the root, so view is containerView itself and
            // CHILD_ROWS_LIST is searched within it.
            this.view = getInflater(BaseTableAdapter.this).inflate(layoutResource, containerView, true);
            this.container = (ViewGroup)view.findViewById(ViewIds.CHILD_ROWS_LIST);
        }

        /**
         * Only locked rows show nested rows; for other rows the existing nested views stay as they
         * are. Views are rebuilt only when the model count differs from the holder count or the
         * child view count; otherwise the existing holders are rebound in place by index.
         */
        @Override public void bindRow(BaseColumnModel rowModel) {
            if (rowModel.isLocked()) {
                final List rows = rowModel.getNestedRows();
                final int rowsSize = rows.size();
                if (rowsSize != nestedRows.size()
                 || rowsSize != container.getChildCount()) {
                    rebuildNestedRows(rows);
                }
                for (int i = 0; i < rowsSize; i++) {
                    BaseColumnModel nestedRowModel = (BaseColumnModel) rows.get(i);
                    ChildRowHolder rowHolder = (ChildRowHolder) nestedRows.get(i);
                    rowHolder.bindNested(i, nestedRowModel);
                }
            }
        }

        /**
         * An empty list hides the whole nested area. Otherwise each model gets a view from its own
         * getRowResId layout, and the area is shown again.
         */
        public final void rebuildNestedRows(List models) {
            nestedRows.clear();
            container.removeAllViews();
            if (models.isEmpty()) {
                view.setVisibility(View.GONE);
                return;
            }
            for (Iterator iterator = models.iterator(); iterator.hasNext();) {
                BaseColumnModel model = (BaseColumnModel) iterator.next();
                int rowViewType = getRowResId(model);
                View nestedView = getInflater(BaseTableAdapter.this).inflate(rowViewType, container, false);
                container.addView(nestedView);
                ChildRowHolder holder = new ChildRowHolder(nestedView, model);
                nestedRows.add(holder);
            }
            view.setVisibility(View.VISIBLE);
        }

        public class ChildRowHolder extends RowHolder {
            /**
             * Cell holders that bindCells creates against the parent holder's table layout.
             */
            public final List nestedHolders = new ArrayList();
            public final int highlightColor;
            public final BaseColumnModel row;

            public ChildRowHolder(View rowView, BaseColumnModel row) {
                super(rowView);
                this.row = row;
                // Read once, because every click paints the same color.
                this.highlightColor = BaseUIUtil.getAttrColor(rowView, ColorIds.HIGHLIGHT_COLOR);

                bindCells(rowView, row, ChildRowsHolder.this.model, nestedHolders);

                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        view.setBackgroundColor(highlightColor);
                        // Reports the row this holder was built with, not the model most recently
                        // passed to bindNested.
                        childRows().adapter().onRowClicked(row);
                    }
                });
            }

            /**
             * Forwards the nested index and model to every cell holder.
             */
            @Override public void bindNested(int rowNum, BaseColumnModel rowModel) {
                for (Iterator i = nestedHolders.iterator(); i.hasNext();) {
                    RowHolder holder = (RowHolder) i.next();
                    holder.bindNested(rowNum, rowModel);
                }
            }

            @Override public void bindRow(BaseColumnModel model) {
                // nothing actually
            }

            private ChildRowsHolder childRows() {
                return ChildRowsHolder.this;
            }
        }

        private BaseTableAdapter adapter() {
            return BaseTableAdapter.this;
        }
    }

    /**
     * Snapshot of a TableLayout's id and version at creation. getView compares it, as holders[0],
     * against the current layout to detect stale rows, and applyRowLayout keeps one as the row
     * container's tag.
     */
    public static class LayoutVersionHolder extends RowHolder {
        public final String layoutId;
        public final int version;

        public LayoutVersionHolder(TableLayout theLayout) {
            super(null);
            this.layoutId = theLayout.getLayoutId();
            this.version = theLayout.getVersion();
        }

        public static String layoutIdOf(LayoutVersionHolder h) {
            return h.getLayoutId();
        }

        public static int versionOf(LayoutVersionHolder h) {
            return h.getVersion();
        }

        @Override
        public void bindRow(BaseColumnModel row) {
            // nothing here
        }

        public final String getLayoutId() {
            return this.layoutId;
        }

        public final int getVersion() {
            return this.version;
        }

        @Override
        public String toString() {
            return "LayoutVersionHolder{layoutId='" + this.layoutId + "', version=" + this.version + "}";
        }
    }

    /**
     * @param convertView convertView
     * @param parent parent
     * @return view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseColumnModel model = getItem(position);
        // Layout staleness and row-type mismatch are checked only for a recycled view; its holders
        // are read before any rebuild so the error log can show them.
        boolean layoutVerNotMatched = convertView != null && isLayoutStale(model, convertView);
        boolean rowTypeNotMatched = convertView != null && isRowTypeMismatch(model, convertView);
        ArrayList inHolders = convertView == null ? null : (ArrayList) convertView.getTag();

        try {
            View rowRenderer;
            ArrayList holders;
            if (convertView == null || layoutVerNotMatched || rowTypeNotMatched) {
                // A stale layout with the same row type reuses the view after clearing its cells
                // container; a type mismatch or a missing recycled view inflates a fresh row.
                if (layoutVerNotMatched && !rowTypeNotMatched) {
                    ViewGroup container = (ViewGroup) convertView.findViewById(ViewIds.CELLS_CONTAINER);
                    if (container != null) {
                        container.removeAllViews();
                    }
                    rowRenderer = convertView;
                } else {
                    rowRenderer = getInflater(this).inflate(getRowResId(model), parent, false);
                }
                holders = buildRowHolders(rowRenderer, model);
                // Holders live in the row view's tag, where isLayoutStale and the reuse path read
                // them.
                rowRenderer.setTag(holders);
                if (Control.isDebugMode()) {
                    log("Table row inflated", true);
                }
            } else {
                rowRenderer = convertView;
                holders = inHolders;
            }
            // This one value drives both toggles below, so ROW_SELECTION and ROW_DETAILS are never
            // shown together.
            final boolean selected = isRowVisible(model);

            View minView = rowRenderer.findViewById(ViewIds.ROW_SELECTION);
            if (minView != null) {
                minView.setVisibility(selected ? View.GONE : View.VISIBLE);
            }

            View maxView = rowRenderer.findViewById(ViewIds.ROW_DETAILS);
            if (maxView != null) {
                if (selected) {
                    maxView.setVisibility(View.VISIBLE);
                    onHeaderCreated(maxView);
                } else {
                    maxView.setVisibility(View.GONE);
                }
            }

            // The overlay follows the row's locked state only while an expander is present.
            if (RowExpander.isPresent(expandLogic)) {
                updateRowVisibility(model, rowRenderer);
            }

            bindHolders(rowRenderer, model, holders, position);
            return rowRenderer;
        } catch (NullPointerException err) {
            // Logs the row state and the recycled holders for diagnosis, then rethrows.
            LogUtils.logError("bz80887 error: position=" + position + "; row=" + model);
            LogUtils.logError(" layoutVerNotMatched=" + layoutVerNotMatched
              + "; rowTypeNotMatched=" + rowTypeNotMatched
              + "; convertView=" + convertView);
            if (convertView != null && inHolders != null) {
                LogUtils.logError(" inHolders=" + inHolders);
                LogUtils.logError(" rowLayout=" + getRowLayout(model));
                LogUtils.logError(" holders=" + (ArrayList) convertView.getTag());
            }
            throw err;
        }
    }

    /**
     * Stale when the holder list is missing or empty, the layout id differs ignoring case, or the
     * version differs. holders[0] must be a LayoutVersionHolder, as buildRowHolders ensures for
     * every non-empty list.
     */
    public final boolean isLayoutStale(BaseColumnModel model, View convertView) {
        ArrayList holders = (ArrayList) convertView.getTag(); // get holders first (holders[0] holds layout version)

        if (holders == null || holders.isEmpty()) {
            return true;
        }

        final LayoutVersionHolder layoutHolder = (LayoutVersionHolder) holders.get(0);
        final TableLayout rowLayout = getRowLayout(model);
        final String rowLayoutId = rowLayout.getLayoutId();
        if (!StringUtils.equalsIgnoreCase(rowLayoutId, LayoutVersionHolder.layoutIdOf(layoutHolder))) {
            log("layoutVerNotMatched: layout are different"
              + ": rowLayout=" + rowLayoutId
              + "; LayoutVersionHolder=" + layoutHolder, true);
            return true;
        }

        final int rowLayoutVersion = rowLayout.getVersion();
        if (rowLayoutVersion != LayoutVersionHolder.versionOf(layoutHolder)) {
            log("layoutVerNotMatched: same layout but different versions"
              + " rowLayout.version=" + rowLayoutVersion
              + "; LayoutVersionHolder=" + layoutHolder, true);
            return true;
        }

        return false;
    }

    /**
     * Shows ROW_OVERLAY_DETAILS for locked rows and hides it otherwise.
     */
    public void updateRowVisibility(BaseColumnModel rowModel, View rewRenderer) {
        final View overlayLayout = rewRenderer.findViewById(ViewIds.ROW_OVERLAY_DETAILS);
        if (overlayLayout != null) {
            overlayLayout.setVisibility(rowModel.isLocked() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Clears the sort of the first sortable column only, then refreshes the header once and stops.
     */
    public void collapseExpandedColumns() {
        final List cols = tableModel.getColumns();
        for (Iterator ci = cols.iterator(); ci.hasNext();) {
            final TableColumn c = (TableColumn) ci.next();
            if (c.isSortable()) {
                c.clearSort();
                refreshHeader();
                break;
            }
        }
    }

    public TableSortingModel getExpandHelper() {
        return expandHelper;
    }

    /**
     * Called from the constructor with the host activity.
     */
    public TableSortingModel createExpandHelper(Context context) {
        return new TableSortingModel(context, this);
    }

    public View createHeaderCell(TableColumn c) {
        final int headerLayoutRes = c.getHeaderLayoutRes();
        // Inflated without a parent; the header container supplies its layout params when it adds
        // the cell, and applyColumnWidth then reads them.
        View cell = getInflater(this).inflate(headerLayoutRes, null, false);
        final TextView header = (TextView) cell.findViewById(c.getTextViewId());
        if (header == null) {
            LogUtils.logError("no headerCell for column " + c.getColumnId() + " found");
        } else {
            expandHelper.applyColumn(header, c);
            ViewUtils.applyHeaderStyle(header);
        }
        return cell;
    }

    public TableLayout getTableModel() {
        return tableModel;
    }

    public void setRowsData(List rowsData) {
        // Acts only when an expander is present: the expander collapses its current row against
        // the given data, and the list refreshes directly, bypassing pacing.
        if (RowExpander.isPresent(expandLogic)) {
            expandLogic.collapseCurrent(rowsData);
            notifyDataSetChanged();
        }
    }

    public List getColumnRows() {
        return tableModel.getColumns();
    }

    /**
     * Example: layout key orders and table name open give orders_open; when the table name fails
     * isNotEmpty, the plain layout key is used. Null when there is no table model.
     */
    private String layoutKey(String tableName) {
        TableLayout tableModel = getTableModel();
        if (tableModel == null) {
            return null;
        }
        String layoutKey = tableModel.getLayoutName().getKey();
        return StringUtils.isNotEmpty(tableName)
          ? layoutKey + "_" + tableName : layoutKey;
    }
}
