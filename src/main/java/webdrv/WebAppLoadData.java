package webdrv;

/**
 * What a web-driven screen loads into its web view: the url, and whether the page is reloaded even
 * when it is the one already shown.
 */
public class WebAppLoadData {
    private String m_url;
    private boolean m_reload;

    public WebAppLoadData(String url) {
        m_url = url;
    }

    public String getUrl() {
        return m_url;
    }

    public void setUrl(String url) {
        m_url = url;
    }

    public boolean isReload() {
        return m_reload;
    }

    public void setReload(boolean reload) {
        m_reload = reload;
    }

    @Override
    public String toString() {
        return "WebAppLoadData[url=" + m_url + ", reload=" + m_reload + "]";
    }
}
