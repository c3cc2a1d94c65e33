/*
 * Drives the launched MainActivity under Robolectric through the dashboard tiles and drawer items
 * that show fixed fair pages: specials, services, the imprint and other HTML documents, the video
 * player and the layar screen. Each test starts from dashboard(), takes the fragment now shown
 * from AppRunner, and checks either the texts on screen or the intent the activity started next. A
 * link starts an activity only after AppRunner.installHandler has been called for a matching
 * intent, so several tests click once before and once after that call to cover both outcomes.
 */
package com.misalia.messefrankfurt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.model.Special;
import com.misalia.messefrankfurt.model.Video;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.fragment.AbstractBaseFragment;
import com.misalia.messefrankfurt.ui.fragment.DashboardFragment;
import com.misalia.messefrankfurt.ui.fragment.ExhibitorListFragment;
import com.misalia.messefrankfurt.ui.fragment.ImprintFragment;
import com.misalia.messefrankfurt.ui.fragment.LayarFragment;
import com.misalia.messefrankfurt.ui.fragment.ServicesFragment;
import com.misalia.messefrankfurt.ui.fragment.SettingsAppTrackingFragment;
import com.misalia.messefrankfurt.ui.fragment.SpecialsFragment;
import com.misalia.messefrankfurt.ui.fragment.VideoFragment;
import com.misalia.messefrankfurt.ui.fragment.WebViewFragment;
import com.misalia.messefrankfurt.utils.GsonUtils;
import com.misalia.messefrankfurt.widget.CustomBottomSheetDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FairPagesTest {

    /**
     * Launches a fresh MainActivity and switches it to the dashboard drawer item, the common
     * starting point of every test here.
     */
    private static MainActivity dashboard() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        return main;
    }

    /**
     * Measuring with 0, which as a measure spec is the unspecified mode, and then laying out in a
     * 1000 by 5000 frame is needed because a RecyclerView binds no view holders before layout;
     * without it findViewHolderForAdapterPosition would return null and no row texts would be
     * shown.
     */
    private static RecyclerView laidOut(View root, int id) {
        RecyclerView list = root.findViewById(id);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        return list;
    }

    @Test
    public void specials() throws Exception {
        MainActivity main = dashboard();
        AppRunner.openTile(main, "specials");
        SpecialsFragment specials = (SpecialsFragment) AppRunner.shownFragment(main);
        assertEquals("Specials", specials.getTitle(main));
        RecyclerView list = laidOut(specials.getView(), R.id.servicesList);
        assertEquals("[Innovation award, Live stage partner, Lighting trail]", AppRunner.shownTexts(list).toString());
        // a special with a link opens it
        String link = main.getFairApp().getDataModelManager().getSpecials().get("sp-1").getLink();
        // The click below reaches the started-activity record only because a handler for this
        // exact view intent is registered first.
        AppRunner.installHandler(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // Row 0 is the first special in the listed order, and the link read above belongs to sp-1,
        // so the test relies on sp-1 being shown first.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(link, shadowOf(main).getNextStartedActivity().getDataString());
        // one without lists the exhibitors of that special
        specials.onListContentClick(new Special("sp-1", "Innovation award", null, null, "musikmesse"));
        ExhibitorListFragment exhibitors = (ExhibitorListFragment) AppRunner.shownFragment(main);
        String shown = AppRunner.shownTexts(exhibitors.getView()).toString();
        assertTrue(shown, shown.contains("Innovation award") && shown.contains("Tonewood Guitars GmbH")
                && shown.contains("Studio Sound Systems") && !shown.contains("Thunder Drums Inc."));
    }

    @Test
    public void services() throws Exception {
        MainActivity main = dashboard();
        AppRunner.selectDrawerItem(main, R.id.drawer_services);
        ServicesFragment services = (ServicesFragment) AppRunner.shownFragment(main);
        RecyclerView list = laidOut(services.getView(), R.id.servicesList);
        assertEquals("[Tickets, Arrival, Hotels]", AppRunner.shownTexts(list).toString());
        // no browser: an error names the service
        String url = main.getFairConfiguration().getServices().get(0).getUrl();
        // No handler is registered yet, so the view intent cannot be resolved and the toast
        // reports the service title together with its URL, for example "Error while Tickets
        // (<url>)."
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("Error while Tickets (" + url + ").", ShadowToast.getTextOfLatestToast());
        // Same row, now with a handler: the second click must start the activity instead of
        // showing a toast.
        AppRunner.installHandler(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(url, shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void documents() throws Exception {
        MainActivity main = dashboard();
        AppRunner.selectDrawerItem(main, R.id.drawer_imprint);
        ImprintFragment imprint = (ImprintFragment) AppRunner.shownFragment(main);
        WebView web = imprint.getView().findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(web);
        // The imprint reaches the web view through loadDataWithBaseURL, and that HTML must carry
        // the link colour rule.
        assertTrue(shadow.getLastLoadDataWithBaseURL().data.contains("a { color: #e2001a; }"));
        AppRunner.installHandler(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:info@example.com")));
        AppRunner.installHandler(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+490000000000")));
        AppRunner.installHandler(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com/")));
        // Each pair is a link and the intent action it must start: mailto maps to SENDTO, tel to
        // DIAL and https to VIEW; the three handlers registered above make each one resolvable.
        String[][] links = {{"mailto:info@example.com", Intent.ACTION_SENDTO}, {"tel:+490000000000", Intent.ACTION_DIAL},
            {"https://www.example.com/", Intent.ACTION_VIEW}};
        for (String[] link : links) {
            // A true return means the web view does not load the link itself; instead an activity
            // is started, which is read back on the next line.
            assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, link[0]));
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            assertEquals(link[0], started.getDataString());
        }
        // This custom scheme starts no activity; the client switches the screen to the tracking
        // settings fragment instead.
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, "tracking:settings");
        assertTrue(AppRunner.shownFragment(main) instanceof SettingsAppTrackingFragment);

        AppRunner.selectDrawerItem(main, R.id.drawer_terms_of_use);
        WebViewFragment terms = (WebViewFragment) AppRunner.shownFragment(main);
        assertEquals("Terms of use", terms.getTitle(main));
        // Terms of use is shown as a main-type fragment, and its HTML carries the same colour as
        // the imprint.
        assertEquals(AbstractBaseFragment.TYPE_MAIN, terms.getFragmentType());
        String html = shadowOf((WebView) terms.getView().findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h1>Terms of use</h1>") && html.contains("#e2001a"));
        AppRunner.selectDrawerItem(main, R.id.drawer_privacy);
        assertEquals("Privacy policy", ((WebViewFragment) AppRunner.shownFragment(main)).getTitle(main));
    }

    @Test
    public void video() throws Exception {
        MainActivity main = dashboard();
        Video video = main.getFairApp().getDatabaseManager().getExhibitor("ex-1001").getVideos().get(0);
        // Opening a video from an exhibitor list first shows a bottom sheet tagged "Video", not
        // the player.
        main.onListContentClick("ex-1001", "Exhibitor", video);
        // The return value is unused; the call comes before the sheet is looked up by its tag.
        AppRunner.shownFragment(main);
        CustomBottomSheetDialogFragment sheet = (CustomBottomSheetDialogFragment) main.getSupportFragmentManager().findFragmentByTag("Video");
        // The load-now button replaces the sheet with the player, which plays the URL in the
        // VideoView and hides the web view.
        sheet.getView().findViewById(R.id.loadNow).performClick();
        VideoFragment player = (VideoFragment) AppRunner.shownFragment(main);
        VideoView videoView = player.getView().findViewById(R.id.videoView);
        assertEquals(video.getUrl(), shadowOf(videoView).getVideoURIString());
        assertEquals(View.VISIBLE, videoView.getVisibility());
        assertEquals(View.GONE, player.getView().findViewById(R.id.webView).getVisibility());

        // HTML content: shown as written, '%' and '#' included; the web view resumes with the app
        Video tour = GsonUtils.getInstance().fromJson("{\"title\":\"Tour\",\"value\":\"<iframe style='width:100%' src='https://www.example.com/embed/1#t=5'></iframe>\"}", Video.class);
        main.showVideo(tour);
        VideoFragment html = (VideoFragment) AppRunner.shownFragment(main);
        WebView web = html.getView().findViewById(R.id.webView);
        // The HTML must sit unchanged inside a body with zero margin and padding; the percent sign
        // and the fragment marker in the iframe must survive the load.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<body style='margin:0 auto;padding:0 auto;'>"
                + tour.getValue() + "</body>"));
        // On the HTML branch the VideoView is never given a URI.
        assertNull(shadowOf((VideoView) html.getView().findViewById(R.id.videoView)).getVideoURIString());
        // Sending the activity to the background and back must pause and then resume the web view.
        AppRunner.leaveAndReturn(main);
        assertTrue(shadowOf(web).wasOnPauseCalled() && shadowOf(web).wasOnResumeCalled());

        // offline, the screen left at once: the late no-network notice is dropped
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        main.showVideo(tour);
        // Back is pressed before any delayed work has run.
        main.onBackPressed();
        // No assertion follows: the test fails only if running one second of posted work after the
        // screen is gone throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void layar() throws Exception {
        MainActivity main = dashboard();
        AppRunner.openTile(main, "layar");
        LayarFragment layar = (LayarFragment) AppRunner.shownFragment(main);
        // Without a handler for the layar URL the tile opens this fragment, whose first text is a
        // camera hint.
        assertEquals("Point your camera at a poster", AppRunner.shownTexts(layar.getView()).get(0));
        layar.getView().findViewById(R.id.playStoreButton).performClick();
        // The store button starts a market URI for the package named in it.
        assertEquals("market://details?id=com.layar", shadowOf(main).getNextStartedActivity().getDataString());
        main.onBackPressed();
        AppRunner.shownFragment(main);
        // with the app installed the tile opens it
        String layarUrl = AppRunner.dashboardItem(main, "layar").getLayarUrl();
        AppRunner.installHandler(new Intent(Intent.ACTION_VIEW, Uri.parse(layarUrl)));
        AppRunner.openTile(main, "layar");
        assertEquals(layarUrl, shadowOf(main).getNextStartedActivity().getDataString());
        // With the handler in place, the tile starts the activity directly and the dashboard stays
        // shown.
        assertTrue(AppRunner.shownFragment(main) instanceof DashboardFragment);
    }
}
