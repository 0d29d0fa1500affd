/*
 * Shows a tree as a flat list. m_items holds the visible nodes in display order, and while a node
 * is expanded its children sit directly after it. Selection in the parent adapter doubles as
 * expansion: onSelectionChanged inserts children after newly selected positions and removes the
 * shown descendants of deselected ones. It works from the bottom up, so earlier positions stay
 * valid. setItems builds the flat list from the top-level nodes and an ascending list of expanded
 * positions, then selects those positions with updatingItems set, so the callback does not expand
 * them a second time.
 */
package cylerel.shared.ui;

import com.google.android.gms.common.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class ExpandableAdapter extends BindingAdapter
{

    public interface TreeNode {
        int getChildCount();
        List getChildren();
    }

    public static abstract class ListTreeNode implements TreeNode {
        public final List m_children;

        public ListTreeNode()
        {
            this( null );
        }

        public ListTreeNode( List children )
        {
            m_children = children;
        }

        @Override
        public int getChildCount()
        {
            return m_children == null ? 0 : m_children.size();
        }

        @Override
        public List getChildren()
        {
            return m_children;
        }
    }

    /**
     * Starts as an immutable empty list; setItems replaces it with an ArrayList, which the addAll
     * and subList clear calls need.
     */
    public List m_items = Collections.emptyList();
    public boolean updatingItems;
    
    public ExpandableAdapter() {
        super( 0, Integer.MAX_VALUE );
    }

    public ExpandableAdapter(boolean incrementalChangesSupported) {
        super( 0, Integer.MAX_VALUE, incrementalChangesSupported);
    }

    @Override
    public int getItemCount()
    {
        return m_items.size();
    }

    @Override
    public int getItemPosition( final Object item )
    {
        return indexOfNode( ( TreeNode ) item );
    }

    @Override
    public void onSelectionChanged( int[] toExpand, int[] toCollapse )
    {
        if (updatingItems) {
            return;
        }
        // Each index starts at its array's last element; after sorting ascending, the loop walks
        // from the highest position down.
        int i = toExpand != null ? toExpand.length - 1 : -1;
        int j = toCollapse != null ? toCollapse.length - 1 : -1;

        if (toExpand != null) {
            Arrays.sort(toExpand);
        }

        if (toCollapse != null) {
            Arrays.sort(toCollapse);
        }
        // traverse from bottom up
        while (i >= 0 && j >= 0) {
            int e = toExpand[i];
            int c = toCollapse[j];
            // The higher position is handled first, so inserting or removing rows there never
            // shifts the lower positions still waiting. Example: expand [2] and collapse [5]
            // collapses row 5 first, then expands row 2.
            if (e > c) {
                i--;
                expandNode(e);
            } else {
                j--;
                collapseChildren(c, getSelectedPositions());
            }
        }
        // At most one array has entries left here, and they are handled in the same bottom-up
        // order.
        expandAll(toExpand, i);
        collapseAll(toCollapse, j);
    }

    public final void expandAll(int[] toExpand, int i)
    {
        while (i >= 0) {
            expandNode(toExpand[i--]);
        }
    }

    public final void expandNode(int position) {
        TreeNode node = getItem( position );
        List children = node.getChildren();
        // A leaf, or a null child list, inserts nothing.
        if (CollectionUtils.isEmpty(children)) {
            return;
        }
        // Only direct children are inserted; grandchildren show only when their own positions are
        // expanded.
        m_items.addAll( position + 1, children );
        notifyItemRangeInserted( position + 1, children.size() );
    }

    public final void collapseAll(int[] toCollapse, int i)
    {
        while (i >= 0) {
            collapseChildren(toCollapse[i--], getSelectedPositions());
        }
    }

    public final void collapseChildren( int position, int[] selectedPositions )
    {
        // count starts as the number of direct children. index is the first selected position
        // after this row, found by binary search, so getSelectedPositions must be ascending.
        int count = getItem( position ).getChildCount();
        if (selectedPositions != null) {
            int index = Arrays.binarySearch(selectedPositions, position + 1);
            if (index < 0) {
                index = ~index;
            }

            count = countVisibleDescendants(position, count, index, selectedPositions);
        }
        if (count >= 0) {
            m_items.subList(position + 1, position + 1 + count).clear();
            notifyItemRangeRemoved(position + 1, count);
        }
    }

    /**
     * Returns how many rows after position belong to its shown subtree, given its direct child
     * count and the sorted selected positions from visibleSelectionsStartIndex on. Example: row 0
     * has 3 children and selected is [2], where row 2 has 2 children. toCurrentSelectedCount=2,
     * descendantCount=2, afterSelected=4, and the 1 remaining child adds 1, for a total of 5 (rows
     * 1 to 5).
     */
    public final int countVisibleDescendants( int position, int childToRemoveCount, int visibleSelectionsStartIndex, int[] visibleSelectedPositions )
    {

        if (childToRemoveCount > 0 && visibleSelectionsStartIndex < visibleSelectedPositions.length) {
            int firstSelectedIndex = visibleSelectedPositions[ visibleSelectionsStartIndex ];

            int toCurrentSelectedCount = firstSelectedIndex - position;
            // A selected row beyond the remaining direct children belongs to a later sibling's
            // subtree, so the plain child count is returned.
            if (toCurrentSelectedCount <= childToRemoveCount) {
                TreeNode selected = getItem(firstSelectedIndex);
                // adding childCount of current selected item
                int subChildCount = selected.getChildCount();
                int descendantCount = countVisibleDescendants(firstSelectedIndex, subChildCount, visibleSelectionsStartIndex + 1, visibleSelectedPositions);
                int afterSelected = firstSelectedIndex + descendantCount;

                int nextSibling = Arrays.binarySearch(visibleSelectedPositions, visibleSelectionsStartIndex + 1, visibleSelectedPositions.length, afterSelected + 1);
                if (nextSibling < 0) {
                    nextSibling = ~nextSibling;
                }
                return toCurrentSelectedCount + descendantCount + countVisibleDescendants(afterSelected, childToRemoveCount - toCurrentSelectedCount, nextSibling, visibleSelectedPositions);
            }

        }
        return childToRemoveCount;
    }


    @Override
    public TreeNode getItem( int position )
    {
        return ( TreeNode ) m_items.get( position );
    }

    public int indexOfNode( TreeNode node )
    {
        // indexOf uses equals, so with duplicates the first match wins; it returns -1 when the
        // node is absent.
        return m_items.indexOf( node );
    }

    public void removeNodeAt( int index )
    {
        if (isSelected( index )) {
            toggleSelection( index );
        }

        m_items.remove( index );
        notifyItemRemoved( index );
    }

    public void setItems( List predefinedExpanded, int... childPositions )
    {
        if (childPositions == null || childPositions.length <= 0) {
            // Copying into a new ArrayList keeps later inserts and removals out of the caller's
            // list.
            m_items = new ArrayList<>(predefinedExpanded);
        } else {
            m_items = new ArrayList<>();
            // -1 acts as the parent index just above row 0; childPositions must be ascending flat
            // positions.
            flattenNodes(-1, predefinedExpanded, 0, childPositions, m_items);
        }

        notifyDataSetChanged();
        // While updatingItems is set, onSelectionChanged returns at once, so marking the already
        // flattened positions as selected inserts nothing.
        updatingItems = true;
        toggleSelection( childPositions );
        updatingItems = false;
    }

    public void setItemsArray( TreeNode[] items, int... childPositions )
    {
        // Arrays.asList is fixed-size, but setItems copies it before any change.
        setItems( Arrays.asList( items ), childPositions);
    }

    /**
     * Appends nodes to flatNodes, splicing in the children of each expanded position from
     * firstChildPositionIndex on; startParentIndex is the flat index just before the first of
     * nodes. Example: top nodes A,B,C with positions [1] and B having children x,y gives
     * A,B,x,y,C.
     */
    public final void flattenNodes( int startParentIndex, List nodes, int firstChildPositionIndex, int[] childPositions, List flatNodes )
    {
        int nodeCount = nodes != null? nodes.size() : 0;
        if (nodeCount <= 0) {
            return;
        }

        if (firstChildPositionIndex >= childPositions.length) {
            flatNodes.addAll(nodes);
            return;
        }

        int firstExpandedIndex = childPositions[firstChildPositionIndex] ;
        int toFirstChildCount = firstExpandedIndex - startParentIndex;
        // The next expanded position lies past these siblings, so all of them are added
        // unexpanded.
        if (toFirstChildCount > nodeCount) {
            flatNodes.addAll(nodes);
            return;
        }
        flatNodes.addAll(nodes.subList(0, toFirstChildCount));
        // getItem reads m_items, so this lookup only finds the node just appended when flatNodes
        // is m_items, as setItems passes.
        TreeNode firstChild = getItem( firstExpandedIndex );
        flattenNodes(firstExpandedIndex, firstChild.getChildren(), firstChildPositionIndex + 1, childPositions, flatNodes);

        // Skips the expanded positions already used inside the subtree, finding the first one at
        // or after the next free flat index.
        int nextChildIndex = Arrays.binarySearch(childPositions, firstChildPositionIndex + 1, childPositions.length, flatNodes.size());
        if (nextChildIndex < 0) {
            nextChildIndex = ~nextChildIndex;
        }
        flattenNodes(flatNodes.size() - 1, nodes.subList(toFirstChildCount, nodes.size()), nextChildIndex, childPositions, flatNodes);

    }
}
