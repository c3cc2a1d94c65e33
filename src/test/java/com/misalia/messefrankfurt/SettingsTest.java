/*
 * Two Robolectric tests drive the main activity. One walks the settings screen's buttons and
 * checks each started intent, then the about screen's texts and cache clearing. The other sends
 * each kind of tracking call and reads what the Webtrekk instance last received; then it turns
 * tracking off with the switch and checks that nothing more is sent.
 */
package com.misalia.messefrankfurt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.misalia.messefrankfurt.manager.TrackingManager;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.fragment.SettingsAboutFragment;
import com.misalia.messefrankfurt.ui.fragment.SettingsAppTrackingFragment;
import com.misalia.messefrankfurt.ui.fragment.SettingsFragment;
import com.webtrekk.webtrekksdk.TrackingParameter;
import com.webtrekk.webtrekksdk.Webtrekk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Settings (about, licences, rate, recommend, clear cache), the tracking switch and what tracking sends. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsAboutLicencesRateAndRecommend() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        // the sample fair has no consent service: crash collection follows it as allowed
        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
        AppRunner.selectDrawerItem(main, R.id.drawer_settings);
        SettingsFragment settings = (SettingsFragment) AppRunner.shownFragment(main);
        // opening the screen tracked its page
        assertEquals("app.en.musikmesse.settings", Webtrekk.getInstance().getCustomPageName());

        settings.getView().findViewById(R.id.license).performClick();
        // getNextStartedActivity takes the intent that the click started off the queue, so each
        // later check sees only the next one.
        Intent licences = shadowOf(main).getNextStartedActivity();
        // The licences intent is started as a real activity so that its title can be read.
        OssLicensesMenuActivity shown = Robolectric.buildActivity(OssLicensesMenuActivity.class, licences).setup().get();
        assertEquals("Licences", shown.getTitle().toString());

        settings.getView().findViewById(R.id.rate).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The rate button opens a view intent on the market scheme for this package.
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());

        // no app takes the share: nothing starts; with one, the text and the store link go out
        View recommend = settings.getView().findViewById(R.id.recommend);
        recommend.performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
        AppRunner.installHandler(share);
        // After installHandler the same click does start an activity, and its EXTRA_TEXT holds the
        // recommend text and this package's store address.
        recommend.performClick();
        assertEquals("Have a look at this trade fair app! http://play.google.com/store/apps/details?id="
                + main.getPackageName(), shadowOf(main).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        settings.getView().findViewById(R.id.about_app).performClick();
        SettingsAboutFragment about = (SettingsAboutFragment) AppRunner.shownFragment(main);
        assertEquals("4.10.2.1837", ((TextView) about.getView().findViewById(R.id.buildVersionText)).getText().toString());
        // The expected period comes from the loaded exhibition, not from a fixed string.
        String period = main.getFairApp().getDataModelManager().getExhibition().getDatePeriod();
        assertEquals(period, ((TextView) about.getView().findViewById(R.id.time)).getText().toString());
        // The file is created in a subfolder of the cache directory, so the clear-cache click must
        // delete nested files.
        File cached = new File(main.getCacheDir(), "img/logo.png");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        about.getView().findViewById(R.id.clear_cache).performClick();
        assertFalse(cached.exists());
        // The click also shows a dialog, which is checked as the latest one.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void trackingSwitchGatesWhatReachesWebtrekk() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        Webtrekk webtrekk = Webtrekk.getInstance();
        TrackingManager tracking = main.getFairApp().getTrackingManager();

        // The link is sent lowercased under ck16, with clickout_external as ct.
        main.trackExternalLink("HTTPS://Example.com/Page");
        TrackingParameter sent = webtrekk.getLastTracked();
        assertEquals("clickout_external", sent.get("ct"));
        assertEquals("https://example.com/page", sent.get("ck16"));
        // The tel: scheme is stripped before the number is sent under ck17.
        main.trackContacting("tel:+49 69 123");
        assertEquals("+49 69 123", webtrekk.getLastTracked().get("ck17"));
        main.trackAction("watchlist", "ECOM_8", "Add Exhibitor");
        assertEquals("Add Exhibitor", webtrekk.getLastTracked().get("cb8"));
        // Null third and fourth arguments leave cb15 unset, while cb16 carries the app's fixed
        // value.
        main.trackProduct("ex-1001", "Acme", null, null, "view", "b-1");
        sent = webtrekk.getLastTracked();
        assertEquals("ex-1001", sent.get("ba"));
        assertEquals("APP_MUSIKMESSE", sent.get("cb16"));
        assertNull(sent.get("cb15"));
        assertEquals("view", sent.get("st"));
        // The page parts are joined with dots after a fixed prefix into the custom page name; the
        // first part also goes out as cg4, cg5 falls back to not-categorized, and cs2 reports the
        // logged-out state.
        main.trackPage("news", "press", "Item");
        sent = webtrekk.getLastTracked();
        assertEquals("app.en.musikmesse.news.press.Item", webtrekk.getCustomPageName());
        assertEquals("news", sent.get("cg4"));
        assertEquals("not-categorized", sent.get("cg5"));
        assertEquals("logged_out", sent.get("cs2"));

        // the drawer's tracking entry opens the switch (no consent service in this fair); off stops all tracking
        AppRunner.selectDrawerItem(main, R.id.drawer_tracking);
        SettingsAppTrackingFragment screen = (SettingsAppTrackingFragment) AppRunner.shownFragment(main);
        SwitchCompat trackingSwitch = screen.getView().findViewById(R.id.switchTracking);
        assertTrue(trackingSwitch.isChecked());
        // Switching off stores tracking_disabled as true and disables the tracking manager.
        trackingSwitch.performClick();
        assertTrue(main.getFairApp().getSettingsManager().getBooleanValue("tracking_disabled"));
        assertFalse(tracking.isEnabled());
        // The last tracked parameters are kept by reference, so assertSame shows that neither of
        // the following calls reached Webtrekk.
        TrackingParameter before = webtrekk.getLastTracked();
        main.trackExternalLink("https://example.com");
        main.trackPage("news");
        assertSame(before, webtrekk.getLastTracked());
        // A second click switches tracking back on.
        trackingSwitch.performClick();
        assertTrue(tracking.isEnabled());
    }
}
