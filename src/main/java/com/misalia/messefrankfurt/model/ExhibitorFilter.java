/*
 * Holds the exhibitor search and filter settings, applies them to exhibitor lists and arranges
 * list rows into sections. Setters store filter values and set a modified flag when a value
 * actually changes, and callers read it through isModified to decide whether to search again.
 * getFilteredList runs matches over a base list, while setResultsPosition and getStart drive paged
 * online results. The static sort helpers rewrite each row's section (hall, country, special or
 * none), add ADD-typed copies for rows that belong to several sections, and sort by section and
 * sort string. getSelectedFilterItems and getFilteredDisplay turn active filters back into labels
 * and drop values the data model no longer lists.
 */
package com.misalia.messefrankfurt.model;

import android.content.Context;
import android.text.TextUtils;

import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.utils.HallMapper;
import com.misalia.messefrankfurt.utils.SortUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A string filter is off when it is null or empty, and a Boolean filter is off when it is null.
 * Each setter marks the filter modified so a caller knows a new search is due.
 */
public class ExhibitorFilter implements Comparator<Exhibitor> {

    /**
     * Offline orders accepted by isValidSortOrder are name, location and country; online ones are
     * name and relevance. sortOffline dispatches on these exact strings.
     */
    public static final String SORT_BY_NAME = "name";
    public static final String SORT_BY_LOCATION = "location";
    public static final String SORT_BY_COUNTRY = "country";
    public static final String SORT_BY_RELEVANCE = "relevance";

    /**
     * Bit flags for searchMode arguments. getSortOrder, setSortOrder and isValidSortOrder test
     * only the offline bit, so a mode with both bits set (3) is treated as offline, and any mode
     * without it, including 0, is treated as online.
     */
    public static final int SEARCH_MODE_OFFLINE = 0x1;
    public static final int SEARCH_MODE_ONLINE = 0x2;

    // number of items to load during a single call
    private static final int DEFAULT_MAX_RESULTS = 40;

    // this is an invalid hall id number and will ensure this section sort will be last
    private static final String DEFAULT_SECTION = ".";

    /**
     * Content type given to the row copies made by sortBySpecial and sortByHall. sortByName drops
     * every row of this type, while sortByCountry and sortByHall drop the ones that are not
     * IExhibitor, so copies from an earlier sort do not pile up.
     */
    private static final String CONTENT_TYPE_ADD = "ADD";   // list content type for supplemental items

    // json fields
    private String query;
    /**
     * Offline and online searches keep separate sort orders; clearSort resets them to name and
     * relevance.
     */
    private String onlineSortOrder;
    private String offlineSortOrder;
    private String location;
    private String categoryId;
    private String countryISO3;
    /**
     * A null value means the filter is not set. isEmpty counts any non-null value, even false, as
     * an active filter, but matches applies novelty and pressRelease only when they are true.
     */
    private Boolean novelty;
    private Boolean pressRelease;
    private String specialId;
    private String zoneId;
    /**
     * Keyed by fair id. The map is created lazily by getParallelFairs or toggleParallelFair, and
     * apply shares it by reference with the copy.
     */
    private HashMap<String, ParallelFairFilterModel> parallelFairs;

    // tracks changes to the filter so that it is known whether a new search is needed
    private transient boolean modified;
    /**
     * Word split of query, cached by getQueries; setQuery nulls it so the next call splits the
     * query again.
     */
    private transient String[] queries;
    /**
     * Product ids passed to setNovelty. The novelty test in matches is skipped while this is null,
     * and apply does not copy it.
     */
    private transient HashSet<String> productIds;

    /**
     * Last list built by getFilteredList; clearFilter and setResultsPosition discard it.
     */
    private transient List<Exhibitor> mFilteredList;
    /**
     * Paging cursor for online results; getStart derives the request offset from it and
     * maxResults.
     */
    private transient int resultsPosition;
    private int resultsTotal;
    private transient int maxResults = DEFAULT_MAX_RESULTS;
    /**
     * Display labels for the active filters. Toggles and Boolean setters clear a label when its
     * filter is removed, and getFilteredDisplay and getSelectedFilterItems read these labels.
     */
    private String categoryDisplay;
    private String locationDisplay;
    private String countryDisplay;
    private String specialDisplay;
    private String noveltyDisplay;
    private String pressReleaseDisplay;
    private String zoneDisplay;

    /**
     * Fair context set by setCurrentFairId. When hasParallelFair is true, matchesFair limits
     * exhibitors by the parallel fair map, and getParallelFairs seeds that map with the current
     * fair.
     */
    private String currentFairId;
    private String currentFairTitle;
    private boolean hasParallelFair;

    private String visitedDisplay;
    private String noteDisplay;
    private String photoDisplay;
    private String appointmentDisplay;

    /**
     * Favourite-based flags, combined with OR in matches: an exhibitor passes if it satisfies any
     * enabled flag.
     */
    private Boolean visited;
    private Boolean note;
    private Boolean photo;
    private Boolean appointment;


    /**
     * A new filter starts with the default sort orders and no filters. The flag set by clearSort
     * stays true, so a fresh filter reports isModified.
     */
    public ExhibitorFilter() {
        clearSort();
    }

    /**
     * apply marks the target modified, so the flag is reset to present the copy as unchanged.
     * Transient state such as productIds, the query split and the paging position is not taken
     * over, and maxResults falls back to its default of 40.
     */
    public ExhibitorFilter(ExhibitorFilter copy) {
        apply(copy);
        modified = false;
    }

