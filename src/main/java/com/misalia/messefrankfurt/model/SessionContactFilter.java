/*
 * Holds the user's filter state for session contacts: checked companies, checked country ISO
 * codes, a free-text query and a sort order. getFilteredContacts keeps its last result and
 * rebuilds it only when a setter has set the modified flag. sortBySortOrder orders a list and
 * gives each contact its section header. Company and country filters and the text query all have
 * to pass for a contact to be kept.
 */
package com.misalia.messefrankfurt.model;

import android.content.Context;
import android.text.TextUtils;

import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.utils.SortUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SessionContactFilter {

    public static final String SORT_BY_COMPANY = "company";
    public static final String SORT_BY_FIRST_NAME = "first_name";
    public static final String SORT_BY_LAST_NAME = "last_name";
    public static final String SORT_BY_COUNTRY = "country";

    /**
     * Starts as last name, so a new filter sorts and sections by last name.
     */
    private String mSortOrder = SORT_BY_LAST_NAME;
    /**
     * The cached result, paired with mModified as its dirty flag. A change to the query, the
     * companies or the countries sets the flag. Passing a different collection to
     * getFilteredContacts does not.
     */
    private transient List<SessionContact> mFilteredList;
    private transient boolean mModified;
    private final Set<String> mCompanies = new HashSet<>();
    private final Set<String> mCountries = new HashSet<>();
    private String mQuery;
    /**
     * Words split from mQuery, built on first use and reset to null when setQuery changes the
     * query.
     */
    private transient String[] mQueries;

    public String getSortOrder() {
        return mSortOrder;
    }

    public void setSortOrder(String sortOrder) {
        mSortOrder = sortOrder;
    }

    /**
     * Returns the same list instance until a change is flagged. Its order follows the iteration
     * order of all, because this method does not sort.
     */
    public List<SessionContact> getFilteredContacts(Collection<SessionContact> all) {
        if (mFilteredList == null || isModified()) {
            mFilteredList = new ArrayList<>();
            for (SessionContact contact : all) {
                if (matches(contact)) {
                    mFilteredList.add(contact);
                }
            }
            setModified(false);
        }
        return mFilteredList;
    }

    /**
     * Each empty set means no restriction. Within a set, any checked value passes. With companies
     * {A, B} and countries {DE}, a contact from B with countryIso "DE" passes, and one from B with
     * "FR" fails.
     */
    private boolean matches(SessionContact contact) {
        if (!mCompanies.isEmpty() && !isCompanyChecked(contact.getCompany())) {
            return false;
        }
        if (!mCountries.isEmpty() && !isCountryChecked(contact.getCountryIso())) {
            return false;
        }
        String[] queries = getQueries();
        // The length check is needed because SessionContact.matchesAll returns false for an empty
        // array. Without it, an empty query would hide every contact.
        if (queries != null && queries.length > 0) {
            return contact.matchesAll(queries);
        }
        return true;
    }

    /**
     * An empty or null query gives an empty array rather than null, so matches skips the text
     * check.
     */
    public String[] getQueries() {
        if (mQueries == null) {
            if (!TextUtils.isEmpty(mQuery)) {
                mQueries = SortUtils.splitWords(mQuery);
            } else {
                mQueries = new String[0];
            }
        }
        return mQueries;
    }

    public void sort(List<SessionContact> list) {
        sortBySortOrder(list, mSortOrder);
    }

    /**
     * Tracing the comparator: for country or company, that field decides first, then last name,
     * then first name on ties. For last name, last name decides, then first name. For first name,
     * result starts at 0, so the last-name result is replaced by the first-name comparison. Equal
     * first names then compare as 0, and the stable sort keeps their earlier order. Any other
     * value falls through to last name, then first name. Country sorting and sections use
     * getCountry, which needs SessionContact.updateCountry to have run.
     */
    public static void sortBySortOrder(List<SessionContact> list, String mSortOrder) {
        Collections.sort(list, (c1, c2) -> {
            int result = 0;
            if (SORT_BY_COUNTRY.equals(mSortOrder)) {
                result = SortUtils.compareText(c1.getCountry(), c2.getCountry());
            } else if (SORT_BY_COMPANY.equals(mSortOrder)) {
                result = SortUtils.compareText(c1.getCompany(), c2.getCompany());
            }
            if (result == 0 || SORT_BY_LAST_NAME.equals(mSortOrder)) {
                result = SortUtils.compareText(c1.getLastName(), c2.getLastName());
            }
            if (result == 0 || SORT_BY_FIRST_NAME.equals(mSortOrder)) {
                result = SortUtils.compareText(c1.getFirstName(), c2.getFirstName());
            }
            return result;
        });
        // Sections follow the first alphanumeric character, except for country, which uses the
        // whole display name. An unknown order (the events' default sort) is sorted and sectioned
        // by last name.
        for (SessionContact contact : list) {
            if (SORT_BY_FIRST_NAME.equals(mSortOrder)) {
                contact.setSection(SortUtils.getFirstAlphanumeric(contact.getFirstName()));
            } else if (!SORT_BY_COMPANY.equals(mSortOrder) && !SORT_BY_COUNTRY.equals(mSortOrder)) {
                contact.setSection(SortUtils.getFirstAlphanumeric(contact.getLastName()));
            } else if (SORT_BY_COMPANY.equals(mSortOrder)) {
                contact.setSection(SortUtils.getFirstAlphanumeric(contact.getCompany()));
            } else if (SORT_BY_COUNTRY.equals(mSortOrder)) {
                contact.setSection(contact.getCountry());
            }
        }
    }

    /**
     * TextUtils.equals treats two nulls as equal, so setting the same query again keeps the cached
     * list and parsed words.
     */
    public void setQuery(String query) {
        if (!TextUtils.equals(query, mQuery)) {
            this.mQuery = query;
            mQueries = null;
            mModified = true;
        }
    }

    public String getQuery() {
        return mQuery;
    }

    public boolean isModified() {
        return mModified;
    }

    public void setModified(boolean modified) {
        this.mModified = modified;
    }

    /**
     * Companies are shown by name. Countries show their localized name but keep the ISO code as
     * the value. The item order follows HashSet iteration, which is not defined.
     */
    public List<FilterItem> getSelectedFilterItems(Context context) {
        List<FilterItem> items = new ArrayList<>();
        for (String company : mCompanies) {
            items.add(new FilterItem(company, FilterItem.VIEW_TYPE_SELECT, FilterItem.FILTER_TYPE_COMPANY, company));
        }
        for (String countryIso : mCountries) {
            Locale locale = new Locale("", countryIso);
            String countryName = DataModelManager.getCountryDisplayName(context, locale);
            items.add(new FilterItem(countryName, FilterItem.VIEW_TYPE_SELECT, FilterItem.FILTER_TYPE_CONTACT_COUNTRY, countryIso));
        }
        return items;
    }

    /**
     * Only the company and country choices are cleared. The query and sort order stay as they are.
     */
    public void clear() {
        mCompanies.clear();
        mCountries.clear();
        mModified = true;
    }

    public boolean isCompanyChecked(String tag) {
        return mCompanies.contains(tag);
    }

    /**
     * The modified flag is only set when the state actually changes, so repeating the same call
     * keeps the cache.
     */
    public void setCompanyChecked(String tag, boolean checked) {
        if (mCompanies.contains(tag) != checked) {
            if (checked) {
                mCompanies.add(tag);
            } else {
                mCompanies.remove(tag);
            }
            mModified = true;
        }
    }

    public boolean isCountryChecked(String tag) {
        return mCountries.contains(tag);
    }

    public void setCountryChecked(String tag, boolean checked) {
        if (mCountries.contains(tag) != checked) {
            if (checked) {
                mCountries.add(tag);
            } else {
                mCountries.remove(tag);
            }
            mModified = true;
        }
    }

    /**
     * Returns the live set. Changing it directly does not set mModified, so getFilteredContacts
     * keeps returning its old list.
     */
    public Set<String> getCheckedCompanies() {
        return mCompanies;
    }

    public Set<String> getCheckedCountries() {
        return mCountries;
    }
}
