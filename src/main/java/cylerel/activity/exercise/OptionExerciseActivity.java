package cylerel.activity.exercise;

import stubs.MissingScreenActivity;

/**
 * OptionExerciseActivity: a screen of the app whose own code is not part of this project (see MissingScreenActivity).
 */
public class OptionExerciseActivity extends MissingScreenActivity {
}
