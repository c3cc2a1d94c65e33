/*
 * Robolectric UI tests for the exhibitor list, covering sorting, offline and online search,
 * filters, the top box, the details pages and their actions, plus the filter rules checked
 * directly on the loaded fair data. The helpers rows and listed turn the list's adapter into
 * "title|section|type" strings, so assertions compare plain string lists. The helpers row, tap,
 * scroll and find reach views the way a finger would, scrolling until a view exists. Most tests
 * enter through openExhibitors and poll with AppRunner.waitFor, because data arrives
 * asynchronously from the local fair server. topBoxTapsAndOnlineSearchPages serves an edited copy
 * of the sample data from its own server on the same port and stops it in a finally block.
 */
package com.misalia.messefrankfurt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.ExhibitorFilter;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.ListContentStickyViewAdapter;
import com.misalia.messefrankfurt.ui.fragment.ExhibitorListFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.misalia.fairserver.FairServer;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.model.Appointment;
import com.misalia.messefrankfurt.model.Exhibitor;
import com.misalia.messefrankfurt.model.FilterItem;
import com.misalia.messefrankfurt.ui.fragment.ContactPersonDetailsFragment;
import com.misalia.messefrankfurt.ui.fragment.EventDetailsFragment;
import com.misalia.messefrankfurt.ui.fragment.ExhibitorDetailsFragment;
import com.misalia.messefrankfurt.ui.fragment.NoteDetailsFragment;
import com.webtrekk.webtrekksdk.Webtrekk;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExhibitorsTest {

    /** "title|section|type" of every row the list adapter holds. */
    static List<String> rows(ExhibitorListFragment list) {
        // getView() is only non-null once the fragment's view exists, so callers reach this after
        // the fragment is shown.
        RecyclerView view = list.getView().findViewById(R.id.exhibitorsList);
        // The adapter is null until data is bound. The loop condition then returns an empty list,
        // so a waitFor on the size simply keeps polling.
        ListContentStickyViewAdapter<?> adapter = (ListContentStickyViewAdapter<?>) view.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            IListContent item = adapter.getItem(i);
            // a loading row that has asked for its page wraps itself, so it has no title to read
            String title = "Loading".equals(item.getContentType()) ? null : item.getDisplayTitle();
            // The section is empty for rows without one, which gives "||", as in "Studio Sound
            // Systems||TopExhibitor". A loading row's null title prints as "null", so it reads
            // "null||Loading".
            rows.add(title + "|" + adapter.getSectionName(i) + "|" + item.getContentType());
        }
        return rows;
    }

    static MainActivity openExhibitors() throws Exception {
        // Goes through the dashboard and clicks grid position 0, which these tests take as the
        // exhibitor tile. No waiting is done here, so the holder must already be laid out after
        // the drawer switch.
        MainActivity main = AppRunner.launch(MainActivity.class);
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        RecyclerView tiles = main.findViewById(R.id.dashboard_view);
        tiles.findViewHolderForAdapterPosition(0).itemView.performClick();
        return main;
    }

    /** Rows below the top box. */
    static List<String> listed(ExhibitorListFragment list) {
        List<String> rows = rows(list);
        // Keeps only the list body: top-box rows are told apart by their content type suffix,
        // whatever their title.
        rows.removeIf(r -> r.endsWith("|TopExhibitor") || r.endsWith("|TopProduct"));
        return rows;
    }

    @Test
    public void listSortsSearchesOfflineAndOnlineWithTopBox() throws Exception {
        MainActivity main = openExhibitors();
        ExhibitorListFragment list = (ExhibitorListFragment) AppRunner.shownFragment(main);
        // A-Z with letter sections; the parallel fair's exhibitor stays out; the top box heads the list
        AppRunner.waitFor(() -> rows(list).size() == 6, 20000);
        assertEquals(Arrays.asList("KeyStage Instruments Ltd|K|Exhibitor", "Studio Sound Systems|S|Exhibitor",
                "Thunder Drums Inc.|T|Exhibitor", "Tonewood Guitars GmbH|T|Exhibitor", "\u00dcber Music Services|U|Exhibitor"),
                listed(list));
        // The top box may show either booked exhibitor or the booked product, so the first row is
        // matched against all three forms.
        assertTrue(rows(list).get(0), rows(list).get(0).matches("(Tonewood Guitars GmbH|Studio Sound Systems)\\|\\|TopExhibitor"
                + "|KeyStage 88\\|\\|TopProduct"));

        // sort by hall: an exhibitor in two halls shows in both sections
        list.getView().findViewById(R.id.sort_border).performClick();
        // The sort choice is a dialog; tap searches its decor view for the option text.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Location");
        // Seven rows come from five exhibitors, because a location beyond the first appears as a
        // row of type ADD in that hall's section. This gives two rows each for the exhibitors in
        // both halls.
        AppRunner.waitFor(() -> listed(list).size() == 7, 10000);
        // sections in the fair's hall order, rows by booth within a hall
        assertEquals(Arrays.asList("Tonewood Guitars GmbH|1|Exhibitor", "\u00dcber Music Services|1|ADD", "Studio Sound Systems|1|ADD",
                "KeyStage Instruments Ltd|1|Exhibitor", "Thunder Drums Inc.|2|Exhibitor", "Studio Sound Systems|2|Exhibitor",
                "\u00dcber Music Services|2|Exhibitor"), listed(list));

        // offline search as you type
        list.getSearchView().setQuery("drum", false);
        AppRunner.waitFor(() -> listed(list).size() == 1, 10000);
        assertEquals("Thunder Drums Inc.|2|Exhibitor", listed(list).get(0));

        // IME search: the server's hits open an online result list with the top exhibitor on top
        TextView field = list.getSearchView().findViewById(R.id.search_src_text);
        field.setText("sound");
        // Only the IME search action asks the server. Its result is a new list fragment,
        // recognised below by identity against the old one.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // waitFor keeps polling until the supplier returns non-null, so the lambda yields null
        // while the old list is still shown.
        ExhibitorListFragment online = AppRunner.waitFor(() -> AppRunner.shownFragment(main) != list
                ? (ExhibitorListFragment) AppRunner.shownFragment(main) : null, 10000);
        AppRunner.waitFor(() -> rows(online).size() > 0, 10000);
        // Online results carry no sections: the top exhibitor row and the plain hit both have an
        // empty section.
        assertEquals(Arrays.asList("Studio Sound Systems||TopExhibitor", "Studio Sound Systems||Exhibitor"), rows(online));

        // the star on a row pins the exhibitor
        View row = row(online, 1);
        row.findViewById(R.id.favoriteStar).performClick();
        // The pin state is read back from the favourite manager for the adapter item at the same
        // position, not from the star's look.
        assertTrue(app(main).getFavoriteManager().isPinned(((ListContentStickyViewAdapter<?>) ((RecyclerView) online.getView().findViewById(R.id.exhibitorsList)).getAdapter()).getItem(1)));
        row.performClick();
        // containsAll is used because the details page holds more texts than these, in an order
        // not checked here.
        List<String> details = AppRunner.shownTexts(((Fragment) AppRunner.shownFragment(main)).getView());
        assertTrue(details.toString(), details.containsAll(Arrays.asList("Studio Sound Systems", "Hall 2, Booth D40, Hall 2 zone",
                "with Thunder Drums Inc.", "Condensor C-7", "Online shop", "Lena Fischer")));
    }

    @Test
    public void detailsLeadToProductAndContactCards() throws Exception {
        MainActivity main = openExhibitors();
        ExhibitorListFragment list = (ExhibitorListFragment) AppRunner.shownFragment(main);
        AppRunner.waitFor(() -> rows(list).contains("Tonewood Guitars GmbH|T|Exhibitor"), 20000);
        // indexOf finds the row among the letter-sectioned rows, which includes the top box, so
        // the position matches the adapter.
        row(list, rows(list).indexOf("Tonewood Guitars GmbH|T|Exhibitor")).performClick();
        View details = ((Fragment) AppRunner.shownFragment(main)).getView();

        // a product opens its own page
        tap(details, "Tonewood Travel Guitar");
        Fragment product = (Fragment) AppRunner.shownFragment(main);
        assertEquals(Arrays.asList("Tonewood Travel Guitar", "Description", "Folds into carry-on size.", "Specification",
                "Weight: 2 kg", "Videos", "Tonewood Travel Guitar demo", "Downloads", "Tonewood Travel Guitar data sheet", "Links",
                "http://localhost:8765/files/pages/product.html"), AppRunner.shownTexts(product.getView()));
        // Back returns to the exhibitor details, which the next tap reads anew from the shown
        // fragment.
        main.onBackPressed();

        // a contact opens the contact card with all its address lines; its phone goes to the dialer
        tap(((Fragment) AppRunner.shownFragment(main)).getView(), "Lena Fischer");
        View contact = ((Fragment) AppRunner.shownFragment(main)).getView();
        List<String> card = AppRunner.shownTexts(contact);
        // The address lines are joined by newlines into one text view, so they compare as a single
        // string.
        assertEquals(Arrays.asList("Lena Fischer", "Sales, Product manager", "Contact",
                "Main Street 1\n60327 Frankfurt\nGermany\nBuilding B\nPO Box 1234", "Phone", "Mobile", "E-mail"), card);
        ShadowPackageManager pm = shadowOf(main.getPackageManager());
        ComponentName dialer = new ComponentName("com.example.dialer", "com.example.dialer.Dial");
        // Registers a dial component with a DIAL filter for the tel scheme, so resolving a dial
        // intent finds a target.
        pm.addActivityIfNotPresent(dialer);
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        dial.addDataScheme("tel");
        pm.addIntentFilterForActivity(dialer, dial);
        tap(contact, "Mobile");
        // getNextStartedActivity returns and removes the oldest intent recorded by the shadow
        // activity.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        assertEquals("tel:+49 170 0000000", started.getDataString());
    }

    @Test
    public void filterByHallAndParallelFairShowsChipsAndResets() throws Exception {
        MainActivity main = openExhibitors();
        ExhibitorListFragment list = (ExhibitorListFragment) AppRunner.shownFragment(main);
        // listed leaves out the top box, so five means the fair's own exhibitors are loaded.
        AppRunner.waitFor(() -> listed(list).size() == 5, 20000);
        list.getView().findViewById(R.id.filter_border).performClick();
        View root = ((Fragment) AppRunner.shownFragment(main)).getView();
        tap(root, "Location");
        View halls = ((Fragment) AppRunner.shownFragment(main)).getView();
        tap(halls, "Hall 2");
        // Each back press leaves a sub-page, here the hall list, and returns to the filter's root
        // page, where the next entry is tapped.
        main.onBackPressed();
        tap(((Fragment) AppRunner.shownFragment(main)).getView(), "Zone");
        tap(((Fragment) AppRunner.shownFragment(main)).getView(), "Hall 2 zone");
        main.onBackPressed();
        root = ((Fragment) AppRunner.shownFragment(main)).getView();
        tap(root, "Parallel fair");
        tap(((Fragment) AppRunner.shownFragment(main)).getView(), "Stagelight Expo");
        main.onBackPressed();
        // Apply stores the filter. It is then checked by reopening the list from the dashboard
        // rather than on the current list.
        tap(((Fragment) AppRunner.shownFragment(main)).getView(), "Apply");

        // the list keeps hall 2 of both fairs, with a chip per choice and no top box; the filter
        // stays when the list is opened again
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        RecyclerView tiles = main.findViewById(R.id.dashboard_view);
        tiles.findViewHolderForAdapterPosition(0).itemView.performClick();
        ExhibitorListFragment filtered = (ExhibitorListFragment) AppRunner.shownFragment(main);
        // rows, not listed, is used here: four rows in all means no top-box row is present while a
        // filter is active. The parallel fair adds an exhibitor that the unfiltered list omits.
        AppRunner.waitFor(() -> rows(filtered).size() == 4, 10000);
        assertEquals(Arrays.asList("Bright Beam Lighting|B|Exhibitor", "Studio Sound Systems|S|Exhibitor",
                "Thunder Drums Inc.|T|Exhibitor", "\u00dcber Music Services|U|Exhibitor"), rows(filtered));
        List<String> shown = AppRunner.shownTexts(filtered.getView());
        // Texts 2 to 5 of the list view are the chips in choice order, followed by the reset
        // action.
        assertEquals(Arrays.asList("Hall 2", "Hall 2 zone", "Stagelight Expo", "Reset all"), shown.subList(2, 6));

        // reset all (the zone too) brings back the whole list of the fair
        tap(filtered.getView(), "Reset all");
        // After reset the top box may return, so only the listed rows are counted against the full
        // five.
        AppRunner.waitFor(() -> listed(filtered).size() == 5, 10000);
        // indexOf below zero shows the reset action left the view along with the chips.
        assertTrue(AppRunner.shownTexts(filtered.getView()).indexOf("Reset all") < 0);
    }

    @Test
    public void listTrackingNamesTheChosenFilters() throws Exception {
        MainActivity main = openExhibitors();
        ((ExhibitorListFragment) AppRunner.shownFragment(main)).getView().findViewById(R.id.filter_border).performClick();
        View root = ((Fragment) AppRunner.shownFragment(main)).getView();
        // The novelty switch sits on the filter's root page, so both taps use the same root view.
        tap(root, "Novelties");
        tap(root, "Apply");
        // the list opened again is tracked with the novelty filter and without the press-release one
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        AppRunner.openTile(main, "exhibitor");
        // The tracking call made when the list opens names the active filters in custom
        // parameters. Parameter cp27 carries the novelty choice, and cp55 stays unset without a
        // press-release filter.
        assertEquals("only_fairnews", Webtrekk.getInstance().getLastTracked().get("cp27"));
        assertNull(Webtrekk.getInstance().getLastTracked().get("cp55"));
    }

    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void topBoxTapsAndOnlineSearchPages() throws Exception {
        // a copy of the sample data with 41 more exhibitors (homepage "") that a search for "echo" finds
        Path src = new File("stubs/fair-server/data").toPath();
        Path data = tmp.getRoot().toPath().resolve("data");
        // Files.walk lists a directory before its contents. The first path is src itself, which
        // relativizes to "" and so copies to data as an empty directory; each subdirectory is
        // likewise created before the files copied into it.
        try (Stream<Path> files = Files.walk(src)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, data.resolve(src.relativize(p).toString()));
            }
        }
        Path file = data.resolve("entities/exhibitor.json");
        JsonArray exhibitors = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonArray();
        // i from 10 to 50 gives 41 copies of the fourth exhibitor, with ids ex-9010 to ex-9050 and
        // names Echo Audio 10 to Echo Audio 50. The two-digit numbers sort as text in numeric
        // order.
        for (int i = 10; i <= 50; i++) {
            JsonObject copy = exhibitors.get(3).getAsJsonObject().deepCopy();
            copy.addProperty("id", "ex-90" + i);
            copy.addProperty("rewriteId", "rw-90" + i);
            copy.addProperty("name", "Echo Audio " + i);
            copy.addProperty("sortKey", "echo audio " + i);
            copy.add("products", new JsonArray());
            copy.addProperty("homepage", "");
            exhibitors.add(copy);
        }
        // The whole array is written back, replacing the sample file in the copy.
        Files.write(file, exhibitors.toString().getBytes(StandardCharsets.UTF_8));
        // The shared server holds AppRunner.PORT, so it is stopped before this one binds the same
        // port the app calls.
        AppRunner.stopServer();
        FairServer own = FairServer.start(AppRunner.PORT, data);
        try {
            MainActivity main = openExhibitors();
            ExhibitorListFragment list = (ExhibitorListFragment) AppRunner.shownFragment(main);
            // the top box takes its booked entries in turn: a top product opens its exhibitor, then
            // the product over it; a top exhibitor opens its details
            Set<String> tapped = new HashSet<>();
            // The loop ends once both top-box kinds have been opened. The set stores suffixes such
            // as "|TopProduct", which include the last bar.
            while (tapped.size() < 2) {
                // 47 rows are 5 + 41 exhibitors plus one top-box row. The supplier returns the
                // first row only when it is a top-box entry.
                String top = AppRunner.waitFor(() -> rows(list).size() == 47 && rows(list).get(0).contains("||Top") ? rows(list).get(0) : null, 20000);
                row(list, 0).performClick();
                Fragment shown = (Fragment) AppRunner.shownFragment(main);
                // A top product first shows the product page. Back reveals the exhibitor details
                // under it, and top is rewritten to that exhibitor's name, so the checks below
                // compare its title.
                if (top.endsWith("TopProduct")) {
                    assertEquals("KeyStage 88", AppRunner.shownTexts(shown.getView()).get(0));
                    main.onBackPressed();
                    shown = (Fragment) AppRunner.shownFragment(main);
                    top = "KeyStage Instruments Ltd||TopProduct";
                }
                assertTrue(shown instanceof ExhibitorDetailsFragment);
                assertEquals(top.substring(0, top.indexOf('|')), AppRunner.shownTexts(shown.getView()).get(0));
                tapped.add(top.substring(top.lastIndexOf('|')));
                // Back returns to the list; the next pass waits again for a top-box row.
                main.onBackPressed();
            }

            // the server books a top product under an exhibitor newer than the app's data: the list still shows it
            JsonObject newer = exhibitors.get(1).getAsJsonObject().deepCopy();
            newer.addProperty("id", "ex-9999");
            exhibitors.add(newer);
            Files.write(file, exhibitors.toString().getBytes(StandardCharsets.UTF_8));
            Files.write(data.resolve("topbox.json"), "{\"exhibitors\": [], \"products\": [{\"exhibitorId\": \"ex-9999\", \"productId\": \"pr-2004\"}]}".getBytes(StandardCharsets.UTF_8));
            // Opening a row and coming back returns to the list, where the top box is then
            // expected to show the newly booked product.
            row(list, 1).performClick();
            main.onBackPressed();
            // The row count stays 47, because the new exhibitor was added only on the server.
            AppRunner.waitFor(() -> rows(list).get(0).equals("KeyStage Mini||TopProduct") && rows(list).size() == 47, 20000);

            // online search: 40 hits and a "loading" row that fetches the 41st when it comes into view
            TextView field = list.getSearchView().findViewById(R.id.search_src_text);
            field.setText("echo");
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            ExhibitorListFragment online = AppRunner.waitFor(() -> AppRunner.shownFragment(main) != list
                    ? (ExhibitorListFragment) AppRunner.shownFragment(main) : null, 10000);
            // 41 rows are a first page of 40 hits and one loading row. Hits sort by name, so Echo
            // Audio 50 is the one left for the next page.
            AppRunner.waitFor(() -> rows(online).size() == 41, 10000);
            assertEquals("null||Loading", rows(online).get(40));
            // Only the scroll done by row matters here: it brings the loading row into view, which
            // is what fetches the next page.
            row(online, 40);
            // The count stays 41 because the fetched hit takes the loading row's place at position
            // 40.
            AppRunner.waitFor(() -> rows(online).size() == 41 && rows(online).get(40).startsWith("Echo Audio 50"), 10000);

            // an empty homepage shows no web row
            row(online, 40).performClick();
            // The copies were given an empty homepage, so the web row of their details stays
            // hidden.
            assertEquals(View.GONE, ((ExhibitorDetailsFragment) AppRunner.shownFragment(main)).getView().findViewById(R.id.layoutWeb).getVisibility());
        } finally {
            // Runs even when an assertion fails, so the port is freed for later tests.
            own.stop();
        }
    }

    @Test
    public void detailsActionsOpenTheirTargets() throws Exception {
        MainActivity main = openExhibitors();
        ExhibitorListFragment list = (ExhibitorListFragment) AppRunner.shownFragment(main);
        AppRunner.waitFor(() -> rows(list).contains("Tonewood Guitars GmbH|T|Exhibitor"), 20000);
        row(list, rows(list).indexOf("Tonewood Guitars GmbH|T|Exhibitor")).performClick();
        // The shown fragment changes after every back press, so the supplier reads the current
        // view at each use instead of holding one.
        Supplier<View> details = () -> ((Fragment) AppRunner.shownFragment(main)).getView();
        List<String> texts = AppRunner.shownTexts(details.get());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Manufacturer", "Guitars", "guitar, acoustic", "Innovation award")));

        // address rows: phone to the dialer, mail to a mail app, web and social links to the browser, fax in a dialog
        AppRunner.installBrowser();
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addCategory(Intent.CATEGORY_DEFAULT);
        https.addDataScheme("https");
        // An https VIEW filter is registered on the browser component, so web and social links
        // resolve to it.
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(new ComponentName("org.example.browser", "org.example.browser.Main"), https);
        AppRunner.installHandler(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+49 69 10000")));
        details.get().findViewById(R.id.textPhone).performClick();
        assertEquals("tel:+49 69 10000", shadowOf(main).getNextStartedActivity().getDataString());
        Intent send = new Intent(Intent.ACTION_SEND).setType("message/rfc822");
        AppRunner.installHandler(send);
        AppRunner.installHandler(new Intent(Intent.ACTION_CHOOSER)); // the system's chooser
        // With a handler for message/rfc822 and one for the chooser, the mail row starts a
        // chooser. The real mail intent is read from its EXTRA_INTENT.
        details.get().findViewById(R.id.textMail).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("info@example0.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        details.get().findViewById(R.id.textWeb).performClick();
        assertEquals("https://www.example.com/ex-1001", shadowOf(main).getNextStartedActivity().getDataString());
        ((ViewGroup) details.get().findViewById(R.id.socialLayoutLine1)).getChildAt(1).findViewById(R.id.icon).performClick();
        assertEquals("https://instagram.com/example", shadowOf(main).getNextStartedActivity().getDataString());
        details.get().findViewById(R.id.textFax).performClick();
        // The fax number is shown in a dialog rather than sent to any app.
        assertTrue(AppRunner.shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("+49 69 20000"));
        ShadowDialog.getLatestDialog().dismiss();

        // about: "more" shows the whole text with its images
        details.get().findViewById(R.id.aboutUsMore).performClick();
        assertEquals(View.VISIBLE, details.get().findViewById(R.id.aboutUsImgLayout).getVisibility());
        // One child means one image was added to the about section when it was expanded.
        assertEquals(1, ((ViewGroup) details.get().findViewById(R.id.aboutUsImgLayout)).getChildCount());

        // videos, downloads, press releases and job offers go to the download sheet
        for (String[] entry : new String[][] {{"Tonewood Guitars GmbH at the fair", "Video"}, {"Catalogue 2025", "Download"},
                {"Tonewood Guitars GmbH opens the season", "Download"}, {"Sales manager (m/f/d)", "Download"}}) {
            tap(details.get(), entry[0]);
            // Idling the main looper runs the pending fragment transaction, so findFragmentByTag
            // can see the sheet.
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(entry[1]);
            assertTrue(entry[0], sheet != null && sheet.isVisible());
            sheet.dismiss();
            // Idling again completes the dismissal before the next entry, so a stale sheet is not
            // found under the same tag.
            shadowOf(Looper.getMainLooper()).idle();
        }

        // an event and an agency contact open their pages
        tap(details.get(), "Live demo");
        assertTrue(AppRunner.shownFragment(main) instanceof EventDetailsFragment);
        main.onBackPressed();
        tap(details.get(), "Italy");
        // The entry tapped is the agency's country. Texts 3 and 4 of the contact page are the
        // agency and person line and the address block.
        assertEquals(Arrays.asList("Agency 0\nMs Dr. Maria Rossi", "Via Roma 1\n20121 Milano\nItaly"), AppRunner.shownTexts(details.get()).subList(3, 5));
        assertTrue(AppRunner.shownFragment(main) instanceof ContactPersonDetailsFragment);
        main.onBackPressed();

        // star, visited, note and photo keep their marks; the popup shares and puts the visit into the calendar
        Exhibitor exhibitor = ((ExhibitorDetailsFragment) AppRunner.shownFragment(main)).getExhibitor();
        FavoriteManager favourites = app(main).getFavoriteManager();
        details.get().findViewById(R.id.favoriteStar).performClick();
        details.get().findViewById(R.id.visitedImage).performClick();
        assertTrue(favourites.isPinned(exhibitor) && favourites.isVisited(exhibitor));
        details.get().findViewById(R.id.notesLayout).performClick();
        assertTrue(AppRunner.shownFragment(main) instanceof NoteDetailsFragment);
        main.onBackPressed();
        // The camera permission is granted up front, so the photo row goes straight to the capture
        // intent.
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        AppRunner.installHandler(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        details.get().findViewById(R.id.photoLayout).performClick();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(main).getNextStartedActivity().getAction());
        details.get().findViewById(R.id.popupButton).performClick();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.common_action_share));
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text is wrapped in a chooser, and it begins with the name, a blank line and
        // the first hall.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Tonewood Guitars GmbH\n\nHall 1"));
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.common_action_appointment));
        Intent calendar = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("Tonewood Guitars GmbH", calendar.getStringExtra(CalendarContract.Events.TITLE));

        // an exhibitor of the parallel fair: a note and a link to the other fair's app (its store page when not installed)
        TextView field = list.getSearchView().findViewById(R.id.search_src_text);
        main.onBackPressed();
        field.setText("beam");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ExhibitorListFragment online = AppRunner.waitFor(() -> AppRunner.shownFragment(main) != list
                ? (ExhibitorListFragment) AppRunner.shownFragment(main) : null, 10000);
        AppRunner.waitFor(() -> rows(online).contains("Bright Beam Lighting||Exhibitor"), 10000);
        row(online, rows(online).indexOf("Bright Beam Lighting||Exhibitor")).performClick();
        texts = AppRunner.shownTexts(details.get());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Light and sound at the parallel fair", "Open the Stagelight app")));
        // A parallel-fair exhibitor has no star, so it cannot be pinned.
        assertEquals(View.GONE, details.get().findViewById(R.id.favoriteStar).getVisibility());
        tap(details.get(), "Open the Stagelight app");
        // No package of the other app is installed, so the link goes to its store page.
        assertEquals("market://details?id=com.example.stagelight", shadowOf(main).getNextStartedActivity().getDataString());
    }

    /** Ids of the app's exhibitors that pass {@code filter}. */
    static List<String> passing(ExhibitorFilter filter, DataModelManager dm, FavoriteManager favourites) {
        // Ids are sorted so the expected lists do not depend on the order the filter returns.
        List<String> ids = new ArrayList<>();
        for (Exhibitor e : filter.getFilteredList(dm.getAllExhibitors(), favourites)) {
            ids.add(e.getId());
        }
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void filterRulesOnTheFairData() throws Exception {
        // The activity is launched only so the app imports its data; the filter is then run
        // directly on that data.
        MainActivity main = AppRunner.launch(MainActivity.class);
        DataModelManager dm = app(main).getDataModelManager();
        FavoriteManager favourites = app(main).getFavoriteManager();
        ExhibitorFilter filter = new ExhibitorFilter();
        // The filter is tied to the fair before any rule, because the first check expects only
        // that fair's exhibitors.
        filter.setCurrentFairId("musikmesse", "Music Fair", true);
        // the fair's own exhibitors only, until the parallel fair is chosen
        assertEquals(Arrays.asList("ex-1001", "ex-1002", "ex-1003", "ex-1004", "ex-1005"), passing(filter, dm, favourites));

        // each rule alone, then together (all must hold)
        filter.toggleCategory("cat-22", "Software");
        assertEquals(Arrays.asList("ex-1004"), passing(filter, dm, favourites));
        // Toggling the same category again removes it, so the zone check runs with no category.
        filter.toggleCategory("cat-22", "Software");
        filter.toggleZone("zone-2", "Hall 2 zone");
        assertEquals(Arrays.asList("ex-1003", "ex-1004", "ex-1005"), passing(filter, dm, favourites));
        filter.toggleCountry("DEU", "Germany");
        // Zone and country combine as AND: of the three zone-2 exhibitors only ex-1004 is in
        // Germany.
        assertEquals(Arrays.asList("ex-1004"), passing(filter, dm, favourites));
        // A second toggle with the same id removes the zone, whatever the name passed.
        filter.toggleZone("zone-2", null);
        filter.toggleSpecial("sp-1", "Innovation award");
        assertEquals(Arrays.asList("ex-1001", "ex-1004"), passing(filter, dm, favourites));
        // The selected items come back in the order of the remaining rules: country, then the
        // special award.
        assertEquals(Arrays.asList("Germany", "Innovation award"), names(filter.getSelectedFilterItems(dm)));
        filter.clearFilter();
        // The fair is set again after clearing, so the following checks run in the same fair
        // scope.
        filter.setCurrentFairId("musikmesse", "Music Fair", true);
        // The novelty rule gets the ids of novelty products from the data; an exhibitor passes
        // through its products.
        filter.setNovelty(true, dm.getNoveltyProductIds(), "Novelties");
        assertEquals(Arrays.asList("ex-1001", "ex-1002", "ex-1004"), passing(filter, dm, favourites));
        filter.setNovelty(false, null, null);
        filter.setPressRelease(true, "Press releases");
        filter.toggleParallelFair("stagelight", "Stagelight Expo");
        // With the parallel fair chosen, the press-release rule still passes only ex-1001, ex-1002
        // and ex-1004.
        assertEquals(Arrays.asList("ex-1001", "ex-1002", "ex-1004"), passing(filter, dm, favourites));
        filter.setPressRelease(false, null);
        // Without press releases, the five own exhibitors plus the parallel fair's one give six.
        assertEquals(6, passing(filter, dm, favourites).size());

        // visited, notes, photos and appointments: any one of the chosen marks lets an exhibitor through
        List<Exhibitor> all = dm.getAllExhibitors();
        // Each of the first four exhibitors gets a different mark, so each mark rule picks exactly
        // one of them.
        favourites.toggleVisited(all.get(0));
        favourites.setNote(all.get(1), "call back");
        favourites.addPhoto(all.get(2), "booth.jpg");
        favourites.setAppointment(all.get(3), new ArrayList<>(Arrays.asList(new Appointment(7, "Visit", "Hall 2", 0, 0, "UTC"))));
        filter.setVisited(true, "Visited");
        assertEquals(Arrays.asList(all.get(0).getId()), passing(filter, dm, favourites));
        filter.setNote(true, "Notes");
        filter.setPhoto(true, "Photos");
        filter.setAppointment(true, "Appointments");
        // The mark rules combine as OR: four marks on four exhibitors pass all four.
        assertEquals(4, passing(filter, dm, favourites).size());
        filter.setVisited(false, null);
        filter.setNote(false, null);
        filter.setPhoto(false, null);
        // Only the appointment rule is left, so only the fourth exhibitor passes.
        assertEquals(Arrays.asList(all.get(3).getId()), passing(filter, dm, favourites));
    }

    /**
     * Maps filter items to their display names for order-sensitive comparison.
     */
    static List<String> names(List<FilterItem> items) {
        List<String> names = new ArrayList<>();
        for (FilterItem item : items) {
            names.add(item.getName());
        }
        return names;
    }

    @Test
    public void hallFilterPageOrdersHallsAsNumbersWithVirtualHallLast() {
        List<String> halls = new ArrayList<>(Arrays.asList("10.0", "VIR.0", "2", "3.1", "3.0", "11", "Foyer"));
        // sortHalls compares halls as numbers: as text "10.0" would come before "2". Names that
        // are not numbers, such as "Foyer", come after the numbered halls, and the virtual hall
        // "VIR.0" comes last.
        ExhibitorFilter.sortHalls(halls);
        assertEquals(Arrays.asList("2", "3.0", "3.1", "10.0", "11", "Foyer", "VIR.0"), halls);
    }

    static MesseFrankfurtApp app(MainActivity main) {
        return (MesseFrankfurtApp) main.getApplication();
    }

    /** The laid-out row view at an adapter position. */
    static View row(ExhibitorListFragment list, int position) throws InterruptedException {
        RecyclerView view = list.getView().findViewById(R.id.exhibitorsList);
        view.scrollToPosition(position);
        // The holder appears only after a layout pass following the scroll, hence the wait of up
        // to five seconds.
        return AppRunner.waitFor(() -> view.findViewHolderForAdapterPosition(position), 5000).itemView;
    }

    /** Clicks the row that shows {@code text}, as a finger on it does. */
    static void tap(View root, String text) {
        View view = find(root, text);
        // If the text is not on screen, every list under root is scrolled to positions 0 to 29 in
        // turn, searching after each. A text further down than that is not found, and view stays
        // null.
        for (int i = 0; view == null && i < 30; i++) {
            scroll(root, i);
            view = find(root, text);
        }
        // Texts inside rows are often not clickable themselves, so the click goes to the nearest
        // clickable ancestor, as a touch would.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Scrolls every list under {@code view} to {@code position}, as a finger does. */
    static void scroll(View view, int position) {
        if (view instanceof RecyclerView) {
            ((RecyclerView) view).scrollToPosition(position);
            // Measuring and laying out at the current size right after the scroll binds the views
            // for the new position at once, so find can see them.
            view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
            view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        }
        // Recurses into every child, including a RecyclerView's rows, so nested lists scroll too.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            scroll(((ViewGroup) view).getChildAt(i), position);
        }
    }

    static View find(View view, String text) {
        // contentEquals compares the shown CharSequence as characters. The depth-first search
        // returns the first view in tree order whose text matches exactly.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
