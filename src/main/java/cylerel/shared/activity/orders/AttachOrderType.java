/*
 * Lists the attach choices, each with a fixed key and a label read from resource strings once,
 * when the enum loads; get maps either text back to its constant.
 */
package cylerel.shared.activity.orders;

import res.StringIds;

import strings.ResourceStrings;

import util.StringUtils;

/**
 * This class holds the list of possible order attach types 
 */
public enum AttachOrderType {
	NONE("none", StringIds.attach_none),
	PROFIT_TAKER("profit_taker", StringIds.attach_profit_taker),
	STOP_LOSS("stop_loss", StringIds.attach_stop_loss),
	BRACKET("bracket", StringIds.attach_bracket);
	
	private String m_string, m_key;
	
	AttachOrderType(String key, int stringId) {
		m_key = key;
		m_string = ResourceStrings.getString(stringId);
	}
	
	/**
	 * Empty or unmatched text gives null, not NONE; keys and labels are compared exactly.
	 */
	public static AttachOrderType get(String val) {
		if (StringUtils.isEmpty(val) ) {
			return null;
		}
		for (AttachOrderType orderType : AttachOrderType.values() ) {
			if (orderType.key().equals(val) || orderType.string().equals(val) ) {
				return orderType;
			}
		}
		return null;
	}
	
	public String key() {
		return m_key;
	}
	
	public String string() {
		return m_string;
	}
}
