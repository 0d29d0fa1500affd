package app.intro;

/**
 * What an FYI notice shows: its title and text.
 */
public class NoticeContent {
    public final String title;
    public final String text;

    public NoticeContent(String title, String text) {
        this.title = title;
        this.text = text;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}
