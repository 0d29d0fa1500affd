/*
 * A registry of security types keyed by code, plus fixed groupings used to filter and label them.
 * Each constructor call stores its instance in byCode, so fromCode finds every constant once the
 * class has loaded and maps any unregistered code to UNKNOWN. The static block assembles the
 * display and selectable lists once from runtime flags. Most predicates are identity or
 * list-membership checks against the constants, and labels are read from ContractStrings at class
 * load.
 */
package app.contract;

import util.StringUtils;

import control.Control;
import control.ControlFlags;
import control.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import localization.ContractStrings;

import utils.ClientIdentity;
import utils.FeaturesHelper;
import utils.LogUtils;

@SuppressWarnings("unchecked")
public class SecType
{
	public static final AtomicBoolean ready = new AtomicBoolean();
	/**
	 * Declared before the constants so the map exists when their constructors register. A
	 * Hashtable rejects a null code, and a second type with the same code replaces the first.
	 */
	public static final Map<String, SecType> byCode = new Hashtable<>();

	/**
	 * The fallback that fromCode returns for empty or unregistered codes.
	 */
	public static final SecType UNKNOWN = new SecType("UNK", "Unknown");

	public static final SecType STOCK = new SecType("STK", "Stock", ContractStrings.get(ContractStrings.STOCK), ContractStrings.get(ContractStrings.STOCK_ALT));
	public static final SecType FUTURES = new SecType("FUT", "Futures", ContractStrings.get(ContractStrings.FUTURES), ContractStrings.get(ContractStrings.FUTURES));
	public static final SecType OPTIONS = new SecType("OPT", "Options", ContractStrings.get(ContractStrings.OPTIONS), ContractStrings.get(ContractStrings.OPTIONS));
	public static final SecType INDEX = new SecType("IND", "Index", ContractStrings.get(ContractStrings.INDEX), ContractStrings.get(ContractStrings.INDEX_ALT));
	public static final SecType FUTURES_OPTIONS = new SecType("FOP", "Futures Options", ContractStrings.get(ContractStrings.FUTURES_OPTIONS), ContractStrings.get(ContractStrings.FUTURES_OPTIONS));
	public static final SecType WARRANT = new SecType("WAR", "Warrant", ContractStrings.get(ContractStrings.WARRANT), ContractStrings.get(ContractStrings.WARRANT_ALT));
	public static final SecType FOREX = new SecType("CASH", "Forex", ContractStrings.get(ContractStrings.FOREX), ContractStrings.get(ContractStrings.FOREX_ALT));
	public static final SecType BAG = new SecType("BAG", "BAG", ContractStrings.get(ContractStrings.BAG));
	/**
	 * With the two-argument form, the localized text serves as both label and display name.
	 */
	public static final SecType IOPT = new SecType("IOPT", ContractStrings.get(ContractStrings.IOPT));
	public static final SecType CFD = new SecType("CFD", "CFD", "CFD", ContractStrings.get(ContractStrings.CFD_ALT));
	public static final SecType COMMODITY = new SecType("CMDTY", "Commodity", ContractStrings.get(ContractStrings.COMMODITY), ContractStrings.get(ContractStrings.COMMODITY_ALT));
	public static final SecType BOND = new SecType("BOND", "Bond", ContractStrings.get(ContractStrings.BOND),ContractStrings.get(ContractStrings.BOND));
	public static final SecType BILL = new SecType("BILL", "Bill");
	public static final SecType FIXED = new SecType("FIXED", "Fixed");
	public static final SecType FUND = new SecType("FUND", "Fund", ContractStrings.get(ContractStrings.FUND), ContractStrings.get(ContractStrings.FUND));
	public static final SecType PHYSICAL_STANDARD = new SecType("PHYSS", "Physical Standard");
	public static final SecType PHYSICAL_INSTANCE = new SecType("PHYSI", "Physical Instance");
	public static final SecType FORWARD = new SecType("FWD", "Forward");
	public static final SecType INT_BAG = new SecType("Int BAG", "Int Comb");
	public static final SecType SLB = new SecType("SLB", "SBL");

	public static final SecType CRYPTO = new SecType("CRYPTO", "CRYPTO", ContractStrings.get(ContractStrings.CRYPTO));
	/**
	 * The label is computed once, here at class load, from the event-contracts position.
	 */
	public static final SecType EVENT_CONTRACTS = new SecType("EC", "Event Contracts", eventContractLabel(), eventContractLabel());


