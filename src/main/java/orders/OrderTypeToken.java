/*
 * Holds a fixed catalogue of order type tokens, each with a kind, description, display name, code
 * and standard flag. Both lookups scan ALL_TOKENS and fall back to EMPTY instead of returning
 * null. Static predicates and family lists sort tokens into stop, trailing, limit and similar
 * groups. wrapIbAlgos builds further tokens from algo entries that sit outside the catalogue.
 * Equality uses the runtime class and the code, so list checks match by code, while several
 * predicates compare by identity.
 */
package orders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import util.StringUtils;
import localization.ContractStrings;

public class OrderTypeToken
{
	/**
	 * isIbAlgo is true only for IbAlgo, the kind wrapIbAlgos gives to the tokens it builds from
	 * algo entries.
	 */
	public enum TokenType
	{
		OrderType, FakeType, IbAlgo;

		public boolean isIbAlgo()
		{
			return this==IbAlgo;
		}
	}

	public final TokenType m_tokenType;
	public final String m_description;
	public final String m_displayName;
	public final String m_code;
	public final boolean m_standard;

	/**
	 * Sentinel returned by both lookups when nothing matches; isEmpty compares a token's code with
	 * this one's.
	 */
	public static final OrderTypeToken EMPTY = new OrderTypeToken("", "", true);

	/**
	 * These tokens are non-standard and have no display name, so each shows its code: VWAP
	 * displays "VWAP".
	 */
	public static final OrderTypeToken VWAP = new OrderTypeToken("Vwap", "VWAP", false);
	public static final OrderTypeToken QUOTE = new OrderTypeToken("Quote", "QUOTE", false);
	public static final OrderTypeToken AUTO = new OrderTypeToken("Auto", "AUTO", false);
	public static final OrderTypeToken ALERT = new OrderTypeToken("Alert", "ALERT", false);
	public static final OrderTypeToken VOLATILITY = new OrderTypeToken("Volatility", "VOLATILITY", false);
	public static final OrderTypeToken BOX_TOP = new OrderTypeToken("BoxTop", "BOX_TOP", false);
	/**
	 * The arguments are description, display name, code. LIMIT below displays "LMT" but has the
	 * code "LIMIT", so findByCode("LIMIT") and findByDisplayName("LMT") both return it.
	 */
	public static final OrderTypeToken MIDPRICE = new OrderTypeToken(ContractStrings.get(ContractStrings.ORDER_TYPE_MIDPRICE), "MIDPRICE", "MIDPRICE");
	public static final OrderTypeToken FIX_PEG = new OrderTypeToken("FIXPeg", "FIX_PEG", false);
	public static final OrderTypeToken LIMIT = new OrderTypeToken(ContractStrings.get(ContractStrings.ORDER_TYPE_LIMIT), "LMT", "LIMIT");
	public static final OrderTypeToken MARKET = new OrderTypeToken(ContractStrings.get(ContractStrings.ORDER_TYPE_MARKET), "MKT", "MARKET");
	public static final OrderTypeToken RELATIVE = new OrderTypeToken(ContractStrings.get(ContractStrings.ORDER_TYPE_RELATIVE), "REL", "RELATIVE");
	public static final OrderTypeToken RELATIVE_TO_STOCK = new OrderTypeToken("RelativeToStock", "RELATIVE_TO_STOCK", false);
	public static final OrderTypeToken MARKET_TO_LIMIT = new OrderTypeToken("Market To Limit", "MARKET_TO_LIMIT", false);
	public static final OrderTypeToken PEG_MARKET = new OrderTypeToken("PegMkt", "PEGMKT", false);
	public static final OrderTypeToken PEG_MIDPOINT = new OrderTypeToken("PegMidpoint", "PEGMID", false);
	public static final OrderTypeToken MARKET_ON_CLOSE = new OrderTypeToken(ContractStrings.get(ContractStrings.ORDER_TYPE_MARKET_ON_CLOSE), "MOC", "MARKETONCLOSE");
	public static final OrderTypeToken LIMIT_ON_CLOSE = new OrderTypeToken(ContractStrings.get(ContractStrings.ORDER_TYPE_LIMIT_ON_CLOSE), "LOC", "LIMITONCLOSE");
	public static final OrderTypeToken TRAILING_MARKET_IF_TOUCHED = new OrderTypeToken("Trailing MIT", "TRAILING_MIT", false);
	public static final OrderTypeToken TRAILING_LIMIT_IF_TOUCHED = new OrderTypeToken("Trailing LIT", "TRAILING_LIT", false);
	/**
	 * This constructor passes a null display name, so MIT is displayed as its code "MIT" and is
	 * standard.
	 */
	public static final OrderTypeToken MARKET_IF_TOUCHED = new OrderTypeToken(TokenType.OrderType, ContractStrings.get(ContractStrings.ORDER_TYPE_MARKET_IF_TOUCHED), "MIT");
	public static final OrderTypeToken LIMIT_IF_TOUCHED = new OrderTypeToken(TokenType.OrderType, ContractStrings.get(ContractStrings.ORDER_TYPE_LIMIT_IF_TOUCHED), "LIT");
	public static final OrderTypeToken STOP = new OrderTypeToken(ContractStrings.get(ContractStrings.ORDER_TYPE_STOP), "STP", "STOP");
	public static final OrderTypeToken STOP_LIMIT = new OrderTypeToken(ContractStrings.get(ContractStrings.ORDER_TYPE_STOP_LIMIT), "STP LMT", "STOP_LIMIT");
	public static final OrderTypeToken TRAILING_STOP = new OrderTypeToken(ContractStrings.get(ContractStrings.ORDER_TYPE_TRAILING_STOP), "TRAIL", "TRAILING_STOP");
	public static final OrderTypeToken TRAILING_STOP_LIMIT = new OrderTypeToken(ContractStrings.get(ContractStrings.ORDER_TYPE_TRAILING_STOP_LIMIT), "TRAIL LIMIT", "TRAILING_STOP_LIMIT");

