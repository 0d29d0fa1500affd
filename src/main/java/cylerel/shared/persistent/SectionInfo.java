package cylerel.shared.persistent;

/** A section of the contract-details screen as its presenter sees it. */
public interface SectionInfo {

    /** Where a web-driven section loads from. */
    final class WebDrivenInfo {
        private final String m_typeId;
        private final String m_url;
        private final String m_symbol;

        public WebDrivenInfo(String typeId, String url, String symbol) {
            m_typeId = typeId;
            m_url = url;
            m_symbol = symbol;
        }

        public String typeId() {
            return m_typeId;
        }

        public String url() {
            return m_url;
        }

        /** The symbol shown with the section; empty for none. */
        public String symbol() {
            return m_symbol;
        }
    }

    String id();

    /** The section's title. */
    String options();

    /** The name of the section's web page (without ".html"). */
    String pageName();

    WebDrivenInfo webDrivenInfo();
}
