/*
 * Lays out and draws a row of chart labels followed by a settings icon, and maps touches back to
 * them. drawLabels computes one rect per label in labelRects, places the gear icon after the last
 * label, widens the touch areas and reports the row's bottom and right edges to the ChartLabels
 * data. getLabelAt hit-tests the same rects and gear bounds, so it finds labels only after a
 * drawLabels call. A measureOnly pass computes the same layout without drawing. The spacing values
 * and the icon are static and loaded once from resources.
 */
package cylerel.shared.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import chartdata.ChartLabels;

import java.util.ArrayList;
import java.util.List;

import resources.ColorIds2;
import resources.DimenResIds;

import strings.ResourceStrings;

import util.StringUtils;

public class LabelPainter {

    /**
     * The gap on each side between a label's outer rect and its text. Example: textPadding 4 and
     * labelSpacing 6 give 10.
     */
    public static final int labelOffset;
    public static int labelSpacing;
    public static int textPadding;
    public final ChartLabels chartData;
    public final Paint textPaint;
    public final int padding = (int) ResourceStrings.getDimension(DimenResIds.label_padding);

    /**
     * One rect per label, reused across calls. After layout the rects are grown vertically into
     * touch areas.
     */
    public ArrayList labelRects;
    public Rect labelBounds;
    public Rect gearBounds;
    /**
     * A single drawable shared by all painters; drawLabels sets its bounds before each draw.
     */
    public static final Drawable gearIcon;


    static {
        gearIcon = ResourceStrings.getDrawable(ColorIds2.gear_icon);
        textPadding = ResourceStrings.getDimensionPixelSize(DimenResIds.label_text_padding);
        labelSpacing = ResourceStrings.getDimensionPixelSize(DimenResIds.label_spacing);
        labelOffset = textPadding + labelSpacing;
    }

    public LabelPainter(ChartLabels chartData) {
        this.chartData = chartData;
        this.textPaint = new Paint();
        this.labelBounds = new Rect();
        this.gearBounds = new Rect();
        BarGraphPainter.initTextPaint(textPaint, padding);
    }

    /**
     * Lays out the labels and the settings icon; nothing is drawn when \p measureOnly is set.
     */
    public void drawLabels(Canvas canvas, ChartBitmapInfo lookAndFeel, int labelLeft, int labelTop, boolean measureOnly) {
        // -1 selects a default top of half the font spacing.
        if (labelTop == -1) {
            labelTop = (int) (textPaint.getFontSpacing() / 2.0f);
        }

        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);


        String initialText = ChartConfigMapper.toDisplayText(chartData.getSelectedLabel());
        List labels = chartData.getLabels();
        // without a label list a single label is drawn
        int labelsCount = labels == null || labels.isEmpty() ? 1 : labels.size();

        if (labelRects == null) {
            labelRects = new ArrayList(labelsCount);
        }

        // keep one rect per label
        if (labelRects.size() != labelsCount) {
            labelRects.clear();
            for (int i = 0; i < labelsCount; i++) {
                labelRects.add(new Rect());
            }
        }

        int fontSpacing = (int) textPaint.getFontSpacing();
        int fontDescent = textPaint.getFontMetricsInt().descent;

