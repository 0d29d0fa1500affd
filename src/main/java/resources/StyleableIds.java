/*
 * Attribute array and indexes for reading SolidAndDottedLineView attributes. Pass the array to
 * obtainStyledAttributes, then read each value from the returned TypedArray at an index constant,
 * which is a position in that array, not an attribute id.
 */
package resources;

import cylerel.app.R;

/**
 * The generated attribute arrays and indexes of the declare-styleable of that name.
 */
public abstract class StyleableIds {
    public static final int[] SolidAndDottedLineView = R.styleable.SolidAndDottedLineView;
    public static final int SolidAndDottedLineView_dottedColor = R.styleable.SolidAndDottedLineView_dottedColor;
    public static final int SolidAndDottedLineView_dottedDiameter = R.styleable.SolidAndDottedLineView_dottedDiameter;
    public static final int SolidAndDottedLineView_ratio = R.styleable.SolidAndDottedLineView_ratio;
    public static final int SolidAndDottedLineView_solidColor = R.styleable.SolidAndDottedLineView_solidColor;
    public static final int SolidAndDottedLineView_solidWidth = R.styleable.SolidAndDottedLineView_solidWidth;
}
