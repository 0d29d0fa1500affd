/*
 * Full-screen about screen that pages through images with the swiper inherited from
 * BaseAdImageActivity and shows a page indicator. Opening the options menu shows a
 * page-configuration dialog in place of a menu. The dialog's next and previous actions move the
 * swiper and then refresh which actions are enabled. m_configDialog is set when the dialog is
 * created and cleared on dismissal, and the refresh does nothing while it is null.
 */
package cylerel.activity.image;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.configmenu.PageConfigContext;
import cylerel.shared.activity.configmenu.PageConfigProvider;
import cylerel.shared.ui.component.PageIndicator;

import java.util.ArrayList;
import java.util.List;

import app.login.AccountSubscriptionKeys;

import strings.ResourceStrings;

import cylerel.shared.activity.configmenu.PageConfigDialog;

public class AboutActivity extends BaseAdImageActivity<AboutSubscription> implements PageConfigProvider {
    private PageConfigDialog m_configDialog;
    private PageIndicator m_pageIndicator;

    @Override
    public AboutSubscription createSubscription() { return new AboutSubscription(AccountSubscriptionKeys.ACCOUNT); }

    /**
     * Static entry point so the dialog's show listener can trigger the refresh.
     */
    public static void refreshConfigDialog(AboutActivity activity) { activity.prepareConfigPageDialog(); }

    private void prepareConfigPageDialog() {
        if (m_configDialog == null) { return; }
        // Each pair holds an action label and whether the swiper can currently move that way. The
        // order, previous then next, is the order handed to setPageItems.
        List<Pair<String, Boolean>> actions = new ArrayList<>();
        actions.add(new Pair<>(ResourceStrings.getString(R.string.PREV_PAGE), m_swiper.hasPrevious()));
        actions.add(new Pair<>(ResourceStrings.getString(R.string.NEXT_PAGE), m_swiper.hasNext()));
        m_configDialog.setPageItems(actions);
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() { return AccountSubscriptionKeys.ACCOUNT; }

    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> pageConfigItems = new ArrayList<>();
        // Each task moves the swiper and then rebuilds the dialog items, so their enabled states
        // match the new page.
        Runnable nextTask = new Runnable() {
            @Override
            public void run() {
                m_swiper.showNext();
                prepareConfigPageDialog();
            }
        };
        pageConfigItems.add(new PageConfigContext(ResourceStrings.getString(R.string.NEXT_PAGE),
                PageConfigContext.PageConfigType.ACTION_DO_NOT_DISMISS, nextTask, null, "NextPage"));
        Runnable prevTask = new Runnable() {
            @Override
            public void run() {
                m_swiper.showPrevious();
                prepareConfigPageDialog();
            }
        };
        pageConfigItems.add(new PageConfigContext(ResourceStrings.getString(R.string.PREV_PAGE),
                PageConfigContext.PageConfigType.ACTION_DO_NOT_DISMISS, prevTask, null, "PreviousPage"));
        return pageConfigItems;
    }

    @Override
    public void dismissPageConfigurationDialog() {
        super.dismissPageConfigurationDialog();
        // Clearing the reference turns prepareConfigPageDialog into a no-op until the dialog is
        // created again.
        m_configDialog = null;
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        Dialog dlg = super.onCreateDialog(id, args);
        if (id == PageConfigProvider.PAGE_CONFIG_DIALOG_ID) {
            // The cast relies on the base class returning a PageConfigDialog for this ID.
            m_configDialog = (PageConfigDialog) dlg;
            // A managed dialog is created once per ID, so the items are refreshed on every show
            // rather than only at creation.
            dlg.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) { AboutActivity.refreshConfigDialog(AboutActivity.this); }
            });
        }
        return dlg;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        setFullscreen();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.about);
        ((TextView) findViewById(R.id.text_version)).setText("8.4.795");
        m_pageIndicator = new PageIndicator(this, 5);
        int pageNumber = 0;
        setupSwiper();
        // Without saved state the first page, index 0, is shown; otherwise the index written by
        // BaseAdImageActivity on save is used.
        if (savedInstanceState != null)
            pageNumber = savedInstanceState.getInt("cylerel.activity.image.aboutPageNumber");
        populateImages(pageNumber);
    }

    @Override
    public void onPause() {
        m_pageIndicator.reset();
        super.onPause();
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Offsets the dialog vertically by a dimension resource each time it is about to be shown.
        if (id == PageConfigProvider.PAGE_CONFIG_DIALOG_ID) { dialog.getWindow().getAttributes().y =
                ResourceStrings.getDimen(R.dimen.component_big_gap); }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from appearing, so pressing Menu only shows the
        // page dialog. This override replaces the base class's menu item enabling.
        showDialog(PageConfigProvider.PAGE_CONFIG_DIALOG_ID);
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The indicator is updated before the base class passes the event on to the swiper.
        updatePageIndicator();
        return super.onTouchEvent(event);
    }

    @Override
    public void updatePageIndicator() { m_pageIndicator.update(getCurrentPageIndex(), getPageCount()); }
}
