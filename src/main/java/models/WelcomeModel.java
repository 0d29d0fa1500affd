package models;

/**
 * The model of the welcome flow, registered under TYPE.
 */
public class WelcomeModel {
    public static final String TYPE = "WelcomeModel";
}
