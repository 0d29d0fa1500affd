package app.secure;

/** The IB Key settings the key module reads and writes (implemented by PersistentConfig). */
public interface IbKeyConfigListener {

    boolean isUuidChanged();

    void setUuidChanged(boolean uuidChanged);

    int getIbKeySleep();

    boolean isIbKeyQaMode();

    boolean isIbKeySimulateSlowRecoveryCheck();

    void resetIbKeyState();

    void setIbKeyUuidRecoveryDeclined(boolean ibKeyUuidRecoveryDeclined);

    boolean isExtendedLog();

    boolean isPublicNetwork();
}
