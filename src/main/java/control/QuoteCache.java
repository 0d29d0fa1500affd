package control;

/** The session's quotes (last values by contract key) kept between screens; cleared when the session ends. */
public class QuoteCache extends SessionEntries {

    private static final QuoteCache INSTANCE = new QuoteCache();

    public static QuoteCache getInstance() {
        return INSTANCE;
    }
}
