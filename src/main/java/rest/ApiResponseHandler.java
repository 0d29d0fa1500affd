package rest;

import java.nio.charset.StandardCharsets;

import cylerel.activity.selectcontract.ResultCallback;

/** Hands a REST answer's body on as text (UTF-8) to the callback; failures as they are. */
public class ApiResponseHandler implements ResultCallback<Object> {
    private final ResultCallback m_callback;

    public ApiResponseHandler(ResultCallback callback) {
        m_callback = callback;
    }

    @Override
    public void onResult(Object body) {
        m_callback.onResult(body instanceof byte[] ? new String((byte[]) body, StandardCharsets.UTF_8) : body);
    }

    @Override
    public void onError(String error) {
        m_callback.onError(error);
    }
}
