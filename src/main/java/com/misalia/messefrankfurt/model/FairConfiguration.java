/*
 * Holds one fair's settings, with field names mirroring snake_case configuration keys and nested
 * classes for API endpoints, style, parallel fairs, store ids and services.
 * getEnabledDashboardItems is the core: it filters the dashboard into a cached list once. Along
 * the way it records the events item's default sort and the news item's type order. The lookups
 * for items, titles, sort order, type order and preload URLs all read that cache. setHasJobOffers
 * clears it so the next call rebuilds. The build*Url helpers turn relative paths into absolute
 * ones against the matching base URL, and parallel-fair lookups go through a map keyed by fair id.
 */
package com.misalia.messefrankfurt.model;

import android.text.TextUtils;

import com.misalia.messefrankfurt.utils.GsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FairConfiguration {

    public static final String TAG = "Configuration";

    private String id;
    private String title;
    private String api_fair_id;

    private String server_url;

    private boolean deprecated;

    private String myaccount_password_lost_url;
    private String myaccount_register_url;

    private String privacy_url;

    private boolean fair_enabled;

    private boolean offline_only;

    private boolean usercentrics;

    private String image_base_url;
    private String download_base_url;
    private String logo_base_url;
    private String hall_image_base_url;

    private String opening_times;

    private String event_icon_base_url;
    private String event_image_base_url;
    private String ticket_contact_base_url;

    private List<DashboardItem> dashboard;
    /**
     * Cache built lazily from dashboard; null means not yet built, and setHasJobOffers resets it.
     */
    private List<DashboardItem> enabledDashboardItems;
    /**
     * Both filled as a side effect of building the enabled items, or on demand by their getters.
     */
    private ArrayList<String> typeOrder;
    private String defaultSortOrder;

    /**
     * Created with the object, so getApi has an instance even before any endpoint values are set.
     */
    private final Api api = new Api();

    private String trends_download_base_url;

    /**
     * Keyed by fair id; every parallel-fair accessor below looks up this map.
     */
    private HashMap<String, ParallelFair> parallel_fairs;

    private Store store;

    private Style style;

    private Fairground fairground;

    private ArrayList<Service> services;

    private String application_fair_id;
    private String advertisment_prefix;

    /**
     * Changed through setHasJobOffers; while false, the job_offers dashboard item is left out of
     * the enabled list.
     */
    private boolean hasJobOffers;

    public Fairground getFairground() {
        return fairground;
    }

    public String getApplicationFairId() {
        return application_fair_id;
    }

    public String getAdvertismentPrefix() {
        return advertisment_prefix;
    }

    public List<DashboardItem> getDashboard() {
        return dashboard;
    }

    public Api getApi() {
        return api;
    }

    public Style getStyle() {
        return style;
    }

    public String getId() {
        return id;
    }

    public String getApiFairId() {
        return api_fair_id;
    }

    public String getServerUrl() {
        return server_url;
    }

    public String getTitle() {
        return title;
    }

    public boolean isDeprecated() {
        return deprecated;
    }

    public boolean isFairEnabled() {
        return fair_enabled;
    }

    public boolean isUsercentricsEnabled() {
        return usercentrics;
    }

    public String getLogoBaseUrl() {
        return logo_base_url;
    }

    public String getHallImageBaseUrl() {
        return hall_image_base_url;
    }

    public String getTrendsDownloadBaseUrl() {
        if (trends_download_base_url == null) {
            // Built once and cached: server URL S and fair id 42 give
            // "S/relution/api/v1/files/file/42/trends". A later change to the server URL or fair
            // id does not affect an already cached value.
            trends_download_base_url = String.format("%s/relution/api/v1/files/file/%s/trends", getServerUrl(), getApiFairId());
        }
        return trends_download_base_url;
    }

    public String getTrendsUrl() {
        return api != null ? api.trend_url : null;
    }

    public String getImageBaseUrl() {
        return image_base_url;
    }

    public String getDownloadBaseUrl() {
        return download_base_url;
    }

    public String getMyaccountPasswordLostUrl() {
        return myaccount_password_lost_url;
    }

    public String getMyaccountRegisterUrl() {
        return myaccount_register_url;
    }

    public String getEventIconBaseUrl() {
        return event_icon_base_url;
    }

    public String getEventImageBaseUrl() {
        return event_image_base_url;
    }

    public String getTicketContactBaseUrl() {
        return ticket_contact_base_url;
    }

    public List<DashboardItem> getEnabledDashboardItems() {
        // Built only once; with no dashboard the cache is an empty list, and later calls return it
        // unchanged until setHasJobOffers clears it.
        if (enabledDashboardItems == null) {
            enabledDashboardItems = new ArrayList<>();
            if (dashboard != null) {
                for (DashboardItem item : dashboard) {
                    if (item.isEnabled()) {
                        // The job_offers item is skipped while no job offers are flagged, even if
                        // the configuration enables it.
                        if (item.getKey().equals("job_offers") && !hasJobOffers) {
                            continue;
                        }
                        enabledDashboardItems.add(item);
                        // The events item's default sort is only recorded when that item is
                        // enabled.
                        if (item.getKey().equals("events")) {
                            defaultSortOrder = item.getDefaultSort();
                        }
                    }
                    // Unlike the sort order, the news type order is taken whether or not the news
                    // item is enabled, and a later news entry overwrites an earlier one.
                    if (item.getKey().equals("news")) {
                        typeOrder = item.getTypeOrder();
                    }
                }
            }
        }
        return enabledDashboardItems;
    }

    /**
     * Returns a new list in the fixed order exhibitor, ground plan, events, sessions, leaving out
     * any of these that is not enabled.
     */
    public List<DashboardItem> getOnboardingDashboardItems() {
        List<DashboardItem> dashboardItems = new ArrayList<>();

        DashboardItem item = findEnabledDashboardItem("exhibitor");
        if (item != null) {
            dashboardItems.add(item);
        }

        item = findEnabledDashboardItem("ground_plan");
        if (item != null) {
            dashboardItems.add(item);
        }

        item = findEnabledDashboardItem("events");
        if (item != null) {
            dashboardItems.add(item);
        }

        item = findEnabledDashboardItem("sessions");
        if (item != null) {
            dashboardItems.add(item);
        }

        return dashboardItems;
    }

    /**
     * Linear search through the enabled items, returning the first whose key matches; key must not
     * be null because equals is called on it.
     */
    public DashboardItem findEnabledDashboardItem(String key) {

        for (DashboardItem item : getEnabledDashboardItems()) {

            if (key.equals(item.getKey())) {
                return item;
            }
        }

        return null;
    }

    public boolean hasParallelFair() {
        return parallel_fairs != null && parallel_fairs.size() > 0;
    }

    public HashMap<String, ParallelFair> getParallelFairsForFilter() {
        return parallel_fairs;
    }

    public boolean isParallelFair(String fairId) {
        return parallel_fairs != null && parallel_fairs.containsKey(fairId);
    }

    public String getParallelFairBadgeIcon(String fairId) {

        if (parallel_fairs != null && parallel_fairs.containsKey(fairId)) {

            String logo = parallel_fairs.get(fairId).getBadgeIcon();
            // A relative badge path is joined to the server URL by plain concatenation with no
            // slash added: "/img/b.png" with server S gives "S/img/b.png". Values starting with
            // "http" (case-sensitive) are returned as they are.
            if (!TextUtils.isEmpty(logo) && !logo.startsWith("http") && !TextUtils.isEmpty(getServerUrl())) {
                logo = getServerUrl().concat(logo);
            }

            return logo;
        }

        return null;
    }

    public String getParallelFairLinkTitle(String fairId) {

        if (parallel_fairs != null && parallel_fairs.containsKey(fairId)) {
            return parallel_fairs.get(fairId).getLinkTitle();
        }

        return null;
    }

    public String getParallelFairDescription(String fairId) {

        if (parallel_fairs != null && parallel_fairs.containsKey(fairId)) {
            return parallel_fairs.get(fairId).getDescription();
        }

        return null;
    }

    public String getParallelFairPackageName(String fairId) {
        if (parallel_fairs != null && parallel_fairs.containsKey(fairId)) {
            return parallel_fairs.get(fairId).getGooglePackageName();
        }

        return null;
    }

    public String getParallelFairName(String fairId) {
        if (parallel_fairs != null && parallel_fairs.containsKey(fairId)) {
            return parallel_fairs.get(fairId).getName();
        }
        return null;
    }

    public boolean isDashboardItemEnabled(String key) {
        // Builds the enabled-items cache first if needed, so the loop below has a list to walk.
        if (enabledDashboardItems == null) {
            getEnabledDashboardItems();
        }

        for (DashboardItem item : enabledDashboardItems) {
            if (item.getKey().equals(key)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Falls back to the key itself when no enabled item matches, so "sessions" with no such item
     * returns "sessions".
     */
    public String getTitle(String key) {
        List<DashboardItem> items = getEnabledDashboardItems();
        if (items != null) {
            for (DashboardItem item : items) {
                if (key.equals(item.getKey())) {
                    return item.getTitle();
                }
            }
        }

        return key;
    }

    public int getPrimaryColor() {
        // Without a style the color is 0; otherwise the style's color string goes through
        // GsonUtils.parseColor.
        if (style != null) {
            return GsonUtils.parseColor(style.getPrimaryColor());
        }
        return 0;
    }

    public int getPrimaryForeColor() {
        if (style != null) {
            return GsonUtils.parseColor(style.getPrimaryForeColor());
        }
        return 0;
    }

    public int getHighlightColor() {
        if (style != null) {
            return GsonUtils.parseColor(style.getHighlightColor());
        }
        return 0;
    }

    public int getDashboardForeColor() {
        // The dashboard foreground color also needs a non-empty string before it is parsed,
        // otherwise 0.
        if (style != null && !TextUtils.isEmpty(style.getDashboardForeColor())) {
            return GsonUtils.parseColor(style.getDashboardForeColor());
        }
        return 0;
    }

    public ArrayList<String> getTypeOrder() {
        // Often already set when the cache was built. If not, only enabled items are searched
        // here, and the first news item wins.
        if (typeOrder == null) {
            if (enabledDashboardItems == null) {
                getEnabledDashboardItems();
            }

            for (DashboardItem item : enabledDashboardItems) {
                if (item.getKey().equals("news")) {
                    typeOrder = item.getTypeOrder();
                    break;
                }
            }
        }
        return typeOrder;
    }

    public String getDefaultSortOrder() {
        // Looks for the default sort the same way as getTypeOrder, taking the first enabled events
        // item.
        if (defaultSortOrder == null) {
            if (enabledDashboardItems == null) {
                getEnabledDashboardItems();
            }

            for (DashboardItem item : enabledDashboardItems) {
                if (item.getKey().equals("events")) {
                    defaultSortOrder = item.getDefaultSort();
                    break;
                }
            }
        }
        return defaultSortOrder;
    }

    public ArrayList<Service> getServices() {
        return services;
    }

    public String getOpeningTimes() {
        return opening_times;
    }

    public void setOfflineMode(boolean offline) {
        // Overrides the configured offline-only flag at runtime.
        offline_only = offline;
    }

    public boolean isOfflineMode() {
        return offline_only;
    }

    public void addPreloadImageUrls(List<String> preloadUrls) {
        // Nothing is added without a style. The three style URLs are appended as they are, while
        // item icons are added only when non-empty.
        if (style != null) {
            preloadUrls.add(style.getDashboardLogoUrl());
            preloadUrls.add(style.getDashboardUrl());
            preloadUrls.add(style.getGroundPlanUrl());

            for (DashboardItem item : getEnabledDashboardItems()) {
                if (!TextUtils.isEmpty(item.getIcon())) {
                    preloadUrls.add(item.getIcon());
                }
            }
        }
    }

    public String getPrivacy_url() {
        return privacy_url;
    }

    public boolean isActiveHall(String hallId) {

        return fairground != null && fairground.isActiveHallId(hallId);
    }

    public boolean hasActiveHall() {

        List<String> activeHallIds = null;
        if (fairground != null) {
            activeHallIds = fairground.getActiveHallIds();
        }

        return activeHallIds != null && activeHallIds.size() > 0;
    }

    /**
     * Prefers the fairground's sorted hall ids and falls back to its active hall ids when that
     * list is empty; null when there is no fairground.
     */
    public List<String> getHallSortOrderArray() {

        if (fairground == null) {
            return null;
        }

        List<String> sortedHallIds = fairground.getSortedHallIds();
        if (sortedHallIds.isEmpty()) {
            return fairground.getActiveHallIds();
        }

        return sortedHallIds;
    }

    public void setHasJobOffers(boolean hasJobOffers) {
        // the enabled items depend on job offers, so they have to be rebuilt
        enabledDashboardItems = null;
        // The cached news type order and default sort order are not cleared here and keep their
        // earlier values.
        this.hasJobOffers = hasJobOffers;
    }

    public boolean hasJobOffers() {
        return hasJobOffers;
    }

    public String buildLogoUrl(String path) {
        // Prefixes the base URL only when it is set, the path is non-empty and the path does not
        // start with "http" in any case. A slash is inserted when the path lacks one: base B with
        // "a.png" or "/a.png" both give "B/a.png". Otherwise the path is returned unchanged.
        if (logo_base_url != null && !TextUtils.isEmpty(path) && !path.toLowerCase(Locale.US).startsWith("http")) {
            return logo_base_url + (path.startsWith("/") ? "" : "/") + path;
        }
        return path;
    }

    public String buildImageUrl(String path) {
        // Same rule as buildLogoUrl, using the image base URL.
        if (image_base_url != null && !TextUtils.isEmpty(path) && !path.toLowerCase(Locale.US).startsWith("http")) {
            return image_base_url + (path.startsWith("/") ? "" : "/") + path;
        }
        return path;
    }

    public String buildEventIconUrl(String path) {
        // Same rule as buildLogoUrl, using the event icon base URL.
        if (event_icon_base_url != null && !TextUtils.isEmpty(path) && !path.toLowerCase(Locale.US).startsWith("http")) {
            return event_icon_base_url + (path.startsWith("/") ? "" : "/") + path;
        }
        return path;
    }

    public String buildEventImageUrl(String path) {
        // Same rule as buildLogoUrl, using the event image base URL.
        if (event_image_base_url != null && !TextUtils.isEmpty(path) && !path.toLowerCase(Locale.US).startsWith("http")) {
            return event_image_base_url + (path.startsWith("/") ? "" : "/") + path;
        }
        return path;
    }

    public String buildDownloadUrl(String path) {
        // Same rule as buildLogoUrl, using the download base URL.
        if (download_base_url != null && !TextUtils.isEmpty(path) && !path.toLowerCase(Locale.US).startsWith("http")) {
            return download_base_url + (path.startsWith("/") ? "" : "/") + path;
        }
        return path;
    }

    /**
     * Endpoint URLs for each content type; the outer getTrendsUrl reads trend_url directly through
     * the api field.
     */
    public static class Api {

        private String exhibition_url;
        private String exhibitor_url;
        private String product_url;
        private String category_url;
        private String beacon_url;
        private String booth_url;
        private String event_url;
        private String outlet_url;
        private String hall_url;
        private String news_url;
        private String session_url;
        private String session_contact_url;
        private String topbox_url;
        private String search_exhibitor_url;
        private String special_url;
        private String audioguide_url;
        private String watchlist_url;
        private String trend_url;

        public String getExhibitionUrl() {
            return exhibition_url;
        }

        public String getExhibitorUrl() {
            return exhibitor_url;
        }

        public String getProductUrl() {
            return product_url;
        }

        public String getCategoryUrl() {
            return category_url;
        }

        public String getBeaconUrl() {
            return beacon_url;
        }

        public String getBoothUrl() {
            return booth_url;
        }

        public String getEventUrl() {
            return event_url;
        }

        public String getOutletUrl() {
            return outlet_url;
        }

        public String getHallUrl() {
            return hall_url;
        }

        public String getNewsUrl() {
            return news_url;
        }

        public String getSessionUrl() {
            return session_url;
        }

        public String getSessionContactUrl() {
            return session_contact_url;
        }

        public String getTopboxUrl() {
            return topbox_url;
        }

        public String getSearchExhibitorUrl() {
            return search_exhibitor_url;
        }

        public String getSpecialUrl() {
            return special_url;
        }

        public String getAudioGuideUrl() {
            return audioguide_url;
        }

        public String getWatchlistUrl() {
            return watchlist_url;
        }

        public String getTrendsUrl() {
            return trend_url;
        }
    }

    /**
     * Raw style values; the outer class turns the color strings into ints and adds the image URLs
     * to the preload list.
     */
    public static class Style {

        private String dashboard_url;
        private String dashboard_logo_url;
        private String ground_plan_url;

        private String primary_color;
        private String primary_fore_color;
        private String highlight_color;
        private String dashboard_fore_color;

        public String getDashboardUrl() {
            return dashboard_url;
        }

        public String getDashboardLogoUrl() {
            return dashboard_logo_url;
        }

        public String getGroundPlanUrl() {
            return ground_plan_url;
        }

        public String getPrimaryForeColor() {
            return primary_fore_color;
        }

        public String getPrimaryColor() {
            return primary_color;
        }

        public String getHighlightColor() {
            return highlight_color;
        }

        public String getDashboardForeColor() {
            return dashboard_fore_color;
        }
    }

    /**
     * One entry of the parallel-fairs map; the outer class exposes only the package name, badge
     * icon, description, link title and name.
     */
    public static class ParallelFair {

        private String google_package_name;
        private String apple_itunes_id;
        private String apple_schema_url;

        private String badge_icon;
        private String description;
        private String link_title;
        private String name;

        public String getGooglePackageName() {
            return google_package_name;
        }

        public String getBadgeIcon() {
            return badge_icon;
        }

        public String getDescription() {
            return description;
        }

        public String getLinkTitle() {
            return link_title;
        }

        public String getName() {
            return name;
        }
    }

    public static class Store {

        private String google_package_name;
        private String apple_itunes_id;

        public String getAppleItunesId() {
            return apple_itunes_id;
        }

        public String getGooglePackageName() {
            return google_package_name;
        }
    }

    /**
     * A configured service link; it reports content type "Service" and has no id, so getId returns
     * null.
     */
    public static class Service extends AbstractBaseModel {
        private static final String TAG = "Service";

        private String title;
        private String url;
        private String trackingKey;

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public String getDisplayTitle() {
            return title;
        }

        public String getTrackingKey() {
            return trackingKey;
        }

        @Override
        public String getContentType() {
            return "Service";
        }

        @Override
        public String getId() {
            return null;
        }
    }

    /**
     * Uses the fair's title as its string form, giving null when no title is set.
     */
    @Override
    public String toString() {
        return title;
    }
}
