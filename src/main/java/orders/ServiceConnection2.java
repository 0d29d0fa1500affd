/*
 * Pairs a name with an AccountFields field format and registers itself with OrderFields when
 * constructed. It reports the format's tag as the server version and parses paths through the
 * format into field values.
 */
package orders;

import fields.AccountFields;
import fields.AccountFieldValue;

public class ServiceConnection2 {
    public final String name;
    public final AccountFields.FieldFormat service;

    public ServiceConnection2(String name, AccountFields.FieldFormat service) {
        this.name = name;
        this.service = service;

        // Each new instance is passed to OrderFields.register as soon as both fields are set.
        OrderFields.register(this);
    }

    public int getServerVersion() {
        return this.service.tag();
    }

    public AccountFieldValue getChannel(String path) {
        return this.service.parse(path);
    }
}
