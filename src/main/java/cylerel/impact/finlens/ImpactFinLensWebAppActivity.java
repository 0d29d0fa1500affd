package cylerel.impact.finlens;

import android.content.Context;
import android.content.Intent;

import stubs.MissingScreenActivity;

/**
 * The impact financial lens web app (see MissingScreenActivity: the screen's own code is not part
 * of this project).
 */
public class ImpactFinLensWebAppActivity extends MissingScreenActivity {
    public static Intent getStartIntent(Context context) {
        return new Intent(context, ImpactFinLensWebAppActivity.class);
    }
}