	public static final List<SecType> allTypes = Arrays.asList(
		STOCK,
		OPTIONS,
		FUTURES,
		COMMODITY,
		CFD,
		WARRANT,
		BOND,
		BILL,
		FIXED,
		FUND,
		FUTURES_OPTIONS);

	public static final List<SecType> searchTypes = Arrays.asList(
		STOCK,
		OPTIONS,
		FUTURES,
		COMMODITY,
		CFD,
		WARRANT,
		FOREX,
		FUTURES_OPTIONS,
		EVENT_CONTRACTS);

	/**
	 * Backs isInEligibleList.
	 */
	public static final List<SecType> eligibleTypes = Arrays.asList(
		FUTURES,
		OPTIONS,
		WARRANT,
		IOPT,
		FUTURES_OPTIONS,
		CFD,
		FORWARD,
		SLB);
	public static final List<SecType> stockLikeTypes = Arrays.asList(STOCK, FUND);

	public static final List<SecType> bagTypes = Arrays.asList(
		STOCK,
		FUND,
		CRYPTO,
		OPTIONS,
		BAG);
	public static final List<SecType> specialTypes = Collections.unmodifiableList(Arrays.asList(
		CFD,
		FOREX)
	);
	/**
	 * Holds "CFD" and "CASH", since toString returns the code.
	 */
	public static final List<String> specialCodes = Collections.unmodifiableList(Arrays.asList(CFD.toString(), FOREX.toString())); 
	public static final List<SecType> fundBondTypes = Arrays.asList(FUND, BOND);
	public static final List<SecType> combinableTypes = Arrays.asList(STOCK, CRYPTO);

	public static final List<SecType> displayTypes;
	public static final List<SecType> selectableTypes;
	public static final List<SecType> basicTypes = Collections.unmodifiableList(Arrays.asList(
			STOCK, OPTIONS, FUTURES, FOREX, COMMODITY, CFD, WARRANT, BOND, BILL, FIXED, FUND, CRYPTO));

	static {
		List<SecType> display = Arrays.asList(
			STOCK, FUTURES, OPTIONS, INDEX, FUTURES_OPTIONS, WARRANT, FOREX, COMMODITY, CFD, BAG, IOPT, BOND, BILL, FIXED, FUND, CRYPTO, EVENT_CONTRACTS);
		List<SecType> selectable = Arrays.asList(
			STOCK, INDEX, OPTIONS, FUTURES, FUND, FOREX, COMMODITY, CFD, WARRANT, BOND, CRYPTO, FUTURES_OPTIONS);
		// Physical types are only listed when the flag allows them
		if (ControlFlags.PHYSICAL_SEC_TYPES.isEnabled(true)) {
			// Arrays.asList gives a fixed-size list, so it is copied into an ArrayList before
			// anything is appended.
			display = new ArrayList<>(display);
			display.add(PHYSICAL_STANDARD);
			display.add(PHYSICAL_INSTANCE);
		}
		// Event contracts join the selectable list only when the control does not restrict them;
		// the display list always has them.
		if (!Control.eventContractsRestricted()) {
			selectable = new ArrayList<>(selectable);
			selectable.add(EVENT_CONTRACTS);
		}
		// Both lists are wrapped read-only only after the flags have been applied.
		displayTypes = Collections.unmodifiableList(display);
		selectableTypes = Collections.unmodifiableList(selectable);
	}


	public final String code;
	public final String label;
	/**
	 * Not final, since setDisplayName may replace it.
	 */
	public String displayName;
	/**
	 * When non-null, it takes priority over displayName in getDisplayName.
	 */
	public final String altName;

	public SecType(String code, String label) {
		this(code, label, label, null);
	}

	public SecType(String code, String label, String displayName) {
		this(code, label, displayName, null);
	}

	/**
	 * Registration happens in the constructor, so any new SecType becomes reachable through
	 * fromCode.
	 */
	public SecType(String code, String label, String displayName, String altName) {
		this.code = code;
		this.label = label;
		this.displayName = displayName;
		this.altName = altName;
		byCode.put(code, this);
	}

	public static boolean isFutureLike(SecType secType) {
		return SecType.FUTURES_OPTIONS == secType || SecType.FUTURES == secType;
	}

	public static boolean isFutures(SecType secType) {
		return SecType.FUTURES == secType;
	}

	public static boolean isFuturesCode(String securityType) {
		// True only when the control restricts futures and the code maps to FUTURES; an
		// unregistered code maps to UNKNOWN and gives false.
		return Control.getInstance().pinRequired().restrictFutures() && isFutures(SecType.fromCode(securityType));
	}

