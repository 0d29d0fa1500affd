package orders;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import fields.AccountFields;
import messages.BaseRequest;
import utils.OptionList;

/**
 * A question the server asks before an order goes on, and the answer sent back.
 * The question rides in an order reply's JSON_PAYLOAD as {"question": {messageIds, messageTexts,
 * warningCodes (arrays of text), title, error (boolean), replyId (number), allowsHtml (boolean),
 * links, options (arrays of text)}}. The answer is request "oq" with JSON_DATA {replyId,
 * messageIds, answer, option} (Control.sendOrderReply); its reply is again an order reply.
 */
public class OrderQuestion extends BaseRequest {
    public static final String TYPE = "oq";

    private final List<String> m_messageIds;
    private final List<String> m_messageTexts;
    private final List<String> m_warningCodes;
    private final String m_title;
    private final boolean m_error;
    private final Long m_replyId;
    private final boolean m_allowsHtml;
    private final List<String> m_links;
    private final OptionList m_options;

    /** A question as the server sent it. */
    public OrderQuestion(List<String> messageIds, List<String> messageTexts, List<String> warningCodes, String title, boolean error,
                         Long replyId, boolean allowsHtml, List<String> links, OptionList options) {
        super(TYPE);
        m_messageIds = messageIds;
        m_messageTexts = messageTexts;
        m_warningCodes = warningCodes;
        m_title = title;
        m_error = error;
        m_replyId = replyId;
        m_allowsHtml = allowsHtml;
        m_links = links;
        m_options = options;
    }

    /** The answer to the question with these message ids and reply id: the button pressed and the option picked. */
    public OrderQuestion(List messageIds, Long replyId, String answer, Object selectedOption) {
        this(messageIds, new ArrayList<>(), new ArrayList<>(), null, false, replyId, false, new ArrayList<>(), new OptionList(null));
        // a request id now, so its reply finds the answer's handler (Control.sendMessage registers it by this id)
        initialize();
        JSONObject json = new JSONObject();
        try {
            json.put("replyId", replyId);
            json.put("messageIds", new JSONArray(messageIds != null ? messageIds : new ArrayList()));
            json.put("answer", answer);
            json.put("option", selectedOption != null ? selectedOption.toString() : JSONObject.NULL);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        add(AccountFields.JSON_DATA.withValue(json.toString()));
    }

    /** The question in an order reply's JSON payload, null when the reply asks none. */
    public static OrderQuestion fromPayload(String payload) {
        if (payload == null) {
            return null;
        }
        try {
            JSONObject question = new JSONObject(payload).optJSONObject("question");
            return question != null ? fromJson(question) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public static OrderQuestion fromJson(JSONObject json) {
        return new OrderQuestion(texts(json, "messageIds"), texts(json, "messageTexts"), texts(json, "warningCodes"),
                json.optString("title", null), json.optBoolean("error", false),
                json.has("replyId") ? json.optLong("replyId") : null, json.optBoolean("allowsHtml", false),
                texts(json, "links"), OptionList.fromJson(json.optJSONArray("options")));
    }

    private static List<String> texts(JSONObject json, String key) {
        List<String> out = new ArrayList<>();
        JSONArray array = json.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                out.add(array.optString(i));
            }
        }
        return out;
    }

    public List<String> messageIds() {
        return m_messageIds;
    }

    public List<String> messageTexts() {
        return m_messageTexts;
    }

    public List<String> warningCodes() {
        return m_warningCodes;
    }

    public String title() {
        return m_title;
    }

    public boolean isError() {
        return m_error;
    }

    public Long replyId() {
        return m_replyId;
    }

    public boolean allowsHtml() {
        return m_allowsHtml;
    }

    public List<String> links() {
        return m_links;
    }

    public OptionList options() {
        return m_options;
    }
}
