/*
 * Tests how ScannerFragment handles scanned codes against a fake contacts provider: vCard and
 * MECARD contacts added or merged into the address book, ticket codes looked up after a login,
 * links, nameless contacts, unsupported text, the permission requests and the one-time tutorial.
 * Codes go in either as a QR bitmap through decodeBitmap or as raw text through decodeText.
 * Results are read from the footer's texts, started intents, alert dialogs, toasts and the
 * provider's rows. The provider is registered before each test, and permission requests are
 * answered by hand through grantRequested, which also checks the order they come in.
 */
package com.misalia.messefrankfurt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.fragment.MyAccountFragment;
import com.misalia.messefrankfurt.ui.fragment.ScannerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    /** The device's address book. */
    @Before
    public void addressBook() {
        // Registering under the contacts authority sends the app's ContactsContract queries and
        // inserts to ContactsProvider below.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    @Test
    public void contactCodeIsAddedThenMergedAfterThePermissionsAreGranted() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        AppRunner.openTile(main, "scanner");
        // The scanner first shows a dialog. Its positive button leads to the camera permission
        // request answered on the next line.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        grantRequested(main, Manifest.permission.CAMERA);
        ScannerFragment scanner = (ScannerFragment) AppRunner.shownFragment(main);
        // The tutorial dialog fragment is attached on this first visit; the last scenario checks
        // that a later visit leaves it out.
        assertNotNull(scanner.getChildFragmentManager().findFragmentByTag("tutorial_dialog_fragment"));

        // a vCard: the contacts permissions are asked one after the other, then the contact is shown
        scanner.decodeBitmap(qrCode("BEGIN:VCARD\nVERSION:3.0\nN:Meyer;Anna\nFN:Anna Meyer\nORG:Tonewood Guitars GmbH\n"
                + "TEL;TYPE=CELL:+49 69 123456\nEMAIL:anna@example.com\nEND:VCARD"));
        // Read and then write access to contacts are requested one after the other. grantRequested
        // fails if the order differs.
        grantRequested(main, Manifest.permission.READ_CONTACTS);
        grantRequested(main, Manifest.permission.WRITE_CONTACTS);
        View footer = scanner.getView().findViewById(R.id.footer_layout);
        assertEquals("[Add contact, Anna Meyer\n+49 69 123456\nanna@example.com\nTonewood Guitars GmbH, Cancel, Add]",
                AppRunner.shownTexts(footer).toString());
        // Add writes one raw contact with name, phone, email and organization rows, then opens
        // that raw contact.
        footer.findViewById(R.id.ok_button).performClick();
        // The name row prints data2 and data3, the given and family name, while every other kind
        // prints data1. All four rows belong to raw contact 1.
        assertEquals("[1 name Anna Meyer, 1 phone_v2 +49 69 123456, 1 email_v2 anna@example.com, 1 organization Tonewood Guitars GmbH]", rows().toString());
        assertEquals("content://com.android.contacts/raw_contacts/1", shadowOf(main).getNextStartedActivity().getDataString());
        // After the action the footer is hidden, so scanning can go on.
        assertEquals(View.GONE, footer.getVisibility());

        // a MECARD of the same person: merge adds only what the contact lacks
        scanner.decodeText("MECARD:N:Meyer,Anna;EMAIL:anna@tonewood.example;ORG:Tonewood Guitars GmbH;;");
        // A match with the stored contact makes the footer offer merge and new contact instead of
        // add.
        assertEquals("[This contact already exists., Anna Meyer\nanna@tonewood.example\nTonewood Guitars GmbH, Cancel, Merge, New contact]",
                AppRunner.shownTexts(footer).toString());
        footer.findViewById(R.id.merge_button).performClick();
        // subList skips the four rows written earlier, so only rows added by the merge are
        // compared: the one new email address, and nothing else.
        assertEquals("[1 email_v2 anna@tonewood.example]", rows().subList(4, rows().size()).toString());
        assertEquals("content://com.android.contacts/raw_contacts/1", shadowOf(main).getNextStartedActivity().getDataString());
        assertEquals(View.GONE, footer.getVisibility());
    }

    @Test
    public void ticketCodeAsksForTheLoginThenShowsTheServersContact() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        // Both contacts permissions are granted up front, so the scan goes straight to the ticket
        // handling.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ScannerFragment scanner = openScanner(main);
        // A ticket code with five fields separated by | opens the account screen with a login hint
        // while the user is logged out.
        scanner.decodeText("T-100001|a|b|c|d");
        MyAccountFragment account = (MyAccountFragment) AppRunner.shownFragment(main);
        assertTrue(AppRunner.shownTexts(account.getView()).contains("Log in to look up scanned tickets."));
        account.getView().findViewById(R.id.accountStartLoginButton).performClick();
        ((EditText) account.getView().findViewById(R.id.editAccountUser)).setText("demo@example.com");
        ((EditText) account.getView().findViewById(R.id.editAccountPassword)).setText("demo1234");
        account.getView().findViewById(R.id.accountLoginButton).performClick();

        // The login and the ticket lookup wait on a server reply, so the test polls, with a limit
        // of 20000, until the scanner is shown again and then until its footer is visible.
        AppRunner.waitFor(() -> AppRunner.shownFragment(main) == scanner, 20000);
        View footer = scanner.getView().findViewById(R.id.footer_layout);
        AppRunner.waitFor(() -> footer.getVisibility() == View.VISIBLE, 20000);
        // The contact shown comes from the server's answer for the ticket, since the code itself
        // holds no contact data.
        assertEquals("[Add contact, Mr Paul Schneider\n+49 6131 000000\npaul@example.com\nSchneider Music, Cancel, Add]",
                AppRunner.shownTexts(footer).toString());

        // a ticket the server does not know: the message, and scanning resumes
        footer.findViewById(R.id.cancel_button).performClick();
        scanner.decodeText("T-999999|a|b|c|d");
        // An unknown ticket leads to an alert. Confirming it returns to scanning with the footer
        // hidden.
        alert("Ticket not found.").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.shownFragment(main);
        assertEquals(View.GONE, footer.getVisibility());
    }

    @Test
    public void linkOpensOtherCodesResumeAndTheTutorialShowsOnce() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        ScannerFragment scanner = openScanner(main);
        View footer = scanner.getView().findViewById(R.id.footer_layout);

        // contacts access denied: the hint, then scanning resumes
        scanner.decodeText("https://www.example.com/fair");
        AppRunner.shownFragment(main);
        // No contacts permission is granted in this scenario, so even a link first triggers a
        // request. The test answers it as denied through the activity callback.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // The denial shows a hint. After OK, scanning goes on with nothing in the footer.
        alert("Please allow access to your contacts to save scanned contacts.").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.shownFragment(main);
        assertEquals(View.GONE, footer.getVisibility());

        // a later visit, access still missing: the scanner asks once per check and gets the answers
        main.onBackPressed();
        // Back returns to the dashboard. The scanner opens again with the contacts permissions
        // still missing, so the next scan asks for both again in order.
        scanner = openScanner(main);
        footer = scanner.getView().findViewById(R.id.footer_layout);
        scanner.decodeText("MECARD:N:Meyer,Anna;EMAIL:anna@example.com;;");
        grantRequested(main, Manifest.permission.READ_CONTACTS);
        grantRequested(main, Manifest.permission.WRITE_CONTACTS);
        assertEquals("Add contact", AppRunner.shownTexts(footer).get(0));
        footer.findViewById(R.id.cancel_button).performClick();

        // a link: OK opens it; cancel hides it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // installHandler is given the view intent that the scanned link should resolve to, so
        // opening the link has a target.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com/fair"));
        AppRunner.installHandler(link);
        scanner.decodeText("https://www.example.com/fair");
        // For a link, the footer shows a title, the url, cancel, and an open action.
        assertEquals("[Open link, https://www.example.com/fair, Cancel, Open link]", AppRunner.shownTexts(footer).toString());
        footer.findViewById(R.id.ok_button).performClick();
        assertEquals("https://www.example.com/fair", shadowOf(main).getNextStartedActivity().getDataString());
        footer.findViewById(R.id.cancel_button).performClick();
        assertEquals(View.GONE, footer.getVisibility());

        // a contact without a name cannot be stored
        scanner.decodeText("BEGIN:VCARD\nTEL:+49 69 1\nEND:VCARD");
        // A vCard with only a phone has neither N nor FN, so the app refuses it with an alert. The
        // alert is only waited for, not dismissed.
        alert("The scanned contact has no name.");

        // anything else (a ticket code has five fields): the toast, nothing shown
        footer.findViewById(R.id.cancel_button).performClick();
        // Four fields do not make a ticket code, so the text is rejected with a toast.
        scanner.decodeText("T-100001|a|b|c");
        assertEquals("This code is not supported.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, footer.getVisibility());
        // leaving the app and coming back does not show it again
        int toasts = ShadowToast.shownToastCount();
        // The toast count must not change across leaving and returning, so the message is not
        // shown again.
        AppRunner.leaveAndReturn(main);
        assertEquals(toasts, ShadowToast.shownToastCount());

        // back on the dashboard and in again: no tutorial this time
        main.onBackPressed();
        // On a second visit after back, the scanner attaches no tutorial.
        scanner = openScanner(main);
        assertNull(scanner.getChildFragmentManager().findFragmentByTag("tutorial_dialog_fragment"));
    }

    @Test
    public void aNumberWithASlashFindsTheContactThatHasIt() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ScannerFragment scanner = openScanner(main);
        View footer = scanner.getView().findViewById(R.id.footer_layout);
        scanner.decodeText("MECARD:N:Meyer,Anna;TEL:069/123456;;");
        footer.findViewById(R.id.ok_button).performClick();
        // The rows are passed as the failure message so a mismatch shows what was stored.
        assertTrue(rows().toString(), rows().contains("1 phone_v2 069/123456"));

        // another name with the same number: the contact is found by the number
        scanner.decodeText("MECARD:N:Schulz,Max;TEL:069/123456;;");
        // The number must reach phone_lookup as one path segment, so its slash has to be encoded.
        // The fake provider compares the decoded segment with data1 exactly.
        assertEquals("This contact already exists.", AppRunner.shownTexts(footer).get(0));
    }

    /**
     * Grants the camera before opening, unlike the first scenario, so no camera request has to be
     * answered and later requests are only for contacts.
     */
    private static ScannerFragment openScanner(MainActivity main) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        AppRunner.openTile(main, "scanner");
        return (ScannerFragment) AppRunner.shownFragment(main);
    }

    /** The user allows the permission the app asked for last, and the system answers the request. */
    private static void grantRequested(MainActivity main, String permission) {
        AppRunner.shownFragment(main);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Fails if the last request is for a different permission, which pins the order the app
        // asks in.
        assertEquals(permission, request.requestedPermissions[0]);
        // The grant is stored in the shadow application before the callback runs, so permission
        // checks made inside the callback already see it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        AppRunner.shownFragment(main);
    }

    /** The message dialog the app shows with {@code message}. */
    private static AlertDialog alert(String message) throws InterruptedException {
        // Polls, with a limit of 20000, for the latest alert whose message equals message.
        // String.valueOf turns a missing message into "null" instead of throwing.
        return AppRunner.waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && message.equals(String.valueOf(shadowOf(dialog).getMessage())) ? dialog : null;
        }, 20000);
    }

    private static Bitmap qrCode(String text) throws Exception {
        // Encodes text as a 400 by 400 QR matrix and paints each module as an opaque black or
        // white ARGB pixel, row by row. Index i maps to x = i % 400 and y = i / 400, so i = 401 is
        // x 1, y 1.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        int[] pixels = new int[400 * 400];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = matrix.get(i % 400, i / 400) ? 0xff000000 : 0xffffffff;
        }
        return Bitmap.createBitmap(pixels, 400, 400, Bitmap.Config.ARGB_8888);
    }

    /** The address book's rows: raw contact id, kind and value. */
    private static List<String> rows() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{"raw_contact_id", "mimetype", "data1", "data2", "data3"}, null, null, null)) {
            while (c.moveToNext()) {
                boolean name = c.getString(1).endsWith("/name");
                // The greedy pattern strips the mimetype up to its last slash, so a name row reads
                // "1 name" followed by data2 and data3, and an email row reads "1 email_v2"
                // followed by data1.
                rows.add(c.getString(0) + " " + c.getString(1).replaceAll(".*/", "") + " " + (name ? c.getString(3) + " " + c.getString(4) : c.getString(2)));
            }
        }
        return rows;
    }

    /** The device's contacts provider, kept in an in-memory database (contacts and raw contacts one to one). */
    public static class ContactsProvider extends ContentProvider {
        /**
         * In-memory database, created in onCreate and gone with the provider, so each test starts
         * with an empty address book.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_type TEXT, account_name TEXT)");
            // The data table has columns data1 to data15, so any data column the app writes is
            // accepted.
            StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, contact_id INTEGER, mimetype TEXT");
            for (int i = 1; i <= 15; i++) {
                data.append(", data").append(i).append(" TEXT");
            }
            db.execSQL(data.append(')').toString());
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<String> path = uri.getPathSegments();
            if (path.get(0).equals("phone_lookup")) {
                return db.rawQuery("SELECT contact_id AS _id FROM data WHERE mimetype = ? AND data1 = ?", new String[]{Phone.CONTENT_ITEM_TYPE, path.get(1)});
            }
            if (path.size() > 1) {
                String kind = path.get(1).equals("phones") ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE;
                // The caller's selection is wrapped in parentheses, so an OR inside it cannot
                // escape the mimetype condition.
                selection = "mimetype = '" + kind + "'" + (selection != null ? " AND (" + selection + ")" : "");
            }
            return db.query(path.get(0), projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            String table = uri.getPathSegments().get(0);
            if (table.equals("data")) {
                // Data rows get contact_id copied from raw_contact_id, which is what phone_lookup
                // returns.
                values.put("contact_id", values.getAsLong("raw_contact_id"));
            }
            long id = db.insert(table, null, values);
            // Every raw contact's contact_id is reset to its own _id after each insert, which
            // keeps contacts and raw contacts one to one.
            db.execSQL("UPDATE raw_contacts SET contact_id = _id");
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // update and delete change nothing and report 0 rows, so merges can only add rows
            // through insert.
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }
}
