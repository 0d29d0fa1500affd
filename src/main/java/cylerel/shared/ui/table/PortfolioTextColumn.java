/*
 * Portfolio-grid text cell: formatValue stores the position's details as source text and the
 * subclass's computeValue result as display text, and a click shows both in a text popup on the
 * top activity. The fields are read when the click runs, so the popup reflects the most recent
 * bind.
 */
package cylerel.shared.ui.table;

import android.view.View;

import app.broker.AppServices;

import grid.PortfolioGrid;

import popup.TextPopup;

import portfolio.PortfolioPosition;

import util.StringUtils;

public abstract class PortfolioTextColumn extends PortfolioGrid.Cell {
	public String m_displayText; // display text
	public String m_sourceText; // raw text

    public PortfolioTextColumn(View parentView, int viewId, int numLines) {
        super(parentView, viewId, numLines);
    }

	@Override
	public Runnable createClickAction() {
		return new Runnable() {
			@Override
			public void run() {
				TextPopup.show(AppServices.getTopActivity(),
						m_sourceText, m_displayText);
			}

		};
	}

	@Override
	public boolean isSortable() {
		return true;
	}

	@Override
	public String formatValue(PortfolioPosition position) {
		// Unlike NbboTextColumn there is no type check, so a null position throws
		// NullPointerException here.
		m_sourceText = position.getDetails();
		// StringUtils.notNull is applied to the computed value, and that text is both stored for
		// the popup and returned.
		return m_displayText = StringUtils.notNull(computeValue(position));
	}

	public abstract String computeValue(PortfolioPosition position);
}
