/*
 * Holds one exhibitor of a fair and answers the display, search and filter questions that lists
 * ask of it. An instance comes from either of two constructors. The no-argument one sets only a
 * description and empty lists and leaves the rest null. The column one takes flat strings, turns
 * list columns into lists through toStringList and the zones column into objects through Gson.
 * Halls and zones are derived from locations on first request when none were given, then cached in
 * their fields. Two static helpers format one location for display and read a single named
 * download list out of an exhibitor JSON object.
 */
package com.misalia.messefrankfurt.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.utils.GsonUtils;
import com.misalia.messefrankfurt.utils.HallMapper;
import com.misalia.messefrankfurt.utils.SortUtils;
import com.misalia.messefrankfurt.utils.StringUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class Exhibitor extends AbstractBaseModel implements IExhibitor, IListContent {

    public static final String TAG = Exhibitor.class.getSimpleName();
    /**
     * Together with INDEX_NAME below, which evaluates to "idx_exhibitor".
     */
    public static final String TABLE_NAME = "exhibitor";
    public static final String INDEX_NAME = "idx_" + TABLE_NAME;

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_FAIR_ID = "fairId";
    public static final String COLUMN_REWRITE_ID = "rewriteId";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_SORT_KEY = "sortKey";

    public static final String COLUMN_KEYWORDS = "keywords";
    public static final String COLUMN_SYNONYMS = "synonyms";
    public static final String COLUMN_CATEGORIES = "categories";
    public static final String COLUMN_SPECIALS = "specials";
    public static final String COLUMN_ZONES = "zones";
    public static final String COLUMN_PRODUCTS = "products";
    public static final String COLUMN_LOCATIONS = "locations";
    public static final String COLUMN_COUNTRY_ISO3 = "countryIso3";
    /**
     * The booth column is named "stand", not "booth".
     */
    public static final String COLUMN_LOCATION_BOOTH = "stand";
    public static final String COLUMN_LOCATION_HALL = "hall";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_SHORT_DESCRIPTION = "shortDescription";
    public static final String COLUMN_HOMEPAGE = "homepage";
    public static final String COLUMN_VIDEO = "video";
    public static final String COLUMN_DOWNLOAD = "download";
    public static final String COLUMN_SPECIFICATION = "specification";
    public static final String COLUMN_EXHIBITOR_PROGRAM = "exhibitorProgramm";
    public static final String COLUMN_EXHIBITOR_EVENTS = "exhibitorEvents";
    public static final String COLUMN_JSON = "json";
    public static final String COLUMN_LOGO = "logo";
    public static final String COLUMN_SHOPLINK = "shopLink";
    public static final String COLUMN_HALLS = "halls";
    public static final String COLUMN_LABELS = "labels";
    public static final String COLUMN_SOCIAL = "social";

    public static final String ELEMENT_ADDRESS = "address";

    /**
     * Values looked for in labels by the hasX methods; LABEL_WEBSHOP has the same text as
     * COLUMN_SHOPLINK.
     */
    public static final String LABEL_PRESS_RELEASE = "pressRelease";
    public static final String LABEL_DOWNLOAD = "contentDownload";
    public static final String LABEL_VIDEO = "videoContent";
    public static final String LABEL_JOB_OFFER = "jobOffer";
    public static final String LABEL_WEBSHOP = "shopLink";
    public static final String LABEL_PRODUCT_LINK = "productDirectLink";
    public static final String LABEL_SOCIAL_MEDIA = "socialMedia";

    private String id;
    private String fairId;
    private String rewriteId;
    private String name;
    private String sortKey;

    private Address address;

    private String logo;
    private String homepage;
    private String shortDescription;
    /**
     * Created by both constructors, so getDescription never returns null.
     */
    private final Description description;
    private List<ExhibitorEvent> exhibitorEvents;
    private List<ExhibitorSocial> social;

    /**
     * Both constructors assign these final lists Collections.emptyList(), which is immutable, so
     * adding to them throws UnsupportedOperationException.
     */
    private final List<Download> download;
    private final List<Video> video;
    private final List<Download> pressRelease;
    private final List<Download> jobOffer;
    private final List<String> keywords;
    private final List<String> products;
    private final List<String> categories;
    private final List<String> specials;
    /**
     * Null until the column constructor sets it or getHalls derives it from locations.
     */
    private List<String> halls;

    private List<ShopLink> shopLink;
    private List<ExhibitorProgram> exhibitorPrograms;
    private String specification;

    /**
     * Read back as the list subtitle by getDisplaySubTitle.
     */
    private String displayLocation;
    private List<AgencyContact> agencyContacts;

    private List<Location> locations;

    /**
     * Parsed from JSON by the column constructor or derived by getZones from the locations.
     */
    private Zones zones;
    private List<String> synonyms;
    private List<String> labels;
    private List<ExhibitorContact> contacts;

    private List<ShopLink> nextradeShopLink;
    private String nextradeUrl;

    /**
     * Leaves address, halls, zones, synonyms, labels, social, shopLink and contacts null;
     * getAddress creates the address on demand.
     */
    public Exhibitor() {
        description = new Description();
        locations = Collections.emptyList();
        download = Collections.emptyList();
        video = Collections.emptyList();
        pressRelease = Collections.emptyList();
        jobOffer = Collections.emptyList();
        keywords = Collections.emptyList();
        products = Collections.emptyList();
        categories = Collections.emptyList();
        specials = Collections.emptyList();
        agencyContacts = Collections.emptyList();
        exhibitorEvents = Collections.emptyList();
    }

    /**
     * Leaves locations, exhibitorEvents and agencyContacts null, so getHalls and getZones cannot
     * derive anything here; halls and zones come only from their own columns.
     */
    public Exhibitor(String id, String fairId, String name, String sortKey,
                     String categories, String products, String displayLocation, String halls, String keywords,
                     String synonyms, String specials, String countryIso3, String logo, String labels, String rewriteId, String zones) {
        this.id = id;
        this.fairId = fairId;
        this.rewriteId = rewriteId;
        this.name = name;
        this.sortKey = sortKey;

        // Created before the other fields so that countryIso3, the only address field held in a
        // column, can be stored in it.
        address = new Address();
        description = new Description();
        this.products = toStringList(products);
        this.keywords = toStringList(keywords);
        this.synonyms = toStringList(synonyms);
        this.categories = toStringList(categories);
        this.halls = toStringList(halls);
        this.specials = toStringList(specials);
        this.labels = toStringList(labels);

        this.displayLocation = displayLocation;
        this.address.countryIso3 = countryIso3;
        this.logo = logo;

        // These lists have no column; they are set to immutable empty lists so their getters do
        // not return null.
        this.video = Collections.emptyList();
        this.download = Collections.emptyList();
        this.pressRelease = Collections.emptyList();
        this.jobOffer = Collections.emptyList();

        // deserialize zones from JSON
        this.zones = zones != null
                ? GsonUtils.getInstance().fromJson(zones, Zones.class)
                : null;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getFairId() {
        return fairId;
    }

    public String getRewriteId() {
        return rewriteId;
    }

    @Override
    public String getSyncKey() {
        /* sync uses rewriteID */
        return getRewriteId();
    }

    public String getName() {
        return name;
    }

    public String getSortKey() {
        return sortKey;
    }

    public String getLogo() {
        return logo;
    }

    public String getHomepage() {
        return homepage;
    }

    public String getSpecification() {
        return specification;
    }

    /**
     * Postal and contact data of the exhibitor; the column constructor fills only countryIso3.
     */
    public static class Address {

        /** Street */
        private String street;

        /** City */
        private String city;

        /** Zip code */
        private String zip;

        /** Phone number */
        private String tel;

        /** Fax number */
        private String fax;

        /** Alpha-3 country code */
        private String countryIso3;

        /** E-Mail address */
        private String email;

        /** Post Office Box */
        private String pob;

        /** Post office box city */
        private String pobcity;

        /** Post office box zip */
        private String pobzip;

        public String getStreet() {
            return street;
        }

        public String getCity() {
            return city;
        }

        public String getZip() {
            return zip;
        }

        public String getTel() {
            return tel;
        }

        public String getFax() {
            return fax;
        }

        public String getCountryIso3() {
            return countryIso3;
        }

        public String getEmail() {
            return email;
        }

        public String getPob() {
            return pob;
        }

        public String getPobcity() {
            return pobcity;
        }

        public String getPobzip() {
            return pobzip;
        }

    }

    /**
     * Creates the address on demand, so it never returns null; getCountryISO3 and matchesCountry
     * rely on this.
     */
    public Address getAddress() {
        if (address == null) {
            address = new Address();
        }
        return address;
    }

    public Description getDescription() {
        return description;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public List<String> getProducts() {
        return products;
    }

    public List<String> getCategories() {
        return categories;
    }

    @Override
    public List<String> getSpecials() {
        return specials;
    }

    public static class ExhibitorProgram {
        private String id;
        private String name;
        private String icon;
        private String iconLink;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getIcon() { return icon; }

        public String getIconLink() { return iconLink; }
    }

    public List<ExhibitorProgram> getExhibitorPrograms() {
        return exhibitorPrograms;
    }

    public List<String> getSynonyms() { return synonyms; }

    /**
     * One stand of the exhibitor; getHalls collects the hall of each location and getZones
     * collects its zones.
     */
    public static class Location {
        /* location types */
        public static final String TYPE_CSP = "csp";
        public static final String TYPE_SAO = "sao";
        public static final String TYPE_ZVU = "zvu";

        public static final String TYPE_EXHIBITOR = "exhibitor";

        /**
         * Hall value that marks a location as virtual; isVirtualExhibitor, isVirtual and
         * formatLocation test for it.
         */
        public static final String HALL_VIRTUAL_EXHIBITOR = "VIR.0";

        private String hall;
        private String stand;
        private String booth;
        private String boothId;
        private String type;
        private String mainExhibitor;
        private List<String> representedExhibitors;
        private List<String> additionalExhibitors;
        private List<Zone> zones;

        public String getHall() { return hall; }
        public String getStand() { return stand; }
        public String getBooth() { return booth; }
        public String getBoothId() { return boothId; }
        public void setHall(String hall) { this.hall = hall; }
        public void setStand(String stand) { this.stand = stand; }
        public void setBooth(String booth) { this.booth = booth; }
        public void setBoothId(String boothId) { this.boothId = boothId; }
        public String getType() { return type;}
        public String getMainExhibitor() { return mainExhibitor; }
        public List<String> getRepresentedExhibitors() { return representedExhibitors; }
        public List<String> getAdditionalExhibitors() { return additionalExhibitors; }

        public boolean isVirtualExhibitor() {
            return HALL_VIRTUAL_EXHIBITOR.equals(getHall());
        }

        public List<Zone> getZones() {
            return zones;
        }
    }

    public List<Location> getLocations() {
        return locations;
    }

    public static class Zone {

        public static final String COLUMN_NAME = "name";

        private String id;
        private String name;
        private String icon;
        private String iconLink;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getIcon() { return icon; }

        public String getIconLink() { return iconLink; }
    }

    /**
     * A concrete subclass of ArrayList<Zone> keeps the element type at runtime, so Gson can build
     * Zone objects from the zones column; a plain List class literal loses that type to erasure.
     */
    public static class Zones extends ArrayList<Zone> {}

    /**
     * Goes through getHalls, so it may trigger deriving the halls from the locations; true when
     * any hall equals "VIR.0".
     */
    public boolean isVirtual() {
        return getHalls() != null && getHalls().contains(Exhibitor.Location.HALL_VIRTUAL_EXHIBITOR);
    }

    public String getDisplayLocation() {
        return displayLocation;
    }

    public void setDisplayLocation(String displayLocation) {
        this.displayLocation = displayLocation;
    }

    public List<Video> getVideos() {
        return video;
    }

    public List<Download> getDownloads() {
        return download;
    }

    public List<ExhibitorSocial> getSocial() {
        return social;
    }

    public static class ExhibitorSocial {

        private String network;
        private String url;

        public String getNetwork() {
            return network;
        }

        public String getUrl() {
            return url;
        }
    }

    public List<Download> getPressReleases() {
        return pressRelease;
    }

    public List<AgencyContact> getAgencyContacts() {
        return agencyContacts;
    }

    /**
     * Sets the back-reference on every event on each call, so any event reached through this list
     * can reach its exhibitor; returns null when no events are loaded, as after the column
     * constructor.
     */
    public List<ExhibitorEvent> getExhibitorEvents() {
        if (exhibitorEvents != null){
            for (ExhibitorEvent exhibitorEvent : exhibitorEvents){
                exhibitorEvent.setExhibitor(this);
            }
        } else {
            return null;
        }
        return exhibitorEvents;
    }

    /**
     * Looks up one event by id with null-safe comparison and sets its back-reference only on the
     * event it returns; returns null when none matches or no events are loaded.
     */
    public ExhibitorEvent getExhibitorEvent(String exhibitorEventId) {
        if (exhibitorEvents != null){
            for (ExhibitorEvent exhibitorEvent : exhibitorEvents){
                if (TextUtils.equals(exhibitorEvent.getId(), exhibitorEventId)) {
                    exhibitorEvent.setExhibitor(this);
                    return exhibitorEvent;
                }
            }
        }
        return null;
    }

    public List<ShopLink> getShopLink() {
        return shopLink;
    }

    public List<Download> getJobOffers() {
        return jobOffer;
    }

    public List<ShopLink> getNextradeShopLink() {
        return this.nextradeShopLink;
    }

    @Override
    public String getDisplayTitle() {
        return name;
    }

    @Override
    public String getDisplaySubTitle() {
        return displayLocation;
    }

    @Override
    public String getDisplayIconUrl() {
        return logo;
    }

    @Override
    public String getSortString() {
        // Falls back to the name when no sort key is stored.
        return sortKey == null ? name : sortKey;
    }

    /**
     * Tries the words of the name, then keywords, then synonyms, and the first source that matches
     * the query decides; null or empty sources are skipped.
     */
    @Override
    public boolean matches(final String query) {
        if (name != null && SortUtils.startsWithNormalized(query, SortUtils.splitWords(name))) {
            return true;
        } else if (keywords != null && !keywords.isEmpty() && SortUtils.startsWithNormalized(query, keywords)) {
            return true;
        } else if (synonyms != null && !synonyms.isEmpty() && SortUtils.startsWithNormalized(query, synonyms)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Every term must match somewhere for a true result; a null or empty array returns false, so
     * an empty search matches nothing here.
     */
    public boolean matchesAll(final String[] searchStrings) {
        if (searchStrings != null && searchStrings.length > 0) {
            for (String searchString : searchStrings) {
                if (!matches(searchString)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Uses getHalls, so the hall list may be derived from the locations first.
     */
    public boolean matchesHall(final String hall) {
        return getHalls() != null && getHalls().contains(hall);
    }

    /**
     * Compares zone ids null-safely, so a null zoneId matches a zone whose id is null.
     */
    public boolean matchesZone(final String zoneId) {
        if (getZones() != null) {
            for (Exhibitor.Zone zone : getZones()) {
                if (TextUtils.equals(zone.getId(), zoneId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean matchesSpecial(final String specialId) {
        return getSpecials() != null && getSpecials()
                .contains(specialId);
    }

    /**
     * countryIso3 must not be null, because equals is called on it.
     */
    public boolean matchesCountry(final String countryIso3) {
        return getAddress() != null && countryIso3.equals(getAddress().getCountryIso3());
    }

    public boolean matchesCategory(final String category) {
        return getCategories() != null && getCategories().contains(category);
    }

    /**
     * products must not be null when the exhibitor has products; the set gives a constant-time
     * lookup for each product of the exhibitor.
     */
    public boolean matchesOneProduct(final HashSet<String> products) {
        final List<String> exhibitorProducts = getProducts();
        if (exhibitorProducts != null) {
            for (String exhibitorProduct : exhibitorProducts) {
                if (products.contains(exhibitorProduct)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The exhibitor's own fairId must not be null. A fair equal to the selected one (ignoring
     * case) passes at once; otherwise the first map key equal to it (ignoring case) decides
     * through isActive. For example, fairId "ABC", selected "XYZ" and an active entry under "abc"
     * give true.
     */
    public boolean matchesParallelFairs(HashMap<String, ParallelFairFilterModel> parallelFairFilterModelHashMap, String selectedFairId) {
        if (fairId.equalsIgnoreCase(selectedFairId)) {
            return true;
        } else {
            if (parallelFairFilterModelHashMap != null) {
                // This loop variable shadows the field, so the field is read as this.fairId.
                for (String fairId : parallelFairFilterModelHashMap.keySet()) {
                    if (!TextUtils.isEmpty(fairId) && fairId.equalsIgnoreCase(this.fairId)) {
                        ParallelFairFilterModel parallelFairFilterModel = parallelFairFilterModelHashMap.get(fairId);
                        return parallelFairFilterModel != null && parallelFairFilterModel.isActive();
                    }
                }
            }
            return false;
        }
    }

    @Override
    public String getCountryISO3() {
        return getAddress().getCountryIso3();
    }

    /**
     * These flags read only the labels list, not the content lists, so they can be true while, for
     * example, getPressReleases is empty.
     */
    public boolean hasPressRelease() {
        return labels != null && labels.contains(LABEL_PRESS_RELEASE);
    }

    public boolean hasDownloads() {
        return labels != null && labels.contains(LABEL_DOWNLOAD);
    }

    public boolean hasVideo() {
        return labels != null && labels.contains(LABEL_VIDEO);
    }

    public boolean hasJobOffer() {
        return labels != null && labels.contains(LABEL_JOB_OFFER);
    }

    public boolean hasProduct() {
        return labels != null && labels.contains(LABEL_PRODUCT_LINK);
    }

    public boolean hasWebShop() {
        return labels != null && labels.contains(LABEL_WEBSHOP);
    }

    /**
     * Two exhibitors with the same id are equal. When this id is null, the comparison falls back
     * to the superclass.
     */
    @Override
    public boolean equals(final Object o) {
        if (id != null && o instanceof Exhibitor) {
            final Exhibitor that = (Exhibitor) o;
            return this.id.equals(that.id);
        }
        return super.equals(o);
    }

    /**
     * Follows equals: the id's hash when there is an id, otherwise the superclass hash.
     */
    @Override
    public int hashCode() {
        return (id != null) ? id.hashCode() : super.hashCode();
    }

    /**
     * Derives the halls once, in location order and without duplicates, and caches them. For
     * example, halls "3.0", "3.0" and "VIR.0" give ["3.0", "VIR.0"]. A hall given by the
     * constructor, even an empty list, is never replaced.
     */
    @Override
    public List<String> getHalls() {
        if (halls == null && locations != null && locations.size() > 0) {
            halls = new ArrayList<>();
            for (Location location : locations) {
                if (!halls.contains(location.hall)) {
                    halls.add(location.hall);
                }
            }
        }
        return halls;
    }

    /**
     * Concatenates the zones of every location without removing duplicates, so a zone that appears
     * in two locations is listed twice; the result is cached like the halls.
     */
    public List<Zone> getZones() {
        if (zones == null && locations != null && locations.size() > 0) {
            zones = new Zones();
            for (Location location : locations) {
                if (location.zones != null) {
                    zones.addAll(location.zones);
                }
            }
        }
        return zones;
    }

    /**
     * Builds hall, then booth, then zone names, with ", " between the later parts. The hall is
     * shortened through HallMapper. The booth is prefixed with the localized booth label and left
     * out for a virtual hall. A null location gives "".
     */
    public static String formatLocation(Context context, Location location) {
        StringBuilder stringBuilder = new StringBuilder();
        if (location != null) {
            String hall = location.getHall();
            String booth = location.getBooth();
            if (!TextUtils.isEmpty(hall)) {
                String shortHall = HallMapper.getHallName(context, hall);
                StringUtils.append(stringBuilder, shortHall, null);
            }
            if (!TextUtils.isEmpty(booth) && !location.isVirtualExhibitor()) {
                String boothString = String.format("%s %s", context.getString(R.string.booth), booth);
                StringUtils.append(stringBuilder, boothString, ", ");
            }
            if (location.getZones() != null) {
                for (Zone z : location.getZones()) {
                    StringUtils.append(stringBuilder, z.getName(), ", ");
                }
            }
        }
        return stringBuilder.toString();
    }

    public List<ExhibitorContact> getContacts() {
        return contacts;
    }

    @Override
    public String getContentType() {
        return "Exhibitor";
    }

    /**
     * Streams the top-level object and returns the list parsed from the first member named
     * elementType whose value is not JSON null. It returns null for an empty string, an absent or
     * null member, or input that throws IOException, such as malformed JSON.
     */
    public static List<Download> getExhibitorDownloads(String json, String elementType) {
        if (!TextUtils.isEmpty(json)) {
            JsonReader reader = new JsonReader(new StringReader(json));
            try {
                reader.beginObject();
                String name;
                while (reader.hasNext()) {
                    name = reader.nextName();
                    // A member with this name but a null value is skipped like any other, and the
                    // search goes on.
                    if (TextUtils.equals(name, elementType) && reader.peek() != JsonToken.NULL)
                        return Download.listFromReader(reader);
                    else
                        reader.skipValue();
                }
                // Reached only when no member matched.
                reader.endObject();
            } catch (IOException ignore) {

            }
        }
        return null;
    }

    /**
     * A web shop link of the exhibitor (JSON arrays shopLink and nextradeShopLink).
     */
    public static class ShopLink {
        private String title;
        private String url;

        public String getTitle() {
            return title;
        }

        public String getURL() {
            return url;
        }
    }
}
