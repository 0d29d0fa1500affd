/*
 * Runs the contract search screen: the user types into an editor, and type-ahead, explicit search
 * or recent-search lists appear in a suggestion area that is either tabbed (quote lists and
 * scanners) or a single fragment. Intent extras read in initExtras set the filters, an optional
 * starting query and where a picked contract goes. Searches go through the subscription from
 * getSubscription(), and results come back through typeGroupLoaded, which picks the list view mode
 * and hands the items to the subclass's adapter. A picked contract goes through exitActivity,
 * which packs its data into an intent and then takes one of four paths: the tax optimizer, book
 * trader, a subclass redirect, or finishExit.
 */
package cylerel.activity.selectcontract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import contract.ContractMessage;
import contract.ContractSelector;
import contract.ContractSummary;

import contractdetails.ContractDetailsData;

import control.Control;
import control.ControlFlags;

import cylerel.activity.base.ActivityCollapser;
import cylerel.activity.webdrv.restapiwebapp.taxlot.TaxOptimizerWebAppActivity;
import cylerel.app.R;
import cylerel.app.TwsApp;
import cylerel.impact.search.MostActiveFragment;
import cylerel.impact.search.RecentSearches;
import cylerel.impact.search.scanner.QuoteListAndScannerFragmentAdapter;
import cylerel.impact.search.scanner.ScannerType;
import cylerel.shared.activity.base.ActivityUpgradeCallback;
import cylerel.shared.persistent.AppSettings;
import cylerel.shared.persistent.UserPersistentStorage;
import cylerel.shared.selectcontract.RedirectTarget;
import cylerel.shared.ui.TextWatcherAdapter;
import cylerel.shared.ui.TwsToolbar;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.RequestCodes;
import cylerel.shared.util.WebHtmlUtil;
import cylerel.shared.web.WebAppUrlData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import contractdetails.ContractDetailsHolder;
import app.contract.ContractGroup;
import app.contract.ContractListItem;
import app.contract.DerivativeContract;
import app.contract.SecType;

import navigation.AccountNavigator;

import app.broker.AppServices;

import ssoserver.AuthHeader;

import strings.ResourceStrings;

import util.StringUtils;

import utils.DeviceUtils;
import utils.LogUtils;

public abstract class BaseQueryContractActivity extends AbstractContractSelectActivity {

    /**
     * Key under which the current list view mode is saved and restored across recreation.
     */
    protected static final String BUNDLE_LIST_VIEW_MODE = "BUNDLE_LIST_VIEW_MODE";

    /**
     * Which list the screen shows. It starts as UNSPECIFIED, and setListViewMode is the usual way
     * to change it, so the subclass UI stays in step with it.
     */
    private QueryContractSubscription.ListViewMode m_listViewMode = QueryContractSubscription.ListViewMode.UNSPECIFIED;
    /**
     * When true, the text watcher skips starting searches but still calls toggleVisibilities, so
     * subclasses can set the editor text without starting a search.
     */
    private boolean m_preventTextChangeListener;

    /**
     * Comma-style security type string from the launching intent. When present, createSearchFilter
     * uses it in place of the stored value.
     */
    private String m_companySearchSecTypes;

    /**
     * Query from the intent. If non-null, it is put into the editor and searched straight away in
     * onCreateGuarded and onNewIntentGuarded.
     */
    private String m_contractQuery;

    /**
     * Built in onCreateGuarded, but attached to the editor only in onResumeGuarded and detached in
     * onPause.
     */
    private TextWatcher m_searchTextWatcherAdapter;

    /**
     * Order side from the intent, forwarded unchanged to the next screen when it is non-null.
     */
    private Character m_orderSideExtras;
    private String m_mirrorData;
    private String m_fundFamilyConidEx;

    // Security types by which an additional filter is applied for suggestions.
    private String [] m_secTypeFilter;
    /**
     * Values compared against each summary's group code in filterDerivatives. The UNCATEGORIZED
     * entry removes every summary whose group is not PRIMARY.
     */
    private String [] m_secTypeFilterSecondary;
    /**
     * Cached result of hasRecents. In no-tabs mode it decides between the most-active and the
     * quote-list fragment and is rechecked on each resume.
     */
    private boolean m_hasRecents;
    /**
     * When true, finishExit collapses back to the navigation root before confirming, and does not
     * call finish itself.
     */
    private boolean m_collapseStackOnExit;
    private String m_selectContractTitle;
    /**
     * When true, a pick only sets the result and finishes, with no follow-on screen. It also hides
     * adapter pages and makes type-ahead rows non-selectable.
     */
    private boolean m_returnOnExit;
    /**
     * Target from the launching intent. It wins over any alternative target passed to exitActivity
     * unless it is the default.
     */
    private RedirectTarget m_redirectTarget;
    /**
     * Opaque bundle from the launching intent, handed back unchanged in the result intent.
     */
    private Bundle m_extraBundle;

