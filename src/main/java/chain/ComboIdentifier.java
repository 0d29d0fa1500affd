package chain;

import org.json.JSONObject;

/**
 * What the server calls a combination of legs: the combo's own conid@exchange (the key its quotes
 * and orders use) and its description, from the reply to a combo identifier request (35=CBI):
 * {"conidex": "...", "description": "..."}.
 */
public class ComboIdentifier {
    private final String m_conidEx;
    private final String m_description;

    public ComboIdentifier(String conidEx, String description) {
        m_conidEx = conidEx;
        m_description = description;
    }

    public static ComboIdentifier fromJson(JSONObject json) {
        return new ComboIdentifier(json.optString("conidex", null), json.optString("description", null));
    }

    public String conidEx() {
        return m_conidEx;
    }

    public String description() {
        return m_description;
    }

    @Override
    public String toString() {
        return "ComboIdentifier[" + m_conidEx + " " + m_description + "]";
    }
}
