/*
 * Exercises the audio guide under Robolectric: playing, pausing, seeking and skipping tracks
 * through the screen and the notification receiver, and queuing track downloads with the shadows
 * named by DownloadsTest.SystemDownloads installed. Before each test every track becomes a 95 s
 * media item, so play positions can be checked in exact milliseconds. Downloads are finished
 * through DownloadsTest helpers and judged by the main progress bar hiding or, on the dashboard
 * tile, by the bar reaching a percentage. trackList gives the later tests the same path to the
 * three-row list.
 */
package com.misalia.messefrankfurt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.app.AudioGuideBroadcastReceiver;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.AudioGuideManager;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.fragment.AudioGuideFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadsTest.SystemDownloads.class)
public class AudioGuideTest {

    /** Every track the player is handed is a 95 s sound that prepares at once. */
    @Before
    public void tracksArePlayable() {
        // The lambda ignores its source, so a streamed track and a downloaded file get the same
        // info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(95000, 0));
    }

    /**
     * Looks the title up by id, so it works on both the guide screen and the dashboard's mini
     * player.
     */
    private static String playerTitle(View root) {
        return ((android.widget.TextView) root.findViewById(R.id.audioTitle)).getText().toString();
    }

    @Test
    public void listenControlAndDownloadTheTracks() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        MesseFrankfurtApp app = (MesseFrankfurtApp) main.getApplication();
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        AppRunner.openTile(main, "audio_guide");
        AudioGuideFragment guide = (AudioGuideFragment) AppRunner.shownFragment(main);
        View root = guide.getView();
        root.findViewById(R.id.audio_guide_button).performClick();
        assertTrue(guide.isAudioListVisible());
        RecyclerView list = root.findViewById(R.id.audio_guide_list);
        // Three rows must exist before any row is touched; the child indexes 0 to 2 used later
        // assume exactly these.
        AppRunner.waitFor(() -> list.getChildCount() == 3, 2000);
        assertTrue(AppRunner.shownTexts(list).contains("Hall 1: instruments"));

        // a track not yet downloaded offers download or listening; listening streams it
        list.getChildAt(0).performClick();
        // The test uses the reserve button in the dialog the row opens to start listening.
        ShadowDialog.getLatestDialog().findViewById(R.id.reserve).performClick();
        AudioGuideManager player = app.getAudioManager();
        AppRunner.waitFor(player::isPlaying, 2000);
        assertEquals("Welcome to the fair", playerTitle(root));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification under the player's id must exist as soon as playback starts.
        assertNotNull(shadowOf(nm).getNotification(AudioGuideManager.NOTIFY_AUDIO_PLAYER_ID));

        // pause, seek to the half, resume, next
        root.findViewById(R.id.playPause).performClick();
        assertFalse(player.isPlaying());
        SeekBar seek = root.findViewById(R.id.timeBar);
        seek.setProgress(50);
        // The stop-tracking callback is called directly because no finger drags the bar; progress
        // 50 must land at 47500 ms, half of the 95000 ms track.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        AppRunner.waitFor(() -> player.getPlayTime() == 47500, 2000);
        root.findViewById(R.id.playPause).performClick();
        assertTrue(player.isPlaying());
        // Skipping forward from the first track starts the next one, Hall 1, which the title then
        // shows.
        root.findViewById(R.id.skipForward).performClick();
        AppRunner.waitFor(player::isPlaying, 2000);
        assertEquals("Hall 1: instruments", playerTitle(root));

        // the notification's controls: next; previous within 2 s of a start goes back a track,
        // later it restarts the track
        AudioGuideBroadcastReceiver receiver = new AudioGuideBroadcastReceiver();
        // The receiver is called directly with the action strings the notification's buttons send.
        receiver.onReceive(app, new Intent("com.misalia.messefrankfurt.ACTION_NEXT"));
        assertEquals("Hall 2: studio and stage", player.getPlayingTrack().getTitle());
        // Right after NEXT started Hall 2, this PREVIOUS falls within the 2 s window and goes back
        // to Hall 1.
        receiver.onReceive(app, new Intent("com.misalia.messefrankfurt.ACTION_PREVIOUS"));
        assertEquals("Hall 1: instruments", player.getPlayingTrack().getTitle());
        // Three seconds of looper time run the pending player work; the real sleep after it is
        // what passes the 2 s limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(2100); // the manager times the two presses with the wall clock
        receiver.onReceive(app, new Intent("com.misalia.messefrankfurt.ACTION_PREVIOUS"));
        assertEquals("Hall 1: instruments", player.getPlayingTrack().getTitle());
        // Past the window, PREVIOUS keeps Hall 1 and restarts it, so while playing the position
        // must fall below 2000 ms.
        AppRunner.waitFor(() -> player.isPlaying() && player.getPlayTime() < 2000, 2000);
        // ACTION_PLAY toggles playback: the first press pauses and the second resumes.
        receiver.onReceive(app, new Intent("com.misalia.messefrankfurt.ACTION_PLAY"));
        assertFalse(player.isPlaying());
        receiver.onReceive(app, new Intent("com.misalia.messefrankfurt.ACTION_PLAY"));
        AppRunner.waitFor(player::isPlaying, 2000);

