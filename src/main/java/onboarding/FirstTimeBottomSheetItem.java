package onboarding;

import java.util.List;

import toast.AsyncToast;

/**
 * A bottom sheet of the first-time (onboarding) flow; screens opened for a first-time user hold
 * these back (BaseLensSettingsWebAppActivity.allowToShowBottomSheet).
 */
public class FirstTimeBottomSheetItem extends AsyncToast {

    public FirstTimeBottomSheetItem(String message, String url, String copyText, String displayRule, List<Action> actions) {
        super(message, url, copyText, displayRule, actions);
    }
}
