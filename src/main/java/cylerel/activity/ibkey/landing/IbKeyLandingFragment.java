/*
 * Builds the landing screen with up to three tappable panels: read-only, two-factor and migrate.
 * Impact builds inflate a layout whose panels initImpactButton fills with icon, tint, caption and
 * details, while other builds inflate a layout with fixed panels and only set the description and
 * migrate texts. The read-only panel appears only when the argument bundle from createBundle asks
 * for it, and each click goes to the listener the controller registers, if one is set.
 */
package cylerel.activity.ibkey.landing;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import control.ControlFlags;

import cylerel.activity.ibkey.IbKeyBaseFragment;
import cylerel.app.R;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.DarkThemeChecker;

import strings.ResourceStrings;

public class IbKeyLandingFragment extends IbKeyBaseFragment {
    /**
     * Argument key written by createBundle and read in onCreateViewGuarded; a missing key or
     * missing arguments counts as false.
     */
    private static final String BYPASS_2FACTOR_USE_RO = "bypass2FactorUseRo";
    /**
     * Set by setOnIbKeyLandingFragmentListener and null until then; each click handler checks it,
     * so clicks before that are ignored.
     */
    private IbKeyLandingListener m_listener;

    @Override
    public int getThemeOverlayId(Context context) {
        return DarkThemeChecker.isDarkTheme(context)
                ? R.style.ThemeOverlay_TWS_IbKey_Dark_Landing
                : R.style.ThemeOverlay_TWS_IbKey_Light_Landing;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View parent;

        View readOnlyPanel;
        View twoFactorPanel;
        // Starts null and stays null only on the Impact path when migration isn't allowed; the
        // later null check then skips attaching a click handler.
        View migratePanel = null;
        if (ControlFlags.isImpact()) {
            parent = inflater.inflate(R.layout.impact_ibkey_landing_fragment, container, false);
            TextView titleTextView = parent.findViewById(R.id.titleTextView);
            // The same placeholder token is passed as the format argument to the title,
            // description and migrate title strings.
            titleTextView.setText(ResourceStrings.format(R.string.IMPACT_IBKEY_LANDING_TITLE, "${keyApp}"));
            TextView descriptionTextViews = parent.findViewById(R.id.descriptionTextViews);
            descriptionTextViews.setText(ResourceStrings.format(R.string.IMPACT_IBKEY_LANDING_DESCRIPTION, "${keyApp}"));

            // Only the read-only icon gets a tint, taken from the theme's accent color; the other
            // panels pass null, which clears any image tint.
            readOnlyPanel = initImpactButton(
                    parent,
                    R.id.readOnlyPanel,
                    R.drawable.watchlist,
                    ColorStateList.valueOf(BaseUIUtil.resolveColor(parent, R.attr.colorAccent)),
                    R.string.ENTER_READ_ONLY,
                    R.string.IMPACT_IBKEY_LANDING_READ_ONLY_DESCRIPTION
            );

            twoFactorPanel = initImpactButton(
                    parent,
                    R.id.twoFactorPanel,
                    ControlFlags.useIbKeyIcon() ? R.drawable.ib_key_icon : R.drawable.ic_impact_ib_key,
                    null,
                    R.string.IBKEY_LANDING_TWO_FACTOR_TITLE,
                    R.string.IMPACT_IBKEY_LANDING_TWO_FACTOR_DESCRIPTION
            );

            if (ControlFlags.isIbKeyMigrateAllowed()) {
                migratePanel = initImpactButton(
                        parent,
                        R.id.migratePanel,
                        R.drawable.ic_ibkey_migrate,
                        null,
                        ResourceStrings.format(R.string.IBKEY_LANDING_MIGRATE_TITLE, "${keyApp}"),
                        ResourceStrings.get(R.string.IMPACT_IBKEY_LANDING_MIGRATE_DESCRIPTION)
                );
            } else {
                // Hides the panel without keeping a reference, so migratePanel remains null.
                BaseUIUtil.setVisible(parent.findViewById(R.id.migratePanel), false);
            }
        } else {
            parent = inflater.inflate(R.layout.ibkey_landing_fragment, container, false);

            TextView descriptionTextViews = parent.findViewById(R.id.descriptionTextViews);
            descriptionTextViews.setText(ResourceStrings.format(R.string.IBKEY_LANDING_DESCRIPTION, "${keyApp}"));

            readOnlyPanel = parent.findViewById(R.id.readOnlyPanel);
            twoFactorPanel = parent.findViewById(R.id.twoFactorPanel);

            // On this path the migrate panel is always looked up and gets a click handler; no
            // allow-flag check is made here.
            migratePanel = parent.findViewById(R.id.migratePanel);
            TextView migrateTitleTextView = migratePanel.findViewById(R.id.migrateTitleTextView);
            migrateTitleTextView.setText(ResourceStrings.format(R.string.IBKEY_LANDING_MIGRATE_TITLE, "${keyApp}"));
            TextView migrateDescriptionTextView = migratePanel.findViewById(R.id.migrateDescriptionTextView);
            migrateDescriptionTextView.setText(ResourceStrings.format(R.string.IBKEY_LANDING_MIGRATE_DESCRIPTION, "${keyApp}"));
        }

        // Example: createBundle(true) shows the read-only panel with a click handler, while
        // createBundle(false) or no arguments removes it from layout with GONE.
        if (getArguments() != null && getArguments().getBoolean(BYPASS_2FACTOR_USE_RO)) {
            readOnlyPanel.setOnClickListener(v -> {
                if (m_listener != null) {
                    m_listener.onReadOnlyClick();
                }
            });
        } else {
            readOnlyPanel.setVisibility(View.GONE);
        }

        twoFactorPanel.setOnClickListener(v -> {
            if (m_listener != null) {
                m_listener.onTwoFactorClick();
            }
        });

        if (migratePanel != null) {
            migratePanel.setOnClickListener(v -> {
                if (m_listener != null) {
                    m_listener.onMigrateClick();
                }
            });
        }

        return parent;
    }

