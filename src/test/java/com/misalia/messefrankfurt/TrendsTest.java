/*
 * Robolectric tests of the trends area: the main activity opens the trends tile, and each test
 * walks from the trends list to a category, its document and its image gallery. Two helpers poll
 * with timeouts for the list adapter and for the first gallery image to appear. The first test
 * runs against the local fair server and covers the slideshow, sharing and the hall-plan card. The
 * second stops the server and clears the loader's HTTP cache so that bundled trends show, then
 * recreates the activity from saved state.
 */
package com.misalia.messefrankfurt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.RemoteTrendLoader;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.fragment.HallPlanFragment;
import com.misalia.messefrankfurt.ui.fragment.TrendsCategoryFragment;
import com.misalia.messefrankfurt.ui.fragment.TrendsFragment;
import com.misalia.messefrankfurt.ui.fragment.TrendsGalleryFragment;
import com.misalia.messefrankfurt.utils.FileUtils;
import com.misalia.messefrankfurt.widget.SlideShowDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
public class TrendsTest {

    /** Opens the trends tile and waits until the trends (server or bundled) are listed. */
    private static TrendsFragment openTrends(MainActivity main) throws Exception {
        AppRunner.openTile(main, "trends");
        TrendsFragment trends = (TrendsFragment) AppRunner.shownFragment(main);
        RecyclerView list = trends.getView().findViewById(R.id.trendList);
        // Polls for up to 10000 ms until the trend list has an adapter.
        AppRunner.waitFor(() -> list.getAdapter() != null, 10000);
        return trends;
    }

    /** The gallery grid laid out on a phone screen, once its first image has loaded. */
    private static RecyclerView galleryImages(TrendsGalleryFragment gallery) throws Exception {
        RecyclerView images = gallery.getView().findViewById(R.id.imageList);
        // Measured exactly at 1080×1920 and laid out so that the grid creates its child views; it
        // then waits up to 5000 ms for the first child's drawable.
        images.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        images.layout(0, 0, 1080, 1920);
        AppRunner.waitFor(() -> images.getChildCount() > 0 && ((ImageView) images.getChildAt(0)).getDrawable() != null, 5000);
        return images;
    }

    @Test
    public void trendsFromServerThroughCategoryDocumentGallerySlideshowShareAndHallPlan() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        TrendsFragment trends = openTrends(main);
        View root = trends.getView();
        // the images were preloaded, then the progress bar went away
        assertEquals(View.GONE, root.findViewById(R.id.progressBarLayout).getVisibility());
        // shownTexts yields the visible texts in order: header title and subtitle, the hall-plan
        // card label, then the two categories.
        assertEquals("[Trends 2025, What moves the music world, Show in hall plan, Sustainable instruments, Home studio]",
                AppRunner.shownTexts(root).toString());

        AppRunner.clickRow(root.findViewById(R.id.trendList), "Sustainable instruments");
        TrendsCategoryFragment category = (TrendsCategoryFragment) AppRunner.shownFragment(main);
        assertEquals("Sustainable instruments", category.getTitle(main));
        assertEquals("[Instruments from certified and recycled materials., Local woods, Wood guide (PDF), Links, Tonewood report]",
                AppRunner.shownTexts(category.getView()).toString());
        RecyclerView subs = category.getView().findViewById(R.id.categoryList);
        AppRunner.clickRow(subs, "Wood guide (PDF)");
        DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        // The PDF row queues a request with DownloadManager, and the first queued request must
        // point at the server's file.
        assertEquals("http://localhost:8765/files/trends/trends_wood.pdf", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());

        AppRunner.clickRow(subs, "Local woods");
        TrendsGalleryFragment gallery = (TrendsGalleryFragment) AppRunner.shownFragment(main);
        RecyclerView images = galleryImages(gallery);
        // The two images of this category give two grid children.
        assertEquals(2, images.getChildCount());
        images.getChildAt(1).performClick();
        // The return value is discarded; the call comes before the slideshow dialog is looked up
        // by its tag.
        AppRunner.shownFragment(main);
        SlideShowDialogFragment slides = (SlideShowDialogFragment) main.getSupportFragmentManager().findFragmentByTag("slideShow");
        // The slideshow opens at the tapped second image and shows a position counter and a
        // caption.
        assertEquals("[2 of 2, Oak and maple]", AppRunner.shownTexts(slides.getView()).toString());
        // back to the first image; leaving the app and coming back keeps it
        ((ViewPager) slides.getView().findViewById(R.id.imageSlider)).setCurrentItem(0);
        assertEquals("[1 of 2, Certified woods]", AppRunner.shownTexts(slides.getView()).toString());
        // leaveAndReturn must keep the pager's current item, which the same counter text confirms.
        AppRunner.leaveAndReturn(main);
        assertEquals("[1 of 2, Certified woods]", AppRunner.shownTexts(slides.getView()).toString());
        slides.getView().findViewById(R.id.backButton).performClick();

