/*
 * Robolectric test that follows an exhibitor to its location on the hall plan. It opens hall 1
 * with the exhibitor's booth selected and reads the bottom sheet. It then taps a booth and an
 * outlet and checks the sheet for each. Last, it switches halls through the toolbar title's
 * drop-down and returns to the ground plan. tapPlan turns plan coordinates into view taps, and
 * sheet collects the bottom sheet's texts.
 */
package com.misalia.messefrankfurt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.fragment.GroundPlanFragment;
import com.misalia.messefrankfurt.ui.fragment.HallPlanFragment;
import com.misalia.messefrankfurt.widget.HallPlanView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HallPlanTest {

    /** Taps the plan point (x, y) of hall 1 as drawn on the hall plan. */
    private static void tapPlan(MainActivity main, float x, float y) {
        MesseFrankfurtApp app = (MesseFrankfurtApp) main.getApplication();
        // The matrix is always hall 1's, so tapPlan only lands correctly while hall 1 is the hall
        // shown.
        Matrix toView = app.getDataModelManager().getHallData(app.getFairConfiguration()).getHallById("1").getTransformation();
        float[] point = {x, y};
        // mapPoints rewrites the array in place, so point now holds the mapped coordinates.
        toView.mapPoints(point);
        HallPlanView plan = main.findViewById(R.id.hallPlan);
        // The mapped point is multiplied by the view's current scale: if (65, 65) maps to (130,
        // 130) and the scale is 2, the tap goes to (260, 260).
        AppRunner.tap(plan, point[0] * plan.getScale(), point[1] * plan.getScale());
    }

    private static List<String> sheet(MainActivity main) {
        return AppRunner.shownTexts(main.findViewById(R.id.bottomSheet));
    }

    @Test
    public void hallPlanFromAnExhibitorShowsBoothsOutletsAndHalls() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        MesseFrankfurtApp app = (MesseFrankfurtApp) main.getApplication();
        // the exhibitor row's click, then the exhibitor's location: its hall plan with its booth selected
        main.onListContentClick(app.getDataModelManager().getExhibitorById("ex-1001", false));
        // Idling the main looper runs the work the row click posted before the location title is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) main.findViewById(R.id.location_title)).performClick();
        // This instance is kept and asked for its hall id after the hall switch, so the switch
        // must happen inside this same fragment.
        HallPlanFragment hallPlan = (HallPlanFragment) AppRunner.shownFragment(main);
        assertEquals("1", hallPlan.getHallId());
        List<String> shown = sheet(main);
        assertTrue(shown.toString(), shown.contains("Tonewood Guitars GmbH") && shown.contains("Über Music Services"));

        // the stage booth: its description and events; an outlet: its opening times
        tapPlan(main, 65, 65);
        shown = sheet(main);
        assertTrue(shown.toString(), shown.contains("Live stage") && shown.contains("Opening concert"));
        tapPlan(main, 88, 18);
        shown = sheet(main);
        assertTrue(shown.toString(), shown.contains("Cafe Crescendo") && shown.toString().contains("09:00 - 19:00"));

        // the title's hall drop-down loads another hall; its top row leads back to the ground plan
        TextView title = main.findViewById(R.id.toolbarTitle);
        title.performClick();
        // Advances the main looper's clock by one second so delayed work from the title click runs
        // before the hall list is searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppRunner.clickRow((ViewGroup) main.findViewById(R.id.hallList), "Hall 2");
        assertEquals("2", hallPlan.getHallId());
        assertEquals("Hall 2", title.getText().toString());
        // The same one-second wait comes before the drop-down is opened a second time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        title.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The ground plan row is found by the fair configuration's title, so the test follows
        // whatever text is configured for it.
        AppRunner.clickRow((ViewGroup) main.findViewById(R.id.hallList), app.getFairConfiguration().getTitle("ground_plan"));
        assertTrue(AppRunner.shownFragment(main) instanceof GroundPlanFragment);
    }
}
