package cylerel.activity.navmenu;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.broker.AppServices;
import app.login.AccountSession;
import cylerel.activity.base.BaseActivity;
import cylerel.activity.navmenu.accountmenu.AccountSummaryItem;
import cylerel.app.R;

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

    private NavMenuItemsAdapter m_adapter;
    private NavMenuHandler m_handler;
    /** The account summary row's values changed: the rows are bound again, the list (its open sections) stays as it is. */
    private final NavMenuItemsSource.Listener m_summaryListener = () -> m_adapter.notifyDataSetChanged();

    public NavigationMenu(View view, Activity activity) {
        this.activity = activity;
        m_drawer = findDrawer(view);
        attachItems();
    }

    /**
     * Shows the menu's items (NavigationMenuItems) in the drawer's panel: a list run by a
     * NavMenuItemsAdapter, rebuilt when the items or the session change (the handler listens); a
     * picked entry opens its destination through the handler.
     */
    private void attachItems() {
        if (m_drawer == null || !(activity instanceof BaseActivity)) {
            return;
        }
        ViewGroup panel = m_drawer.findViewById(R.id.nav_menu_panel);
        if (panel == null) {
            return;
        }
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        m_adapter = new NavMenuItemsAdapter((BaseActivity<?>) activity, this);
        list.setAdapter(m_adapter);
        AccountSummaryItem.Companion.addListener(m_summaryListener);
        // the menu opens showing the current state (privacy mode may have been switched on another screen)
        m_drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                m_adapter.notifyDataSetChanged();
            }
        });
        panel.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        m_handler = new NavMenuHandler((AppCompatActivity) activity, true) {
            @Override
            public void refresh() {
                updateItems();
            }

            @Override
            public void onRemoved(String key) {
            }
        };
        m_adapter.setActionListener(new NavMenuItemsAdapter.NavMenuActionListener() {
            @Override
            public void onItemClick(Object item) {
                onMenuItemClick(item);
            }

            @Override
            public void onTwoFactorActionClick(MenuItemTwoFactorHolder.Action action) {
                closeMenu();
                action.perform(activity);
            }

            @Override
            public void onMetricsClick() {
                openActivity(AppServices.getRouter().accountActivity(), null);
            }

            @Override
            public void onOpenUrl(String url) {
                closeMenu();
                AccountSession.instance().openUrl(url, true);
            }
        });
        addItemListener(item -> {
            if (item instanceof NavMenuItemData) {
                m_handler.openDestination(((NavMenuItemData) item).navigationTarget());
            }
        });
        addUpdateListener(this::updateItems);
        updateItems();
    }

    /** The menu's rows for the current session. */
    private void updateItems() {
        if (m_adapter != null && !activity.isFinishing()) {
            m_adapter.setItems(NavigationMenuItems.Provider.items(activity));
        }
    }

    /** The menu's list (null when the screen has no drawer panel). */
    public NavMenuItemsAdapter adapter() {
        return m_adapter;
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

    public void addUpdateListener(UpdateListener l) {
        if (l != null && !m_updateListeners.contains(l)) {
            m_updateListeners.add(l);
        }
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

    /** The screen goes: the menu's listeners go with it. */
    public void release() {
        m_itemListeners.clear();
        m_updateListeners.clear();
        AccountSummaryItem.Companion.removeListener(m_summaryListener);
        if (m_handler != null) {
            m_handler.unregister();
            m_handler = null;
        }
        if (m_adapter != null) {
            m_adapter.clearItems();
        }
    }
}
