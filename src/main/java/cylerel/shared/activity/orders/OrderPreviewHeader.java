/*
 * Drives the expandable order-preview section of an order entry screen. Expanding it shows an
 * animated loading line and asks the host fragment for a preview. onPreviewResponse later stops
 * the loading, records whether the preview is ready and passes the data to the OrderPreviewPanel.
 * Collapsing, either by the user or because a response failed or carries messages, stops the
 * loading, tells the host and can reset the panel. The dots come from a short AlphaAnimation whose
 * end callback advances them and restarts the animation while the section stays expanded, so
 * showLoading and hideLoading must stay paired around the animation field.
 */
package cylerel.shared.activity.orders;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import control.Control;

import orders.OrderRulesResponse;

import pb.OrderPreviewMessages;

import resources.ColorResIds;
import res.StringIds;
import resources.ViewIds;

import strings.ResourceStrings;

import utils.LogUtils;

import cylerel.shared.ui.BadgeSection;
import cylerel.shared.util.Refreshable;

public class OrderPreviewHeader extends BadgeSection implements Refreshable{
    public final View loadingLayout;

    public final TextView loadingText;
    public final TextView dotsText;
    public final TextView valueText;
    public final View headerView;
    public final View headerBackground;

    public final View subPanel;

    public final OrderPreviewPanel previewPanel;

    public final OrderEntryFragment host;

    /**
     * Number of dots currently shown, cycling through 1, 2 and 3 in advanceDots.
     */
    public int dotCount;

    public AlphaAnimation blinkAnimation;

    public int expandedColor;

    /**
     * Set from each response; a response dropped while collapsed sets it back to false, and so
     * does a reset through resetPreview.
     */
    public boolean previewReady = false;

    public final Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override public void onAnimationStart(Animation animation) {
            // do nothing
        }

        // Each 200 ms run ends here. While expanded, the dots advance and the animation restarts,
        // which forms the loading loop; once collapsed, the loop stops by hiding the loading view.
        @Override public void onAnimationEnd(Animation animation) {
            if (isExpanded()) {
                advanceDots();
            } else {
                hideLoading();
            }
        }

