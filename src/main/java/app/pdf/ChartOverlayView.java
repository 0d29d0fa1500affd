/*
 * Draws price labels as speech-bubble shapes over a PdfChartView. The drawing goes into an
 * offscreen bitmap, which then becomes the view's background. updateBackground sizes the bitmap
 * and calls drawLabels. drawLabels turns the label's chart coordinates into overlay coordinates
 * using the window positions of both views. It then draws a primary bubble above the chart's top
 * edge and a secondary bubble left of its left edge. The chart view has to be set, and report
 * ready, before any bubble appears; the anchor view is optional and only controls highlighting.
 */
package app.pdf;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import cylerel.activity.pdf.PdfChartView;
import cylerel.app.R;

public class ChartOverlayView extends View  {

    /**
     * The fill colour is used for every bubble body, the stroke colour for the outline, and the
     * highlight colour replaces the stroke when the primary bubble overlaps the anchor view.
     */
    public static final int FILL_COLOR = PdfChartView.rgb(166, 0, 0);
    public static final int STROKE_COLOR = PdfChartView.rgb(238, 0, 0);
    public static final int HIGHLIGHT_COLOR = PdfChartView.rgb(255, 242, 0);

    /**
     * One Paint is shared by the background, the bubbles and the text. drawPath leaves its style
     * at FILL and its colour at the outline colour, so the text drawn after each bubble takes that
     * colour.
     */
    public final Paint paint = new Paint();

    public int backgroundColor;
    /**
     * Replaced by a new bitmap on every updateBackground call that finds a non-zero size.
     */
    public Bitmap buffer;
    public PdfChartView chartView;
    public View anchorView;
    /**
     * The three location arrays are allocated once and refilled by getLocationInWindow on each
     * draw.
     */
    public int[] chartLocation = new int[2];
    public int[] ownLocation = new int[2];
    public int[] anchorLocation = new int[2];

    /**
     * These defaults only hold until initView replaces them with fractions of the text size.
     */
    public float arrowSize = 8;
    public float padding = 7;

    public ChartOverlayView(Context context) {
        super(context);
        initView();
    }