	public static final OrderTypeToken MARKET_PROTECT = new OrderTypeToken(ContractStrings.get(ContractStrings.ORDER_TYPE_MARKET_PROTECT), "MKT PRT", "MKT_PROTECT");
	public static final OrderTypeToken STOP_PROTECT = new OrderTypeToken(ContractStrings.get(ContractStrings.ORDER_TYPE_STOP_PROTECT), "STP PRT", "STPPRT");

	//Our faked types
	public static final OrderTypeToken IBOT = new OrderTypeToken(TokenType.FakeType, "IBot", "IBOT");

	/**
	 * Each fake token is standard, and its display name falls back to its code.
	 */
	public static final OrderTypeToken EDIT_PRESET = new OrderTypeToken(TokenType.FakeType, "Edit Preset", "EDIT_PRESET");
	public static final OrderTypeToken FAKE_BASIC_ALGO_SWITCH = new OrderTypeToken(TokenType.FakeType, "FAKE_BASIC_ALGO_SWITCH", "FAKE_BASIC_ALGO_SWITCH");

	/**
	 * The lookups return the first match in this order. EMPTY and the algo tokens from wrapIbAlgos
	 * are not listed, so neither lookup ever finds them by name or code.
	 */
	public static final OrderTypeToken[] ALL_TOKENS = { LIMIT, MARKET, RELATIVE, STOP, STOP_LIMIT, TRAILING_STOP, MIDPRICE,
		PEG_MARKET, PEG_MIDPOINT, VWAP, QUOTE, MARKET_ON_CLOSE, LIMIT_ON_CLOSE, TRAILING_STOP_LIMIT,
		FIX_PEG, RELATIVE_TO_STOCK, MARKET_TO_LIMIT,
		BOX_TOP, MARKET_PROTECT, ALERT, MARKET_IF_TOUCHED, LIMIT_IF_TOUCHED,
		VOLATILITY, AUTO, TRAILING_MARKET_IF_TOUCHED, TRAILING_LIMIT_IF_TOUCHED, STOP_PROTECT, IBOT, EDIT_PRESET,
		FAKE_BASIC_ALGO_SWITCH
	};

	/**
	 * A case-sensitive exact match on code; null or an unknown code yields EMPTY, never null.
	 */
	public static OrderTypeToken findByCode(String code)
	{
		if (code != null)
		{
			for (OrderTypeToken token : ALL_TOKENS)
			{
				if (token.getCode().equals(code))
					return token;
			}
		}
		return EMPTY;
	}

	/**
	 * A null or empty name yields EMPTY, for example findByDisplayName("STP LMT") returns
	 * STOP_LIMIT.
	 */
	public static OrderTypeToken findByDisplayName(String displayName)
	{
		if (StringUtils.isNotEmpty(displayName))
		{
			for (OrderTypeToken token : ALL_TOKENS)
			{
				if (token.getDisplayName().equals(displayName))
					return token;
			}
		}
		return EMPTY;
	}

	/**
	 * Identity check that, unlike isStopFamily, includes MARKET_IF_TOUCHED and leaves out
	 * STOP_LIMIT and the trailing stops.
	 */
	public static boolean isStopType(OrderTypeToken orderTypeToken)
	{
		return  orderTypeToken==STOP || orderTypeToken==MARKET_IF_TOUCHED || orderTypeToken==STOP_PROTECT;
	}

	/**
	 * Null-safe: null, or any token whose code equals EMPTY's, counts as empty.
	 */
	public static boolean isEmpty(OrderTypeToken ott)
	{
		return ott==null ||  StringUtils.isEqual(ott.getCode(),EMPTY.getCode());
	}
	
