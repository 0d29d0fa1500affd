package resources;

import cylerel.app.R;

/**
 * Each constant holds the generated id used as a view tag key.
 */
public abstract class TagIds {
    public static final int STALE_ROW = R.id.STALE_ROW;
    public static final int alraFenRowIndex = R.id.alraFenRowIndex;
}
