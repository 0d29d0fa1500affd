/*
 * Debug fragment that inflates the test2 layout and wires five buttons so that each shows a
 * tooltip over itself. Each click handler casts the hosting activity to BaseActivity and gives it
 * a new TextTooltip built from the same two string resources and anchored to the clicked view.
 * Only the gravity flags differ from one button to the next. The fragment keeps no state of its
 * own and uses the empty subscription, so what it shows depends only on the layout and these
 * listeners.
 */
package cylerel.activity.debug;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cylerel.activity.base.BaseActivity;
import cylerel.activity.base.BaseFragment;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.ui.tooltip.TextTooltip;
import cylerel.shared.ui.tooltip.TooltipType;

import strings.ResourceStrings;

public class TestFragment2 extends BaseFragment
{
    /**
     * Nothing is prepared before the view exists, because all set-up happens in
     * onCreateViewGuarded.
     */
    @Override
    public void onCreateGuarded(final Bundle savedInstanceState) {

    }

    @Override
    public View onCreateViewGuarded(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because container only supplies layout parameters and the fragment
        // machinery attaches the returned view. Attaching it here as well would fail, since the
        // child would already have a parent.
        final View rootView = inflater.inflate(R.layout.test2, container, false);
        // findViewById returns null when test2 lacks this id. Each of the five ids must therefore
        // exist in the layout before setOnClickListener is called on it.
        final View leftBelowButton = rootView.findViewById(R.id.leftBelowButton);
        final View.OnClickListener listener1 = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Precondition: the fragment must be attached to a BaseActivity when the click
                // arrives, because getActivity() is cast without a check. The same getActivity()
                // call also supplies the tooltip's context.
                final BaseActivity activity = (BaseActivity) getActivity();
                // The tooltip is anchored to the clicked view with START | TOP gravity. Its title
                // and message are read from resources on every click, not once.
                activity.showTooltip( new TextTooltip(
                        getActivity(),
                        ResourceStrings.getString(R.string.WATCHLIST_LIBRARY),
                        ResourceStrings.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE),
                        Gravity.START | Gravity.TOP,
                        TextTooltip.HighlightMode.RECTANGULAR,
                        TooltipType.DUMMY,
                        false
                ), view);
            }
        };
        leftBelowButton.setOnClickListener(listener1);
        final View leftAboveButton = rootView.findViewById(R.id.leftAboveButton);
        final View.OnClickListener listener2 = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final BaseActivity activity = (BaseActivity) getActivity();
                // This tooltip matches the first button's, except that its gravity is START |
                // BOTTOM.
                activity.showTooltip( new TextTooltip(
                        getActivity(),
                        ResourceStrings.getString(R.string.WATCHLIST_LIBRARY),
                        ResourceStrings.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE),
                        Gravity.START | Gravity.BOTTOM,
                        TextTooltip.HighlightMode.RECTANGULAR,
                        TooltipType.DUMMY,
                        false
                ), view);
            }
        };
        leftAboveButton.setOnClickListener(listener2);
        final View centerAboveButton = rootView.findViewById(R.id.centerAboveButton);
        final View.OnClickListener listener3 = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final BaseActivity activity = (BaseActivity) getActivity();
                // The horizontal flag switches to CENTER, while the vertical flag stays BOTTOM as
                // in the leftAboveButton listener.
                activity.showTooltip( new TextTooltip(
                        getActivity(),
                        ResourceStrings.getString(R.string.WATCHLIST_LIBRARY),
                        ResourceStrings.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE),
                        Gravity.CENTER | Gravity.BOTTOM,
                        TextTooltip.HighlightMode.RECTANGULAR,
                        TooltipType.DUMMY,
                        false
                ), view);
            }
        };
        centerAboveButton.setOnClickListener(listener3);
        final View centerBelowButton = rootView.findViewById(R.id.centerBelowButton);
        final View.OnClickListener listener4 = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final BaseActivity activity = (BaseActivity) getActivity();
                // CENTER | TOP makes this the centered counterpart of the leftBelowButton
                // listener.
                activity.showTooltip( new TextTooltip(
                        getActivity(),
                        ResourceStrings.getString(R.string.WATCHLIST_LIBRARY),
                        ResourceStrings.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE),
                        Gravity.CENTER | Gravity.TOP,
                        TextTooltip.HighlightMode.RECTANGULAR,
                        TooltipType.DUMMY,
                        false
                ), view);
            }
        };
        centerBelowButton.setOnClickListener(listener4);
        final View rightBelowButton = rootView.findViewById(R.id.rightBelowButton);
        final View.OnClickListener listener5 = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final BaseActivity activity = (BaseActivity) getActivity();
                // END | TOP: this is the only listener that uses END, and no listener pairs END
                // with BOTTOM.
                activity.showTooltip( new TextTooltip(
                        getActivity(),
                        ResourceStrings.getString(R.string.WATCHLIST_LIBRARY),
                        ResourceStrings.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE),
                        Gravity.END | Gravity.TOP,
                        TextTooltip.HighlightMode.RECTANGULAR,
                        TooltipType.DUMMY,
                        false
                ), view);
            }
        };
        rightBelowButton.setOnClickListener(listener5);
        // All five listeners are set by this point, and the fragment keeps no reference to the
        // view.
        return rootView;
    }

    @Override
    public BaseSubscription createSubscription(final BaseSubscription.SubscriptionKey config, final Object... params) {
        // No data feed backs this fragment, so the shared empty subscription is returned for every
        // key and params.
        return BaseSubscription.EMPTY;
    }

    @Override
    public String toString() {
        // Returns a fixed name that does not depend on any state.
        return "Tooltips";
    }
}
