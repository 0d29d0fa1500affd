package cylerel.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** The view laid over the camera preview on which a frame processor draws what it found. */
public class GraphicOverlay extends View {

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
