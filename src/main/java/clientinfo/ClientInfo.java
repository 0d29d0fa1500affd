package clientinfo;

/**
 * What the client tells the server about itself when a session starts: that it is a mobile
 * client, whether notifications and analytics are on, the device type, the client type code, the
 * language, the geo location setting, the theme code and the session id prefix.
 */
public class ClientInfo {
    public final boolean mobile;
    public final boolean notificationsEnabled;
    public final boolean analyticsEnabled;
    public final String deviceType;
    public final String clientType;
    public final String language;
    public final String geoLocation;
    public final String theme;
    public final String sessionPrefix;

    public ClientInfo(boolean mobile, boolean notificationsEnabled, boolean analyticsEnabled, String deviceType,
                      String clientType, String language, String geoLocation, String theme, String sessionPrefix) {
        this.mobile = mobile;
        this.notificationsEnabled = notificationsEnabled;
        this.analyticsEnabled = analyticsEnabled;
        this.deviceType = deviceType;
        this.clientType = clientType;
        this.language = language;
        this.geoLocation = geoLocation;
        this.theme = theme;
        this.sessionPrefix = sessionPrefix;
    }

    public boolean isMobile() {
        return mobile;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public boolean isAnalyticsEnabled() {
        return analyticsEnabled;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getClientType() {
        return clientType;
    }

    public String getLanguage() {
        return language;
    }

    public String getGeoLocation() {
        return geoLocation;
    }

    public String getTheme() {
        return theme;
    }

    public String getSessionPrefix() {
        return sessionPrefix;
    }

    @Override
    public String toString() {
        return "ClientInfo[mobile=" + mobile + ", notifications=" + notificationsEnabled + ", analytics=" + analyticsEnabled
                + ", device=" + deviceType + ", client=" + clientType + ", language=" + language + ", geo=" + geoLocation
                + ", theme=" + theme + ", prefix=" + sessionPrefix + "]";
    }
}
