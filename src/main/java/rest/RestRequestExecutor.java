package rest;

import java.util.Map;

import cylerel.activity.selectcontract.ResultCallback;
import http.HttpClient;
import http.HttpTask;
import ssoserver.RestWebAppSsoParamsMgr;

/**
 * Runs RestRequestTasks: gets the SSO parameters of the task's service
 * (RestWebAppSsoParamsMgr), puts them in the headers (task.addHeaders) and sends the call through
 * http.HttpClient. The answer's body (byte[]) goes to onResult/onSuccess; a failure to get the
 * SSO parameters or of the call to onError/onFailure.
 */
public class RestRequestExecutor {

    private static final RestRequestExecutor INSTANCE = new RestRequestExecutor();

    public static RestRequestExecutor getInstance() {
        return INSTANCE;
    }

    public void execute(final RestRequestTask task, final ResultCallback callback) {
        RestWebAppSsoParamsMgr.requestSsoParams(task.context(), task.getSsoType(),
                new RestWebAppSsoParamsMgr.ISsoParametersListener() {
                    @Override
                    public void onParams(RestWebAppSsoParamsMgr.SsoParams params) {
                        send(task, params, callback);
                    }

                    @Override
                    public void onError(String error, ErrorCode code) {
                        callback.onError(task.getTaskName() + ": no SSO parameters (" + code + "): " + error);
                    }
                });
    }

    private void send(RestRequestTask task, RestWebAppSsoParamsMgr.SsoParams params, ResultCallback callback) {
        Map headers = task.addHeaders(params);
        HttpClient client = HttpClient.getInstance();
        client.execute(new HttpTask(client, task.fullUrl(), task.body(), task.method(), headers, null) {
            @Override
            public String getTaskName() {
                return task.getTaskName();
            }
        }, callback);
    }
}
