package orderlist;

/**
 * The separator line of the live orders list: it stands for no order, and nothing opens when it is
 * tapped.
 */
public class SeparatorRow extends LiveOrderRow {

    @Override
    public boolean isHeader() {
        return true;
    }
}
