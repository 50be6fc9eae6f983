/*
 * Checks the normal start. The splash activity must hand over to MainActivity, which must then
 * show exactly three tabs in the order departure times, favourites and route planner. The labels
 * are read from string resources, so the test does not hard-code their text.
 */
package no.priteria.routeplanner.atb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import no.priteria.routeplanner.TestSupport;
import no.priteria.routeplanner.common.activity.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashLeadsToMainScreenWithThreeTabs() {
        TestSupport.startServer();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The handover happens after background work, so the test waits with peek, which leaves
        // the intent in place, and then takes it with get.
        TestSupport.waitUntil("the main activity", () -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals(main.getString(R.string.departure_times), tabs.getTabAt(0).getText());
        assertEquals(main.getString(R.string.favourites), tabs.getTabAt(1).getText());
        assertEquals(main.getString(R.string.routeplanner), tabs.getTabAt(2).getText());
    }
}
