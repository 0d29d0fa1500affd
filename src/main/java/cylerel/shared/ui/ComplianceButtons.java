/*
 * Wires compliance annotation clicks onto a container view and an optional indicator icon, based
 * on the account's annotation status. bindCode resolves a string resource and passes it to
 * bindAnnotation. When the status is positive, bindAnnotation enables the container and shows the
 * icon; otherwise it hides the icon, clears the click listener and disables the container. Both
 * click paths end in showAnnotation. It tracks the view and sends an annotation request; on
 * success it shows a bottom sheet over the topmost activity unless one with the same tag is
 * already there. updateIconState picks the icon image and tint from the status value.
 */
package cylerel.shared.ui;

import account.AccountInfo;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;

import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.broker.AppServices;

import compliance.AnnotationCallback;
import compliance.AnnotationRequestFactory;
import compliance.AnnotationResponseHandler;
import z9.ComplianceAnnotationData;

import control.Control;

import cylerel.shared.activity.account.ComplianceAnnotationBottomSheetDialogFragment;
import cylerel.shared.util.BaseUIUtil;

import messages.BaseRequest;

import resources.ColorIds;
import resources.ColorIds2;

import strings.ResourceStrings;

import utils.LogUtils;

public abstract class ComplianceButtons {

    public static void bindCode(AccountInfo account, View container, ImageView indicator, String compCodeId, int annotRes) {
        String annotation = ResourceStrings.getString(annotRes);
        bindAnnotation(account, container, indicator, compCodeId, annotation);
    }
    public static void bindAnnotation(AccountInfo account, View container, ImageView indicator, String compCodeId, String annotation) {
        // A null account or a status of zero or below takes the disabled branch. For example,
        // status 2 binds both listeners and shows the plain icon.
        if (account != null && account.getAnnotationStatus() > 0) {
            container.setOnClickListener(v -> onAnnotationClicked(account, compCodeId, annotation, v));
            // The indicator is optional here; the container listener is set either way.
            if (indicator != null) {
                indicator.setOnClickListener(v -> onIconClicked(account, compCodeId, annotation, v));
                BaseUIUtil.setVisible(indicator, true);
                updateIconState(indicator, account.getAnnotationStatus());
            }

            container.setEnabled(true);
        } else {
            // Clearing the listener undoes any earlier positive binding on the same container.
            BaseUIUtil.setVisible(indicator, false);
            container.setOnClickListener(null);
            container.setEnabled(false);
        }
    }

    /**
     * Unlike the disabled branch of bindAnnotation, this leaves the container's enabled state as
     * it is and needs a non-null indicator.
     */
    public static void unbind(View container, ImageView indicator) {
        container.setOnClickListener(null);
        indicator.setVisibility(View.GONE);
    }

    /**
     * Both click handlers ignore the clicked view and go straight to showAnnotation.
     */
    public static void onAnnotationClicked(AccountInfo account, String compCodeId, String annotation, View v) {
        showAnnotation(account, compCodeId, annotation);
    }


    public static void onIconClicked(AccountInfo account, String compCodeId, String annotation, View v) {
        showAnnotation(account, compCodeId, annotation);
    }

    public static void showAnnotation(AccountInfo account, String compCodeId, String annotation) {
        // Without an annotation id nothing is tracked or requested, so the click has no visible
        // effect.
        if (account.getAnnotationId() != null) {
            // Tracking is recorded before the request is sent, so it counts the click even when
            // the request later fails.
            Control.getInstance().getQuoteService().trackAnnotation(compCodeId, account.getAnnotationId());
            BaseRequest request = AnnotationRequestFactory.builder.createRequest(account.getAnnotationId());
            AnnotationResponseHandler handler = new AnnotationResponseHandler(new AnnotationCallback() {
                @Override
                public void onSuccess(ComplianceAnnotationData data) {
                    // The activity is looked up when the response arrives, not at click time, so
                    // the sheet opens on whatever activity is topmost then. Any activity that is
                    // not a FragmentActivity gets nothing.
                    Activity activity = AppServices.getTopActivity();
                    if (activity instanceof FragmentActivity) {
                        FragmentActivity fragmentActivity = (FragmentActivity) activity;
                        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();

                        Fragment existingFragment =
                                fragmentManager.findFragmentByTag("ComplianceAnnotationBottomSheetDialogFragment");

                        // Showing is skipped when a fragment with this tag is already in the
                        // fragment manager.
                        if (existingFragment == null) {
                            ComplianceAnnotationBottomSheetDialogFragment bottomSheet = ComplianceAnnotationBottomSheetDialogFragment.Companion.newInstance(data, compCodeId, account.getAnnotationId());

                            bottomSheet.show(fragmentManager, "ComplianceAnnotationBottomSheetDialogFragment");
                        }
                    }
                }

                @Override
                public void onFailure(String errorMessage) {
                    // Failures are only logged; the user sees no message.
                    LogUtils.logError("Failed to get annotation response: " + errorMessage);
                }
            });

            Control.getInstance().sendMessage(request, handler);
        }
    }

    public static void updateIconState(ImageView indicator, int status) {
        // The tint is cleared first, so a tint from an earlier status 1 does not carry over onto
        // the plain icon of status 2.
        ImageViewCompat.setImageTintList(indicator, null);
        switch (status) {
            case 1:
                indicator.setImageResource(ColorIds2.complianceIconTinted);
                ImageViewCompat.setImageTintList(indicator, ColorStateList.valueOf(BaseUIUtil.getColor(indicator.getContext(), ColorIds.complianceIconTint)));
                break;
            case 2:
                indicator.setImageResource(ColorIds2.complianceIcon);
                break;
            default:
                // Any other status hides the indicator. The two known cases do not make it visible
                // here; bindAnnotation does that before calling.
                BaseUIUtil.setVisible(indicator, false);
                break;
        }
    }
}
