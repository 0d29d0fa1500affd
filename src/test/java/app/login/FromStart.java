package app.login;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import cylerel.activity.image.StartupActivity;
import cylerel.activity.login.LoginActivity;
import cylerel.activity.main.RootContainerActivity;
import cylerel.activity.navmenu.NavMenuBlankActivity;
import cylerel.activity.navmenu.NavMenuItemData;
import cylerel.activity.navmenu.NavigationMenuItems;
import cylerel.app.R;
import cylerel.shared.persistent.PersistentConfig;
import resources.ViewIds;
import stubs.broker.StubBrokerServer;

/**
 * The job tests' way in: the stand-in broker server, the app's start screen, its login screen with demo/demo123
 * typed and Log in pressed, then the main screen; and from a screen to the next one the app starts.
 * Waits are probes on the main looper with generous limits (slow machines), never fixed sleeps.
 */
public final class FromStart {

    /** How long any one step may take. */
    public static final long LIMIT_MS = 60000;

    private FromStart() {}

    public interface Probe<T> {
        /** The value looked for, or null/false while not there yet. */
        T get() throws Exception;
    }

    /**
     * Starts the stand-in server on a free port and points the app at it (plain TCP); its data are its data file's
     * lines and the more lines given (e.g. an order the server holds at start).
     */
    public static StubBrokerServer server(String... moreData) throws Exception {
        java.nio.file.Path data = StubBrokerServer.defaultData();
        if (moreData.length > 0) {
            List<String> lines = new ArrayList<>(java.nio.file.Files.readAllLines(data));
            lines.addAll(java.util.Arrays.asList(moreData));
            data = java.nio.file.Files.createTempFile("data", ".txt");
            java.nio.file.Files.write(data, lines);
        }
        StubBrokerServer server;
        try {
            server = StubBrokerServer.start(0, data);
        } finally {
            // the server reads its data at start
            if (moreData.length > 0) {
                java.nio.file.Files.delete(data);
            }
        }
        System.setProperty("cylerel.server", "127.0.0.1:" + server.port());
        RuntimeEnvironment.getApplication();
        PersistentConfig.instance.setUseSsl(false);
        PersistentConfig.instance.putBoolean("FORCE_SHOW_SSL", true);
        return server;
    }

    /**
     * The device had the app before: an earlier build, whose user never closed the menu's deprecation banner (that
     * build had none), so the next start is an upgrade, not a new user's (TwsPlatform.computeUpgradeState).
     */
    public static void earlierInstall() {
        PersistentConfig.instance.setBuildId("an earlier build");
        PersistentConfig.instance.setNavMenuDeprecationBannerDismissed(false);
    }

    /** The screens close (finished and destroyed, so they release their subscriptions), the user logs out, the server stops. */
    public static void stop(StubBrokerServer server) throws Exception {
        for (int k = STACK.size() - 1; k >= 0; k--) {
            ActivityController<? extends Activity> screen = STACK.get(k);
            screen.get().finish();
            if (k == STACK.size() - 1) {
                screen.pause().stop();
            }
            screen.destroy();
        }
        STACK.clear();
        AccountSession.getInstance().logout();
        server.close();
        System.clearProperty("cylerel.server");
        ServerSession.settleAfterLogout();
    }

    /** Start screen -> login screen -> demo/demo123 -> Log in -> the main screen, built and shown. */
    public static NavMenuBlankActivity mainScreen() throws Exception {
        return mainScreen("demo", "demo123");
    }

    /** The same as a user of the server's data (stubs/server/data.txt). */
    public static NavMenuBlankActivity mainScreen(String user, String password) throws Exception {
        Activity login = loginScreen();
        AccountSession session = AccountSession.getInstance();
        ((EditText) login.findViewById(ViewIds.username)).setText(user);
        ((EditText) login.findViewById(ViewIds.password)).setText(password);
        login.findViewById(ViewIds.loginButton).performClick();
        Intent main = waitFor("the main screen started after login (login error: " + session.loginError() + ")",
                () -> nextStarted(login, NavMenuBlankActivity.class));
        STACK.clear();
        NavMenuBlankActivity screen = show(NavMenuBlankActivity.class, main);
        waitFor("logged in", session::canOpenDestination);
        return screen;
    }