	public static boolean isMuni(Record r) {
		// Comparing from the constant side means a missing nested value gives false.
		return "MUNI".equals(r.getNestedValue("fixed_data", "issuer_type"));
	}

	public static boolean isNullOrUnknown(SecType secType) {
		return secType == null || secType == UNKNOWN;
	}

	public static boolean isOptions(SecType secType) {
		return SecType.OPTIONS == secType;
	}

	public static boolean isOptionLike(SecType secType) {
		return SecType.OPTIONS == secType || SecType.FUTURES_OPTIONS == secType;
	}

	public static boolean isDerivative(SecType secType) {
		return isOptionLike(secType) || SecType.WARRANT == secType;
	}

	public static boolean isStock(SecType secType) {
		return SecType.STOCK == secType;
	}
	
	/**
	 * Tradable means listed in displayTypes, so the physical types count only when their flag was
	 * on at class load.
	 */
	public static boolean isTradable(SecType type) {
		return displayTypes.contains(type);
	}

	public static boolean isStockOrFund(SecType secType) {
		return secType != null && stockLikeTypes.contains(secType);
	}

	public static boolean isEmpty(SecType secType) {
		return secType == null || secType == UNKNOWN;
	}

	public static boolean isUnknownCode(String secType) {
		// null, "" and "UNK" count as unknown, but "unk" does not, because the comparison is
		// case-sensitive.
		return StringUtils.isEmpty(secType) || UNKNOWN.getCode().equals(secType);
	}

	public static boolean isNotInList(List<SecType> secTypes, SecType secType) {
		return !secTypes.contains(secType);
	}

	public static boolean isCombinable(SecType secType) {
		if (isNullOrUnknown(secType)) {
			return false;
		}
		return combinableTypes.contains(secType);
	}

	public static boolean isInBagTypes(SecType secType) {
		return bagTypes.contains(secType);
	}

	public static List<SecType> getSelectableTypes() {
		return selectableTypes;
	}

	public static List<SecType> getDisplayTypes() {
		return displayTypes;
	}

	public static List<SecType> getAllTypes() {
		return allTypes;
	}

	public static List<SecType> getBasicTypes() {
		return basicTypes;
	}

	public static List<SecType> getSearchTypes() {
		return searchTypes;
	}

	public static String[] newStringArray(int l) {
		return new String[l];
	}

	/**
	 * Null gives an empty list. fromCode never returns null, so unrecognized parts become UNKNOWN:
	 * "STK;XYZ" gives [STOCK, UNKNOWN] and "" gives [UNKNOWN].
	 */
	public static List<SecType> parseTypes(String typesStr) {
		List<SecType> types = new ArrayList<>();
		if (typesStr == null) {
			return types;
		}

		String[] strings = typesStr.split(";");
		for (String string : strings) {
			SecType type = fromCode(string);
			if (type != null) {
				types.add(type);
			}
		}
		return types;
	}

	/**
	 * Joins with semicolons and no trailing separator: ["STK","OPT"] gives "STK;OPT", and an empty
	 * array gives "".
	 */
	public static String joinCodes(String[] strings) {
		StringBuilder result = new StringBuilder();

		for (int i = 0; i < strings.length; i++) {
			if (i > 0) {
				result.append(";");
			}
			result.append(strings[i]);
		}
		return result.toString();
	}

	public static String joinTypeCodes(List<SecType> types) {
		StringBuilder result = new StringBuilder();

		for (int i = 0; i < types.size(); i++) {
			if (i > 0) {
				result.append(";");
			}
			result.append(types.get(i).getCode());
		}
		return result.toString();
	}

	/**
	 * Keeps display order; exclusion goes through contains, which uses equals.
	 */
	public static String[] namesExcluding(List<SecType> excludedSecTypes) {
		return getDisplayTypes().stream()
			.filter(secType -> SecType.isNotInList(excludedSecTypes, secType))
			.map(SecType::getCode).toArray(SecType::newStringArray);
	}

	/**
	 * The lookup needs an exact map key, so "stk" gives UNKNOWN even though equals would match
	 * STOCK.
	 */
	public static SecType fromCode(String code)
	{
		if (StringUtils.isEmpty(code)) {
			return UNKNOWN;
		}

		SecType result = byCode.get(code);
		return result != null ? result : UNKNOWN;
	}

