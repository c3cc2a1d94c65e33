/*
 * Models a session contact read from a JSON string. It adds two values that are not in the JSON: a
 * type set from outside, and a localized country name. getCountry, and so getDisplaySubTitle, stay
 * null until updateCountry is called with a Context. matchesAll does substring search over the
 * name, company and vita fields joined together.
 */
package com.misalia.messefrankfurt.model;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.utils.GsonUtils;

import java.util.Locale;

public class SessionContact extends AbstractBaseModel {

    public static final String TAG = "SessionContact";

    public static final String TABLE_NAME = "sessionContact";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_JSON = "json";

    public static final String INDEX_NAME = "idx_session_contact";

    public static final String TYPE_AUTHOR = "Author";
    public static final String TYPE_CO_AUTHOR = "Co-Author";

    private String id;

    private String imageUrl;

    private String firstName;

    private String lastName;

    private String fullNameWithTitle;

    private String company;

    private String vita;

    private String countryIso;

    /**
     * Not read by fromJson. It is only set through setType.
     */
    private transient String type;

    /**
     * Holds the display name built from countryIso. It stays null until updateCountry runs.
     */
    private transient String country;

    @Override
    public String getDisplayTitle() {
        return fullNameWithTitle;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplaySubTitle() {
        return getCountry();
    }

    @Override
    public String getDisplayIconUrl() {
        return imageUrl;
    }

    public String getCountry() {
        return country;
    }

    /**
     * Builds a Locale with an empty language and countryIso as its region. The Locale constructor
     * throws NullPointerException on a null argument, so countryIso must be set first. Call this
     * again to pick up a different display language.
     */
    public void updateCountry(Context context) {
        country = DataModelManager.getCountryDisplayName(context, new Locale("", countryIso));
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFullNameWithTitle() {
        return fullNameWithTitle;
    }

    public String getCompany() {
        return company;
    }

    public String getVita() {
        return vita;
    }

    public String getCountryIso() {
        return countryIso;
    }

    /**
     * Returns null when the parsed root is null. type and country are left null for the caller to
     * fill.
     */
    public static SessionContact fromJson(String jsonString) {
        SessionContact contact = null;
        GsonUtils utils = GsonUtils.getInstance();
        JsonElement root = utils.fromJson(jsonString, JsonElement.class);
        if (root != null) {
            contact = new SessionContact();
            contact.id = utils.getString(root, "id");
            contact.imageUrl = utils.getString(root, "imageUrl");
            contact.firstName = utils.getString(root, "firstName");
            contact.lastName = utils.getString(root, "lastName");
            contact.fullNameWithTitle = utils.getString(root, "fullNameWithTitle");
            contact.company = utils.getString(root, "company");
            contact.vita = utils.getString(root, "vita");
            contact.countryIso = utils.getString(root, "countryIso");
        }

        return contact;
    }

    /**
     * Returns true only when every query is found, so each one must hit. Fields are joined
     * with no separator and spaces are removed from the query. For example, "Ann" + "Lee" gives
     * "annlee", which the query "Ann Lee" matches. A query made only of spaces becomes "", which
     * every non-empty text contains.
     */
    public boolean matchesAll(String[] queries) {
        if (queries != null && queries.length > 0) {
            String searchText = "";
            // The order is first name, last name, full name, company, then vita. A query can
            // therefore match across a field boundary, such as the end of the last name joined to
            // the start of the full name.
            if (!TextUtils.isEmpty(firstName)) {
                searchText = searchText.concat(firstName);
            }
            if (!TextUtils.isEmpty(lastName)) {
                searchText = searchText.concat(lastName);
            }
            if (!TextUtils.isEmpty(fullNameWithTitle)) {
                searchText = searchText.concat(fullNameWithTitle);
            }
            if (!TextUtils.isEmpty(company)) {
                searchText = searchText.concat(company);
            }
            if (!TextUtils.isEmpty(vita)) {
                searchText = searchText.concat(vita);
            }
            // When every field is empty, the contact matches nothing, not even a query made only
            // of spaces.
            if (!TextUtils.isEmpty(searchText)) {
                // toLowerCase() with no argument uses the default locale, and each query is
                // lowered the same way below.
                searchText = searchText.toLowerCase();

                for (String searchWord : queries) {
                    // Null entries are skipped. An array holding only nulls therefore returns true
                    // whenever the joined text is non-empty.
                    if (searchWord != null) {
                        if (!searchText.contains(searchWord.replace(" ", "").toLowerCase())) {
                            return false;
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    @Override
    public String getContentType() {
        return TAG;
    }
}
