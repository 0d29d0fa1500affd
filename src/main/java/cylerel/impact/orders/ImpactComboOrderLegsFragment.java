/*
 * Shows the legs of a combo order inside an order edit screen, reusing the contract-details legs
 * layout. On each record update the legs view is shown only when the record has legs. It is then
 * refreshed with the record and the order side of the enclosing order edit fragment, which is
 * found once and cached until detach.
 */
package cylerel.impact.orders;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import control.Record;
import control.OrderSide;

import cylerel.app.R;
import cylerel.impact.contractdetails3.sections.ContractDetailsLegsFragment;
import cylerel.shared.activity.orders.BaseOrderEditFragment;
import cylerel.shared.util.BaseUIUtil;

/**
 * Impact style order legs for combo orders
 */
public class ImpactComboOrderLegsFragment extends ContractDetailsLegsFragment {
    // Parent order edit fragment, looked up lazily to get the order side
    BaseOrderEditFragment m_orderEitFragment = null;

    /**
     * The view is inflated straight from the legs layout rather than by the base class, so no
     * super call is made and the lint warning for it is suppressed.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contract_details_3_legs, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the cached parent makes the first update after reattaching look it up again
        // instead of using the old one.
        m_orderEitFragment = null;
    }

    @Override public void updateUiFromRecordImpl(Record record) {
        boolean hasLegs = !record.legs().isEmpty();
        BaseUIUtil.setVisible(m_legsView, hasLegs);
        if (hasLegs && m_legsView != null) {
            // If the parent is not an order edit fragment the cache stays null and the lookup is
            // retried on every update, while the visible legs view gets no data.
            if (m_orderEitFragment == null) {
                final Fragment parentFragment = getParentFragment();
                if (parentFragment instanceof BaseOrderEditFragment) {
                    m_orderEitFragment = (BaseOrderEditFragment) parentFragment;
                }
            }
            if (m_orderEitFragment != null) {
                m_legsView.update(record, OrderSide.of(m_orderEitFragment.side()));
            }
        }

    }
}