    /** Start screen -> the login screen it opens, built, shown and idle (no login under way). */
    public static LoginActivity loginScreen() throws Exception {
        return loginScreenShown().get();
    }

    /** As loginScreen, with its controller: a test that opens a screen over it pauses it and brings it back, as Android does. */
    public static ActivityController<LoginActivity> loginScreenShown() throws Exception {
        Activity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        Intent loginIntent = waitFor("the login screen started", () -> nextStarted(startup, LoginActivity.class));
        ActivityController<LoginActivity> login = LOGIN = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup();
        AccountSession session = AccountSession.getInstance();
        // a login the screen started on its own (the demo auto-login) ends before the user's
        LoginSubscription sub = session.getLoginSubscription();
        waitFor("the login screen idle", () -> sub.isInLoginScreen() && !session.isLoggingIn()
                && (session.loginError() == null || sub.currentState() == sub.invalidLoginState));
        return login;
    }

    /** The last login screen loginScreen built. */
    private static ActivityController<LoginActivity> LOGIN;

    /** The login screen under the main screen is paused and stopped, as Android leaves it (mainScreen leaves it resumed). */
    public static void stopLoginScreen() {
        LOGIN.pause().stop();
    }

    /** Opens a root page (its fragment class) as the user does: taps its navigation menu row; the main container shows it. */
    /**
     * Logs in (mainScreen) and opens Orders and trades on its tab page (0 orders, 1 trades), as the user taps that
     * tab: the page opens on the tab last picked, a stored setting an earlier test may have left.
     */
    public static RootContainerActivity ordersAndTrades(int tab) throws Exception {
        return ordersAndTrades(mainScreen(), tab);
    }

    /** The same from a screen with the navigation menu (e.g. another user's main screen). */
    public static RootContainerActivity ordersAndTrades(Activity from, int tab) throws Exception {
        RootContainerActivity screen = openPage(from, app.broker.AppServices.getRouter().valreDexFragment());
        androidx.viewpager2.widget.ViewPager2 pager = waitFor("the orders and trades pages", () -> screen.findViewById(R.id.viewpager));
        pager.setCurrentItem(tab, false);
        return screen;
    }

    public static RootContainerActivity openPage(Activity screen, Class<?> pageFragment) throws Exception {
        String title = null;
        for (NavMenuItemData item : NavigationMenuItems.Provider.loadItems(screen, false).values()) {
            if (pageFragment.equals(item.targetClass())) {
                title = item.title();
            }
        }
        if (title == null) {
            fail("no navigation menu item opens " + pageFragment.getName());
        }
        tapMenu(screen, title);
        return open(screen, RootContainerActivity.class);
    }

