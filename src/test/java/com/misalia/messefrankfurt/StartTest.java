/*
 * Robolectric test of the first launch. After the main activity starts, the application must hold
 * a fair configuration and more than one exhibitor. After the dashboard is chosen in the drawer,
 * the tile list's adapter must have one item per enabled dashboard item, and the first item's
 * title must be visible.
 */
package com.misalia.messefrankfurt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.DashboardItem;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.fragment.DashboardFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherSyncsImportsAndOpensTheDashboard() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        MesseFrankfurtApp app = (MesseFrankfurtApp) main.getApplication();
        assertTrue(app.getFairConfiguration() != null);
        assertTrue(app.getDataModelManager().getExhibitorList((String) null, null).size() > 1);

        // the first start shows the onboarding over the dashboard; the drawer leads back to it
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        assertTrue(AppRunner.shownFragment(main) instanceof DashboardFragment);
        RecyclerView tiles = main.findViewById(R.id.dashboard_view);
        List<DashboardItem> items = app.getFairConfiguration().getEnabledDashboardItems();
        // The adapter's count is compared rather than child views, so tiles laid out off screen
        // still count.
        assertEquals(items.size(), tiles.getAdapter().getItemCount());
        List<String> shown = AppRunner.shownTexts(tiles);
        assertTrue(shown.toString(), shown.contains(items.get(0).getTitle()));
    }
}
