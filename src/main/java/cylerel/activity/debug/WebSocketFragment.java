/*
 * Debug fragment for driving the web socket and the trade service by hand, showing the results in
 * an on-screen log with a timestamp and colour on each line. Its buttons drop the connection, set
 * a static flag on WebSocketConnection, clear or copy the log, and call requestTradesForDay for
 * today or for the last seven days. Each request click attaches two WebSocketLogger sinks, blue on
 * the service's log listeners and red on the connection's, and records the returned request id.
 * onDestroyGuarded removes those commands and both sinks, while the log text and the ids are
 * carried across recreation in the saved-instance bundle.
 */
package cylerel.activity.debug;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import control.Control;

import util.LogSink;

import cylerel.activity.base.BaseFragment;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.util.BaseUIUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

import utils.BackPressResult;
import utils.LogManager;

import ws.WebSocketConnection;
import ws.services.AggTradeDataService;

public class WebSocketFragment extends BaseFragment<BaseSubscription>
{
    /**
     * Holds the ids returned by requestTradesForDay, with no duplicates, so that onDestroyGuarded
     * can remove each command from the service.
     */
    private final ArrayList<String> m_sentRequests = new ArrayList<>();
    /**
     * Formats each line's timestamp, e.g. 09:05:07.042. SimpleDateFormat is not thread-safe, and
     * here it is used only inside the runnable passed to BaseUIUtil.runOnUiThread.
     */
    private final SimpleDateFormat m_TimeFormatter = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);
    /**
     * Starts empty and is set in onViewCreatedGuarded. Every read goes through ifPresent.
     */
    private BackPressResult<TextView> m_logTextViewOpt = BackPressResult.empty();
    private static final String LOG_BUNDLE_KEY = "Bundle.Key.Log";
    private static final String REQUEST_IDS_KEY = "Requests.Keys";

    /**
     * Writes the line without a blank line before it.
     */
    private void appendToLog(final String message, final int color)
    {
        appendToLog(message, false, color);
    }

    /**
     * The red sink is added to the connection's log listeners and the blue sink to the trade
     * service's, so output from the two sources can be told apart.
     */
    private final LogSink m_textViewLoggerRed = new WebSocketLogger(Color.RED);
    private final LogSink m_textViewLoggerBlue = new WebSocketLogger(Color.BLUE);

    /**
     * Rebuilds the whole log each time: the current text, spans included, is copied into a
     * builder, the new coloured line is appended, and the result is set back on the view.
     */
    private void appendToLog(final String message, final boolean addLineSeparator, final int color)
    {
        BaseUIUtil.runOnUiThread(() -> m_logTextViewOpt.ifPresent((final TextView logTextView) -> {
            final SpannableStringBuilder builder = new SpannableStringBuilder(logTextView.getText());
            // A separated call such as "Dropping connection" yields "\n\n12:03:04.005 Dropping
            // connection", which leaves a blank line above it.
            final String logLine = "\n" + (addLineSeparator ? "\n" : "") + m_TimeFormatter.format(System.currentTimeMillis()) + " " + message;
            final SpannableString str = new SpannableString(logLine);
            // SPAN_EXCLUSIVE_EXCLUSIVE limits the colour to this line, so text appended later at
            // its end does not take it on.
            str.setSpan(new ForegroundColorSpan(color), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(str);
            logTextView.setText(builder);
        }));
    }

    /**
     * These callbacks write to logger(), not to the on-screen view. Only the red and blue sinks
     * reach the TextView.
     */
    private final AggTradeDataService.AggTradeDataListener m_listener = new AggTradeDataService.AggTradeDataListener()
    {
        @Override
        public void onError(final String rtErrMessage)
        {
            logger().log(".requestTrades.onError message=" + rtErrMessage);
        }

        @Override
        public void onTrades(final List listOfTrades, final boolean isMoreRecentRequestPending)
        {
            // Logs the size, the whole list's toString and the pending flag, so a large result
            // produces one long line.
            logger().log(".requestTrades.onTrades listOfTrades(size=" + listOfTrades.size() + ")=" + listOfTrades + "; hasMore=" + isMoreRecentRequestPending);
        }
    };

    /**
     * Removes every recorded command and detaches both sinks before the base teardown. This runs
     * even if no request button was ever pressed.
     */
    @Override public void onDestroyGuarded() {
        final AggTradeDataService tradeDataService = AggTradeDataService.getInstance();
        m_sentRequests.forEach(tradeDataService::removeCommand);
        AggTradeDataService.getInstance().serviceLogListeners().removeListener(m_textViewLoggerBlue);
        Control.getInstance().getOrCreateWebSocket().connectionLogListeners().removeListener(m_textViewLoggerRed);
        super.onDestroyGuarded();
    }

    @Override public View onCreateViewGuarded(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.websocket_test, container, false);
    }

    @Override public void onSaveInstanceGuarded(final Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // The text and the ids are saved only while the TextView is set. If state is saved before
        // onViewCreatedGuarded, neither key is written.
        m_logTextViewOpt.ifPresent((final TextView logTextView)-> {
            outState.putString(LOG_BUNDLE_KEY, logTextView.getText().toString());
            outState.putStringArrayList(REQUEST_IDS_KEY, m_sentRequests);
        });
    }

    @Override public void onViewCreatedGuarded(final View view, final Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // requireViewById throws IllegalArgumentException, rather than returning null, when the
        // layout has no log view.
        final TextView logTextView = view.requireViewById(R.id.log);
        m_logTextViewOpt = BackPressResult.of(logTextView);
        if (null != savedInstanceState)
        {
            // If the key is absent, getString returns null, and a TextView shows null as empty
            // text.
            m_logTextViewOpt.ifPresent((final TextView logTextView1) -> logTextView1.setText(savedInstanceState.getString(LOG_BUNDLE_KEY)));
            final ArrayList<String> requestIDs = savedInstanceState.getStringArrayList(REQUEST_IDS_KEY);
            // getStringArrayList returns null for a key that was never written. Otherwise addAll
            // appends to the current list contents.
            if (requestIDs != null)
                m_sentRequests.addAll(requestIDs);
        }
        // Both dates are fixed once per view creation, so later clicks still use that moment. For
        // example, a view created on a Thursday afternoon asks from the previous Thursday at the
        // same time of day, and Calendar.add rolls across month and year ends.
        final Calendar calendar = Calendar.getInstance();
        final Date todayDate = calendar.getTime();
        calendar.add(Calendar.DAY_OF_YEAR, -7);
        final Date weekBeforeDate = calendar.getTime();

        BaseUIUtil.withChildView(view, R.id.clearLog, (final View logButton) -> logButton.setOnClickListener((final View v) -> {
            // Clears only the on-screen text; the recorded ids and the attached sinks stay as they
            // are.
            m_logTextViewOpt.ifPresent((final TextView logTextView1) -> logTextView1.setText(""));
        }));

        BaseUIUtil.withChildView(view, R.id.copyLog, (final View copyButton) -> copyButton.setOnClickListener((final View v) -> {
            m_logTextViewOpt.ifPresent((final TextView logTextView1) -> {
                final Context context = logTextView1.getContext();
                // toString() drops the colour spans, so the clipboard receives plain text labelled
                // "Log".
                BaseUIUtil.copyToClipboard(context, logTextView1.getText().toString(), "Log");
                Toast.makeText(context, "Log copied to clipboard", Toast.LENGTH_SHORT).show();
            });
        }));

        BaseUIUtil.withChildView(view, R.id.dropConnection, (final View dropButton) -> dropButton.setOnClickListener((final View v) -> {
            appendToLogWithLineSeparator("Dropping connection");
            Control.getInstance().getOrCreateWebSocket().dropConnection();
        }));
        
        BaseUIUtil.withChildView(view, R.id.brokeSSO, (final View brokeButton) -> brokeButton.setOnClickListener((final View v) -> {
            // The flag is static, so it applies beyond this fragment, and nothing here sets it
            // back to false.
            WebSocketConnection.breakSso = true;
            appendToLogWithLineSeparator("SSO will be broken on a next connection.");
        }));

        BaseUIUtil.withChildView(view, R.id.requestTodayTrades, (final View requestButton) -> requestButton.setOnClickListener((final View v) -> {
            // The sinks are attached on every click, before the request is sent.
            AggTradeDataService.getInstance().serviceLogListeners().addListener(m_textViewLoggerBlue);
            Control.getInstance().getOrCreateWebSocket().connectionLogListeners().addListener(m_textViewLoggerRed);

            // todayDate is passed as both the start and the end of the range.
            final String rid = AggTradeDataService.getInstance().requestTradesForDay(
                    todayDate, todayDate, m_listener);
            // A null id is skipped and a repeated id is not stored twice, so onDestroyGuarded
            // removes each command once.
            if (rid != null && !m_sentRequests.contains(rid)) {
                m_sentRequests.add(rid);
            }                
        }));
        
        BaseUIUtil.withChildView(view, R.id.requestWeekTrades, (final View requestButton) -> requestButton.setOnClickListener((final View v) -> {
            AggTradeDataService.getInstance().serviceLogListeners().addListener(m_textViewLoggerBlue);
            Control.getInstance().getOrCreateWebSocket().connectionLogListeners().addListener(m_textViewLoggerRed);

            // The range starts seven days before the end.
            final String rid = AggTradeDataService.getInstance().requestTradesForDay(
                    weekBeforeDate, todayDate, m_listener);
            if (rid != null && !m_sentRequests.contains(rid)) {
                m_sentRequests.add(rid);
            }                
        }));
    }

    @Override public String toString() {
        return "Web Socket";
    }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey config, Object... params) {
        return BaseSubscription.EMPTY;
    }

    /**
     * Writes a black line preceded by a blank line, which marks the manual actions.
     */
    public void appendToLogWithLineSeparator(final String logLine) {
        appendToLog(logLine, true, Color.BLACK);
    }

    /**
     * Static entry point that WebSocketLogger uses to write to the given fragment's log.
     */
    public static void appendToLog(final WebSocketFragment contentFragment, final String logLine, final int color)
    {
        contentFragment.appendToLog(logLine, color);
    }

    /** Log sink that writes every message to the on-screen log in a fixed color. */
    public class WebSocketLogger implements LogSink {
        /**
         * ARGB colour int applied to every line this sink writes.
         */
        public final int color;

        public WebSocketLogger(final int c) {
            color = c;
        }

        @Override
        public void log(final String str) {
            // Every other sink method ends up here, so on screen all levels look alike apart from
            // this colour.
            appendToLog(WebSocketFragment.this, str, color);
        }

        @Override
        public void warning(final String str) {
            log(str);
        }

        @Override
        public void debug(final String str) {
            log(str);
        }

        @Override
        public void err(final Exception e) {
            // A null message is concatenated as the text "null".
            err(e.getMessage());
        }

        @Override
        public void err(final String str) {
            log(str);
        }

        @Override
        public void err(final String str, final Throwable ex) {
            // The throwable is dropped and only the message is shown.
            err(str);
        }

        @Override
        public boolean extLogEnabled() {
            // Both flags return true unconditionally.
            return true;
        }

        @Override
        public boolean logAll() {
            return true;
        }

        @Override
        public void log(final String prefix, final boolean verbose) {
            // The verbose argument is ignored.
            log(prefix);
        }

        @Override
        public String getErrorDetails(final Throwable ex) {
            // Delegates to LogManager.describeThrowable, so the error details do not depend on
            // this sink's colour.
            return LogManager.describeThrowable(ex);
        }
    }
}
