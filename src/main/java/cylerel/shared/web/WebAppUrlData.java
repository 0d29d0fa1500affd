/*
 * Carries what a screen needs to open a web app page. It is built with chained setters that each
 * return this, and it moves between screens as a Parcel. Two instances combine through merge,
 * which lets the other side fill in or switch on values but never clear them. clone gives the copy
 * its own map and lists. The SSO choice depends on two flags, and noSso overrides sso. The parcel
 * writer and the parcel constructor must handle the fields in exactly the same order, and
 * WebAppOptions appends its own field after them.
 */
package cylerel.shared.web;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import links.LinkItem;
import ssoserver.AuthHeader;

/**
 * The start data of a web app: its url (absolute or relative to the web app's landing page), the
 * contract, account and order values the page is opened with, its title and page flags, and whether
 * it loads through SSO. Passed between screens as the "cylerel.activity.webapp.url.data" extra.
 */
public class WebAppUrlData implements Parcelable, Cloneable {
    private String m_url;
    private String m_relativeUrl;
    private String m_conidEx;
    /**
     * Boxed so that an unset contract is null. merge overwrites it only with a non-null conid, and
     * writeValue keeps the null through a parcel.
     */
    private Integer m_conid;
    private String m_contractKey;
    private String m_typeId;
    private String m_title;
    private String m_dynamicTitle;
    private String m_codeName;
    private String m_articleId;
    private String m_pushType;
    private String m_accountId;
    private String m_side;
    private String m_quantity;
    private String m_orderType;
    private String m_ssoType;
    private boolean m_sso;
    /**
     * When set together with m_sso, this flag wins: sso() is then false whatever m_sso holds.
     */
    private boolean m_noSso;
    private boolean m_defaultSsoType;
    private boolean m_fullscreen;
    private boolean m_live;
    private boolean m_embedded;
    private boolean m_simplified;
    private List m_items;
    private List<String> m_displayRules;
    private List<String> m_pageFlags;
    /**
     * Starts empty and is never set to null, so param, lookup and merge use it without a null
     * check. clone swaps in a fresh copy.
     */
    private HashMap<String, String> m_params = new HashMap<>();
    private AuthHeader m_authHeader;

    public WebAppUrlData() {
    }

    /** The landing page a web app link names: its url and title; a direct link skips SSO. */
    public static WebAppUrlData fromLink(LinkItem link) {
        // The link's isDirect value becomes noSso, so a direct link keeps sso() false even if
        // sso(true) is called later.
        return new WebAppUrlData().url(link.url()).title(link.getText()).noSso(link.isDirect());
    }

    public WebAppUrlData url(String url) { m_url = url; return this; }
    public String url() { return m_url; }
    public WebAppUrlData setUrl(String url) { return url(url); }

    public WebAppUrlData relativeUrl(String relativeUrl) { m_relativeUrl = relativeUrl; return this; }
    /** A copy of this data with another relative url. */
    public WebAppUrlData withRelativeUrl(String relativeUrl) { return clone().relativeUrl(relativeUrl); }
    public String relativeUrl() { return m_relativeUrl; }

    public WebAppUrlData conidEx(String conidEx) { m_conidEx = conidEx; return this; }
    public String conidEx() { return m_conidEx; }

    public WebAppUrlData conid(Integer conid) { m_conid = conid; return this; }
    public Integer conid() { return m_conid; }
    /**
     * Boxes the primitive, so this setter cannot store the null that conid(Integer) accepts.
     */
    public WebAppUrlData setConid(int conid) { return conid(Integer.valueOf(conid)); }

    public WebAppUrlData contractKey(String contractKey) { m_contractKey = contractKey; return this; }
    public String contractKey() { return m_contractKey; }

    public WebAppUrlData typeId(String typeId) { m_typeId = typeId; return this; }
    public String typeId() { return m_typeId; }

    public WebAppUrlData title(String title) { m_title = title; return this; }
    public String title() { return m_title; }

    public WebAppUrlData dynamicTitle(String dynamicTitle) { m_dynamicTitle = dynamicTitle; return this; }
    public String dynamicTitle() { return m_dynamicTitle; }

