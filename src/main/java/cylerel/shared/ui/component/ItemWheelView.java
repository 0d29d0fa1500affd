/*
 * Concrete wheel that shows plain text rows, marks the row matching selectedItem with a highlight
 * and accessibility text, and sends row clicks to one shared listener. It plugs into WheelView's
 * template methods. loadResources runs from the superclass constructor to set sizes and resource
 * ids, createItemHolder and addItemView supply and wire the rows, and drawHighlight paints during
 * onDraw. Callers change the selection through setSelectedItem, and the highlight follows on the
 * next draw.
 */
package cylerel.shared.ui.component;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import resources.ColorIds2;
import resources.DimenResIds;
import resources.LayoutIds;
import res.StringIds;

import strings.ResourceStrings;

import theme.ThemeColors;

public class ItemWheelView extends WheelView {

    public int getHighlightRes() {
        return ColorIds2.itemWheelHighlight;
    }

    /**
     * Shared click listener, set on every row's root view in addItemView.
     */
    public final View.OnClickListener clickListener;
    public String selectedItem;

    /**
     * Read from a dimension resource once, when the class loads. loadResources can apply it even
     * while the superclass constructor runs, because static fields are already set by then.
     */
    public static final int defaultTextSize;

    static {
        defaultTextSize = (int) ResourceStrings.getDimension(DimenResIds.itemWheelTextSize);
    }

    public ItemWheelView(ViewGroup container, View.OnClickListener onItemClickListener, String initialItem) {
        super(container.getContext());
        clickListener = onItemClickListener;
        selectedItem = initialItem;
    }

    public void setSelectedItem(String selection) {
        selectedItem = selection;
    }

    public void addItemView(ItemViewHolder itemHolder) {
        super.addItemView(itemHolder);
        itemHolder.getView().setOnClickListener(clickListener);
    }

    /**
     * Row i shows adapter index current - i + offset. With 7 rows this offset is 5, so the top row
     * shows current + 5 and the bottom row shows current - 1.
     */
    public int getCenterOffset() {
        return getItemViewCount() - 2;
    }

    public ItemViewHolder createItemHolder(LayoutInflater inflater) {
        // Inflated without a parent, so each row's text view is also its holder's root.
        TextView itemText = (TextView)inflater.inflate(LayoutIds.wheelItem, null, false);
        return new ItemViewHolder(itemText);
    }

    public TextPaint createItemPaint(int textSize){
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(ThemeColors.textColor);
        return paint;
    }

    public void drawHighlight(Canvas canvas) {
        int highlightItemTop = 0;
        TextView highlightedItem = null;
        // Every row's content description is refreshed on each draw to say whether its text equals
        // selectedItem; a null selectedItem matches no row.
        for (TextView itemView : (List<TextView>) getItemViews()) {
            if (itemView.getText().equals(selectedItem)) {
                itemView.setContentDescription(itemView.getText() +
                        " " + ResourceStrings.getString(StringIds.selected));
                highlightedItem = itemView;
            } else {
                itemView.setContentDescription(itemView.getText() + " " +
                        ResourceStrings.getString(StringIds.notSelected));
            }
        }
        if (highlightedItem != null) {
            int[] location = new int[2];
            highlightedItem.getLocationOnScreen(location);
            highlightItemTop = highlightedItem.getTop();
            Drawable highlightDrawable = getHighlightDrawable();
            // The highlight spans the full view width and the matched row's extent from top to
            // bottom. onDraw runs before the children draw, so the highlight sits behind the text.
            highlightDrawable.setBounds(0, highlightItemTop, getWidth(), highlightItemTop +
                                                  highlightedItem.getHeight()
            );
            highlightDrawable.draw(canvas);
        }
    }

    public void drawForeground(Canvas canvas) {

    }

    public void loadResources(Resources res) {
        super.loadResources(res);
        setTextSize(defaultTextSize);
        // Integer.MAX_VALUE tells ensurePaints not to set a background resource.
        setBackgroundRes(Integer.MAX_VALUE);
        setBackgroundDrawableRes(getHighlightRes());
        setPaddingEnd((int) ResourceStrings.getDimension(DimenResIds.itemWheelPaddingEnd));
    }
}