	/**
	 * Uses ==, so only these four constants match, not other instances with equal codes.
	 */
	public static boolean isTrailing(OrderTypeToken token)
	{
		return token == TRAILING_STOP || token == TRAILING_STOP_LIMIT ||
				token == TRAILING_MARKET_IF_TOUCHED || token == TRAILING_LIMIT_IF_TOUCHED;  
	}
	
	public static boolean isRelativeToStock(OrderTypeToken token)
	{
		return token == RELATIVE_TO_STOCK;
	}

	/**
	 * Each element must be an AlgoConfig.Algo, or the cast throws ClassCastException. The algo
	 * name becomes the description and display name, and the id becomes the code. The anonymous
	 * subclass reports itself as limit-priced.
	 */
	public static Collection wrapIbAlgos(Collection ds)
	{
		List<OrderTypeWithFlags> rez=new ArrayList<>();
		for (Object obj:ds)
		{
			AlgoConfig.Algo algo=(AlgoConfig.Algo)obj;
			OrderTypeWithFlags owf=OrderTypeWithFlags.of(new OrderTypeToken(TokenType.IbAlgo, algo.getName(), algo.getName(), algo.getId(), true, null)
			{
				@Override
				public boolean isLimitPriced()
				{
					return true;
				}
			});
			rez.add(owf);
		}
		return rez;
	}

	public OrderTypeToken(TokenType tokenType,String description, String displayName,String code, boolean standard, OrderEventHandler orderEventHandler)
	{
		this(tokenType,description, displayName,code, standard);
	}

	/**
	 * A null display name makes the code serve as the display name.
	 */
	public OrderTypeToken(TokenType tokenType, String description, String code)
	{
		this(tokenType,description, null, code, true);
	}

	public OrderTypeToken(String description, String displayName, String code)
	{
		this(TokenType.OrderType, description, displayName, code, true);
	}

	/**
	 * Builds a real order type with no display name, so the code is shown.
	 */
	public OrderTypeToken(String description, String code, boolean standard)
	{
		this(TokenType.OrderType, description, null, code, standard);
	}

	public OrderTypeToken(TokenType tokenType, String description, String displayName, String code, boolean standard)
	{
		m_tokenType = tokenType;
		m_description = description;
		// without a display name the code is shown
		m_displayName = !StringUtils.isNotEmpty(displayName) ? code : displayName;
		m_code = code;
		m_standard = standard;
	}

	public String getDescription()
	{
		return m_description;
	}

	public String getDisplayName()
	{
		return m_displayName;
	}

	/**
	 * Matching on runtime class means an anonymous algo token never equals a catalogue token, even
	 * when the codes match.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		OrderTypeToken that = (OrderTypeToken)o;
		return StringUtils.isEqual(m_code, that.getCode() );
	}

	/**
	 * Matches equals by hashing the code alone, and gives 0 for a null code.
	 */
	@Override
	public int hashCode()
	{
		return m_code == null ? 0 : m_code.hashCode();
	}

	public String getCode()
	{
		return m_code;
	}

	public boolean isStandard()
	{
		return m_standard;
	}

	/**
	 * These lists are declared after the constants because static fields initialise in source
	 * order. If they came earlier, they would hold nulls. contains uses equals, so membership is
	 * decided by code and class.
	 */
	public static final List LIMIT_FAMILY_TYPES = new ArrayList(Arrays.asList(LIMIT, MARKET, STOP_LIMIT, RELATIVE, LIMIT_IF_TOUCHED, TRAILING_STOP_LIMIT, TRAILING_MARKET_IF_TOUCHED));
	public static final List LIMIT_PRICED_TYPES = new ArrayList(Arrays.asList(LIMIT, LIMIT_ON_CLOSE, STOP_LIMIT, TRAILING_STOP_LIMIT, RELATIVE, LIMIT_IF_TOUCHED, TRAILING_LIMIT_IF_TOUCHED));
	public static final List STOP_FAMILY_TYPES = new ArrayList(Arrays.asList(STOP, STOP_LIMIT, TRAILING_STOP, TRAILING_STOP_LIMIT, STOP_PROTECT));

	/**
	 * Checks isEmpty first, so null and EMPTY give false before the list is searched.
	 */
	public static boolean isLimitFamily(OrderTypeToken ott)
	{
		if (isEmpty(ott))
			return false;

		return LIMIT_FAMILY_TYPES.contains(ott);
	}

	/**
	 * Tokens built by wrapIbAlgos override this method to return true.
	 */
	public boolean isLimitPriced()
	{
		return LIMIT_PRICED_TYPES.contains(this);
	}

	public boolean isStopFamily()
	{
		return STOP_FAMILY_TYPES.contains(this);
	}

	public TokenType getTokenType()
	{
		return m_tokenType;
	}

	public String toString()
	{
		return "OrderTypeToken[" + m_code + "]";
	}
}
