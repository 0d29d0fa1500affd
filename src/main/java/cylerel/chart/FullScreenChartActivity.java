/*
 * Full-screen chart for one contract that shows either the native chart drawn by ChartLogic or a
 * web chart fragment; the choice depends on a feature flag plus a saved user setting.
 * preOnCreateGuarded reads the contract data from the intent. onCreateGuarded then builds
 * ChartLogic, whose adapter hook inserts the web chart fragment instead of a native adapter when
 * that mode is on, and onAttachFragment links that fragment to the chart subscription.
 * getSubscription lazily finds or creates the FullScreenChartFragment that owns the chart data.
 * The mode switch saves the setting and restarts the activity with its own intent, and order-edit
 * requests from the chart are launched through roRwSwitchLogic.
 */
package cylerel.chart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import app.feedback2.FeedbackHelper;
import app.login.AccountSubscriptionKeys;

import control.ContractInfo;

import control.AccountUtils;
import control.ControlFlags;
import control.OrderSide;
import control.Record;

import cylerel.activity.base.BaseActivity;
import cylerel.activity.contractdetails.ContractDetailsActUtils;
import contractdetails.ContractDetailsData;
import cylerel.activity.contractdetails.ContractDetailsView;
import cylerel.activity.webdrv.restapiwebapp.tradingview.TradingViewChartWebAppFragment;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.RoRwSwitchLogic;
import cylerel.shared.activity.orders.BaseOrderEditFragment;
import cylerel.shared.chart.ChartActivityHost;
import cylerel.shared.chart.ChartAdapter;
import cylerel.shared.chart.ChartLogic;
import cylerel.shared.chart.ChartModel;
import cylerel.shared.chart.ChartRenderer;
import cylerel.shared.chart.ChartSubscriptionOwner;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.ui.tooltip.TextTooltip;
import cylerel.shared.ui.tooltip.Tooltip;
import cylerel.shared.ui.tooltip.TooltipType;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.DarkThemeChecker;

import java.util.Collections;
import java.util.List;

import orders.OrderRecord2;

import strings.ResourceStrings;

import tradingview.OrderFieldBase;

import utils.LogUtils;

public class FullScreenChartActivity extends BaseActivity<FullScreenChartFragment> implements ChartActivityHost, OrderFieldBase {
	/**
	 * Put in the launch bundle for a new order; the overridden handleUpgradeIntent finishes this
	 * activity when the intent it receives carries this extra as true.
	 */
	private static final String FINISH_ACTIVITY = "finish_activity";

	private FullScreenChartFragment m_subscription;
	private ContractDetailsData m_cdData;
	private ChartLogic m_logic;
	private TradingViewChartWebAppFragment m_tradingViewChartFragment;

	@Override
	public void openOrderEditActivity(final Double stopPrice, final OrderRecord2 order, final OrderSide newOrderSide) {
		if (ChartModel.isLogEnabled())
			LogUtils.logDebug(" openOrderEditActivity: changedPrice=" + stopPrice + "; record=" + order + "; newOrderSide=" + newOrderSide);

		Bundle b = new Bundle();

		Intent intent;

		// An existing order opens for modification. Otherwise a new order is built from the
		// intent's contract data, using the given side or the default side when none is given, and
		// this screen is marked to finish after the launch.
		if (order != null) {
			intent = BaseOrderEditFragment.getStartIntent(this, order, true, stopPrice);
		} else {
			ContractDetailsData record = ContractDetailsData.fromIntent(getIntent());
			char ansiSide = newOrderSide != null ? newOrderSide.getCode() : OrderSide.DEFAULT.getCode();
			intent = BaseOrderEditFragment.getStartIntent(this, true, stopPrice, record, ansiSide, null,
					"ChrtTr", null);
			b.putBoolean(FINISH_ACTIVITY, true);
		}

		roRwSwitchLogic().launchIntentWithBundle(intent, null, b);
	}

	@Override
	public void openOrderEditActivity(final OrderRecord2 order) {
		LogUtils.logDebug(" openOrderEditActivity: order=" + order);

		Intent intent = BaseOrderEditFragment.getStartIntent(this, order, true, null);

		roRwSwitchLogic().launchIntentWithBundle(intent, null, new Bundle());
	}

	public static ContractDetailsData getCdData(final FullScreenChartActivity activity){
		return activity.m_cdData;
	}

	public static boolean isTradingViewChartShown(final FullScreenChartActivity activity) {
		return activity.showTradingViewChart();
	}

