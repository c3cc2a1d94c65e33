/*
 * Checks how the consent service gates crash collection, ad banners and page tracking. The first
 * test does this through a full app start against a server whose configuration turns consent on.
 * The second builds the consent helper directly on the application. The consent server is
 * unreachable in these runs, so the expected state comes from stored consents and from result
 * intents shaped like the consent screen's answer. The first test replaces the shared stub server
 * with its own on the same port, and the cleanup stops it.
 */
package com.misalia.messefrankfurt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.misalia.fairserver.FairServer;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.TrackingManager;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.fragment.DashboardFragment;
import com.misalia.messefrankfurt.utils.UserCentricsUtils;
import com.usercentrics.sdk.UCServiceConsentStatus;
import com.usercentrics.sdk.UsercentricsActivity;
import com.webtrekk.webtrekksdk.TrackingParameter;
import com.webtrekk.webtrekksdk.Webtrekk;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.stream.Stream;

/** Consent (Usercentrics, offline here) gating tracking, ads and crash collection for a fair that uses it. */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    /**
     * Service ids that the consent helper looks up in stored and returned consents; each one gates
     * a single service: ads, tracking or crash collection.
     */
    private static final String ADFORM = "H1dDqVjOjWX";
    private static final String WEBTREKK = "rJOZc4jOiWQ";
    private static final String CRASHLYTICS = "8K4QDDTlf";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Server started by the first test in place of the shared one. It stays null in the other
     * test, so the cleanup skips it.
     */
    private FairServer own;

    @After
    public void stopOwnServer() {
        if (own != null) {
            own.stop();
        }
    }

    @Test
    public void aFairWithConsentStartsOfflineWithoutCrashCollectionAdsOrTheConsentScreen() throws Exception {
        // a copy of the sample fair whose configuration turns the consent service on
        Path src = new File("stubs/fair-server/data").toPath();
        // The sample fair tree is copied into a temporary folder, so the edited configuration
        // never touches the checked-in data. Files.walk yields the root and each directory before
        // its contents, and copying a directory creates it empty, so each target folder exists
        // before its files arrive.
        Path data = tmp.getRoot().toPath().resolve("data");
        try (Stream<Path> files = Files.walk(src)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, data.resolve(src.relativize(p).toString()));
            }
        }
        Path config = data.resolve("config.json");
        // A plain text replace flips the flag; if the file's spacing differed, the flag would stay
        // off and the first assertion would fail.
        Files.write(config, new String(Files.readAllBytes(config), "UTF-8")
                .replace("\"usercentrics\": false", "\"usercentrics\": true").getBytes("UTF-8"));
        // The shared server is stopped so the test's own server can bind the same port the app
        // uses.
        AppRunner.stopServer();
        own = FairServer.start(AppRunner.PORT, data);
        // Collection is switched on first, so the false asserted later shows that the app turned
        // it off.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // the splash's consent start fails offline: the app goes on, crash collection off
        MainActivity main = AppRunner.launch(MainActivity.class);
        assertTrue(main.getFairConfiguration().isUsercentricsEnabled());
        assertFalse(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());

        // no ad consent: the dashboard's banners are neither set up nor loaded
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        View ads = ((DashboardFragment) AppRunner.shownFragment(main)).getView().findViewById(R.id.adContainer);
        assertEquals(View.GONE, ads.findViewById(R.id.portraitContainer).getVisibility());
        assertEquals(View.GONE, ads.findViewById(R.id.landscapeContainer).getVisibility());
        // No AdUpdate log entries means the banners were never asked to load.
        assertTrue(ShadowLog.getLogsForTag("AdUpdate").isEmpty());

        // the drawer's tracking settings: the consent screen can't start offline, a notice says so
        AppRunner.selectDrawerItem(main, R.id.drawer_tracking);
        // Offline, the tracking item starts no activity and leaves the dashboard shown; the
        // notification area then holds only the no-network text.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(AppRunner.shownFragment(main) instanceof DashboardFragment);
        assertEquals(Collections.singletonList(main.getString(R.string.no_network)),
                AppRunner.shownTexts(main.findViewById(R.id.deleteNotification)));
    }

    @Test
    public void storedConsentsAndTheConsentScreensResultGateServices() {
        MesseFrankfurtApp app = (MesseFrankfurtApp) RuntimeEnvironment.getApplication();
        // A two-field configuration is enough to enable consent for the helper; all three services
        // are stored as consented beforehand.
        FairConfiguration fair = new Gson().fromJson("{\"api_fair_id\":\"musikmesse\",\"usercentrics\":true}", FairConfiguration.class);
        app.getSettingsManager().setUsercentricsConsents(new HashSet<>(Arrays.asList(ADFORM, WEBTREKK, CRASHLYTICS)));
        UserCentricsUtils consent = new UserCentricsUtils(app, fair);
        boolean[] continued = {false};
        // The callback runs even though initialization fails, so startup goes on without the
        // consent server.
        consent.initialize(() -> continued[0] = true);
        // the consent server is out of reach: the app goes on, no first layer; only ads count stored consents
        assertTrue(continued[0]);
        assertFalse(consent.isInitialized());
        assertFalse(consent.isFirstLayer());
        // While the helper is uninitialized, only ads follow the stored consents; tracking and
        // crash collection stay off although they are stored.
        assertTrue(consent.isAdformEnabled());
        assertFalse(consent.isWebtrekkEnabled());
        assertFalse(consent.isCrashlyticsEnabled());
        TrackingManager tracking = new TrackingManager(app, fair);
        TrackingParameter before = Webtrekk.getInstance().getLastTracked();
        tracking.trackPage("news");
        // With tracking not consented, trackPage sends nothing, so Webtrekk's last tracked
        // parameters are still the very same object.
        assertSame(before, Webtrekk.getInstance().getLastTracked());

        // the consent screen's answer: cancelled, another request or an empty list keep the consents
        Intent declined = result(new UCServiceConsentStatus(ADFORM, false), new UCServiceConsentStatus(WEBTREKK, true));
        // declined denies ads and grants tracking. A cancelled result, a foreign request code and
        // an OK result with an empty list each leave ads enabled.
        consent.onActivityResult(UsercentricsActivity.REQUEST_CODE, Activity.RESULT_CANCELED, declined);
        consent.onActivityResult(1, Activity.RESULT_OK, declined);
        consent.onActivityResult(UsercentricsActivity.REQUEST_CODE, Activity.RESULT_OK, result());
        assertTrue(consent.isAdformEnabled());
        // a given list replaces the whole set and is stored
        consent.onActivityResult(UsercentricsActivity.REQUEST_CODE, Activity.RESULT_OK, declined);
        assertFalse(consent.isAdformEnabled());
        assertEquals(Collections.singleton(WEBTREKK), app.getSettingsManager().getUsercentricsConsents());
        assertFalse(new UserCentricsUtils(app, fair).isAdformEnabled());
    }

    /**
     * Packs the statuses as an ArrayList extra under the consent screen's result key; called with
     * no arguments, it gives an empty list rather than no extra.
     */
    private static Intent result(UCServiceConsentStatus... consents) {
        return new Intent().putExtra(UsercentricsActivity.EXTRA_RESULT, new ArrayList<>(Arrays.asList(consents)));
    }
}
