package cylerel.activity.base;

/**
 * An activity that hosts a web app and finishes with it.
 */
public interface IWebAppActivity extends WebAppActivityFinisher {
}
