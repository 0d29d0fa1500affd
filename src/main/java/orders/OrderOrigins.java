/*
 * Maps single-letter order origin codes to display names.
 */
package orders;

public abstract class OrderOrigins {
	
	public static final char[] originCodes = new char[] { 
        '?',
        'b',
        'c',
        'f',
        'm',
        'n',
        'y',
        'v', 
        'p'
    };


    /**
     * originCodes lists '?' first. That code, and any code outside the switch such as 'x', maps to
     * "???".
     */
    public static String getOriginName(final char code) {
        switch (code) {
            case 'b': return "Broker Dealer";
            case 'c': return "Customer";
        	case 'f': return "Firm";
        	case 'm': return "Market Maker";
            case 'n': return "FarMM";
        	case 'y': return "Specialist";
            case 'v': return "Professional";
            case 'p': return "Per Account";
            default: return "???";
        }
    }
}
