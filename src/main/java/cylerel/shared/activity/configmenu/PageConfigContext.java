package cylerel.shared.activity.configmenu;

import android.view.View;

import strings.ResourceStrings;

/**
 * One entry of a screen's page configuration menu: an action, a check box or switch with its
 * current state, a separator, or a custom view bound by a ConfigViewBinder. The key names the
 * entry, so screens can find and reorder entries they added.
 */
public class PageConfigContext {

    public enum PageConfigType {
        /** Runs the action and closes the menu. */
        ACTION,
        /** Runs the action and leaves the menu open. */
        ACTION_DO_NOT_DISMISS,
        CHECK_BOX,
        SWITCH,
        SEPARATOR,
        /** A custom layout bound by a ConfigViewBinder. */
        CUSTOM_VIEW
    }

    /** Binds a custom entry's inflated view to the screen that offers it. */
    public interface ConfigViewBinder {
        void bindConfigView(View view, PageConfigProvider configurable);
    }

    private final String m_title;
    private final int m_titleRes;
    private final PageConfigType m_type;
    private final Runnable m_action;
    private Boolean m_checked;
    private final boolean m_enabled;
    private final String m_key;
    private final Integer m_iconRes;
    private final int m_layoutRes;
    private final ConfigViewBinder m_binder;
    private String m_description;

    private PageConfigContext(String title, int titleRes, PageConfigType type, Runnable action, Boolean checked,
                              boolean enabled, String key, Integer iconRes, int layoutRes, ConfigViewBinder binder) {
        m_title = title;
        m_titleRes = titleRes;
        m_type = type;
        m_action = action;
        m_checked = checked;
        m_enabled = enabled;
        m_key = key;
        m_iconRes = iconRes;
        m_layoutRes = layoutRes;
        m_binder = binder;
    }

    public PageConfigContext(String title, PageConfigType type, Runnable action, Boolean checked, String key) {
        this(title, 0, type, action, checked, true, key, null, 0, null);
    }

    public PageConfigContext(String title, PageConfigType type, Runnable action, Boolean checked, String key, Integer iconRes) {
        this(title, 0, type, action, checked, true, key, iconRes, 0, null);
    }

    public PageConfigContext(String title, PageConfigType type, Runnable action, Boolean checked, boolean enabled, String key) {
        this(title, 0, type, action, checked, enabled, key, null, 0, null);
    }

    public PageConfigContext(int titleRes, PageConfigType type, Runnable action, Boolean checked, String key, Integer iconRes) {
        this(null, titleRes, type, action, checked, true, key, iconRes, 0, null);
    }

    public PageConfigContext(PageConfigType type) {
        this(null, 0, type, null, null, true, null, null, 0, null);
    }

    public PageConfigContext(int layoutRes, ConfigViewBinder binder, String key) {
        this(null, 0, PageConfigType.CUSTOM_VIEW, null, null, true, key, null, layoutRes, binder);
    }

    public String getTitle() {
        if (m_title == null && m_titleRes != 0) {
            return ResourceStrings.getString(m_titleRes);
        }
        return m_title;
    }

    public PageConfigType getType() {
        return m_type;
    }

    public Runnable getAction() {
        return m_action;
    }

    public boolean isChecked() {
        return Boolean.TRUE.equals(m_checked);
    }

    public boolean isEnabled() {
        return m_enabled;
    }

    public String getKey() {
        return m_key;
    }

    public Integer getIconRes() {
        return m_iconRes;
    }

    public int getLayoutRes() {
        return m_layoutRes;
    }

    public ConfigViewBinder getBinder() {
        return m_binder;
    }

    public String getDescription() {
        return m_description;
    }

    public void setDescription(String description) {
        m_description = description;
    }

    private boolean m_useDefaultColor = true;
    private int m_textColorAttr;
    private int m_iconColorAttr;

    /** False: the entry is drawn in its own colors (setTextColorAttr / setIconColorAttr). */
    public void setUseDefaultColor(boolean useDefaultColor) {
        m_useDefaultColor = useDefaultColor;
    }

    public boolean isUseDefaultColor() {
        return m_useDefaultColor;
    }

    /** The theme attribute of the entry's text color; 0 for the default. */
    public void setTextColorAttr(int attr) {
        m_textColorAttr = attr;
    }

    public int getTextColorAttr() {
        return m_textColorAttr;
    }

    /** The theme attribute of the entry's icon tint; 0 for none. */
    public void setIconColorAttr(int attr) {
        m_iconColorAttr = attr;
    }

    public int getIconColorAttr() {
        return m_iconColorAttr;
    }

    /** Whether choosing the entry closes the menu. */
    public boolean dismissesMenu() {
        return m_type != PageConfigType.ACTION_DO_NOT_DISMISS && m_type != PageConfigType.SEPARATOR;
    }

    /** Runs the entry's action; a check box or switch flips its state first. */
    public void perform() {
        if (!m_enabled) {
            return;
        }
        if (m_type == PageConfigType.CHECK_BOX || m_type == PageConfigType.SWITCH) {
            m_checked = !isChecked();
        }
        if (m_action != null) {
            m_action.run();
        }
    }

    @Override
    public String toString() {
        return "PageConfigContext[" + m_key + ", " + m_type + "]";
    }
}
