package cylerel.shared.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;

import cylerel.shared.ui.table.AdjustableTextView;

/**
 * The app's toolbar: a navigation button (back, menu or close) at the start and a title view.
 * Screens set the navigation type, the title and, for coloured screens (buy/sell, close all), the
 * background and the tint of icons and title.
 */
public class TwsToolbar extends Toolbar {

    /**
     * Icon of the navigation button; NONE hides it.
     */
    public enum NavDefaultDrawable {
        BACK(androidx.appcompat.R.drawable.abc_ic_ab_back_material),
        /** The drawer toggle: three bars (DrawerArrowDrawable), told apart from a page menu's dots. */
        MENU(0),
        CLOSE(androidx.appcompat.R.drawable.abc_ic_clear_material),
        NONE(0);

        private final int m_drawableId;

        NavDefaultDrawable(int drawableId) {
            m_drawableId = drawableId;
        }

        public int drawableId() {
            return m_drawableId;
        }
    }

    private final ImageView m_navigationView;
    private final AdjustableTextView m_titleView;
    /** A screen's own title (a layout child with id toolbar_title_container) replaces the built-in title text. */
    private View m_titleContainer;
    private NavDefaultDrawable m_navigationType = NavDefaultDrawable.BACK;
    private boolean m_colored;
    private boolean m_lightContent;

    public TwsToolbar(Context context) {
        this(context, null);
    }

    public TwsToolbar(Context context, AttributeSet attrs) {
        this(context, attrs, androidx.appcompat.R.attr.toolbarStyle);
    }

    public TwsToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setContentInsetsRelative(0, 0);
        m_navigationView = new AppCompatImageView(context);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        m_navigationView.setPadding(pad, pad, pad, pad);
        addView(m_navigationView, new Toolbar.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START | Gravity.CENTER_VERTICAL));
        m_titleView = new AdjustableTextView(context);
        m_titleView.setSingleLine(true);
        m_titleView.setTextSize(20);
        addView(m_titleView, new Toolbar.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL));
        setNavigationType(m_navigationType);
    }

    /**
     * Navigation type of a screen at the root of the app's navigation: the menu.
     */
    public static NavDefaultDrawable rootNavigationType() {
        return NavDefaultDrawable.MENU;
    }

    public static NavDefaultDrawable rootNavDrawable() {
        return rootNavigationType();
    }

    public static NavDefaultDrawable getMenuDrawable() {
        return rootNavigationType();
    }

    public static NavDefaultDrawable defaultNavigationType() {
        return rootNavigationType();
    }

    public View getNavigationView() {
        return m_navigationView;
    }

    public View getTitleView() {
        return m_titleContainer != null ? m_titleContainer : m_titleView;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        m_titleContainer = findViewById(cylerel.app.R.id.toolbar_title_container);
        if (m_titleContainer != null) {
            m_titleView.setVisibility(View.GONE);
        }
    }

    public NavDefaultDrawable navigationType() {
        return m_navigationType;
    }

    public void setNavigationType(NavDefaultDrawable type) {
        m_navigationType = type == null ? NavDefaultDrawable.NONE : type;
        if (m_navigationType == NavDefaultDrawable.NONE) {
            m_navigationView.setImageDrawable(null);
            m_navigationView.setVisibility(View.GONE);
        } else if (m_navigationType == NavDefaultDrawable.MENU) {
            m_navigationView.setImageDrawable(new DrawerArrowDrawable(getContext()));
            m_navigationView.setVisibility(View.VISIBLE);
        } else {
            m_navigationView.setImageResource(m_navigationType.drawableId());
            m_navigationView.setVisibility(View.VISIBLE);
        }
    }

    public void setTitleText(CharSequence title) {
        m_titleView.setText(title);
    }

    /**
     * How far from the start the title may move: the end of the navigation button.
     */
    public int maxStartOffset() {
        return m_navigationView.getVisibility() == View.VISIBLE ? m_navigationView.getRight() : getPaddingStart();
    }

    /**
     * A coloured toolbar has a background set by the screen (buy blue, sell red).
     */
    public void setColored(boolean colored) {
        m_colored = colored;
    }

    public boolean isColored() {
        return m_colored;
    }

    /**
     * Tints the navigation icon and the title text.
     */
    public void setIconTintColors(int color) {
        m_navigationView.setImageTintList(ColorStateList.valueOf(color));
        m_titleView.setTextColor(color);
    }

    /**
     * Light content (white icon and title) for dark backgrounds.
     */
    public void setLightContent(boolean light) {
        m_lightContent = light;
        if (light) {
            setIconTintColors(Color.WHITE);
        } else {
            m_navigationView.setImageTintList(null);
        }
    }

    public boolean isLightContent() {
        return m_lightContent;
    }
}
