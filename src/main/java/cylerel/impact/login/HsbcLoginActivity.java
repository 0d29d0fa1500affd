package cylerel.impact.login;

/**
 * The HSBC branded build's login screen (the impact login with the branded theme).
 */
public class HsbcLoginActivity extends ImpactLoginActivity {
}