    /**
     * Packs only the read-only flag; the controller passes whether the base client is ready.
     */
    public static Bundle createBundle(boolean bypass2FactorUseRo) {
        Bundle args = new Bundle();
        args.putBoolean(BYPASS_2FACTOR_USE_RO, bypass2FactorUseRo);
        return args;
    }

    public void setOnIbKeyLandingFragmentListener(IbKeyLandingListener listener) {
        m_listener = listener;
    }

    public interface IbKeyLandingListener {
        void onReadOnlyClick();

        void onTwoFactorClick();

        void onMigrateClick();
    }

    /**
     * Resolves the caption and details string resources, then delegates to the CharSequence
     * version.
     */
    public static View initImpactButton(View parent, int id, int iconResId, ColorStateList iconTintList, int captionResId, int detailsResId) {
        return initImpactButton(parent, id, iconResId, iconTintList, ResourceStrings.get(captionResId), ResourceStrings.get(detailsResId));
    }

    /**
     * Expects the panel to contain views with the icon, caption and details ids; returns the panel
     * so the caller can attach a click handler.
     */
    public static View initImpactButton(View parent, int id, int iconResId, ColorStateList iconTintList, CharSequence caption, CharSequence details) {
        View panel = parent.findViewById(id);
        ImageView iconImageView = panel.findViewById(R.id.iconImageView);
        iconImageView.setImageResource(iconResId);
        iconImageView.setImageTintList(iconTintList);
        TextView captionTextView = panel.findViewById(R.id.captionTextView);
        captionTextView.setText(caption);
        TextView detailsTextView = panel.findViewById(R.id.detailsTextView);
        detailsTextView.setText(details);
        return panel;
    }
}
