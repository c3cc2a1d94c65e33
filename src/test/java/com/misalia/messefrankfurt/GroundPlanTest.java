/*
 * Exercises the ground plan screen of a launched MainActivity under Robolectric: pinch and
 * programmatic zoom of the MapAreaView inside its scrolling parent, taps that open hall plans or
 * list overlapping halls, the hall drop-down, the GPS position notice and the favourites menu.
 * Touches are built by hand as MotionEvents and dispatched to the scroller, with map coordinates
 * turned into screen coordinates through the current scale and scroll offset. Posted work is run
 * by idling the main looper, often for a set time, before each check. location() builds the fixes
 * fed to the shadow location manager.
 */
package com.misalia.messefrankfurt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.fragment.GroundPlanFragment;
import com.misalia.messefrankfurt.ui.fragment.HallPlanFragment;
import com.misalia.messefrankfurt.widget.MapAreaView;
import com.misalia.messefrankfurt.widget.TwoDScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroundPlanTest {

    /** Opens the ground plan from its dashboard tile. */
    static MainActivity openGroundPlan(MainActivity main) throws Exception {
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        AppRunner.openTile(main, "ground_plan");
        assertTrue(AppRunner.shownFragment(main) instanceof GroundPlanFragment);
        return main;
    }

    /**
     * Builds a two-finger event centred on (150, 150) with the fingers spread horizontally: spread
     * 60 puts them at x 90 and 210. A down event reports only the first pointer, every other
     * action reports both.
     */
    private static MotionEvent pinch(long down, int action, float spread) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i].x = 150 + (i == 0 ? -spread : spread);
            coords[i].y = 150;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        int count = action == MotionEvent.ACTION_DOWN ? 1 : 2;
        // The trailing values are meta state, button state, x and y precision, device id, edge
        // flags, source and flags, all left at plain values.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void groundPlanZoomsOpensHallsAndShowsThePosition() throws Exception {
        MainActivity main = openGroundPlan(AppRunner.launch(MainActivity.class));
        MapAreaView map = main.findViewById(R.id.groundPlan);
        View scroller = (View) map.getParent();
        float scale = map.getScale();
        assertTrue(scale > 0);

        // two fingers spread apart: the plan grows
        long down = SystemClock.uptimeMillis();
        scroller.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_DOWN, 60));
        // Pointer index 1 is shifted into the action's index bits, so this event is the second
        // finger going down.
        scroller.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60));
        // Seven moves widen the spread from 80 to 200 in steps of 20, so the distance between the
        // fingers grows from 160 to 400 pixels.
        for (int spread = 80; spread <= 200; spread += 20) {
            scroller.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_MOVE, spread));
        }
        scroller.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200));
        // Runs the work posted by the gesture before the scale is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(map.getScale() > scale);
        scale = map.getScale();

        // a tap on hall 2 (frame 130..230 x 10..80) opens its plan; back returns to the site map
        AppRunner.tap(scroller, 180 * scale - scroller.getScrollX(), 45 * scale - scroller.getScrollY());
        HallPlanFragment hallPlan = (HallPlanFragment) AppRunner.shownFragment(main);
        assertEquals("2", hallPlan.getHallId());
        main.onBackPressed();
        assertTrue(AppRunner.shownFragment(main) instanceof GroundPlanFragment);

        // the title opens the hall drop-down
        main.findViewById(R.id.toolbarTitle).performClick();
        // A second of looper time lets the drop-down finish appearing before its texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<String> halls = AppRunner.shownTexts(main.findViewById(R.id.hallListLayout));
        assertTrue(halls.toString(), halls.contains("Hall 1") && halls.contains("Hall 2"));

        // the position, handed in by the location provider, once the GPS button is on
        MesseFrankfurtApp app = (MesseFrankfurtApp) main.getApplication();
        // Permission and an enabled GPS provider are set up first, so the button can start
        // listening.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager gps = shadowOf(app.getSystemService(LocationManager.class));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Back is pressed while the drop-down is still open, and the plan with its GPS button is
        // used next.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.findViewById(R.id.gpsButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View info = main.findViewById(R.id.gpsInfo);
        // Listening but with no fix yet, the notice reports that there is no signal.
        assertEquals(app.getString(R.string.no_gps_signal), AppRunner.shownTexts(info).get(0));
        gps.simulateLocation(location(50.112, 8.648));
        shadowOf(Looper.getMainLooper()).idle();
        // A fix on the fair ground hides the notice.
        assertEquals(View.GONE, info.getVisibility());
        // Two seconds of looper time pass before the next fix arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        gps.simulateLocation(location(50.2, 8.7));
        shadowOf(Looper.getMainLooper()).idle();
        // A fix off the fair ground shows the outside notice instead.
        assertEquals(app.getString(R.string.gps_outside_fair_ground), AppRunner.shownTexts(info).get(0));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With both providers off, the notice changes to the no-provider text.
        gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.no_gps_provider), AppRunner.shownTexts(info).get(0));
        main.findViewById(R.id.gpsButton).performClick();
        // A second press turns tracking off, and the notice is no longer visible.
        assertFalse(info.getVisibility() == View.VISIBLE);
    }

    @Test
    public void zoomCentresTheTargetAndASlowDragScrolls() throws Exception {
        MainActivity main = openGroundPlan(AppRunner.launch(MainActivity.class));
        MapAreaView map = main.findViewById(R.id.groundPlan);
        TwoDScrollView scroller = (TwoDScrollView) map.getParent();
        // twice the size, centred on the point at three quarters of the plan (as a double tap's steps do)
        int x = map.getWidth() * 3 / 4;
        int y = map.getHeight() * 3 / 4;
        map.setScale(map.getScale() * 2);
        scroller.scaleScrollPosition(x, y, 2f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The expected scroll is the doubled point less half the viewport, capped at the largest
        // scroll the map allows; a doubled x of 1200 with a 400 pixel viewport gives 1000, but in
        // a map 1100 wide the cap of 700 wins. The cap reads the map's width after the idle.
        int scrollX = Math.min(x * 2 - scroller.getWidth() / 2, map.getWidth() - scroller.getWidth());
        int scrollY = Math.min(y * 2 - scroller.getHeight() / 2, map.getHeight() - scroller.getHeight());
        assertEquals(scrollX, scroller.getScrollX());
        assertEquals(scrollY, scroller.getScrollY());

        // one finger, half a pixel a move, 40 pixels right and down: the plan follows past the touch slop
        long down = SystemClock.uptimeMillis();
        // The drag starts at (100, 100); each move, 16 ms apart, adds half a pixel on both axes,
        // ending 40 pixels away at (140, 140).
        scroller.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int i = 1; i <= 80; i++) {
            scroller.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 16, MotionEvent.ACTION_MOVE, 100 + i / 2f, 100 + i / 2f, 0));
        }
        // Dragging right and down moves the view back, so the scroll must drop by at least 10
        // pixels from the centred position; each single move is far below the touch slop, so this
        // passes only if the small steps add up.
        assertTrue(scroller.getScrollX() + " of " + scrollX, scroller.getScrollX() <= scrollX - 10);
        assertTrue(scroller.getScrollY() + " of " + scrollY, scroller.getScrollY() <= scrollY - 10);
    }

    @Test
    public void tapOnTwoLevelsOfOneHallListsThemAndARowOpensItsPlan() throws Exception {
        MainActivity main = openGroundPlan(AppRunner.launch(MainActivity.class));
        MapAreaView map = main.findViewById(R.id.groundPlan);
        View scroller = (View) map.getParent();
        // halls 3.0 and 3.1 share the area 10..110 x 120..190: the sheet lists both
        AppRunner.tap(scroller, 60 * map.getScale() - scroller.getScrollX(), 155 * map.getScale() - scroller.getScrollY());
        RecyclerView sheet = main.findViewById(R.id.clickedHallList);
        AppRunner.clickRow(sheet, "Hall 3.0");
        // The sheet must still list the other level after its row was clicked.
        assertTrue(AppRunner.shownTexts(sheet).toString(), AppRunner.shownTexts(sheet).contains("Hall 3.1"));
        HallPlanFragment hallPlan = (HallPlanFragment) AppRunner.shownFragment(main);
        assertEquals("3.0", hallPlan.getHallId());
        assertEquals("Hall 3.0", ((TextView) main.findViewById(R.id.toolbarTitle)).getText().toString());
    }

    @Test
    public void favouritesMenuListsBookmarkedBoothsAndOpensTheirHallPlan() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        MesseFrankfurtApp app = (MesseFrankfurtApp) main.getApplication();
        FavoriteManager favorites = app.getFavoriteManager();
        // Three exhibitors are pinned before the plan opens, so the menu list is built with them
        // already bookmarked.
        for (String id : new String[] {"ex-1001", "ex-1002", "ex-1003"}) {
            favorites.setPinned(app.getDataModelManager().getExhibitorById(id, false), true);
        }
        main = openGroundPlan(main);

        // The options item opens the list of bookmarked booths; a second of looper time lets it
        // appear.
        shadowOf(main).clickMenuItem(R.id.options_ground_plan);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView list = main.findViewById(R.id.hallList);
        List<String> shown = AppRunner.shownTexts(list);
        assertTrue(shown.toString(), shown.contains("KeyStage Instruments Ltd") && shown.contains("Thunder Drums Inc."));
        // un-bookmarking drops the entry at once
        favorites.setPinned(app.getDataModelManager().getExhibitorById("ex-1003", false), false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(AppRunner.shownTexts(list).contains("Thunder Drums Inc."));

        // an entry opens its hall plan with the booth selected; bookmarked booths take the highlight colour
        AppRunner.clickRow(list, "KeyStage Instruments Ltd");
        HallPlanFragment hallPlan = (HallPlanFragment) AppRunner.shownFragment(main);
        // The entry's booth is in hall 1, and the bottom sheet shows the exhibitor's name along
        // with a related entry.
        assertEquals("1", hallPlan.getHallId());
        shown = AppRunner.shownTexts(main.findViewById(R.id.bottomSheet));
        assertTrue(shown.toString(), shown.contains("KeyStage Instruments Ltd") && shown.contains("Keyboard workshop"));
        // The canvas is a small bitmap; the shadow canvas records each path paint drawn on it by
        // the hall plan.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        main.findViewById(R.id.hallPlan).draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        int marked = 0;
        // Counts the recorded paths drawn in the activity's highlight colour; exactly one is
        // expected.
        for (int i = 0; i < drawn.getPathPaintHistoryCount(); i++) {
            marked += drawn.getDrawnPathPaint(i).getColor() == main.getHighlightColor() ? 1 : 0;
        }
        assertEquals(1, marked);
    }

    /**
     * Builds a GPS-provider fix at the given coordinates with an accuracy of 5 metres, stamped
     * with the current wall-clock time and elapsed-realtime nanoseconds.
     */
    private static Location location(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
