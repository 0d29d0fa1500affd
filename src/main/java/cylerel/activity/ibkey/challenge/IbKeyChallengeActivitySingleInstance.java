package cylerel.activity.ibkey.challenge;

/**
 * The IB Key challenge screen started from a push message: the same screen, declared with the
 * singleInstance launch mode in the manifest so a second push reuses it.
 */
public class IbKeyChallengeActivitySingleInstance extends IbKeyChallengeActivity {
}
