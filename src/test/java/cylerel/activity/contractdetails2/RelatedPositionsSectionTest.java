/*
 * The first test opens ContractDetailsActivity2 through its controller and checks wiring. The
 * related positions section, its subscription (found under the same key in the activity's
 * subscription), the activity's table adapter and the section's RecyclerView must all share the
 * same objects. The subscription must be live while the screen is resumed and dropped on pause.
 * The second test checks how splitGroupedPositions parses a grouped position string.
 */
package cylerel.activity.contractdetails2;

import static app.login.ServerSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cylerel.app.R;
import cylerel.shared.persistent.CdSection;

/** The contract details screen shows its related positions section, run by the section's own subscription. */
@RunWith(RobolectricTestRunner.class)
public class RelatedPositionsSectionTest extends ContractDetailsScreen {

    @Test
    public void screenShowsTheSectionBoundToItsSubscription() throws Exception {
        // The controller is kept, not only the activity, so the test can pause, stop and destroy
        // the screen itself.
        ActivityController<ContractDetailsActivity2> controller = ContractDetailsScreen.open(ContractDetailsActivity2.class, "265598@NASDAQ");
        ContractDetailsActivity2 activity = controller.get();

        // One id is the key for both the section and its subscription.
        String key = CdSection.RELATED_POSITIONS.getId();
        RelatedPositionsSection section = (RelatedPositionsSection) activity.getSection(key);
        RelatedPositionsController sectionSubscription = (RelatedPositionsController) activity.getSubscription().sections.get(key);
        // the section's table shows the model its subscription runs, in the section's list
        assertSame(section.getAdapterModel().getScrollableCell(), sectionSubscription.getPositionsModel());
        assertSame(section.getAdapterModel(), activity.getRelatedPositionsTableModelAdapter());
        RecyclerView list = section.getContentView().findViewById(R.id.related_positions_list);
        assertSame(section.getAdapterModel(), list.getAdapter());
        assertSame(section, sectionSubscription.getSection());
        assertTrue(sectionSubscription.isSubscribed());
        // the contract's record streams to the section: without related positions (the stand-in
        // server sends none) the section hides its table
        await(() -> section.getContentView().getVisibility() == View.GONE);
        assertEquals(View.GONE, section.getContentView().getVisibility());

        // Pausing must end the subscription; stop and destroy then tear the screen down.
        controller.pause();
        assertTrue(!sectionSubscription.isSubscribed());
        controller.stop().destroy();
    }

    @Test
    public void positionRecordListIsSplitIntoConidExchanges() {
        RelatedPositionsTableModel model = new RelatedPositionsTableModel(null);
        // Entries are split on ';' and the ":n" suffix is dropped. Repeats collapse in first-seen
        // order, so "8314@SMART:1;265598@NASDAQ:2;8314@SMART:3" yields 8314@SMART, then
        // 265598@NASDAQ.
        assertEquals(Arrays.asList("8314@SMART", "265598@NASDAQ"),
                model.splitGroupedPositions("8314@SMART:1;265598@NASDAQ:2;8314@SMART:3"));
        // An entry without a colon is kept whole.
        assertEquals(Collections.singletonList("265598@NASDAQ"), model.splitGroupedPositions("265598@NASDAQ"));
        // Both empty and null input give an empty list rather than an error.
        assertTrue(model.splitGroupedPositions("").isEmpty());
        assertTrue(model.splitGroupedPositions(null).isEmpty());
    }
}
