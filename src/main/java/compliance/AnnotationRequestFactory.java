package compliance;

import org.json.JSONException;
import org.json.JSONObject;

import fields.AccountFields;
import messages.BaseRequest;

/**
 * Makes the request for a compliance annotation (35=AN): the explanation the server keeps under an
 * account's annotation id (AccountInfo.getAnnotationId()). The id travels in a JSON object in
 * JSON_DATA; the reply is read by AnnotationResponseHandler.
 */
public class AnnotationRequestFactory {

    public static final String TYPE = "AN";

    public static final AnnotationRequestFactory builder = new AnnotationRequestFactory();

    public BaseRequest createRequest(String annotationId) {
        BaseRequest request = new BaseRequest(TYPE);
        request.initialize();
        JSONObject params = new JSONObject();
        try {
            params.put("annotationId", annotationId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        request.addField(AccountFields.JSON_DATA.of(params.toString()));
        return request;
    }
}