    /**
     * Copies every filter value, sort order, fair setting and label, but not productIds, the
     * cached query split, the filtered list or the paging fields. It always marks this filter
     * modified, even when nothing differs.
     */
    public void apply(ExhibitorFilter filter) {
        modified = true;
        query = filter.query;
        onlineSortOrder = filter.onlineSortOrder;
        offlineSortOrder = filter.offlineSortOrder;
        location = filter.location;
        countryISO3 = filter.countryISO3;
        categoryId = filter.categoryId;
        specialId = filter.specialId;
        zoneId = filter.zoneId;
        novelty = filter.novelty;
        pressRelease = filter.pressRelease;
        // Assigns the same map instance, so a later toggleParallelFair call on either filter
        // changes both.
        parallelFairs = filter.parallelFairs;
        currentFairId = filter.currentFairId;
        currentFairTitle = filter.currentFairTitle;
        hasParallelFair = filter.hasParallelFair;

        categoryDisplay = filter.categoryDisplay;
        locationDisplay = filter.locationDisplay;
        countryDisplay = filter.countryDisplay;
        specialDisplay = filter.specialDisplay;
        noveltyDisplay = filter.noveltyDisplay;
        pressReleaseDisplay = filter.pressReleaseDisplay;
        zoneDisplay = filter.zoneDisplay;

        visited = filter.visited;
        note = filter.note;
        photo = filter.photo;
        appointment = filter.appointment;

        visitedDisplay = filter.visitedDisplay;
        noteDisplay = filter.noteDisplay;
        photoDisplay = filter.photoDisplay;
        appointmentDisplay = filter.appointmentDisplay;
    }

    public void clearSort() {
        modified = true;
        onlineSortOrder = SORT_BY_RELEVANCE;
        offlineSortOrder = SORT_BY_NAME;
    }

