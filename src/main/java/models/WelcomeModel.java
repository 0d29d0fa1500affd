package models;

/**
 * The state of the welcome flow kept while its screens are recreated: which carousel page was
 * shown and whether the user already chose to log in.
 */
public class WelcomeModel {
    public static final String TYPE = "WelcomeModel";

    public int carouselPage;
    public boolean loginChosen;
}
