package http;

import java.nio.charset.StandardCharsets;

import cylerel.activity.selectcontract.ResultCallback;

/**
 * Hands an HTTP answer on to a callback as text: HttpClient reports the answer's body as bytes,
 * the callback gets it as a UTF-8 string; a failure goes on as it is.
 */
public class ResultAdapter implements ResultCallback {
    public final ResultCallback callback;

    public ResultAdapter(ResultCallback callback) {
        this.callback = callback;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onResult(Object result) {
        callback.onSuccess(result instanceof byte[] ? new String((byte[]) result, StandardCharsets.UTF_8) : result);
    }

    @Override
    public void onError(String error) {
        callback.onFailure(error);
    }
}
