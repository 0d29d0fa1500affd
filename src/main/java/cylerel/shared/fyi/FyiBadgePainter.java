/*
 * Draws a small rounded badge holding a short text, such as a count, onto a Canvas, and measures
 * how big it will be. The constructor sets up one shared bold anti-aliased Paint and measures
 * digitHeight once; every later size comes from digitHeight rather than the text's own height.
 * measureBadge and drawBadge both reuse the same Paint and textBounds objects, so calls must not
 * overlap across threads. drawBadge reads the text set through setText and draws nothing when it
 * is empty.
 */
package cylerel.shared.fyi;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import util.StringUtils;
import resources.DimenResIds;
import strings.ResourceStrings;

public class FyiBadgePainter {
	public final float textSize;
	public final float digitHeight;
	
	public String text; 
	
	public Paint paint;
	public Rect textBounds = new Rect();

	public boolean highlighted;
	
	public FyiBadgePainter(float textSize) {
		this.textSize = textSize;

		paint = new Paint();
		paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		paint.setAntiAlias(true);

		// measureDigitHeight writes into textBounds, so textBounds must already exist, which the
		// field initializer guarantees.
		digitHeight = measureDigitHeight();
	}

	public void setHighlighted(boolean isHighlighted) {
		highlighted = isHighlighted;
	}
	
	public boolean isHighlighted() {
		return highlighted;
	}
	
	public final float measureDigitHeight() {
		paint.setTextSize(textSize);

		// Measuring all ten digits gives one height that does not change with the badge's text, so
		// badges showing different numbers are the same height.
		String numbers = "1234567890";
		paint.getTextBounds(numbers, 0, numbers.length(), textBounds);

		return textBounds.height();
	}

	public void measureBadge(Rect bounds, String text) {
		paint.setTextSize(textSize);

		paint.getTextBounds(text, 0, text.length(), textBounds);

		float width = textBounds.width();
		// Height is 1.4 digit heights, and width is the text width plus half a digit height, never
		// less than the height. For example, with digitHeight 10 and "5" measuring 6 wide, the
		// width is 11, which is raised to 14.
		float height = digitHeight * 1.4f;
		width += digitHeight * 0.5f;

		if (width < height) {
			width = height;
		}

		// The extra 3 pixels are added only to the reported width; drawBadge does not add them.
		bounds.set(0, 0, (int) Math.ceil(width) + 3, (int) Math.ceil(height));
	}

	public void drawBadge(Canvas canvas, int height, float left, float top, int color) {
		String text = StringUtils.hasText(this.text) ? this.text : null;

		if (StringUtils.hasText(text)) {
			paint.setTextSize(textSize);

			float fontHeight = paint.descent() - paint.ascent();
			float sideIndent = fontHeight * 0.044f;

			paint.getTextBounds(text, 0, text.length(), textBounds);

			float textWidth = textBounds.width();
			float badgeWidth = textWidth + digitHeight * 0.5f;
			float badgeHeight = digitHeight * 1.4f;
			
			if (badgeWidth < badgeHeight) {
				badgeWidth = badgeHeight;
			}
			else {
				paint.setTextSize(textSize);
			}

			// These offsets are used only for the rounded-rectangle branch. They centre the font's
			// ascent-to-descent box inside the caller's height and centre the text across
			// badgeWidth, less a small side indent.
			float textYOffset = (height - fontHeight) / 2 - paint.ascent();
			float textXOffset = (badgeWidth - textWidth) / 2 - sideIndent;

			if (text.startsWith("1") && !isHighlighted()) {
				// a leading "1" is visually narrower, so shift it slightly left
				textXOffset -= fontHeight * 0.037;
			}

			float radius = ResourceStrings.getDimension(DimenResIds.BADGE_CORNER_RADIUS);

			paint.setColor(color);
			paint.setStyle(Paint.Style.FILL);

			// One or two characters are drawn as a circle whose diameter is the smaller badge
			// side; ofs is then zero or positive because badgeWidth was raised to at least
			// badgeHeight. With badgeHeight 14 and badgeWidth 14, the circle has radius 7 and its
			// centre is at left+7, top+7.
			if (text.length() < 3) {
				float circleSize = Math.min(badgeWidth, badgeHeight);
				float ofs = (badgeWidth - badgeHeight) / 2;
				float cx = left + circleSize / 2 + ofs;
				float cy = top + circleSize / 2;

				canvas.drawCircle(cx, cy, circleSize / 2, paint);
				// Subtracting half of ascent plus descent puts the glyphs' middle on cy, so the
				// text is centred in the circle.
				float textY = cy - (paint.ascent() + paint.descent()) / 2;

				paint.setTextAlign(Paint.Align.CENTER);
				paint.setColor(Color.WHITE);

				canvas.drawText(text, cx, textY, paint);
			}
			else {
				canvas.drawRoundRect(new RectF(left, top, left + badgeWidth, top + badgeHeight), radius, radius, paint);

				paint.setColor(Color.WHITE);
				paint.setTextAlign(Paint.Align.LEFT);

				canvas.drawText(text, left + textXOffset, top + textYOffset, paint);
			}
		}
	}

	public void setText(String text) {
		this.text = text;
	}
}
