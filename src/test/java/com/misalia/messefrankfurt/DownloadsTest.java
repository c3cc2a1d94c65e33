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
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.DashboardItem;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.fragment.ExhibitorDetailsFragment;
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
        @Override
        @Implementation
        protected long enqueue(DownloadManager.Request request) {
            long id = super.enqueue(request);
            ((ShadowRequest) Shadow.extract(request)).setStatus(DownloadManager.STATUS_PENDING);
            return id;
        }

        @Override
        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            long[] ids = ((ShadowQuery) Shadow.extract(query)).getIds();
            Integer statuses = ReflectionHelpers.getField(query, "mStatusFlags");
            MatrixCursor c = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_URI,
                    DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_MEDIA_TYPE});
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

    private static SystemDownloads downloads(MainActivity main) {
        return Shadow.extract(main.getSystemService(DownloadManager.class));
    }

    /** The newest download the app enqueued. */
    private static long lastDownload() {
        Map<Long, ?> all = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "requestMap");
        synchronized (ShadowDownloadManager.class) {
            return all.keySet().stream().mapToLong(Long::longValue).max().orElse(-1);
        }
    }

    /** What the system's download service does: fetch the request's URL into its destination, mark it done, announce it. */
    private static File completeDownload(MainActivity main, long id) throws Exception {
        DownloadManager.Request request = downloads(main).getRequest(id);
        ShadowDownloadManager.ShadowRequest r = Shadow.extract(request);
        HttpURLConnection con = (HttpURLConnection) new URL(r.getUri().toString()).openConnection();
        byte[] body;
        try (InputStream in = con.getInputStream()) {
            body = in.readAllBytes();
        }
        File file = new File(r.getDestination().getPath());
        Files.write(file.toPath(), body);
        ReflectionHelpers.setField(request, "mMimeType", con.getContentType());
        r.setTotalSize(body.length);
        r.setBytesSoFar(body.length);
        r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        main.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        return file;
    }

    /** A PDF viewer on the device. */
    private static void installPdfViewer(MainActivity main) throws Exception {
        ComponentName viewer = new ComponentName("com.example.pdf", "com.example.pdf.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    private static void tapTile(MainActivity main, String key) {
        for (DashboardItem item : app(main).getFairConfiguration().getEnabledDashboardItems()) {
            if (key.equals(item.getKey())) {
                main.onDashboardItemClick(item);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the exhibitor's details from the exhibitor list and taps row {@code row} of its downloads. */
    private static CustomBottomSheetDialogFragment openDownloadSheet(MainActivity main, int row) throws Exception {
        RecyclerView list = main.findViewById(R.id.downloadList);
        list.getChildAt(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (CustomBottomSheetDialogFragment) main.getSupportFragmentManager().findFragmentByTag("Download");
    }

    @Test
    public void exhibitorDocumentLoadsWithProgressAndOpens() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        installPdfViewer(main);
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        tapTile(main, "exhibitor");
        main.onListContentClick(app(main).getDataModelManager().getExhibitorById("ex-1001", false));
        assertTrue(AppRunner.shownFragment(main) instanceof ExhibitorDetailsFragment);

        // "Catalogue 2025": the sheet's "load now"
        CustomBottomSheetDialogFragment sheet = openDownloadSheet(main, 0);
        sheet.getView().findViewById(R.id.loadNow).performClick();
        long id = lastDownload();
        ShadowDownloadManager.ShadowRequest r = Shadow.extract(downloads(main).getRequest(id));
        assertTrue(r.getUri().toString(), r.getUri().toString().endsWith("/catalogue_ex-1001.pdf"));

        // halfway the row shows the progress
        r.setTotalSize(550);
        r.setBytesSoFar(275);
        r.setStatus(DownloadManager.STATUS_RUNNING);
        RecyclerView list = main.findViewById(R.id.downloadList);
        ProgressBar bar = AppRunner.waitFor(() -> {
            ProgressBar b = list.getChildAt(0).findViewById(R.id.progress);
            return b.getVisibility() == View.VISIBLE ? b : null;
        }, 5000);
        assertEquals(50, bar.getProgress());

        File file = completeDownload(main, id);
        assertTrue(file.exists());
        Intent view = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertTrue(view.getData().getPath(), view.getData().getPath().endsWith(file.getName()));
    }
}