	@Override
	public FullScreenChartFragment getSubscription() {
		// Built once per activity: it first looks for an existing subscription matching the key,
		// tab index, chart mode and security type. Only when none is found does it create one,
		// using ChartLogic's record if ChartLogic exists yet and otherwise the record decoded from
		// the intent.
		if (m_subscription == null) {
			Intent intent = getIntent();
			boolean showTradingViewChart = showTradingViewChart();
			int tabIndex = intent.getIntExtra("cylerel.contractdetails.index", -1);
			ContractDetailsData cdRecord = intent.getParcelableExtra("cylerel.contractdetails.data");
			String secType = cdRecord.getSecType();
			BaseSubscription.SubscriptionKey subscriptionKey = createSubscriptionKey();
			FullScreenChartFragment.ChartParams chartParams = new FullScreenChartFragment.ChartParams(subscriptionKey, tabIndex, showTradingViewChart, secType);
			m_subscription = locateSubscription(chartParams);
			if (m_subscription == null) {
				Record recFull = m_logic == null ? new ContractDetailsData(getIntent()).getRecord() :  m_logic.getRecord();
				m_subscription = new FullScreenChartFragment(recFull, chartParams);
				// Price-select mode is turned on only for a newly created subscription, not for
				// one that was found again.
				if(intent.getBooleanExtra("cylerel.chart.price_select", false))
					m_subscription.getChartSubscription().getChartView().setPriceSelect(true);
			}
		}
		return m_subscription;
	}

	private void changeTvChart(boolean newValue) {
		// The chart mode is read only when the subscription and layout are built, so a change
		// takes effect only by restarting with the same intent.
		PersistentConfig.instance.setTradingViewChart(newValue);
		startActivity(getIntent());
		finish();
	}

	public static Intent createIntent(Activity activity, boolean doPriceSelect, ContractDetailsView cdView, ContractDetailsData requestRecord) throws PackageManager.NameNotFoundException {

		// The intent targets the package context for BaseUIUtil.packageName; createPackageContext
		// throws NameNotFoundException if that package cannot be found.
		Intent intent = new Intent(activity.createPackageContext(BaseUIUtil.packageName, 0), FullScreenChartActivity.class);
		if(doPriceSelect)
			intent.putExtra("cylerel.chart.price_select", true);

		ContractDetailsActUtils.putContractExtras(intent, cdView, requestRecord);

		// Without a valid account, the chart opens with the transparent flag.
		if (! AccountUtils.isValidAccount(requestRecord.getRecord().accountCode())){
			intent.putExtra("cylerel.activity.transparent", true);
		}

		return intent;
	}

