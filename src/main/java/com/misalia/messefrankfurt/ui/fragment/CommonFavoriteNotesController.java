/*
 * Binds the favorite, visited, notes and photo widgets of a detail screen to one list item. It
 * reads and writes that item's state through the app's favorite manager and reports user actions
 * to the tracking manager. The constructor finds and tints the views, and init must then run with
 * a non-null item and app, because most handlers return early while the item or managers are
 * unset. Taps on the star, check mark, notes area, photo area and popup menu actions change stored
 * state, open a follow-up fragment, or ask the host fragment to take a photo, share or add an
 * appointment. Icons show state through their activated flag.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.manager.TrackingManager;
import com.misalia.messefrankfurt.model.Appointment;
import com.misalia.messefrankfurt.model.IEvent;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.ui.adapter.PhotoRecyclerViewAdapter;
import com.misalia.messefrankfurt.utils.TintUtils;

import java.util.List;

public class CommonFavoriteNotesController {

    private final AbstractBaseFragment mFragment;
    private final int mHighlightColor;

    private final ImageView mFavoriteIcon;
    private final ImageView mVisitedIcon;
    private final ImageView mPopupButton;

    private final View mNotesLayout;
    private final TextView mNotesDescription;
    private final TextView mNotesText;

    private final RecyclerView mPhotosGrid;
    private final ImageView mPhotoIcon;
    private final TextView mPhotoText;
    private final View mPhotoLayout;

    /**
     * These four fields are set only by init, so they stay null until init runs with a non-null
     * item and app.
     */
    private TrackingManager mTrackingManager;
    private IListContent mItem;
    private FavoriteManager mFavMgr;
    private PhotoRecyclerViewAdapter mPhotoAdapter;

    /**
     * Notes description, photo icon and photo text are used without null checks, so the root view
     * must contain those ids or construction throws.
     */
    public CommonFavoriteNotesController(View rootView, AbstractBaseFragment fragment, int highlightColor) {
        mFragment = fragment;
        mHighlightColor = highlightColor;

        mFavoriteIcon = rootView.findViewById(R.id.favoriteStar);
        mVisitedIcon = rootView.findViewById(R.id.visitedImage);
        mPopupButton = rootView.findViewById(R.id.popupButton);

        mNotesLayout = rootView.findViewById(R.id.notesLayout);
        mNotesDescription = rootView.findViewById(R.id.notesDescription);
        mNotesDescription.setTextColor(highlightColor);

        mNotesText = rootView.findViewById(R.id.notesText);

        mPhotosGrid = rootView.findViewById(R.id.photosGrid);
        mPhotoIcon = rootView.findViewById(R.id.photoImage);
        TintUtils.tintImage(mPhotoIcon, highlightColor);
        mPhotoText = rootView.findViewById(R.id.photoText);
        mPhotoText.setTextColor(highlightColor);

        mPhotoLayout = rootView.findViewById(R.id.photoLayout);
    }

    public void init(IListContent item, MesseFrankfurtApp app) {
        // The item is stored before the null check, so even a call that returns early replaces the
        // previous item.
        mItem = item;
        if (mItem == null || app == null) {
            return;
        }

        mFavMgr = app.getFavoriteManager();
        mTrackingManager = app.getTrackingManager();
        setImageActivated(mFavoriteIcon, isPinned());
        mFavoriteIcon.setOnClickListener(view -> onFavorite());

        setImageActivated(mVisitedIcon, isVisited());
        mVisitedIcon.setOnClickListener(view -> onVisited());

        // The photo icon has no stored state and always starts deactivated.
        setImageActivated(mPhotoIcon, false);

        String notes = mFavMgr.getNote(mItem);
        mNotesText.setText(notes);
        mNotesLayout.setOnClickListener(view -> onEditNote());

        List<String> photos = mFavMgr.getPhotos(mItem);
        // A null list and an empty list both count as no photos: the placeholder text shows, the
        // grid is hidden and no adapter is created.
        boolean hasPhotos = (photos != null) && photos.size() > 0;
        if (hasPhotos) {
            mPhotoAdapter = new PhotoRecyclerViewAdapter(app, photos, this::onPhotoDetails);
            mPhotosGrid.setAdapter(mPhotoAdapter);
        }
        mPhotoText.setVisibility(hasPhotos ? View.GONE : View.VISIBLE);
        mPhotosGrid.setVisibility(hasPhotos ? View.VISIBLE : View.GONE);
        // The layout manager is set in every case, so the grid scrolls horizontally whenever it
        // has an adapter.
        LinearLayoutManager photosLayoutManager = new LinearLayoutManager(app, LinearLayoutManager.HORIZONTAL, false);
        mPhotosGrid.setLayoutManager(photosLayoutManager);
        mPhotoLayout.setOnClickListener(view -> onTakePhoto());
    }

    /**
     * Returns false until init has set the manager and item, so icons and popup entries start
     * inactive.
     */
    private boolean isPinned() {
        return mFavMgr != null && mItem != null && mFavMgr.isPinned(mItem);
    }

    private boolean isVisited() {
        return mFavMgr != null && mItem != null && mFavMgr.isVisited(mItem);
    }

    public void onEditNote() {
        if ((mItem == null) || (mFragment == null) || (mFavMgr == null)) {
            return;
        }
        // Pinning before opening the editor makes any item that gets a note a favorite as well.
        mFavMgr.setPinned(mItem, true);
        mFragment.showFragment(NoteDetailsFragment.newInstance(mItem));
        trackAction(mItem.getContentType(), "note", mItem.getDisplayTitle(), "2");
    }

    private void onPhotoDetails(String photoPath) {
        if ((mItem == null) || (mFragment == null)) {
            return;
        }
        // A null path falls back to starting a new photo instead of opening the details screen.
        if (photoPath != null) {
            mFragment.showFragment(PhotoDetailsFragment.newInstance(mItem, photoPath));
        } else {
            onTakePhoto();
        }
    }

    public void onTakePhoto() {
        if ((mItem == null) || (mFragment == null) || (mFavMgr == null)) {
            return;
        }
        mFavMgr.setPinned(mItem, true);
        mFragment.takePhoto(mItem);
        trackAction(mItem.getContentType(), "photo", mItem.getDisplayTitle(), "13");
    }

    private void onAppointment(long eventId) {
        if (mFragment != null) {
            // Appends the id to the calendar events URI, so id 42 gives the events content URI
            // ending in /42, which ACTION_VIEW then opens.
            Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
            Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
            mFragment.startActivity(intent);
        }
    }

    public void onAppointment() {
        if ((mItem == null) || (mFragment == null) || (mFavMgr == null)) {
            return;
        }
        // Only events are looked up for stored appointments; any other item always goes to
        // addAppointment.
        if (mItem instanceof IEvent) {
            List<Appointment> appointmentList = mFavMgr.getAppointments(mItem);
            if ((appointmentList != null) && appointmentList.size() > 0) {
                // Only the first stored appointment is used. If its event id is zero or negative,
                // nothing opens, but the action is still tracked below.
                Appointment appointment = appointmentList.get(0);
                if (appointment.getEventId() > 0) {
                    onAppointment(appointment.getEventId());
                }
            } else {
                mFragment.addAppointment(mItem);
            }
        } else {
            mFragment.addAppointment(mItem);
        }
        trackAction(mItem.getContentType(), "savedate", mItem.getDisplayTitle(), "8");
    }

    public void onShare() {
        if ((mItem == null) || (mFragment == null)) {
            return;
        }
        mFragment.shareItem(mItem);
        // The suffix is added before trackAction applies its prefix, so an event titled "Hall"
        // gets the label "event_Hall_share".
        trackAction(mItem.getContentType(), "share", String.format("%s_share", mItem.getDisplayTitle()), "9");
    }

    private void onFavorite() {
        if (mFavMgr == null) {
            return;
        }
        // The star is refreshed only when togglePinned returns true. Tracking fires only on
        // pinning, not on unpinning.
        if (mFavMgr.togglePinned(mItem)) {
            boolean isPinned = mFavMgr.isPinned(mItem);
            setImageActivated(mFavoriteIcon, isPinned);
            if (isPinned) {
                trackAction(mItem.getContentType(), "bookmark", mItem.getDisplayTitle(), "ECOM_8");
            }
        }
    }

    private void onVisited() {
        if (mFavMgr == null) {
            return;
        }
        // The result of toggleVisited is ignored and the state is read back from the manager.
        mFavMgr.toggleVisited(mItem);
        boolean isVisited = mFavMgr.isVisited(mItem);
        setImageActivated(mVisitedIcon, isVisited);
        if (isVisited) {
            trackAction(mItem.getContentType(), "visited", mItem.getDisplayTitle(), "6");
        }
        // The star is re-read in case toggling visited also changed the pinned state.
        setImageActivated(mFavoriteIcon, isPinned());
    }

    private void setImageActivated(ImageView imageView, boolean activated) {
        imageView.setActivated(activated);
    }

    private void trackAction(String contentType, String actionName, String labelName, String qvTrackingId) {
        // Nothing is sent when there is no tracking manager or the content type is empty.
        if (mTrackingManager != null && !TextUtils.isEmpty(contentType)) {
            String pageFormat = "event_%s";
            // Only the exact type "Exhibitor" gets the exhibitor prefix; every other type uses the
            // event prefix. For example, "Exhibitor" with action "note" and title "Booth 3" sends
            // "exhibitor_note" and "exhibitor_Booth 3".
            if ("Exhibitor".equals(contentType)) {
                pageFormat = "exhibitor_%s";
            }
            actionName = String.format(pageFormat, actionName);
            labelName = String.format(pageFormat, labelName);
            mTrackingManager.trackAction(actionName, qvTrackingId, labelName, true);
        }
    }

    public void showMenuPopup(View popupAnchor) {
        // The anchor only supplies the context; the dialog is placed by gravity, not next to the
        // anchor.
        Context context = popupAnchor.getContext();
        Context wrapper = new ContextThemeWrapper(context, R.style.PopupMenu);
        Dialog menuDialog = new Dialog(wrapper);

        Window window = menuDialog.getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.gravity = Gravity.TOP | Gravity.END;
        // Clearing the dim flag keeps the screen behind the popup from being darkened.
        attrs.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup popupView = (ViewGroup) inflater.inflate(R.layout.common_popup_actions, null, false);
        // Any children the inflated layout brings along are removed, so only the four entries
        // added below appear.
        popupView.removeAllViews();

        // The favorite entry is kept so the visited handler can refresh it when toggling visited
        // changes the pinned state.
        View favoriteAction = addPopupActionItem(inflater, popupView, R.drawable.ic_list_favorite, R.string.exhibitor_favorit, isPinned(), v -> {
            onFavorite();
            v.setActivated(isPinned());
        });

        addPopupActionItem(inflater, popupView, R.drawable.ic_list_check, R.string.common_action_visited, isVisited(), v -> {
            onVisited();
            v.setActivated(isVisited());
            favoriteAction.setActivated(isPinned());
        });

        // Share and appointment entries carry no state and always start deactivated.
        addPopupActionItem(inflater, popupView, R.drawable.ic_exhibitor_sharing, R.string.common_action_share, false, v -> onShare());
        addPopupActionItem(inflater, popupView, R.drawable.ic_exhibitor_appointment, R.string.common_action_appointment, false, v -> onAppointment());

        menuDialog.setContentView(popupView);
        // Taps on entries do not dismiss the dialog; it closes only by cancel, such as back or an
        // outside touch.
        menuDialog.setCancelable(true);
        menuDialog.show();
    }

    private View addPopupActionItem(LayoutInflater inflater, ViewGroup rootView, int iconResId, int titleResId, boolean activated, View.OnClickListener clickListener) {
        // Inflating with the parent but without attaching gives the item the parent's layout
        // params; it is then added explicitly at the end.
        View itemView = inflater.inflate(R.layout.common_popup_action_item, rootView, false);
        TextView textView = itemView.findViewById(R.id.text);
        textView.setText(titleResId);
        textView.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
        // The initial activated state goes on the text view, which carries the icon and the tint.
        textView.setActivated(activated);
        TintUtils.tintText(textView, mHighlightColor);
        itemView.setOnClickListener(clickListener);
        rootView.addView(itemView);
        return itemView;
    }

    /**
     * Hidden views use GONE, so they also give up their layout space.
     */
    public void setVisible(boolean visible) {
        setVisible(mNotesLayout, visible);
        setVisible(mPhotoLayout, visible);
        setVisible(mFavoriteIcon, visible);
        setVisible(mVisitedIcon, visible);
        setVisible(mPhotoIcon, visible);
        setVisible(mPopupButton, visible);
    }

    private void setVisible(View v, boolean visible) {
        // Null views are skipped, so a root view missing one of these ids does not throw here.
        if (v != null) {
            v.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
