package app.login;

import org.junit.After;
import org.junit.Before;

import stubs.broker.StubBrokerServer;

/**
 * A test from the start against its own stand-in server: started before each test with the data file's lines (and
 * the ones given here), stopped after it once the screens are closed and the user logged out (FromStart.stop).
 */
public abstract class FromStartServerTest {
    private final String[] m_serverData;
    protected StubBrokerServer server;

    /** serverData: data lines the server reads beside its data file's. */
    protected FromStartServerTest(String... serverData) {
        m_serverData = serverData;
    }

    @Before
    public void startServer() throws Exception {
        server = FromStart.server(m_serverData);
    }

    @After
    public void stopServer() throws Exception {
        FromStart.stop(server);
    }
}
