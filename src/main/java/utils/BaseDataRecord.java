/*
 * Wraps an incoming request as a record with an object key and an optional numeric key. The
 * constructor calls the subclass's extractKey when a message is given, and otherwise uses the
 * caller's key. It falls back to createKey when neither yields a key. The numeric key comes from
 * the message's RECORD_KEY field and is set only when that text contains no '-'.
 */
package utils;

import java.util.List;

import fields.AccountFields;
import messages.BaseRequest;

public abstract class BaseDataRecord {

    public final BaseRequest source;
    public final Object key;
    public Long numericKey;

    public BaseDataRecord(BaseRequest msg) {
        this(msg, null);
    }

    /**
     * extractKey and createKey run during construction, before subclass field initializers, so
     * overrides must not depend on subclass fields.
     */
    public BaseDataRecord(BaseRequest msg, Object incomingKey) {
        source = msg;
        if(msg != null) {
            // A non-null message always supplies the key
            incomingKey = extractKey(msg);
        }
        if (incomingKey == null) {
            LogUtils.logInfo("BaseDataRecord key was not initialized from messages or incoming id. Random key will be used");
        }
        // With a non-null message the caller's key is discarded, so a null from extractKey leads
        // to createKey rather than to incomingKey.
        key = incomingKey != null ? incomingKey : createKey();

        Long generatedNumericKey;
        String sKey = null;
        if (msg != null) {
            sKey = AccountFields.RECORD_KEY.getValue(msg);
        }
        // For example "123" gives 123L, while "12-3" or an empty value gives null; text like "abc"
        // logs an error in parseNumericKey and also gives null.
        if (util.StringUtils.isNotEmpty(sKey) && sKey.indexOf('-') == -1) {
            generatedNumericKey = parseNumericKey(sKey);
        } else {
            generatedNumericKey = null;
        }
        numericKey = generatedNumericKey;
    }

    /**
     * Returns null for empty or unparsable text instead of throwing.
     */
    public static Long parseNumericKey(String sKey) {
        Long res = null;
        try {
            if (util.StringUtils.isNotEmpty(sKey) ) {
                res = Long.parseLong(sKey);
            }
        } catch (NumberFormatException nmbrExc) {
            LogUtils.logError("Unable to convert string to long: " + sKey);
        }
        return res;
    }

    abstract public Object createKey();

    public Long getNumericKey() {
        return numericKey;
    }

    abstract public Object extractKey(BaseRequest msg);

    public Object getKey() {
        return key;
    }

    abstract public void copyFrom(BaseDataRecord other);

    public BaseRequest getSource() {
        return source;
    }

    public void setNumericKey(Long numericKey) {
        this.numericKey = numericKey;
    }

    /**
     * Requires a non-null source; records built without a message throw NullPointerException here.
     */
    public List getItems() {
        return source.getItems();
    }

    @Override
    public String toString() {
        return "BaseDataRecord[" + source + ']';
    }
}
