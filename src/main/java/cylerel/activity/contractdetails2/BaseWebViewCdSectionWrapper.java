/*
 * Provides a contract-details section whose body is a web-driven view that is built lazily the
 * first time the section is shown. The section starts hidden in initViews. show calls
 * ensureWebView, which creates the view from the host activity, the subclass's web app type and
 * layout, and attaches this wrapper as the integer-result callback; show then makes the container
 * visible. onDestroy destroys the view and clears the field, so a later show would build a new
 * one.
 */
package cylerel.activity.contractdetails2;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cylerel.activity.webdrv.IntegerCallback;
import cylerel.app.R;

import webdriven.WebDrivenView;

import strings.ResourceStrings;

import utils.LogUtils;

import contractdetails.ContractDetailsHolder;

import webdrv.WebAppType;

public abstract class BaseWebViewCdSectionWrapper extends BaseCdSectionWrapper implements IntegerCallback {

    /**
     * Null until ensureWebView succeeds, and null again after onDestroy; ensureWebView tests it so
     * the view is built only once per lifetime.
     */
    public WebDrivenView webView;

    public BaseWebViewCdSectionWrapper(String key, ViewGroup parent, ContractDetailsHost context, ContractDetailsHolder holder, int viewId, int titleId) {
        // The title is looked up here from the string resource id; both constructors pass true as
        // the last base argument.
        super(key, parent, context, holder, viewId, ResourceStrings.getString(titleId), true);
    }

    public BaseWebViewCdSectionWrapper(String key, ViewGroup parent, ContractDetailsHost context, ContractDetailsHolder holder, int viewId, String title){
        super(key, parent, context, holder, viewId, title, true);
    }

    /**
     * Builds the web view at most once. If the host has no activity yet, it logs and returns with
     * webView still null, so a later call can try again.
     */
    public void ensureWebView() {
        if (webView == null) {
            Activity activity = getHost().activity();
            if (activity == null) {
                LogUtils.logError("BaseWebViewCdSectionWrapper.showSection can't inflate Performance details webapp due activity is null");
                return;
            }

            // The anonymous subclass turns off both scroll bars of the embedded web view.
            webView = new WebDrivenView(getView(), activity, getWebAppType(), getLayoutResId()) {
                @Override
                public boolean isWebViewHScrollVisible() {
                    return false;
                }

                @Override
                public boolean isWebViewVScrollVisible() {
                    return false;
                }
            };

            // Registers this wrapper for integer results, which subclasses receive by overriding
            // onResult.
            webView.attach(BaseWebViewCdSectionWrapper.this);

            View webViewView = webView.webView();
            // The inner web view may be absent, so its layout params are read only when it exists;
            // only margin-aware params get the right-side gap.
            ViewGroup.LayoutParams layoutParams = webViewView == null ? null : webViewView.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams)layoutParams).rightMargin = (int) ResourceStrings.getDimension(R.dimen.component_med_gap);
            }
        }
    }

    public boolean isVisible() {
        return getView().getVisibility() == View.VISIBLE;
    }

    @Override
    public void initViews() {
        // Sections start hidden, and show is what makes them visible.
        getView().setVisibility(View.GONE);
    }

    public abstract WebAppType getWebAppType();

    @Override
    public void setData(Object data) {
        // do nothing by default
    }

    @Override
    public void onResult(Integer value) {
        // do nothing by default
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers sections destroyed before they were ever shown; clearing the field
        // lets a later show rebuild the view.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    public void show() {
        View container = getView();
        ensureWebView();
        // ensureWebView runs first, but the container is made visible even if that call returned
        // early because the activity was null.
        if (container.getVisibility() != View.VISIBLE) {
            container.setVisibility(View.VISIBLE);
       }
    }

    public WebDrivenView getWebView() {
        return webView;
    }

    /**
     * Layout passed to the web view of this section.
     */
    public int getLayoutResId() {
        // The value is read only when ensureWebView builds the view, so subclasses override this
        // to use another layout.
        return R.layout.web_driven_layout_section;
    }
}
