package impactlist;

/** What the title bar of an impact list screen shows: its title. */
public class TitleDataModel {
    public final String title;

    public TitleDataModel(String title) {
        this.title = title;
    }
}