        @Override public void onAnimationRepeat(Animation animation) {
            // do nothing
        }
    };


    public OrderPreviewHeader(OrderEntryFragment host) {
        super(host.findViewById(ViewIds.rh), ViewIds.qh, ViewIds.qb, ResourceStrings.getString(StringIds.oj),false);
        this.host = host;
        View panel = getContentView();

        previewPanel = new OrderPreviewPanel(panel, host.getRecord(), host);

        loadingText = (TextView)panel.findViewById(ViewIds.Cd);
        dotsText = (TextView)panel.findViewById(ViewIds.Bd);
        loadingLayout = panel.findViewById(ViewIds.zd);

        subPanel = panel.findViewById(ViewIds.fe);
        subPanel.setVisibility(View.GONE);
        // Runs the null-response path so the panel starts empty; no animation exists yet, so
        // hideLoading returns at once.
        resetPreview();

        valueText = (TextView)panel.findViewById(ViewIds.ib);
        headerView = panel.findViewById(ViewIds.ph);
        headerBackground = host.findViewById(ViewIds.tg);

        // Content starts hidden; setExpanded toggles it.
        getContentView().setVisibility(View.GONE);
    }

    public void onPreviewResponse(OrderPreviewMessages.OrderPreviewData data, BuyingPowerSummary buyingPower, OrderRulesResponse orderRules) {
        setProgressVisible(false);

        hideLoading();
        previewReady = data != null && data.isReady();

        // A non-null response that arrives after the user collapsed the section is dropped:
        // readiness is cleared and the host is told again that the preview is collapsed. Null
        // data, the reset path, skips this check and clears the panel.
        if (data != null && !isExpanded()) {
            if (Control.isDebugMode()) {
                LogUtils.logWithFlag(String.format("OrderPreviewExpandHeader ignored %s since already collapsed.", data), true);
            }
            previewReady = false;
            host.onPreviewCollapsed();
            return;
        }

        if (Control.isDebugMode()) {
            LogUtils.logWithFlag("OrderPreviewExpandHeader received response " + data, true);
        }

        // Collapsing here can reset the panel through resetPreview, which re-enters this method
        // with null. The update below runs afterwards, so the panel still gets this response's
        // data and messages.
        if (data != null && (!data.isSuccess() || !data.getMessages().isEmpty())) {
            // collapse on failure or when messages are present
            setExpanded(false);
        }

        if (data != null) {
            host.checkButtons();
        }

        // A layout pass is requested only when the response carries order details or message
        // boxes.
        boolean isShowSubPanel = (data != null ? data.getOrderDetails() : null) != null;
        this.previewPanel.update(data, buyingPower, orderRules);

        if (isShowSubPanel || OrderPreviewMessages.OrderPreviewData.hasMessageBoxes(data)) {
            // posted so that newly attached views are laid out first
            getContentView().post(new Runnable() {
                @Override
                public void run() {
                    getHost(OrderPreviewHeader.this).onPreviewLayoutChanged();
                }
            });
        }
    }

    @Override
    public void destroy() {
        hideLoading();
        this.previewPanel.clear();
    }

    @Override public void setExpanded(boolean mode) {
        if (Control.isDebugMode()) {
            LogUtils.logWithFlag(String.format("OrderPreviewExpandHeader %s Preview sub-panel.", mode ? "expanding" : "collapsing"), true);
        }

        super.setExpanded(mode);
        // Expanding starts the loading animation and the progress indicator before the request, so
        // both stay visible until onPreviewResponse arrives.
        if (mode) {
            showLoading();
            setProgressVisible(true);
            host.requestOrderPreview();
        } else {
            setProgressVisible(false);
            hideLoading();
            host.onPreviewCollapsed();

            if (previewPanel.getMessageView() != null) {
                resetPreview();
                subPanel.setVisibility(View.GONE);
            }
        }

        if (headerBackground != null) {
            // expandedColor comes from setExpandedColor; the collapsed state uses a fixed resource
            // color.
            headerBackground.setBackgroundColor(mode ? expandedColor : ResourceStrings.getColor(ColorResIds.F));
        }

        getContentView().setVisibility(mode ? View.VISIBLE : View.GONE);
    }

    public TextView getPreviewMessageView() {
        return this.previewPanel.getMessageView();
    }

    public final void advanceDots() {
        // Cycles 1, 2, 3, 1: from 3 the increment gives 4, which wraps back to 1.
        if (++dotCount > 3) {
            dotCount = 1;
        }

        String dotsString = "";
        for(int i = 0; i < dotCount; ++i) {
            dotsString += ".";
        }

        dotsText.setText(dotsString);

        // Restarting the animation schedules the next onAnimationEnd, which calls back here while
        // the section is expanded.
        loadingText.startAnimation(blinkAnimation);
    }

    public void setExpandedColor(int color) {
        expandedColor = color;
        headerView.setBackgroundColor(color);
    }

    public void setValueTextColor(int color) {
        this.valueText.setTextColor(color);
    }

    public final void resetPreview() {
        onPreviewResponse(null, null, null);
    }

    public boolean isPreviewReady() {
        return previewReady;
    }

    public final void showLoading() {
        // The height copy is posted so the header has been laid out and getHeight returns its
        // measured size. It runs only when the loading layout is being shown fresh.
        if (loadingLayout.getVisibility() != View.VISIBLE) {
            headerView.post(new Runnable() {
                @Override
                public void run() {
                    getLoadingLayout(OrderPreviewHeader.this).getLayoutParams().height = getHeaderView(OrderPreviewHeader.this).getHeight();
                }
            });
        }

        loadingLayout.setVisibility(View.VISIBLE);
        // Start and end alpha are both 1, so nothing fades; the 200 ms run only times the dot
        // cycle. Each call replaces the previous animation object.
        blinkAnimation = new AlphaAnimation(1.0f, 1.0f);
        blinkAnimation.setDuration(200);
        blinkAnimation.setAnimationListener(animationListener);

        advanceDots();
    }

    public final void hideLoading() {
        // With no animation running there is nothing to stop, so repeated calls do nothing,
        // including the progress call below.
        if (blinkAnimation == null) {
            return;
        }

        // The listener is detached before cancel so that ending the animation cannot re-enter
        // onAnimationEnd and restart the dots.
        blinkAnimation.setAnimationListener(null);
        loadingLayout.setVisibility(View.GONE);
        blinkAnimation.cancel();
        loadingText.clearAnimation();
        blinkAnimation = null;

        setProgressVisible(false);
    }

    public static void advanceDotsFor(OrderPreviewHeader header) {
        header.advanceDots();
    }

    public static void hideLoadingFor(OrderPreviewHeader header) {
        header.hideLoading();
    }

    /**
     * Static accessors that the posted runnables in this class use to reach the host and the
     * views.
     */
    public static View getLoadingLayout(OrderPreviewHeader header) {
        return header.loadingLayout;
    }

    public static View getHeaderView(OrderPreviewHeader header) {
        return header.headerView;
    }

    public static OrderEntryFragment getHost(OrderPreviewHeader header) {
        return header.host;
    }
}