        // share a picture of the grid
        AppRunner.installHandler(new Intent(Intent.ACTION_SEND).setType("image/*"));
        // The share option is invoked directly with a fake menu item; the started intent wraps the
        // actual send in EXTRA_INTENT.
        gallery.onOptionsItemSelected(new RoboMenuItem(R.id.options_share_trends));
        Intent shared = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", shared.getType());
        assertTrue(shared.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(".jpeg"));

        // the header card opens the hall plan at the trends' hall and booth
        main.onBackPressed();
        // Two back presses leave the gallery and the category and return to the trends list.
        main.onBackPressed();
        trends = (TrendsFragment) AppRunner.shownFragment(main);
        trends.getView().findViewById(R.id.cardLayout).performClick();
        HallPlanFragment plan = (HallPlanFragment) AppRunner.shownFragment(main);
        // The hall plan opens on hall id 2, taken from the trends header.
        assertEquals("2", plan.getHallId());

        // offline again later: the trends come from the loader's cache
        AppRunner.stopServer();
        main.onBackPressed();
        AppRunner.shownFragment(main);
        main.onBackPressed();
        // With the server stopped, the title is still the one from the server run, not the bundled
        // one.
        assertEquals("Trends 2025", ((TextView) openTrends(main).getView().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void bundledTrendsWhenTheServerFailsAndScreensSurviveRecreation() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        MesseFrankfurtApp app = (MesseFrankfurtApp) main.getApplication();
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        // a first visit with the server down: no cached trends either
        AppRunner.stopServer();
        ((OkHttpClient) RemoteTrendLoader.getInstance(main).getOkHttpClient()).cache().evictAll();
        TrendsFragment trends = openTrends(main);
        View root = trends.getView();
        assertEquals("[Trends, The trends of this year's fair, Materials, Colours]", AppRunner.shownTexts(root).toString());
        // hall 11.0 is no active hall: no plan to show
        root.findViewById(R.id.cardLayout).performClick();
        // The card click leaves the trends fragment shown.
        assertTrue(AppRunner.shownFragment(main) instanceof TrendsFragment);

        // a category with links only
        AppRunner.clickRow(root.findViewById(R.id.trendList), "Colours");
        assertEquals("[The colours of the season., Links, Colour guide]",
                AppRunner.shownTexts(((TrendsCategoryFragment) AppRunner.shownFragment(main)).getView()).toString());
        main.onBackPressed();
        trends = (TrendsFragment) AppRunner.shownFragment(main);
        AppRunner.clickRow(trends.getView().findViewById(R.id.trendList), "Materials");
        RecyclerView subs = ((TrendsCategoryFragment) AppRunner.shownFragment(main)).getView().findViewById(R.id.categoryList);

        // the bundled document is copied out and handed to a viewer
        Uri doc = FileUtils.getFileProviderUri(main, app.createTrendsFile("trend_wood.html"));
        AppRunner.installHandler(new Intent(Intent.ACTION_VIEW).setDataAndType(doc, "text/html"));
        AppRunner.clickRow(subs, "Wood");
        assertEquals(doc, shadowOf(main).getNextStartedActivity().getData());
        // The copied document is not empty.
        assertTrue(app.createTrendsFile("trend_wood.html").length() > 0);

        AppRunner.clickRow(subs, "Metal");
        assertEquals(2, galleryImages((TrendsGalleryFragment) AppRunner.shownFragment(main)).getChildCount());

        // the system re-creates the app's screen from its saved state (the user finished onboarding)
        for (String done : new String[]{"onboarding_new_features", "onboarding_importain_data", "onboarding_questions", "myacount_loggedin"}) {
            app.getSettingsManager().storeBooleanValue(done, true);
        }
        Bundle state = new Bundle();
        // Instrumentation saves the activity's state into the bundle, and setup(state) hands it to
        // a new activity built from the same intent.
        new Instrumentation().callActivityOnSaveInstanceState(main, state);
        MainActivity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(state).get();
        TrendsGalleryFragment gallery = (TrendsGalleryFragment) AppRunner.shownFragment(again);
        assertEquals("Metal", gallery.getTitle(again));
        // The gallery comes back as the shown fragment, with its title and both images.
        assertEquals(2, galleryImages(gallery).getChildCount());
        // Back from the recreated gallery lands on the category that was restored with it.
        again.onBackPressed();
        TrendsCategoryFragment category = (TrendsCategoryFragment) AppRunner.shownFragment(again);
        assertEquals("[Materials that shape this season., Wood, Metal, Links, Trend forum]",
                AppRunner.shownTexts(category.getView()).toString());
    }
}
