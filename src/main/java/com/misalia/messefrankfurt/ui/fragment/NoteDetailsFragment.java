/*
 * Edits the free-text note on a watch-list entry, identified by the sync key and content type
 * stored by newInstance. onCreateView looks the entry up through the favorite manager and loads
 * its note into the text field. The note is written back, and that type's watch list stored, only
 * in this fragment's onBackPressed. The menu offers share, which sends the item name and note as
 * plain text, and delete, which clears the field and asks the activity to go back. Text edits
 * change the share icon's opacity.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.TrackingManager;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.WatchListItem;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.utils.TintUtils;

/**
 * Shows a note's details
 */
public class NoteDetailsFragment extends AbstractBaseFragment implements TextWatcher {

    /**
     * Argument keys written by newInstance and read again in onCreateView.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_TYPE = "type";
    private static final String KEY_NAME = "name";

    private EditText mEditNote;
    private String mId;
    private String mType;
    private String mName;
    /**
     * Stays null when arguments are missing or no entry matches; the field then starts empty and
     * nothing is saved on back.
     */
    private WatchListItem mWatchListItem;
    private MenuItem mShareItem;

    public NoteDetailsFragment() {
    }

    /**
     * content must not be null, because its key, type and display title are read right away.
     */
    public static NoteDetailsFragment newInstance(IListContent content) {
        NoteDetailsFragment fragment = new NoteDetailsFragment();
        Bundle args = new Bundle();
        args.putString(KEY_ID, content.getSyncKey());
        args.putString(KEY_TYPE, content.getContentType());
        args.putString(KEY_NAME, content.getDisplayTitle());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_note_details, container, false);

        setHasOptionsMenu(true);

        mEditNote = (EditText) rootView.findViewById(R.id.editNote);

        if (getArguments() != null) {
            mId = getArguments().getString(KEY_ID);
            mType = getArguments().getString(KEY_TYPE);
            mName = getArguments().getString(KEY_NAME);

            // Looks up the entry by sync key and content type.
            mWatchListItem = MesseFrankfurtApp.getFavoriteManager(getLifecycleActivity()).getWatchListItem(mId, mType);
        }
        if (mWatchListItem != null && mEditNote != null) {
            mEditNote.setText(mWatchListItem.getNote());
        }
        // The listener is added after the initial setText, so loading the stored note does not
        // trigger onTextChanged; the first share-button state is set in onCreateOptionsMenu
        // instead.
        mEditNote.addTextChangedListener(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Show the keyboard
        showKeyboard(mEditNote);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.share_menu, menu);
        inflater.inflate(R.menu.delete_menu, menu);
        int primaryForeColor = getPrimaryForeColor();
        TintUtils.tintAllIcons(menu, primaryForeColor);

        // The share menu is inflated before the delete menu, so this relies on its first item
        // being the share entry.
        mShareItem = menu.getItem(0);

        if (mEditNote != null && mEditNote.getText() != null) {
            updateShareButtonStatus(mEditNote.getText().toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.options_delete) {
            // The field is cleared before going back, so any save from this fragment's
            // onBackPressed stores an empty note.
            mEditNote.setText("");
            getLifecycleActivity().onBackPressed();

        }else if (item.getItemId() == R.id.options_share_trends) {
            shareNote();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public int getFragmentType() {
        return TYPE_SUB;
    }

    @Override
    public boolean onBackPressed() {
        // Copies the edited text into the entry, then stores the watch list for this content type.
        if (mWatchListItem != null && mEditNote != null) {
            // Save the note
            mWatchListItem.setNote(mEditNote.getText().toString());
            MesseFrankfurtApp.getFavoriteManager(getLifecycleActivity()).storeWatchList(mType);
        }
        return super.onBackPressed();
    }

    @Override
    public String getTitle(MainActivity activity) {
        return activity.getString(R.string.common_action_note);
    }

    private void shareNote() {
        // Shares only non-empty text; otherwise a retry toast is shown.
        if (mEditNote != null && !TextUtils.isEmpty(mEditNote.getText())) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // The shared text is built from the share_note string, filled with the item name and
            // the note text.
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_note, mName, mEditNote.getText().toString()));
            sendIntent.setType("text/plain");
            startActivity(sendIntent);

            trackAction();
        } else Toast.makeText(getContext(), getString(R.string.share_error_retry), Toast.LENGTH_SHORT).show();
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Empty text dims the icon to alpha 100 of 255, and any text restores full 255. The item stays
     * enabled in both cases, so tapping share on an empty note reaches the toast in shareNote.
     */
    private void updateShareButtonStatus(String text) {
        if (mShareItem != null && mShareItem.getIcon() != null) {
            if (TextUtils.isEmpty(text)) {
                mShareItem.setEnabled(true);
                mShareItem.getIcon().setAlpha(100);
            } else {
                mShareItem.setEnabled(true);
                mShareItem.getIcon().setAlpha(255);
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateShareButtonStatus(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    private void trackAction() {
        MesseFrankfurtApp app = getFairApp();
        // Tracking needs the app, the content type and the watch-list entry; if any is missing,
        // the share is not tracked.
        if (app == null || mType == null || mWatchListItem == null) return;

        TrackingManager trackingManager = app.getTrackingManager();
        if (trackingManager != null) {
            trackingManager.trackActionShare(mType, mWatchListItem, false);
        }
    }
}
