package cylerel.shared.web;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import cylerel.activity.selectcontract.ResultCallback;
import http.HttpClient;
import http.HttpRequest;
import ssoserver.RestWebAppSsoParamsMgr;

/**
 * A web service call that needs the user's SSO parameters (given to RestWebAppSsoParamsMgr.requestSso
 * as its listener): once they come, the body is posted to the url with the SSO parameters (and
 * token) as query parameters, and the reply is saved into the target file; the callback gets the
 * file, or the failure.
 */
public class WebRequest implements RestWebAppSsoParamsMgr.ISsoParametersListener {
    public final String url;
    public final File target;
    public final String body;
    public final Map<String, String> headers;
    public final ResultCallback callback;

    public WebRequest(String url, File target, String body, Map<String, String> headers, ResultCallback callback) {
        this.url = url;
        this.target = target;
        this.body = body;
        this.headers = headers;
        this.callback = callback;
    }

    @Override
    public void onParamsReceived(RestWebAppSsoParamsMgr.Params params) {
        Uri.Builder uri = Uri.parse(url).buildUpon();
        if (params != null) {
            if (params.getToken() != null) {
                uri.appendQueryParameter("token", params.getToken());
            }
            if (params.getParams() != null) {
                for (Map.Entry<String, String> e : params.getParams().entrySet()) {
                    uri.appendQueryParameter(e.getKey(), e.getValue());
                }
            }
        }
        HttpClient client = HttpClient.getInstance();
        client.execute(new HttpRequest(client, uri.build().toString(), body, headers, null), new ResultCallback() {
            @Override
            public void onResult(Object result) {
                save((byte[]) result);
            }

            @Override
            public void onError(String error) {
                callback.onFailure(error);
            }
        });
    }

    private void save(byte[] content) {
        File dir = target.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(target)) {
            out.write(content);
        } catch (IOException e) {
            callback.onFailure("cannot save " + target + ": " + e.getMessage());
            return;
        }
        callback.onSuccess(target);
    }

    @Override
    public void onError(String error, ErrorCode code) {
        callback.onFailure(error);
    }
}
