package utils;

import column.WebAppColumnsDescriptorWrapper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import bits.BitUtils;
import fields.FieldIds;
import fields.AccountFields;
import util.LogSink;
import util.StringUtils;

public abstract class LogUtils extends StringUtils {

    public static boolean verbose;
    public static boolean multiline;

    public static String formatProperties(int hn, int vn, List values){
        StringBuilder sb=new StringBuilder(multiline ? "\n" : "");
        for( Object valo: values) {
            String[] vals=(String[])valo;
            if ( vals.length==3) {
                String id = multiline ? padLeft(vals[0], hn) : vals[0];
                String name = multiline ? padLeft(vals[1], vn) : vals[1];
                String separator = multiline ? " " : StringUtils.isNotEmpty(vals[1]) ? "|" : "";
                sb.append(multiline ? name : id);
                sb.append(separator);
                sb.append(multiline ? id : name);
                sb.append(multiline ? " = " : "=");
                sb.append(vals[2]);
                sb.append(multiline ? "\n" : "\u0001");
            } else
                sb.append(vals[0]);
        }
        return sb.toString();
    }

    public static String capitalize(String s){
        if ( StringUtils.isEmpty(s))
            return "";
        char c=s.charAt(0);
        return Character.isUpperCase(c) ? s :  Character.toUpperCase(c) + s.substring(1);
    }

    public static void logDebug(String msg){
        LogSink LOG = LogManager.getBasicLogger();
        if (LOG != null) {
            LOG.debug(msg);
        }
    }

