/*
 * Walks the rating prompt through its three answers, later, never and now, while SettingsManager
 * counts dashboard visits and app starts. The keys rate_app_start, rate_dashboard_start and
 * next_rate_time are read for assertions and overwritten to reach each state without repeating
 * visits. visitDashboard is the single probe used throughout.
 */
package com.misalia.messefrankfurt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.SettingsManager;
import com.misalia.messefrankfurt.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {

    /** Opens the dashboard from the drawer and returns the rating prompt if it came up. */
    private static Dialog visitDashboard(MainActivity main) {
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog counts as the prompt only if it is showing and contains rate_now. No
        // dialog, a hidden one, or a different one gives null.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.rate_now) != null ? dialog : null;
    }

    @Test
    public void promptAfterCountedStartsAndVisitsThenLaterNeverNow() throws Exception {
        // This first launch is discarded; it only counts as an earlier start, so the launch below
        // is the second.
        AppRunner.launch(MainActivity.class);
        // the second start, then dashboard visits up to the fourth
        MainActivity main = AppRunner.launch(MainActivity.class);
        SettingsManager settings = ((MesseFrankfurtApp) main.getApplication()).getSettingsManager();
        Dialog prompt = null;
        // Visits repeat until the prompt appears. If the visit counter reaches 4 with no prompt,
        // the assertion at the top of the next pass fails the test instead of looping forever.
        while (prompt == null) {
            assertTrue(settings.getIntValue("rate_dashboard_start") < 4);
            prompt = visitDashboard(main);
        }
        assertEquals(4, settings.getIntValue("rate_dashboard_start"));

        // later: three more starts are needed
        prompt.findViewById(R.id.rate_later).performClick();
        // Choosing later closes the dialog and sets the start counter to -1. Without a new start,
        // five visits then show nothing.
        assertTrue(!prompt.isShowing() && settings.getIntValue("rate_app_start") == -1);
        for (int i = 0; i < 5; i++) {
            assertNull(visitDashboard(main));
        }

        // never: no prompt and no counting for 90 days
        settings.storeIntValue("rate_app_start", 2);
        // With 2 starts and 3 visits stored, the prompt is one visit away, so the next visit must
        // return it.
        settings.storeIntValue("rate_dashboard_start", 3);
        visitDashboard(main).findViewById(R.id.rate_no).performClick();
        // 86400000 ms is one day. A span just under 90 days, divided as integers, gives 89.
        long days = (settings.getLongValue("next_rate_time") - System.currentTimeMillis()) / 86400000L;
        assertEquals(89, days);
        assertNull(visitDashboard(main));
        // The visit after never is not counted, so the counter stays at 4, the value it reached
        // when the prompt came.
        assertEquals(4, settings.getIntValue("rate_dashboard_start"));

        // once the 90 days are over, counting starts anew; now opens the store
        settings.storeLongValue("next_rate_time", System.currentTimeMillis() - 1);
        assertNull(visitDashboard(main));
        assertEquals(0, settings.getIntValue("rate_dashboard_start"));
        assertEquals(0, settings.getLongValue("next_rate_time"));
        // The counters are set to one visit away again, this time to test the now answer.
        settings.storeIntValue("rate_app_start", 2);
        settings.storeIntValue("rate_dashboard_start", 3);
        visitDashboard(main).findViewById(R.id.rate_now).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
        // Choosing now also moves next_rate_time into the future.
        assertTrue(settings.getLongValue("next_rate_time") > System.currentTimeMillis());
    }
}
