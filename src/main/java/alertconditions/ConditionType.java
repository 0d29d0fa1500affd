package alertconditions;

/** The category of an alert condition; DEFAULT is the one a new alert of a contract starts with. */
public enum ConditionType {
    DEFAULT;

    /** The code the alert editor stores for the category. */
    public String code() {
        return name();
    }
}
