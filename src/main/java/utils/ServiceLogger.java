package utils;

/** The logger of a web-socket service, tagged with the service's name. */
public class ServiceLogger extends TaggedLogger {

    public ServiceLogger(String tag) {
        super(tag);
    }
}