        if (labels != null && !labels.isEmpty()) {
            for (int i = 0; i < labelsCount; i++) {
                String labelText = ChartConfigMapper.toDisplayText((String) labels.get(i));
                Rect rect = (Rect) labelRects.get(i);
                drawLabel(canvas, lookAndFeel, rect, labelLeft, labelTop, labelText, initialText, measureOnly, fontSpacing, fontDescent);
                // Labels are placed side by side: each next left edge is the previous left plus
                // that rect's width. Text that is empty leaves its rect unchanged but still
                // advances by that rect's width.
                labelLeft += rect.width();
            }

            int halfSpacing = labelSpacing / 2;
            Rect labelRect = (Rect) labelRects.get(0);
            // The gear is a square as tall as the first label, top-aligned with it, and placed
            // labelSpacing after the last label. Example: label top 5 and height 40, last right
            // 300, spacing 6 give a gear at x 306..346, y 5..45.
            int gearSize = labelRect.height();
            int gearTop = labelRect.top;
            int gearLeft = labelLeft + labelSpacing;
            int gearBottom = gearTop + gearSize;

            gearBounds.set(gearLeft, gearTop, gearLeft + gearSize, gearBottom);

            if (!measureOnly) {
                gearIcon.setBounds(gearBounds);
                gearIcon.draw(canvas);
            }

            // A negative inset grows the bounds by halfSpacing + labelSpacing on every side, which
            // enlarges the gear's touch area. With spacing 6 that is 9 per side, so 306..346
            // becomes 297..355, a height of 58.
            gearBounds.inset(-halfSpacing - labelSpacing, -halfSpacing - labelSpacing);

            // The labels are grown up and down by half the extra gear height so their touch areas
            // match it; (58 − 40) / 2 = 9.
            int expandHeight = (gearBounds.height() - gearSize) / 2;
            for (int i = 0; i < labelsCount; i++) {
                ((Rect) labelRects.get(i)).inset(0, -expandHeight);
            }

            // The bottom edge comes from the drawn icon and the right edge from the enlarged gear
            // bounds; the +1 turns each into an exclusive edge.
            chartData.setBottom(gearBottom + 1);
            chartData.setRight(gearBounds.right + 1);
        } else {
            Rect labelRect = (Rect) labelRects.get(0);
            drawLabel(canvas, lookAndFeel, labelRect, labelLeft, labelTop, initialText, null, measureOnly, fontSpacing, fontDescent);
            // Without labels, the reported bottom leaves out the label's lower labelOffset margin.
            chartData.setBottom(labelRect.bottom - labelOffset + 1);
            chartData.setRight(labelRect.right + 1);
        }
    }

    /**
     * Sets bounds to the text width plus labelOffset on each side, and to the line spacing plus
     * labelOffset above and below. Example: width 50, offset 10 and line space 20 give 70×40. For
     * empty text it returns null and leaves bounds untouched.
     */
    public final Rect drawLabel(Canvas canvas, ChartBitmapInfo lookAndFeel, Rect bounds, int left, int top, String labelText, String optionName, boolean measureOnly, int lineSpace, int fontDescent) {

        if (!StringUtils.isNotEmpty(labelText)) {
            return null;
        }

        int width = (int) measureTextWidth(labelText);
        bounds.set(left, top, left + width + labelOffset * 2, top + lineSpace + labelOffset * 2);

        if (measureOnly) {
            return bounds;
        }

        // A selected label is inverted, with its rect filled in the text color and its text drawn
        // in the background color. With transparent labels, only the selected label gets a filled
        // rect.
        boolean selected = StringUtils.areEqual(labelText, optionName);
        if (!lookAndFeel.hasTransparentLabels() || selected) {
            labelBounds.set(bounds);
            // The fill is inset by labelSpacing so neighbouring labels show a gap between them.
            labelBounds.inset(labelSpacing, labelSpacing);

            textPaint.setColor(selected ? lookAndFeel.getLabelTextColor() : lookAndFeel.getLabelBackgroundColor());
            canvas.drawRect(labelBounds, textPaint);
        }

        textPaint.setColor(selected ? lookAndFeel.getLabelBackgroundColor() : lookAndFeel.getLabelTextColor());
        // The baseline sits at the bottom of the line space minus the descent, so descenders stay
        // inside the padded rect.
        canvas.drawText(labelText, left + labelOffset, top + labelOffset + lineSpace - fontDescent, textPaint);
        return bounds;
    }

    public final float measureTextWidth(String text) {
        return textPaint.measureText(text);
    }

    /**
     * Finds the label under the touch point.
     *
     * @param event motion event
     * @return text on the label, "GEAR" for the settings icon, or null
     */
    public String getLabelAt(MotionEvent event, PointF translatedEventXY) {
        // Raw event coordinates are checked first; translatedEventXY, when given, must fall in the
        // same rect too. The first rect that holds the raw point ends the label search, even if
        // the translated point misses or that index has no label, and the gear is then checked.
        int eventX = (int) event.getX();
        int eventY = (int) event.getY();

        if (labelRects == null) {
            return null;
        }

        for (int index = 0, count = labelRects.size(); index < count; index++) {
            Rect rect = (Rect) labelRects.get(index);
            boolean contains = rect.contains(eventX, eventY);

            if (!contains) {
                continue;
            }

            if (translatedEventXY == null || rect.contains((int) translatedEventXY.x, (int) translatedEventXY.y)) {
                List labels = chartData.getLabels();
                if (labels != null && index < labels.size()) {
                    return (String) labels.get(index);
                }
            }
            break;
        }

        boolean contains = gearBounds.contains(eventX, eventY);

        if (contains && translatedEventXY != null) {
            contains = gearBounds.contains((int) translatedEventXY.x, (int) translatedEventXY.y);
        }

        if (contains) {
            return "GEAR";
        }

        return null;
    }

}