    /**
     * Text field that holds the query; the key, editor-action and text-change listeners are all
     * attached to it.
     */
    public abstract EditText editor();

    public abstract void setListViewModeUi(QueryContractSubscription.ListViewMode listViewMode);

    public abstract ViewGroup instrumentSuggestionContainer();

    public abstract SecType requiredDerivativeSecType();

    public abstract String requiredDerivativeString();

    /**
     * Runs a full (non-type-ahead) search for the editor text; called for the enter key, the IME
     * search action, the hint click and a starting query.
     */
    public abstract void executeSearch();

    /**
     * Supplies the quote-list fragment for no-tabs mode, given the launching intent's extras.
     */
    public abstract BaseQuoteListContainerFragment quoteListContainerFragment(Bundle extras);

    public abstract TypeAheadAdapter typeAheadAdapter();

    /**
     * Called after every editor text change and on resume, so the subclass can show or hide views
     * depending on whether there is a query.
     */
    public abstract void toggleVisibilities(Editable query);

    /**
     * Chooses between the tabbed ViewPager layout and the single fragment built by
     * setFragmentsForNoTabs.
     */
    public abstract boolean allowTabs();

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // Extras must be read before anything below, since m_contractQuery, the redirect target
        // and m_returnOnExit affect the starting search and the adapter setup.
        final Intent intent = getIntent();
        if (intent != null) {
            initExtras(intent);
        }
        getSubscription();
        final TwsToolbar twsToolbar = getTwsToolbar();
        if (twsToolbar != null) {
            twsToolbar.getNavigationView().setOnClickListener(v -> {
                onBackPressed();
            });
        }

        // handle enter on hardware keyboard
        editor().setOnKeyListener(m_keyListener);

        // handle enter on software soft keyboard
        editor().setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            // Only the IME search action is consumed. Returning false for other actions leaves
            // them to the default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // dismiss soft keyboard
                BaseUIUtil.hideSoftKeyboard(BaseQueryContractActivity.this, editor().getWindowToken());

