/*
 * Robolectric tests that drive the download flows: an exhibitor's documents loaded from the
 * details screen's sheet or row icons, and the My downloads screen that groups, opens, refreshes
 * and deletes them. The SystemDownloads shadow stands in for the platform's download list. It
 * marks new requests pending and answers queries from ShadowDownloadManager's static request map,
 * filtered by id and status. completeDownload plays the download service: it fetches the request's
 * URL over HTTP, writes the destination file, fills in size, type and status, broadcasts
 * completion and idles the main looper. All requests share that one static map, and each test
 * reads ids back from it in enqueue order.
 */
package com.misalia.messefrankfurt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.fragment.ExhibitorDetailsFragment;
import com.misalia.messefrankfurt.ui.fragment.MyDownloadsOverviewFragment;
import com.misalia.messefrankfurt.ui.fragment.VideoFragment;
import com.misalia.messefrankfurt.widget.CustomBottomSheetDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

/** Downloads: an exhibitor's documents through the download sheet, and My downloads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadsTest.SystemDownloads.class)
public class DownloadsTest {

    /** The system's download list as apps query it (ShadowDownloadManager's cursor filters nothing and has no sizes or type). */
    @Implements(DownloadManager.class)
    public static class SystemDownloads extends ShadowDownloadManager {
        /**
         * Gives each new request a pending status, so that a query filtering on pending before the
         * test moves the request on still finds it. The id comes from the superclass, which also
         * stores the request in the shared map.
         */
        @Override
        @Implementation
        protected long enqueue(DownloadManager.Request request) {
            long id = super.enqueue(request);
            ((ShadowRequest) Shadow.extract(request)).setStatus(DownloadManager.STATUS_PENDING);
            return id;
        }

        /**
         * Builds a fresh cursor with the columns read from the download list, adding one row per
         * stored request that passes both filters. A null id array keeps every id, and a null
         * status mask keeps every status. Otherwise the request's status is ANDed with the mask: a
         * successful request (8) under a pending-or-running mask (1|2 = 3) gives 0 and is left
         * out. The reason column is always 0, and a request with no MIME type yields a null media
         * type.
         */
        @Override
        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            long[] ids = ((ShadowQuery) Shadow.extract(query)).getIds();
            // Read by reflection because Query exposes no getter for it. A null here means the
            // query set no status filter.
            Integer statuses = ReflectionHelpers.getField(query, "mStatusFlags");
            MatrixCursor c = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_URI,
                    DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_MEDIA_TYPE});
            // The same class lock is taken by lastDownload and by the test that removes a
            // download, so the map is not walked while those change it.
            synchronized (ShadowDownloadManager.class) {
                Map<Long, DownloadManager.Request> all = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "requestMap");
                for (Map.Entry<Long, DownloadManager.Request> e : all.entrySet()) {
                    ShadowRequest r = Shadow.extract(e.getValue());
                    boolean byId = ids == null || java.util.Arrays.stream(ids).anyMatch(i -> i == e.getKey());
                    if (byId && (statuses == null || (r.getStatus() & statuses) != 0)) {
                        c.addRow(new Object[] {e.getKey(), r.getUri().toString(), r.getStatus(), 0, r.getTotalSize(),
                                r.getBytesSoFar(), r.getMimeType() == null ? null : r.getMimeType().toString()});
                    }
                }
            }
            return c;
        }
    }

    private static MesseFrankfurtApp app(MainActivity main) {
        return (MesseFrankfurtApp) main.getApplication();
    }

    /**
     * The shadow of the activity's DownloadManager. The generic extract lets the result be
     * returned as SystemDownloads, which the Config annotation installs.
     */
    static SystemDownloads downloads(MainActivity main) {
        return Shadow.extract(main.getSystemService(DownloadManager.class));
    }

    /** The newest download the app enqueued. */
    private static long lastDownload() {
        // The map is static and keyed by download id, so the largest key is the latest enqueue. An
        // empty map gives -1.
        Map<Long, ?> all = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "requestMap");
        synchronized (ShadowDownloadManager.class) {
            return all.keySet().stream().mapToLong(Long::longValue).max().orElse(-1);
        }
    }

    /** What the system's download service does: fetch the request's URL into its destination, mark it done, announce it. */
    static File completeDownload(MainActivity main, long id) throws Exception {
        // Needs a server that answers the request's URL, since the body is fetched over a real
        // HTTP connection.
        DownloadManager.Request request = downloads(main).getRequest(id);
        ShadowDownloadManager.ShadowRequest r = Shadow.extract(request);
        HttpURLConnection con = (HttpURLConnection) new URL(r.getUri().toString()).openConnection();
        byte[] body;
        try (InputStream in = con.getInputStream()) {
            body = in.readAllBytes();
        }
        // Writes over any file already at the destination. The refresh test relies on this to give
        // the stored catalogue a new modification time.
        File file = new File(r.getDestination().getPath());
        Files.write(file.toPath(), body);
        // Set by reflection so the query's media type column reports the Content-Type the server
        // sent.
        ReflectionHelpers.setField(request, "mMimeType", con.getContentType());
        // Total and downloaded sizes both equal the body length, so any progress read from the
        // cursor is complete.
        r.setTotalSize(body.length);
        r.setBytesSoFar(body.length);
        r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Broadcast with the download's id, as the system does. Idling the looper lets the
        // receivers run before the file is returned, so callers can check the resulting viewer
        // intent right away.
        main.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        return file;
    }

    /** The name of the file the app handed to a viewer since the last call, or null. */
    private static String openedFile(MainActivity main) {
        // getNextStartedActivity consumes the intent it returns, so each call sees only the
        // activities started since the last one.
        Intent view = shadowOf(main.getApplication()).getNextStartedActivity();
        return view == null ? null : new File(view.getData().getPath()).getName();
    }

    /** A PDF viewer on the device. */
    private static void installPdfViewer(MainActivity main) throws Exception {
        // Registers a fake activity whose filter matches a VIEW intent with the default category
        // and a PDF type, so the app's viewer intent has somewhere to go.
        ComponentName viewer = new ComponentName("com.example.pdf", "com.example.pdf.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /** Opens the exhibitor's details from the exhibitor list and taps row {@code row} of its downloads. */
    private static CustomBottomSheetDialogFragment openDownloadSheet(MainActivity main, int row) throws Exception {
        // Expects the exhibitor's details to be shown with the download list already laid out. The
        // row index is a child index among the laid-out rows, and the sheet is looked up by its
        // fragment tag "Download".
        RecyclerView list = main.findViewById(R.id.downloadList);
        list.getChildAt(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (CustomBottomSheetDialogFragment) main.getSupportFragmentManager().findFragmentByTag("Download");
    }

    /** In the exhibitor's details: "reserve" on the sheet of row {@code row} of the list {@code listId}. */
    private static void reserve(MainActivity main, int listId, int row, String tag) throws Exception {
        // The list is measured and laid out first so that getChildAt has rows to click. The tag
        // tells the document sheet ("Download") apart from the video sheet ("Video").
        RecyclerView list = shownList(main, listId);
        list.getChildAt(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CustomBottomSheetDialogFragment sheet = (CustomBottomSheetDialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        sheet.getView().findViewById(R.id.reserve).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView shownList(MainActivity main, int listId) {
        // measure(0, 0) passes unspecified specs, and the layout frame of 1080 by 1920 lets the
        // RecyclerView create views for the rows it can show.
        RecyclerView list = ((androidx.fragment.app.Fragment) AppRunner.shownFragment(main)).getView().findViewById(listId);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void exhibitorDocumentLoadsWithProgressAndOpens() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        installPdfViewer(main);
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        AppRunner.openTile(main, "exhibitor");
        main.onListContentClick(app(main).getDataModelManager().getExhibitorById("ex-1001", false));
        assertTrue(AppRunner.shownFragment(main) instanceof ExhibitorDetailsFragment);

        // "Catalogue 2025": the sheet's "load now"
        CustomBottomSheetDialogFragment sheet = openDownloadSheet(main, 0);
        sheet.getView().findViewById(R.id.loadNow).performClick();
        long id = lastDownload();
        ShadowDownloadManager.ShadowRequest r = Shadow.extract(downloads(main).getRequest(id));
        // The first row is the catalogue document, so the enqueued URI must end with its file
        // name.
        assertTrue(r.getUri().toString(), r.getUri().toString().endsWith("/catalogue_ex-1001.pdf"));

        // halfway the row shows the progress
        r.setTotalSize(550);
        r.setBytesSoFar(275);
        r.setStatus(DownloadManager.STATUS_RUNNING);
        RecyclerView list = main.findViewById(R.id.downloadList);
        // The progress reaches the row asynchronously, so this polls for up to 5000 ms until the
        // row's bar becomes visible.
        ProgressBar bar = AppRunner.waitFor(() -> {
            ProgressBar b = list.getChildAt(0).findViewById(R.id.progress);
            return b.getVisibility() == View.VISIBLE ? b : null;
        }, 5000);
        assertEquals(50, bar.getProgress());

        // Finishing a "load now" download opens it: the next started activity is a VIEW intent for
        // a PDF, given as a content URI that ends with the downloaded file's name.
        File file = completeDownload(main, id);
        assertTrue(file.exists());
        Intent view = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertTrue(view.getData().getPath(), view.getData().getPath().endsWith(file.getName()));
    }

    @Test
    public void documentsLoadingTogetherEachOpen() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        installPdfViewer(main);
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        AppRunner.openTile(main, "exhibitor");
        main.onListContentClick(app(main).getDataModelManager().getExhibitorById("ex-1001", false));
        shadowOf(Looper.getMainLooper()).idle();
        // "load now" on both documents, then a press release's download icon, before any finishes
        openDownloadSheet(main, 0).getView().findViewById(R.id.loadNow).performClick();
        openDownloadSheet(main, 1).getView().findViewById(R.id.loadNow).performClick();
        shownList(main, R.id.pressList).getChildAt(0).findViewById(R.id.icon_right).performClick();
        assertEquals(3, downloads(main).getRequestCount());
        ShadowDownloadManager.ShadowRequest press = Shadow.extract(downloads(main).getRequest(2));
        assertTrue(press.getUri().toString(), press.getUri().toString().endsWith("/press_ex-1001.pdf"));

        // the second (id 1; ids count from 0 as enqueued) finishes first: each document opens when its own finishes
        assertEquals(completeDownload(main, 1).getName(), openedFile(main));
        assertEquals(completeDownload(main, 0).getName(), openedFile(main));
    }

    @Test
    public void aCancelledDownloadLeavesTheNextOnesProgressShown() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        AppRunner.openTile(main, "exhibitor");
        main.onListContentClick(app(main).getDataModelManager().getExhibitorById("ex-1001", false));
        shadowOf(Looper.getMainLooper()).idle();
        // the user cancels the first document's download in the system's list
        openDownloadSheet(main, 0).getView().findViewById(R.id.loadNow).performClick();
        synchronized (ShadowDownloadManager.class) {
            // Removed under the class lock that SystemDownloads.query also holds, so a concurrent
            // query does not walk the map mid-removal.
            main.getSystemService(DownloadManager.class).remove(0);
        }
        Thread.sleep(300);

        openDownloadSheet(main, 1).getView().findViewById(R.id.loadNow).performClick();
        // The second document gets id 1 even though id 0 was removed.
        ShadowDownloadManager.ShadowRequest r = Shadow.extract(downloads(main).getRequest(1));
        r.setTotalSize(550);
        r.setBytesSoFar(275);
        r.setStatus(DownloadManager.STATUS_RUNNING);
        RecyclerView list = main.findViewById(R.id.downloadList);
        // Row 1's bar must reach 275 / 550 = 50 percent even though the download before it was
        // cancelled.
        AppRunner.waitFor(() -> ((ProgressBar) list.getChildAt(1).findViewById(R.id.progress)).getProgress() == 50, 5000);
        main.onBackPressed();
    }

    @Test
    public void myDownloadsGroupsOpensRefreshesAndDeletes() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        installPdfViewer(main);
        MesseFrankfurtApp app = app(main);
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        // with nothing downloaded yet, My downloads shows its placeholder
        AppRunner.openTile(main, "downloads");
        // Nothing has been enqueued yet, so the screen shows its no-content text.
        String empty = AppRunner.shownTexts(((androidx.fragment.app.Fragment) AppRunner.shownFragment(main)).getView()).toString();
        assertTrue(empty, empty.contains(main.getString(R.string.downloads_no_content)));
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        AppRunner.openTile(main, "exhibitor");
        // reserved: two documents and the video of ex-1001, one document of ex-1002
        main.onListContentClick(app.getDataModelManager().getExhibitorById("ex-1001", false));
        // Each reserve is followed by completing the download it just enqueued, which lastDownload
        // identifies as the highest id.
        reserve(main, R.id.downloadList, 0, "Download");
        File catalogue = completeDownload(main, lastDownload());
        reserve(main, R.id.downloadList, 1, "Download");
        File prices = completeDownload(main, lastDownload());
        reserve(main, R.id.videoList, 0, "Video");
        main.onBackPressed();
        main.onListContentClick(app.getDataModelManager().getExhibitorById("ex-1002", false));
        reserve(main, R.id.downloadList, 0, "Download");
        completeDownload(main, lastDownload());
        // Completing reserved downloads starts no activity, unlike "load now".
        assertEquals(null, shadowOf(main.getApplication()).getNextStartedActivity()); // reserved ones are not opened

        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        AppRunner.openTile(main, "downloads");
        RecyclerView groups = shownList(main, R.id.exhibitor_list);
        // One group per exhibitor: ex-1001 and ex-1002.
        assertEquals(2, groups.getAdapter().getItemCount());
        String shown = AppRunner.shownTexts(groups).toString();
        assertTrue(shown, shown.contains("Tonewood Guitars GmbH"));

        // a quick double tap on ex-1001 opens its overview twice, each with the group's three rows
        groups.getChildAt(0).performClick();
        groups.getChildAt(0).performClick();
        assertEquals(3, shownList(main, R.id.downloadList).getAdapter().getItemCount());
        main.onBackPressed();
        MyDownloadsOverviewFragment overview = (MyDownloadsOverviewFragment) AppRunner.shownFragment(main);
        RecyclerView files = shownList(main, R.id.downloadList);
        assertEquals(3, files.getAdapter().getItemCount());

        // a file opens in the viewer, the video in the video screen
        files.getChildAt(1).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().getPath(), view.getData().getPath().endsWith(prices.getName()));
        files.getChildAt(2).performClick();
        assertTrue(AppRunner.shownFragment(main) instanceof VideoFragment);
        main.onBackPressed();

        // pull-to-refresh: only the file the server has newer than the stored copy is loaded again
        File serverCopy = new File("stubs/fair-server/data/files/downloads/catalogue_ex-1001.pdf");
        // Dates the stored catalogue one day (86400000 ms) before the server's copy, so only the
        // catalogue counts as outdated. The price file was just written and is newer than its
        // server copy.
        catalogue.setLastModified(serverCopy.lastModified() - 86400000L);
        long before = lastDownload();
        overview = (MyDownloadsOverviewFragment) AppRunner.shownFragment(main);
        SwipeRefreshLayout swipe = overview.getView().findViewById(R.id.swipeRefreshLayout);
        // setRefreshing alone does not call the listener, so the listener is fetched by reflection
        // and called directly, as a pull gesture would.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // The refresh ends asynchronously, so this waits up to 10000 ms for the spinner to stop.
        AppRunner.waitFor(() -> !swipe.isRefreshing(), 10000);
        // Exactly one new request must be enqueued, and it writes back to the existing catalogue
        // file.
        assertEquals(before + 1, lastDownload());
        ShadowDownloadManager.ShadowRequest again = Shadow.extract(downloads(main).getRequest(lastDownload()));
        assertEquals(Uri.fromFile(catalogue), again.getDestination());
        // Completing it overwrites the catalogue, so its modification time moves past the server
        // copy's. A refresh opens nothing.
        completeDownload(main, lastDownload());
        assertTrue(catalogue.lastModified() > serverCopy.lastModified());
        assertEquals(null, shadowOf(main.getApplication()).getNextStartedActivity());

        // edit: check all, delete; the empty overview goes back to the groups
        main.findViewById(R.id.toolbarButton).performClick();
        overview.getView().findViewById(R.id.checkAll).performClick();
        overview.getView().findViewById(R.id.delete).performClick();
        assertFalse(catalogue.exists() || prices.exists());
        groups = shownList(main, R.id.exhibitor_list);
        assertEquals(1, groups.getAdapter().getItemCount());
        assertEquals(1, app.getDatabaseManager().selectMyDownloads().size());
    }
}