        // download one track from its row icon
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        list.getChildAt(1).findViewById(R.id.icon_right).performClick();
        // The row icon queues exactly one request, which gets id 0.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // the list is drawn, with the "download all" footer pinned above the player; a tap on it
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        // The touch lands on the last pixel row above the bottom padding, where the pinned footer
        // is; a down event alone queues the remaining tracks.
        int bottom = list.getHeight() - list.getPaddingBottom() - 1;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, list.getWidth() / 2f, bottom, 0));
        // Three requests in all: the footer adds only two, so the track already queued is not
        // queued again.
        assertEquals(3, shadowOf(downloads).getRequestCount());

        // they finish in the list's order (ids count from 0 as enqueued, the icon's track first):
        // no error, and the overall download progress goes once all three are done
        for (long id : new long[] {1, 0, 2}) {
            DownloadsTest.completeDownload(main, id);
        }
        String shown = AppRunner.shownTexts(main.findViewById(R.id.parentLayout)).toString();
        // The shown texts serve as the failure message, listing what the screen displayed.
        assertFalse(shown, shown.contains(main.getString(R.string.response_server_error)));
        // Polls up to 5 s because the progress bar hides only after the app has handled the last
        // completion.
        AppRunner.waitFor(() -> main.findViewById(R.id.progressBar).getVisibility() == View.GONE, 5000);

        // back on the dashboard the mini player shows the playing track
        main.onBackPressed();
        View dashboard = ((androidx.fragment.app.Fragment) AppRunner.shownFragment(main)).getView();
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.audioInfo).getVisibility());
        assertEquals("Hall 1: instruments", playerTitle(dashboard));
    }

    /** Opens the audio guide's track list from the dashboard. */
    static RecyclerView trackList(MainActivity main) throws Exception {
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        AppRunner.openTile(main, "audio_guide");
        View root = ((AudioGuideFragment) AppRunner.shownFragment(main)).getView();
        root.findViewById(R.id.audio_guide_button).performClick();
        RecyclerView list = root.findViewById(R.id.audio_guide_list);
        AppRunner.waitFor(() -> list.getChildCount() == 3, 2000);
        return list;
    }

    @Test
    public void aFailedTrackDownloadStillLetsTheOverallProgressEnd() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        RecyclerView list = trackList(main);
        list.getChildAt(0).findViewById(R.id.icon_right).performClick();
        // Row 0's icon queued request 0, which is marked failed before the completion broadcast
        // for id 0 is sent, as the system announces any finished download.
        ShadowDownloadManager.ShadowRequest failed = Shadow.extract(DownloadsTest.downloads(main).getRequest(0));
        failed.setStatus(DownloadManager.STATUS_FAILED);
        main.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();

        // Rows 1 and 2 then queue ids 1 and 2; after both finish, the progress bar must still hide
        // even though one download failed.
        list.getChildAt(1).findViewById(R.id.icon_right).performClick();
        list.getChildAt(2).findViewById(R.id.icon_right).performClick();
        DownloadsTest.completeDownload(main, 1);
        DownloadsTest.completeDownload(main, 2);
        AppRunner.waitFor(() -> main.findViewById(R.id.progressBar).getVisibility() == View.GONE, 5000);
    }

    @Test
    public void dashboardTileShowsTheTrackDownloadsAfterARotation() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        RecyclerView list = trackList(main);
        list.getChildAt(0).findViewById(R.id.icon_right).performClick();
        list.getChildAt(1).findViewById(R.id.icon_right).performClick();
        main.onBackPressed();
        // The +land qualifier and onConfigurationChanged rotate the activity in place, then 300 ms
        // of looper time let the dashboard rebuild.
        RuntimeEnvironment.setQualifiers("+land");
        main.onConfigurationChanged(main.getApplication().getResources().getConfiguration());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        // both tracks halfway: the audio guide tile shows 50 %
        for (long id : new long[] {0, 1}) {
            ShadowDownloadManager.ShadowRequest r = Shadow.extract(DownloadsTest.downloads(main).getRequest(id));
            r.setTotalSize(100);
            r.setBytesSoFar(50);
            r.setStatus(DownloadManager.STATUS_RUNNING);
        }
        RecyclerView tiles = main.findViewById(R.id.dashboard_view);
        // The tile grid is laid out 10000 px tall so the audio guide tile exists as a child that
        // row can find.
        tiles.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        tiles.layout(0, 0, 1000, 10000);
        String audioGuide = AppRunner.dashboardItem(main, "audio_guide").getTitle();
        ProgressBar bar = AppRunner.row(tiles, audioGuide).findViewById(R.id.progressBar);
        AppRunner.waitFor(() -> bar.getProgress() == 50, 5000);
    }
}