                executeSearch();
                return true;
            }
            return false;
        });

        // run search for pre-defined query from extras
        if (m_contractQuery != null) {
            // Setting the text here happens before the text watcher exists, so only the explicit
            // executeSearch call runs, not a type-ahead search as well.
            editor().setText(m_contractQuery);
            executeSearch();
        }

        // Listen to text changes in the user edit field.
        m_searchTextWatcherAdapter = new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                if (!m_preventTextChangeListener) {
                    // An empty editor, or type-ahead turned off by control, cancels pending
                    // searches and falls back to recents. Otherwise each change starts a
                    // type-ahead query.
                    if (StringUtils.isEmpty(editable.toString()) || !Control.getInstance().pinRequired().isTypeAheadEnabled()) {
                        // Cancel pending commands.
                        getSubscription().cancelSearch();
                        executeRecentSearch();
                        editor().requestFocus();
                    } else {
                        executeTypeAheadSearch();
                    }
                }
                toggleVisibilities(editable);
            }
        };


        m_hasRecents = hasRecents();

        if (allowTabs()) {
            // Pages are hidden when the pick only returns to the caller or goes to a redirect
            // target.
            boolean adapterHide = getReturnOnExit() || hasRedirect();
            QuoteListAndScannerFragmentAdapter adapter =
                    new QuoteListAndScannerFragmentAdapter(this, adapterHide, requiredDerivativeSecType(), m_hasRecents);
            TabLayout tabLayout = instrumentSuggestionContainer().findViewById(R.id.instrumentSuggestionsTabLayout);
            ViewPager2 viewPager = instrumentSuggestionContainer().findViewById(R.id.instrumentSuggestionsViewPager);
            viewPager.setAdapter(adapter);
            new TabLayoutMediator(tabLayout, viewPager,
                    (tab, position) -> tab.setText(adapter.getTabTitle(position))
            ).attach();
            // Only on a fresh start; after recreation the ViewPager keeps its restored page, and
            // forcing the initial page would override it.
            if (savedInstanceState == null) {
                selectInitialPage(viewPager, adapter);
            }
        } else {
            setFragmentsForNoTabs();
        }

    }

    /**
     * True when at least one recent contract is stored for the required derivative string.
     */
    private boolean hasRecents() {
        Context context = TwsApp.getInstance().getApplicationContext();
        return RecentSearches.Factory.create(context, requiredDerivativeString()).recentContracts().size() > 0;
    }

    /**
     * for when tabs aren't in use
     */
    private void setFragmentsForNoTabs() {
        // Clears any earlier view before one of the two fragments replaces the container.
        instrumentSuggestionContainer().removeAllViews();

        // in this scenario: show ranks as the default([Usual View Scenario] or when we don't recents
        if (!ControlFlags.isQuoteListDefault() // usual scenario
                && !m_hasRecents // no recents
                && !inlineSearchMode()// inline search
                && !getReturnOnExit() && !hasRedirect()) { //return on exit
            // The most-active list is shown only when all of these hold: the quote list is not the
            // default, there are no recents, the mode is not inline search, and a pick neither
            // returns to the caller nor goes to a redirect target. Any other case gets the
            // quote-list fragment.
            MostActiveFragment fragment = MostActiveFragment.createFragment(getIntent().getExtras(), false, false);
            getSupportFragmentManager().beginTransaction().replace(R.id.instrumentSuggestionsContainer, fragment)
                    .commit();

        } else {
            BaseQuoteListContainerFragment fragment = quoteListContainerFragment(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.instrumentSuggestionsContainer, fragment)
                    .commit();
        }
    }

    private void selectInitialPage(ViewPager2 vp, QuoteListAndScannerFragmentAdapter adapter) {
        Intent intent = getIntent();
        // The extra holds a ScannerType ordinal; -1 means none was given, and null is passed on so
        // the adapter picks its own position.
        int scannerTypeOrd = intent.getIntExtra("cylerel.selectcontract.scanner_type", -1);

        ScannerType type = scannerTypeOrd == -1 ? null : ScannerType.values()[scannerTypeOrd];
        int index = adapter.positionOf(type);
        // Jumps without animation, since this is the first page shown.
        vp.setCurrentItem(index, false);
    }

    private final View.OnKeyListener m_keyListener = (buttonView, keyCode, event) -> {
        // Reacting only to ACTION_DOWN means one hardware enter press runs one search, not a
        // second one on key up as well.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && keyCode == KeyEvent.KEYCODE_ENTER) {
            // dismiss soft keyboard
            BaseUIUtil.hideSoftKeyboard(BaseQueryContractActivity.this, editor().getWindowToken());
            executeSearch();
            return true;
        }
        return false;
    };

    public void initExtras(Intent intent) {
        final Bundle extras = intent.getExtras();
        // Filters are reset first so a new intent without extras does not keep the previous
        // intent's filters.
        m_secTypeFilter = null;
        m_secTypeFilterSecondary = null;
        m_companySearchSecTypes = null;

        if (extras != null) {
            m_companySearchSecTypes = extras.getString("cylerel.form.selectcontract.companySearchSecTypes");
            m_returnOnExit = extras.getBoolean("cylerel.form.selectcontract.returnToParent");
            m_contractQuery = extras.getString("cylerel.form.selectcontract.contractQuery");
            m_collapseStackOnExit = extras.getBoolean("cylerel.intent.collapse.stack.on.done", false);
            // The target is looked up by the name string in the extra; what a missing name maps to
            // is left to RedirectTarget.fromName.
            m_redirectTarget = RedirectTarget.Companion.fromName(extras.getString("cylerel.selectcontract.redirect_target"));
            m_orderSideExtras = extras.getChar("cylerel.act.contractdetails.orderSide");

            m_secTypeFilter = extras.getStringArray("cylerel.form.selectcontract.secTypeFilter");
            m_secTypeFilterSecondary = extras.getStringArray("cylerel.form.selectcontract.secTypeFilterSecondary");
            m_mirrorData = extras.getString("cylerel.form.selectcontract.mirror_data");
            m_fundFamilyConidEx  = extras.getString("cylerel.form.selectcontract.fund_family_conidex");
            m_selectContractTitle  = extras.getString("cylerel.selectcontract.title");
            m_extraBundle = extras.getBundle("cylerel.activity.intent.query_contract_extra_bundle");

        }
    }

    /**
     * Before the new search, typeGroupLoaded is called with null results under mode UNSPECIFIED.
     * For TYPE_AHEAD this switches to type-ahead mode and empties the adapter; for other types it
     * switches to QUERY_RESULT and calls queryLoaded with null.
     */
    public void query(String symbol, ContractMessage.SearchBy searchBy, String searchSecTypes,
            ContractMessage.SearchType searchType) {
        m_listViewMode = QueryContractSubscription.ListViewMode.UNSPECIFIED;
        typeGroupLoaded(null, null, 0, searchType);
        query(symbol, searchBy, searchSecTypes, searchType,
                getIntent().getStringExtra("cylerel.selectcontract.required_derivative_sec_type"),
                m_fundFamilyConidEx);
    }

    /**
     * Passes every argument straight to the subscription, which delivers the results later through
     * typeGroupLoaded.
     */
    public void query(String symbol, ContractMessage.SearchBy searchBy, String searchSecTypes,
            ContractMessage.SearchType searchType, String requiredDerivativeSecType, String fundFamilyConidEx) {
        getSubscription().search(symbol, searchBy, searchSecTypes, searchType, requiredDerivativeSecType, fundFamilyConidEx);
    }

    /**
     * Runs only when the text has a non-space character and user settings exist; otherwise nothing
     * is sent and the current list stays.
     */
    private void executeTypeAheadSearch() {
        final Editable query = editor().getText();
        final AppSettings persistent = UserPersistentStorage.getInstance();
        if (acceptSymbol(query.toString()) && persistent != null) {
            setTypeAheadLoading(true);
            setListViewMode(QueryContractSubscription.ListViewMode.TYPE_AHEAD_SEARCH);
            final String filter = createSearchFilter(persistent);
            // Company search is requested only when control allows it and the filter is non-empty.
            // An empty filter is sent as null, so the server does not get an empty type list.
            query(query.toString(),
                    (Control.getInstance().pinRequired().isCompanySearchEnabled() && StringUtils.isNotEmpty(filter)) ?
                            ContractMessage.SearchBy.SYMBOL_AND_COMPANY :
                            ContractMessage.SearchBy.SYMBOL,
                            (!StringUtils.isNotEmpty(filter)) ? null : filter,
                            ContractMessage.SearchType.TYPE_AHEAD
                    );
        }
    }

    /**
     * Return whether specified text is usable for type-ahead search.
     *
     * @param symbolText text to check
     * @return whether text is usable
     */
    public final boolean acceptSymbol(final String symbolText) {
        // Example: null, "" and "   " are rejected; " a" is accepted at its second character.
        if ((symbolText == null) || (symbolText.length() == 0)) {
            return false;
        }
        for (int i = 0, l = symbolText.length(); i < l; ++i) {
            if (symbolText.charAt(i) != ' ') {
                return true;
            }
        }
        return false;
    }

    public final String createSearchFilter(final AppSettings persistent) {
        // The intent's sec types win over the stored value from getSessionId; the result is parsed
        // into a SecType list.
        final String secTypes = (m_companySearchSecTypes != null) ? m_companySearchSecTypes : persistent.getSessionId();
        final List<SecType> list =  SecType.parseTypes(secTypes);
        // Don't filter special groups.
        list.removeAll(SecType.getSpecialTypes());
        return SecType.joinTypeCodes(list);
    }

    public void executeRecentSearch() {
        setListViewMode(QueryContractSubscription.ListViewMode.RECENT_SEARCH);
    }

    public boolean inlineSearchMode() {
        return false;
    }

    public String companySearchSecTypes() {
        return m_companySearchSecTypes;
    }

    public QueryContractSubscription.ListViewMode listViewMode() {
        return m_listViewMode;
    }

    public void preventTextChangeListener(boolean prevent) {
        m_preventTextChangeListener = prevent;
    }


    /**
     * Builds a case-insensitive-style matcher by keeping only letters and digits, each followed by
     * \s*, then lowercasing. Example: "A-b1" gives "a\s*b\s*1\s*", which matches "ab1" or "a b 1".
     * A null query returns null, and a compile error is logged and also returns null.
     */
    public final Pattern createPattern(final String query) {
        Pattern ret = null;
        if (query != null) {
            final StringBuilder result = new StringBuilder();
            char c;
            for (int i = 0, l = query.length(); i < l; ++i) {
                c = query.charAt(i);
                if (Character.isDigit(c) || Character.isAlphabetic(c)) {
                    result.append(c);
                    result.append("\\s*");
                }
            }
            try {
                ret = Pattern.compile(result.toString().toLowerCase()
                        .replaceAll("[\\<\\(\\[\\^\\-\\=\\$\\!\\|\\]\\}\\)\\?\\+\\.\\>]", "\\\\$0")
                        .replaceAll("\\*\\*", "*"));
            } catch (Exception e) {
                logger().err(e);
            }
        }

        return ret;
    }

    public final List<DerivativeContract> filterDerivatives(List<DerivativeContract> derivs) {

        // Special codes are always removed; the intent's sec type filter adds to them.
        final List<String> secTypes = new ArrayList<String>(SecType.getSpecialCodes());
        if (m_secTypeFilter != null) {
            Collections.addAll(secTypes, m_secTypeFilter);
        }

        // The lists are walked backwards so that removing by index does not skip the next element.
        if (derivs != null && !secTypes.isEmpty()) {
            // Filter derivatives and remove any contract item that has a secType listed as part of secTypes
            for (int i = derivs.size() - 1; i >= 0; i--) {
                DerivativeContract deriv = derivs.get(i);
                // Summaries are removed from the list that summaries() returns, and a derivative
                // is dropped once that list is empty.
                List<ContractSummary> matchers = deriv.summaries();
                for (int j = matchers.size() - 1; j >= 0; j--) {
                    ContractSummary matcher = matchers.get(j);

                    boolean removeSecType = false;
                    for (String eachSecType : secTypes) {
                        // A summary is removed when its sec type is in the removal list. The
                        // secondary filter below can also mark it for removal by group code.
                        if (eachSecType.equals(matcher.secType())) {
                            removeSecType = true;
                            break;
                        }
                    }

                    if (m_secTypeFilterSecondary != null) {
                        for (String secType: m_secTypeFilterSecondary) {
                            if (secType.equals(matcher.groupCode())) {
                                removeSecType = true;
                                break;
                            } else if (secType.equals(ContractGroup.UNCATEGORIZED.toString())) {
                                if (!ContractGroup.PRIMARY.toString().equals(matcher.groupCode())) {
                                    removeSecType = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (removeSecType) {
                        matchers.remove(j);
                    }
                }
                if (matchers.isEmpty()) {
                    derivs.remove(i);
                }
            }
        }
        // Returns the same list it was given, changed in place; null input is returned as null.
        return derivs;
    }

    /**
     * Sets the result to RESULT_OK with the intent. When the pick does not simply return to the
     * caller, a confirm step is shown that can open contract details or the redirect class. The
     * activity finishes here unless the stack is being collapsed.
     */
    public final void finishExit(final Intent intent, RedirectTarget redirectTarget, boolean returnToParent) {
        // The passed flag overwrites the field, so later calls to getReturnOnExit see this exit's
        // choice.
        m_returnOnExit = returnToParent;

        if (m_extraBundle != null) {
            intent.putExtra("cylerel.activity.intent.query_contract_extra_bundle", m_extraBundle);
        }

        setResult(RESULT_OK, intent);

        if (!m_returnOnExit) {
            // The conidEx comes first from the explicit extra, then from web app URL data, where
            // the numeric conid is preferred over its conidEx string.
            String conidEx = intent.getStringExtra("cylerel.activity.conidExchange");
            if (StringUtils.isEmpty(conidEx)) {
                final WebAppUrlData webAppUrlData = WebHtmlUtil.getWebAppUrlData(intent.getExtras());
                if (webAppUrlData != null) {
                    conidEx = webAppUrlData.conid() != null ? Integer.toString(webAppUrlData.conid()) : null;
                    if (StringUtils.isEmpty(conidEx)) {
                        conidEx = webAppUrlData.conidEx();
                    }
                }
            }
            if (StringUtils.isNotEmpty(conidEx)) {
                // The done flag makes sure the next screen starts at most once, even if the
                // confirm step runs the runnable again.
                Runnable runnable = new Runnable() {
                    public boolean done;

                    @Override
                    public void run() {
                        if (!done) {
                            done = true;
                            // Without a redirect target, the router's contract details activity is
                            // opened.
                            Class<?> clz = redirectTarget != null ? redirectTarget.getRedirectClass() : AppServices.getRouter().contractDetailsActivity();
                            intent.setClass(BaseQueryContractActivity.this, clz);
                            // Extras named by the redirect target are copied from the intent that
                            // started this screen, so the target gets the caller's context.
                            List<String> extraKeys = redirectTarget != null ? redirectTarget.intentExtrasKeys() : null;
                            if (extraKeys != null) {
                                Intent b2a = BaseQueryContractActivity.this.getIntent();
                                for (String key : extraKeys) {
                                    if (b2a.hasExtra(key)) {
                                        intent.putExtra(key, b2a.getSerializableExtra(key));
                                    }
                                }
                            }
                            BaseQueryContractActivity.this.startActivityOnFinish(intent);
                        }
                    }
                };

                final String secType = intent.getStringExtra("cylerel.activity.secType");
                // When collapsing, the confirm is shown only after the collapser reports that its
                // state changed, so it appears on the collapsed stack.
                if (m_collapseStackOnExit) {
                    final String finalConidEx = conidEx;
                    ActivityCollapser.getInstance().collapseToNavigationRoot(this, new ActivityUpgradeCallback() {
                        @Override
                        public void onUpgradeStateChanged(Activity activity, boolean changing) {
                            final QueryContractSubscription subscription = getSubscription();
                            subscription.showConfirm(BaseQueryContractActivity.this, finalConidEx, secType, runnable);
                        }

                        @Override
                        public boolean canUpgrade(Activity activity) {
                            // this won't be needed here
                            return false;
                        }
                    });
                } else {
                    final QueryContractSubscription subscription = getSubscription();
                    subscription.showConfirm(this, conidEx, secType, runnable);
                }
            } else {
                logger().err("BaseQueryContractActivity.finishExit can't open Contract details. ConidEx is null");
            }
        }
        // When collapsing, the collapser is in charge of what happens to this activity, so it is
        // not finished here.
        if(!m_collapseStackOnExit) {
            finish();
        }
    }

    public boolean getReturnOnExit() {
        return m_returnOnExit;
    }

    /**
     * Started for a result, so when contract details is cancelled, onActivityResultGuarded can
     * finish or reset this screen.
     */
    public void startActivityOnFinish(final Intent b2a) {
        startActivityForResult(b2a, RequestCodes.CONTRACT_DETAILS);
    }

    /**
     * The "no quotes" message appears only in type-ahead mode with an empty adapter; the other
     * modes never show it.
     */
    public void checkEmptyList() {
        if (m_listViewMode == QueryContractSubscription.ListViewMode.TYPE_AHEAD_SEARCH) {
            if (typeAheadAdapter().getItemCount() == 0) {
                showMessage(ResourceStrings.getString(R.string.QUOTES_MSG_1));
            }
        }
    }

    public void queryLoaded(ArrayList<ContractListItem> arg, String symbol, int type) {
    }

    public void recentLoaded() {
    }

    /**
     * Sends loaded results to the right handler. Recent mode stays recent; a TYPE_AHEAD search or
     * an existing type-ahead mode goes to the adapter; anything else is treated as a full query
     * result.
     */
    public final void typeGroupLoaded(ArrayList<ContractListItem> arg, final String symbol,
                                int type, final ContractMessage.SearchType searchType) {
        if (m_listViewMode == QueryContractSubscription.ListViewMode.RECENT_SEARCH) {
            setListViewMode(m_listViewMode);
            recentLoaded();
        } else {
            if (ContractMessage.SearchType.TYPE_AHEAD.equals(searchType) ||
                    m_listViewMode == QueryContractSubscription.ListViewMode.TYPE_AHEAD_SEARCH) {
                setListViewMode(QueryContractSubscription.ListViewMode.TYPE_AHEAD_SEARCH);
                typeAheadLoaded(arg);
            } else {
                setListViewMode(QueryContractSubscription.ListViewMode.QUERY_RESULT);
                queryLoaded(arg, symbol, type);
            }
        }
    }

    /**
     * The UI is updated before the field, so setListViewModeUi can still read the previous mode
     * through listViewMode().
     */
    public void setListViewMode(QueryContractSubscription.ListViewMode mode) {
        setListViewModeUi(mode);
        m_listViewMode = mode;
    }

    public void setExpandedItemPositions(int [] itemPositions) {
        final QueryContractSubscription s = getSubscription();
        s.setSelectedIndexes(itemPositions);
    }

    /**
     * Null results empty the adapter. Otherwise each item must be a DerivativeContract, or the
     * cast fails; items are filtered, matched against the search text pattern, and shown with the
     * saved expanded positions.
     */
    public void typeAheadLoaded(ArrayList<ContractListItem> arg) {

        if (arg == null) {
            typeAheadAdapter().setItems(new ArrayList<>());
        } else {
            List<DerivativeContract> derivs = new ArrayList<>();
            for (ContractListItem item : arg) {
                derivs.add((DerivativeContract) item);
            }

            final QueryContractSubscription s = getSubscription();
            // A missing reload flag counts as false.
            boolean reload = LogUtils.boolOrDefault(s.getReloadFlag(), false);
            typeAheadAdapter().
                    updateSearchResults(
                                    filterDerivatives(derivs),
                                    createPattern(s.getSearchText()),
                                    !m_returnOnExit,
                                    s.getSelectedIndexes(),
                                    reload);
        }
    }

    /**
     * No Contracts fond view click listener
     */
    public View.OnClickListener typeAheadHintClickListener() {
        return v -> {
            // dismiss soft keyboard
            BaseUIUtil.hideSoftKeyboard(BaseQueryContractActivity.this, editor().getWindowToken());
            executeSearch();
        };
    }

    public void redirect(final Intent intent, final ContractDetailsData cd, final RedirectTarget target) {
    }

    /**
     * Listeners are attached before super runs, and the recent list is shown again unless a query
     * or type-ahead result is already on screen.
     */
    @Override
    public void onResumeGuarded() {
        // Only no-tabs mode depends on the recents check, so only it rebuilds its fragment when
        // recents appeared or disappeared while paused.
        if (!allowTabs()) {
            //redo the check in case something changed
            boolean hasRecentsNow = hasRecents();
            if (m_hasRecents != hasRecentsNow) {
                m_hasRecents = hasRecentsNow;
                setFragmentsForNoTabs();
            }
        }
        getSubscription().setSelectPending(false);
        editor().addTextChangedListener(m_searchTextWatcherAdapter);
        setTypeAheadLoading(false);
        super.onResumeGuarded();
        if (m_listViewMode != QueryContractSubscription.ListViewMode.QUERY_RESULT &&
                m_listViewMode != QueryContractSubscription.ListViewMode.TYPE_AHEAD_SEARCH) {
            executeRecentSearch();
        }
        toggleVisibilities(editor().getText());
    }

    @Override
    public void onPause() {
        // Detached so background text changes do not start searches while the activity is not in
        // front.
        editor().removeTextChangedListener(m_searchTextWatcherAdapter);
        super.onPause();
    }

    @Override
    public void onActivityResultGuarded(final int requestCode, final int resultCode, final Intent data) {
        // Results for KEEP_LIST_STATE leave the list as it is; other requests are handled as
        // returns from a screen this search opened.
        if (requestCode != RequestCodes.KEEP_LIST_STATE) {
            // probably coming from contract details screen:
            if (resultCode == RESULT_CANCELED) {
                final QueryContractSubscription subscription = getSubscription();
                // A cancel either finishes this screen, if the subscription asks for it, or resets
                // the type group when a query or type-ahead list is showing.
                if(subscription.isFinishOnExit()) {
                    subscription.finishIfNeeded(this);
                } else if (m_listViewMode != QueryContractSubscription.ListViewMode.RECENT_SEARCH
                        && m_listViewMode != QueryContractSubscription.ListViewMode.UNSPECIFIED) {
                    subscription.resetTypeGroup();
                }
            } else if (resultCode == RESULT_OK && data != null && data.hasExtra(ContractDetailsData.EXTRA)) {
                // a contract picked on a screen the search opened (a future spread): handed on as the search's pick
                exitActivity((ContractDetailsData) data.getParcelableExtra(ContractDetailsData.EXTRA), null);
            }
        }
        // Called after the local handling in every case, including KEEP_LIST_STATE.
        super.onActivityResultGuarded(requestCode, resultCode, data);
    }

    @Override
    public void onNewIntentGuarded(final Intent intent) {
        // A reused activity takes on the new intent's filters and target, returns to recents, and
        // either runs the new starting query or clears the editor.
        initExtras(intent);
        setListViewMode(QueryContractSubscription.ListViewMode.RECENT_SEARCH);
        if (m_contractQuery != null) {
            editor().setText(m_contractQuery);
            executeSearch();
        } else {
            editor().setText("");
        }
    }
    
    @Override
    public boolean canShowNavigationCes() {
        return false;
    }

    /**
     * Only the first element of the array is used, so it must hold at least one item.
     */
    public final void exitActivity(final ContractDetailsData[] data, RedirectTarget alternativeTarget) {
        RedirectTarget redirectTarget = mergeRedirectTargets(m_redirectTarget, alternativeTarget);
        exitActivityInt(data[0], redirectTarget);
    }

    public final void exitActivity(final ContractDetailsData data, RedirectTarget alternativeTarget) {
        RedirectTarget target = mergeRedirectTargets(m_redirectTarget, alternativeTarget);
        exitActivityInt(data, target);
    }

    private void exitActivityInt(final ContractDetailsData data, RedirectTarget redirectTarget) {
        // Event contracts open the event web app with the underlying conid when control enables
        // it, and this screen finishes without returning a result intent.
        if (StringUtils.areEqual(data.secType(), SecType.EVENT_CONTRACTS.getCode())
                && Control.getInstance().pinRequired().isEventContractWebAppEnabled()) {
            final AuthHeader header = AuthHeader.create();
            header.setParameters(Collections.singletonMap("underlying_conid",
                    data.contractInfo().underlyingConid()));
            AccountNavigator.openWebApp(this, header);
            finish();
            return;
        }
        final Intent b2a = new Intent();

        // The full details object and flat extras are both added so that receivers of either form
        // get the pick.
        b2a.putExtra("cylerel.contractdetails.data", data);
        putContractExtras(b2a, data);
        if (m_orderSideExtras != null) {
            b2a.putExtra("cylerel.act.contractdetails.orderSide", m_orderSideExtras);
        }

        if (StringUtils.isNotEmpty(m_mirrorData)) {
            b2a.putExtra("cylerel.form.selectcontract.mirror_data", m_mirrorData);
        }
        // Order of checks: tax optimizer, book trader, then a subclass redirect, and finally the
        // plain exit path. A target matched earlier never reaches the later checks.
        if (redirectTarget == RedirectTarget.TAX_OPTIMIZER) {
            final Intent toTaxOptimizer = getTaxOptimizerStartIntent(data);
            finishExit(toTaxOptimizer, redirectTarget, m_returnOnExit);
        } else if (redirectTarget == RedirectTarget.BOOK_TRADER) {
            QueryContractSubscription s = getSubscription();
            // Book trader is handed to the subscription with the prepared intent instead of going
            // through finishExit.
            s.selectWithIntent(b2a, data);
        } else if (handleRedirect(redirectTarget)) {
            redirect(b2a, data, redirectTarget);
        } else {
            finishExit(b2a, redirectTarget, m_returnOnExit);
        }
    }

    private Intent getTaxOptimizerStartIntent(ContractDetailsData data) {
        int acctId = data.conidExchange().getConid();
        ContractDetailsHolder holder = data.details();
        String conId = data.record().symbol();
        // The conidEx string is rebuilt from the conid, sec type, listing exchange and the
        // holder's symbol, expiry, strike and right.
        String cex = ContractDetailsHolder.createConidEx(data.conidExchange().getConid(), data.secType(), data.record().listingExchange(),
                holder.symbol(), holder.expiry(), holder.strike(), holder.right()).toString();
        return TaxOptimizerWebAppActivity.getStartIntent(this, acctId, cex, conId, null, null);
    }

    /**
     * The intent's target wins. Example: if launched with TAX_OPTIMIZER and asked for BOOK_TRADER,
     * TAX_OPTIMIZER is used; if launched with the default target, BOOK_TRADER is used.
     */
    private RedirectTarget mergeRedirectTargets(RedirectTarget currentTarget, RedirectTarget alternativeTarget) {
        if (RedirectTarget.Companion.isDefault(currentTarget)) {
            return alternativeTarget;
        } else {
            return currentTarget;
        }
    }

    private void putContractExtras(Intent b2a, ContractDetailsData data) {
        ContractDetailsHolder holder = data.details();
        String secType = holder.secType();
        // The display symbol is built from the holder's contract fields and the sec type parsed
        // from its code.
        String symbol = BaseUIUtil.formatSymbol(data.conidEx(), SecType.fromCode(secType), holder.localSymbol(), holder.symbol(),
                holder.expiry(), holder.strike(), holder.right());

        b2a.putExtra("cylerel.activity.conidExchange", data.conidEx());
        b2a.putExtra("cylerel.activity.secType", secType);
        b2a.putExtra("cylerel.activity.symbol", symbol);
        b2a.putExtra("cylerel.activity.shortSymbol", DeviceUtils.shortSymbol(SecType.fromCode(secType), holder.symbol(), holder.localSymbol()));
        b2a.putExtra("cylerel.activity.exchange", data.record().exchange());
        b2a.putExtra("cylerel.activity.ext_pos_holder", data.record().extPosHolder());
    }

    /**
     * Subclasses return true for targets they handle through redirect; this base handles none.
     */
    public boolean handleRedirect(final RedirectTarget redirectTarget) {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Result code 10 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can
        // tell a back press from a cancel.
        setResult(10);
        super.onBackPressed();
    }

    public boolean hasRedirect() {
        return !RedirectTarget.Companion.isDefault(m_redirectTarget);
    }

    public void onDerivativeClicked(DerivativeContract deriv,  ContractSummary summary, ContractSelector.QuickAddToWatchlist quickAddToWatchlist) {
        getSubscription().startQuickSearch(quickAddToWatchlist, deriv, summary, this, m_fundFamilyConidEx);
    }

    /**
     * An explicit title extra wins; otherwise the redirect target's title is used, and null is
     * returned when neither exists.
     */
    public String selectContractTitle() {
        String s = m_selectContractTitle;
        if (s == null) {
            if (m_redirectTarget != null) {
                s = m_redirectTarget.title();
            }
        }
        return s;
    }

    /**
     * Adapter contract for type-ahead rows: setItems replaces the rows, getItemCount is used for
     * the empty message, and updateSearchResults takes filtered derivatives, a highlight pattern,
     * a selectable flag, expanded positions and a reload flag.
     */
    public static interface TypeAheadAdapter {
        void setItems(ArrayList<ContractListItem> items);

        int getItemCount();

        void updateSearchResults(List<DerivativeContract> derivs, Pattern symbolPattern, boolean selectable, int[] selectedIndex, boolean reload);
    }

    /**
     * When not available, a toast is shown on the UI thread and the default target is used, so
     * finishExit falls back to the usual confirm and details path.
     */
    public void openAlraFenIfAvailable(final Intent intent, boolean isAvailable) {
        RedirectTarget target = RedirectTarget.DEFAULT;
        if (isAvailable) {
            target = RedirectTarget.BOOK_TRADER;
        } else {
            runOnUiThread(() -> Toast.makeText(this, R.string.BOOK_TRADER_NOT_SUPPORTED, Toast.LENGTH_LONG).show());
        }
        finishExit(intent, target, m_returnOnExit);
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        // Saved so onRestoreInstanceStateGuarded can put back the same list after recreation.
        outState.putSerializable(BUNDLE_LIST_VIEW_MODE, m_listViewMode);
    }

    @Override
    public void onRestoreInstanceStateGuarded(Bundle savedInstanceState) {
        super.onRestoreInstanceStateGuarded(savedInstanceState);
        QueryContractSubscription.ListViewMode mode
                = (QueryContractSubscription.ListViewMode) savedInstanceState.getSerializable(BUNDLE_LIST_VIEW_MODE);
        // A missing saved mode leaves the current mode untouched.
        if (mode != null) {
            setListViewMode(mode);
        }
    }
}
