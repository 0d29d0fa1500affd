package webdrv;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import column.WebAppColumnsDescriptorWrapper;

/**
 * The web columns descriptor: asked for after login (a WebDrivenRequest of the COLUMN kind whose
 * JSON is this object's text) and answered with {"version", "fields": {id: name},
 * "bits": {id: name}, "secTypes": [...]}, which {@link #parse} installs for the column chooser and
 * keeps (WebAppDescriptorsMetaData) for the next start.
 */
public class ColumnsDescriptor {

    /** The request: the version of the descriptor the app already has, if any. */
    @Override
    public String toString() {
        JSONObject request = new JSONObject();
        try {
            String version = WebAppDescriptorsMetaData.Companion.cachedVersion();
            if (version != null) {
                request.put("version", version);
            }
        } catch (JSONException e) {
            // a string value always fits
        }
        return request.toString();
    }

    /** Installs the descriptor the reply carries and keeps it for the next start. */
    public static void parse(JSONObject reply) throws JSONException {
        install(reply);
        WebAppDescriptorsMetaData.Companion.store(reply);
    }

    /** Makes the descriptor the one the column chooser uses. */
    public static void install(JSONObject descriptor) throws JSONException {
        Map<Integer, String> fields = names(descriptor.optJSONObject("fields"));
        Map<Integer, String> bits = names(descriptor.optJSONObject("bits"));
        Set<String> secTypes = new HashSet<>();
        JSONArray types = descriptor.optJSONArray("secTypes");
        if (types != null) {
            for (int i = 0; i < types.length(); i++) {
                secTypes.add(types.getString(i));
            }
        }
        WebAppColumnsDescriptorWrapper.install(new WebAppColumnsDescriptorWrapper(fields, bits, secTypes));
    }

    private static Map<Integer, String> names(JSONObject byId) throws JSONException {
        Map<Integer, String> names = new HashMap<>();
        if (byId != null) {
            Iterator<String> ids = byId.keys();
            while (ids.hasNext()) {
                String id = ids.next();
                try {
                    names.put(Integer.valueOf(id.trim()), byId.getString(id));
                } catch (NumberFormatException e) {
                    throw new JSONException("column id is not a number: " + id);
                }
            }
        }
        return names;
    }
}
