package cylerel.impact.options.exercise;

import cylerel.activity.base.BaseSingleFragmentActivity;

/** The impact app's option exercise screen: ImpactOptionExerciseFragment with the intent's extras as arguments. */
public class ImpactOptionExerciseActivity extends BaseSingleFragmentActivity<ImpactOptionExerciseFragment> {
    @Override
    public ImpactOptionExerciseFragment createFragment() {
        ImpactOptionExerciseFragment fragment = new ImpactOptionExerciseFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
