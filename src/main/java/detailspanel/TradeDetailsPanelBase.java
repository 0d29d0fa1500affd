package detailspanel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.contract.SecType;

import control.Record;

import cylerel.app.R;
import cylerel.shared.ui.CheckableImageView;
import cylerel.shared.util.BaseUIUtil;

/**
 * The top panel of a trade's details screen: the company logo, the contract's title (primary and,
 * for a forex pair, secondary line), the trade's side and the privacy toggle. Its views are looked
 * up in the container; a missing one is left out. Subclasses decide what a record update shows
 * (applyRecord).
 */
public abstract class TradeDetailsPanelBase {
    protected final Activity activity;
    protected final ViewGroup contentGroup;
    protected final ViewGroup container;
    protected final SecType secType;
    protected final ImageView logoView;
    protected final TextView primaryTitle;
    protected final TextView secondaryTitle;
    protected final TextView primarySideView;
    protected final TextView secondarySideView;
    private final CheckableImageView m_privacyToggle;
    private boolean m_closing;

    public TradeDetailsPanelBase(Activity activity, ViewGroup contentGroup, ViewGroup container, SecType secType) {
        this.activity = activity;
        this.contentGroup = contentGroup;
        this.container = container;
        this.secType = secType;
        logoView = find(R.id.company_logo);
        primaryTitle = find(R.id.title);
        secondaryTitle = find(R.id.subtitle);
        primarySideView = find(R.id.trade_primary_side);
        secondarySideView = find(R.id.trade_secondary_side);
        m_privacyToggle = find(R.id.trade_privacy_toggle);
    }

    @SuppressWarnings("unchecked")
    private <V extends View> V find(int id) {
        View v = container != null ? container.findViewById(id) : null;
        return (V) v;
    }

    /** What a record update shows in the panel. */
    public abstract void applyRecord(Record rec);

    /** A record update: the title falls back to the symbol while the panel shows none; then applyRecord. */
    public void updateFromRecord(Record rec, String symbol) {
        if (m_closing || rec == null) {
            return;
        }
        if (primaryTitle != null && primaryTitle.getText().length() == 0 && symbol != null) {
            primaryTitle.setText(BaseUIUtil.formatSymbol(symbol));
        }
        applyRecord(rec);
    }

    /** A forex pair: the symbol on the first line, the description and exchange on the second. */
    public void showFxDescription(String symbol, String description, String exchange) {
        if (primaryTitle != null) {
            primaryTitle.setText(BaseUIUtil.formatSymbol(symbol));
        }
        if (secondaryTitle != null) {
            StringBuilder sb = new StringBuilder(description != null ? description : "");
            if (exchange != null && !exchange.isEmpty()) {
                sb.append(sb.length() > 0 ? " " : "").append(exchange);
            }
            secondaryTitle.setText(sb);
            secondaryTitle.setVisibility(sb.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    public void setLogo(Bitmap logo) {
        if (logoView != null && logo != null) {
            logoView.setImageBitmap(logo);
            logoView.setVisibility(View.VISIBLE);
        }
    }

    /** The panel's privacy toggles (masking the account values); none when the layout has no toggle. */
    public List<CheckableImageView> getPrivacyToggles() {
        List<CheckableImageView> toggles = new ArrayList<>();
        if (m_privacyToggle != null) {
            toggles.add(m_privacyToggle);
        }
        return toggles;
    }

    /** The screen is being left: record updates arriving meanwhile are no longer shown. */
    public void onBack() {
        m_closing = true;
    }

    /** The screen pauses: its privacy toggles stop reacting until the screen sets them up again (setupPrivacyMode). */
    public void onPause() {
        for (CheckableImageView toggle : getPrivacyToggles()) {
            toggle.setOnClickListener(null);
        }
    }
}
