/*
 * Keeps demo sign-in credentials as items of the inherited list and turns each one to and from a
 * list of four strings: email, password, confirmation and GDPR answer. toList writes null fields
 * as empty strings, and createUserSet turns empty or missing entries back into null, so any field
 * survives the round trip except an empty string. getValue reads only the first stored item.
 */
package cylerel.shared.persistent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import login.UserCredentialsForDemoEmail;
import z7.ArrayListAdapter;

/** The stored demo sign-in credentials (email, password, confirmation, GDPR answer). */
public class DemoEmailStorage extends ArrayListAdapter {

    public DemoEmailStorage() {
        super("demo");
    }

    public List getEmails() {
        return getItems();
    }

    public void setEmails(List emails) {
        // This replaces the contents rather than merging, and a null list just empties the store.
        getItems().clear();
        if (emails != null) {
            getItems().addAll(emails);
        }
    }

    public boolean remove(UserCredentialsForDemoEmail credentials) {
        return getItems().remove(credentials);
    }

    /** A field of the stored credentials ("email", "password", "confirmPassword", "gdprAccepted"), null when none. */
    public String getValue(String key) {
        if (getItems().isEmpty()) {
            return null;
        }
        // Only the first item counts here; any further items are never read.
        UserCredentialsForDemoEmail c = (UserCredentialsForDemoEmail) getItems().get(0);
        switch (key) {
            case "email":
                return c.email;
            case "password":
                return c.password;
            case "confirmPassword":
                return c.confirmPassword;
            case "gdprAccepted":
                // The answer is returned as text, so Boolean.TRUE comes back as "true".
                return c.gdprAccepted == null ? null : c.gdprAccepted.toString();
            default:
                return null;
        }
    }

    @Override
    public List toList(Object item) {
        UserCredentialsForDemoEmail c = (UserCredentialsForDemoEmail) item;
        return new ArrayList(Arrays.asList(nz(c.email), nz(c.password), nz(c.confirmPassword),
                c.gdprAccepted == null ? "" : c.gdprAccepted.toString()));
    }

    @Override
    public Object createUserSet(List values) {
        // A list shorter than four gives no GDPR answer. For example, ["a@b","p","p","true"]
        // rebuilds with Boolean.TRUE, while "" gives null; Boolean.valueOf reads any other text as
        // false.
        String gdpr = values.size() > 3 ? (String) values.get(3) : "";
        return new UserCredentialsForDemoEmail(field(values, 0), field(values, 1), field(values, 2),
                gdpr.isEmpty() ? null : Boolean.valueOf(gdpr));
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String field(List values, int i) {
        String s = values.size() > i ? (String) values.get(i) : "";
        return s.isEmpty() ? null : s;
    }
}
