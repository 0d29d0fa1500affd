package cylerel.activity.base;

/**
 * An activity that closes itself in its own way when the web app it shows finishes
 * (WebDrivenSubscription.finishWebApp hands the finish to it).
 */
public interface WebAppActivityFinisher {
    void finishWebAppActivity();
}
