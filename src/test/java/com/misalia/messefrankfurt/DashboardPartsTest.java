/*
 * Tests three pieces of the dashboard on a launched main screen: the fair image and logos loading
 * while the stub server is down, the beacon banner reacting to entered regions, and the mini audio
 * player driving the app's audio manager. The beacon and player tests advance the main looper by
 * set durations before checking, so that posted UI updates have run. Each test ends with a cleanup
 * that stops beacon monitoring on the application.
 */
package com.misalia.messefrankfurt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.misalia.messefrankfurt.app.AudioGuideBroadcastReceiver;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.AudioGuideManager;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.fragment.DashboardFragment;
import com.misalia.messefrankfurt.ui.fragment.NearDetailsFragment;
import com.misalia.messefrankfurt.ui.fragment.NearTabsFragment;

import org.altbeacon.beacon.Region;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/** The dashboard's fair image and logo, beacon banner and mini audio player. */
@RunWith(RobolectricTestRunner.class)
public class DashboardPartsTest {

    /** The library's BeaconManager outlives the test's application: unbind it as a process end would. */
    @After
    public void stopMonitoring() {
        MesseFrankfurtApp app = (MesseFrankfurtApp) RuntimeEnvironment.getApplication();
        // The beacon manager can be null when a test never set it up, so it is checked before
        // monitoring is disabled.
        if (app.getBeaconManager() != null) {
            app.disableMonitoring();
        }
    }

    private static View dashboard(MainActivity main) {
        // Root view of the shown dashboard fragment. It is fetched again after each navigation
        // because the fragment's view can be recreated.
        return ((DashboardFragment) AppRunner.shownFragment(main)).getView();
    }

    private static void assertImageShown(ImageView view) throws InterruptedException {
        // Waits up to five seconds for a bitmap drawable and then requires a nonzero width, so a
        // placeholder of another drawable type doesn't count.
        AppRunner.waitFor(() -> view.getDrawable() instanceof BitmapDrawable, 5000);
        assertTrue(((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() > 0);
    }

    @Test
    public void fairImageAndLogoShowFromTheImageCacheWhileTheServerIsDown() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        // the splash preloaded the images; Glide reads them through the app's OkHttp client and its cache
        AppRunner.stopServer();
        // With the server already stopped, every image shown here must come from the cache.
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        assertImageShown(dashboard(main).findViewById(R.id.dashboard_image));
        assertImageShown(main.findViewById(R.id.toolbarLogo));
        assertImageShown(main.findViewById(R.id.navMenuLogo));
    }

    @Test
    public void beaconBannerOpensNearAndCloses() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Bluetooth LE, an enabled adapter and both location providers are faked so the app treats
        // beacon monitoring as possible.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        MainActivity main = AppRunner.launch(MainActivity.class);
        MesseFrankfurtApp app = (MesseFrankfurtApp) main.getApplication();
        // The rest of the test relies on the fair being on today.
        assertTrue(app.isFairToday());
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        View banner = dashboard(main).findViewById(R.id.beaconNotification);
        assertEquals(View.GONE, banner.getVisibility());

        // one beacon: the banner names it, its tap opens the near tabs with the beacon's details on top
        app.didEnterRegion(new Region("be-1", null, null, null));
        // One second of looper time lets the region entry's banner update run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Tonewood Guitars", ((TextView) banner.findViewById(R.id.beaconText)).getText().toString());
        banner.performClick();
        Fragment details = (Fragment) AppRunner.shownFragment(main);
        assertTrue(details instanceof NearDetailsFragment);
        // The details screen receives the region id as its id argument. Back leads first to the
        // near tabs and then to the dashboard.
        assertEquals("be-1", details.getArguments().getString("id"));
        main.onBackPressed();
        assertTrue(AppRunner.shownFragment(main) instanceof NearTabsFragment);
        main.onBackPressed();

        // two beacons: the banner counts them, its tap opens the near tabs only; close hides it
        View banner2 = dashboard(main).findViewById(R.id.beaconNotification);
        // be-1 still counts, so a second region makes two and the banner switches from a name to a
        // count.
        app.didEnterRegion(new Region("be-3", null, null, null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.VISIBLE, banner2.getVisibility());
        assertEquals("2 New messages nearby", ((TextView) banner2.findViewById(R.id.beaconText)).getText().toString());
        banner2.performClick();
        assertTrue(AppRunner.shownFragment(main) instanceof NearTabsFragment);
        main.onBackPressed();
        // The banner stays visible after returning from the near tabs and is hidden only by its
        // close button.
        View banner3 = dashboard(main).findViewById(R.id.beaconNotification);
        assertEquals(View.VISIBLE, banner3.getVisibility());
        banner3.findViewById(R.id.closeNotification).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, banner3.getVisibility());
    }

    @Test
    public void miniPlayerPlaysPausesSeeksAndSkips() throws Exception {
        // Every media source reports a 95000 ms duration, so seek positions map to fixed times.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(95000, 0));
        MainActivity main = AppRunner.launch(MainActivity.class);
        MesseFrankfurtApp app = (MesseFrankfurtApp) main.getApplication();
        // A track is started from the audio guide list and its dialog's reserve button, and
        // playback is awaited before the test returns to the dashboard.
        AudioGuideTest.trackList(main).getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.reserve).performClick();
        AudioGuideManager player = app.getAudioManager();
        AppRunner.waitFor(player::isPlaying, 2000);
        main.onBackPressed();

        View root = dashboard(main);
        TextView title = root.findViewById(R.id.audioTitle);
        assertEquals("Welcome to the fair", title.getText().toString());
        // the drop-down shows the controls
        View controls = root.findViewById(R.id.audioControll);
        assertEquals(View.GONE, controls.getVisibility());
        root.findViewById(R.id.dropDownToggle).performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        root.findViewById(R.id.playPause).performClick();
        assertFalse(player.isPlaying());
        SeekBar seek = root.findViewById(R.id.timeBar);
        // 50 on the bar is taken as half of the 95000 ms track, 47500 ms. The seek is applied only
        // when tracking stops, so the listener's stop callback is invoked by hand.
        seek.setProgress(50);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        AppRunner.waitFor(() -> player.getPlayTime() == 47500, 2000);
        root.findViewById(R.id.playPause).performClick();
        assertTrue(player.isPlaying());

        // Skipping forward moves to the next track, and the title follows it.
        root.findViewById(R.id.skipForward).performClick();
        AppRunner.waitFor(player::isPlaying, 2000);
        assertEquals("Hall 1: instruments", title.getText().toString());
        // back within two seconds of the start goes to the track before
        root.findViewById(R.id.skipBack).performClick();
        AppRunner.waitFor(player::isPlaying, 2000);
        assertEquals("Welcome to the fair", title.getText().toString());

        // on another screen the dashboard is left alone; back on it, the player shows the track
        AppRunner.selectDrawerItem(main, R.id.drawer_settings);
        // The player's next action arrives while another screen is shown. The player advances, but
        // the old dashboard title keeps its text until a fresh dashboard view shows the new track.
        new AudioGuideBroadcastReceiver().onReceive(app, new Intent("com.misalia.messefrankfurt.ACTION_NEXT"));
        AppRunner.waitFor(player::isPlaying, 2000);
        assertEquals("Welcome to the fair", title.getText().toString());
        main.onBackPressed();
        assertEquals("Hall 1: instruments", ((TextView) dashboard(main).findViewById(R.id.audioTitle)).getText().toString());
    }
}
