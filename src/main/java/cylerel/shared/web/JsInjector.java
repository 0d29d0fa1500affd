/*
 * Builds JavaScript snippets and runs them in a WebView. The bridge snippets define page functions
 * that forward data to the app's "$app" interface. buildInjections and buildOptionInjections
 * produce statements that merge feature flags, dynamic app parameters and caller data into
 * $app.option. injectScripts evaluates a list one snippet at a time, using each evaluation's
 * callback to start the next, and runs an optional completion action when the list is empty.
 */
package cylerel.shared.web;

import android.content.Context;
import android.util.Pair;
import android.webkit.WebView;

import control.ControlFlags;

import cylerel.shared.util.MobileTool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

import app.broker.AppServices;

import util.LogSink;

public abstract class JsInjector {

    /**
     * Defines sendToNativeApp in the page, which serializes its argument to a JSON string and
     * passes it to $app.sendJSON.
     */
    public static final List sendToNativeAppScript = Collections.singletonList(
            "javascript:" +
                    // 1st param typed of string
                    "function sendToNativeApp(data) {" +
                    "var str = JSON.stringify(data); " +
                    "console.debug('sendToNativeApp data: '+ str); " +
                    "$app.sendJSON(str); " +
                    "}"
    );

    /**
     * Send script followed by nativeHttpRequest, which forwards a JSON string to
     * $app.nativeHttpRequest; read-only after static initialization.
     */
    public static final List nativeBridgeScripts;
    static {
        List scripts = new ArrayList();
        scripts.addAll(sendToNativeAppScript);

        scripts.add(
                "javascript:" +
                        // 1st param typed of string
                        "function nativeHttpRequest(data) { " +
                        "$app.nativeHttpRequest(JSON.stringify(data)); " +
                        "}"
        );

        nativeBridgeScripts = Collections.unmodifiableList(scripts);
    }


    public static List getNativeBridgeScripts() {
        return nativeBridgeScripts;
    }




    public static void logInjection(String injection, LogSink logSink) {
        logSink.log("JSInjector.makeJSinjectionInt injection: " + injection);
    }

    /**
     * Drops the snippet that just finished and continues with the next one; the evaluation result
     * value is not used.
     */
    public static void onInjectionEvaluated(List injectionList, String injection, WebView webView, Optional injectionsFinished,  Optional<LogSink> logSink, String value) {
        injectionList.remove(injection);
        evaluateNextInjection(webView, injectionList, injectionsFinished, logSink);
    }

    /**
     * A flag whose value JSONObject rejects is logged and skipped, and the other flags are still
     * added.
     */
    public static void putFlag(JSONObject json, LogSink logSink, Pair<String, Object> flag) {
        try {
            json.put(flag.first, flag.second);
        } catch (JSONException e) {
            logSink.err("JSInjector.shortListOfInjections flag was not added", e);
        }
    }

    public static List getSendScripts() {
        return sendToNativeAppScript;
    }


    /**
     * Copies the input list because evaluation removes entries as they finish; the caller's list
     * stays unchanged.
     */
    public static void injectScripts(WebView webView, final List injections,
                                     Optional injectionsFinished, Optional logSink) {
        final ArrayList injectionList = new ArrayList(injections);

        evaluateNextInjection(webView, injectionList, injectionsFinished, logSink);
    }

    // Evaluates the injections one by one; the next starts when the previous one has been evaluated
    public static void evaluateNextInjection(WebView webView, List injectionList,
                                                Optional injectionsFinished, Optional<LogSink> logSink) {
        // An empty list, whether given at the start or reached after the last snippet, runs the
        // completion action at once.
        if (!injectionList.isEmpty()) {
            // Always evaluates the head of the list; the callback removes it, so the order of the
            // list is the order of evaluation.
            String injection = (String) injectionList.get(0);

            // Logs the snippet only when a log sink is present and it allows full logging.
            logSink.filter(LogSink::logAll)
                    .ifPresent(logger -> logInjection(injection, logger));

            // The next snippet starts only from this callback, so snippets never run at the same
            // time.
            webView.evaluateJavascript(injection, (value) -> {
                onInjectionEvaluated(injectionList, injection, webView, injectionsFinished, logSink, value);
            });
        } else {
            injectionsFinished.ifPresent((Consumer<Runnable>) Runnable::run);
        }
    }

