package cylerel.activity.partitions;

import stubs.MissingScreenFragment;

/**
 * PartitionedPortfolioFragment: a screen of the app whose own code is not part of this project (see MissingScreenFragment).
 */
public class PartitionedPortfolioFragment extends MissingScreenFragment {
}
