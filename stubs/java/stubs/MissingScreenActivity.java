package stubs;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in base for screens the app navigates to whose own code is not part of this project.
 * It shows the screen's name, so a navigation to it can be seen and followed back, and closes on
 * back like any screen.
 */
public class MissingScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText(screenName());
        setContentView(text);
        setTitle(screenName());
    }

    /** The name shown for this screen. */
    public String screenName() {
        return getClass().getSimpleName();
    }
}