    /**
     * Converts a map to JSON, recursing into nested maps. Null values are logged and left out.
     * Keys are cast to String, and a key of any other type throws ClassCastException, which the
     * JSONException handler does not catch.
     */
    public static JSONObject mapToJSON(Map map, LogSink logSink) {
        JSONObject jsonObject = new JSONObject();
        for (Object keyName : map.keySet()) {
            Object keyValue = map.get(keyName);
            if (null != keyValue) {
                try {
                    if (keyValue instanceof Map) {
                        jsonObject.put((String) keyName, mapToJSON((Map) keyValue, logSink));
                    } else {
                        jsonObject.put((String) keyName, keyValue);
                    }
                } catch (JSONException e) {
                    logSink.err(".mapToJSON Error occurred while encoding map to JSON object for key name " + keyName + ": " + e.getMessage());
                }
            } else {
                logSink.err(".mapToJSON Error occurred while encoding map to JSON object for key name " + keyName + ": value is null");
            }
        }
        return jsonObject;
    }

    /**
     * Returns up to three statements, each spreading new keys into $app.option. Because each
     * spread overwrites keys already set, later statements win: a "theme" key in data replaces a
     * "theme" feature flag set by the first statement.
     */
    public static List buildInjections(WebHost webHost, Map data, LogSink logSink) {

        List injections = new ArrayList();
        JSONObject featureFlags = new JSONObject();
        // Each tool flag is a name/value pair that is added to the flags object.
        MobileTool.getToolsFeatureFlags().forEach(flag -> putFlag(featureFlags, logSink, flag));

        try {
            // Added after the tool flags, so it replaces a tool flag with the same name.
            featureFlags.put("supportsSSOAction", ControlFlags.supportsSsoAction());
        } catch (JSONException e) {
            logSink.err("JSInjector.shortListOfInjections flag was not added", e);
        }

        injections.add("$app.option = { ...$app.option, ...{json_data} }".replace("{json_data}", featureFlags.toString()));
        // Injections based on dynamic Web app params
        Context activity = webHost != null ? webHost.getActivity() : null;
        // Without a web host or its activity, the application context is used to read the dynamic
        // parameters.
        injections.addAll(JsInjector.buildOptionInjections(DynamicWebAppParams.asMap(activity == null ? AppServices.getPlatformStore().getContext().getApplicationContext() : activity), logSink));

        // Caller data is spread last, so it overrides both earlier statements.
        if (data != null) {
            // Constant data injections
            injections.add("$app.option = { ...$app.option, ...{json_data} }".replace("{json_data}", mapToJSON(data, logSink).toString()));
        }
        return injections;
    }

    /**
     * A null or empty map gives an empty list. Otherwise the result is one statement holding every
     * non-null value under its parameter's paramName.
     */
    public static List buildOptionInjections(Map params, LogSink logSink) {
        List injections = new ArrayList();

        if (params != null && !params.isEmpty()) {
            JSONObject optionsAsJSON = new JSONObject();
            try {
                // The keys must be DynamicWebAppParams values, because each key's paramName is
                // read.
                for (DynamicWebAppParams webAppOptionName : (Set<DynamicWebAppParams>) params.keySet()) {
                    Object webAppOptionValue = params.get(webAppOptionName);
                    if (webAppOptionValue != null) {
                        optionsAsJSON.put(webAppOptionName.paramName(), webAppOptionValue);
                    }
                }
                // If JSON building fails, the exception is logged and no statement is added, so
                // the result stays empty.
                injections.add("$app.option = { ...$app.option, ...{json_data} }".replace("{json_data}", optionsAsJSON.toString()));
            } catch (JSONException e) {
                logSink.err(" static prepareJSInjectionsForOptions JSON exception occurred", e);
            }
        }

        return injections;
    }

    /**
     * Fetches a blob URL inside the page, reads it as a base64 data URL and hands it, with the
     * file name, to $blobSupport.saveBlobData. Nothing is saved unless the fetch returns status
     * 200.
     */
    public static void saveBlobAsPdf(WebView webView, String blobUrl, String fileName) {
        // JSONObject.quote turns both values into quoted, escaped JavaScript string literals.
        String savePdfJs = "javascript: var xhr = new XMLHttpRequest();" +
                "xhr.open('GET', " + JSONObject.quote(blobUrl) + ", true);" +
                "xhr.setRequestHeader('Content-type','application/pdf');" +
                "xhr.responseType = 'blob';" +
                "xhr.onload = function(e) {" +
                "    if (this.status == 200) {" +
                "        var blobPdf = this.response;" +
                "        var reader = new FileReader();" +
                "        reader.readAsDataURL(blobPdf);" +
                "        reader.onloadend = function() {" +
                "            base64data = reader.result;" +
                "            $blobSupport.saveBlobData(base64data, " + JSONObject.quote(fileName) + ");" +
                "        }" +
                "    }" +
                "};" +
                "xhr.send();";
        // No result callback, so the outcome of the script is not reported back here.
        webView.evaluateJavascript(savePdfJs, null);
    }
}
