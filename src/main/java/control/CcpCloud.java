package control;

/** The user's settings kept in the server's cloud storage (FEATURES flag "ccpCloud"). */
public class CcpCloud {
    private final ControlFlags flags;

    public CcpCloud(ControlFlags flags) {
        this.flags = flags;
    }

    public boolean inUse() {
        return flags.has("ccpCloud");
    }
}
