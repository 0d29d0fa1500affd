/*
 * Shows an option chain for one underlying contract as swipeable pages of per-expiry lists, with a
 * bottom sheet that works as a strategy (combo) builder for collecting legs. onCreateGuarded reads
 * the contract from intent extras, reuses or creates an OptionChainSubscription, and wires buttons
 * whose clicks go to that subscription, while paging, expiries, dialogs and touch go to
 * OptionChainLogic. The subscription's legs holder drives the UI: leg count changes toggle the
 * help text and leg buttons, and combo state changes reload the page tracker. Builder mode is
 * switched through onComboBuilder and turnOffComboBuilder, and is saved and restored with edit
 * mode across instance state. The page config menu offers new-mode, chain settings and column
 * chooser entries, and their results come back through onActivityResultGuarded.
 */
package cylerel.activity.combo;

import fields.FieldIds;

import account.Account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import contract.OptionsWizardMode;

import control.Control;
import control.Record;

import util.StringUtils;

import cylerel.activity.base.BaseActivity;
import cylerel.activity.columnchooser.WebAppColumnsChooserActivity;
import cylerel.activity.combo.chainsettings.ChainSettingsActivity;
import cylerel.activity.combo.webapp.WebAppComboActivity;
import cylerel.app.R;
import cylerel.shared.activity.base.RoRwSwitchLogic;
import cylerel.shared.activity.configmenu.PageConfigContext;
import cylerel.shared.activity.configmenu.PageConfigProvider;
import cylerel.shared.persistent.AppSettings;
import cylerel.shared.persistent.ChainSettingsRowData;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.persistent.UserPersistentStorage;
import cylerel.shared.ui.PageFlipper;
import cylerel.shared.ui.ScrollablePricePanel;
import cylerel.shared.ui.SyncEventRelativeLayout;
import cylerel.shared.ui.component.Chevron;
import cylerel.shared.ui.component.ChevronView;
import cylerel.shared.ui.component.LinkTextView;
import cylerel.shared.ui.component.NewButton;
import cylerel.shared.ui.table.TableLayout;
import cylerel.shared.ui.table.TableLayoutFactory;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.RequestCodes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import strings.ResourceStrings;

import app.broker.AppServices;

import oca.OcaFragmentCallbacks;

import r9.ConfirmationDialog;

import s1.ComboState;
import s1.LegsHolder;
import fields.ResourceIds;

import s2.HelpTextViewHolder;
import s2.OptionChainAdapter;
import s2.OptionChainLogic;
import s2.OptionChainProvider;
import s2.OptionChainSubscription;
import s2.OrderOrComboViewHolder;

import utils.ActivityTitleHelper;
import utils.ExpiryList;
import utils.LogUtils;

import app.contract.ConidExchange;
import app.contract.LegSecType;
import app.contract.SecType;

import app.broker.ActivityLauncher;
import z7.ArrayListAdapter;
import z7.ComboLegsViewHolder;
import z7.OptionChainLogicConfig;
import z7.OptionChainPage;
import z7.PageTracker;

public class OptionChainActivity extends BaseActivity<OptionChainSubscription> implements PageConfigProvider {

    /**
     * Intent extra written by the nine-argument getStartActivityIntent; when it is true,
     * configItemsList leaves out the try-new-mode menu entry.
     */
    public static final String FROM_NEXT_GEN_QD_EXTRA = "FROM_NEXT_GEN_QD";
    /**
     * Provider handed to the logic config, to each OptionChainAdapter built in onExpiriesLoaded
     * and to the PageFlipper created in onResumeGuarded.
     */
    private OptionChainProvider m_provider;
    /**
     * Owns paging, expiries, dialogs, touch handling and the combo-active flag; most public
     * methods of this activity forward straight to it.
     */
    private OptionChainLogic m_logic;
    /**
     * Behavior of the strategy builder sheet; its peek height is set to the header height, so a
     * collapsed sheet shows only the header.
     */
    private BottomSheetBehavior<View> m_behavior;
    private View m_strategyBuilderHeader;
    private View m_bottomSheet;
    private View m_mainLayout;
    private Button m_editLegsButton;
    private TextView m_strategyBuilderLegs;
    /**
     * The two chevrons always point opposite ways: an expanded sheet gives DOWN and UP, any other
     * state gives UP and DOWN.
     */
    private ChevronView m_expandChevron1;
    private ChevronView m_expandChevron2;

