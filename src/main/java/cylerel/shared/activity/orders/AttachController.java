package cylerel.shared.activity.orders;

import android.app.Activity;
import android.view.View;

import orders.OrderRulesResponse;
import orders.OrderTypeToken;
import orders.OrderTypeWithFlags;
import orders.OrderView;

import app.contract.SecType;

/**
 * Subclass of {@link BaseOrderEntryController} that manages attaching orders.
 */
public abstract class AttachController extends BaseOrderEntryController {
	/**
	 * Each type owns one bit: PROFIT_TAKER is 1 and STOP_LOSS is 2, so a mask of 3 supports both.
	 */
	public enum AttachOrderType {
		PROFIT_TAKER(1 << 0),
		STOP_LOSS(1 << 1),
		;

		public final int m_flag;

		AttachOrderType(int flag) {
			m_flag = flag;
		}

		/**
		 * True when this type's bit is set in flags. For example, flags 2 supports STOP_LOSS only
		 * and flags 0 supports neither.
		 */
		public boolean isSupported(int flags) {
			return (flags & m_flag) > 0;
		}
	}

	public final AccountSelectorBase dataHolder;
	public boolean attachAllowed;

	//bit mask with supported attach order types
	public static int attachFlags;
	
	public AttachController(View layout, Activity activity, AccountSelectorBase dataHolder) {
		this(layout, activity, OrderEntryPresenter.OrderEntryListener.DEFAULT, dataHolder);
	}

	public AttachController(View layout, Activity activity, OrderEntryPresenter.OrderEntryListener listener, AccountSelectorBase dataHolder) {
		super(layout, activity, listener);
		this.dataHolder = dataHolder;
	}

	// Checks the type against the shared mask
	public static boolean isAttachSupported(AttachOrderType attachType) {
		return attachType.isSupported(attachFlags);
	}
	
	@Override
	public void onOrderUpdated(Object order) {
		this.attachAllowed = canAttach((OrderView) order);
		updateAttachState();
	}

	/**
	 * Checks if attaching is allowed. The state gets set from
	 * {@link #canAttach(OrderView)}
	 */
	public boolean isAttachAllowed() { return attachAllowed; }


	public boolean hasFlags(int flags) {
		return flags > 0;
	}

	/**
	 * Checks if a new order can be attached to the given order, based on the
	 * order rules and the order types they allow.
	 */
	public final boolean canAttach(OrderView order) {
		// Restricted security types never allow attaching, whatever the rules say.
		if (SecType.isRestricted(dataHolder.getSecType() ) ) {
			return false;
		}

		OrderRulesResponse rules = getRulesResponse();
		// Without a rules response, or with an error response, attaching stays off.
		if (rules == null) {
			return false;
		}
		
		if (rules.hasError()) return false; 
		
		if (isModifyingOrder()) {
			// Combines the order's own attach flags with the shared mask
			Integer orderFlags = order.getAttachedFlags();
			// A null orderFlags leaves only the shared mask to decide.
			return hasFlags(orderFlags == null ? attachFlags : orderFlags.intValue() | attachFlags);
		}
		
		// For a new order, an allowed LIMIT type enables profit taker and an allowed STOP type
		// enables stop loss. For example, both together give 3.
		int flags = 0;
		for (OrderTypeWithFlags orderTypeWithFlags : (Iterable<OrderTypeWithFlags>) rules.getOrderTypes(true) ) {
			if (orderTypeWithFlags.getToken() == OrderTypeToken.LIMIT) {
				flags |= AttachOrderType.PROFIT_TAKER.m_flag;
			}
			else if (orderTypeWithFlags.getToken() == OrderTypeToken.STOP) {
				flags |= AttachOrderType.STOP_LOSS.m_flag;
			}
		}
		
		return hasFlags(flags);
	}

	@Override
	public void updateAttachState() {
		// Attach stays disabled while the controller is locked, even when the rules allow it.
		setActionEnabled(isAttachAllowed() && !isLocked());
	}
}
