package cylerel.activity.webdrv;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import cylerel.activity.webdrv.restapiwebapp.RestWebAppBaseSubscription;
import cylerel.shared.activity.orders.oe2.Oe2KeyboardView;

/**
 * The custom keyboard a web app asks for (actions user_input_on / user_input_off): the order
 * entry's number keyboard (Oe2KeyboardView) at the bottom of the screen, its keys going to the
 * subscription (onKeyboardInput), and, when the web app sends options ([{"key","text"}]), a row of
 * option buttons whose choice goes to the subscription (sendSelectedOption).
 */
public class WebKeyboardLogic {

    private final View m_root;
    private final RestWebAppBaseSubscription m_subscription;
    private LinearLayout m_panel;

    public WebKeyboardLogic(View root, RestWebAppBaseSubscription subscription) {
        m_root = root;
        m_subscription = subscription;
    }

    /** Shows the keyboard (userInputOn) with the options, or hides it. skinClass is the page's style name. */
    public void init(boolean userInputOn, String skinClass, JSONArray options) {
        if (!(m_root instanceof ViewGroup)) {
            return;
        }
        ViewGroup root = (ViewGroup) m_root;
        if (m_panel != null) {
            root.removeView(m_panel);
            m_panel = null;
        }
        if (!userInputOn) {
            return;
        }
        LinearLayout panel = new LinearLayout(root.getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        if (skinClass != null) {
            panel.setTag(skinClass);
        }
        if (options != null && options.length() > 0) {
            LinearLayout row = new LinearLayout(root.getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < options.length(); i++) {
                JSONObject option = options.optJSONObject(i);
                if (option == null) {
                    continue;
                }
                final String key = option.optString("key");
                Button button = new Button(root.getContext());
                button.setText(option.optString("text", key));
                button.setOnClickListener(v -> m_subscription.sendSelectedOption(key));
                row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            }
            panel.addView(row);
        }
        Oe2KeyboardView keyboard = new Oe2KeyboardView(root.getContext());
        keyboard.setListener(m_subscription::onKeyboardInput);
        panel.addView(keyboard);
        ViewGroup.LayoutParams lp;
        if (root instanceof FrameLayout) {
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);
        } else {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        root.addView(panel, lp);
        m_panel = panel;
    }
}
