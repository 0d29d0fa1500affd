package cylerel.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.button.MaterialButton;

/**
 * The app's action button (e.g. the option chain's order / strategy button).
 */
public class NewButton extends MaterialButton {

    public NewButton(Context context) {
        super(context);
    }

    public NewButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
