/*
 * Keeps one watch list of pinned items per content type, loaded lazily from a JSON file in the app
 * data folder and cached in a map keyed by file name. Each change fetches the list through
 * getWatchList, edits it in memory, then rewrites that type's whole file through storeWatchList;
 * listeners hear of a change only when that write succeeds. Notes, photos, visited flags and
 * non-empty appointment lists all call setPinned first, so attaching data creates the entry.
 * Unpinning flags an item as deleted instead of removing it, and getWatchListRequest turns these
 * inserted and deleted flags into a sync request. Taking a photo is a two-call sequence,
 * createPhotoFile then onPictureTaken, which share the imageFile and imageItem fields.
 */
package com.misalia.messefrankfurt.manager;

import android.app.Activity;
import android.text.TextUtils;

import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.Appointment;
import com.misalia.messefrankfurt.model.Event;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.Session;
import com.misalia.messefrankfurt.model.SpeakerSession;
import com.misalia.messefrankfurt.model.WatchListItem;
import com.misalia.messefrankfurt.model.WatchListRequest;
import com.misalia.messefrankfurt.utils.FileUtils;
import com.misalia.messefrankfurt.utils.GsonUtils;
import com.misalia.messefrankfurt.utils.SortUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FavoriteManager
{
    private final MesseFrankfurtApp app;

    private static final String FILENAME_PINNED_EVENTS = "pinned_events.json";
    private static final String FILENAME_PINNED_EXHIBITORS  = "pinned_exhibitors.json";
    private static final String FILENAME_PINNED_SESSIONS = "pinned_sessions.json";
    private static final String FILENAME_PINNED_BEACONS = "pinned_beacons.json";
    private static final String FILENAME_PINNED_EXHIBITOR_EVENTS = "pinned_exhibitor_events.json";

    /**
     * Called with the item's key and whether the item counts as pinned after the change.
     */
    public interface OnWatchListChangeListener
    {
        void onWatchListChanged(String key, boolean pinned);
    }
    // Listeners
    private CopyOnWriteArrayList<OnWatchListChangeListener> mOnWatchListChangeListeners;
    
    // WatchLists by file name
    private HashMap<String, WatchListItem.WatchList> mWatchListMap;
    //--------------------------------------------------------------------------------------
    public FavoriteManager(MesseFrankfurtApp app)
    {
        this.app = app;
    }

    //--------------------------------------------------------------------------------------
    private void addItemToWatchList(WatchListItem item)
    {
        // A duplicate is found by exact id equality and is ignored, so the existing entry keeps
        // its place and its data.
        WatchListItem.WatchList watchList = getWatchList(item.getContentType());
        if(watchList != null) {
            if (watchList.size() > 0) {
                boolean found = false;
                for (WatchListItem pinOrder : watchList) {
                    if (pinOrder.getId().equals(item.getId())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    watchList.add(item);
                }
            } else {
                watchList.add(item);
            }
        }
    }
    //--------------------------------------------------------------------------------------
    public void addItemToWatchList(WatchListItem item, int index) {
        // Inserts at index only into a non-empty list, so index must lie between 0 and size or add
        // throws IndexOutOfBoundsException; on an empty list the index is ignored and the item is
        // appended.
        WatchListItem.WatchList watchList = getWatchList(item.getContentType());
        if(watchList != null) {
            if (watchList.size() > 0) {
                boolean found = false;
                for (WatchListItem pinOrder : watchList) {
                    if (pinOrder.getId().equals(item.getId())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    watchList.add(index, item);
                }
            } else {
                watchList.add(item);
            }
        }
    }

    //--------------------------------------------------------------------------------------
    public WatchListItem getWatchListItem(IListContent content) {
        WatchListItem retValue = null;
        if(content != null) {
            // Content that wraps another item is looked up by the inner item's sync key and type.
            if(content.getItem() != null) {
                content = content.getItem();
            }
            retValue =  getWatchListItem(content.getSyncKey(), content.getContentType());
        }
        return retValue;
    }
    //--------------------------------------------------------------------------------------
    public WatchListItem getWatchListItem(String id, String contentType)
    {
        // Matching here goes through WatchListItem.matchesId, while the add and remove methods
        // compare getId exactly.
        return getWatchListItem(getWatchList(contentType), id);
    }
    //--------------------------------------------------------------------------------------
    public WatchListItem getWatchListItem(WatchListItem.WatchList watchList, String id)
    {
        WatchListItem retValue = null;
        if(!TextUtils.isEmpty(id) && watchList != null) {
            if (watchList.size() > 0) {
                for (WatchListItem item : watchList) {
                    if (item.matchesId(id)) {
                        retValue = item;
                        break;
                    }
                }
            }
        }
        return retValue;
    }
    //--------------------------------------------------------------------------------------
    private void removeItemFromWatchList(String id, String contentType)
    {
        WatchListItem.WatchList watchList = getWatchList(contentType);
        if(watchList != null) {
            if (watchList.size() > 0) {
                for (WatchListItem pinOrder : watchList) {
                    if (pinOrder.getId().equals(id)) {
                        // Removing inside the for-each is safe only because the loop breaks at
                        // once, before the iterator advances and would throw
                        // ConcurrentModificationException.
                        watchList.remove(pinOrder);
                        break;
                    }
                }
            }
        }
    }
    //--------------------------------------------------------------------------------------
    private void removeItemFromWatchList(IListContent content)
    {
        removeItemFromWatchList(content.getSyncKey(), content.getContentType());
    }
    //--------------------------------------------------------------------------------------
    public boolean storeWatchList(String contentType)
    {
        boolean retValue = false;
        WatchListItem.WatchList watchList = getWatchList(contentType);
        String fileName = getFileNameByType(contentType);
        if(fileName != null) {
            String json = GsonUtils.getInstance().toJson(watchList);
            File dataFolder = FileUtils.getDataDir(app);
            File pinsFile = new File(dataFolder, fileName);
            retValue = FileUtils.writeStringToFile(json, pinsFile);
        }
        return retValue;
    }
    /**
     * Only these five type strings are persisted; any other type, or null, yields null.
     */
    private String getFileNameByType(String contentType) {
        String fileName = null;
        if("Beacon".equals(contentType)) {
            fileName = FILENAME_PINNED_BEACONS;
        }
        else if("Exhibitor".equals(contentType)) {
            fileName = FILENAME_PINNED_EXHIBITORS;
        }
        else if("Event".equals(contentType)) {
            fileName = FILENAME_PINNED_EVENTS;
        }
        else if("Session".equals(contentType)) {
            fileName = FILENAME_PINNED_SESSIONS;
        }
        else if("ExhibitorEvent".equals(contentType)) {
            fileName = FILENAME_PINNED_EXHIBITOR_EVENTS;
        }
        return fileName;
    }
    //--------------------------------------------------------------------------------------
    public WatchListItem.WatchList getWatchList(String contentType)
    {
        WatchListItem.WatchList retValue = null;
        if(mWatchListMap==null) {
            mWatchListMap = new HashMap<>();
        }
        String fileName = getFileNameByType(contentType);
        if(fileName != null) {
            retValue = mWatchListMap.get(fileName);
            if(retValue==null) {
                retValue = restoreWatchList(fileName);
            }
        }
        if(retValue == null) {
            retValue = new WatchListItem.WatchList();
        }
        return retValue;
    }
    //--------------------------------------------------------------------------------------
    public List<String> getWatchListKeys(String contentType) {
        WatchListItem.WatchList watchList = getWatchList(contentType);
        if(watchList != null) {
            return watchList.getKeys();
        }
        return Collections.emptyList();
    }
    //--------------------------------------------------------------------------------------
    private WatchListItem.WatchList restoreWatchList(String fileName)
    {
        WatchListItem.WatchList retValue = null;
        File dataFolder = FileUtils.getDataDir(app);
        // WATCH LIST JSON FILE
        File pinsFile = new File(dataFolder, fileName);
        try {
            String json = FileUtils.getStringFromFile(pinsFile);
            if(!TextUtils.isEmpty(json)) {
                retValue = GsonUtils.getInstance().fromJson(json, WatchListItem.WatchList.class);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        if(retValue == null) {
            retValue = new WatchListItem.WatchList();
        }
        mWatchListMap.put(fileName, retValue);
        return retValue;
    }
    //--------------------------------------------------------------------------------------
    public void setAppointment(IListContent content, ArrayList<Appointment> appointments)
    {
        // APPOINTMENTS STORE
        WatchListItem item;
        // A non-empty list pins the item, creating it if needed. A null or empty list only updates
        // an existing entry, so clearing appointments never creates a pin or unpins one.
        if(appointments != null && appointments.size() > 0) {
            item = setPinned(content, true);
        }
        else {
            item = getWatchListItem(content);
        }

        if(item!=null) {
            item.setAppointments(appointments);
            storeWatchList(content.getContentType());
        }
    }
    public boolean isAppointment(IListContent content) {
        boolean retValue = false;
        // WATCHLIST CHECK
        WatchListItem item = getWatchListItem(content);
        if(item!=null) {
            List<Appointment> list = item.getAppointments();
            if(list!= null && list.size() > 0) {
                retValue = true;
            }
        }
        return retValue;
    }
    public List<Appointment> getAppointments(IListContent content)
    {
        WatchListItem item = getWatchListItem(content);
        if(item!=null) return item.getAppointments();
        return Collections.emptyList();
    }
    //--------------------------------------------------------------------------------------
    public void setNote(IListContent content, String note)
    {
        // Pins the item even when the note is null or empty.
        WatchListItem item = setPinned(content, true);
        if(item!=null) {
            item.setNote(note);
            storeWatchList(content.getContentType());
        }
    }
    public String getNote(IListContent content) {
        String retValue = null;
        WatchListItem item = getWatchListItem(content);
        if(item!=null) {
            retValue = item.getNote();
        }
        return retValue;
    }
    public boolean isNote(IListContent content) {
        return !TextUtils.isEmpty(getNote(content));
    }
    //--------------------------------------------------------------------------------------
    public List<String> getPhotos(IListContent content) {
        WatchListItem item = getWatchListItem(content);
        if(item!=null) {
            return item.getPhotos();
        }
        return Collections.emptyList();
    }
    public void addPhoto(IListContent content, String picture)
    {
        WatchListItem item = setPinned(content, true);
        if(item!=null) {
            List<String> list = item.getPhotos();
            // Photo names are kept unique, and the file is rewritten only when a name is actually
            // added.
            if(!list.contains(picture)) {
                list.add(picture);
                storeWatchList(content.getContentType());
            }
        }
    }
    public void removePhoto(IListContent content, String picture)
    {
        // Removing a photo leaves the item pinned, and the list is rewritten even when the name
        // was not present.
        WatchListItem item = getWatchListItem(content);
        if(item!=null) {
            List<String> list = item.getPhotos();
            list.remove(picture);
            storeWatchList(content.getContentType());
        }
    }
    public boolean isPhoto(IListContent content) {
        return !getPhotos(content).isEmpty();
    }
    //--------------------------------------------------------------------------------------
    public boolean isVisited(IListContent content)
    {
        WatchListItem item = getWatchListItem(content);
        return item != null && item.isVisited();
    }
    public void toggleVisited(IListContent content) {
        // Pins first, so toggling an unpinned item creates an entry with visited set to true.
        WatchListItem item = setPinned(content, true);
        if(item!=null) {
            item.setVisited(!item.isVisited());
            storeWatchList(content.getContentType());
        }
    }
    //--------------------------------------------------------------------------------------
    public boolean hasData(IListContent content)
    {
        WatchListItem item = getWatchListItem(content);
        return item != null && item.hasData();
    }
    //--------------------------------------------------------------------------------------
    public boolean isPinned(String itemId, String type)
    {
        WatchListItem item = getWatchListItem(itemId, type);
        // An entry flagged as deleted still exists in the list but counts as not pinned.
        return item != null && !item.isDeleted();
    }
    //--------------------------------------------------------------------------------------
    public WatchListItem setPinned(IListContent content, boolean pinned)
    {
        WatchListItem item = null;
        if(content!= null && content.getSyncKey()!=null) {
            boolean changed = false;
            item = getWatchListItem(content);
            if (item != null) {
                if (pinned) {
                    // PINNED => INSERTED
                    changed = !item.isInserted();
                    item.setInserted(true);
                }
                else {
                    // UNPINNED => DELETED
                    if(!item.hasData()) {
                        item.setDeleted(true);
                    }
                }
            }
            else if (pinned) {
                // NEW ITEM => INSERT
                item = new WatchListItem(content);
                // INSERTED
                item.setInserted(true);
                addItemToWatchList(item);
                changed = true;
            }

            // The file is written even when nothing changed. Tracking and listener calls both
            // require a successful write and a registered listener list, and tracking also
            // requires a real change.
            if(storeWatchList(content.getContentType()) && mOnWatchListChangeListeners != null) {
                if(item != null && changed) {
                    trackAddToWatchList(content);
                }
                for (OnWatchListChangeListener listener : mOnWatchListChangeListeners) {
                    listener.onWatchListChanged(content.getSyncKey(), item != null && !item.isDeleted());
                }
            }
        }
        return item;
    }

    public boolean isPinned(IListContent content)
    {
        if(content != null) {
            if(content.getItem() != null) {
                content = content.getItem();
            }
            return isPinned(content.getSyncKey(), content.getContentType());
        }
        return false;
    }
    //--------------------------------------------------------------------------------------
    public boolean togglePinned(IListContent content) {
        boolean pinned = !isPinned(content);
        setPinned(content, pinned);
        return isPinned(content) == pinned;
    }
    //--------------------------------------------------------------------------------------
    private void trackAddToWatchList(IListContent content)
    {
        TrackingManager trackingManager = app != null ? app.getTrackingManager() : null;
        if (trackingManager != null && content != null) {
            if ("Exhibitor".equals(content.getContentType())) {
                trackingManager.trackAction("exhibitors_watchlist", "ECOM_8",
                        String.format("exhibitor_%s", content.getDisplayTitle()), false);
            }
            else if (content instanceof Event) {
                Event event = (Event) content;
                String program = event.getProgram();
                String displayTitle = event.getTitle();
                if(!TextUtils.isEmpty(program) && !TextUtils.isEmpty(displayTitle)) {
                    trackingManager.trackAction(String.format("%s_watchlist", program), "ECOM_8",
                            String.format("%s_%s", program, displayTitle), false);
                }
            }
            else if (content instanceof SpeakerSession) {
                trackingManager.trackAction("speaker_session_watchlist", "ECOM_8",
                        String.format("speaker_session_%s", content.getDisplayTitle()), false);
            }
            else if (content instanceof Session) {
                trackingManager.trackAction("session_watchlist", "ECOM_8",
                        "session_" + content.getDisplayTitle(), false);
            }
        }
    }
    //--------------------------------------------------------------------------------------
    public void addOnWatchListChangeListener(OnWatchListChangeListener listener)
    {
        // CopyOnWriteArrayList lets a listener add or remove listeners while being notified
        // without breaking the loop; the same listener is never added twice.
        if(mOnWatchListChangeListeners == null) {
            mOnWatchListChangeListeners = new CopyOnWriteArrayList<>();
        }
        if(!mOnWatchListChangeListeners.contains(listener)) {
            mOnWatchListChangeListeners.add(listener);
        }
    }

    public void removeOnWatchListChangeListener(OnWatchListChangeListener listener)
    {
        if(mOnWatchListChangeListeners!=null) {
            mOnWatchListChangeListeners.remove(listener);
        }
    }
    //--------------------------------------------------------------------------------------
    public void reorderItems(final List<IListContent> items, String contentType)
    {
        if (items != null && items.size() > 0)
        {
            WatchListItem.WatchList watchList = getWatchList(contentType);
            if(watchList != null) {
            // Order is taken from items.indexOf, so an entry not found in items gets -1 and sorts
            // before all found ones. Collections.sort is stable, so such entries keep their
            // relative order.
            Collections.sort(watchList, (item, item1)
                            -> SortUtils.compareInt(items.indexOf(item), items.indexOf(item1)));
            storeWatchList(contentType);
            }
        }
    }
    //--------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------
    public boolean storeItem(WatchListItem item)
    {
        boolean changed = false;
        if(item != null) {
            addItemToWatchList(item);
            changed = storeWatchList(item.getContentType());
            if(changed) {
                if(mOnWatchListChangeListeners != null) {
                    for (OnWatchListChangeListener listener : mOnWatchListChangeListeners) {
                        listener.onWatchListChanged(item.getId(), true);
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Unlike storeItem(item), this variant notifies no listeners.
     */
    public boolean storeItem(WatchListItem item, int position)
    {
        boolean changed = false;
        if(item != null) {
            addItemToWatchList(item, position);
            changed = storeWatchList(item.getContentType());
        }
        return changed;
    }

    /**
     * Drops the entry outright instead of flagging it deleted, so it also disappears from later
     * sync requests. Listeners are called only when notify is true and the write succeeds.
     */
    public boolean removeItem(String itemId, String type, boolean notify)
    {
        boolean changed = false;
        if(itemId != null) {
            removeItemFromWatchList(itemId, type);
            WatchListItem.WatchList watchList = getWatchList(type);
            if(watchList != null) {
                changed = storeWatchList(type);
                if (changed && notify) {
                    if (mOnWatchListChangeListeners != null) {
                        for (OnWatchListChangeListener listener : mOnWatchListChangeListeners) {
                            listener.onWatchListChanged(itemId, false);
                        }
                    }
                }
            }
        }
        return changed;
    }
    //--------------------------------------------------------------------------------------
    public WatchListRequest getWatchListRequest()
    {
        String exhibitionKey = null;
        if(app != null) {
            exhibitionKey = app.getDataModelManager().getEventsExhibitionKey();
        }
        WatchListRequest request = new WatchListRequest(exhibitionKey);

        // Only the Exhibitor and Event lists are synced.
        String[] types = new String[]{"Exhibitor", "Event"};
        for(String type : types) {
            WatchListItem.WatchList watchList = getWatchList(type);
            if (watchList != null) {
                for (WatchListItem item : watchList) {
                    // persist type 2: delete, 1: add
                    if (item.isDeleted()) {
                        request.addKey(item.getId(), item.getFairId(), type, WatchListRequest.ACTION_DELETE);
                    }
                    if (item.isInserted()) {
                        request.addKey(item.getId(), item.getFairId(), type, WatchListRequest.ACTION_INSERT);
                    }
                }
            }
        }
        return request;
    }
    //--------------------------------------------------------------------------------------
    private File imageFile;
    private IListContent imageItem;
    /**
     * Only one capture can be pending: the content and the new file are kept in fields for
     * onPictureTaken, and a second call replaces them. The item is pinned first, and null is
     * returned if that fails.
     */
    public File createPhotoFile(IListContent content)
    {
        imageItem = content;
        imageFile = null;
        if(setPinned(content, true)!=null) {
            imageFile = FileUtils.createImageFile(app.getApplicationContext());
        }
        return imageFile;
    }
    //--------------------------------------------------------------------------------------
    private Date startDate;
    private Date endDate;
    //--------------------------------------------------------------------------------------
    public void onPictureTaken(int resultCode)
    {
        // A cancelled or failed capture deletes the empty file; a successful one stores only the
        // file name, not the path. Both fields are cleared either way, so a repeated call does
        // nothing.
        if(imageFile != null) {
            if(resultCode!=Activity.RESULT_OK) {
                // DELETE PHOTO FILE
                imageFile.delete();
            }
            else {
                // ADD PHOTO TO LIST
                addPhoto(imageItem, imageFile.getName());
            }
        }
        imageFile = null;
        imageItem = null;
    }

}
