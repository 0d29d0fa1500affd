package alerts;

import alertconditions.ConditionData;

/** A condition of an alert, made from the builder's values. */
public class AlertCondition extends ConditionData {
    public AlertCondition(ConditionData.AlertBuilder builder) {
        super(builder);
    }
}
