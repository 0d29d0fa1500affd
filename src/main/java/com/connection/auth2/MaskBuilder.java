package com.connection.auth2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects the tokens a login presents and writes them as the login's TOKENS field:
 * "mask:value;mask:value" (mask = the kind's xyzMaskId; a stored token's value is its hex).
 */
public class MaskBuilder {

    private final Map<XYZSessionTokenType, String> tokens = new LinkedHashMap<>();

    public static MaskBuilder create() {
        return new MaskBuilder();
    }

    public MaskBuilder addToken(XYZSessionTokenType type, String value) {
        if (type != null && value != null && !value.isEmpty()) {
            tokens.put(type, value);
        }
        return this;
    }

    /** Adds a stored token that is ready to present (a null store adds nothing). */
    public MaskBuilder addStore(StoredTokenData store) {
        if (store != null && store.getData() != null && store.getData().isReady()) {
            addToken(store.getType(), TokenUtils.toHex(store.getData().getBytes()));
        }
        return this;
    }

    public boolean isEmpty() {
        return tokens.isEmpty();
    }

    public String build() {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<XYZSessionTokenType, String> e : tokens.entrySet()) {
            if (b.length() > 0) {
                b.append(';');
            }
            b.append(e.getKey().xyzMaskId()).append(':').append(e.getValue());
        }
        return b.toString();
    }
}
