/*
 * Robolectric tests of the beacon-driven Near feature on a device that reports Bluetooth LE. Every
 * test launches through launchWithBle, which requires the app to treat the fair as running today
 * and to have built a beacon manager. Region entries and exits are then passed straight to the
 * application's callbacks. The three tests cover the near list with pin, unpin, undo and details;
 * declining background scanning and undoing it in the restart dialog; and the settings switches
 * that decide whether a beacon notification appears and vibrates, and where its deep link leads.
 * An @After step disables monitoring after each test.
 */
package com.misalia.messefrankfurt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.view.View;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.fragment.ExhibitorDetailsFragment;
import com.misalia.messefrankfurt.ui.fragment.HallPlanFragment;
import com.misalia.messefrankfurt.ui.fragment.NearDetailsFragment;
import com.misalia.messefrankfurt.ui.fragment.NearPinnedFragment;
import com.misalia.messefrankfurt.ui.fragment.NearTabsFragment;
import com.misalia.messefrankfurt.ui.fragment.SettingsNearFragment;

import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.BeaconService;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NearTest {

    /** Starts the app on a device with Bluetooth LE; monitoring starts since the sample fair runs today. */
    private static MainActivity launchWithBle() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The system feature is set before launching, so the app sees Bluetooth LE from its first
        // start.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        MainActivity main = AppRunner.launch(MainActivity.class);
        MesseFrankfurtApp app = (MesseFrankfurtApp) main.getApplication();
        // These checks fail early when monitoring could not start, rather than later on an empty
        // list.
        assertTrue(app.isFairToday());
        assertNotNull(app.getBeaconManager());
        return main;
    }

    /** The library's BeaconManager outlives the test's application: unbind it as a process end would. */
    @After
    public void stopMonitoring() {
        ((MesseFrankfurtApp) RuntimeEnvironment.getApplication()).disableMonitoring();
    }

    private static Region region(String beaconId) {
        // The region's unique id is the beacon id and all three identifiers are null; the
        // detected-beacon asserts show the app keys its beacons by this id.
        return new Region(beaconId, null, null, null);
    }

    @Test
    public void nearListPinUnpinUndoAndDetails() throws Exception {
        MainActivity main = launchWithBle();
        MesseFrankfurtApp app = (MesseFrankfurtApp) main.getApplication();
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        // the dashboard offers background scanning once
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Enabling is not checked at once: waitFor polls until it holds, bounded by 2000.
        AppRunner.waitFor(app::isBackgroundScanningEnabled, 2000);

        AppRunner.openTile(main, "near");
        NearTabsFragment tabs = (NearTabsFragment) AppRunner.shownFragment(main);
        // be-1 enters before be-3, so newest first puts be-3's card at child 0 and be-1's at child
        // 1.
        app.didEnterRegion(region("be-1"));
        app.didEnterRegion(region("be-3"));
        RecyclerView all = tabs.getView().findViewById(R.id.beaconList);
        // The list fills from posted work, so the test waits until both cards exist.
        AppRunner.waitFor(() -> all.getChildCount() == 2, 2000);
        // newest first; the counts name what they count
        List<String> shown = AppRunner.shownTexts(all);
        // Each count is followed by a singular noun for a count of one.
        assertTrue(shown.toString(), shown.contains("1 Video") && shown.contains("1 Download"));
        // The newer be-3 card's text comes before the older be-1 card's exhibitor.
        assertTrue(shown.indexOf("Trend area") < shown.indexOf("Tonewood Guitars"));

        // pin the older card, it shows in the pinned tab; a swipe unpins, undo puts it back
        all.getChildAt(1).findViewById(R.id.imagePinned).performClick();
        // Pins are stored per beacon id and the type "Beacon".
        assertTrue(app.getFavoriteManager().isPinned("be-1", "Beacon"));
        ViewPager pager = tabs.getView().findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        // Takes the pinned tab as the tabs' second child fragment, which relies on the fragment
        // manager's list order.
        NearPinnedFragment pinned = (NearPinnedFragment) tabs.getChildFragmentManager().getFragments().get(1);
        RecyclerView pinnedList = pinned.getView().findViewById(R.id.beaconList);
        AppRunner.waitFor(() -> pinnedList.getChildCount() == 1, 2000);
        // onItemDismiss is called directly in place of a swipe gesture, and it unpins at once.
        pinned.onItemDismiss(0);
        assertFalse(app.getFavoriteManager().isPinned("be-1", "Beacon"));
        View undo = pinned.getView().findViewById(R.id.deleteNotification);
        // The undo view appears only after posted work, so the test waits for it to become
        // visible.
        AppRunner.waitFor(() -> undo.getVisibility() == View.VISIBLE, 2000);
        undo.performClick();
        assertTrue(app.getFavoriteManager().isPinned("be-1", "Beacon"));
        // After undo, the pinned list again holds exactly the one restored item.
        assertEquals(1, pinnedList.getAdapter().getItemCount());

        // the card opens its details, whose exhibitor row leads to the exhibitor
        pager.setCurrentItem(0);
        AppRunner.waitFor(() -> all.getChildCount() == 2, 2000);
        // Child 1 is still the be-1 card, whose details name its exhibitor and a download.
        all.getChildAt(1).performClick();
        NearDetailsFragment details = (NearDetailsFragment) AppRunner.shownFragment(main);
        List<String> detail = AppRunner.shownTexts(details.getView());
        assertTrue(detail.toString(), detail.contains("Tonewood Guitars") && detail.contains("Catalogue 2025"));
        details.getView().findViewById(R.id.exhibitorLayout).performClick();
        Fragment exhibitor = (Fragment) AppRunner.shownFragment(main);
        assertTrue(exhibitor instanceof ExhibitorDetailsFragment);
        assertEquals("ex-1001", exhibitor.getArguments().getString("id"));

        // Exiting be-1's region removes it, leaving only be-3 in the detected list.
        app.didExitRegion(region("be-1"));
        assertEquals("be-3", app.getDetectedBeacons().get(0).getId());
        assertEquals(1, app.getDetectedBeacons().size());
    }

    @Test
    public void undoInTheRestartDialogKeepsBackgroundScanning() throws Exception {
        MainActivity main = launchWithBle();
        MesseFrankfurtApp app = (MesseFrankfurtApp) main.getApplication();
        // background scanning switched on in the settings; leaving the app starts the foreground scan
        AppRunner.selectDrawerItem(main, R.id.drawer_settings);
        ((Fragment) AppRunner.shownFragment(main)).getView().findViewById(R.id.near).performClick();
        ((SettingsNearFragment) AppRunner.shownFragment(main)).getView().findViewById(R.id.switchForeground).performClick();
        // the beacon library's scan service, which the foreground scan binds to, takes its messages
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconService.class),
                new Messenger(new Handler(Looper.getMainLooper())).getBinder());
        AppRunner.leaveAndReturn(main);
        // Leaving and returning is what starts the foreground scan, which the next assert
        // confirms.
        assertTrue(app.isForegroundActive());

        // the dashboard's offer: stop, then undo in the restart dialog keeps scanning on
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        // This time the offer is declined; with the foreground scan running, that brings up the
        // restart dialog checked below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRunner.shownFragment(main);
        AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.foreground_service_restart_required_text), shadowOf(restart).getMessage().toString());
        // The restart dialog's negative button keeps the earlier choice, so background scanning
        // stays enabled.
        restart.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRunner.shownFragment(main);
        assertTrue(app.isBackgroundScanningEnabled());
    }

    @Test
    public void settingsSwitchesRuleTheNotificationWhichOpensTheDetails() throws Exception {
        MainActivity main = launchWithBle();
        MesseFrankfurtApp app = (MesseFrankfurtApp) main.getApplication();
        AppRunner.selectDrawerItem(main, R.id.drawer_settings);
        ((Fragment) AppRunner.shownFragment(main)).getView().findViewById(R.id.near).performClick();
        View settings = ((SettingsNearFragment) AppRunner.shownFragment(main)).getView();
        CompoundButton notify = settings.findViewById(R.id.switchNotification);
        CompoundButton vibrate = settings.findViewById(R.id.switchVibration);
        CompoundButton background = settings.findViewById(R.id.switchForeground);
        // before any choice background scanning is off, and the switch says so
        assertTrue(notify.isChecked() && vibrate.isChecked());
        assertFalse(app.isBackgroundScanningEnabled());
        assertFalse(background.isChecked());
        background.performClick();
        assertTrue(app.isBackgroundScanningEnabled());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With notifications off, be-1 is still recorded as detected but posts nothing;
        // notifications are keyed by the beacon id's hashCode.
        notify.performClick();
        app.didEnterRegion(region("be-1"));
        assertNull(shadowOf(nm).getNotification("be-1".hashCode()));
        assertEquals("be-1", app.getDetectedBeacons().get(0).getId());

        notify.performClick();
        vibrate.performClick();
        app.didEnterRegion(region("be-2"));
        Notification notification = shadowOf(nm).getNotification("be-2".hashCode());
        // With notifications back on and vibration off, the notification itself carries no vibrate
        // pattern.
        assertNull(notification.vibrate);
        // on Android 8+ the channel decides: it vibrates as the switch says
        assertFalse(nm.getNotificationChannel(notification.getChannelId()).shouldVibrate());
        vibrate.performClick();
        app.didEnterRegion(region("be-3"));
        // be-3's notification is checked through its own channel id, not through be-2's.
        assertTrue(nm.getNotificationChannel(shadowOf(nm).getNotification("be-3".hashCode()).getChannelId()).shouldVibrate());
        // The content intent holds a stack of intents; the last one targets the topmost activity
        // and serves as the deep link.
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        Intent deepLink = intents[intents.length - 1];

        // the notification opens the beacon's details through MainActivity; its special show opens at its booth
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, deepLink).setup().get();
        NearDetailsFragment details = (NearDetailsFragment) AppRunner.shownFragment(opened);
        details.getView().findViewById(R.id.specialShowLayout).performClick();
        Fragment plan = (Fragment) AppRunner.shownFragment(opened);
        assertTrue(plan instanceof HallPlanFragment);
        // The hall plan receives the special show's booth id in its arguments.
        assertEquals("bo-104", plan.getArguments().getString("boothId"));
    }
}