    /** The lens this page belongs to (see {@link Lens#codeName()}). */
    public WebAppUrlData codeName(String codeName) { m_codeName = codeName; return this; }
    public String lensCodeName() { return m_codeName; }

    public WebAppUrlData articleId(String articleId) { m_articleId = articleId; return this; }
    public String articleId() { return m_articleId; }

    public WebAppUrlData setPushType(String pushType) { m_pushType = pushType; return this; }

    public WebAppUrlData setAccountId(String accountId) { m_accountId = accountId; return this; }
    public String accountId() { return m_accountId; }

    public WebAppUrlData setSide(String side) { m_side = side; return this; }
    public String side() { return m_side; }

    public WebAppUrlData setQuantity(String quantity) { m_quantity = quantity; return this; }
    public String quantity() { return m_quantity; }

    public WebAppUrlData setOrderType(String orderType) { m_orderType = orderType; return this; }
    public String orderType() { return m_orderType; }

    public WebAppUrlData sso(boolean sso) { m_sso = sso; return this; }
    /**
     * Example: sso(true) alone gives true; adding noSso(true) makes it false; noSso(true) alone
     * also gives false.
     */
    public boolean sso() { return m_sso && !m_noSso; }

    /** Loads the url as it is, with no SSO authentication. */
    public WebAppUrlData noSso(boolean noSso) { m_noSso = noSso; return this; }
    public boolean noSso() { return m_noSso; }

    /** Skips SSO: loads the url as it is. */
    public boolean skipsSso() { return m_noSso; }

    public WebAppUrlData ssoType(String ssoType) { m_ssoType = ssoType; return this; }
    public String ssoType() { return m_ssoType; }

    public WebAppUrlData defaultSsoType(boolean defaultSsoType) { m_defaultSsoType = defaultSsoType; return this; }
    public boolean defaultSsoType() { return m_defaultSsoType; }

    public WebAppUrlData setFullscreen(boolean fullscreen) { m_fullscreen = fullscreen; return this; }

    public WebAppUrlData setLive(boolean live) { m_live = live; return this; }

    public WebAppUrlData setEmbedded(boolean embedded) { m_embedded = embedded; return this; }
    public boolean isEmbedded() { return m_embedded; }

    public WebAppUrlData simplified(boolean simplified) { m_simplified = simplified; return this; }
    public boolean isSimplified() { return m_simplified; }

    /** The account page (action, page, parameters) the web app opens with. */
    public WebAppUrlData authHeader(AuthHeader header) { m_authHeader = header; return this; }
    public AuthHeader authHeader() { return m_authHeader; }

    public WebAppUrlData items(List items) { m_items = items; return this; }
    public List items() { return m_items; }

    public WebAppUrlData displayRules(List<String> displayRules) { m_displayRules = displayRules; return this; }
    public List<String> displayRules() { return m_displayRules; }

    public WebAppUrlData pageFlags(List<String> pageFlags) { m_pageFlags = pageFlags; return this; }
    public List<String> pageFlags() { return m_pageFlags; }

