/*
 * Keeps intro descriptor state as JSON records keyed by their "ID" field. saveDescriptors and
 * loadDescriptors copy between descriptor objects and the map. serialize and load turn the map
 * into and out of a root object holding a RECORDS array. load and saveDescriptors clear and refill
 * the whole map under its lock.
 */
package app.intro;

import cylerel.shared.intro.IntroDescriptor;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tb.Persistable;
import tb.Restorable;

import util.StringUtils;

import utils.TaggedLogger;

/**
 * Stores intro descriptor records as JSON.
 */
public class IntroStorage implements Persistable, Restorable {

    public final static TaggedLogger log = new TaggedLogger("IntroStorage");

    public final Map<String, JSONObject> recordsById = new ConcurrentHashMap<String, JSONObject>();

    @Override
    public String serialize() {
        // A null argument yields a fresh root with an empty RECORDS array, so optJSONArray below
        // cannot come back null.
        JSONObject root = parseRecords(null);
        synchronized (recordsById) {
            JSONArray recordArray = root.optJSONArray("RECORDS");
            for(JSONObject record: recordsById.values()) {
                recordArray.put(record);
            }
        }
        return root.toString();
    }

    /**
     * Always returns a root that holds a RECORDS array. Empty content gives a new root silently.
     * Unparsable content, or a missing or non-array RECORDS, is logged and replaced with an empty
     * one.
     */
    public final JSONObject parseRecords(String content) {
        boolean empty = StringUtils.isEmpty(content);
        JSONObject root;
        try {
            root = empty? new JSONObject() : new JSONObject(content);
        } catch (JSONException e) {
            if (!empty) {
                log.err("Failed to parse JSON!", e);
            }
            root = new JSONObject();
        }
        try {
            root.getJSONArray("RECORDS");
        } catch (JSONException e) {
            if (!empty) {
                log.err("Failed to parse JSON RECORDS!", e);
            }
            JSONArray recordArray = new JSONArray();
            try {
                root.put("RECORDS", recordArray);
            } catch (JSONException e1) {
                // cannot happen: the key is non-null
            }
        }
        return root;
    }

    @Override
    public void load(String json) {
        synchronized (recordsById) {
            // Cleared first, so empty or broken input leaves none of the earlier records behind.
            recordsById.clear();
            if (!StringUtils.isEmpty(json)) {
                JSONObject root = parseRecords(json);
                JSONArray recordArray = root.optJSONArray("RECORDS");
                for (int i = 0; i < recordArray.length(); i++) {
                    try {
                        JSONObject record = recordArray.getJSONObject(i);
                        // A record that is not an object or has no ID is logged and skipped; a
                        // repeated ID keeps the last record.
                        recordsById.put(record.getString("ID"), record);
                    } catch (JSONException e) {
                        log.err("Record decode failed!", e);
                    }
                }
            }
        }
    }

    public void loadDescriptors(List descriptors) {
        for(IntroDescriptor descriptor: (List<IntroDescriptor>) descriptors) {
            // Descriptors with no stored record keep their current state.
            JSONObject record = recordsById.get(descriptor.getId());
            if (record != null) {
                try {
                    descriptor.fromJson(record);
                } catch (JSONException e) {
                    log.err("Failed to load descriptor JSON!", e);
                }
            }
        }
    }

    public void saveDescriptors(List descriptors) {
        synchronized (recordsById) {
            recordsById.clear();
            for(IntroDescriptor descriptor: (List<IntroDescriptor>) descriptors) {
                try {
                    JSONObject record = descriptor.toJson();
                    // A null record leaves that descriptor out of storage; a descriptor whose
                    // conversion throws is skipped after its stack trace is printed.
                    if (record != null) {
                        recordsById.put(record.getString("ID"), record);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
