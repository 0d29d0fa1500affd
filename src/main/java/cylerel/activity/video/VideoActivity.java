/*
 * Hosts a single VideoFragment and serves as its WebAppContainer, so the fragment calls back here
 * to resize, go back or enter picture-in-picture. The title follows size toggles, the toolbar
 * hides while in picture-in-picture, and finishing asks PictureInPictureUtils to bring another
 * task forward. The shared picture-in-picture active flag is set when it is requested, tracks each
 * mode change, and is cleared on stop.
 */
package cylerel.activity.video;

import android.app.PictureInPictureParams;
import android.util.Rational;
import android.view.View;

import cylerel.activity.base.BaseActivity;
import cylerel.activity.webdrv.WebDrivenFragmentActivity;
import cylerel.app.R;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.PictureInPictureUtils;

import strings.ResourceStrings;

import util.StringUtils;

import utils.ClientIdentity;
import utils.LogUtils;

public class VideoActivity extends WebDrivenFragmentActivity<VideoFragment> implements WebAppContainer {

    @Override
    public VideoFragment createFragment() {
        VideoFragment fragment = new VideoFragment();
        // Passing the intent extras lets the fragment read its link and video-feed arguments.
        fragment.setArguments(getIntent().getExtras());
        // This replaces the fragment's default web-driven layout with the full-screen video
        // layout.
        fragment.customLayout(R.layout.video_fragment_fullscreen_layout);
        return fragment;
    }

    @Override
    public boolean isNavigationRoot() {
        return false;
    }

    @Override
    public boolean openInRoot() {
        // This is false, because isNavigationRoot above always returns false.
        return isNavigationRoot();
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Only on emulators, a tap on the toolbar title starts picture-in-picture. The listener is
        // set again on every resume.
        if (ClientIdentity.getInstance().isEmulator()) {
            getTwsToolbar().getTitleView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestPip();
                }
            });
        }
    }

    @Override
    public void onWebAppBack() {
        finishWebAppActivity();
    }

    @Override
    public void requestPip() {
        if (PictureInPictureUtils.isPictureInPictureSupported()) {
            // Uses a fixed 16:9 window. PLAY mode gives the initial remote action as a Pause
            // button. The active flag is set before entering, and if the platform lacks support,
            // nothing changes.
            Rational ratio = new Rational(16, 9);
            PictureInPictureUtils.setPipActive(true);
            enterPictureInPictureMode(new PictureInPictureParams.Builder()
                    .setAspectRatio(ratio)
                    .setActions(VideoFragment.getPipRemoteActions(this, VideoFragment.VideoMode.PLAY))
                    .build());
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        logState("onPictureInPictureModeChanged:" + isInPictureInPictureMode);
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        // The flag follows the real mode, replacing the value set optimistically in requestPip.
        PictureInPictureUtils.setPipActive(isInPictureInPictureMode);
        BaseUIUtil.setViewVisible(getTwsToolbar(), !isInPictureInPictureMode);
    }

    @Override
    public void onPipModeCloseWithDismiss() {
        finishWebAppActivity();
    }

    @Override
    public void finishWebAppActivity() {
        super.finishWebAppActivity();
        // After finishing, PictureInPictureUtils is asked to move a task other than this class's
        // to the front.
        PictureInPictureUtils.moveOtherTaskToFront(VideoActivity.class);
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_nofyi_back;
    }

    @Override
    public View wrapContentPanelIfNeeded(View contentHolder) {
        return contentHolder;
    }

    @Override
    public void toggleWebAppSize(boolean fullScreen, String title) {
        LogUtils.logInfo("VideoActivity.toggleWebAppSize() webAppFullScreen=" + fullScreen +
                "; title=" + title);
        // The fullScreen argument is only logged. A null or empty title falls back to the
        // localized VIDEO string.
        title = StringUtils.isEmpty(title) ? ResourceStrings.getString(R.string.VIDEO) : title;
        setTitle(title);
        BaseActivity.updateIconsVisibility(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the flag on every stop, including when a picture-in-picture window goes away.
        PictureInPictureUtils.setPipActive(false);
    }
}
