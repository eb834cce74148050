/*
 * Checks that today's tower contest lists no champion: after a build through the API, the champion
 * screen shows an empty list and its empty-state view.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TowerChampionActivityTest {

    /** Today's contest is settled only when the day is over: until then no champion is listed. */
    @Test
    public void todaysContestHasNoChampionYet() throws Exception {
        String auth = HallsTestServer.login();
        // The build gives today's contest an entry, so an empty list shows the day is unsettled
        // rather than that nobody played.
        HallsTestServer.call("POST", "api/tower/build", auth, "{}");
        TowerChampionActivity a = Robolectric.buildActivity(TowerChampionActivity.class).setup().get();
        // Lets the screen's request finish before the list is read. Without it, the count would be
        // zero whatever the server said.
        HallsTestServer.settle();
        ListView list = a.findViewById(R.id.tower_champion_list);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tower_champion_empty).getVisibility());
    }
}
