/*
 * Drives one exhibitor through the whole notes-and-photos flow in a single Robolectric test. It
 * marks the exhibitor visited, writes and shares a note, captures a photo through a registered
 * fake camera, shares that photo through a registered fake mail app, exports the watchlist as a
 * zip, and then deletes the photo and the note again. Each step acts on the fragment AppRunner
 * reports as shown, so every step depends on the back stack the previous one left. The
 * FavoriteManager fetched at the start, and the WatchListItem taken from it, are the shared state
 * the assertions read after later steps, so the test expects that same item object to reflect the
 * changes.
 */
package com.misalia.messefrankfurt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.model.WatchListItem;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.fragment.ExhibitorDetailsFragment;
import com.misalia.messefrankfurt.ui.fragment.NoteDetailsFragment;
import com.misalia.messefrankfurt.ui.fragment.PhotoDetailsFragment;
import com.misalia.messefrankfurt.ui.fragment.PhotoShareFragment;
import com.misalia.messefrankfurt.ui.fragment.WatchListTabsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Runs under Robolectric, so the activity, the package manager and the content resolver are
 * shadows that the test can both inspect and feed.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesPhotosTest {

    @Test
    public void visitedNotePhotoShareAndExportOfAnExhibitor() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        // The manager comes from the application object and holds the watchlist state that the
        // later assertions read back.
        FavoriteManager favorites = ((MesseFrankfurtApp) main.getApplication()).getFavoriteManager();
        // Camera permission is granted up front, so tapping the photo area can start the capture
        // intent at once, which getNextStartedActivityForResult below relies on.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // These names only need to be distinct from each other; they identify the fake handlers
        // that addActivity registers with the shadow package manager.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Send");
        // Without these registrations, intent resolution would find no camera and no image sender.
        // The mail handler is the one image sender the share list can offer.
        addActivity(main, camera, MediaStore.ACTION_IMAGE_CAPTURE, null);
        addActivity(main, mail, Intent.ACTION_SEND, "image/*");
        // Starting from the dashboard gives openTile a known screen to work from.
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);

        AppRunner.openTile(main, "exhibitor");
        View list = ((Fragment) AppRunner.shownFragment(main)).getView().findViewById(R.id.exhibitorsList);
        AppRunner.row(list, "Tonewood Guitars GmbH").performClick();
        View details = ((ExhibitorDetailsFragment) AppRunner.shownFragment(main)).getView();
        // One tap on the visited icon must both mark the item visited and pin it, as the combined
        // assertion below checks.
        details.findViewById(R.id.visitedImage).performClick();
        WatchListItem item = favorites.getWatchListItem("rw-1001", "Exhibitor");
        assertTrue(item.isVisited() && favorites.isPinned("rw-1001", "Exhibitor"));

        // note: typed, saved on back, shared
        details.findViewById(R.id.notesLayout).performClick();
        // Tapping the notes area put NoteDetailsFragment on top of the details.
        NoteDetailsFragment note = (NoteDetailsFragment) AppRunner.shownFragment(main);
        ((EditText) note.getView().findViewById(R.id.editNote)).setText("Ask for prices");
        // The note is expected to be saved on back. The details view is looked up again because
        // the shown fragment's view may have been rebuilt.
        main.onBackPressed();
        details = ((ExhibitorDetailsFragment) AppRunner.shownFragment(main)).getView();
        assertEquals("Ask for prices", ((TextView) details.findViewById(R.id.notesText)).getText().toString());
        details.findViewById(R.id.notesLayout).performClick();
        ((NoteDetailsFragment) AppRunner.shownFragment(main)).onOptionsItemSelected(new RoboMenuItem(R.id.options_share_trends));
        // getNextStartedActivity removes the intent it returns, so each later call sees only
        // intents started after this one.
        Intent shared = shadowOf(main).getNextStartedActivity();
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Ask for prices"));
        main.onBackPressed();

        // photo: the camera writes the picture at the uri the app gave it
        details = ((ExhibitorDetailsFragment) AppRunner.shownFragment(main)).getView();
        // Tapping the photo area starts the capture for a result. The app puts the uri where it
        // expects the image into EXTRA_OUTPUT.
        details.findViewById(R.id.photoLayout).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test plays the camera and writes a few bytes to the uri the app supplied, so a file
        // exists there when the result arrives.
        try (OutputStream out = main.getContentResolver().openOutputStream(output)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        // Pausing before the result and resuming after it mimics a return from an external camera
        // app. performPause and performResume are hidden Activity methods reached by reflection,
        // and the resume form used here takes a boolean and a reason string.
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performPause");
        // RESULT_OK is delivered with a null data intent, so the app must find the picture through
        // the uri it gave, not through returned data.
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "camera"));
        assertEquals(1, item.getPhotos().size());
        // The stored photo string is later matched against the end of the shared stream uri.
        String photo = item.getPhotos().get(0);

        // the details show the photo, which opens PhotoDetails; share picks it and the mail app
        RecyclerView grid = ((Fragment) AppRunner.shownFragment(main)).getView().findViewById(R.id.photosGrid);
        // The grid's first child is the single photo just captured.
        grid.getChildAt(0).performClick();
        PhotoDetailsFragment photoDetails = (PhotoDetailsFragment) AppRunner.shownFragment(main);
        // Sharing from PhotoDetails opens the app's own PhotoShareFragment, with its list of
        // target apps.
        photoDetails.onOptionsItemSelected(new RoboMenuItem(R.id.options_share_trends));
        PhotoShareFragment share = (PhotoShareFragment) AppRunner.shownFragment(main);
        assertEquals(View.VISIBLE, share.getView().findViewById(R.id.shareLayout).getVisibility());
        RecyclerView apps = share.getView().findViewById(R.id.shareRecyclerView);
        // The first row is expected to be the mail handler registered above.
        apps.getChildAt(0).performClick();
        shared = shadowOf(main).getNextStartedActivity();
        assertEquals(mail, shared.getComponent());
        // The stream uri has to end with the stored photo string, which ties the share to the
        // captured file.
        assertTrue(shared.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(photo));
        // After an app is picked, the share screen has closed back to PhotoDetails.
        assertTrue(AppRunner.shownFragment(main) instanceof PhotoDetailsFragment);

        // export: the watchlist as a zip with the note and the photo
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        AppRunner.openTile(main, "watch_list");
        // Opening the watchlist shows a dialog first. android.R.id.button2 is the negative button
        // of that alert layout, and clicking it dismisses the dialog.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        ((WatchListTabsFragment) AppRunner.shownFragment(main)).onOptionsItemSelected(new RoboMenuItem(R.id.options_sendto));
        // The send-to action starts one intent that carries the note in its text and a zip archive
        // as its stream.
        shared = shadowOf(main).getNextStartedActivity();
        assertTrue(shared.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Ask for prices"));
        // Entry names are collected in archive order, so the assertion below also checks their
        // order.
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(main.getContentResolver().openInputStream(shared.getParcelableExtra(Intent.EXTRA_STREAM)))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                entries.add(e.getName());
            }
        }
        // Entries sit under the localized exhibitor label, then in a folder named after the
        // exhibitor, with a file base of the same name.
        String folder = main.getString(R.string.label_exhibitor) + "/Tonewood Guitars GmbH/Tonewood Guitars GmbH";
        // The exact list means the archive holds nothing else, and the photo, with suffix _01 for
        // the first picture, comes before the note's .txt.
        assertEquals(List.of(folder + "_01.jpg", folder + ".txt"), entries);

        // from the watchlist row: photo deleted on PhotoDetails, note deleted on NoteDetails
        AppRunner.tapText(((Fragment) AppRunner.shownFragment(main)).getView(), "Tonewood Guitars GmbH");
        // Tapping the exhibitor's name in the watchlist opens its details again, and their grid
        // holds the one photo.
        grid = ((Fragment) AppRunner.shownFragment(main)).getView().findViewById(R.id.photosGrid);
        grid.getChildAt(0).performClick();
        ((PhotoDetailsFragment) AppRunner.shownFragment(main)).onOptionsItemSelected(new RoboMenuItem(R.id.options_delete));
        ((Fragment) AppRunner.shownFragment(main)).getView().findViewById(R.id.notesLayout).performClick();
        ((NoteDetailsFragment) AppRunner.shownFragment(main)).onOptionsItemSelected(new RoboMenuItem(R.id.options_delete));
        // Deleting on PhotoDetails and then on NoteDetails has closed both screens, back to the
        // details.
        assertTrue(AppRunner.shownFragment(main) instanceof ExhibitorDetailsFragment);
        assertTrue(item.getPhotos().isEmpty());
        // Both deletions are checked on the manager's state, not only on screen: no photos are
        // left and the exhibitor no longer counts as a note.
        assertFalse(favorites.isNote(favorites.getWatchListItem("rw-1001", "Exhibitor")));
    }

    /**
     * Registers component as a handler for action in the shadow package manager, so intents with
     * that action resolve to it, and to the MIME type too when type is given. CATEGORY_DEFAULT is
     * needed because startActivity resolves implicit intents only against filters that carry it.
     * addActivityIfNotPresent adds the activity before the filter is attached to it.
     */
    private static void addActivity(Activity main, ComponentName component, String action, String type) throws Exception {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null) {
            filter.addDataType(type);
        }
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(component, filter);
    }
}
