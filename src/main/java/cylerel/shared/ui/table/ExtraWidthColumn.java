package cylerel.shared.ui.table;

/**
 * A column whose cells take a share of the width left over (their holders are ExtraWidthHolders).
 */
public interface ExtraWidthColumn {
}
