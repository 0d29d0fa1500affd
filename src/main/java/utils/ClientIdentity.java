package utils;

public abstract class ClientIdentity {
    public static ClientIdentity instance;

    public abstract String getHostName();

    public abstract String getUserName();

    public abstract String getDeviceModel();

    public abstract String getAccountNumber();

    /**
     * Yields "account|secondaryId" only when both parts are non-empty; otherwise null.
     */
    public String getCompositeKey() {
        String key = getAccountNumber();
        String secondaryId = getSecondaryId();
        if(util.StringUtils.isNotEmpty(key) && util.StringUtils.isNotEmpty(secondaryId)) {
            key = util.StringUtils.concat(key, "|", secondaryId);
        } else {
            key = null;
        }
        return key;
    }
    public abstract String getSecondaryId();

    public abstract String getPlatform();

    public abstract String getVersion();

    public abstract String getBuildId();

    public abstract String getLocale();

    /**
     * For example, 0x0001000000000000L folds to 0x0000000100000000, gets bit 41 set, and formats as
     * "02:01:00:00:00:00". Negative input is safe because the mask clears the sign-extended high
     * bits.
     */
    public static String toMacAddress(long mac) {
        // fold the upper 16 bits into the 48-bit address
        mac = (mac & 0x0000ffffffffffffL) ^ (mac >> 16);
        // clear the multicast bit and set the locally administered bit
        mac &= 0x0000feffffffffffL;
        mac |= 0x0000020000000000L;
        // Byte 0, the least significant, becomes the last pair because formatMacAddress prepends.
        int[] macParts = new int[6];
        for(int i = 0; i < 6; i++) {
            macParts[i] = (int)((mac >> (i * 8L)) & 0xffL);
        }
        return formatMacAddress(macParts);
    }

    public abstract boolean isTablet();

    public abstract String getSessionId();

    public abstract boolean isDebugBuild();

    public abstract boolean isEmulator();

    public abstract boolean hasPermission(String permission);

    public abstract void reset();

    public abstract ClientConfig getConfig();

    /** Starts a new client session after a disconnect (the identity's per-session values are renewed). */
    public void resetSession() {
        reset();
    }

    /** The id this install logs in with (DEVICE_ID): the secondary id, or a hash of the account when it has none. */
    public String getDeviceTag() {
        String account = getAccountNumber();
        return resolveId(getSecondaryId(), account != null ? account.hashCode() : 0L);
    }

    /**
     * Folds the 64-bit value into a 32-bit hash and returns it as 8 hex digits.
     */
    public static String toHashHex(long mac) {
        // For example, 0x0000000100000002L gives 1 ^ 2 = 3, which pads to "00000003". Negative
        // ints already give 8 hex digits.
        int intMac = ((int)mac ^ (int)(mac >> 32));
        String hex = Integer.toHexString(intMac);
        hex = padLeftZeros(hex);
        return hex;
    }

    /**
     * Strings of 8 or more characters are returned unchanged; "3" becomes "00000003".
     */
    public static String padLeftZeros(String inputString) {
        if(inputString.length() < 8) {
            int diff = 8 - inputString.length();
            StringBuffer buff = new StringBuffer();
            for(int i = 0; i < diff; i++) {
                buff.append("0");
            }
            buff.append(inputString);
            inputString = buff.toString();
        }
        return inputString;
    }

    /**
     * Needs at least 6 entries, each 0 to 255, for two lowercase hex digits per pair. Entry 0 ends
     * up rightmost.
     */
    public static String formatMacAddress(int[] macParts) {
        StringBuffer buff = new StringBuffer();
        for(int i = 0; i < 6; i++) {
            String hex = Integer.toHexString(macParts[i]);
            if(hex.length() == 1) {
                hex = "0" + hex;
            } else if(hex.length() == 0) {
                hex = "00";
            }
            buff.insert(0, hex);
            if(i < 5) {
                buff.insert(0, ":");
            }
        }
        return buff.toString();
    }

    /** If the secId is empty or shorter than 8 characters, a hash of the given value is used instead.
     * @param secId - the incoming secondary id
     * @param fallback - the value to hash as a fallback
     * @return String
     */
    public static String resolveId(String secId, long fallback) {
        // An id of 8 or more characters is kept as given. The fallback is always exactly 8 hex
        // digits.
        if(util.StringUtils.isEmpty(secId) || secId.length() < 8) {
            secId = toHashHex(fallback);
        }
        return secId;
    }
    public abstract String getToken();

    public abstract String getSerial();

    public abstract String getDeviceName();

    public abstract String getRegion();

    public abstract String getOsVersion();

    /**
     * Returns null until setInstance has been called.
     */
    public static ClientIdentity getInstance() {
        return instance;
    }

    public static void setInstance(ClientIdentity inst) {
        instance = inst;
    }
}
