/*
 * Runs the second stage of login in two phases. run() first checks the session, then may request
 * Impact settings, prepares login support, cleans the time series cache and refreshes scanner
 * results. runAfterWatchlistSync then either continues at once or uploads and syncs watchlists
 * first. In both cases the next phase, runPostLoginSetup, is posted to TaskScheduler and does not
 * run inline. All shared state and follow-up requests go through the owning LoginSubscription.
 */
package app.login;

import account.Account;

import app.pdf.PdfManager;

import control.Control;
import control.ControlFlags;

import cylerel.activity.webdrv.restapiwebapp.lens.LensStatesManager;
import cylerel.app.TwsApp;
import cylerel.shared.app.TaskScheduler;
import cylerel.shared.ccpcloud.WatchlistToCcpStorageMgr;
import cylerel.shared.persistent.AppSettings;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.persistent.UserPersistentStorage;

import history.TimeSeriesManager;

import loginsupport.LoginSupport;

import utils.FeaturesHelper;

/**
 * Login step#2
 */
public class LoginStep2Task implements Runnable {
    /**
     * Supplies the login check, controller, logger and the follow-up requests that every phase
     * calls.
     */
    private final LoginSubscription owner;

    public LoginStep2Task(final LoginSubscription owner) {
        this.owner = owner;
    }

    private void onFeaturesReady() {
        owner.requestNewsBaseUrl();
    }

    private void runPostLoginSetup() {
        // Login is checked again because this phase runs later on the scheduler, and the session
        // may have ended since run() passed its own check.
        if (owner.failIfNotLoggedIn()) {
            return;
        }

        PdfManager pdfManager = PdfManager.getInstance();
        if (pdfManager != null) {
            pdfManager.release();
        }
        PersistentConfig pc;
        // pc is assigned only when the account is paid, and the flag is written only while it is
        // still false, so it is set once and never cleared here.
        if (owner.getController().isPaidAccount() && !(pc = LoginSubscription.getUserStorage()).isPaidWasLogged()) {
            pc.setPaidWasLogged(true);
        }
        owner.getController().prepareSession();
        owner.getProgressState().downloadIconForWhiteLabeledBuildIfNeeded();
        // The news base URL is requested only after features are ready; the remaining steps below
        // do not wait for it.
        FeaturesHelper.getInstance().runWhenReady(this::onFeaturesReady);
        owner.loadMobileTour();
        owner.requestImpactUserInformation();
        owner.refreshBaseLogic();
    }

    private void schedulePostLoginSetup() {
        TaskScheduler.schedule(this::runPostLoginSetup);
    }


    /**
     * Handle stages left to finish login
     */
    private void runAfterWatchlistSync() {
        // Both branches end in this task, so post-login setup always goes through TaskScheduler
        // whether or not a sync was needed.
        Runnable finalTask = this::schedulePostLoginSetup;
        AppSettings as = UserPersistentStorage.getSettings();
        // Missing settings count the same as dirty ones: either case leads to a full upload and
        // sync.
        if (as != null && !as.isDirty()) {
            finalTask.run();
        } else {
            // A single callback serves upload preparation, sync and checkLocal; finalTask runs
            // from its onSyncFinished rather than here.
            final WatchlistToCcpStorageMgr.SyncListener cb = new WatchlistSyncCallback(this, finalTask);
            WatchlistToCcpStorageMgr.upload(WatchlistToCcpStorageMgr.prepareUpload(cb));
            WatchlistToCcpStorageMgr.sync(cb);
            cb.checkLocal();
        }
    }

    /**
     * Run watchlist sync
     */
    @Override
    public void run() {
        if (owner.failIfNotLoggedIn()) {
            return;
        }
        Control ctrl = Control.getInstance();
        // Impact settings are requested only on a forced relogin with Impact enabled; a null
        // selected account logs an error and login continues without them.
        if (ctrl.isForceRelogin() && ControlFlags.isImpactEnabled()) {
            Account account = ctrl.getSelectedAccount();
            if (account != null) {
                LensStatesManager.getInstance().requestImpactSettings(TwsApp.getInstance(), account.getId());
            } else {
                owner.getLogger().err(".onLoginImp step2Task. Can't request for Impact settings. Account is null");
            }
        }
        LoginSupport.prepare();
        TimeSeriesManager tsm = LoginSubscription.getControlManager().getTimeSeriesManager();
        if (tsm != null) {
            tsm.cleanup();
        }
        owner.getController().getScannerResultsStore().refresh();

        runAfterWatchlistSync();
    }
}