    public void setChartView(PdfChartView chartView) {
        this.chartView = chartView;
    }

    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
    }

    public final void drawLabels(Canvas canvas)
    {
        // The background colour is painted over the whole canvas before any early return, so it is
        // drawn even when no label is.
        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

        if (chartView == null || !chartView.isChartReady())
            return;

        // The anchor's window position is refreshed only when an anchor exists, and the highlight
        // test below checks for one too.
        if (anchorView != null)
            anchorView.getLocationInWindow(anchorLocation);

        chartView.getLocationInWindow(chartLocation);

        getLocationInWindow(ownLocation);

        // Chart location offset in the overlay coords.
        int xOffset = chartLocation[0] - ownLocation[0];
        int yOffset = chartLocation[1] - ownLocation[1];

        PriceLabel label = chartView.getPriceLabel();
        if (label == null)
            return;

        // Chart coords
        final Rect rect = label.getBounds();
        // The primary bubble points at the horizontal centre of the label bounds; the secondary
        // bubble points at the top edge.
        final int x = (rect.right + rect.left) / 2;
        final int y = rect.top;

        // A negative coordinate means neither bubble is drawn.
        if (x < 0 || y < 0)
            return;

        // The chart's plot left and top, in overlay coordinates. The primary tip sits one pixel
        // above borderY and the secondary tip one pixel left of borderX.
        final int borderX = xOffset + chartView.getChartLeft();
        final int borderY = yOffset + chartView.getChartTop();

        // Label coords in the overlay
        final int sx = xOffset + x;
        final int sy = yOffset + y;

        final float textSize = paint.getTextSize();
        // Bubble height is the text size plus one padding; width is the text width plus three
        // paddings.
        final float bh = textSize + padding;

        final String primaryText = label.getPrimaryText();
        final float textWidth = paint.measureText(primaryText);
        final float bw = textWidth + 3 * padding;

        // Write primary label

        boolean highlight = false;
        if (anchorView != null) {
            final int anchorLeft = anchorLocation[0];
            final int anchorRight = anchorLeft + anchorView.getWidth();
            // Highlights when the bubble's span overlaps the anchor's window x range. Example: sx
            // 100 and bw 40 give 80..120; against an anchor at 110..200, 120 > 110 and 80 < 200,
            // so it highlights.
            highlight = ((int)(sx + bw / 2) > anchorLeft) && ((int)(sx - bw / 2) < anchorRight);
        }

        // The bubble is drawn before its text so the text stays on top.
        drawBubbleRight(canvas, sx, borderY - 1, arrowSize, padding, bw, bh, highlight);

        // The text is centred on sx, with its baseline one padding above the bubble's bottom edge.
        canvas.drawText(primaryText,
                sx - textWidth / 2,
                borderY - arrowSize - 1 - padding,
                paint);

        // Write secondary label

        final String secondaryText = label.getSecondaryText();
        final float secondaryTextWidth = paint.measureText(secondaryText);
        final float sbw = 3 * padding + secondaryTextWidth;

        // If the bubble would start left of x = 1, the tip is moved so its left edge lands at 2.
        // Example: sbw 60, arrow 4, borderX 30 give 29 - 4 - 60 = -35, so the tip moves to 66.
        float sxOffset = borderX - 1;

        // Not enough room left of the chart: place the bubble at a fixed position instead
        if (sxOffset - arrowSize - sbw < 1)
            sxOffset = sbw + 1 + arrowSize + 1;

        drawBubbleLeft(canvas, sxOffset, sy, arrowSize, padding, sbw, bh);

        // The text ends 5 px before the arrow base, and its baseline sits half a bubble below sy
        // minus one padding.
        canvas.drawText(secondaryText,
                sxOffset - arrowSize - 5 - secondaryTextWidth,
                sy + bh / 2 - padding,
                paint);
    }

    /**
     * Fills, then strokes, the same path. The style goes back to FILL at the end so the drawText
     * that follows renders solid glyphs, but the colour stays at the stroke or highlight colour.
     */
    public void drawPath(Canvas canvas, Path path, boolean hightlight)
    {
        paint.setColor(FILL_COLOR);
        paint.setStyle(Paint.Style.FILL);

        canvas.drawPath(path, paint);

        paint.setColor(hightlight ? HIGHLIGHT_COLOR : STROKE_COLOR);
        paint.setStyle(Paint.Style.STROKE);

        canvas.drawPath(path, paint);

        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Builds a rounded box to the left of the tip at (x, y), vertically centred on y, with a
     * triangular arrow of half-height arrowSize pointing right at the tip. Each corner is a
     * quarter arc of an oval 2 × padding wide, so the corner radius equals padding.
     */
    public void drawBubbleLeft(Canvas canvas,
                        float x, float y,
                        float arrowSize,
                        float padding,
                        float bw, float bh)
    {
        final float mx0 = x;
        final float my0 = y;
        final float left = x - arrowSize - bw;
        final float top = y - bh / 2;
        final float bottom = y + bh / 2;
        final float right = x - arrowSize;
        final float radius = padding * 2;

        final Path path = new Path();
        path.moveTo(mx0, my0);
        path.lineTo(right, my0 - arrowSize);
        path.lineTo(right, top + padding);
        path.arcTo(new RectF(right - radius, top, right, top + radius), 0, -90);
        path.lineTo(left + padding, top);
        path.arcTo(new RectF(left, top, left + radius, top + radius), -90, -90);
        path.lineTo(left, bottom - padding);
        path.arcTo(new RectF(left, bottom - radius, left + radius, bottom), -180, -90);
        path.lineTo(right - padding, bottom);
        path.arcTo(new RectF(right - radius, bottom - radius, right, bottom), -270, -90);
        path.lineTo(right, my0 + arrowSize);
        path.lineTo(mx0, my0);

        drawPath(canvas, path, false);
    }

    /**
     * Builds a rounded box centred on x whose bottom edge is arrowSize above the tip at (x, y). A
     * downward arrow 2 × arrowSize wide at its base ends at the tip. The outline goes round from
     * the tip through the bottom-right, top-right, top-left and bottom-left corners and back to
     * the tip.
     */
    public void drawBubbleRight(Canvas canvas,
                         float x, float y,
                         float arrowSize,
                         float padding,
                         float bw, float bh,
                         boolean hightlight)
    {
        final float mx0 = x;
        final float my0 = y;
        final float left = x - bw / 2;
        final float top = y - arrowSize - bh;
        final float sy = y - arrowSize;
        final float right = x + bw / 2;
        final float radius = padding * 2;

        final Path path = new Path();
        path.moveTo(mx0, my0);
        path.lineTo(mx0 + arrowSize, my0 - arrowSize);
        path.arcTo(new RectF(right - radius, my0 - arrowSize - radius, right, my0 - arrowSize), -270, -90);
        path.lineTo(right, top + padding);
        path.arcTo(new RectF(right - radius, top, right, top + radius), 0, -90);
        path.lineTo(left + padding, top);
        path.arcTo(new RectF(left, top, left + radius, top + radius), -90, -90);
        path.lineTo(left, sy - padding);
        path.arcTo(new RectF(left, sy - radius, left + radius, sy), -180, -90);
        path.lineTo(mx0 - arrowSize, my0 - arrowSize);
        path.lineTo(mx0, my0);

        drawPath(canvas, path, hightlight);
    }

    /**
     * Arrow size and padding scale with the text size resource. For example, 24 px text gives
     * arrow 8, padding 6 and bubble height 30.
     */
    public final void initView() {
        final Resources res = getResources();

        backgroundColor = getResources().getColor(android.R.color.transparent);

        paint.setAntiAlias(true);
        paint.setStrokeWidth(1.5f);
        final int textSize = res.getDimensionPixelSize(R.dimen.pdf_btn_font_reduced_size);
        paint.setTextSize(textSize);

        arrowSize = (float) textSize / 3;
        padding = (float) textSize / 4;

        setFocusable(false);
        setId(R.id.pdf_chart_overlay);
    }

    public void updateBackground()
    {
        final int width = getWidth();
        final int height = getHeight();

        // Bitmap.createBitmap throws for zero or negative sizes, so before layout the background
        // is cleared instead.
        if (width <= 0 || height <= 0) {
            setBackgroundDrawable(null);
            return;
        }

        buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(buffer);

        drawLabels(canvas);

        // The labels show through this background drawable; the view draws nothing else itself.
        setBackgroundDrawable(new BitmapDrawable(getResources(), buffer));
    }
}
