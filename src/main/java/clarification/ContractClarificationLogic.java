package clarification;

import android.view.View;
import android.widget.TextView;

import app.contract.ConidExchange;

import control.OrderSide;

import crypto.ContractClarificationOrigin;

import cylerel.app.R;

import util.StringUtils;

/**
 * Shows a contract's clarification: the text ClarificationCache loads for the contract's
 * clarification token. The text goes into the container view (its contract_clarification text
 * view), shown only while there is text, and, when asked for, to the listener.
 */
public class ContractClarificationLogic {

    public interface Listener {
        void onClarificationValueChanged(String text);
    }

    private final View m_container;
    private final TextView m_textView;
    private final boolean m_showInContainer;
    private final boolean m_notifyListener;
    private Listener m_listener;

    private String m_token;
    private ContractClarificationOrigin m_origin;
    private OrderSide m_side = OrderSide.NONE;
    private ConidExchange m_exchange;

    private final ClarificationCache.ClarificationWaiter m_waiter = new ClarificationCache.ClarificationWaiter() {
        @Override
        public void onResult(String token, String text, boolean fromCache) {
            // A late answer for a token no longer shown is dropped.
            if (StringUtils.equals(token, m_token)) {
                apply(text);
            }
        }
    };

    public ContractClarificationLogic(View root, int containerId) {
        this(root, containerId, true, false, null);
    }

    /**
     * @param containerId the view holding the text; -1 for none (the text then only reaches the listener)
     */
    public ContractClarificationLogic(View root, int containerId, boolean showInContainer, boolean notifyListener, Listener listener) {
        m_container = containerId != -1 && root != null ? root.findViewById(containerId) : null;
        View text = m_container != null ? m_container.findViewById(R.id.contract_clarification) : null;
        m_textView = text instanceof TextView ? (TextView) text : (m_container instanceof TextView ? (TextView) m_container : null);
        m_showInContainer = showInContainer;
        m_notifyListener = notifyListener;
        m_listener = listener;
    }

    /** Requests the clarification of the token for the origin and shows it when it arrives. */
    public void show(String token, ContractClarificationOrigin origin) {
        request(token, origin, OrderSide.NONE, null);
    }

    /**
     * Requests the clarification for an order: per side and exchange. Quantity and price are not
     * part of the request; the clarification text does not depend on them.
     */
    public void requestClarification(String token, ContractClarificationOrigin origin, OrderSide side, Number quantity,
                                     ConidExchange exchange, Number price) {
        request(token, origin, side, exchange);
    }

    private void request(String token, ContractClarificationOrigin origin, OrderSide side, ConidExchange exchange) {
        removeWaiter();
        m_token = token;
        m_origin = origin;
        m_side = side != null ? side : OrderSide.NONE;
        m_exchange = exchange;
        ClarificationCache.getInstance().requestClarification(token, origin, m_side, null, exchange, null, m_waiter);
    }

    /** Hides the clarification and stops waiting for one. */
    public void hide() {
        removeWaiter();
        m_token = null;
        apply(null);
    }

    public void destroy() {
        removeWaiter();
        m_token = null;
        m_listener = null;
    }

    private void removeWaiter() {
        if (m_token != null) {
            ClarificationCache.getInstance().removeWaiter(m_token, m_origin, m_side, m_exchange, m_waiter);
        }
    }

    private void apply(String text) {
        if (m_showInContainer && m_container != null) {
            if (m_textView != null) {
                m_textView.setText(text);
            }
            m_container.setVisibility(StringUtils.isNotEmpty(text) ? View.VISIBLE : View.GONE);
        }
        if (m_notifyListener && m_listener != null) {
            m_listener.onClarificationValueChanged(text);
        }
    }
}