	private void setupTvSwitchButton() {
		SwitchCompat tvSwitch = (SwitchCompat) findViewById(R.id.tv_mode);
		boolean shouldShow = ControlFlags.isTradingViewChartEnabled();
		BaseUIUtil.setVisibleOrGone(tvSwitch, shouldShow);
		// With the feature flag off, the switch is hidden and neither the listener nor the tooltip
		// is set up.
		if (!shouldShow)
			return;

		tvSwitch.setChecked(PersistentConfig.instance.isTradingViewChart());

		// Turning the switch on applies at once unless the setting is already on; turning it off
		// only asks the fragment to show a confirmation and changes nothing here.
		tvSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
			if (b) {
				if (!PersistentConfig.instance.isTradingViewChart()) {
					changeTvChart(true);
				}
			} else {
				getSubscription().showTvOffConfirmation();
			}
		});

		if (PersistentConfig.instance.isShowFullScreenTvChartTooltip()) {
			// The tooltip appears one second later unless the activity has been destroyed by then;
			// dismissing it clears the config flag, so it keeps showing until it is first
			// dismissed.
			contentView().postDelayed(() -> {
				if (!isDestroyed()) {
					Tooltip tt = new TextTooltip(FullScreenChartActivity.this,
							ResourceStrings.getString(R.string.NEW_CHART_MODE),
							ResourceStrings.getString(R.string.TRY_OUR_NEW_CHARTS),
							Gravity.TOP | Gravity.END,
							TextTooltip.HighlightMode.RECTANGULAR,
							TooltipType.DUMMY, true);
					tt.setOnDismissListener(() -> {
						PersistentConfig.instance.setShowFullScreenTvChartTooltip(false);
					});
					showTooltip(tt, tvSwitch);
				}
			}, 1000);
		}

	}

	private boolean showTradingViewChart() {
		// Both the feature flag and the saved setting must be on, so turning the flag off
		// overrides the user's choice.
		return ControlFlags.isTradingViewChartEnabled() && PersistentConfig.instance.isTradingViewChart();
	}

	@Override
	public void baseNotifyOnData() {
		notifyOnData();
	}

	@Override
	public FeedbackHelper createFeedbackLogic() {
		return new FeedbackHelper(this) {
			@Override
			public List<View> getFeedbackViews2() {
				View view = findViewById(R.id.impact_feedback_icon);
				return view != null ? Collections.singletonList(view) : Collections.emptyList();
			}
		};
	}

	@Override
	public RoRwSwitchLogic createRoRwSwitchLogic() {
		return new RoRwSwitchLogic(this) {
			@Override
			public String getLogTag() {
				return "FullScreenChartActivity.RoRwSwitchLogic";
			}

			@Override
			public boolean handleUpgradeIntent(Activity activity, Intent intent) {
				super.handleUpgradeIntent(activity, intent);
				if (intent.getBooleanExtra(FINISH_ACTIVITY, false))
					finish();
				return true;
			}
		};
	}

	@Override
	public BaseSubscription.SubscriptionKey createSubscriptionKey() {
		return AccountSubscriptionKeys.fullScreenChart;
	}

	@Override
	public boolean darkTheme() {
		return supportsTheming() && DarkThemeChecker.isDarkTheme(this);
	}

	@Override
	public ChartRenderer getChartPaintCallback() {
		// Uses the web chart's renderer once that fragment has attached, and ChartLogic's renderer
		// before that.
		return m_tradingViewChartFragment == null ? m_logic.getPaintCallback() : m_tradingViewChartFragment.getChartPaintCallback();
	}

	@Override
	public ChartSubscriptionOwner getISubscription() {
		return getSubscription();
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// Links only when contract data with a record was read in preOnCreateGuarded; the web
		// fragment then shares the chart subscription that the native chart would use.
		if (m_cdData != null && m_cdData.getRecord() != null && fragment instanceof TradingViewChartWebAppFragment){
			TradingViewChartWebAppFragment fragment1 = (TradingViewChartWebAppFragment) fragment;
			fragment1.setChartSubscription(getSubscription().getChartSubscription());
			m_tradingViewChartFragment = fragment1;
		}
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		// ChartLogic gets the first chance to build a dialog for the id; a null result falls back
		// to the base class.
		if (m_logic != null) {
			Dialog d = m_logic.createDialog(id, args);
			if (d != null)
				return d;
		}
		return super.onCreateDialog(id, args);
	}

	@Override
	public void onCreateGuarded(Bundle savedInstanceState) {
		setFullscreen();

		setContentView(R.layout.full_screen_chart);
		m_logic = new ChartLogic() {
			@Override
			public ChartAdapter createChartAdapter(final ViewGroup container) {
				// In web chart mode the fragment is added to the container's parent and the native
				// chart view is hidden; returning null leaves ChartLogic with no native adapter.
				if (isTradingViewChartShown(FullScreenChartActivity.this)) {
					TradingViewChartWebAppFragment.initFragment(
							getSupportFragmentManager(),
							getCdData(FullScreenChartActivity.this),
							(ViewGroup) container.getParent());
					View fullScreenChart = container.findViewById(R.id.full_screen_chart);

					if (fullScreenChart != null)
						fullScreenChart.setVisibility(View.GONE);

					findView(R.id.impact_feedback_icon)
							.setVisibility(allowFeedback() ? View.VISIBLE : View.GONE);
					return null;
				}
				return super.createChartAdapter(container);
			}
		};

		m_logic.attach(this, getWindow().getDecorView());
		setupTvSwitchButton();
	}

	@Override
	public void onDestroyGuarded() {
		if (m_logic != null)
			m_logic.detach();
		super.onDestroyGuarded();
	}

	@Override
	public boolean subscribeInBind() {
		// Returns false once the web chart fragment has attached.
		return m_tradingViewChartFragment == null;
	}

	@Override
	public void onPause() {
		if (m_logic != null)
			m_logic.pause();
		super.onPause();
		// After super.onPause, a finishing activity also tells the web chart fragment that it is
		// going away.
		if (isFinishing() && m_tradingViewChartFragment != null)
			m_tradingViewChartFragment.onFinishing();
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		ChartLogic.prepareDialog(id, dialog);
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public void onResumeGuarded() {
		super.onResumeGuarded();
		// Orders are refreshed on every resume, before ChartLogic resumes.
		getSubscription().getChartSubscription().getChartView().refreshOrders();
		if (m_logic != null)
			m_logic.resume();
	}

	public void onTvOffCancelled() {
		SwitchCompat tvSwitch = (SwitchCompat) findViewById(R.id.tv_mode);
		// Setting the switch back on fires the listener with true, which calls changeTvChart only
		// if the saved setting is not already on.
		tvSwitch.setChecked(true);
	}

	public void onTvOffConfirmed() {
		changeTvChart(false);
	}

	@Override
	public void preOnCreateGuarded(Bundle savedInstanceState) {
		// When creation is not allowed, m_cdData stays null, which later stops onAttachFragment
		// from linking the web chart.
		if (!allowedToCreate(true)) {
			return;
		}

		m_cdData = new ContractDetailsData(getIntent());
	}

	@Override
	public void updateFromRecord(Record rec) {
		if (m_logic != null)
			m_logic.updateFromRecord(rec);
	}

	@Override
	public boolean supportsTooltips() {
		return true;
	}

	@Override
	public boolean supportsTheming() {
		return true;
	}

	@Override
	public String screenNameForFeedback() {
		return "TradingView Chart";
	}

	@Override
	public boolean showFeedbackButton() {
		return allowFeedback();
	}

	@Override
	public void tvChartInitialized() {
	}

	@Override
	public void startRoRwSwitch() {
		roRwSwitchLogic().upgradeRoRw(null);
	}

	@Override
	public void updateChartSize() {
	}
}
