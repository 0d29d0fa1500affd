package cylerel.activity.navmenu;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The navigation menu of a screen: a drawer sliding in from the start side of the screen's
 * DrawerLayout. The menu's content (the items) is put into its panel by whoever builds it; a
 * picked item is handed to the item listeners and the drawer closes.
 */
public class NavigationMenu implements cylerel.activity.base.ContentRefresher {

    /** Hears the items picked in the menu. */
    public interface ItemListener {
        void onMenuItemClick(Object item);
    }

    /** Hears that the menu's items have to be rebuilt (login state, accounts, settings changed). */
    public interface UpdateListener {
        void onMenuItemsUpdate();
    }

    public final Activity activity;
    public final DrawerLayout m_drawer;
    public final List<ItemListener> m_itemListeners = new CopyOnWriteArrayList<>();
    public final List<UpdateListener> m_updateListeners = new CopyOnWriteArrayList<>();

    public NavigationMenu(View view, Activity activity) {
        this.activity = activity;
        m_drawer = findDrawer(view);
    }

    public static DrawerLayout findDrawer(View view) {
        if (view instanceof DrawerLayout) {
            return (DrawerLayout) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                DrawerLayout d = findDrawer(group.getChildAt(i));
                if (d != null) {
                    return d;
                }
            }
        }
        return null;
    }

    public DrawerLayout drawerLayout() {
        return m_drawer;
    }

    public DrawerLayout getDrawer() {
        return m_drawer;
    }

    public boolean isMenuOpen() {
        return m_drawer != null && m_drawer.isDrawerOpen(Gravity.START);
    }

    public void showNavMenu() {
        if (m_drawer != null) {
            m_drawer.openDrawer(Gravity.START);
        }
    }

    public void closeMenu() {
        if (m_drawer != null) {
            m_drawer.closeDrawer(Gravity.START);
        }
    }

    public void toggleMenu() {
        if (isMenuOpen()) {
            closeMenu();
        } else {
            showNavMenu();
        }
    }

    public void addItemListener(ItemListener l) {
        if (l != null && !m_itemListeners.contains(l)) {
            m_itemListeners.add(l);
        }
    }

    public void removeItemListener(ItemListener l) {
        m_itemListeners.remove(l);
    }

    public void addUpdateListener(UpdateListener l) {
        if (l != null && !m_updateListeners.contains(l)) {
            m_updateListeners.add(l);
        }
    }

    public void removeUpdateListener(UpdateListener l) {
        m_updateListeners.remove(l);
    }

    /** An item was picked: the menu closes and the listeners act on it. */
    public void onMenuItemClick(Object item) {
        closeMenu();
        for (ItemListener l : m_itemListeners) {
            l.onMenuItemClick(item);
        }
    }

    /** Opens a screen from the menu: the intent if given, else the class. */
    public void openActivity(Class<?> activityClass, Intent intent) {
        closeMenu();
        Intent i = intent != null ? intent : (activityClass != null ? new Intent(activity, activityClass) : null);
        if (i != null) {
            activity.startActivity(i);
        }
    }

    /** Refreshing the menu rebuilds its items. */
    @Override
    public void refresh() {
        updateMenuItems();
    }

    /** The items have to be rebuilt. */
    public void updateMenuItems() {
        for (UpdateListener l : m_updateListeners) {
            l.onMenuItemsUpdate();
        }
    }
}