    /**
     * Removes all filter values and labels and resets paging. The query, the sort orders and the
     * current fair settings are kept, so a text search survives clearing the filters.
     */
    public void clearFilter() {
        modified = true;
        resultsPosition = 0;
        resultsTotal = 0;
        location = null;
        countryISO3 = null;
        categoryId = null;
        specialId = null;
        zoneId = null;
        locationDisplay = null;
        countryDisplay = null;
        categoryDisplay = null;
        specialDisplay = null;
        zoneDisplay = null;
        novelty = null;
        pressRelease = null;
        mFilteredList = null;
        parallelFairs = null;

        visited = null;
        note = null;
        photo = null;
        appointment = null;

        visitedDisplay = null;
        noteDisplay = null;
        photoDisplay = null;
        appointmentDisplay = null;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public String getQuery() {
        return query;
    }

    // filter-specific set and get methods as there are other filter properties that do some
    // extra things if value change beyond just setting a field value
    public void setQuery(String query) {
        // Only a real change clears the cached word split and marks the filter modified;
        // TextUtils.equals treats two nulls as equal.
        if (!TextUtils.equals(query, this.query)) {
            this.query = query;
            queries = null;
            setModified(true);
        }
        // Paging restarts on every call, even when the query is unchanged.
        resultsPosition = 0;
    }

    /**
     * Returns null for a null base list. When no filter is active and no parallel fair applies, it
     * returns the base list itself rather than a copy, so changes to the result also change the
     * caller's list.
     */
    public List<Exhibitor> getFilteredList(List<Exhibitor> baseList, FavoriteManager favoriteManager) {
        if (baseList == null) {
            return null;
        }
        // hasParallelFair forces filtering even when isEmpty is true, because matchesFair may
        // still exclude exhibitors.
        if (hasParallelFair || !isEmpty()) {
            mFilteredList = new ArrayList<>();
            for(Exhibitor exhibitor : baseList) {
                // check if the exhibitor is filtered out
                if (matches(exhibitor, favoriteManager)) {
                    if (mFilteredList != null) {
                        mFilteredList.add(exhibitor);
                    }
                }
            }
            // Clears modified after a filtering pass, so isModified reports false until a setter
            // changes a value again.
            setModified(false);
            return mFilteredList;
        }

        // no filters enabled -- no need to return a copy of the existing list
        return baseList;
    }

    /**
     * Tests the field filters first and returns false at the first mismatch; a null exhibitor
     * never matches. The favourite flags form one group that passes when any enabled flag matches.
     * The text query is checked last and requires the exhibitor to match all words.
     */
    public boolean matches(Exhibitor exhibitor, FavoriteManager favoriteManager) {
        if (exhibitor != null) {
            // check all active exhibitor filters and return false if any do not match the values
            if (countryISO3 != null && !exhibitor.matchesCountry(countryISO3)) {
                return false;
            }
            if (location != null && !exhibitor.matchesHall(location)) {
                return false;
            }
            if (zoneId != null && !exhibitor.matchesZone(zoneId)) {
                return false;
            }
            if (categoryId != null && !exhibitor.matchesCategory(categoryId)) {
                return false;
            }
            if (specialId != null && !exhibitor.matchesSpecial(specialId)) {
                return false;
            }
            // The press release filter excludes exhibitors only while it is set to true.
            if (pressRelease != null && pressRelease && !exhibitor.hasPressRelease()) {
                return false;
            }
            // The novelty filter applies only when setNovelty supplied product ids. With novelty
            // true but productIds null, this check excludes no exhibitor.
            if (novelty != null && novelty && productIds != null && !exhibitor.matchesOneProduct(productIds)) {
                return false;
            }
            if (!matchesFair(exhibitor)) {
                return false;
            }
            // Example: with visited and photo enabled, an exhibitor that only has a photo passes.
            // With no flag enabled, this group never rejects anyone. A null favoriteManager
            // rejects every exhibitor as soon as any flag is on.
            boolean matchesFavoriteFilter = false;
            if (favoriteManager != null &&
                    ((isVisited() && favoriteManager.isVisited(exhibitor)) ||
                    (isNote() && favoriteManager.isNote(exhibitor)) ||
                    (isPhoto() && favoriteManager.isPhoto(exhibitor)) ||
                    (isAppointment() && favoriteManager.isAppointment(exhibitor)))) {
                matchesFavoriteFilter = true;
            }
            if (!matchesFavoriteFilter && (isVisited() || isNote() || isPhoto() || isAppointment())) {
                return false;
            }
            // An empty query yields an empty array, which skips the text check.
            String[] queryFilter = getQueries();
            if (queryFilter != null && queryFilter.length > 0 && !exhibitor.matchesAll(queryFilter)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Without parallel fairs every exhibitor passes. Otherwise the exhibitor is checked against
     * the lazily built fair map and the current fair id.
     */
    public boolean matchesFair(Exhibitor exhibitor) {
        if (hasParallelFair) {
            return exhibitor.matchesParallelFairs(getParallelFairs(), currentFairId);
        }
        return true;
    }

    /**
     * Sets each exhibitor row's section to its country display name. The section is an empty
     * string when the ISO3 code or the name is missing, so all such rows share one section.
     * Non-exhibitor ADD rows are removed, and other non-exhibitor rows keep their section. Sorting
     * uses no custom order: section text first, then sort string.
     */
    public static void sortByCountry(List<IListContent> items, Context context) {
        if (items == null || items.isEmpty()) {
            return;
        }

        // start by setting section name
        for (Iterator<IListContent> iterator = items.iterator(); iterator.hasNext();) {
            IListContent item = iterator.next();
            if (item instanceof IExhibitor) {
                String sectionName = null;
                String iso3 = ((IExhibitor) item).getCountryISO3();
                if (!TextUtils.isEmpty(iso3)) {
                    sectionName = DataModelManager.getCountryDisplayName(context, iso3);
                }
                if (sectionName == null) {
                    sectionName = "";
                }
                item.setSection(sectionName);
            } else if (CONTENT_TYPE_ADD.equals(item.getContentType())) {
                iterator.remove();
            }
        }
        sortBySection(items, null);
    }

    /**
     * Sorts by sort string first. It then removes null rows and every ADD-typed row and clears the
     * section of the rest, so the list shows no headers. Nulls compare lowest in sortBySort, so
     * removing them after the sort leaves the order of the other rows unchanged.
     */
    public static void sortByName(List<IListContent> items) {
        if (items == null || items.isEmpty()) {
            return;
        }

        sortBySort(items);
        for (Iterator<IListContent> iterator = items.iterator(); iterator.hasNext();) {
            IListContent item = iterator.next();
            // remove any helper sections
            if (item != null && !CONTENT_TYPE_ADD.equals(item.getContentType())) {
                item.setSection(null);
            } else {
                iterator.remove();
            }
        }
    }

    /**
     * Builds and returns a new list and does not reorder the input. Returns null, not an empty
     * list, for null or empty input. Only IExhibitor rows are carried over; other rows are
     * dropped.
     */
    public static List<IListContent> sortBySpecial(List<IListContent> items, LinkedHashMap<String, Special> specialList) {
        if (items == null || items.isEmpty()) {
            return null;
        }

        // there is a special sort that has to be done here because an exhibitor can belong to one or
        // more special, and since we want to show each one by itself, we have to create copies in
        // some cases and will need a new list to hold them
        List<IListContent> sorted = new ArrayList<>();
        for (IListContent item : items) {
            if (item instanceof IExhibitor) {
                List<String> specials = ((IExhibitor) item).getSpecials();
                if (specials != null && specials.size() > 0 && specialList != null) {
                    // add a copy of listContent for each allowed special
                    for (String id : specials) {
                        // Example: an exhibitor in specials s1 and s2 yields two ADD copies, one
                        // in each special's display-title section, and the original row is not
                        // added. An id missing from specialList gets the single-space section.
                        IListContent special = new SpecialListContent(item, CONTENT_TYPE_ADD);
                        Special displaySpecial = specialList.get(id);
                        special.setSection(displaySpecial != null ? displaySpecial.getDisplayTitle() : " ");
                        sorted.add(special);
                    }
                } else {
                    // no special case, so just add it to the sorted list
                    item.setSection(" ");
                    sorted.add(item);
                }
            }
        }
        sortBySection(sorted, null);
        return sorted;
    }

    /**
     * Gives each exhibitor row a hall section mapped through HallMapper. When no location filter
     * is set, it adds an ADD copy for every further hall, so the exhibitor appears under each of
     * its halls. Old non-exhibitor ADD rows are removed first, and the list is then sorted with
     * sectionSort.
     */
    public static void sortByHall(List<IListContent> items, String location, List<String> sectionSort, Context context) {
        if (items == null || items.isEmpty()) {
            return;
        }

        // handle any exhibitors that are present in multiple halls; copies are collected
        // separately since the list can only be added to after iterating through it
        Collection<IListContent> addItems = new ArrayList<>();
        // An explicit iterator is used so old ADD rows can be removed safely during the loop.
        for (Iterator<IListContent> iterator = items.iterator(); iterator.hasNext();) {
            IListContent item = iterator.next();
            if (item instanceof IExhibitor) {
                List<String> halls = ((IExhibitor) item).getHalls();
                if (halls != null && halls.size() > 0) {
                    // if the hall doesn't match, we need to create a duplicate as it could be listed
                    // under multiple sections (only when no location filter is set)
                    for (int i = 0; i < halls.size(); i++) {
                        String hall = HallMapper.getHallId(context, halls.get(i));
                        // Example: halls [A, B, C] with no location gives the row section A plus
                        // copies in B and C. With location B, the row first takes A and is then
                        // overwritten with B, and no copies are made. With location D, the row
                        // stays in A.
                        if (i == 0 || (location != null && location.equals(hall))) {
                            item.setSection(hall);
                        } else if (location == null) {
                            // add a copy of listContent with different hall for section
                            IListContent allhall = new SpecialListContent(item, CONTENT_TYPE_ADD);
                            allhall.setSection(hall);
                            addItems.add(allhall);
                        }
                    }
                } else {
                    // now handle really weird case where section is not set
                    item.setSection(DEFAULT_SECTION);
                }
            } else if (CONTENT_TYPE_ADD.equals(item.getContentType())) {
                iterator.remove();
            }
        }
        // Copies are appended unsorted; the following sort moves them into their sections.
        items.addAll(addItems);

        sortBySection(items, sectionSort);
    }

    /**
     * Sorts in place by section, then by sort string, and null rows sort first. With a non-empty
     * sectionSort, sections follow their position in that list. With an empty sectionSort, section
     * texts are compared as numbers. In both cases ties are broken by the matching part of the
     * display subtitle. A null sectionSort skips all three steps.
     */
    public static void sortBySection(final List<? extends IListContent> items, final List<String> sectionSort) {
        final boolean useCustomSort = sectionSort != null;
        if (items == null || items.isEmpty()) {
            return;
        }

        Collections.sort(items, (lhs, rhs) -> {
            if (lhs == rhs) return 0;

            // cover any unexpected null data
            if (lhs == null) return -1;

            if (rhs == null) return 1;

            int result = 0;
            if (useCustomSort) {
                if (sectionSort.size() > 0) {
                    // Example: sectionSort ["3", "1"] puts section 3 (index 0) before section 1
                    // (index 1). A section not in the list gets Integer.MAX_VALUE and sorts after
                    // both, and two unknown sections tie and fall through to the next keys.
                    int lhsIndex = sectionSort.indexOf(lhs.getSection());
                    if (lhsIndex < 0) {
                        lhsIndex = Integer.MAX_VALUE;
                    }
                    int rhsIndex = sectionSort.indexOf(rhs.getSection());
                    if (rhsIndex < 0) {
                        rhsIndex = Integer.MAX_VALUE;
                    }
                    result = SortUtils.compareInt(lhsIndex, rhsIndex);
                } else {
                    // DEFAULT_SECTION is compared as the text of Integer.MAX_VALUE, so it falls
                    // behind real numbered sections in the numeric comparison.
                    if (DEFAULT_SECTION.equals(lhs.getSection())) {
                        result = SortUtils.compareTextAsNumber(String.valueOf(Integer.MAX_VALUE), rhs.getSection());
                    } else if (DEFAULT_SECTION.equals(rhs.getSection())) {
                        result = SortUtils.compareTextAsNumber(lhs.getSection(), String.valueOf(Integer.MAX_VALUE));
                    } else {
                        result = SortUtils.compareTextAsNumber(lhs.getSection(), rhs.getSection());
                    }
                }
                if (result == 0) {
                    // Within one section, rows are ordered by the part of their subtitle that
                    // names that section, so a hall copy sorts by its entry in that hall.
                    result = SortUtils.compareText(getDisplayLocationString(lhs), getDisplayLocationString(rhs));
                }
            }
            if (result == 0) {
                // These final keys apply in every mode: normalized section text, then normalized
                // sort string.
                result = SortUtils.compareTextNormalized(lhs.getSection(), rhs.getSection());
            }
            if (result == 0) {
                result = SortUtils.compareTextNormalized(lhs.getSortString(), rhs.getSortString());
            }
            return result;
        });
    }

    /**
     * Returns the whole subtitle unless it splits on "; " into several parts; in that case it
     * returns the first non-empty part that contains the row's section. Example: subtitle "Hall 3
     * A1; Hall 4 B2" with section 4 gives "Hall 4 B2". When no part contains the section, the
     * whole subtitle is returned.
     */
    private static String getDisplayLocationString(IListContent content) {
        String location = content.getDisplaySubTitle();
        String[] splitLocationString = null;
        if (!TextUtils.isEmpty(content.getDisplaySubTitle())) {
            splitLocationString = content.getDisplaySubTitle().split("; ");
        }

        if (splitLocationString != null && splitLocationString.length > 1) {
            for (String string : splitLocationString) {
                if (!TextUtils.isEmpty(string) && string.contains(content.getSection())) {
                    location = string;
                    break;
                }
            }
        }
        return location;
    }

    /**
     * Sorts in place by normalized sort string, with a null row comparing lower than any other
     * row.
     */
    public static void sortBySort(List<IListContent> baseList) {
        Collections.sort(baseList, (lhs, rhs) -> {
            // cover any unexpected null data
            if (lhs == null) return -1;

            if (rhs == null) return 1;

            return SortUtils.compareTextNormalized(lhs.getSortString(), rhs.getSortString());
        });
    }

    /**
     * Applies the offline sort order to the rows in place and returns true. When the offline order
     * is not name, location or country, it returns false and leaves the rows untouched. The
     * location sort passes the current location filter, which decides whether multi-hall rows are
     * duplicated.
     */
    public boolean sortOffline(List<IListContent> items, List<String> sectionSort, Context context) {
        if (SORT_BY_NAME.equals(offlineSortOrder)) {
            sortByName(items);

            return true;

        } else if (SORT_BY_LOCATION.equals(offlineSortOrder)) {

            sortByHall(items, location, sectionSort, context);

            return true;

        } else if (SORT_BY_COUNTRY.equals(offlineSortOrder)) {

            sortByCountry(items, context);

            return true;
        }
        return false;
    }

    public String getOnlineSortOrder() {
        return onlineSortOrder;
    }

    public String getLocation() {
        return location;
    }

    /**
     * Like the other id setters, this marks the filter modified only when the value changes. It
     * leaves the display label alone, so callers set the label separately or use toggleLocation.
     */
    public void setLocation(String location) {
        if (!TextUtils.equals(location, this.location)) {
            this.location = location;
            setModified(true);
        }
    }

    public String getZoneId() {
        return zoneId;
    }

    public void setZoneId(String zoneId) {
        if (!TextUtils.equals(zoneId, this.zoneId)) {
            this.zoneId = zoneId;
            setModified(true);
        }
    }

    public void setZoneDisplay(String zoneDisplay) {
        this.zoneDisplay = zoneDisplay;
    }

    public String getZoneDisplay() {
        return zoneDisplay;
    }

    public String getCountryISO3() {
        return countryISO3;
    }

    public void setCountryISO3(String countryISO3) {
        if (!TextUtils.equals(countryISO3, this.countryISO3)) {
            this.countryISO3 = countryISO3;
            setModified(true);
        }
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        if (!TextUtils.equals(categoryId, this.categoryId)) {
            this.categoryId = categoryId;
            setModified(true);
        }
    }

    public Boolean getNovelty() {
        return novelty;
    }

    /**
     * When the value differs, it stores the value, keeps the label only while novelty is on and
     * replaces productIds, which the novelty test in matches needs. productIds is not replaced
     * while novelty stays the same.
     */
    public void setNovelty(Boolean novelty, HashSet<String> productIds, String noveltyDisplay) {
        if (this.novelty != novelty) {
            this.novelty = novelty;
            this.noveltyDisplay = novelty ? noveltyDisplay : null;
            this.productIds = productIds;
            setModified(true);
        }
    }

    public Boolean getPressRelease() {
        return pressRelease;
    }

    /**
     * Same change rule as setNovelty: the label is kept only while the flag is on.
     */
    public void setPressRelease(Boolean pressRelease, String pressReleaseDisplay) {
        if (this.pressRelease != pressRelease) {
            this.pressRelease = pressRelease;
            this.pressReleaseDisplay = pressRelease ? pressReleaseDisplay : null;
            setModified(true);
        }
    }

    /**
     * Null-aware comparison of the stored query: two nulls are equal, but null and an empty string
     * are not.
     */
    public boolean queryEquals(String query) {
        return TextUtils.equals(this.query, query);
    }

    public boolean isSortByName(int searchMode) {
        return SORT_BY_NAME.equals(getSortOrder(searchMode));
    }

    public boolean isSortByLocation(int searchMode) {
        return SORT_BY_LOCATION.equals(getSortOrder(searchMode));
    }

    /**
     * Example: mode 1 or 3 returns offlineSortOrder, and mode 2 returns onlineSortOrder.
     */
    public String getSortOrder(int searchMode) {
        return ((searchMode & SEARCH_MODE_OFFLINE) > 0 ? offlineSortOrder : onlineSortOrder);
    }

    /**
     * Ignores orders not allowed for the mode, and marks the filter modified only when the chosen
     * order actually changes.
     */
    public void setSortOrder(String sortOrder, int searchMode) {
        if (isValidSortOrder(sortOrder, searchMode)) {
            // make sure if new setting is same as current setting that nothing gets updated
            if ((searchMode & SEARCH_MODE_OFFLINE) > 0) {
                if (!TextUtils.equals(offlineSortOrder, sortOrder)) {
                    offlineSortOrder = sortOrder;
                    setModified(true);
                }
            } else {
                if (!TextUtils.equals(onlineSortOrder, sortOrder)) {
                    onlineSortOrder = sortOrder;
                    setModified(true);
                }
            }
        }
    }

    /**
     * Null or empty orders are rejected. Relevance is allowed only online, and location and
     * country only offline.
     */
    public boolean isValidSortOrder(String sortOrder, int searchMode) {
        if (TextUtils.isEmpty(sortOrder)) {
            return false;
        }

        if ((searchMode & SEARCH_MODE_OFFLINE) > 0) {
            return SORT_BY_NAME.equals(sortOrder) || SORT_BY_COUNTRY.equals(sortOrder) || SORT_BY_LOCATION.equals(sortOrder);
        } else {
            return SORT_BY_NAME.equals(sortOrder) || SORT_BY_RELEVANCE.equals(sortOrder);
        }
    }

    /**
     * Clears modified and the cached filtered list when a page position is set. Position 0 starts
     * a new search, so the total from the previous search is dropped too.
     */
    public void setResultsPosition(int position) {
        setModified(false);
        mFilteredList = null;
        resultsPosition = position;
        if (position == 0) {
            resultsTotal = 0;
        }
    }

    public int getResultsPosition() {
        return resultsPosition;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    public void setResultsTotal(int totalResults) {
        this.resultsTotal = totalResults;
    }

    public int getResultsTotal() {
        return resultsTotal;
    }

    public int getMaxResults() {
        return maxResults;
    }

    /**
     * Position 0 always starts at offset 0, and any later position adds one page size. Example:
     * with maxResults 40, position 40 gives start 80, while position 0 gives 0.
     */
    public int getStart() {
        int start = 0;
        if (resultsPosition > 0) {
            start = resultsPosition + maxResults;
        }
        return start;
    }

    public void setCategoryDisplay(String categoryDisplay) {
        this.categoryDisplay = categoryDisplay;
    }

    public String getCategoryDisplay() {
        return categoryDisplay;
    }

    public void setLocationDisplay(String locationDisplay) {
        this.locationDisplay = locationDisplay;
    }

    public String getLocationDisplay() {
        return locationDisplay;
    }

    public void setCountryDisplay(String countryDisplay) {
        this.countryDisplay = countryDisplay;
    }

    public String getCountryDisplay() {
        return countryDisplay;
    }

    /**
     * Unlike the other id setters, this always marks the filter modified, even when the id is
     * unchanged.
     */
    public void setSpecialId(String specialId) {
        this.specialId = specialId;
        setModified(true);
    }

    public String getSpecialId() {
        return specialId;
    }

    public String getSpecialDisplay() {
        return specialDisplay;
    }

    public void setSpecialDisplay(String specialDisplay) {
        this.specialDisplay = specialDisplay;
    }

    /**
     * Does not mark the filter modified and does not reset an existing parallelFairs map, even
     * when the fair id changes.
     */
    public void setCurrentFairId(String currentFairId, String currentFairTitle, boolean hasParallelFair) {
        this.currentFairId = currentFairId;
        this.currentFairTitle = currentFairTitle;
        this.hasParallelFair = hasParallelFair;
    }

    /**
     * Nothing is created without a parallel fair or a current fair id, so the result can be null.
     */
    public HashMap<String, ParallelFairFilterModel> getParallelFairs() {
        // Lazy loading for parallelFairs map. By default it only holds the current fair.
        if (hasParallelFair && parallelFairs == null && currentFairId != null) {
            parallelFairs = new HashMap<>();
            parallelFairs.put(currentFairId, new ParallelFairFilterModel(currentFairId, currentFairTitle));
        }
        return parallelFairs;
    }

    /**
     * A null value counts as off here and in the other Boolean getters below.
     */
    public boolean isNovelty() {
        return novelty != null ? novelty : false;
    }

    public boolean isPressRelease() {
        return pressRelease != null ? pressRelease: false;
    }

    public boolean isVisited() {
        return visited != null && visited.booleanValue();
    }

    public boolean isNote() {
        return note != null && note.booleanValue();
    }

    public boolean isPhoto() {
        return photo != null && photo.booleanValue();
    }

    public boolean isAppointment() {
        return appointment != null && appointment.booleanValue();
    }

    // filter-specific convenience methods for setting and removing specific filters
    public void toggleCategory(String categoryId, String display) {
        // Selecting the active category again clears it, and any other id replaces it. Example:
        // toggleCategory("c1", "Food") sets c1 with the label Food, and a second identical call
        // clears both. The label is kept only while an id remains.
        if (!TextUtils.isEmpty(categoryId) && categoryId.equals(this.categoryId)) {
            categoryId = null;
        }
        setCategoryId(categoryId);
        categoryDisplay = TextUtils.isEmpty(categoryId) ? null : display;
    }

    /**
     * Same toggle rule as toggleCategory, applied to the country filter.
     */
    public void toggleCountry(String countryIso3, String display) {
        if (!TextUtils.isEmpty(countryIso3) && countryIso3.equals(countryISO3)) {
            countryIso3 = null;
        }
        setCountryISO3(countryIso3);
        countryDisplay = TextUtils.isEmpty(countryIso3) ? null : display;
    }

    /**
     * Same toggle rule, applied to the hall location; setLocation marks the filter modified only
     * on a real change.
     */
    public void toggleLocation(String locationId, String display) {
        if (!TextUtils.isEmpty(locationId) && locationId.equals(location)) {
            locationId = null;
        }
        setLocation(locationId);
        locationDisplay = TextUtils.isEmpty(locationId) ? null : display;
    }

    public void toggleZone(String zoneId, String display) {
        if (!TextUtils.isEmpty(zoneId) && zoneId.equals(this.zoneId)) {
            zoneId = null;
        }
        setZoneId(zoneId);
        zoneDisplay = TextUtils.isEmpty(zoneId) ? null : display;
    }

    /**
     * Goes through setSpecialId, so it marks the filter modified even when nothing changes.
     */
    public void toggleSpecial(String specialId, String display) {
        if (!TextUtils.isEmpty(specialId) && specialId.equals(this.specialId)) {
            specialId = null;
        }
        setSpecialId(specialId);
        specialDisplay = TextUtils.isEmpty(specialId) ? null : display;
    }

    /**
     * Flips the active state of a known fair or adds the fair as active, and always marks the
     * filter modified. A key that maps to null is left as it is.
     */
    public void toggleParallelFair(String fairId, String fairTitle) {
        if (parallelFairs == null) {
            parallelFairs = new HashMap<>();
        }
        if (parallelFairs.containsKey(fairId)) {
            ParallelFairFilterModel fairModel = parallelFairs.get(fairId);
            if (fairModel != null) {
                fairModel.setActive(!fairModel.isActive());
                parallelFairs.put(fairId, fairModel);
            }
        } else {
            ParallelFairFilterModel fairModel = new ParallelFairFilterModel(fairId, fairTitle, true);
            parallelFairs.put(fairId, fairModel);
        }
        setModified(true);
    }

    /**
     * Calls getParallelFairs first so the current fair is seeded. Returns true only when some
     * active entry is not flagged isActiveFair; isEmpty and isOnlyCategory rely on this check.
     */
    public boolean isParallelFairEnabled() {
        if (getParallelFairs() != null) {
            for (Map.Entry<String, ParallelFairFilterModel> entry : parallelFairs.entrySet()) {
                ParallelFairFilterModel parallelFairModel = entry.getValue();
                if (parallelFairModel != null && parallelFairModel.isActive() && !parallelFairModel.isActiveFair()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same change rule as setPressRelease: the label is kept only while the flag is on.
     */
    public void setVisited(Boolean visited, String visitedDisplay) {
        if (this.visited != visited) {
            this.visited = visited;
            this.visitedDisplay = visited ? visitedDisplay : null;
            setModified(true);
        }
    }

    public void setNote(Boolean note, String noteDisplay) {
        if (this.note != note) {
            this.note = note;
            this.noteDisplay = note ? noteDisplay : null;
            setModified(true);
        }
    }

    public void setPhoto(Boolean photo, String photoDisplay) {
        if (this.photo != photo) {
            this.photo = photo;
            this.photoDisplay = photo ? photoDisplay : null;
            setModified(true);
        }
    }

    public void setAppointment(Boolean appointment, String appointmentDisplay) {
        if (this.appointment != appointment) {
            this.appointment = appointment;
            this.appointmentDisplay = appointment ? appointmentDisplay : null;
            setModified(true);
        }
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * True when no filter of any kind is set, query included. Boolean filters count as set
     * whenever they are non-null, even if false, and parallel fairs count only through
     * isParallelFairEnabled.
     */
    public boolean isEmpty() {
        return novelty == null && pressRelease == null && TextUtils.isEmpty(query) && TextUtils.isEmpty(location) && TextUtils.isEmpty(categoryId)
                && TextUtils.isEmpty(countryISO3) && TextUtils.isEmpty(specialId) && TextUtils.isEmpty(zoneId) && !isParallelFairEnabled()
                && visited == null && note == null && photo == null && appointment == null;
    }

    // true when the category is the only active filter
    public boolean  isOnlyCategory() {
        // Applies the same checks as isEmpty, except that categoryId must be non-empty.
        return novelty == null && pressRelease == null && TextUtils.isEmpty(location) && TextUtils.isEmpty(countryISO3) && TextUtils.isEmpty(specialId)
                && TextUtils.isEmpty(zoneId) && TextUtils.isEmpty(query)
                && !TextUtils.isEmpty(categoryId) && !isParallelFairEnabled() && visited == null && note == null && photo == null && appointment == null;
    }

    /**
     * Splits the trimmed query into words once and caches the array until setQuery changes the
     * query; without a query, an empty array is cached.
     */
    public String[] getQueries() {
        if (queries == null) {
            if (!TextUtils.isEmpty(query)) {
                queries = SortUtils.splitWords(query.trim());
            } else {
                queries = new String[0];
            }
        }
        return queries;
    }

    /**
     * Sorts hall names in place with compareHallName.
     */
    public static void sortHalls(List<String> hallNames) {
        Collections.sort(hallNames, ExhibitorFilter::compareHallName);
    }

    /**
     * Null names sort first and the literal "VIR.0" always sorts last. The remaining names are
     * ordered by compareTextAsNumber, and a normalized text comparison breaks ties.
     */
    public static int compareHallName(String lhs, String rhs) {
        if (lhs == rhs) {
            return 0;
        }

        // cover any unexpected null data
        if (lhs == null) {
            return -1;
        }
        if (rhs == null) {
            return 1;
        }

        // "VIR.0" is put at the end
        if ("VIR.0".equals(lhs)) {
            return "VIR.0".equals(rhs) ? 0 : 1;
        }
        if ("VIR.0".equals(rhs)) {
            return -1;
        }

        // if parts are identical, then we compare the complete strings
        int result = SortUtils.compareTextAsNumber(lhs, rhs);
        if (result == 0) {
            result = SortUtils.compareTextNormalized(lhs, rhs);
        }
        return result;
    }

    /**
     * Joins the labels of active filters with ", " in a fixed order: novelty, press release,
     * category, location, zone, country, special. Parallel fairs and favourite flags are not
     * included. A filter whose label is null is left out, and null is returned instead of an empty
     * string when nothing is listed.
     */
    public String getFilteredDisplay() {
        List<String> filteredDisplay = new ArrayList<>();

        if (isNovelty() && noveltyDisplay != null) {
            filteredDisplay.add(noveltyDisplay);
        }

        if (isPressRelease() && pressReleaseDisplay != null) {
            filteredDisplay.add(pressReleaseDisplay);
        }

        if (!TextUtils.isEmpty(categoryId) && categoryDisplay != null) {
            filteredDisplay.add(categoryDisplay);
        }

        if (!TextUtils.isEmpty(location) && locationDisplay != null) {
            filteredDisplay.add(locationDisplay);
        }

        if (!TextUtils.isEmpty(zoneId) && zoneDisplay != null) {
            filteredDisplay.add(zoneDisplay);
        }

        if (!TextUtils.isEmpty(countryISO3) && countryDisplay != null) {
            filteredDisplay.add(countryDisplay);
        }

        if (!TextUtils.isEmpty(specialId) && specialDisplay != null) {
            filteredDisplay.add(specialDisplay);
        }

        return !filteredDisplay.isEmpty() ? TextUtils.join(", ", filteredDisplay) : null;
    }

    /**
     * Builds one selectable item per active filter. Category, location, zone, country and special
     * values are checked against the data model. A value it no longer lists, or any of these
     * values when modelManager is null, is cleared from this filter together with its label,
     * without marking the filter modified. Favourite items use their label as their value.
     */
    public List<FilterItem> getSelectedFilterItems(DataModelManager modelManager) {
        List<FilterItem> items = new ArrayList<>();
        if (isNovelty() && noveltyDisplay != null) {
            items.add(new FilterItem(noveltyDisplay, FilterItem.VIEW_TYPE_SELECT, FilterItem.FILTER_TYPE_NOVELTY, noveltyDisplay));
        }
        if (isPressRelease() && pressReleaseDisplay != null) {
            items.add(new FilterItem(pressReleaseDisplay, FilterItem.VIEW_TYPE_SELECT, FilterItem.FILTER_TYPE_PRESS_RELEASE, pressReleaseDisplay));
        }
        if (!TextUtils.isEmpty(categoryId) && categoryDisplay != null) {
            if (modelManager != null && modelManager.getCategory(categoryId) != null) {
                items.add(new FilterItem(categoryDisplay, FilterItem.VIEW_TYPE_SELECT, FilterItem.FILTER_TYPE_CATEGORY, categoryId));
            } else {
                categoryId = null;
                categoryDisplay = null;
            }
        }
        if (!TextUtils.isEmpty(location) && locationDisplay != null) {
            HashSet<String> halls = modelManager == null ? null : modelManager.getExhibitorHallList(true);
            if (halls != null && halls.contains(location)) {
                items.add(new FilterItem(locationDisplay, FilterItem.VIEW_TYPE_SELECT, FilterItem.FILTER_TYPE_LOCATION, location));
            } else {
                location = null;
                locationDisplay = null;
            }
        }
        if (!TextUtils.isEmpty(zoneId) && zoneDisplay != null) {
            LinkedHashMap<String, String> zones = modelManager == null ? null : modelManager.getExhibitorZoneList();
            if (zones != null && zones.containsKey(zoneId)) {
                items.add(new FilterItem(zoneDisplay, FilterItem.VIEW_TYPE_SELECT, FilterItem.FILTER_TYPE_ZONE, zoneId));
            } else {
                zoneId = null;
                zoneDisplay = null;
            }
        }
        if (!TextUtils.isEmpty(countryISO3) && countryDisplay != null) {
            LinkedHashMap<String, String> countries = modelManager == null ? null : modelManager.getExhibitorCountryList(true);
            if (countries != null && countries.containsKey(countryISO3)) {
                items.add(new FilterItem(countryDisplay, FilterItem.VIEW_TYPE_SELECT, FilterItem.FILTER_TYPE_COUNTRY, countryISO3));
            } else {
                countryISO3 = null;
                countryDisplay = null;
            }
        }
        if (!TextUtils.isEmpty(specialId) && specialDisplay != null) {
            LinkedHashMap<String, Special> specials = modelManager == null ? null : modelManager.getSpecials();
            if (specials != null && specials.containsKey(specialId)) {
                items.add(new FilterItem(specialDisplay, FilterItem.VIEW_TYPE_SELECT, FilterItem.FILTER_TYPE_SPECIAL, specialId));
            } else {
                specialId = null;
                specialDisplay = null;
            }
        }
        // parallel fair
        if (getParallelFairs() != null && parallelFairs.size() > 0) {
            for (Map.Entry<String, ParallelFairFilterModel> entry : parallelFairs.entrySet()) {
                ParallelFairFilterModel parallelFairModel = entry.getValue();
                if (parallelFairModel != null && parallelFairModel.isActive() && !parallelFairModel.isActiveFair()) {
                    items.add(new FilterItem(parallelFairModel.getName(), FilterItem.VIEW_TYPE_SELECT, FilterItem.FILTER_TYPE_PARALLEL_FAIR, entry.getKey()));
                }
            }
        }
        // visited
        if (isVisited() && !TextUtils.isEmpty(visitedDisplay)) {
            items.add(new FilterItem(visitedDisplay, FilterItem.VIEW_TYPE_SELECT, FilterItem.FILTER_TYPE_VISITED, visitedDisplay));
        }
        // note
        if (isNote() && !TextUtils.isEmpty(noteDisplay)) {
            items.add(new FilterItem(noteDisplay, FilterItem.VIEW_TYPE_SELECT, FilterItem.FILTER_TYPE_NOTE, noteDisplay));
        }
        // photo
        if (isPhoto() && !TextUtils.isEmpty(photoDisplay)) {
            items.add(new FilterItem(photoDisplay, FilterItem.VIEW_TYPE_SELECT, FilterItem.FILTER_TYPE_PHOTO, photoDisplay));
        }
        // appointment
        if (isAppointment() && !TextUtils.isEmpty(appointmentDisplay)) {
            items.add(new FilterItem(appointmentDisplay, FilterItem.VIEW_TYPE_SELECT, FilterItem.FILTER_TYPE_APPOINTMENT, appointmentDisplay));
        }

        return items;
    }

    // no ordering between exhibitors is defined by the filter
    @Override
    public int compare(Exhibitor lhs, Exhibitor rhs) {
        // Every pair compares as equal, so a stable sort such as Collections.sort leaves
        // exhibitors in their input order.
        return 0;
    }
}
