package control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import fields.AccountFields;
import handlers.BaseHandler;
import links.LinkItem;
import links.LinkResponseHandler;
import links.LinksCallback;
import messages.AccountMessage;
import messages.BaseRequest;
import webdrv.RestWebAppType;
import webdrv.WebAppRegistry;

/**
 * The links (URLs of web pages and services) the server hands out by link type. A request
 * (35=LK, JSON_DATA {"types":[...]}) is answered with JSON_DATA {"<link type>": [{"key","url",
 * "value","text","error","direct","subType"}, ...], ...} (a single object stands for a list of
 * one); callbacks get the map of link type to its list of LinkItems. The links are kept, and
 * links of a web-app type are also stored in WebAppRegistry.
 */
public class LinksManager {

    public static final String TYPE = "LK";

    private static final LinksManager INSTANCE = new LinksManager();

    /** The links received so far. */
    public static class LinksStore {
        private final Map<String, List<LinkItem>> links = new ConcurrentHashMap<>();

        public Map<String, List<LinkItem>> getLinkMap() {
            return Collections.unmodifiableMap(links);
        }

        void putAll(Map<String, List<LinkItem>> more) {
            links.putAll(more);
        }

        public void clear() {
            links.clear();
        }
    }

    private final LinksStore store = new LinksStore();

    public static LinksManager getInstance() {
        return INSTANCE;
    }

    public static LinksManager instance() {
        return INSTANCE;
    }

    public static LinksStore getLinksStore() {
        return INSTANCE.store;
    }

    /** The first link of the given link type in a links map (type to list of LinkItems). */
    public static LinkItem findLink(String key, Map links) {
        Object o = links == null || key == null ? null : links.get(key);
        if (o instanceof List) {
            List list = (List) o;
            o = list.isEmpty() ? null : list.get(0);
        }
        return o instanceof LinkItem ? (LinkItem) o : null;
    }

    public static LinkItem findLink(RestWebAppType type, Map links) {
        return type == null ? null : findLink(type.codeName(), links);
    }

    public static LinkItem getLinkItem(String key, Map links) {
        return findLink(key, links);
    }

    public static LinkItem getLinkItem(RestWebAppType type, Map links) {
        return findLink(type, links);
    }

    public static LinkItem findWebAppLink(Object ssoType, Map links) {
        return ssoType == null ? null : findLink(String.valueOf(ssoType).toLowerCase(java.util.Locale.US), links);
    }

    public Map<String, List<LinkItem>> getLinks() {
        return store.getLinkMap();
    }

    public LinkItem getLink(String key) {
        return findLink(key, store.links);
    }

    /** Asks the server for the type's links; without force, links held already answer at once. */
    public void requestLinks(String type, boolean force, LinksCallback callback) {
        if (force) {
            requestLinks(type, callback);
        } else {
            getOrRequestLinks(type, callback);
        }
    }

    public void requestLinks(String type, LinksCallback callback) {
        requestLinks(Collections.singletonList(type), callback);
    }

    public void requestLink(String type, LinksCallback callback) {
        requestLinks(type, callback);
    }

    /** Answers from the links held when the type's link is there, else asks the server. */
    public void getOrRequestLinks(String type, LinksCallback callback) {
        if (store.links.containsKey(type)) {
            callback.onLinks(getLinks());
        } else {
            requestLinks(type, callback);
        }
    }

    public void requestWebAppLink(RestWebAppType type, LinksCallback callback) {
        requestLinks(type, callback);
    }

    public void requestLinks(final RestWebAppType type, final LinksCallback callback) {
        requestLinks(Collections.singletonList(type.codeName()), new LinksCallback() {
            @Override
            public void onLinks(Map links) {
                WebAppRegistry.putLinks(type, links);
                callback.onLinks(links);
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }

    public void requestLinks(List<String> types, final LinksCallback callback) {
        BaseRequest request = new BaseRequest(TYPE);
        request.initialize();
        JSONObject params = new JSONObject();
        try {
            params.put("types", new org.json.JSONArray(types == null ? new ArrayList<String>() : types));
        } catch (org.json.JSONException e) {
            callback.onError(e.getMessage());
            return;
        }
        request.addField(AccountFields.JSON_DATA.of(params.toString()));
        String id = Control.getInstance().sendMessage(request, new BaseHandler() {
            @Override
            public void onResponse(JSONObject response, AccountMessage msg) {
                Map<String, List<LinkItem>> links = LinkResponseHandler.parse(response);
                store.putAll(links);
                callback.onLinks(links);
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
        if (id == null) {
            callback.onError("not connected");
        }
    }
}
