/*
 * Keeps a separate sort order for each of three watch-list content kinds, sorts mixed lists of
 * entries by that order, and then gives each entry a section label. Orders are chosen by
 * content-type string: "Event" and "Session" have their own slots, and every other type falls to
 * the exhibitor slot. The sort methods return false, leaving the list untouched, when the stored
 * order is not one they handle. Comparators inspect getItem() of each entry, so the wrapped
 * content decides both type and order.
 */
package com.misalia.messefrankfurt.model;

import android.content.Context;

import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.utils.SortUtils;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;

public class WatchListFilter
        implements IWatchListFilter {

    private String mSessionSortOrder;
    private String mEventSortOrder;
    private String mExhibitorSortOrder;
    /**
     * Created lazily in getDay with the default locale, and transient so it is left out when the
     * filter is serialized.
     */
    private transient SimpleDateFormat mDayFormat;

    /**
     * Defaults: events and sessions sort by time, exhibitors by name.
     */
    public WatchListFilter() {
        mSessionSortOrder = "time";
        mEventSortOrder = "time";
        mExhibitorSortOrder = "name";
    }

    public String getSortOrder(String contentType) {
        String sortOrder;
        if ("Event".equals(contentType)) {
            sortOrder = mEventSortOrder;
        } else if ("Session".equals(contentType)) {
            sortOrder = mSessionSortOrder;
        } else {
            sortOrder = mExhibitorSortOrder;
        }
        return sortOrder;
    }

    public void setSortOrder(String contentType, String watchlistSortOrder) {
        if ("Event".equals(contentType)) {
            mEventSortOrder = watchlistSortOrder;
        } else if ("Session".equals(contentType)) {
            mSessionSortOrder = watchlistSortOrder;
        } else {
            mExhibitorSortOrder = watchlistSortOrder;
        }
    }

    /**
     * The interface's single-argument accessors do nothing here; callers must use the content-type
     * variants for an effect.
     */
    @Override
    public void setSortOrder(String watchlistSortOrder) {
    }

    @Override
    public String getSortOrder() {
        return null;
    }

    /**
     * Only time and location are handled for events; any other stored order, relevance included,
     * returns false.
     */
    public boolean sortEvents(List<IListContent> loadedModels) {
        if ("time".equals(mEventSortOrder)) {
            sortByTime(loadedModels);
        } else if ("location".equals(mEventSortOrder)) {
            sortByLocation(loadedModels);
        } else {
            return false;
        }
        return true;
    }

    public boolean sortSessions(List<IListContent> loadedModels) {
        if ("relevance".equals(mSessionSortOrder)) {
            sortByRelevance(loadedModels);
        } else if ("time".equals(mSessionSortOrder)) {
            sortByTime(loadedModels);
        } else if ("location".equals(mSessionSortOrder)) {
            sortByLocation(loadedModels);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Location order delegates to the hall sort with a null second argument and the given halls.
     * Other orders, such as special, return false here and are handled through
     * sortExhibitorsBySpecial.
     */
    public boolean sortExhibitors(List<IListContent> loadedModels, List<String> halls, Context context) {
        if ("name".equals(mExhibitorSortOrder)) {
            ExhibitorFilter.sortByName(loadedModels);
        } else if ("location".equals(mExhibitorSortOrder)) {
            ExhibitorFilter.sortByHall(loadedModels, null, halls, context);
        } else if ("country".equals(mExhibitorSortOrder)) {
            ExhibitorFilter.sortByCountry(loadedModels, context);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Entries rank as event, session, then other. For two sessions the relevance comparison
     * replaces the rank result. All sections are then cleared, so relevance order shows no
     * headers.
     */
    private void sortByRelevance(List<IListContent> loadedModels) {
        Collections.sort(loadedModels, (o1, o2) -> {
            final IListContent content1 = o1.getItem();
            final IListContent content2 = o2.getItem();
            int compare = Integer.compare(typeRank(content1), typeRank(content2));
            if (content1 instanceof Session && content2 instanceof Session) {
                compare = SessionFilter.compareByRelevance((Session) content1, (Session) content2);
            }
            return compare;
        });
        for (IListContent iListContent : loadedModels) {
            iListContent.setSection("");
        }
    }

    /**
     * Two events or two sessions use their own location comparison; mixed or other types fall back
     * to type rank. Sections then become an event's stage title or a session's location, with null
     * replaced by "" so a header is never null.
     */
    private void sortByLocation(List<IListContent> loadedModels) {
        Collections.sort(loadedModels, (o1, o2) -> {
            final IListContent c1 = o1.getItem();
            final IListContent c2 = o2.getItem();
            int compare;
            if (c1 instanceof Event && c2 instanceof Event) {
                compare = EventFilter.compareByLocation((Event) c1, (Event) c2);
            } else if (c1 instanceof Session && c2 instanceof Session) {
                compare = SessionFilter.compareByLocation((Session) c1, (Session) c2);
            } else {
                compare = Integer.compare(typeRank(c1), typeRank(c2));
            }
            return compare;
        });
        for (final IListContent iListContent : loadedModels) {
            final IListContent item = iListContent.getItem();
            String section = null;
            if (item instanceof Event) {
                section = ((Event) item).getStageTitle();
            } else if (item instanceof Session) {
                section = ((Session) item).getLocation();
            }
            if (section == null) {
                section = "";
            }
            iListContent.setSection(section);
        }
    }

    /**
     * Events come first, then sessions, then everything else ordered by normalized display title.
     * Within events or sessions the type's own time comparison decides. For example, an event
     * against a session gives -1, and a session against an event gives 1. Each entry's section
     * then becomes its formatted start day.
     */
    private void sortByTime(List<IListContent> loadedModels) {
        Collections.sort(loadedModels, (o1, o2) -> {
            final IListContent c1 = o1.getItem();
            final IListContent c2 = o2.getItem();
            int compare;
            if (c1 instanceof Event) {
                compare = (c2 instanceof Event) ? EventFilter.compareByTime((Event) c1, (Event) c2) : -1;
            } else if (c1 instanceof Session) {
                compare = (c2 instanceof Session) ? SessionFilter.compareByTime((Session) c1, (Session) c2) : ((c2 instanceof Event) ? 1 : -1);
            } else {
                if (c2 instanceof Event || c2 instanceof Session) {
                    compare = 1;
                } else {
                    // Titles of the wrapper entries are used here, not those of the unwrapped
                    // content.
                    compare = SortUtils.compareTextNormalized((o1).getDisplayTitle(), (o2).getDisplayTitle());
                }
            }
            return compare;
        });
        for (final IListContent iListContent : loadedModels) {
            final IListContent obj = iListContent.getItem();
            iListContent.setSection(getDay(obj));
        }
    }

    /**
     * Rank 0 for events, 1 for sessions and 2 for anything else, null included.
     */
    private static int typeRank(final IListContent item) {
        if (item instanceof Event) {
            return 0;
        }
        return (item instanceof Session) ? 1 : 2;
    }

    /**
     * Pattern gives an abbreviated weekday, then day.month.year. Content that is neither an event
     * nor a session gets "".
     */
    private String getDay(final IListContent item) {
        if (mDayFormat == null) {
            mDayFormat = new SimpleDateFormat("EEE, dd.MM.yyyy");
        }
        String section = "";
        if (item instanceof Event) {
            Event event = (Event) item;
            section = mDayFormat.format(event.getParsedStartDate());
        }
        if (item instanceof Session) {
            Session session = (Session) item;
            section = mDayFormat.format(session.getParsedStartDate());
        }
        return section;
    }

    /**
     * Delegates to the static ExhibitorFilter helper with the application's specials; a null
     * application gives null.
     */
    public List<IListContent> sortExhibitorsBySpecial(List<IListContent> loadedModels, final MesseFrankfurtApp application) {
        List<IListContent> listContentList = null;
        if (application != null) {
            listContentList = ExhibitorFilter.sortBySpecial(loadedModels, application.getDataModelManager().getSpecials());
        }
        return listContentList;
    }

    /**
     * Uses the same type-to-slot mapping as getSortOrder, so any type other than event or session
     * checks the exhibitor order.
     */
    public boolean isSortByLocation(String contentType) {
        return "location".equals(getSortOrder(contentType));
    }
}
