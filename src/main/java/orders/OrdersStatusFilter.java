/*
 * Lists order status filters, each holding a wire value and whether it should be sent; only NONE
 * is not sent.
 */
package orders;

import control.ControlFlags;

public enum OrdersStatusFilter
{
	NONE("NONE", false), ALL("ALL", true), LIVE("LIVE", true);
	
	OrdersStatusFilter(String value, boolean shouldSend)
	{
		m_value = value;
		m_shouldSend = shouldSend;
	}

	private final String m_value;
	private final boolean m_shouldSend;
	
			
	public boolean shouldSend()
	{
		return m_shouldSend;
	}
	
	public String value()
	{
		return m_value;
	}

	/**
	 * Gives LIVE when the control flags report live-filter support, and ALL otherwise.
	 */
	public static OrdersStatusFilter buildSpecificFilter()
	{
		if (ControlFlags.supportsLiveFilter())
			return LIVE;
		else
			return ALL;
	}

		
	public static boolean showAll(OrdersStatusFilter ordersStatusFilter)
	{
		return ordersStatusFilter==ALL;
	}
}
