/*
 * Scans barcodes and acts on the decoded content: a ticket number is looked up online and turned
 * into a contact, vCard-like data becomes a contact to add or merge, and an http link can be
 * opened. handleDecode stores the raw result and calls showResult(boolean), which first makes sure
 * both contact permissions are granted, then parses the result and fills the footer with the
 * matching text and buttons. The OK, merge and cancel buttons act on the shared parsedResult
 * field, and cancel clears everything and restarts decoding. The raw result is kept across
 * recreation through the saved state and shown again in onResume.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.ContactsManager;
import com.misalia.messefrankfurt.manager.DataSyncManager;
import com.misalia.messefrankfurt.manager.SettingsManager;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.TicketContact;
import com.misalia.messefrankfurt.model.TicketContactRequest;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.utils.SortUtils;

public class ScannerFragment extends CaptureFragment implements View.OnClickListener, ContactsManager.ContactChangesListener {
    /**
     * Bundle keys used to rebuild the ZXing Result after recreation; the format key doubles as the
     * marker for whether a result was saved at all.
     */
    private static final String KEY_RESULT_BYTES = "KEY_RESULT_BYTES";
    private static final String KEY_RESULT_FORMAT = "KEY_RESULT_FORMAT";
    private static final String KEY_RESULT_TEXT = "KEY_RESULT_TEXT";

    private ContactsManager mContactManager;

    private View footerLayout;
    private TextView resultValue;
    private TextView newButton;
    private TextView cancelButton;
    private TextView title;
    private LinearLayout okBorder;

    /**
     * Set only in showResult(boolean) once permissions are granted; onOk and
     * getAdressBookParsedResult read it later, so it must hold the result that the footer
     * currently shows.
     */
    private ParsedResult parsedResult;
    private GridLayout mergeBorder;
    private LinearLayout cancelBorder;
    private View buttonLayout;
    private TextView mergeButton;

    /**
     * Last decoded result; it survives recreation through onSaveInstanceState and onCreate, and
     * onResume re-shows it whenever it is non-null.
     */
    private Result rawResult;

    /**
     * Used for both the READ and the WRITE request; onPermissionGranted ignores the code and
     * simply re-runs showResult(false).
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1;


    public static ScannerFragment newInstance() {
        return new ScannerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        footerLayout = view.findViewById(R.id.footer_layout);
        resultValue = (TextView) view.findViewById(R.id.result_value);
        newButton = (TextView) view.findViewById(R.id.ok_button);
        cancelButton = (TextView) view.findViewById(R.id.cancel_button);
        mergeButton = (TextView) view.findViewById(R.id.merge_button);
        mergeBorder = (GridLayout) view.findViewById(R.id.merge_border);
        cancelBorder = (LinearLayout) view.findViewById(R.id.cancel_border);
        title = (TextView) view.findViewById(R.id.duplicate_title);
        okBorder = (LinearLayout) view.findViewById(R.id.ok_border);

        newButton.setOnClickListener(this);
        mergeButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // The footer stays hidden until a result has been recognised as a contact or a link.
        footerLayout.setVisibility(View.GONE);
        mergeButton.setVisibility(View.GONE);


        int baseColor = getPrimaryColor();
        baseColor = getHighlightColor();
        // set colors
        cancelButton.setTextColor(baseColor);
        newButton.setTextColor(Color.WHITE);
        newButton.setBackgroundColor(baseColor);
        cancelButton.setTextColor(baseColor);

        mergeButton.setTextColor(baseColor);
        mergeBorder.setBackgroundColor(baseColor);

        cancelBorder.setBackgroundColor(baseColor);
        okBorder.setBackgroundColor(baseColor);
        title.setTextColor(Color.BLACK);

        mergeBorder.setVisibility(View.GONE);
        mergeButton.setVisibility(View.GONE);
        title.setVisibility(View.VISIBLE);
        title.setText(getString(R.string.scanner_add_contact));
        newButton.setText(getString(R.string.scanner_add));

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores only when no result is held yet; a missing or empty format means nothing was
        // saved (onSaveInstanceState writes null in that case), and an unknown format name is
        // logged and skipped.
        if (savedInstanceState != null && rawResult == null) {
            String text = savedInstanceState.getString(KEY_RESULT_TEXT, null);
            String format = savedInstanceState.getString(KEY_RESULT_FORMAT);
            if (!TextUtils.isEmpty(format)) {
                byte[] bytes = savedInstanceState.getByteArray(KEY_RESULT_BYTES);
                try {
                    BarcodeFormat barcodeFormat = BarcodeFormat.valueOf(format);
                    this.rawResult = new Result(text, bytes, null, barcodeFormat);
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        SettingsManager sm = MesseFrankfurtApp.getSettingsManager(getLifecycleActivity());
        String tutorialKey = "tutorial_scanner";
        String tutorialInfo = null;
        // The tutorial shows once: the flag is stored before the sheet is displayed, so later
        // resumes find it set and leave tutorialInfo null.
        if(!sm.getBooleanValue("tutorial_scanner")) {
            tutorialInfo = getString(R.string.tutorial_scanner);
            sm.storeBooleanValue(tutorialKey, true);

        }

        if(!TextUtils.isEmpty(tutorialInfo)) {
            Bundle b = new Bundle();
            b.putString("tutorial_text", tutorialInfo);
            b.putInt("tutorial_back_color", getPrimaryColor());
            b.putInt("tutorial_text_color", getPrimaryForeColor());
            TutorialBottomSheetFragment fragment = TutorialBottomSheetFragment.newInstance();
            fragment.setArguments(b);
            fragment.show(getChildFragmentManager(), TutorialBottomSheetFragment.TAG);
        }

        // Re-shows a result restored in onCreate; isResume=true stops the login screen from being
        // pushed again on every resume.
        if(rawResult != null) {
            showResult(true);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writing a null format when there is no result makes onCreate's isEmpty check skip the
        // restore.
        if (outState != null) {
            if(rawResult != null) {
                outState.putString(KEY_RESULT_TEXT, this.rawResult.getText());
                outState.putString(KEY_RESULT_FORMAT, this.rawResult.getBarcodeFormat().toString());
                outState.putByteArray(KEY_RESULT_BYTES, this.rawResult.getRawBytes());
            } else {
                outState.putString(KEY_RESULT_FORMAT, null);
            }
        }
    }

    @Override
    public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
        showResult(rawResult);
    }

    /**
     * A null result clears the field and hides the footer through showLinkResult(null, null); that
     * is how onCancel resets the screen.
     */
    private void showResult(Result rawResult) {
        this.rawResult = rawResult;
        if(rawResult != null) {
            showResult(false);
        } else {
            showLinkResult(null, null);
        }
    }

    /**
     * Permissions are asked one at a time: a READ grant calls back here, which then asks for
     * WRITE, and only once both are granted is the result parsed. Cases are tried in order: ticket
     * number, then address data, then an http link, else a toast and a fresh scan. For a ticket
     * while logged out, the login screen opens only on a fresh scan, not on resume.
     */
    private void showResult(boolean isResume) {
        // check permission
        if(!checkPermission(Manifest.permission.READ_CONTACTS, 0)) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
        } else if(!checkPermission(Manifest.permission.WRITE_CONTACTS, 0)) {
            requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS}, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
        } else {
            parsedResult = ResultParser.parseResult(rawResult);
            String text = parsedResult.toString();

            // check address
            AddressBookParsedResult adressBookParsedResult = getContactManager().getParsedAddress(parsedResult);

            // check ticket number
            String ticketId = getContactManager().getParsedTicketNumber(text);
            if (!TextUtils.isEmpty(ticketId)) {
                if (isLoggedIn()) {
                    loadTicketContact(ticketId);
                } else if(!isResume){
                    showMyAccount();
                }

            } else if (adressBookParsedResult != null) {
                addResultToAddressbook(adressBookParsedResult);
            } else if (SortUtils.startsWithNormalized("http", text)) {
                showLinkResult(getString(R.string.scanner_open_url), text);

            } else {
                Toast.makeText(getLifecycleActivity(), R.string.scanner_unsupported_code, Toast.LENGTH_SHORT).show();
                // Clears the stored result so a later resume does not show the unsupported code
                // again.
                rawResult = null;
                restartPreviewAndDecode();
            }
        }
    }

    @Override
    protected void onPermissionGranted(int requestCode) {
        showResult(false);
    }

    @Override
    protected void onPermissionDenied(int requestCode) {
        showDialog(R.string.permission_denied_title, R.string.scanner_allow_contact_permissions);
    }

    /**
     * Posts to the UI thread, so it can be called from the ticket lookup callback. The OK button
     * and any dismissal both end in cancel(), so closing the dialog always resets the screen and
     * restarts the scan.
     */
    private void showDialog(int titleId, int messageId) {
        getLifecycleActivity().runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getLifecycleActivity());
            if (titleId != 0) {
                builder.setTitle(titleId);
            }

            builder.setMessage(messageId);
            builder.setPositiveButton(android.R.string.ok,
                    (dialog, i) -> {
                        dialog.dismiss();
                        cancel();
                    });
            builder.setOnDismissListener(dialog -> {
                cancel();
            });

            builder.show();
        });
    }

    /**
     * Joins the display lines through ZXing's maybeAppend, which skips empty values and puts each
     * value on its own line; a title is prefixed to the first name only, e.g. title "Dr." and
     * names ["Ann Lee"] give "Dr. Ann Lee", then phones, emails and organisation follow.
     */
    private String buildAddressBookText(AddressBookParsedResult adressBookParsedResult) {
        StringBuilder result = new StringBuilder();
        String[] newNames = adressBookParsedResult.getNames();
        if (newNames != null && newNames.length > 0 && newNames[0] != null) {
            String title = adressBookParsedResult.getTitle();
            if (title != null && title.length() > 0) {
                AddressBookParsedResult.maybeAppend(title + " " + newNames[0], result);
            } else {
                AddressBookParsedResult.maybeAppend(newNames[0], result);
            }
        }
        AddressBookParsedResult.maybeAppend(adressBookParsedResult.getPhoneNumbers(), result);
        AddressBookParsedResult.maybeAppend(adressBookParsedResult.getEmails(), result);
        AddressBookParsedResult.maybeAppend(adressBookParsedResult.getOrg(), result);
        return result.toString();
    }

    /**
     * Sends the ticket id along with the stored account user, password and the app language. When
     * a contact comes back, its address data is applied on the UI thread. A null contact opens a
     * dialog that resets the scanner when closed. Nothing happens if the app instance cannot be
     * obtained.
     */
    private void loadTicketContact(String ticketId) {
        MesseFrankfurtApp app = MesseFrankfurtApp.fromActivity(getLifecycleActivity());
        if (app != null) {
            SettingsManager sm = app.getSettingsManager();

            TicketContactRequest ticketContactRequest = new TicketContactRequest(getString(R.string.lang), sm.getStringValue("myacount_user"), sm.getStringValue("myacount_pwd"));
            DataSyncManager dataSyncManager = app.getDataSyncManager();
            dataSyncManager.loadTicketContact(ticketId, ticketContactRequest, new DataSyncManager.DataSyncCallback<TicketContact>() {
                @Override
                protected void onFinish(TicketContact ticketContact, com.misalia.messefrankfurt.model.Error error) {
                    if (ticketContact != null) {
                        AddressBookParsedResult adressBookParsedResult = getContactManager().getParsedAddress(ticketContact);
                        getLifecycleActivity().runOnUiThread(() -> {
                            addResultToAddressbook(adressBookParsedResult);
                        });
                    } else {
                        //Error
                        showDialog(0, R.string.scanner_ticket_not_found);
                    }
                }
            });
        }
    }

    private void showMyAccount() {
        MyAccountFragment myAccountFragment = MyAccountFragment.newInstance();
        myAccountFragment.setFragmentType(TYPE_MODAL);
        Bundle b = new Bundle();
        b.putString("login_subtitle", getString(R.string.scanner_login_subtitle));
        myAccountFragment.setArguments(b);
        showFragment(myAccountFragment);
    }

    /**
     * Reads the stored login flag and counts a missing app or settings manager as logged out.
     */
    private boolean isLoggedIn() {
        MesseFrankfurtApp app = getFairApp();
        SettingsManager sm = null;
        if(app != null) {
            sm = app.getSettingsManager();
        }

        if(sm != null) {
            return sm.getBooleanValue("myacount_loggedin");
        } else {
            return false;
        }
    }

    /**
     * Both title and link must be non-null to show the link footer; any null hides the footer, the
     * merge controls and the title.
     */
    private void showLinkResult(String title, String link) {
        if (title != null && link != null) {
            footerLayout.setVisibility(View.VISIBLE);
            resultValue.setText(link);
            this.title.setText(title);
            newButton.setText(getString(R.string.scanner_open_url));
        } else {
            footerLayout.setVisibility(View.GONE);
            mergeBorder.setVisibility(View.GONE);
            mergeButton.setVisibility(View.GONE);
            this.title.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the formatted contact, resets the buttons to the plain add state, then hands the
     * parsed data to the contacts manager to look for an existing matching contact.
     */
    private void addResultToAddressbook(AddressBookParsedResult adressBookParsedResult) {
        if (adressBookParsedResult != null) {
            String formattedText = buildAddressBookText(adressBookParsedResult);
            footerLayout.setVisibility(View.VISIBLE);
            resultValue.setText(formattedText);
            showMergeOptions(false);

            getContactManager().getContactFromAdressbook(adressBookParsedResult);
        }
    }

    /**
     * Clears rawResult and hides the footer, then sets the title back to the add-contact text
     * before decoding resumes.
     */
    private void onCancel() {
        showResult(null);
        showMergeOptions(false);
        restartPreviewAndDecode();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ok_button) {
            onOk();
        } else if (id == R.id.cancel_button) {
            onCancel();
        } else if (id == R.id.merge_button) {
            // Merge passes true and OK on a contact passes false, which selects merging versus
            // creating a new contact in the manager.
            getContactManager().newOrMergeContact(true);
        }
    }


    /**
     * Re-parses the stored result to decide whether it is a contact or a link. A link is tracked
     * first, then opened with ACTION_VIEW only if some activity can handle it; otherwise the click
     * does nothing.
     */
    private void onOk() {
        if (parsedResult != null) {
            if (getContactManager().getParsedAddress(parsedResult) != null) {
                getContactManager().newOrMergeContact(false);
            } else {
                String url = parsedResult.toString();
                if (url != null && url.startsWith("http")) {
                    trackScannerAction(url);
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (MesseFrankfurtApp.isIntentAvailable(getLifecycleActivity(), i)) {
                        startActivity(i);
                    }
                }
            }
        }
    }

    private void trackScannerAction(String url) {
        trackAction("scanner_url", "25", url);
    }

    /**
     * Created lazily with this fragment as its change listener, so it exists only after the
     * fragment is attached to an activity.
     */
    private ContactsManager getContactManager() {
        if (mContactManager == null) {
            mContactManager = new ContactsManager(getLifecycleActivity(), this);
        }
        return mContactManager;
    }

    @Override
    public AddressBookParsedResult getAdressBookParsedResult() {
        return getContactManager().getParsedAddress(parsedResult);
    }

    @Override
    public void showMergeOptions(Boolean merge) {
        if (merge) {
            mergeBorder.setVisibility(View.VISIBLE);
            mergeButton.setVisibility(View.VISIBLE);
            title.setVisibility(View.VISIBLE);
            title.setText(getString(R.string.scanner_contact_exists));
            newButton.setText(getString(R.string.scanner_new_contact));
        } else {
            mergeBorder.setVisibility(View.GONE);
            mergeButton.setVisibility(View.GONE);
            title.setVisibility(View.VISIBLE);
            title.setText(getString(R.string.scanner_add_contact));
            newButton.setText(getString(R.string.scanner_add));
        }
    }

    @Override
    public void cancel() {
        onCancel();
    }

    @Override
    public String getTitle(MainActivity mainActivity) {
        FairConfiguration config = mainActivity.getFairConfiguration();
        if(config != null) {
            return config.getTitle("scanner");
        }
        return null;
    }
}
