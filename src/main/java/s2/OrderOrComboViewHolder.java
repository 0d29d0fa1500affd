package s2;

import android.view.View;

import java.util.List;

import cylerel.app.R;
import cylerel.shared.ui.component.NewButton;

/**
 * The option chain's one button that orders the picked contract (one leg picked) or opens the
 * strategy builder (none or several picked).
 */
public class OrderOrComboViewHolder {
    private final NewButton m_button;
    private View.OnClickListener m_orderListener;
    private View.OnClickListener m_comboListener;

    public OrderOrComboViewHolder(NewButton button) {
        m_button = button;
        updateLegs(java.util.Collections.emptyList());
    }

    public void setOrderClickListener(View.OnClickListener listener) {
        m_orderListener = listener;
    }

    public void setComboClickListener(View.OnClickListener listener) {
        m_comboListener = listener;
    }

    /** One leg: the button orders it; otherwise it opens the builder. */
    public void updateLegs(List legs) {
        if (m_button == null) {
            return;
        }
        final boolean order = legs != null && legs.size() == 1;
        m_button.setText(order ? R.string.ORDER : R.string.option_chain_build_strategy);
        m_button.setOnClickListener(v -> {
            View.OnClickListener listener = order ? m_orderListener : m_comboListener;
            if (listener != null) {
                listener.onClick(v);
            }
        });
    }
}
