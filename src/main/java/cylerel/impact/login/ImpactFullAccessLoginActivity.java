package cylerel.impact.login;

import cylerel.activity.login.FullAccessLoginActivity;

/**
 * The impact build's full access login screen.
 */
public class ImpactFullAccessLoginActivity extends FullAccessLoginActivity {
}