    /** s starts with prefix, case ignored (false when either is null). */
    public static boolean startsWithIgnoreCase(String s, String prefix) {
        return s != null && prefix != null && s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /** A time stamp that was not received: stored as Long.MAX_VALUE (or never set, 0). */
    public static boolean isUnset(long stamp) {
        return stamp == Long.MAX_VALUE || stamp == 0L;
    }

    public static boolean isLogEnabled() {
        LogSink LOG = LogManager.getBasicLogger();
        return LOG != null;
    }

    public static boolean isExtLogEnabled() {
        LogSink LOG = LogManager.getBasicLogger();
        return LOG != null && LOG.extLogEnabled();
    }

    public static void logInfo(String msg) {
        LogSink LOG = LogManager.getBasicLogger();
        if (LOG != null) {
            LOG.log(msg);
        }
    }

    /** flush: the line is written out at once. */
    public static void logInfo(String msg, boolean flush) {
        LogSink LOG = LogManager.getBasicLogger();
        if (LOG != null) {
            LOG.log(msg, flush);
        }
    }

    public static void logError(String msg) {
        LogSink LOG = LogManager.getBasicLogger();
        if (LOG != null) {
            LOG.err(msg);
        }
    }

    public static void warn(String msg) {
        logWarning(msg);
    }

    public static void warning(String msg) {
        logWarning(msg);
    }

    public static void log(String msg, boolean flush) {
        logWithFlag(msg, flush);
    }

    public static void logWarning(String msg) {
        LogSink LOG = LogManager.getBasicLogger();
        if (LOG != null) {
            LOG.warning(msg);
        }
    }

    public static void logWithFlag(String msg, boolean flag) {
        LogSink LOG = LogManager.getBasicLogger();
        if (LOG != null) {
            LOG.log(msg, flag);
        }
    }

    public static void logException(Exception exc) {
        LogSink LOG = LogManager.getBasicLogger();
        if (LOG != null) {
            LOG.err(exc);
        }
    }

    public static void logErrorWithCause(String msg, Throwable exc) {
        LogSink LOG = LogManager.getBasicLogger();
        if (LOG != null) {
            LOG.err(msg, exc);
        }
    }

    /** Short forms the order screens use: err/error = logError(WithCause), debug = logDebug, info = logInfo. */
    public static void err(String msg) {
        logError(msg);
    }

    public static void err(String msg, Throwable exc) {
        logErrorWithCause(msg, exc);
    }

    public static void error(String msg, Throwable exc) {
        logErrorWithCause(msg, exc);
    }

    public static void debug(String msg) {
        logDebug(msg);
    }

    /** Debug lines are written only with extended logging on. */
    public static boolean isDebugEnabled() {
        return isExtLogEnabled();
    }

    public static void info(String msg, boolean flush) {
        logInfo(msg, flush);
    }


    public static String describeBits(String sserv) {
        StringBuffer buff = new StringBuffer();
        WebAppColumnsDescriptorWrapper wrap = WebAppColumnsDescriptorWrapper.getInstance();
        List<Integer> list = BitUtils.toIndexes(BitUtils.parse(sserv));
        for(Integer i: list) {
            String name = FieldIds.nameOf(i);
            if(StringUtils.isEmpty(name) && (wrap != null)) {
                name = wrap.getBitName(i);
            }
            
            buff.append("[");
            buff.append(i);
            buff.append("=");
            buff.append(name != null ? name : "UNKNOWN");
            buff.append("] ");
        }
        return list.size() > 0 ? buff.toString() : "no bits set";
    }     
    
    public static boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
            return true;
        } catch(NumberFormatException nfe) {
            return false;
        }
    }     
    
    public static boolean parseBool(String val){
        return "1".equals(val) || Boolean.parseBoolean(val) ;
    }

    public static boolean equalsIgnoreCaseNullable(String s1, String s2) {
        return (StringUtils.isEmpty(s1) ? StringUtils.isEmpty(s2) : s1.equalsIgnoreCase(s2));
    }

    public static CharSequence nullToEmpty(CharSequence s) {
        return s == null ? "" : s;
    }

    public static boolean isFiniteValue(double value) {
        return (value != Double.MAX_VALUE && !Double.isNaN(value) && !Double.isInfinite(value));
    }

    public static boolean isValidNonMin(double val){
        return val != Double.MIN_VALUE && isFiniteValue( val);
    }

    public static boolean isZero(double val){
        return val == 0. || val == +0D || val == -0D ; 
    }

    public static boolean isZeroOrMax(double val){
        return isZero( val) || val == Double.MAX_VALUE ; 
    }

    public static boolean isZeroOrMaxLong(long val){
        return val == 0 || val == Long.MAX_VALUE ; 
    }

    public static boolean isNullOrZeroOrMax(Double val) {
        return val == null || isZeroOrMax(val);
    }


    public static boolean isNullOrUnset( Integer val){
        return val == null || StringUtils.isUnset(val);
    }

    public static String padLeft(String str, int width) {
        StringBuilder sb = new StringBuilder();
        for(int i = str.length(); i < width; i++) {
            sb.append(" ");
        }
        sb.append(str);
        return sb.toString();
    }

    public static String formatLogMessage(String msg) {
        WebAppColumnsDescriptorWrapper wrap = WebAppColumnsDescriptorWrapper.getInstance();
        List vals = new ArrayList();
        String[] pairs = msg.split("\u0001");
        int max_name = 0;
        int max_val = 0;
        for(String pair: pairs) {
            String[] nameval2 = pair.split("=",2);
            if(nameval2.length > 1) {
                String name = nameval2[0];
                String val = nameval2[1];
                try {
                    int id = Integer.parseInt(name);
                    AccountFields.FieldSpec spec = AccountFields.byId(id);
                    if ( spec != null){
                        String id_name=  spec.getName();
                        max_name = Math.max(max_name, name.length());
                        max_val = Math.max(max_val, id_name.length());
                        if(spec.equals(AccountFields.BIT_MASK)) {
                            val = val + " " + describeBits(val);
                        }
                        vals.add(new String[]{name,id_name, val});
                    } else if ( wrap!=null) {
                        String id_name=  StringUtils.emptyIfNull(wrap.getFieldName(id));
                        vals.add(new String[]{name,id_name, val});
                    }
                } catch(NumberFormatException e) {
                    logError( "Incoming message is malformed. Cannot convert it to user-friendly format for logging." );
                    return "";
                }

            } else {
                if ( pair.contains("=")){
                    vals.add(new String[]{nameval2[0]  ,"","null"});
                } else
                vals.add(new String[]{pair});
            }
        }
        return formatProperties(max_name, max_val, vals);
    }

    public static final Pattern percent_pattern = Pattern.compile("%(?![0-9a-fA-F]{2})");  // match all % not followed by 2 hex chars
    public static final Pattern plus_pattern = Pattern.compile("\\+");  

    public static String decodeUrl(String url, LogSink LOG) {
        if(StringUtils.isEmpty(url)) {
            return "";
        }
        String decodedUrl = "";
        try {
            // escape stray '%' and keep '+' from being decoded to a space
            String escapedUrl = percent_pattern.matcher(url).replaceAll("%25");
            escapedUrl = plus_pattern.matcher(escapedUrl).replaceAll("%2B");
            decodedUrl = URLDecoder.decode(escapedUrl, "UTF-8");
        } catch(UnsupportedEncodingException e) {
            if(LOG != null) {
                LOG.err("Cannot decode URL: " + url);
            }
        }

        return decodedUrl;
    }

    public static Integer toIntegerChecked(Double protoValue) {
        if(protoValue == null)
            return null;
        if(protoValue != Math.floor(protoValue) || Double.isInfinite(protoValue)) {
            LogUtils.logError("Cannot safely convert double to integer without precision loss, d=" + protoValue);
        }
        return protoValue.intValue();
    }

    public static Double toDouble(Integer protoValue) {
        return protoValue != null? Double.valueOf(protoValue) : null;
    }

    public static double doubleOrDefault(Double d, double dfl) {
        return (d != null? d : dfl);
    }

    public static int intOrDefault(Integer i, int dfl) {
        return(i != null? i : dfl);
    }

    public static long longOrDefault(Long l, long dfl) {
        return (l != null? l : dfl);
    }

    public static boolean boolOrDefault(Boolean b, boolean dfl){
        return (b != null? b : dfl);
    }

    public static boolean isEmpty(Collection col) {
        return (col == null || col.isEmpty());
    }

    public static boolean isNotEmpty(Collection col) {
        return !StringUtils.isEmpty(col);
    }

    public static boolean hasItems(Collection col) {
        return isNotEmpty(col);
    }

    public static boolean isTrue(AtomicBoolean b) {
        return b != null && b.get();
    }

    public static String join(List array, String separator) {
        StringBuffer joined = new StringBuffer();
        String element;
        int len = array != null? array.size() : 0;
        for(int i = 0; i < len; i++) {
            if(joined.length() > 0) {
                joined.append(separator);
            }
            element = array.get(i) + "";
            joined.append(element);
        }
        return joined.toString();
    }

    /** The value, or the default when it is null. */
    public static double valueOrDefault(Double value, double defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static boolean isEmptyList(java.util.List list) {
        return list == null || list.isEmpty();
    }
}
