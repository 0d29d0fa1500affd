package columns;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cylerel.activity.base.BaseActivity;
import cylerel.activity.webdrv.WebDrivenSubscription;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.ui.table.TableColumn;
import cylerel.shared.ui.table.TableColumns;
import cylerel.shared.ui.table.TableLayout;
import cylerel.shared.ui.table.TableLayouts;

/**
 * The column chooser web app: once its page is loaded it gets the table layout to edit (layout id
 * and type, the keys of its columns now) and the sec type of the table's contracts as its "init"
 * message. The page's "save" ({"columns": keys}) is kept as the layout (TableLayouts) and closes
 * the chooser; closed otherwise, nothing changes. A new layout reloads the page (restart).
 */
public class ColumnsChooserSubscription extends WebDrivenSubscription {
    private String m_layoutId;
    private String m_layoutType;
    private String m_secType;

    public ColumnsChooserSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    public void setLayout(String layoutId, String layoutType) {
        m_layoutId = layoutId;
        m_layoutType = layoutType;
    }

    public void setSecType(String secType) {
        m_secType = secType;
    }

    /** Loads the page again, so the web app starts over with the layout set now. */
    public void restart() {
        reloadWebApp();
    }

    @Override
    public void onPageLoaded(String appName, Integer version) {
        super.onPageLoaded(appName, version);
        JSONObject init = createMessage("init");
        try {
            init.putOpt("layoutId", m_layoutId);
            init.putOpt("layoutType", m_layoutType);
            init.putOpt("secType", m_secType);
            JSONArray columns = new JSONArray();
            for (TableColumn c : TableLayouts.layoutOrEmpty(m_layoutId, TableLayout.LayoutType.fromCode(m_layoutType)).getColumns()) {
                columns.put(c.getColumnId());
            }
            init.put("columns", columns);
        } catch (JSONException e) {
            logger().err(".onPageLoaded: " + e.getMessage());
        }
        sendToWebApp(init);
    }

    @Override
    public List<String> getSupportedActions() {
        List<String> actions = super.getSupportedActions();
        actions.add("save");
        return actions;
    }

    @Override
    public void onMessageFromWebApp(String action, JSONObject data) {
        JSONArray keys = data != null ? data.optJSONArray("columns") : null;
        if ("save".equals(action) && keys != null) {
            List<TableColumn> columns = new ArrayList<>();
            for (int i = 0; i < keys.length(); i++) {
                TableColumn c = TableColumns.byKey(keys.optString(i));
                if (c != null) {
                    columns.add(c);
                }
            }
            runOnUi(() -> {
                TableLayouts.getInstance().put(new TableLayout(m_layoutId, TableLayout.LayoutType.fromCode(m_layoutType), columns));
                finishWebApp((BaseActivity) activity());
            });
        }
    }
}
