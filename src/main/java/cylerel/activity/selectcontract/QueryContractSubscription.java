/*
 * Holds the state of a contract search and moves the attached query screens through it by starting
 * state objects that are then shown against whichever activity is attached. A search or quick
 * search goes out through ContractSearchService, and the answers come back through the listener
 * callbacks here, which store results and start the matching state. Picking a group then either
 * sends bag searches to an option chain, a web combo, a future spread or a contract details
 * screen, or opens ContractSelectActivity, with selectPending blocking handover meanwhile. A final
 * choice ends in ExitSingleState or ExitMultiState. resolveRecord looks up a record with a
 * three-second timeout, then hands an intent to AlraFenState on the UI thread.
 */
package cylerel.activity.selectcontract;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;

import contract.Contract;
import contract.ContractMessage;
import contract.ContractSelector;

import contractdetails.ContractDetailsData;
import contractsearch.ContractSearchService;
import contractsearch.ContractSelectListener;

import control.AccountUtils;
import control.Control;
import control.Record;

import fields.FieldIds;
import fields.FieldSet;

import cylerel.activity.combo.OptionChainActivity;
import cylerel.activity.combo.webapp.WebAppComboActivity;
import cylerel.activity.futurespread.FutureSpreadActivity;
import cylerel.impact.promo.ImpactPromoWebAppType;
import cylerel.impact.search.ImpactQueryContractActivity;
import cylerel.shared.interfaces.IOptionsUserCapabilitiesHelper;
import cylerel.impact.search.ImpactSearchHelper;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.StatefulSubscriptionActivity;
import cylerel.shared.app.UiExecutor;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.selectcontract.RedirectTarget;
import cylerel.shared.util.RequestCodes;

import app.contract.ConidExchange;
import app.contract.ContractDetailsNavigator;
import app.contract.ContractGroup;
import app.contract.ContractListItem;
import app.contract.DerivativeContract;
import app.contract.SecType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import promo.PromoDialogs;

import marketdata.OrderSubscription;

import app.broker.AppServices;
import app.broker.Refreshable;

import app.login.AccountSubscriptionKeys;

import util.StringUtils;

import wizard.OptionWizardParams;

/**
 * Acts as the ContractSelectListener of its own searchService, so every search started here
 * answers through onQueryResults, onTypeAheadFailed, onContractSelected and onContractsSelected.
 */
public class QueryContractSubscription extends StatefulSubscriptionActivity implements ContractSelectListener, Refreshable, IOptionsUserCapabilitiesHelper {
    /**
     * Mode given to searchService.selectContract when a quick search finds its contract.
     */
    public ContractSelector.QuickAddToWatchlist quickAdd;
    public ContractMessage.SearchType searchType;
    /**
     * Raw list from the last answer to the typed query; set to null when that query fails.
     */
    public ArrayList results;
    /**
     * Trimmed query; an answer or failure is treated as belonging to the typed query only when its
     * request id equals this text.
     */
    public String searchText;
    public int resultCount;
    /**
     * Record listener created by resolveRecord; both the timeout and a loaded exchange remove it
     * from the record.
     */
    public OrderSubscription pendingLookup;
    public boolean finishOnExit;
    public RedirectTarget redirectTarget;

    /**
     * Once true, attachSelectActivity hands over no activity; startActivityWithIntent and the
     * contract select path set it.
     */
    public boolean selectPending;
    public int[] selectedIndexes;
    public boolean clearTopFlag;
    /**
     * Id of the running search; sent through Control.sendSymbol to cancel it before the next
     * search or in cancelSearch.
     */
    public String pendingRequestId;
    /**
     * Set by startQuickSearch and cleared after the first answer or failure, so a quick search is
     * served once.
     */
    public boolean awaitingContract;
    /**
     * Group and contract of a quick search; results are matched against their conid, secType, legs
     * and symbol.
     */
    public DerivativeContract sourceContract;
    public Contract sourceDetails;
    public boolean returnOnExit;
    public List quickAddList;
    /**
     * Three-valued flag; each new result set for the typed query resets it to null.
     */
    public Boolean reloadFlag;

    public final ProgressState queryState = new ProgressState(true, null);
    public final DeferredState deferredState = new DeferredState();
    public final TypeAheadLoadingState typeAheadState = new TypeAheadLoadingState();
    public final TypeGroupState typeGroupState = new TypeGroupState();
    /**
     * Started from onGroupSelected; decides which screen opens for the picked group.
     */
    public final ImmediateState contractSelectedState = new ContractSelectState(this);
    public final ExitSingleState exitSingleState = new ExitSingleState();
    public final ExitMultiState exitMultiState = new ExitMultiState();
    public final AlraFenState alraFenState = new AlraFenState();
    public final ContractSearchService searchService = new ContractSearchService(this);
    /**
     * Filter of the last search, stored with each recent instrument.
     */
    public String searchFilter = "";
    /**
     * Set by onGroupSelected and put into the ContractSelectActivity intent.
     */
    public ContractSelector.QuickAddToWatchlist quickAddMode = ContractSelector.QuickAddToWatchlist.NONE;

