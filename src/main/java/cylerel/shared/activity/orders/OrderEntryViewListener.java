package cylerel.shared.activity.orders;

import java.util.Map;

/**
 * Base listener for common events in OrderEntry activity.
 */
public interface OrderEntryViewListener {
    void onRefresh();
    void onClear();
	void setMessageState(String msg);
	/**
	 * The status and conid parameters are boxed Long, so callers can pass null.
	 */
	void onPreviewResult(Map data,Long status, Long conid, String contractName);

}
