/*
 * Points a drop-down arrow up or down. Each direction's rotation is added to the rotation the view
 * had after construction.
 */
package cylerel.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A downward arrow image turned to point the chevron's direction.
 */
public class ChevronView extends AppCompatImageView {
    private final float m_baseRotation;
    private Chevron.Direction m_direction = Chevron.Direction.DOWN;

    public ChevronView(Context context) {
        this(context, null);
    }

    public ChevronView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without a drawable from the layout, a right-pointing arrow is used and turned 90° to
        // point down.
        if (getDrawable() == null) {
            setImageResource(androidx.appcompat.R.drawable.abc_ic_arrow_drop_right_black_24dp);
            setRotation(90f);
        }
        // This is captured after that turn, so with the default image DOWN gives 90 and UP gives
        // 270.
        m_baseRotation = getRotation();
    }

    public Chevron.Direction getDirection() {
        return m_direction;
    }

    public void setDirection(Chevron.Direction direction) {
        // A null direction falls back to DOWN.
        m_direction = direction != null ? direction : Chevron.Direction.DOWN;
        setRotation(m_baseRotation + m_direction.rotation());
    }
}
