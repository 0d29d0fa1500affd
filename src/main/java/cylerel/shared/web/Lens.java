package cylerel.shared.web;

import cylerel.app.R;

import strings.ResourceStrings;

/**
 * The lenses (web apps that look at the portfolio one way) that have a settings page.
 */
public enum Lens {
    IMPACT("impact", R.string.IMPACT_LENS),
    FIN("fin", R.string.FIN_LENS_SHORT);

    private final String m_codeName;
    private final int m_titleId;

    Lens(String codeName, int titleId) {
        m_codeName = codeName;
        m_titleId = titleId;
    }

    public String codeName() {
        return m_codeName;
    }

    public String settingsTitle() {
        return ResourceStrings.getString(m_titleId);
    }

    /** The settings page, relative to the lens web app's landing page. */
    public String settingsRelativeURL() {
        return "settings/" + m_codeName;
    }

    /** The lens with the given code name, or null. */
    public static Lens byCodeName(String codeName) {
        for (Lens lens : values()) {
            if (lens.m_codeName.equals(codeName)) {
                return lens;
            }
        }
        return null;
    }
}
