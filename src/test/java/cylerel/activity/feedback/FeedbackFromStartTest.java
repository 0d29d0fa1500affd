package cylerel.activity.feedback;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.login.FromStart;
import app.login.FromStartServerTest;
import cylerel.activity.navmenu.NavMenuBlankActivity;
import cylerel.app.R;

/**
 * From the start: the drawer's Help section offers Send feedback, which opens the feedback web app in a sheet; once a
 * feedback is sent and the page goes on to its next url, the sheet closes.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackFromStartTest extends FromStartServerTest {
    @Test
    public void helpSendFeedbackOpensTheFeedbackWebApp() throws Exception {
        NavMenuBlankActivity main = FromStart.mainScreen();
        FromStart.tapMenu(main, "Help");
        FromStart.tapMenu(main, "Send feedback");

        FeedbackBottomSheet sheet = FromStart.waitFor("the feedback sheet", () ->
                (FeedbackBottomSheet) main.getSupportFragmentManager().findFragmentByTag("FeedbackBottomSheet"));
        FeedbackBottomSheet.FeedbackWebAppFragment app = FromStart.waitFor("the feedback web app", () ->
                (FeedbackBottomSheet.FeedbackWebAppFragment) sheet.getChildFragmentManager().findFragmentById(R.id.web_app_child_container));
        String url = FromStart.waitFor("the feedback page loaded", () -> {
            WebView view = app.webView();
            return view == null ? null : shadowOf(view).getLastLoadedUrl();
        });
        // the server's link of CES and rating (35=LK) with the user's single sign-on (35=SO), the app and where it was asked
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:" + server.port() + "/webapp/ces_and_rating2\\?sso=REUTERS2-[-0-9a-f]+&user=demo"
                + "&clientVersion=Android/Prod/[^&]*&type=general&srcProcess=Navigation Menu"));
    }

    @Test
    public void theSheetClosesWhenThePageGoesOnAfterASentFeedback() throws Exception {
        NavMenuBlankActivity main = FromStart.mainScreen("trader", "secret42");
        FromStart.tapMenu(main, "Help");
        FromStart.tapMenu(main, "Send feedback");
        FeedbackBottomSheet sheet = FromStart.waitFor("the feedback sheet", () ->
                (FeedbackBottomSheet) main.getSupportFragmentManager().findFragmentByTag("FeedbackBottomSheet"));
        WebView view = FromStart.waitFor("the feedback page loading", () -> {
            Fragment app = sheet.getChildFragmentManager().findFragmentById(R.id.web_app_child_container);
            WebView v = app instanceof FeedbackBottomSheet.FeedbackWebAppFragment ? ((FeedbackBottomSheet.FeedbackWebAppFragment) app).webView() : null;
            return v != null && shadowOf(v).getLastLoadedUrl() != null ? v : null;
        });
        // the page says it is loaded, sends the feedback, then goes on to its thanks page ($app.sendJSON, as its script does)
        send(view, "{\"action\":\"loaded\",\"data\":{\"name\":\"ces_and_rating2\"}}");
        FromStart.waitFor("the feedback page shown", view::isShown);
        send(view, "{\"action\":\"upload_logs\",\"category\":\"Orders\",\"desc\":\"Fine\",\"add_screenshot\":true}");
        FromStart.waitForText(main, "Response submitted");
        send(view, "{\"action\":\"url\",\"data\":{\"url\":\"" + shadowOf(view).getLastLoadedUrl().split("\\?")[0] + "/thanks\"}}");
        FromStart.waitFor("the feedback sheet closed", () -> !sheet.isAdded() && !view.isShown());
    }

    private static void send(WebView page, String message) throws Exception {
        FromStart.pageSends(shadowOf(page), message);
    }
}