    public boolean isFinishOnExit() {
        return finishOnExit;
    }

    public void setFinishOnExit(boolean finishOnExit) {
        this.finishOnExit = finishOnExit;
    }

    public QueryContractSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
        // Registers this subscription with AccountSubscriptionKeys as soon as it is built.
        AccountSubscriptionKeys.register(this);
    }

    @Override
    public void clearPending() {
        // search() calls this before starting its progress state, so the previous state is cleared
        // first.
        clearStateAsync(null);
    }

    @Override
    public void resetStates() {
        // Clears both progress states, the one for full queries and the one for type-ahead.
        clearStateAsync(queryState);
        clearStateAsync(typeAheadState);
    }

    @Override
    public void refreshContracts() {
        // Reloads on the UI thread; only a ContractSelectActivity is reloaded.
        runOnUi(this::reloadActivity);
    }

    public void setResultCount(final int count) {
        resultCount = count;
    }

    @Override
    public void releaseHandler(Activity activity) {
        // Every activity handed here must be an AbstractContractSelectActivity, or the cast
        // throws.
        attachSelectActivity((AbstractContractSelectActivity) activity);
    }

    // only query activities are handed over, and only while no contract select screen is pending
    public void attachSelectActivity(AbstractContractSelectActivity activity) {
        if (!selectPending) {
            if (activity instanceof BaseQueryContractActivity) {
                super.releaseHandler(activity);
            }
        }
    }

    @Override
    public void onResumeQuery() {
        queryState.startAction();
    }

    @Override
    public String loggerName() {
        return "QueryContractSubscription";
    }

    @Override
    public void onQuickAddList(final List quickAddList, final ContractSelector.QuickAddToWatchlist type) {
        // Stored before posting because addToWatchlist reads the field later on the UI thread.
        this.quickAddList = quickAddList;
        runOnUi(() -> addToWatchlist(type));
    }

    @Override
    public void onGroupSelected(ContractSelector.QuickAddToWatchlist type) {
        // Stored before the state starts so ContractSelectState can put it into the intent.
        quickAddMode = type;
        contractSelectedState.startAction();
    }

    public final void addToWatchlist(ContractSelector.QuickAddToWatchlist type) {
        AbstractContractSelectActivity activity = (AbstractContractSelectActivity) activity();
        if (activity != null)
            activity.quickAddToWatchlist(quickAddList, type);
    }

    @Override
    public void onQueryResults(String reqId, ArrayList contractList, String nameAfterRedirect) {
        // Quick search matching: a contract is taken when its group has the source conid, its
        // secType matches, for bag types its legs form the same ContractGroup, and either neither
        // symbol is set or both are equal. With source symbol AAA, a same-conid group listing AAA
        // and AAB takes AAA and sets AAB aside.
        if (awaitingContract) {
            List<Pair<Contract, DerivativeContract>> contractPairs = new ArrayList<>();
            boolean selected = false;
            // Raw iterators; each item is cast to ContractListItem and each group member to
            // Contract.
            for (Iterator i = contractList.iterator(); i.hasNext(); ) {
                ContractListItem li = (ContractListItem) i.next();
                if (li instanceof DerivativeContract) {
                    DerivativeContract group = (DerivativeContract) li;
                    // Only groups whose conid equals the source group's are searched.
                    if (group.conid() == sourceContract.conid()) {
                        for (Iterator j = group.contracts().iterator(); j.hasNext(); ) {
                            Contract c = (Contract) j.next();
                            // For a non-bag secType the legs are not compared, so the secType
                            // check alone admits the contract.
                            if (c.secType().equals(sourceDetails.secType()) &&
                                    (!SecType.fromCode(sourceDetails.secType()).isBagType() ||
                                            ContractGroup.fromLegs(sourceDetails.comboLegs()).equals(
                                                    ContractGroup.fromLegs(c.comboLegs())))) {
                                // neither side has a symbol, or the symbols match
                                if (!(StringUtils.isNotEmpty(sourceDetails.symbol()) ||
                                        StringUtils.isNotEmpty(c.symbol())) ||
                                        StringUtils.areEqual(sourceDetails.symbol(), c.symbol())) {
                                    // it's our contract, from the search of it's parent (once: the group may list
                                    // it on several exchanges, the pick then asks which one)
                                    if (!selected)
                                        selectContract(c, group);
                                    // Stays true, so any later match in this answer is neither
                                    // selected nor kept as backup.
                                    selected = true;
                                }
                                else // remember for backup plan if not yet selected
                                    contractPairs.add(new Pair(c, group));
                            }
                        }
                    }
                }
            }
            // Backup plan: with no full match, the first contract that matched secType and legs
            // but not symbol is selected.
            if (!selected && !contractPairs.isEmpty())
                selectContract(contractPairs.get(0).first, contractPairs.get(0).second);

            awaitingContract = false; // serve it once
        }

        // results of the query the user typed
        if (reqId.equals(searchText)) {
            // Clearing the id means cancelSearch sends no cancel for a search already answered;
            // counts, selection and reload flag start fresh for the new list.
            pendingRequestId = null;
            this.results = contractList;
            resultCount = 0;
            reloadFlag = null;
            selectedIndexes = null;
            // Redirect target comes from the name given with the answer; it is later handed to the
            // exit states.
            redirectTarget = RedirectTarget.Companion.fromString(nameAfterRedirect);
            // Shown by TypeGroupState.onShow, which passes results, text, count and search type to
            // the query activity.
            typeGroupState.startAction();
        }
    }

    public final void selectContract(final Contract c, final DerivativeContract group) {
        // Copies leg ratio and action from the source contract onto the chosen one before the
        // selection is made.
        c.setLegInfo(sourceDetails.legRatio(), sourceDetails.legAction());

        // Restarts the type group state so results stay shown while the service handles the
        // selection.
        typeGroupState.startAction();
        searchService.setReturnOnExit(returnOnExit);
        searchService.prepareSelection();
        searchService.selectContract(group, c, quickAdd);
    }

    @Override
    public void onTypeAheadFailed(String requestId, String errorMsg) {
        // A failed quick search reports its error and restores the result display once, then stops
        // waiting.
        if (awaitingContract) {
            showError(errorMsg);
            typeGroupState.startAction();
            awaitingContract = false;
        }

        if (requestId.equals(searchText)) {
            results = null;
            resultCount = 0;
            Activity activity = activity();
            // The Impact query screen handles the failure itself; any other screen gets the error
            // text as a message.
            if (activity instanceof ImpactQueryContractActivity) {
                ((ImpactQueryContractActivity) activity).typeAheadFailed();
            } else {
                showError(errorMsg);
            }
            // Passes null to clearStateAsync, as clearPending does.
            clearStateAsync(null);
        }
    }

    @Override
    public void onContractSelected(ContractDetailsData selection) {
        // The group kept by the service from the selection is stored as a recent instrument; with
        // no group only an error is logged.
        DerivativeContract grp = searchService.getSelectedGroup();
        if (grp != null) {
            // fall back to the symbol of the selected contract when the group has none
            String request = grp.symbol();
            request = StringUtils.isEmpty(request) ? selection.contractDetails().symbol() : request;
            rememberInstrument(grp, request);
        }
        else {
            logger().err(".finalContractSelected can't save recent instrument");
        }

        // Exit data is stored before starting so ExitState.onShow finds it when it runs
        // exitActivity2.
        exitSingleState.setExitData(selection, redirectTarget);
        exitSingleState.startAction();
    }

    public void setSelectedIndexes(int[] selected) {
        this.selectedIndexes = selected;
    }

    @Override
    public void onContractsSelected(ContractDetailsData[] selection) {
        // Same order as the single case: data first, then the state that hands it to the query
        // activity.
        exitMultiState.setExitData(selection, redirectTarget);
        exitMultiState.startAction();
    }

    public int[] getSelectedIndexes() {
        return selectedIndexes;
    }

    /**
     * One shot: the flag is cleared before finishing, so a second call does nothing.
     */
    public void finishIfNeeded(Activity activity) {
        if (finishOnExit) {
            finishOnExit = false;
            activity.finish();
        }
    }

    public void setClearTop(boolean clearTopFlag) {
        this.clearTopFlag = clearTopFlag;
    }

    public void setSelectPending(boolean selectPending) {
        this.selectPending = selectPending;
    }

    @Override
    public void onDetach() {
    }

    public final void startActivityWithIntent(Intent intent) {
        // Set even when no activity is attached, so handover stays blocked while the new screen is
        // expected.
        selectPending = true;
        // With clear top the flag goes on the intent and the current activity is not finished
        // here; without it finishIfNeeded may finish it first.
        if (clearTopFlag) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        Activity activity = activity();
        if (activity != null) {
            if (!clearTopFlag) {
                finishIfNeeded(activity);
            }
            // Every screen opened through here returns under the SELECT_CONTRACT request code.
            activity.startActivityForResult(intent, RequestCodes.SELECT_CONTRACT);
        }
    }

    public final void openOptionChain(Activity activity, String secType, DerivativeContract group) {
        ConidExchange conidEx = new ConidExchange(group.conid(), group.exchange());
        String symbol = group.symbol();
        rememberInstrument(group, symbol);

        // Null unless the group is a stock, an index or forex.
        String type = getTypeKey(group);

        Intent intent = OptionChainActivity.getStartActivityIntent(
                activity, conidEx.encode(), symbol, type, secType,
                searchService.isReturnOnExit(), activity.getIntent().getIntExtra("cylerel.intent.counter", -1));
        if (clearTopFlag) {
            // With clear top the active subscription is unregistered and deactivated before the
            // chain opens.
            BaseSubscription quoteSubscription = AccountSubscriptionKeys.getActiveSubscription();
            if (quoteSubscription != null) {
                AccountSubscriptionKeys.unregister(quoteSubscription);
                quoteSubscription.setActive(false);
            }
        }
        startActivityWithIntent(intent);
    }

    public final void openContractDetails(Activity activity, ContractSelector.Section section, DerivativeContract group) {
        final String symbol = group.symbol();
        rememberInstrument(group, symbol);

        String conid = Integer.toString(group.conid());
        // A section without its own secType opens details as options.
        String secType = section.getSecType() == null ? SecType.OPTIONS.getCode() : section.getSecType();

        final Intent intent = AppServices.getSubscriptionNavigator().
                createIntent(activity, new OptionWizardParams(conid, secType, symbol));
        startActivityWithIntent(intent);
    }

    public final void openWebAppCombo(Activity activity, String secType, DerivativeContract group) {
        String type = getTypeKey(group);
        int conid = group.conid();
        String symbol = group.symbol();
        String exchange = group.exchange();
        String conidEx = new ConidExchange(conid, exchange).encode();

        rememberInstrument(group, symbol);

        Intent intent = WebAppComboActivity.getStartActivityIntent(activity, conidEx, symbol, type, secType, searchService.isReturnOnExit());

        startActivityWithIntent(intent);
    }

    /**
     * Checked in order stock, index, forex, so a group answering true to more than one gets the
     * first; e.g. a forex group gives the FOREX code.
     */
    public final String getTypeKey(DerivativeContract group) {
        String type = null;
        if (group.isStock()) {
            type = SecType.STOCK.getCode();
        } else if (group.isIndex()) {
            type = SecType.INDEX.getCode();
        } else if (group.isForex()) {
            type = SecType.FOREX.getCode();
        }
        return type;
    }

    /**
     * saves the selected instrument in the recent instruments list when both a conid / exchange string
     * and the given {@code symbol} are known.
     *
     * @param group the contract selected, with the conid and exchange inside
     * @param symbol symbol of the selected instrument
     */
    public final void rememberInstrument(final DerivativeContract group, final String symbol) {
        // Null unless a conid and exchange pair is found; without one nothing is saved.
        String conidEx = null;

        int conid = group.conid();
        String exchange = group.primaryExchange();

        // The test reads primaryExchange, while the encoded value is built from exchange().
        if (conid != -1 && !StringUtils.isEmpty(exchange)) {
            // this conid exchange is what was found in the contract
            conidEx = new ConidExchange(conid, group.exchange()).encode();
        }
        else {
            // take from search request, if that was the source of this request;
            conidEx = searchService.getSearchConidExchange();
            // Cases: group conid 5 and search conid 5 rebuild from the group; group 5 and search 7
            // give null; group -1 and search -1 give null; group -1 and search 7 keep the search
            // string.
            if (new ConidExchange(conidEx).conid() == conid) {
                // the conid of the search request matches, rebuild it from the group
                conidEx = conid != -1 ? new ConidExchange(conid, group.exchange()).encode() : null;
            } else if (conid != -1) {
                // the search request was for another instrument
                conidEx = null;
            }
        }

        // Saved only with a non-empty pair and symbol and with an activity attached, using the
        // last search filter.
        if (StringUtils.isNotEmpty(conidEx) && StringUtils.isNotEmpty(symbol)) {
            Activity activity = activity();
            if (activity != null) {
                ImpactSearchHelper.instance.addRecentSearch(activity, symbol, new ConidExchange(conidEx), searchFilter);
            }
        }
    }

    public void startQuickSearch(ContractSelector.QuickAddToWatchlist since, DerivativeContract drvCtr,
                                 Contract c, BaseQueryContractActivity activity, final String filter) {

        // Stores the source contract so onQueryResults can pick it out of the answer.
        sourceContract = drvCtr;
        sourceDetails = c;
        awaitingContract = true;
        returnOnExit = activity.getReturnOnExit();
        quickAdd = since;
        // Shows query progress; the request id is not stored, so the answer is matched by
        // awaitingContract, not by searchText.
        queryState.startAction();
        searchService.search(drvCtr.symbol()+":"+drvCtr.conid(), ContractMessage.SearchBy.NAME, null,
                ContractMessage.SearchType.TRADITIONAL, null, filter);
    }

    public void search(final String query,
                       final ContractMessage.SearchBy searchBy,
                       final String searchMetaType,
                       final ContractMessage.SearchType searchType,
                       final String filter,
                       final String searchGroupId) {
        // The filter is stored here so rememberInstrument saves recent instruments with it.
        this.searchFilter = filter;
        searchText = query.trim();
        this.searchType = searchType;

        clearPending();

        // The next isBusy call on the type group state answers true, once, for the new search.
        typeGroupState.markSkip();

        // Type-ahead searches show their own loading state; all others show the query progress
        // state.
        if (ContractMessage.SearchType.TYPE_AHEAD == searchType) {
            typeAheadState.startAction();
        } else
            queryState.startAction();

        // The earlier search is cancelled before the new id replaces it.
        if (pendingRequestId != null) {
            // cancel request.
            Control.getInstance().sendSymbol(pendingRequestId);
        }

        pendingRequestId = searchService.search(searchText,
                searchBy, searchMetaType, searchType, searchFilter, searchGroupId);
    }

    public String getSearchText() {
        return searchText;
    }

    public void cancelSearch() {
        if (pendingRequestId != null) {
            Control.getInstance().sendSymbol(pendingRequestId);
            clearPending();
        }
    }

    public void resetTypeGroup() {
        // Marks the empty-list check done and shows results again without calling checkEmptyList.
        typeGroupState.setTypeGroupDone(true);
    }

    public void selectWithIntent(final Intent intent, ContractDetailsData contract) {
        // Resolves the record first; the intent is posted to the UI thread only when the callback
        // answers.
        resolveRecord(contract, (res) -> {
            postIntentFromCallback(intent, res);
        });
    }

    public void showConfirm(FragmentActivity activity, String search, String confirm, Runnable r) {
        ContractDetailsNavigator contractDetailsNavigator = new ContractDetailsNavigator();
        contractDetailsNavigator.openWithRunnable(new RunnableDialogState(),
                activity, search, confirm, r);
    }

    public final void resolveRecord(ContractDetailsData contract, ResultCallback callback) {
        // Timeout and record callbacks run through a handler on the main looper.
        final Handler handler = new Handler(Looper.getMainLooper());
        final Record record = Control.getInstance().buildRecordByCode(contract.conidEx());

        // Only conid, exchange and secType fields are requested for the lookup.
        final FieldSet fset = new FieldSet(FieldIds.CONID, FieldIds.EXCHANGE, FieldIds.SEC_TYPE);
        // Shows query progress while the lookup runs.
        onResumeQuery();

        // answers false when the record does not deliver its data within 3 seconds
        Runnable run2 = new Runnable() {
            @Override
            public void run() {
                // Removes any pending post of itself and the record listener before answering
                // false.
                handler.removeCallbacks(this);
                record.removeListener(pendingLookup);
                callback.onResult(false);
            }
        };
        // run2 is both set as deferredState's action and posted with a 3,000 ms delay.
        deferredState.postRunnable(run2);
        handler.postDelayed(run2, 3_000);

        // Assigned after run2 exists; run2 reads the field when it runs, so it removes this
        // listener.
        pendingLookup = new OrderSubscription((rec) -> {
            onRecordLoaded(handler, run2, record, callback, rec);
        }, fset);

        record.addListener(pendingLookup);
    }

    /**
     * Updates with a null exchange are ignored; the first with an exchange cancels the timeout and
     * answers whether that exchange is the default account.
     */
    public final void onRecordLoaded(Handler handler, Runnable run2, Record record, ResultCallback callback, Record rec) {
        String exchange = rec.getExchange();
        if (exchange != null) {
            handler.removeCallbacks(run2);
            record.removeListener(pendingLookup);
            callback.onResult(AccountUtils.isDefaultAccount(exchange));
        }
    }

    public final void postIntentFromCallback(Intent intent, boolean res) {
        postIntentOnMain(intent, res);
    }

    /**
     * Posted through UiExecutor so the book data state starts on the UI thread.
     */
    public final void postIntentOnMain(Intent intent, boolean defaultAccountUsed) {
        Runnable runnable = () -> startIntentNow(intent, defaultAccountUsed);
        UiExecutor.instance().post(runnable);
    }

    public final void startIntentNow(Intent intent, boolean defaultAccountUsed) {
        alraFenState.storeBookData(intent, defaultAccountUsed);
    }

    public interface ResultCallback {
        void onResult(boolean defaultAccountUsed);
    }

    /**
     * Progress state that runs a given runnable; resolveRecord uses it for the lookup timeout.
     */
    public class DeferredState extends ProgressState {
        public DeferredState() {
            super(true);
        }

        private void postRunnable(Runnable run) {
            setAction(run);
            startAction();
        }
    }

    public enum ListViewMode {
        QUERY_RESULT,
        RECENT_SEARCH,
        UNSPECIFIED,
        TYPE_AHEAD_SEARCH,
    }

    /**
     * skip makes isBusy answer true once after a new search; done limits checkEmptyList to one
     * call per startAction.
     */
    public class TypeGroupState extends ActivityState {
        public boolean skip;

        public boolean done;

        @Override
        public void onRun() {

        }

        @Override
        public boolean isBusy() {
            // report busy once after a new search was started
            if (skip) {
                // Cleared on first read, so only the first isBusy after markSkip is forced true.
                skip = false;

                return true;
            }
            return super.isBusy();
        }

        @Override
        public void onShow() {
            // Only a query activity receives results; any other activity or none is logged and the
            // state cleared.
            AbstractContractSelectActivity activity = (AbstractContractSelectActivity) QueryContractSubscription.this.activity();
            if (activity instanceof BaseQueryContractActivity) {
                BaseQueryContractActivity ctAct = (BaseQueryContractActivity) activity;
                ctAct.typeGroupLoaded(results, searchText, resultCount, searchType);
                // startAction resets done, so each new result set checks for an empty list once.
                if (!done) {
                    done = true;
                    ctAct.checkEmptyList();
                }
            } else {
                if (activity != null) {
                    String rootMessage = "TypeGroupLoaded is called form activity=" +activity +
                            "[" +activity.getClass().getName() + "];";
                    QueryContractSubscription.this.logger().log(rootMessage, true);
                }
                else
                    QueryContractSubscription.this.logger().err("Activity is null for TypeGroupLoaded");
                QueryContractSubscription.this.clearStateAsync(this);
            }
        }

        @Override
        public void onStop() {
        }

        @Override
        public void startAction() {
            // Resetting done lets the next onShow run checkEmptyList again.
            done = false;
            super.startAction();
        }

        public void markSkip() {
            skip = true;
        }

        public void setTypeGroupDone(boolean val) {
            done = val;
            // Uses the parent start so done keeps the given value instead of being reset.
            super.startAction();
        }
    }

    public class TypeAheadLoadingState extends ActivityState {

        @Override
        public void onRun() { }

        @Override
        public void onShow() {
            // The attached activity shows type-ahead loading while the state is shown and hides it
            // on stop.
            setTypeAheadLoading(true);
        }

        @Override
        public void onStop() {
            setTypeAheadLoading(false);
        }

        private void setTypeAheadLoading(boolean val) {
            AbstractContractSelectActivity activity = (AbstractContractSelectActivity) QueryContractSubscription.this.activity();
            if (activity != null) {
                activity.setTypeAheadLoading(val);
            }
        }
    }

    /**
     * Runs when a group is picked; bag searches open a dedicated screen, all others open
     * ContractSelectActivity.
     */
    public class ContractSelectState extends StatefulSubscriptionActivity.ActionState {
        public final QueryContractSubscription m_subscription;

        public ContractSelectState(QueryContractSubscription subscription) {
            m_subscription = subscription;
        }

        @Override
        public void performAction(Activity activity) {
            showContractSelect((AbstractContractSelectActivity)activity);
        }

        public void showContractSelect(AbstractContractSelectActivity activity) {
            if (activity instanceof BaseQueryContractActivity) {
                // Bag search: section and group must both be known, otherwise only an error is
                // logged and nothing opens.
                if (SecType.isBag(m_subscription.searchService.getSearchSecType())) {
                    // user was searching for a bag; discover what section was selected, if any
                    ContractSelector.Section section = m_subscription.searchService.getSection();
                    if (section == null) {
                        m_subscription.logger().err(".m_contractSelected.showImpl section data is absent");
                        return;
                    }
                    DerivativeContract group = m_subscription.searchService.getSelectedGroup();
                    if (group == null) {
                        m_subscription.logger().err(".m_contractSelected.showImpl group data is absent");
                        return;
                    }
                    // With combo info: details when the section requires them and it is no future
                    // spread; a single-contract future spread or legacy chains open future spread
                    // or chain screens; anything else opens the web combo.
                    if (m_subscription.searchService.getComboInfo() != null) {
                        if (section.isDetailsRequired() && !m_subscription.searchService.getComboInfo().isFutureSpread()) {
                            m_subscription.openContractDetails(activity, section, group);
                        }
                        else if (!m_subscription.searchService.isMultiContract() &&
                                (m_subscription.searchService.getComboInfo().isFutureSpread() ||
                                        PersistentConfig.instance.isShowLegacyOptionChains())) {
                            // Future spreads open their own screen with a copy of the section's
                            // bag legs.
                            if (m_subscription.searchService.getComboInfo().isFutureSpread()) {
                                final String symbol = group.symbol();
                                m_subscription.rememberInstrument(group, symbol);

                                ArrayList bagLegs = new ArrayList<>(section.getBagInfo().getLegs());

                                Intent startActivityIntent = FutureSpreadActivity.getStartActivityIntent(activity,
                                        m_subscription.searchService.getSearchConidExchange(), bagLegs,  symbol, m_subscription.searchService.isReturnOnExit(),
                                        activity.getIntent().getIntExtra("cylerel.intent.counter",-1));
                                m_subscription.startActivityWithIntent(startActivityIntent);
                            } else {
                                // Launch Options Chain
                                if (m_subscription.searchService.getComboInfo().isFuturesOption())
                                    m_subscription.openOptionChain(activity, SecType.FUTURES_OPTIONS.getCode(), group);
                                else
                                    m_subscription.openOptionChain(activity, SecType.OPTIONS.getCode(), group);
                            }
                        } else {
                            // Futures options use their own secType; everything else is opened as
                            // options.
                            String secType = m_subscription.searchService.getComboInfo().isFuturesOption() ? SecType.FUTURES_OPTIONS.getCode() : SecType.OPTIONS.getCode();
                            m_subscription.openWebAppCombo(activity, secType, group);
                        }
                    } else if (section.isDetailsRequired()) {
                        // Without combo info: details if required, then legacy option chains if
                        // enabled, else the web combo, always as options.
                        m_subscription.openContractDetails(activity, section, group);
                    } else if (PersistentConfig.instance.isShowLegacyOptionChains()) {
                        // Launch Options Chain
                        m_subscription.openOptionChain(activity, SecType.OPTIONS.getCode(), group);
                    } else {
                        m_subscription.openWebAppCombo(activity, SecType.OPTIONS.getCode(), group);
                    }
                } else {
                    // Non-bag search: the search secType is reset and the select screen opened
                    // directly, with handover blocked.
                    m_subscription.searchService.resetSearchSecType();
                    // open the contract select screen
                    m_subscription.selectPending = true;
                    Intent intent = new Intent(activity, ContractSelectActivity.class);
                    // Carries the quick add mode chosen in onGroupSelected, and the counter extra,
                    // -1 when absent.
                    intent.putExtra("cylerel.selectcontract.quick_add_to_watchlist", m_subscription.quickAddMode);
                    intent.putExtra("cylerel.intent.counter",
                            activity.getIntent().getIntExtra("cylerel.intent.counter",-1));
                    activity.startActivityForResult(intent, RequestCodes.SELECT_CONTRACT);
                }
            } else {
                m_subscription.logger().err("ContractSelect is called form activity="+activity+
                        "["+activity.getClass().getName()+"];");
            }

            // Reached on every path except the two early returns for missing section or group.
            m_subscription.typeGroupState.startAction();
        }
    }

    /**
     * busy is what isBusy reports; it turns false only when a query activity shows the state.
     */
    public abstract class ExitState extends ImmediateState {
        public boolean busy;

        public ExitState() {
            super(false);
        }

        @Override
        public boolean isBusy() {
            return this.busy;
        }

        public abstract void exitActivity2();

        @Override
        public void onShow() {
            final Activity activity = QueryContractSubscription.this.activity();
            // On a query activity the exit data is delivered and the state cleared; any other
            // activity is finished with RESULT_OK and the state stays busy.
            if (activity instanceof BaseQueryContractActivity) {
                this.busy = false;
                finishOnExit = false;
                exitActivity2();
                QueryContractSubscription.this.clearStateAsync(this);
            } else if (activity != null) {
                this.busy = true;
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            } else {
                this.busy = true;
            }
        }

        @Override
        public void runAction() {
        }
    }

    public class ExitSingleState extends ExitState {
        public ContractDetailsData contract;
        public RedirectTarget target;

        @Override
        public void exitActivity2() {
            // Only reached from onShow when the activity is a BaseQueryContractActivity, which the
            // cast relies on.
            AbstractContractSelectActivity activity = (AbstractContractSelectActivity) QueryContractSubscription.this.activity();
            if (activity != null) {
              ((BaseQueryContractActivity)activity).exitActivity(contract, target);
            }
        }

        public final void setExitData(ContractDetailsData _contract, RedirectTarget _target) {
            contract = _contract;
            target = _target;

        }

    }

    public class ExitMultiState extends ExitState {
        public ContractDetailsData[] contracts;
        public RedirectTarget target;

        public ExitMultiState() {
        }

        @Override
        public void exitActivity2() {
            AbstractContractSelectActivity activity = (AbstractContractSelectActivity) QueryContractSubscription.this.activity();
            if (activity instanceof BaseQueryContractActivity) {
                ((BaseQueryContractActivity)activity).exitActivity(contracts, target);
            }
        }

        public final void setExitData(ContractDetailsData[] _contracts, RedirectTarget _target) {
            contracts = _contracts;
            target = _target;
        }

    }

    /**
     * Holds an intent and the default account flag until a query activity is attached to receive
     * them.
     */
    public class AlraFenState extends ActionState {
        public Intent intent;
        public boolean flag;

        @Override
        public void performAction(Activity activity) {
            openAlraFen((AbstractContractSelectActivity) activity);
        }

        /**
         * prepare book trader data
         * @param _intent - to be launched when the state is shown.
         * @param usingDefaultAccount - flag to launch activity
         */
        public final void storeBookData(final Intent _intent, final boolean usingDefaultAccount) {
            // While this state is current a new call is ignored, so the first intent and flag are
            // kept.
            if (QueryContractSubscription.this.getCurrentState() == this)
                return;

            // Stored before startAction so performAction has them when it runs.
            intent = _intent;
            flag = usingDefaultAccount;
            startAction();
        }

        public void openAlraFen(final AbstractContractSelectActivity contractSelectActivity) {
            // Any other kind of activity gets nothing.
            if (contractSelectActivity instanceof BaseQueryContractActivity) {
                ((BaseQueryContractActivity)contractSelectActivity).openAlraFenIfAvailable(intent, flag);
            }
        }
    }

    public class PromoOptionsState extends ActionState {
        @Override
        public void performAction(Activity activity) {
            showPromoOptions((AbstractContractSelectActivity) activity);
        }

        public void showPromoOptions(final AbstractContractSelectActivity contractSelectActivity) {
            PromoDialogs.showOptionsDialog(
                    contractSelectActivity.getSupportFragmentManager());
        }
    }

    public class PromoRequestState extends ActionState {
        public final ImpactPromoWebAppType promoType;

        @Override
        public void performAction(Activity activity) {
            showPromoRequest((AbstractContractSelectActivity) activity);
        }

        public void showPromoRequest(final AbstractContractSelectActivity contractSelectActivity) {
            PromoDialogs.showRequestDialog(
                    contractSelectActivity.getSupportFragmentManager(), promoType);
        }

        public PromoRequestState(ImpactPromoWebAppType promoType) {
            this.promoType = promoType;
        }
    }

    public ContractSearchService getSearchService() {
        return searchService;
    }

    public void setReloadFlag(Boolean reloadFlag) {
        this.reloadFlag = reloadFlag;
    }

    public Boolean getReloadFlag() {
        return reloadFlag;
    }

    public final void reloadActivity() {
        Activity activity_ = activity();
        if (activity_ instanceof ContractSelectActivity) {
            ContractSelectActivity activity = (ContractSelectActivity) activity_;
            activity.reload();
        }
    }

    @Override
    public void refresh() {
        AbstractContractSelectActivity activity = (AbstractContractSelectActivity) activity();
        if (activity == null)
            return;

        // Each callback starts a new state object: request or pending promo dialog, or the options
        // promo dialog.
        final PromoDialogs.PromoCallbacks callbacks = new PromoDialogs.PromoCallbacks(
                new PromoRequestState(ImpactPromoWebAppType.OPTIONS_REQUEST)::startAction,
                new PromoRequestState(ImpactPromoWebAppType.OPTIONS_PENDING)::startAction,
                new PromoOptionsState()::startAction);
        // Shown only when an activity is attached.
        PromoDialogs.launcher.show(activity, callbacks);
    }

    @Override
    public void showError(final String text) {
        // Messages are always shown on the UI thread, and only if an activity is attached then.
        runOnUi(() -> showActivityMessage(text));
    }

    public final void showActivityMessage(final String text) {
        AbstractContractSelectActivity c = (AbstractContractSelectActivity) activity();
        if (c != null)
            c.showMessage(text);
    }
}
