package orders;

import fields.AccountFields;
import messages.BaseRequest;

/**
 * Request type "EX". The constructor already calls initialize(), so create() only adds fields.
 */
public class ExerciseRequest extends BaseRequest {
    public ExerciseRequest() {
        super("EX");
        initialize();
    }

    public static ExerciseRequest create(String code) {
        ExerciseRequest request = new ExerciseRequest();
        request.add(AccountFields.ACCOUNT_ID.of(code));

        return request;
    }

    /**
     * Same as create(), plus the override flag set to true.
     */
    public static ExerciseRequest createWithOverride(String code) {
        ExerciseRequest request = create(code);
        request.add(AccountFields.OVERRIDE.of(true));

        return request;
    }
}
