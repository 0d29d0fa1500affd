/*
 * Static feedback helpers: a gate on whether feedback may be offered, a swap of the
 * ratings-solicitation intro entry for a caller's descriptor, and a send path that either opens
 * the settings-store screen or starts account feedback and logs it remotely.
 */
package app.intro;

import android.content.Context;

import app.broker.AppServices;

import control.Control;
import control.ControlFlags;

import functional.Mapper;

import cylerel.shared.intro.IntroManager;

import navigation.AccountNavigator;

import notify.LoggingMessage;

import app.broker.AppSessionFacade;

import ssoserver.AuthHeader;

import util.StringUtils;

public abstract class FeedbackHelper {

    /**
     * All three must hold; session readiness is checked last, after the pin rule allows feedback
     * and demo mode is off.
     */
    public static boolean shouldShowFeedback() {
        return  Control.getInstance().pinRequired().allowsFeedback() &&
                !Control.isDemoMode() &&
                AppServices.getSessionFacade().isReady();
    }

    public static String formatAction(String name, String action) {
        return name + ": action - " + action;
    }

    public static void showRatingsSolicitation(long timestamp, FeedbackDescriptor descriptor) {
        AppSessionFacade session = AppServices.getSessionFacade();
        if (session == null) return;
        final IntroManager manager = session.getIntroManager();
        String ratingsId = FeedbackDescriptor.withFeedbackSuffix("Mobile_Ratings_Solicitation");
        manager.updateDescriptors(new Mapper() {
            @Override
            public Object apply(Object item) {
                // The ratings solicitation entry is replaced by the given descriptor; the others stay.
                return mapDescriptor(item) ? descriptor : item;
            }

            // A null descriptor matches nothing, so the descriptor list stays as it was.
            public Boolean mapDescriptor(Object entry) {
                return descriptor != null && entry instanceof FeedbackDescriptor && ratingsId.equals(((FeedbackDescriptor) entry).getId());
            }
        });
    }

    public static void scheduleRatingsIn180Days(FeedbackDescriptor descriptor) {
        // 180L keeps the product in long: 180 days is 15,552,000,000 ms, which is past int range.
        showRatingsSolicitation(System.currentTimeMillis() + 180L*24*3600L*1000L, descriptor); // 180 days from now
    }

    public static void logFeedback(String name) {
        // For example, this logs "USER_FEEDBACK: action - FEEDBACK" at INFO.
        Control.getInstance().logRemote(formatAction("USER_FEEDBACK", name), LoggingMessage.Severity.INFO);
    }

    public static void sendFeedback(Context context) {
        sendFeedbackVia(context, null, null);
    }

    public static void sendFeedbackVia(Context context, String feedbackType, String feedbackMail) {
        // The userVoice type returns before the disabled-feedback check, so it opens even when
        // feedback is disabled.
        if (StringUtils.equals(feedbackType, "userVoice")) {
            context.startActivity(AppServices.getSettingsStore().intentFor(context));
            return;
        }

        if (ControlFlags.isFeedbackDisabled()) {
            return;
        }

        // AuthHeader.DEFAULT is shared, so the address set here stays for its later users; the
        // remote log is written only when startFeedback reports true.
        AuthHeader.DEFAULT.setEmail(feedbackMail);
        if (AccountNavigator.startFeedback(context, AuthHeader.DEFAULT)) {
            logFeedback("FEEDBACK");
        }

    }
}
