/*
 * Verifies the order of ContractDetails4Subscription's hooks through an anonymous subclass that
 * records each call in a list. The frag logic is built with null arguments and the data with a
 * null conid, so the check covers only the subscribe and unsubscribe calls.
 */
package contractdetails4.section;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import conid.ConidKey;
import contractdetails.ContractDetailsData;
import cylerel.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import cylerel.activity.contractdetails4.section.ContractDetails4SectionFragLogic;
import cylerel.shared.activity.base.BaseSubscription;

/** A section's subscription runs its subclass's start hook when it subscribes and its end hook when it unsubscribes. */
@RunWith(RobolectricTestRunner.class)
public class ContractDetails4SubscriptionTest {

    @Test
    public void subscribeRunsTheStartHookAndUnsubscribeTheEndHook() {
        List<String> hooks = new ArrayList<>();
        ContractDetails4Subscription subscription = new ContractDetails4Subscription(new BaseSubscription.SubscriptionKey("cd4"),
                new ContractDetails4SectionFragLogic(null, null), new ContractDetailsData((ConidKey) null),
                ContractDetails4SectionDescriptor.MAIN_CONTAINER) {
            // Returning false keeps the subscription off its section logic, which here was built
            // with null arguments.
            @Override public boolean usesSectionLogic() { return false; }
            @Override public void onSubscriptionStart() { hooks.add("start"); }
            @Override public void onSubscriptionEnd() { hooks.add("end"); }
        };
        // Only the start hook must run here. The end hook waits for the unsubscribe call.
        subscription.subscribeIfNeeded();
        assertEquals(List.of("start"), hooks);
        subscription.unsubscribeIfSubscribed();
        assertEquals(List.of("start", "end"), hooks);
    }
}