	public static String eventContractLabel() {
		Integer eventContractPos = FeaturesHelper.getInstance().getEventContractsPosition();
		// Positions 1 and 2 pick the main label; null or any other position picks the default.
		boolean mainOrLast = eventContractPos != null && (eventContractPos == 1 || eventContractPos == 2);
		return mainOrLast ? ContractStrings.get(ContractStrings.EVENT_CONTRACTS_MAIN) :
				ContractStrings.get(ContractStrings.EVENT_CONTRACTS);
	}

	/**
	 * Returns false for null, and also whenever the special-types flag is off, since the list is
	 * then empty.
	 */
	public static boolean isInSpecialList(SecType secType) {
		if (secType == null) return false;
		
		List<SecType> each;
		each = getSpecialTypes();
		for (SecType each1 : each) {
			if (each1.equals(secType)) {
				return true;
			}
		}
		return false;
	}

	public static List<SecType> getSpecialTypes() {
		return ControlFlags.specialTypesEnabled() ? specialTypes : Collections.EMPTY_LIST;
	}

	public static List<String> getSpecialCodes() {
		return ControlFlags.specialTypesEnabled() ? specialCodes : Collections.EMPTY_LIST;
	}

	public static boolean isBond(SecType secType) {
		return SecType.BOND == secType;
	}

	public static boolean isBondOrBill(SecType secType) {
		return SecType.BOND.equals(secType) || SecType.BILL.equals(secType);
	}

	public static boolean isForex(SecType secType) {
		return SecType.FOREX == secType;
	}

	public static boolean isBag(SecType secType){
		return secType == BAG;
	}

	public static boolean isCrypto(SecType secType) {
		return SecType.CRYPTO == secType;
	}

	/** The session trades crypto only: the server's CRYPTO_ONLY feature flag. */
	public static boolean isCryptoOnly() {
		return control.ControlFlags.CRYPTO_ONLY.isEnabled(false);
	}

	public static boolean isInitialized() {
		// True only on debug builds, and there only once ready has been set.
		return ClientIdentity.getInstance().isDebugBuild() && ready.get();
	}

	public static boolean isFundRecord(Record rec) {
		// A null record gives false; the record's sec type string goes through fromCode, so an
		// unregistered code also gives false.
		return rec != null && SecType.FUND == SecType.fromCode(rec.getSecType());
	}

	public static boolean isFund(SecType secType) {
		return SecType.FUND == secType;
	}

	public boolean isStockType() {
		return SecType.isStock(this);
	}

	public boolean isNotIndex() {
		return this != INDEX;
	}

	public boolean requiresCheck(Record record){
		boolean flag;
		
		flag = Control.getInstance().pinRequired().checkRecordPermission();
		// With permission checks on, the record must be present, its permission flag must be true
		// (null counts as false) and the type must be in displayTypes. With checks off, every type
		// except INDEX qualifies.
		return flag ? record != null && LogUtils.boolOrDefault(record.getPermissionFlag(), false) && isTradable(this) : isNotIndex();
	} 

	public String getCode()
	{
		return code;
	}

	public boolean hasCode(String otherCode) {
		return code.equals(otherCode);
	}

	public String getLabel()
	{
		return label;
	}

	public String getDisplayName()
	{
		// altName takes priority, so setDisplayName changes what this returns only for types built
		// without one.
		return altName == null ? displayName : altName;
	}

	public void setDisplayName(String name)
	{
		this.displayName = name;
	}

	public boolean isDerivativeType() {
		return OPTIONS.equals(this) || FUTURES_OPTIONS.equals(this) || WARRANT.equals(this);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		
		SecType other = (SecType) obj;
		// Instances of the same class are equal by code alone; label and names play no part.
		return LogUtils.equalsIgnoreCaseNullable(code, other.code);
	}

	public String getCustomName() {
		// Returns displayName even when altName is set, unlike getDisplayName.
		return displayName;
	}

	public boolean isInEligibleList() {
		return eligibleTypes.contains(this);
	}

	public boolean isBondBillOrFund(){
		return BOND == this || BILL == this || FUND == this;
	}

	/** The key of this type in the web app's columns descriptor (its secTypes list) and its column layouts: the code. */
	public String webAppColumnsKey() {
		return code;
	}

	public boolean isBagType() {
		return BAG.equals(this);
	}

	@Override
	public String toString(){
		return this.code;
	}

	public boolean isEventType() {
		return SecType.EVENT_CONTRACTS == this;
	}
}
