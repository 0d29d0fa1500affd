/*
 * Abstract value cell for NBBO text. formatValue stores the NBBO details as source text and the
 * subclass's computeValue result as display text, and the click action shows both in a text popup
 * on the top activity. Both fields are shared between formatValue and the click Runnable, so a
 * click shows whatever the most recent bind wrote.
 */
package cylerel.shared.ui.table;

import android.view.View;

import app.broker.AppServices;

import control.ContractInfo;
import control.Record;

import popup.TextPopup;

import util.StringUtils;

public abstract class NbboTextColumn extends ValueCell {
    public String m_displayText; // display text
    public String m_sourceText; // raw text

    public NbboTextColumn(View convertView, int valueId, int nLines) {
        super(convertView, valueId, nLines);
    }

    @Override
    public String formatValue(ContractInfo ci) {
        // For a non-Record input m_sourceText is cleared, so the popup shows no details from
        // another row.
        if (ci instanceof Record) {
            m_sourceText = ((Record) ci).getNbboDetails();
        } else {
            m_sourceText = null;
        }
        // StringUtils.notNull is applied to the computed value before it is stored and returned,
        // and the same text becomes the popup's display text.
        m_displayText = StringUtils.notNull(computeValue(ci));
        return m_displayText;
    }

    @Override
    public boolean isSortable() {
        return true;
    }

    public abstract String computeValue(ContractInfo ci);

    @Override
    public Runnable createClickAction() {
        // The Runnable reads both fields when it runs rather than when it is created, so it picks
        // up later binds.
        return new Runnable() {
            @Override
            public void run() {
                TextPopup.show(AppServices.getTopActivity(), m_sourceText, m_displayText);
            }
        };
    }
}
