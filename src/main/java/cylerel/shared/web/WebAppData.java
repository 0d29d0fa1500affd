package cylerel.shared.web;

/**
 * What a web app processor has loaded: the url of the page now shown.
 */
public class WebAppData {
    private volatile String m_url;

    public String getUrl() {
        return m_url;
    }

    public void setUrl(String url) {
        m_url = url;
    }
}