    private SwitchCompat m_strategyBuilderSwitch;
    /**
     * Assigned in onCreateGuarded from a located or newly built subscription; the click listeners
     * check it for null because an exception earlier in onCreateGuarded leaves it unset.
     */
    private OptionChainSubscription m_subscription;
    private HelpTextViewHolder m_helpTextViewHolder;
    private ComboLegsViewHolder m_comboLegsListViewHolder;
    /**
     * Wraps the single order/strategy button, which carries two listeners, one for placing the
     * order and one for opening the builder; it is given the current legs after each leg click and
     * on restore.
     */
    private OrderOrComboViewHolder m_orderXorComboVH;
    private View m_comboOptionsButtonPanel;
    private View m_quoteDetailsButton;
    private View m_addToWatchlistButton;
    private View m_addLegsToWatchlistButton;
    private LinkTextView m_helperTV;
    private TextView m_selectedLegsIndicator;
    private View m_comboLegsButtonPanel;
    private View m_orderLegsButton;
    private ScrollablePricePanel m_pricePanel;
    /**
     * The quote details button is enabled only while exactly one leg is selected, as set in
     * onLegClick and on restore.
     */
    private final View.OnClickListener m_viewQuoteDetListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (m_subscription != null) {
                m_subscription.showQuoteDetails();
            }
        }
    };

    private final View.OnClickListener m_addToWatchlistListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (m_subscription != null) {
                m_subscription.addToWatchlist();
            }
        }
    };

    private final View.OnClickListener m_addToWatchlistLegListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (m_subscription != null) {
                m_subscription.addLegsToWatchlist();
            }
        }
    };

    /**
     * Bundle key carried through the read-only to read-write upgrade; handleUpgradeIntent reads it
     * back, where true places the leg order and false the combo order.
     */
    private static final String COMBO_ORDER = "combo_order";
    /**
     * With no selected account or a non-pending one, the order is not placed here but routed
     * through upgradeRoRw with COMBO_ORDER false; only a pending account places the combo order at
     * once.
     */
    private final View.OnClickListener m_orderListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (m_subscription != null) {
                if (notPendingAccount()) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean(COMBO_ORDER, false);
                    roRwSwitchLogic().upgradeRoRw(bundle);
                } else {
                    m_subscription.placeComboOrder();
                }
            }
        }
    };

    /**
     * Same routing as m_orderListener, but the bundle carries true, so a completed upgrade places
     * the leg order instead of the combo order.
     */
    private final View.OnClickListener m_orderLegListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (m_subscription != null) {
                if (notPendingAccount()) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean(COMBO_ORDER, true);
                    roRwSwitchLogic().upgradeRoRw(bundle);
                } else {
                    m_subscription.placeLegOrder();
                }
            }
        }
    };

    /**
     * Instance state keys for the builder switch checked state and the strategy edit mode, written
     * in onSaveInstanceStateGuarded and read back in onCreateGuarded.
     */
    private static final String COMBO_BUILDER_MODE = "combo_builder_mode";
    private static final String EDIT_MODE = "edit_mode";

    /**
     * Toggles edit mode with animate true, so entering edit mode also expands a sheet that is not
     * already expanded.
     */
    private final View.OnClickListener m_editLegListener = new View.OnClickListener() {
        public void onClick(View v) {
            setEditMode( !m_strategyEditMode, true);
        }
    };

    private boolean m_strategyEditMode = false;

    /**
     * Set when the column chooser returns a different field list; the next onResumeGuarded reloads
     * adapter columns and clears it.
     */
    private boolean m_columnsChanged = false;

    @Override
    public boolean supportsWideScreen() {
        return true;
    }

    /**
     * Any exception is logged and swallowed, so a failure part way through leaves the later fields
     * and listeners unset for the rest of the lifecycle.
     */
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        try {
            setContentView(R.layout.option_chain);
            getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            m_logic = new OptionChainLogic(new OptionChainProvider(this),
                    R.id.combo_expiries);
            m_provider = new OptionChainProvider(this);
            Intent intent = getIntent();
            // The conid is parsed out of the combined conid-exchange extra and turned back into a
            // string; this string keys both the record lookup and the subscription match below.
            String conIdS = new ConidExchange(intent.getStringExtra("cylerel.activity.conidExchange")).getConid() + "";
            String symbol = intent.getStringExtra("cylerel.activity.symbol");
            String secType = intent.getStringExtra("cylerel.activity.secType");
            // getStartActivityIntent always writes this extra; a missing extra counts as true
            // here.
            m_logic.setTargetActivity(intent.getBooleanExtra("cylerel.selectcontract.target.activity", true));
            final Record rec = Control.getInstance().buildRecordByCode(conIdS);

            m_mainLayout = findViewById(R.id.main_layout);
            m_bottomSheet = findViewById(R.id.bottom_sheet);
            m_strategyBuilderHeader = m_bottomSheet.findViewById(R.id.strategy_builder_header);
            m_helperTV = (LinkTextView)m_bottomSheet.findViewById(R.id.strategy_builder_helper);
            m_helpTextViewHolder = new HelpTextViewHolder(m_helperTV, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onComboBuilder(true);
                }
            });
            m_selectedLegsIndicator = (TextView) m_strategyBuilderHeader.findViewById(R.id.strategy_builder_legs);

            // A located subscription is reused only when its conid-exchange equals the conid
            // string from the intent; otherwise a new one is built from the intent's symbol,
            // secType and record.
            OptionChainSubscription subscription = locateSubscription();
            if (subscription == null || !subscription.getConidExchange().equals(conIdS)) {
                subscription = new OptionChainSubscription(this, conIdS, symbol, secType, rec);
            }
            m_subscription = subscription;
            m_logic.setConfig( new OptionChainLogicConfig(m_provider, getTwsToolbar(), rec, symbol));

            // Leg count drives visibility: zero legs show the helper text and hide the leg button
            // panel, any other count does the reverse, and the header label is reformatted from
            // LEG_COUNT each time.
            m_subscription.getLegsHolder().addListener(new LegsHolder.ComboLegsListener() {
                @Override
                public void onLegUpdated(int legId) {}

                @Override
                public void onStateChanged(ComboState state) {
                    // A combo state change reloads the page tracker so the pages reflect the new
                    // mode.
                    m_subscription.pageTracker().reload();
                }

                @Override
                public void onLegCountChanged(int count) {
                    BaseUIUtil.setVisibleOrGone(m_helperTV, count == 0);
                    BaseUIUtil.setVisibleOrGone(m_comboLegsButtonPanel, count != 0 );
                    m_selectedLegsIndicator.setText(
                            String.format(ResourceStrings.getString(R.string.LEG_COUNT), count));
                }
            });

            m_behavior = BottomSheetBehavior.from(m_bottomSheet);

            // Posted so the header has been laid out and reports its real height before it becomes
            // the peek height.
            m_strategyBuilderHeader.post(new Runnable() {
                @Override
                public void run() {
                    m_behavior.setPeekHeight(m_strategyBuilderHeader.getHeight());
                }
            });
            // Tapping the header toggles the sheet. When it is not expanded the builder is turned
            // on first, which itself posts an expand; the posted check then changes state only if
            // it still differs from the intended one, so an expand already done is not repeated.
            m_strategyBuilderHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean a = false;
                    if(m_behavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                        a = true;
                    }
                    if (a) {
                        onComboBuilder(true);
                    }
                    final boolean finalA = a;
                    m_mainLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            // finalA true with a non-expanded sheet expands it; finalA false with
                            // an expanded sheet collapses it; the two matching cases do nothing.
                            if (finalA == (m_behavior.getState() != BottomSheetBehavior.STATE_EXPANDED)) {
                                m_behavior.setState(finalA ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
                            }
                        }
                    });
                }
            });

            m_expandChevron1 = (ChevronView) findViewById(R.id.expand_chevron_1);
            m_expandChevron2 = (ChevronView) findViewById(R.id.expand_chevron_2);
            // Only the expanded state flips the chevrons; collapsed, dragging, settling and hidden
            // all give the collapsed directions.
            m_behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                        m_expandChevron1.setDirection(Chevron.Direction.DOWN);
                        m_expandChevron2.setDirection(Chevron.Direction.UP);
                    } else {
                        m_expandChevron1.setDirection(Chevron.Direction.UP);
                        m_expandChevron2.setDirection(Chevron.Direction.DOWN);
                    }
                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {
                }
            });
            m_comboOptionsButtonPanel = findViewById(R.id.combo_options_button_panel);
            m_comboLegsButtonPanel = findViewById(R.id.combo_legs_button_panel);
            m_addToWatchlistButton = findViewById(R.id.add_watchlist_button);
            m_addToWatchlistButton.setOnClickListener(m_addToWatchlistListener);

            m_quoteDetailsButton = findViewById(R.id.quote_details_button);
            m_quoteDetailsButton.setOnClickListener(m_viewQuoteDetListener);

            // The strategy side of this button turns the builder on rather than toggling it.
            m_orderXorComboVH = new OrderOrComboViewHolder((NewButton) findViewById(R.id.order_strategy_button));
            m_orderXorComboVH.setOrderClickListener(m_orderListener);
            m_orderXorComboVH.setComboClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onComboBuilder(true);
                }
            });

            m_addLegsToWatchlistButton = findViewById(R.id.add_watchlist_leg_button);
            m_addLegsToWatchlistButton.setOnClickListener(m_addToWatchlistLegListener);
            m_orderLegsButton = findViewById(R.id.order_leg_button);
            m_orderLegsButton.setOnClickListener(m_orderLegListener);

            m_editLegsButton = (Button) findViewById(R.id.edit_legs_button);
            m_editLegsButton.setOnClickListener(m_editLegListener);
            m_strategyBuilderLegs = (TextView)findViewById(R.id.strategy_builder_legs);

            m_strategyBuilderSwitch = (SwitchCompat) findViewById(R.id.strategy_builder_switch);
            AppBarLayout appBarLayout = findViewById(R.id.appBarLayout);

            final View pricePanelV = appBarLayout.findViewById(R.id.pricePanel);
            // The price panel scroll state is restored from the persistent store only on a fresh
            // start; onPause saves it every time the activity pauses.
            m_pricePanel = new ScrollablePricePanel(appBarLayout, pricePanelV, subscription);
            // On recreation the switch, the leg view holder, edit mode and the button states are
            // rebuilt from the saved bundle and the subscription's current legs, since no leg
            // listener event fires for them.
            if (savedInstanceState != null) {
                boolean comboMode = savedInstanceState.getBoolean(COMBO_BUILDER_MODE, false);
                m_strategyBuilderSwitch.setChecked(comboMode);
                if (comboMode) {
                    m_comboLegsListViewHolder = new ComboLegsViewHolder( findViewById(R.id.bottom_sheet), m_addLegsToWatchlistButton, m_orderLegsButton, m_subscription);
                    m_strategyBuilderLegs.setVisibility(View.VISIBLE);
                    // animate false restores edit mode without moving the sheet.
                    setEditMode(savedInstanceState.getBoolean(EDIT_MODE, false), false);
                } else {
                    setEditMode(false, false);
                    m_strategyBuilderLegs.setVisibility(View.GONE);
                }
                // The combo options panel shows only when there are no legs and the builder is
                // off.
                BaseUIUtil.setVisibleOrGone(m_comboOptionsButtonPanel, !m_subscription.getLegsHolder().hasLegs() && !comboMode);
                List legs = m_subscription.getLegsHolder().getLegs();
                int legsSize = legs.size();
                m_helpTextViewHolder.updateCount(legsSize);
                // Example: one leg enables quote details; zero or two legs disable it.
                m_quoteDetailsButton.setEnabled(legsSize == 1);
                m_orderXorComboVH.updateLegs(legs);
            } else {
                m_pricePanel.restoreScrollState( AppServices.getPersistentStore().getPricePanelState() );
            }
            // The touch listener consumes every event, so the switch never toggles by itself; on
            // finger-up onComboBuilder flips the mode and sets the checked state from code,
            // possibly only after the confirmation dialog.
            m_strategyBuilderSwitch.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        onComboBuilder();
                    }
                    return true;
                }
            });

            new ActivityTitleHelper().attach(this, findViewById(R.id.root_layout));
        } catch (Exception e) {
            LogUtils.logErrorWithCause("error in OptionChainActivity.onCreateGuarded() " + e, e);
        }
    }

    /**
     * Hides the combo options panel directly, without touching builder mode.
     */
    public void dismissComboOptionsSelection() {
        m_comboOptionsButtonPanel.setVisibility(View.GONE);
    }

    /**
     * Goes through onComboBuilder(false), so with legs present the user is asked to confirm first.
     */
    public void dismissComboLegsSelection() {
        onComboBuilder(false);
    }

    public void showComboLegsSelection() {
        onComboBuilder(true);
    }

    public void showComboOptionsSelection() {
        m_comboOptionsButtonPanel.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    public void requestLegDetails(OptionChainPage page, List<String> right) {
        m_logic.requestLegDetails(page, right);
    }

    /**
     * Lets the logic handle the clicked leg, then refreshes the help text count, quote details
     * enablement and order button from the legs list; returns the logic's result unchanged.
     */
    public boolean onLegClick(ConidExchange exchange, LegSecType sType, String expiry, boolean callClicked) {
        boolean flag = m_logic.handleLegClick(exchange,sType, expiry, callClicked);
        List legs = m_subscription.getLegsHolder().getLegs();
        int legsSize = legs.size();
        m_helpTextViewHolder.updateCount(legsSize);
        m_quoteDetailsButton.setEnabled(legsSize == 1);
        m_orderXorComboVH.updateLegs(legs);
        return flag;
    }

    public boolean targetActivityIsDefined() {
        return m_logic.isTargetActivityDefined();
    }

    @Override
    public void onDestroyGuarded() {
        m_logic.onDestroy();
        super.onDestroyGuarded();
    }

    /**
     * Can be null until onResumeGuarded creates the PageFlipper, which it does only when none
     * exists.
     */
    public PageFlipper swiper() {
        return m_logic.getSwiper();
    }

    @Override
    public OptionChainSubscription getSubscription() {
        return m_subscription;
    }

    @Override
    public void startSearch() {
        final Intent intent = ActivityLauncher.createStartIntent(this);
        intent.putExtra("cylerel.intent.option.wizard.mode", OptionsWizardMode.DO_NOT_ADD.getId());
        startActivity(intent);
    }

    /**
     * Posted to the decor view so the refresh runs on the UI thread after pending work; does
     * nothing when there is no current adapter.
     */
    public void subscribe() {
        getWindow().peekDecorView().post(new Runnable() {
            @Override
            public void run() {
                OptionChainAdapter adapter = getCurrentAdapter();
                if (adapter != null) {
                    adapter.refresh();
                }
            }
        });
    }

    /**
     * Refused and only logged while the swiper is animating. A successful exchange change clears
     * all pages and turns the builder off through onSettingsChanged; true is returned only in that
     * case.
     */
    public boolean onExchangeChanged(String exchgId) {
        if (!swiper().isInAnimation()) {
            if (m_subscription.changeExchange(exchgId)) {
                onSettingsChanged();
                return true;
            }
        } else {
            LogUtils.logError("Attempt to change exchange to '" + exchgId + "' while swiper in animation");
        }
        return false;
    }

    /**
     * Calls turnOffComboBuilder directly, skipping the confirmation dialog that
     * onComboBuilder(false) shows when legs exist.
     */
    public void onSettingsChanged() {
        m_logic.reset();
        swiper().removeAllPages();
        dismissComboOptionsSelection();
        turnOffComboBuilder();
    }

    /**
     * Asks for the opposite of the subscription's current combo mode.
     */
    public void onComboBuilder() {
        if( m_subscription != null) {
            onComboBuilder(!m_subscription.isComboMode());
        }
    }

    @Override
    public RoRwSwitchLogic createRoRwSwitchLogic()
    {
        return new RoRwSwitchLogic(this) {
            @Override
            public String getLogTag() {
                return "OptionChainActivity.RoRwSwitchLogic";
            }

            // When the base class does not handle the intent, the order is placed here according
            // to the COMBO_ORDER flag that the order listeners put in the bundle, and true is
            // returned either way.
            @Override
            public boolean handleUpgradeIntent(Activity activity, Intent upgradeIntent) {
                if (super.handleUpgradeIntent(activity, upgradeIntent)) {
                    return true; // success
                }
                if (upgradeIntent.getBooleanExtra(COMBO_ORDER, false)) {
                    m_subscription.placeLegOrder();
                } else {
                    m_subscription.placeComboOrder();
                }
                return true;
            }
        };
    }

    /**
     * The help text count is refreshed from the legs list only when b is false.
     */
    public void onModeChanged(boolean b) {
        m_logic.setModeChanged(b);
        if (!b) {
            m_helpTextViewHolder.updateCount( m_subscription.getLegsHolder().getLegs().size());
        }
    }

    /**
     * Does nothing when the requested mode matches the subscription's combo mode. Turning on
     * checks the switch, activates combo in the logic, builds a fresh ComboLegsViewHolder, shows
     * the legs label and posts the expansion so it runs after the layout changes.
     */
    private void onComboBuilder(boolean forTrue) {
        if (forTrue != m_subscription.isComboMode()) {
            if (forTrue) {
                m_strategyBuilderSwitch.setChecked(true);
                m_logic.setComboActive(true);
                m_comboLegsListViewHolder = new ComboLegsViewHolder( findViewById(R.id.bottom_sheet), m_addLegsToWatchlistButton, m_orderLegsButton, m_subscription);
                m_strategyBuilderLegs.setVisibility(View.VISIBLE);
                m_mainLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        m_behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                });
            } else {
                // Leaving the builder with legs goes through confirmation dialog 117. With no legs
                // present it turns off at once.
                if(m_subscription.getLegsHolder().hasLegs()) {
                    showDialog(117);
                } else {
                    turnOffComboBuilder();
                }
            }
        }
    }

    /**
     * Stores the flag, forwards it to the leg list holder when one exists and relabels the button
     * OK or EDIT. Only with animate true and edit mode being entered is a non-expanded sheet
     * expanded; restores pass animate false.
     */
    private void setEditMode(boolean isEditable, boolean animate) {
        m_strategyEditMode = isEditable;
        if( m_comboLegsListViewHolder != null) {
            m_comboLegsListViewHolder.setEditMode(m_strategyEditMode);
        }
        m_editLegsButton.setText(m_strategyEditMode ? R.string.OK: R.string.EDIT);
        if( m_strategyEditMode && m_behavior != null && animate) {
            if( m_behavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                m_behavior.setState( BottomSheetBehavior.STATE_EXPANDED);
            }
        }
    }

    /**
     * A sheet that is already collapsed only has the current adapter's rows collapsed; otherwise
     * edit mode is left, the peek height reset to the header height and the sheet collapsed. The
     * leg holder is reset and the legs label hidden in both cases, followed by a relayout.
     */
    private void turnOffComboBuilder() {
        m_strategyBuilderSwitch.setChecked(false);
        m_logic.setComboActive(false);
        if (m_behavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            OptionChainAdapter adapter = getCurrentAdapter();
            if (adapter != null) {
                adapter.collapseAll();
            }
        } else {
            setEditMode(false, true);
            m_behavior.setPeekHeight(m_strategyBuilderHeader.getHeight());
            m_behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        if( m_comboLegsListViewHolder != null) {
            m_comboLegsListViewHolder.reset();
        }
        m_strategyBuilderLegs.setVisibility(View.GONE);
        m_mainLayout.requestLayout();
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // The logic gets the first chance at every id; a null from it falls back to the base
        // activity.
        Dialog dialog = m_logic.createDialog(id);
        if(dialog != null) {
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle bundle) {
        // confirmation before turning the strategy builder off
        if (id == 117) {
            // Confirming and cancelling both run turnOffComboBuilder; the negative button has no
            // action, so only it keeps the builder on.
            ConfirmationDialog dlg = new ConfirmationDialog(this, id);
            dlg.setTitle(R.string.CONFIRMATION);
            dlg.setMessage(R.string.STRATEGY_BUILDER_OFF);
            Runnable r = new Runnable() {
                public void run() {
                    turnOffComboBuilder();
                }
            };
            dlg.setPositiveButton(ResourceStrings.getString(R.string.OK), r);
            dlg.setNegativeButton(ResourceStrings.getString(R.string.CANCEL), null);
            dlg.setOnCancelAction(r);
            return dlg;
        } else {
            return super.onCreateDialog(id, bundle);
        }
    }

    /**
     * Failure handling is left entirely to the logic.
     */
    public void onFail() {
        m_logic.handleFail();
    }

    /**
     * Adds one ACTION menu item labelled sValue that opens chain settings at section key; it
     * always returns true, so callers can OR the results.
     */
    private boolean addChainSettingsItem(String key, List<PageConfigContext> list, String sValue) {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                openChainSettings(key);
            }
        };

        list.add(new PageConfigContext(sValue,
                PageConfigContext.PageConfigType.ACTION, action, null, "ChainSettings"));
        return true;
    }

    /**
     * Adds an item only when the map holds a non-empty value for key that ChainSettingsRowData can
     * find; a missing key or an unknown value returns false and adds nothing.
     */
    private boolean addChainSettingsItem(String key, Map<String, String> settingsMap, List<PageConfigContext> list) {
        String val = settingsMap.get(key);
        if (StringUtils.isNotEmpty(val)) {
            ChainSettingsRowData chainSettingsRowData = ChainSettingsRowData.findById(key, val);
            if (chainSettingsRowData != null) {
                return addChainSettingsItem(key, list, chainSettingsRowData.ellipsisMenuValue());
            }
        }
        return false;
    }

    /**
     * The chosen section travels as default_section; a RESULT_OK return makes the subscription
     * apply the new settings in onActivityResultGuarded.
     */
    public void openChainSettings(String key) {
        startActivityForResult(getIntentToOpenSettings(key),
                    ChainSettingsActivity.REQUEST_CHAIN_SETTINGS);
    }

    /**
     * Uses this activity's subscription conid-exchange, so settings open for the contract shown
     * here.
     */
    private Intent getIntentToOpenSettings(String key) {
        return new Intent(this, ChainSettingsActivity.class)
                .putExtra("conidex", getSubscription().getConidExchange())
                .putExtra("default_section", key);
    }

    /**
     * Adds nothing when pinRequired is not enabled or no AppSettings is available. Strikes and
     * standard deviation come from the general settings map, while time period, display and
     * trading class come from the per-contract params.
     */
    private void initChainSettingsMenuItems(List<PageConfigContext> list) {
        if (!Control.getInstance().pinRequired().isEnabled()) {
            return;
        }
        AppSettings appSettings = UserPersistentStorage.L3();
        if (appSettings == null) {
            return;
        }

        Map<String, String> settingsMap = appSettings.getSettingsMap();
        Map<String, String> chainSettingsMap = appSettings.getParamsFor(getSubscription().getConidExchange());

        // Records whether any chain settings item was added; if none was, a generic SETTINGS item
        // opening the STRIKES section is appended at the end.
        boolean shouldAddChainSettings = false;

        // the display item is only added when no time period item was added
        if (addChainSettingsItem("TIME_PERIOD", chainSettingsMap, list)
                || addChainSettingsItem("DISPLAY", chainSettingsMap, list)) {
            shouldAddChainSettings = true;
        }

        // A strikes value that ChainSettingsRowData does not find is still shown, labelled through
        // STRIKES_CUSTOM with the raw value.
        String sStrikes = settingsMap.get("STRIKES");
        if (StringUtils.isNotEmpty(sStrikes)) {
            ChainSettingsRowData strikesData = ChainSettingsRowData.findById("STRIKES", sStrikes);
            shouldAddChainSettings |= addChainSettingsItem("STRIKES",
                    list,
                    strikesData != null ? strikesData.ellipsisMenuValue() : ResourceStrings.format(R.string.STRIKES_CUSTOM, sStrikes));
        }
        String sTdVol = settingsMap.get("STANDARD_DEVIATION");
        // A standard deviation value also opens the STRIKES section, labelled through
        // STANDARD_DEVIATION_CUSTOM with the raw value.
        if (StringUtils.isNotEmpty(sTdVol)) {
            shouldAddChainSettings |= addChainSettingsItem("STRIKES",
                    list,
                    ResourceStrings.format(R.string.STANDARD_DEVIATION_CUSTOM, sTdVol));
        }

        shouldAddChainSettings |= addChainSettingsItem("TRADING_CLASS", chainSettingsMap, list);


        if (!shouldAddChainSettings) {
            addChainSettingsItem("STRIKES", list, ResourceStrings.getString(R.string.SETTINGS));
        }
    }

    /**
     * Items come in this order: try-new-mode unless opened with FROM_NEXT_GEN_QD, then the chain
     * settings items, then manage columns. The columns action snapshots the current field ids into
     * m_prevDataField before opening the chooser, so the returned list can be compared.
     */
    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> list = new ArrayList();
        if (!getIntent().getBooleanExtra(FROM_NEXT_GEN_QD_EXTRA, false)) {
            list.add(new PageConfigContext(ResourceStrings.getString(R.string.TRY_NEW_MODE),
                    PageConfigContext.PageConfigType.ACTION, () -> {
                    openWebAppOptionsChainScreen();
                        dismissPageConfigurationDialog();
                },
                null, "OptionChainTryNewMode"));
        }

        initChainSettingsMenuItems(list);

        Runnable runnable = () -> {
            TableLayout tableLayout = TableLayoutFactory.getCurrent();
            m_prevDataField = tableLayout.getFieldIds();
            WebAppColumnsChooserActivity.startActivityForResult(OptionChainActivity.this, tableLayout);
        };
        list.add(new PageConfigContext(ResourceStrings.getString(R.string.MANAGE_COLUMNS),
                PageConfigContext.PageConfigType.ACTION ,
                runnable,
                null,
                "Columns"));
        return list;
    }

    /**
     * Field ids captured when the column chooser opens; FieldIds.differ compares them with the ids
     * present on return.
     */
    private List<Integer> m_prevDataField = new ArrayList<>();

    /**
     * True when no account is selected or the selected one is not pending.
     */
    private boolean notPendingAccount() {
        Account acc = Control.getInstance().getSelectedAccount();
        return acc == null || !acc.isPending();
    }

    /**
     * Turns off the legacy chain preference, opens the web app chain with this activity's own
     * extras, reports the screen open and finishes this activity, so back does not return to the
     * legacy chain.
     */
    private void openWebAppOptionsChainScreen() {
        PersistentConfig.instance.setShowLegacyOptionChains(Boolean.FALSE);
        Intent intent = getIntent();
        startActivityForResult(
                WebAppComboActivity.getStartActivityIntent(
                        this,
                        intent.getStringExtra("cylerel.activity.conidExchange"),
                        intent.getStringExtra("cylerel.activity.symbol"),
                        intent.getStringExtra("cylerel.activity.underlying.secType"),
                        intent.getStringExtra("cylerel.activity.secType"),
                        intent.getBooleanExtra("cylerel.selectcontract.target.activity", false),
                        false
                ),
                RequestCodes.REQUEST_SELECT_OPTION_FROM_LEGACY_CHAIN);
        Control.getInstance().getQuoteService().trackScreenOpen(
                "NewToolOption",
                intent.getStringExtra("cylerel.activity.conidExchange"));
        finish();
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from the column chooser with a changed field list marks columns as
        // changed; the reload itself waits for onResumeGuarded. Every result still reaches the
        // base class.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.REQUEST_COLUMNS_CHOOSER) {
            ArrayList<Integer> fields = new ArrayList<>(TableLayoutFactory.getCurrent().getFieldIds());
            if (FieldIds.differ(m_prevDataField, fields)) {
                m_columnsChanged = true;
            }
        }
        else if (requestCode == ChainSettingsActivity.REQUEST_CHAIN_SETTINGS && resultCode == Activity.RESULT_OK) {
            m_subscription.onSettingsApplied();
        }
        super.onActivityResultGuarded(requestCode, resultCode, data);
    }

    /**
     * Rebuilds every page from scratch: the swiper is cleared, then each tracked page gets a
     * three-list layout, a filled adapter and the current combo mode, and finally the four expiry
     * lists go to the logic.
     */
    public void onExpiriesLoaded(ExpiryList e1, ExpiryList e2, ExpiryList e3, ExpiryList e4) {
        swiper().removeAllPages();
        for (OptionChainPage page : pageTracker().getPages()) {
            View view = getLayoutInflater().inflate(R.layout.option_chain_list, null);
            ListView leftList = (ListView) view.findViewById(R.id.left_list);
            ListView middleList = (ListView) view.findViewById(R.id.middle_list);
            ListView rightList = (ListView) view.findViewById(R.id.right_list);
            OptionChainAdapter adapter = new OptionChainAdapter(m_provider,
                    page,
                    leftList,
                    middleList,
                    rightList,
                    swiper(),
                    (SyncEventRelativeLayout) view
            );
            adapter.fillData();
            swiper().addPage(view);
            // Combo mode is applied after the page is added, so each new adapter matches whether
            // the builder is on.
            adapter.setComboMode(m_subscription.isComboMode());
        }
        m_logic.setExpiries(e1,e2,e3,e4);
    }

    public void onExchangeChoicesLoaded(ExpiryList expiries) {
        // The logic fills the directed exchange spinner from the given expiries.
        m_logic.loadExchangeChoices((Spinner) findViewById(R.id.directed_exchange_spinner), this, expiries);
    }

    @Override
    public void onResumeGuarded() {
        try {
            // The PageFlipper is created once; later resumes keep the existing one and its pages.
            if (swiper() == null) {
                m_logic.setSwiper(new PageFlipper(this, R.id.swipe_list, m_provider));
            }
            // Only the expanded state is re-applied to the chevrons here; the collapsed directions
            // are left as they are.
            if (m_behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                m_expandChevron1.setDirection(Chevron.Direction.DOWN);
                m_expandChevron2.setDirection(Chevron.Direction.UP);
            }
            if (m_columnsChanged) {
                // The reload is posted and clears the flag inside the runnable, so it runs once;
                // subscribe then refreshes the current adapter.
                getWindow().peekDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        m_columnsChanged = false;
                        for (OptionChainAdapter adapter : m_logic.getAdapters()) {
                            adapter.reloadColumns();
                        }
                        subscribe();
                    }
                });
            }
            m_logic.onResume();
            super.onResumeGuarded();
        } catch (Exception e) {
            LogUtils.logErrorWithCause("error in OptionChainActivity.onResumeGuarded() " + e, e);
        }
    }

    @Override
    public void onPause() {
        // The scroll state is saved on every pause and restored only on a fresh onCreateGuarded.
        ScrollablePricePanel.ScrollState scrollState = m_pricePanel.getScrollState();
        AppServices.getPersistentStore().savePricePanelState(scrollState);
        super.onPause();
    }

    public void refreshStockLegButton() {
        // Runs on the UI thread through runOnUiThread; does nothing while no leg list holder has
        // been created.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( m_comboLegsListViewHolder != null) {
                    m_comboLegsListViewHolder.updateStockLeg(false);
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back in combo mode with the sheet expanded only collapses the sheet and consumes the
        // key; any other case gets the default handling.
        if( keyCode == KeyEvent.KEYCODE_BACK && m_subscription != null && m_subscription.isComboMode() &&
                m_behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            m_behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle bundle) {
        // The saved builder mode is the switch's checked state, which onComboBuilder and
        // turnOffComboBuilder keep in step.
        bundle.putBoolean(COMBO_BUILDER_MODE, m_strategyBuilderSwitch.isChecked());
        bundle.putBoolean(EDIT_MODE, m_strategyEditMode);
        super.onSaveInstanceStateGuarded(bundle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch handling and its return value are left entirely to the logic.
        return m_logic.handleTouch(event);
    }

    public PageTracker pageTracker() {
        // Null while no subscription has been assigned.
        return m_subscription == null ? null : m_subscription.pageTracker();
    }

    public OcaFragmentCallbacks headerListenable() {
        return m_logic.getHeaderListenable();
    }

    public OcaFragmentCallbacks pricePanelListenable() {
        return m_pricePanel;
    }

    public OptionChainAdapter getCurrentAdapter() {
        return m_logic.getCurrentAdapter();
    }

    public void selectPage(String date) {
        m_logic.selectExpiry(date);
    }

    public void swipeAnimationEnded() {
        m_logic.onSwipeAnimationEnded();
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_combo_builder;
    }

    /**
     * An intent for starting this activity.
     * 
     * @param context
     *            Parent activity context.
     */
    public static Intent getStartActivityIntent(Context context, String conidx, String symbol, String extraSecType, String secType, boolean targetActivity, int counterSel) {
        // Passes trackOpen as true, so the screen open is reported.
        return getStartActivityIntent( context, conidx, symbol, extraSecType, secType, targetActivity, counterSel, true);
    }

    public static Intent getStartActivityIntent(Context context, String conidx, String symbol, String extraSecType, String secType, boolean targetActivity, int counterSel, boolean trackOpen) {
        // Passes fromNextGenQD as false, so the try-new-mode menu entry stays available.
        return getStartActivityIntent(context, conidx, symbol, extraSecType, secType, targetActivity, counterSel, trackOpen, /* fromNextGenQD */ false);
    }

    /**
     * Writes every extra that onCreateGuarded and openWebAppOptionsChainScreen read. The counter
     * extra is left out when counterSel is Integer.MIN_VALUE, and showlegacydialog is always the
     * inverse of trackOpen. With trackOpen the open is reported as FutureOption when secType is
     * the futures options code and as OptionChain otherwise.
     */
    public static Intent getStartActivityIntent(Context context, String conidx, String symbol, String extraSecType, String secType, boolean targetActivity, int counterSel, boolean trackOpen, boolean fromNextGenQD) {

        Intent intent = new Intent();
        intent.putExtra("cylerel.activity.conidExchange", conidx);
        intent.putExtra("cylerel.activity.symbol", symbol);
        intent.putExtra("cylerel.activity.underlying.secType", extraSecType);
        intent.putExtra("cylerel.activity.secType", secType);
        intent.putExtra("cylerel.selectcontract.target.activity", targetActivity);
        intent.putExtra(FROM_NEXT_GEN_QD_EXTRA, fromNextGenQD);
        if (counterSel != Integer.MIN_VALUE) {
            intent.putExtra( "cylerel.intent.counter", counterSel);
        }
        intent.putExtra("cylerel.activity.OptionChainActivity.showlegacydialog", !trackOpen);
        intent.setClass(context, OptionChainActivity.class);
        if (trackOpen) {
            Control.getInstance().getQuoteService().trackScreenOpen(
                    secType.equals(SecType.FUTURES_OPTIONS.getCode()) ? "FutureOption" : "OptionChain",
                    conidx);
        }
        return intent;
    }
}
