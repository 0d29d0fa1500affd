package toast;

/**
 * A wizard the server asks the app to open while it runs: its id, title and the page (link) the
 * wizard runs in.
 */
public class AsyncWizard {
    public final String id;
    public final String title;
    public final String url;

    public AsyncWizard(String id, String title, String url) {
        this.id = id;
        this.title = title;
        this.url = url;
    }

    public String id() {
        return id;
    }

    public String title() {
        return title;
    }

    public String url() {
        return url;
    }

    @Override
    public String toString() {
        return "AsyncWizard[" + id + ": " + title + "]";
    }
}
