package cylerel.activity.contractdetails2;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.login.ServerSession;
import stubs.broker.StubBrokerServer;

/**
 * The tests' way into a contract details screen (the old one or the new one) on one contract: each test logs in as
 * demo against the stand-in server first; the screens it shows are paused and the session stopped after it.
 */
public abstract class ContractDetailsScreen {

    protected StubBrokerServer server;
    private final List<ActivityController<?>> shown = new ArrayList<>();

    @Before
    public void logIn() throws Exception {
        server = ServerSession.start();
        ServerSession.loginWithUserStorage("demo", "demo123");
    }

    @After
    public void closeAndLogOut() throws Exception {
        for (ActivityController<?> controller : shown) {
            controller.pause();
        }
        ServerSession.stopWithUserStorage(server);
    }

    /** Builds the screen for the contract ("conid@exchange") and runs it up to resumed. */
    public static <T extends Activity> ActivityController<T> open(Class<T> screen, String conidExchange) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra(ContractDetailsActivity2.EXTRA_CONID_EXCHANGE, conidExchange);
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Opens the screen (see open); it is paused after the test. */
    protected <T extends Activity> T show(Class<T> screen, String conidExchange) {
        ActivityController<T> controller = open(screen, conidExchange);
        shown.add(controller);
        return controller.get();
    }

    /** The texts of the shown label and value views (text views without an id) under the view. */
    protected static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && view.getId() == View.NO_ID && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
