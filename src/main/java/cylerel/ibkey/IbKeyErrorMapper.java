/*
 * Maps each KeyCallbackError to a title string id, a message string id and a recoverable flag. It
 * does this through three static arrays indexed by the enum's ordinal, filled once in the static
 * initializer. Titles default to the generic title and recoverability defaults to true. A missing
 * message id is replaced at lookup time by the generic message, and an error is logged. The three
 * getters look up the status passed to them, not the key given to the constructor.
 */
package cylerel.ibkey;

import IBKeyApi.KeyCallbackError;

import keyerror.KeyErrorInfo;

import strings.ResourceStrings;

import java.util.Arrays;

import res.StringIds;

import utils.LogUtils;

public class IbKeyErrorMapper extends KeyErrorInfo {
    /**
     * All three arrays have one slot per KeyCallbackError constant, indexed by ordinal(), so every
     * constant has an entry. They are filled only by the static block below.
     */
    public static final int[] titleIds;
    public static final int[] messageIds;
    public static final boolean[] recoverableFlags;

    static {
        // Sized from the enum at class init, so a constant without a line below still gets the
        // default title, recoverable true and message id 0.
        titleIds = new int[KeyCallbackError.values().length];
        messageIds = new int[titleIds.length];
        recoverableFlags = new boolean[titleIds.length];
        // Every title starts as the generic one; only CONNECTION_TIMED_OUT is given its own below.
        Arrays.fill(titleIds, StringIds.IBKEY_ERROR_TITLE);
        // per error: message (aka "description") and whether it is recoverable

        Arrays.fill(recoverableFlags, true);

        // Each line maps one constant to its message. A constant with no line keeps 0, which
        // getDescription replaces.
        messageIds[KeyCallbackError.ERROR.ordinal()] = StringIds.IBKEY_ERROR;
        messageIds[KeyCallbackError.SERVER_ERROR.ordinal()] = StringIds.IBKEY_ERROR_SERVER_ERROR;
        messageIds[KeyCallbackError.NO_SERVER_ENVIRONMENT.ordinal()] = StringIds.IBKEY_ERROR_NO_SERVER_ENVIRONMENT;
        messageIds[KeyCallbackError.SERVER_INVALID_VERSION.ordinal()] = StringIds.IBKEY_ERROR_SERVER_INVALID_VERSION;
        messageIds[KeyCallbackError.SRPINIT_LOOP_SAFEGUARD.ordinal()] = StringIds.IBKEY_ERROR_SRPINIT_LOOP_SAFEGUARD;
        // False is set for eight constants in all: SRPINIT_LOOP_SAFEGUARD,
        // CLIENT_SERVER_M2_MISMATCH, PHONE_DATA_NOT_SET, M1_REJECTED, SE_SMS_NOT_VALIDATED,
        // SECOND_FACTOR_AUTH_FAILED, NO_NETWORK_CONNECTIVITY and QR_CODE_SESSION_ID_MALFORMED. All
        // others stay true.
        recoverableFlags[KeyCallbackError.SRPINIT_LOOP_SAFEGUARD.ordinal()] = false;
        messageIds[KeyCallbackError.CLIENT_SERVER_M2_MISMATCH.ordinal()] = StringIds.IBKEY_ERROR_CLIENT_SERVER_M2_MISMATCH;
        recoverableFlags[KeyCallbackError.CLIENT_SERVER_M2_MISMATCH.ordinal()] = false;
        messageIds[KeyCallbackError.UNKNOWN_SECOND_FACTOR_TYPE.ordinal()] = StringIds.IBKEY_ERROR_UNKNOWN_SECOND_FACTOR_TYPE;
        messageIds[KeyCallbackError.USER_NOT_ALLOWED.ordinal()] = StringIds.IBKEY_ERROR_USER_NOT_ALLOWED;
        messageIds[KeyCallbackError.INVALID_CHALLENGE_RESPONSE.ordinal()] = StringIds.IBKEY_ERROR_INVALID_CHALLENGE_RESPONSE;
        messageIds[KeyCallbackError.INVALID_COUNTRY_CODE.ordinal()] = StringIds.IBKEY_ERROR_INVALID_COUNTRY_CODE;
        messageIds[KeyCallbackError.PHONE_DATA_NOT_SET.ordinal()] = StringIds.IBKEY_ERROR_PHONE_DATA_NOT_SET;
        recoverableFlags[KeyCallbackError.PHONE_DATA_NOT_SET.ordinal()] = false;
        messageIds[KeyCallbackError.MISSING_MODULUS_OR_EXPONENT.ordinal()] = StringIds.IBKEY_ERROR_MISSING_MODULUS_OR_EXPONENT;
        messageIds[KeyCallbackError.ACTIVATION_FAILED.ordinal()] = StringIds.IBKEY_ERROR_ACTIVATION_FAILED;
        messageIds[KeyCallbackError.ACTIVATION_FAILED_OCRA.ordinal()] = StringIds.IBKEY_ERROR_ACTIVATION_FAILED_OCRA;
        messageIds[KeyCallbackError.PIN_CHANGE_FAILED.ordinal()] = StringIds.IBKEY_ERROR_PIN_CHANGE_FAILED;
        messageIds[KeyCallbackError.MAX_LOGINS_REACHED.ordinal()] = StringIds.IBKEY_ERROR_MAX_LOGINS_REACHED;
        messageIds[KeyCallbackError.DC_01_INSUFFCIENT_FUNDS.ordinal()] = StringIds.IBKEY_ERROR_DC_01_INSUFFICIENT_FUNDS;
        messageIds[KeyCallbackError.CV_103_HMAC_FAILED.ordinal()] = StringIds.IBKEY_ERROR_CV_103_HMAC_FAILED;
        messageIds[KeyCallbackError.INIT_RECOVER_DATA_AUTH_LOSS_FALSE.ordinal()] = StringIds.IBKEY_ERROR_INIT_RECOVER_DATA_AUTH_LOSS_FALSE;
        messageIds[KeyCallbackError.FAILED_TO_SAVE_DATA.ordinal()] = StringIds.IBKEY_ERROR_FAILED_TO_SAVE_DATA;
        messageIds[KeyCallbackError.FAILED_TO_READ_DATA.ordinal()] = StringIds.IBKEY_ERROR_FAILED_TO_READ_DATA;
        messageIds[KeyCallbackError.APP_NOT_ACTIVATED.ordinal()] = StringIds.IBKEY_ERROR_APP_NOT_ACTIVATED;
        messageIds[KeyCallbackError.UUID_CHANGED.ordinal()] = StringIds.IBKEY_ERROR_UUID_CHANGED;
        messageIds[KeyCallbackError.COULD_NOT_VERIFY_CHALLENGE.ordinal()] = StringIds.IBKEY_ERROR_COULD_NOT_VERIFY_CHALLENGE;
        messageIds[KeyCallbackError.INCOMPLETE_SERVER_RESPONSE.ordinal()] = StringIds.IBKEY_ERROR_INCOMPLETE_SERVER_RESPONSE;
        messageIds[KeyCallbackError.INVALID_SEAMLESS_AUTH_URL.ordinal()] = StringIds.IBKEY_ERROR_INVALID_SEAMLESS_AUTH_URL;
        messageIds[KeyCallbackError.NO_DATA_DELIVERY_MSG_FOUND.ordinal()] = StringIds.IBKEY_ERROR_NO_DATA_DELIVERY_MSG_FOUND;
        messageIds[KeyCallbackError.M1_REJECTED.ordinal()] = StringIds.IBKEY_ERROR_M1_REJECTED;
        recoverableFlags[KeyCallbackError.M1_REJECTED.ordinal()] = false;
        messageIds[KeyCallbackError.DC_99_UNABLE_TO_CREDIT_CHECK.ordinal()] = StringIds.IBKEY_ERROR_DC_99_UNABLE_TO_CREDIT_CHECK;
        messageIds[KeyCallbackError.DC_100_SYSTEM_ERROR.ordinal()] = StringIds.IBKEY_ERROR_DC_100_SYSTEM_ERROR;
        messageIds[KeyCallbackError.DC_101_INVALID_IB_KEY.ordinal()] = StringIds.IBKEY_ERROR_DC_101_INVALID_IB_KEY;
        messageIds[KeyCallbackError.DC_102_INVALID_PRN.ordinal()] = StringIds.IBKEY_ERROR_DC_102_INVALID_PRN;
        messageIds[KeyCallbackError.DC_103_INVALID_HMAC.ordinal()] = StringIds.IBKEY_ERROR_DC_103_INVALID_HMAC;
        messageIds[KeyCallbackError.SE_WEB_SERVER_ERROR.ordinal()] = StringIds.IBKEY_ERROR_SE_WEB_SERVER_ERROR;
        messageIds[KeyCallbackError.CV_100_SERVER_EXCEPTION.ordinal()] = StringIds.IBKEY_ERROR_CV_100_SERVER_EXCEPTION;
        messageIds[KeyCallbackError.CV_101_INVALID_IB_KEY.ordinal()] = StringIds.IBKEY_ERROR_CV_101_INVALID_IB_KEY;
        messageIds[KeyCallbackError.SEAMLESS_FROM_TWS_INCOMPLETE.ordinal()] = StringIds.IBKEY_ERROR_SEAMLESS_FROM_TWS_INCOMPLETE;
        messageIds[KeyCallbackError.SEAMLESS_FROM_TWS_NO_VERIFIER.ordinal()] = StringIds.IBKEY_ERROR_SEAMLESS_FROM_TWS_NO_VERIFIER;
        messageIds[KeyCallbackError.SEAMLESS_FROM_TWS_INVALID_CALLBACK.ordinal()] = StringIds.IBKEY_ERROR_SEAMLESS_FROM_TWS_INVALID_CALLBACK;
        messageIds[KeyCallbackError.NO_INPUT_PIN.ordinal()] = StringIds.IBKEY_ERROR_NO_INPUT_PIN;
        messageIds[KeyCallbackError.SE_UNKNOWN_USER.ordinal()] = StringIds.IBKEY_ERROR_SE_UNKNOWN_USER;
        messageIds[KeyCallbackError.SE_SMS_NOT_VALIDATED.ordinal()] = StringIds.IBKEY_ERROR_SE_SMS_NOT_VALIDATED;
        recoverableFlags[KeyCallbackError.SE_SMS_NOT_VALIDATED.ordinal()] = false;
        messageIds[KeyCallbackError.APP_NOT_ACTIVE.ordinal()] = StringIds.IBKEY_ERROR_APP_NOT_ACTIVE;
        messageIds[KeyCallbackError.SE_USER_LOCKED_OUT.ordinal()] = StringIds.IBKEY_ERROR_SE_USER_LOCKED_OUT;
        messageIds[KeyCallbackError.APP_ALREADY_ACTIVE.ordinal()] = StringIds.IBKEY_ERROR_APP_ALREADY_ACTIVE;
        messageIds[KeyCallbackError.SECOND_FACTOR_AUTH_FAILED.ordinal()] = StringIds.IBKEY_ERROR_SECOND_FACTOR_AUTH_FAILED;
        recoverableFlags[KeyCallbackError.SECOND_FACTOR_AUTH_FAILED.ordinal()] = false;
        messageIds[KeyCallbackError.SEAMLESS_AUTH_EXPIRED.ordinal()] = StringIds.IBKEY_ERROR_SEAMLESS_AUTH_EXPIRED;
        messageIds[KeyCallbackError.NO_NETWORK_CONNECTIVITY.ordinal()] = StringIds.IBKEY_ERROR_NO_NETWORK_CONNECTIVITY;
        recoverableFlags[KeyCallbackError.NO_NETWORK_CONNECTIVITY.ordinal()] = false;
        messageIds[KeyCallbackError.INVALID_USER_TOKEN.ordinal()] = StringIds.IBKEY_ERROR_INVALID_USER_TOKEN;
        // The only constant with a title other than IBKEY_ERROR_TITLE; its message is set
        // separately on the next line.
        titleIds[KeyCallbackError.CONNECTION_TIMED_OUT.ordinal()] = StringIds.IBKEY_ERROR_CONNECTION_TIMED_OUT_TITLE;
        messageIds[KeyCallbackError.CONNECTION_TIMED_OUT.ordinal()] = StringIds.IBKEY_ERROR_CONNECTION_TIMED_OUT;
        messageIds[KeyCallbackError.HTTP_CONNECTION_FAILED.ordinal()] = StringIds.IBKEY_ERROR_HTTP_CONNECTION_FAILED;
        messageIds[KeyCallbackError.INVALID_JSON_RESPONSE.ordinal()] = StringIds.IBKEY_ERROR_INVALID_JSON_RESPONSE;
        messageIds[KeyCallbackError.DIRECT_DEBIT_REQUEST_EXPIRED.ordinal()] = StringIds.IBKEY_ERROR_DIRECT_DEBIT_REQUEST_EXPIRED;
        // These map to the generic IBKEY_ERROR explicitly, so they show the same text as the 0
        // fallback but do not log an error.
        messageIds[KeyCallbackError.DIRECT_DEBIT_INVALID_REQUEST_ID.ordinal()] = StringIds.IBKEY_ERROR;
        messageIds[KeyCallbackError.DIRECT_DEBIT_NO_EXISTING_SESSION.ordinal()] = StringIds.IBKEY_ERROR;
        messageIds[KeyCallbackError.CHECK_SCAN_ERROR.ordinal()] = StringIds.IBKEY_ERROR;
        messageIds[KeyCallbackError.QR_CODE_SESSION_ID_MALFORMED.ordinal()] = StringIds.IBKEY_ERROR_QR_CODE_SESSION_ID_MALFORMED;
        recoverableFlags[KeyCallbackError.QR_CODE_SESSION_ID_MALFORMED.ordinal()] = false;
        messageIds[KeyCallbackError.QR_CODE_SESSION_ID_INVALID.ordinal()] = StringIds.IBKEY_ERROR_QR_CODE_SESSION_ID_INVALID;
        // Also the generic message; the other two QR_CODE_SESSION_ID constants have their own
        // texts.
        messageIds[KeyCallbackError.QR_CODE_SESSION_ID_NOT_ELIGIBLE.ordinal()] = StringIds.IBKEY_ERROR;
    }

    /**
     * The key goes to the base class; the getters below ignore it and look up their status
     * argument.
     */
    public IbKeyErrorMapper(KeyCallbackError key) {
        super(key);
    }

    @Override
    public boolean isRecoverable(KeyCallbackError status) {
        // A null status throws NullPointerException at ordinal(); the same holds for the other two
        // getters.
        return recoverableFlags[status.ordinal()];
    }

    @Override
    public String getTitle(KeyCallbackError status) {
        // The string is resolved from its id on each call.
        return ResourceStrings.getString(titleIds[status.ordinal()]);
    }

    @Override
    public String getDescription(KeyCallbackError status) {
        // Example: a status whose ordinal was never assigned reads 0, so IBKEY_ERROR is used and
        // that ordinal is logged.
        int id = messageIds[status.ordinal()];
        if (id == 0) {
            id = StringIds.IBKEY_ERROR;
            LogUtils.logError("There is no UI description text for IB Key ERROR no " + status.ordinal());
        }
        // Mapped and fallback ids go through the same placeholder call, so the generic text is
        // given the same three placeholder names.
        return ResourceStrings.getStringWithPlaceholders(id, "${mobileTws}", "${keyApp}", "${supportContacts}");
    }
}
