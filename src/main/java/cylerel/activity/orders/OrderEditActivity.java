package cylerel.activity.orders;

import stubs.MissingScreenActivity;

/**
 * Stand-in for the order ticket screen while its fragment (OrderEditFragment and the files it needs) waits to join
 * the build: it shows the screen's name. The real screen is in build/waiting/stage-ticket.
 */
public class OrderEditActivity extends MissingScreenActivity {
}