    /** Taps the screen's navigation menu row showing that title, as the user picks the item. */
    public static void tapMenu(Activity screen, String title) throws Exception {
        View row = waitFor("the navigation menu row " + title, () -> {
            ViewGroup panel = screen.findViewById(R.id.nav_menu_panel);
            View list = panel != null && panel.getChildCount() > 0 ? panel.getChildAt(0) : null;
            if (list == null) {
                return null;
            }
            // the drawer may be closed: its list is laid out here to have its rows
            list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 800, 4000);
            return clickableWithText(list, title);
        });
        row.performClick();
    }

    /** The view with that id in the screen's navigation menu (a row's part: the header's logo, account panel), the menu's list laid out. */
    public static View navMenuView(Activity screen, int viewId) throws Exception {
        return waitFor("the navigation menu's view " + screen.getResources().getResourceEntryName(viewId), () -> {
            ViewGroup panel = screen.findViewById(R.id.nav_menu_panel);
            View list = panel != null && panel.getChildCount() > 0 ? panel.getChildAt(0) : null;
            if (list == null) {
                return null;
            }
            list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 800, 4000);
            return list.findViewById(viewId);
        });
    }

    /**
     * Manage columns was tapped on the screen: its chooser page gets ready, is given the layout's columns (one of them
     * offeredKey), saves these columns in this order and closes; the screen is back with the chooser's result.
     */
    public static void chooseColumns(Activity screen, String offeredKey, String... columns) throws Exception {
        cylerel.activity.columnchooser.WebAppColumnsChooserActivity chooser = open(screen, cylerel.activity.columnchooser.WebAppColumnsChooserActivity.class);
        org.robolectric.shadows.ShadowWebView page = Shadows.shadowOf((android.webkit.WebView) find(chooser.getWindow().getDecorView(), android.webkit.WebView.class));
        pageSends(page, "{\"action\":\"ready\"}");
        waitFor("the layout's columns given to the page", () -> String.valueOf(page.getLastEvaluatedJavascript()).contains(offeredKey));
        pageSends(page, "{\"action\":\"save\",\"data\":{\"columns\":[\"" + String.join("\",\"", columns) + "\"]}}");
        waitFor("the chooser closed", chooser::isFinishing);
        backWithResults();
    }

    /** Taps what shows that text on the screen (a button, a tab, a row), as the user does. */
    public static void tap(Activity screen, String text) throws Exception {
        tapIn(screen.getWindow().getDecorView(), text);
    }

    /** Taps what shows that text in the dialog (a menu row, a button), as the user does. */
    public static void tapInDialog(android.app.Dialog dialog, String text) throws Exception {
        tapIn(dialog.getWindow().getDecorView(), text);
    }

    /** Taps what shows that text under the view (a sheet's rows, a list), as the user does. */
    public static void tapIn(View root, String text) throws Exception {
        waitFor("something to tap showing " + text, () -> clickableWithText(root, text)).performClick();
    }

    /** Taps the view once it shows with a size, as the user does (a hidden or empty view can't be tapped). */
    public static void tap(View view) throws Exception {
        waitFor("the view to tap shown", () -> view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        view.performClick();
    }

    /**
     * Taps the screen's menu button (its title bar's navigation button) and draws the screen as its frames come until
     * the navigation menu is open: the menu slides in as the screen is drawn, which Robolectric does not do by itself.
     */
    public static void openMenu(cylerel.activity.base.BaseActivity<?> screen) throws Exception {
        tap(screen.getTwsToolbar().getNavigationView());
        android.graphics.Canvas frame = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        waitFor("the navigation menu open", () -> {
            screen.getWindow().getDecorView().draw(frame);
            return screen.navigationDrawer().isMenuOpen();
        });
    }

    /**
     * The dialog the screen was asked to show (showDialog(id), as its menu icon does), built as Android builds it,
     * with onCreateDialog(id, args), and shown: Robolectric's showDialog asks only onCreateDialog(id).
     */
    public static android.app.Dialog shownDialog(Activity screen) throws Exception {
        Integer id = waitFor("a dialog asked for", () -> Shadows.shadowOf(screen).getLastShownDialogId());
        java.lang.reflect.Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class, android.os.Bundle.class);
        create.setAccessible(true);
        android.app.Dialog dialog = (android.app.Dialog) create.invoke(screen, id, null);
        dialog.show();
        // its buttons take their listeners as it shows
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    /** The list of the drop-down (a popup window) shown now, once it shows. */
    public static android.widget.ListView shownDropDown() throws Exception {
        return waitFor("a drop-down shown", () -> {
            android.widget.PopupWindow p = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return p != null && p.isShowing() ? find(p.getContentView(), android.widget.ListView.class) : null;
        });
    }

    /** The view showing the text, or its nearest ancestor under root that takes clicks; null if none. */
    private static View clickableWithText(View root, String text) {
        for (View v = find(root, view -> view instanceof TextView && text.contentEquals(((TextView) view).getText()));
                v != null && v != root; v = (View) v.getParent()) {
            if (v.hasOnClickListeners() || v.isClickable()) {
                return v;
            }
        }
        return null;
    }

    /** The first view of that type under root, root itself included; null if none. */
    public static <T extends View> T find(View root, Class<T> type) {
        return type.cast(find(root, type::isInstance));
    }

    /** The first view under root, root itself included, that meets the check; null if none. */
    public static View find(View root, java.util.function.Predicate<View> check) {
        if (check.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), check);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The screen `from` (or the app, or a screen below it) started next of the given class, built and shown over the
     * screens opened since the main screen.
     */
    public static <A extends Activity> A open(Activity from, Class<A> screen) throws Exception {
        Intent intent = waitFor(screen.getSimpleName() + " started", () -> {
            backToUnfinished();
            Intent i = nextStarted(from, screen);
            for (int k = STACK.size() - 1; i == null && k >= 0; k--) {
                i = nextStarted(STACK.get(k).get(), screen);
            }
            return i;
        });
        return show(screen, intent);
    }

    /** The screens since the main screen, the top last: Robolectric keeps no back stack, this one does Android's part. */
    private static final List<ActivityController<? extends Activity>> STACK = new ArrayList<>();

    /** The new screen goes on top; the one under it is paused and stopped. */
    private static <A extends Activity> A show(Class<A> screen, Intent intent) {
        if (!STACK.isEmpty() && !STACK.get(STACK.size() - 1).get().isFinishing()) {
            STACK.get(STACK.size() - 1).pause().stop();
        }
        ActivityController<A> controller = Robolectric.buildActivity(screen, intent).setup();
        STACK.add(controller);
        return controller.get();
    }

    /** A finished top screen goes away and the one below comes back to the front. */
    public static void backToUnfinished() {
        back(false);
    }

    /** As backToUnfinished, each finished screen first handing its result to the screen that opened it for one, as Android does. */
    public static void backWithResults() {
        back(true);
    }

    private static void back(boolean results) {
        while (STACK.size() > 1 && STACK.get(STACK.size() - 1).get().isFinishing()) {
            Activity top = STACK.get(STACK.size() - 1).get();
            if (results) {
                Shadows.shadowOf(STACK.get(STACK.size() - 2).get()).receiveResult(top.getIntent(), Shadows.shadowOf(top).getResultCode(),
                        Shadows.shadowOf(top).getResultIntent());
            }
            STACK.remove(STACK.size() - 1).pause().stop().destroy();
            STACK.get(STACK.size() - 1).restart().resume();
        }
    }

    /** Pops started intents until one for the target (from the activity, else the application); null if none yet. */
    public static Intent nextStarted(Activity from, Class<?> target) {
        for (Intent i; (i = Shadows.shadowOf(from).getNextStartedActivity()) != null
                || (i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && target.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    /** Runs the main looper until the probe answers (non-null, not false); fails naming what did not come. */
    @SuppressWarnings("unchecked")
    public static <T> T waitFor(String what, Probe<T> probe) throws Exception {
        long end = System.currentTimeMillis() + LIMIT_MS;
        do {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            T value = probe.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        fail("waited " + LIMIT_MS / 1000 + " s for: " + what);
        return null;
    }

    /** The texts shown (visible text views) under the activity's window, in layout order. */
    public static List<String> shownTexts(Activity screen) {
        List<String> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), texts);
        return texts;
    }

    /** The texts shown in the dialog, in layout order. */
    public static List<String> shownTexts(android.app.Dialog dialog) {
        List<String> texts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(String.valueOf(((TextView) view).getText()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Waits until a shown text of the screen matches the regular expression; returns it. */
    public static String waitForText(Activity screen, String regex) throws Exception {
        List<String>[] last = new List[1];
        try {
            return waitFor("a text matching " + regex, () -> {
                last[0] = shownTexts(screen);
                for (String t : last[0]) {
                    if (t.matches(regex)) {
                        return t;
                    }
                }
                return null;
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; shown: " + last[0]);
        }
    }

    /** The page sends a message through its web view's bridge, as its script does ($app.sendJSON). */
    public static void pageSends(org.robolectric.shadows.ShadowWebView page, String message) throws Exception {
        Object bridge = page.getJavascriptInterface("$app");
        java.lang.reflect.Method post = bridge.getClass().getMethod("sendJSON", String.class);
        post.setAccessible(true);
        post.invoke(bridge, message);
    }
}