    /** Extra named parameters; a null value removes the name. */
    public WebAppUrlData setParams(Map<String, String> params) {
        // A null map changes nothing. Each entry goes through param, so a null value in the map
        // removes that name instead of storing null.
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                param(e.getKey(), e.getValue());
            }
        }
        return this;
    }

    public WebAppUrlData param(String name, String value) {
        // Because null becomes a removal, a name set to null and a name never set look the same to
        // lookup and params.
        if (value == null) {
            m_params.remove(name);
        } else {
            m_params.put(name, value);
        }
        return this;
    }

    /**
     * Returns the live map, not a copy, so a caller that changes it changes this data and what
     * writeToParcel and merge see later.
     */
    public Map<String, String> params() { return m_params; }

    /** The value of the named extra parameter, or null. */
    public String lookup(String name) { return m_params.get(name); }

    /** The screen or process the web app was opened from (kept as the "sourceProcess" parameter). */
    public WebAppUrlData sourceProcess(String process) { return param("sourceProcess", process); }
    public String sourceProcess() { return lookup("sourceProcess"); }

    /**
     * Takes over each value the other data sets (non-null values, true flags and its extra
     * parameters); values the other data leaves unset stay as they are.
     */
    public WebAppUrlData merge(WebAppUrlData other) {
        // Merging null leaves this data as it was and still returns it for chaining.
        if (other == null) {
            return this;
        }
        // A null field in the other data never clears a value here, so merge can only fill in or
        // replace. Example: with title "A" and url "u1" here, and title null and url "u2" in the
        // other data, the result keeps "A" and takes "u2".
        if (other.m_url != null) m_url = other.m_url;
        if (other.m_relativeUrl != null) m_relativeUrl = other.m_relativeUrl;
        if (other.m_conidEx != null) m_conidEx = other.m_conidEx;
        if (other.m_conid != null) m_conid = other.m_conid;
        if (other.m_contractKey != null) m_contractKey = other.m_contractKey;
        if (other.m_typeId != null) m_typeId = other.m_typeId;
        if (other.m_title != null) m_title = other.m_title;
        if (other.m_dynamicTitle != null) m_dynamicTitle = other.m_dynamicTitle;
        if (other.m_codeName != null) m_codeName = other.m_codeName;
        if (other.m_articleId != null) m_articleId = other.m_articleId;
        if (other.m_pushType != null) m_pushType = other.m_pushType;
        if (other.m_accountId != null) m_accountId = other.m_accountId;
        if (other.m_side != null) m_side = other.m_side;
        if (other.m_quantity != null) m_quantity = other.m_quantity;
        if (other.m_orderType != null) m_orderType = other.m_orderType;
        if (other.m_ssoType != null) m_ssoType = other.m_ssoType;
        // Flags are ORed, so merge can switch a flag on but never off; a true here stays true even
        // when the other data has false.
        m_sso |= other.m_sso;
        // Because sso() also checks noSso, merging in data that has noSso set makes sso() false
        // here, even if both sides had sso set.
        m_noSso |= other.m_noSso;
        m_defaultSsoType |= other.m_defaultSsoType;
        m_fullscreen |= other.m_fullscreen;
        m_live |= other.m_live;
        m_embedded |= other.m_embedded;
        m_simplified |= other.m_simplified;
        // The header and the three lists are taken by reference, not copied, so afterwards both
        // objects share them.
        if (other.m_authHeader != null) m_authHeader = other.m_authHeader;
        if (other.m_items != null) m_items = other.m_items;
        if (other.m_displayRules != null) m_displayRules = other.m_displayRules;
        if (other.m_pageFlags != null) m_pageFlags = other.m_pageFlags;
        // For a name both sides hold, the other data's value replaces this one. Names only this
        // side has are kept.
        m_params.putAll(other.m_params);
        return this;
    }

    @Override
    public WebAppUrlData clone() {
        try {
            // super.clone copies every field as it is, so the mutable members below are replaced.
            // Strings, the Integer and the booleans can stay shared.
            WebAppUrlData copy = (WebAppUrlData) super.clone();
            copy.m_params = new HashMap<>(m_params);
            copy.m_authHeader = m_authHeader != null ? m_authHeader.copy() : null;
            // A new list with the same element objects: adding or removing items on one side is
            // not seen by the other, but the elements themselves are shared.
            copy.m_items = m_items != null ? new ArrayList(m_items) : null;
            copy.m_displayRules = m_displayRules != null ? new ArrayList<>(m_displayRules) : null;
            copy.m_pageFlags = m_pageFlags != null ? new ArrayList<>(m_pageFlags) : null;
            return copy;
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so super.clone does not throw here; the checked
            // exception only has to be caught.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "WebAppUrlData[url=" + m_url + ", relativeUrl=" + m_relativeUrl + ", conidEx=" + m_conidEx
                + ", sso=" + m_sso + ", noSso=" + m_noSso + ", params=" + m_params + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each write has a read at the same position in WebAppUrlData(Parcel). Changing the order
        // on one side only shifts every later read, including the WebAppOptions flag written after
        // these.
        dest.writeString(m_url);
        dest.writeString(m_relativeUrl);
        dest.writeString(m_conidEx);
        dest.writeValue(m_conid);
        dest.writeString(m_contractKey);
        dest.writeString(m_typeId);
        dest.writeString(m_title);
        dest.writeString(m_dynamicTitle);
        dest.writeString(m_codeName);
        dest.writeString(m_articleId);
        dest.writeString(m_pushType);
        dest.writeString(m_accountId);
        dest.writeString(m_side);
        dest.writeString(m_quantity);
        dest.writeString(m_orderType);
        dest.writeString(m_ssoType);
        // The seven flags go as one array in this order. The reader allocates exactly seven slots,
        // so adding a flag means changing this array, the reader's size and its index mapping.
        dest.writeBooleanArray(new boolean[] {m_sso, m_noSso, m_defaultSsoType, m_fullscreen, m_live, m_embedded, m_simplified});
        // Each element of items must be a value a Parcel can write. A null list reads back as
        // null.
        dest.writeList(m_items);
        dest.writeStringList(m_displayRules);
        dest.writeStringList(m_pageFlags);
        dest.writeMap(m_params);
        // A 1 or 0 marker comes first so the reader knows whether header fields follow. The header
        // is written field by field, not as a Parcelable.
        dest.writeInt(m_authHeader != null ? 1 : 0);
        if (m_authHeader != null) {
            dest.writeString(m_authHeader.getAction());
            dest.writeString(m_authHeader.getPage());
            dest.writeInt(m_authHeader.isDirect() ? 1 : 0);
            dest.writeMap(m_authHeader.getParameters());
            dest.writeString(m_authHeader.getHeader());
        }
    }

    protected WebAppUrlData(Parcel in) {
        // This class's loader is passed to readValue, readArrayList and readMap so they can
        // resolve the classes of the values they read back.
        ClassLoader loader = WebAppUrlData.class.getClassLoader();
        m_url = in.readString();
        m_relativeUrl = in.readString();
        m_conidEx = in.readString();
        m_conid = (Integer) in.readValue(loader);
        m_contractKey = in.readString();
        m_typeId = in.readString();
        m_title = in.readString();
        m_dynamicTitle = in.readString();
        m_codeName = in.readString();
        m_articleId = in.readString();
        m_pushType = in.readString();
        m_accountId = in.readString();
        m_side = in.readString();
        m_quantity = in.readString();
        m_orderType = in.readString();
        m_ssoType = in.readString();
        // Must be seven long, the length the writer used, because Parcel.readBooleanArray rejects
        // a different length.
        boolean[] flags = new boolean[7];
        in.readBooleanArray(flags);
        m_sso = flags[0];
        m_noSso = flags[1];
        m_defaultSsoType = flags[2];
        m_fullscreen = flags[3];
        m_live = flags[4];
        m_embedded = flags[5];
        m_simplified = flags[6];
        m_items = in.readArrayList(loader);
        m_displayRules = in.createStringArrayList();
        m_pageFlags = in.createStringArrayList();
        // The field initializer has already set m_params to an empty HashMap before this body
        // runs, so readMap fills it in place.
        in.readMap(m_params, loader);
        // The five header values follow only when the marker is nonzero; with 0, m_authHeader
        // stays null.
        if (in.readInt() != 0) {
            String action = in.readString();
            String page = in.readString();
            boolean direct = in.readInt() != 0;
            HashMap<String, String> headerParams = new HashMap<>();
            in.readMap(headerParams, loader);
            // The header text, read last to match the writer, is set after construction through
            // header(...).
            m_authHeader = new AuthHeader(action, page, direct, headerParams).header(in.readString());
        }
    }

    /**
     * The platform uses this to rebuild instances from a parcel. WebAppOptions declares its own so
     * that its extra flag is read too.
     */
    public static final Creator<WebAppUrlData> CREATOR = new Creator<WebAppUrlData>() {
        @Override
        public WebAppUrlData createFromParcel(Parcel in) {
            return new WebAppUrlData(in);
        }

        @Override
        public WebAppUrlData[] newArray(int size) {
            return new WebAppUrlData[size];
        }
    };
}
