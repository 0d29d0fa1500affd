/*
 * Holds static configuration for subclasses that serve shared data: the accepted authority names,
 * three empty URI matchers and the data URIs under one authority. It also has an enable check that
 * combines a force flag with the auth session state.
 */
package cylerel.shared.content;

import android.content.ContentProvider;
import android.content.UriMatcher;
import android.net.Uri;

import com.connection.auth2.AuthSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base content provider for the data shared between the TWS applications.
 */
public abstract class TwsDataContentProvider extends ContentProvider {
    /**
     * A raw List; the three authorities are copied into a mutable ArrayList, so entries can be
     * added at runtime.
     */
    public static final List authorities = new ArrayList<>(Arrays.asList(
            "atws_app.data.shared.anycontentprovider.provider",
            "impact_app.data.shared.anycontentprovider.provider",
            "gt_app.data.shared.anycontentprovider.provider"
    ));
    /**
     * Each matcher starts with NO_MATCH as its root code, so a URI not registered later resolves
     * to NO_MATCH.
     */
    public static UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    public static UriMatcher ibKeyMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    public static UriMatcher testMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    public static final Uri ibKeyDataUri = Uri.parse("content://atws_app.data.shared.anycontentprovider.provider/ibtws_ibkey_data");
    public static final Uri ibKeyDataUriCopy = Uri.parse("content://atws_app.data.shared.anycontentprovider.provider/ibtws_ibkey_data");
    public static final Uri testDataUri = Uri.parse("content://atws_app.data.shared.anycontentprovider.provider/ibtws_test_data");

    public static boolean forceEnabled = false;

    /**
     * forceEnabled lets the provider report enabled without an active auth session.
     */
    public static boolean isEnabled() {
        return forceEnabled || AuthSession.isActive();
    }
}
