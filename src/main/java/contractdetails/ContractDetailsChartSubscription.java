/*
 * Chart section of a contract-details screen. It delegates to a ChartSubscription built from
 * params and pairs it with a RecordFragmentBinder for market data. The constructor registers with
 * the section's SubscriptionManager under its carousel index, builds the binder and gives the
 * record to the chart. Subscribe and unsubscribe register and unregister the binder. Binding a
 * ContractDetails4Tab attaches orders from the ORDERS subscription to the chart and attaches the
 * tab to the binder, and unbinding detaches it.
 */
package contractdetails;

import app.contractdetails.orders.ContractDetails4OrderSubscription;

import control.Record;

import cylerel.activity.base.ActivityFeatures;
import contractdetails.ContractDetailsData;
import app.broker.SubscriptionManager;
import cylerel.activity.contractdetails4.ContractDetails4Tab;
import cylerel.activity.contractdetails4.RecordFragmentBinder;
import cylerel.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import cylerel.activity.contractdetails4.section.ContractDetails4SectionFragLogic;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.ChartSubscription;
import cylerel.shared.activity.base.LifecycleDelegatingActivity;
import cylerel.shared.activity.base.SubscriptionHandler;
import cylerel.shared.chart.ChartView;

import orderlist.OrderHolder;

public class ContractDetailsChartSubscription extends LifecycleDelegatingActivity {
    public final RecordFragmentBinder marketData;

    public ContractDetailsChartSubscription(BaseSubscription.SubscriptionKey delegatingActivity,
                                            ContractDetails4SectionFragLogic section,
                                            ContractDetails4SectionDescriptor cdsd,
                                            ContractDetailsData data) {
        // The chart record is set through getDelegate() later in this constructor, so the delegate
        // must exist once super returns.
        super(delegatingActivity);

        SubscriptionManager m = section.getSubscriptionManager();
        if (m != null) {
            m.registerSubscription(this, section.getCarouselIdx());
        } else {
            getLogger().err(".constructor can't register subscription. CD subscription manager was not found");
        }

        final Record data1 = data.getRecord();
        marketData = new RecordFragmentBinder(data1, cdsd.sectionMktDataFlags(data));
        getChartSubscription().setRecord(data1.getKey(), data1);
    }

    @Override
    public String loggerName() {
        return "ContractDetails4ChartSectionSubscription";
    }

    @Override  public void onFragmentUnbound(ActivityFeatures frag) {
        // The base unbinding runs first, and only a tab fragment detaches the binder.
        super.onFragmentUnbound(frag);
        if (frag instanceof ContractDetails4Tab) {
            marketData.detachFragment();
        }
    }

    @Override public void onSubscribe() {
        // The binder is registered after the base subscribe, and onUnsubscribe unregisters it
        // after the base unsubscribe.
        super.onSubscribe();
        marketData.register();
    }

    @Override public void onFragmentBound(ActivityFeatures frag) {
        // Only a ContractDetails4Tab supplies orders. Orders are
        // attached before the base binding runs.
        if (frag instanceof ContractDetails4Tab) {
            refreshOrders(((ContractDetails4Tab) frag).subscriptionManager());
        }

        super.onFragmentBound(frag);
        if (frag instanceof ContractDetails4Tab) {
            marketData.attachFragment((ContractDetails4Tab) frag);
        }
    }

    private void refreshOrders(SubscriptionManager subscriptionManager) {
        // Returns without change when the manager is null, when the ORDERS subscription is missing
        // or of another type, or when there is no delegate.
        if (subscriptionManager == null) {
            return;
        }
        final BaseSubscription subscription = subscriptionManager.locateSubscription(ContractDetails4SectionDescriptor.ORDERS);
        if (subscription instanceof ContractDetails4OrderSubscription) {
            final OrderHolder orderProvider = ((ContractDetails4OrderSubscription) subscription).getOrderHolder();
            final ChartSubscription chartSub = (ChartSubscription) getDelegate();
            if (chartSub != null) {
                chartSub.attachOrdersModel(orderProvider);
            }

        }
    }

    @Override
    public void onUnsubscribe() {
        super.onUnsubscribe();
        marketData.unregister();
    }

    @Override
    public SubscriptionHandler createDelegate() {
        // No default delegate; the chart comes only from createDelegateFromParams, in
        // ChartView.Mode.contractDetails4.
        return null;
    }

    @Override
    public SubscriptionHandler createDelegateFromParams(BaseSubscription.SubscriptionKey paramInit) {
        return new ChartSubscription(this, false, ChartView.Mode.contractDetails4);
    }

    public ChartSubscription getChartSubscription() {
        // Gives null when no delegate is set.
        return (ChartSubscription) getDelegate();
    }

}
