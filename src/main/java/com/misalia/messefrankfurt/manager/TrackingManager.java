/*
 * Builds and sends analytics requests through the Webtrekk SDK for page views, user actions and
 * product views, and every tracking method other than track() ends up checking isEnabled(), which
 * combines a stored opt-out setting with the consent helper. Page views flow from the trackPage
 * overloads into setPageParameters. It turns an ordered list of page segments plus an optional
 * step path into a dotted page name and numbered page categories, then appends login and Bluetooth
 * state, and track() hands the finished parameter set to the SDK. The fragment overload maps each
 * screen class to its segments and reads filter, sort and selection state from the fragment or
 * from the shared DataModelManager. The account id and the enabled flag are read in the
 * constructor and refreshed only through onSettingsChanged.
 */
package com.misalia.messefrankfurt.manager;

import android.bluetooth.BluetoothAdapter;
import android.text.TextUtils;
import android.util.Log;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.Category;
import com.misalia.messefrankfurt.model.Event;
import com.misalia.messefrankfurt.model.EventContact;
import com.misalia.messefrankfurt.model.EventFilter;
import com.misalia.messefrankfurt.model.Exhibitor;
import com.misalia.messefrankfurt.model.ExhibitorFilter;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.FilterItem;
import com.misalia.messefrankfurt.model.IEvent;
import com.misalia.messefrankfurt.model.NewsFilter;
import com.misalia.messefrankfurt.model.Product;
import com.misalia.messefrankfurt.model.Session;
import com.misalia.messefrankfurt.model.SessionContactFilter;
import com.misalia.messefrankfurt.model.SessionFilter;
import com.misalia.messefrankfurt.model.Trends;
import com.misalia.messefrankfurt.model.WatchListEventFilter;
import com.misalia.messefrankfurt.model.WatchListExhibitorFilter;
import com.misalia.messefrankfurt.model.WatchListFilter;
import com.misalia.messefrankfurt.model.WatchListItem;
import com.misalia.messefrankfurt.ui.fragment.AbstractBaseFragment;
import com.misalia.messefrankfurt.ui.fragment.AudioGuideFragment;
import com.misalia.messefrankfurt.ui.fragment.ContactPersonDetailsFragment;
import com.misalia.messefrankfurt.ui.fragment.DashboardFragment;
import com.misalia.messefrankfurt.ui.fragment.EventDetailsFragment;
import com.misalia.messefrankfurt.ui.fragment.EventFilterFragment;
import com.misalia.messefrankfurt.ui.fragment.EventListFragment;
import com.misalia.messefrankfurt.ui.fragment.ExhibitorDetailsFragment;
import com.misalia.messefrankfurt.ui.fragment.ExhibitorFilterFragment;
import com.misalia.messefrankfurt.ui.fragment.ExhibitorListFragment;
import com.misalia.messefrankfurt.ui.fragment.GroundPlanFragment;
import com.misalia.messefrankfurt.ui.fragment.HallPlanFragment;
import com.misalia.messefrankfurt.ui.fragment.ImprintFragment;
import com.misalia.messefrankfurt.ui.fragment.JobOffersFragment;
import com.misalia.messefrankfurt.ui.fragment.MyAccountFragment;
import com.misalia.messefrankfurt.ui.fragment.MyDownloadsFragment;
import com.misalia.messefrankfurt.ui.fragment.MyDownloadsOverviewFragment;
import com.misalia.messefrankfurt.ui.fragment.NearAllFragment;
import com.misalia.messefrankfurt.ui.fragment.NearDetailsFragment;
import com.misalia.messefrankfurt.ui.fragment.NearPinnedFragment;
import com.misalia.messefrankfurt.ui.fragment.NewsFilterFragment;
import com.misalia.messefrankfurt.ui.fragment.NewsListFragment;
import com.misalia.messefrankfurt.ui.fragment.ProductDetailsFragment;
import com.misalia.messefrankfurt.ui.fragment.ServicesFragment;
import com.misalia.messefrankfurt.ui.fragment.SessionContactDetailsFragment;
import com.misalia.messefrankfurt.ui.fragment.SessionContactFilterFragment;
import com.misalia.messefrankfurt.ui.fragment.SessionContactListFragment;
import com.misalia.messefrankfurt.ui.fragment.SessionDetailsFragment;
import com.misalia.messefrankfurt.ui.fragment.SessionFilterFragment;
import com.misalia.messefrankfurt.ui.fragment.SessionListFragment;
import com.misalia.messefrankfurt.ui.fragment.SettingsFragment;
import com.misalia.messefrankfurt.ui.fragment.SpecialsFragment;
import com.misalia.messefrankfurt.ui.fragment.TrendsCategoryFragment;
import com.misalia.messefrankfurt.ui.fragment.TrendsFragment;
import com.misalia.messefrankfurt.ui.fragment.TrendsGalleryFragment;
import com.misalia.messefrankfurt.ui.fragment.TutorialOnboardingFragment;
import com.misalia.messefrankfurt.ui.fragment.VideoFragment;
import com.misalia.messefrankfurt.ui.fragment.WatchlistEventFragment;
import com.misalia.messefrankfurt.ui.fragment.WatchlistExhibitorFragment;
import com.misalia.messefrankfurt.ui.fragment.WatchlistSessionFragment;
import com.misalia.messefrankfurt.utils.StringUtils;
import com.misalia.messefrankfurt.utils.UserCentricsUtils;
import com.webtrekk.webtrekksdk.TrackingParameter;
import com.webtrekk.webtrekksdk.Webtrekk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Suppresses the inspection for concatenated log arguments, since setPageParameters logs the page
 * name by string concatenation.
 */
@SuppressWarnings("StringConcatenationArgumentToLogCall")
public class TrackingManager {

    private static final String TAG = "TrackingManager";

    /**
     * Limit applied by trim and trimAndLower when no explicit limit is given, which covers action
     * values and page category segments; a 300-character link keeps only its first 255 characters.
     */
    private static final int MAX_ACTION_STRING_LENGTH = 255;
    /**
     * Tighter limit for parent and child session titles in subsession step paths, so a
     * 70-character title contributes only its first 50 characters, lowercased.
     */
    private static final int MAX_SESSION_TITLE_LENGTH = 50;

    /**
     * Action name prefix that callers complete themselves; unlike the %s templates it has no
     * placeholder.
     */
    public static final String ACTION_NAME_DOWNLOAD = "download_";
    public static final String ACTION_NAME_BOOKMARK = "bookmark";
    public static final String ACTION_NAME_SHARE = "share";
    public static final String ACTION_NAME_SAVE_DATE = "savedate";
    public static final String ACTION_NAME_VISITED = "visited";
    public static final String ACTION_NAME_NOTE = "note";
    /**
     * The %s templates are filled with String.format, and trackActionShare nests these two share
     * templates inside ACTION_NAME_EXHIBITOR or ACTION_NAME_EVENT.
     */
    public static final String ACTION_NAME_SHARE_NOTE = "%s_share_note";
    public static final String ACTION_NAME_SHARE_PHOTO = "%s_share_photo";
    public static final String ACTION_NAME_PHOTO = "photo";
    public static final String ACTION_NAME_SHARE_NAME = "%s_share";
    public static final String ACTION_NAME_REGISTER = "registration";

    public static final String ACTION_NAME_CONTACTING = "contact_mf";
    public static final String ACTION_NAME_OPENING_HOURS = "opening_hours";
    public static final String ACTION_NAME_CLICK_EXTERN = "clickout_external";
    public static final String ACTION_NAME_NEWS_CLICKOUT = "clickout_news";
    public static final String ACTION_NAME_PRESSRELEASE_CLICKOUT = "clickout_pressrelease";
    public static final String ACTION_NAME_SYNCHRONIZE_MYACCOUNT = "synchronization_myaccount";
    public static final String ACTION_NAME_FAIRGROUND_LOCATION = "fairground_location";
    public static final String ACTION_NAME_AUDIO_GUIDE = "audio_guide";
    public static final String ACTION_NAME_CLOSE_START_DIALOG = "close_start_dialog";
    public static final String ACTION_NAME_ONBOARDING_ANSWERS = "onboarding_survey";
    public static final String ACTION_NAME_ONBOARDING_CLICKOUT = "clickout_onboarding";
    public static final String ACTION_NAME_ONBOARDING_CLICKOUT_LOGIN = "clickout_login_onboarding";
    public static final String ACTION_NAME_CONNECT_CLOSE_START_DIALOG = "close_start_dialog_networkconnect";
    public static final String ACTION_NAME_CONNECT_CLICKOUT_START_DIALOG = "clickout_login_vorschaltdialog_networkconnect";

    public static final String ACTION_NAME_CONTACT_DETAIL_PHONE = "contact_detail_phone";
    public static final String ACTION_NAME_CONTACT_DETAIL_MOBILE = "contact_detail_mobile";
    public static final String ACTION_NAME_CONTACT_DETAIL_MAIL = "contact_detail_mail";

    public static final String ACTION_NAME_WATCHLIST_EXHIBITOR = "exhibitors_watchlist";
    /**
     * Placeholders in these names are filled via String.format; ACTION_NAME_EVENT and
     * ACTION_NAME_EXHIBITOR are also chosen by trackActionShare depending on the section.
     */
    public static final String ACTION_NAME_PROGRAM_WATCHLIST = "%s_watchlist";
    public static final String ACTION_NAME_EVENT = "event_%s";
    public static final String ACTION_NAME_SESSION_TITLE = "session_%s";
    public static final String ACTION_NAME_EVENT_DATE = "event_scheduling";
    public static final String ACTION_NAME_SESSION_DATE_TITLE = "date_%s";
    public static final String ACTION_NAME_EXHIBITOR = "exhibitor_%s";
    public static final String ACTION_NAME_AUDIOGUIDE_PLAY = "listen_%s";
    public static final String ACTION_NAME_AUDIOGUIDE_DOWNLOAD_ALL = "download_all";
    public static final String ACTION_NAME_SPEAKER_SESSION = "speaker_session_%s";
    public static final String ACTION_NAME_SPEAKER_SESSION_WATCHLIST = "speaker_session_watchlist";

    public static final String ACTION_NAME_SESSION_WATCHLIST = "session_watchlist";
    public static final String ACTION_NAME_SESSION = "session_";
    public static final String ACTION_NAME_OPEN_MAP_FROM_EXHIBITOR = "exhibitors_in_map";
    public static final String ACTION_NAME_OPEN_MAP_FROM_EVENT = "events_in_map";
    public static final String ACTION_NAME_BEACON_MESSAGE = "beacon_message";
    public static final String ACTION_NAME_BEACON_MESSAGE_CLICK = "dashboard_beacon_click";
    public static final String ACTION_NAME_EXHIBITOR_EMAIL = "exhibitors_email";
    public static final String ACTION_NAME_EXHIBITOR_PHONE = "exhibitors_phone";
    public static final String ACTION_NAME_EXHIBITOR_DOWNLOAD = "exhibitor_download";
    public static final String ACTION_NAME_EXHIBITOR_SOCIAL = "exhibitor_social";
    public static final String ACTION_NAME_EXHIBITOR_IN_MAP = "exhibitors_in_map";
    public static final String ACTION_NAME_GROUNDPLAN_LOCATION = "fairground_location";
    public static final String ACTION_NAME_EXHIBITOR_PRESENTATION = "exhibitors_companypresentation";

    /**
     * Bare numeric keys that trackProduct writes directly as ECOM parameter keys: 14 for the
     * product name, 15 for the label, 16 for the APP_ fair marker, 17 for the url and 25 for the
     * product value.
     */
    public static final String ECOM_14 = "14";
    public static final String ECOM_15 = "15";
    public static final String ECOM_16 = "16";
    public static final String ECOM_17 = "17";
    public static final String ECOM_25 = "25";
    /**
     * The ECOM_ prefix marks these two for trackAction, which strips it and sends the remaining
     * number as an ECOM key instead of an ACTION key; ECOM_WATCHLIST ends up as key 8.
     */
    public static final String ECOM_MYACCOUNT = "ECOM_5";
    public static final String ECOM_WATCHLIST = "ECOM_8";

    /**
     * ACTION parameter keys, passed as the ecom argument of trackAction or used directly by
     * trackExternalLink and trackContacting.
     */
    public static final String ACTION_VISITED = "6";
    public static final String ACTION_SAVE_DATE = "8";
    public static final String ACTION_SHARE = "9";
    public static final String ACTION_NOTE = "2";
    public static final String ACTION_PHOTO = "13";
    public static final String ACTION_CONTACTING = "17";
    public static final String ACTION_EXTERNAL_LINK = "16";
    public static final String ACTION_ACTIVATE_BLUETOOTH = "15";
    public static final String ACTION_NEWS_ARTICLE = "18";
    public static final String ACTION_EXHIBITOR_MAP = "19";
    public static final String ACTION_CONTACT_DETAILS = "21";
    public static final String ACTION_EXHIBITOR_PHONE = "21";
    public static final String ACTION_EXHIBITOR_EMAIL = "22";
    public static final String ACTION_EXHIBITOR_COMPANY = "23";
    public static final String ACTION_EXHIBITOR_DOWNLOAD = "24";
    public static final String ACTION_SCANNER = "25";
    public static final String ACTION_EVENT_MAP = "26";
    public static final String ACTION_EVENT_DATE_OR_LOCATION = "27";
    public static final String ACTION_AUDIO_GUIDE = "28";
    public static final String ACTION_GROUNDPLAN = "29";
    public static final String ACTION_BEACON = "30";
    public static final String ACTION_CLICK_LOGIN = "31";
    public static final String ACTION_BEACON_MESSAGE_CLICK = "32";
    public static final String ACTION_ONBOARDING_SURVEY = "34";
    public static final String ACTION_CONNECT_CLICKOUT_START = "41";
    public static final String ACTION_SOCIAL_MEDIA_CLICK = "36";

    public static final String CONTENT_GROUP_1 = "1";
    public static final String CONTENT_GROUP_2 = "2";
    public static final String CONTENT_GROUP_3 = "3";

    /**
     * Channel names collected in fixed order by the NewsListFragment branch and joined with
     * semicolons; with only facebook and youtube enabled, the value is facebook;youtube.
     */
    public static final String NEWS_FILTER_FACEBOOK = "facebook";
    public static final String NEWS_FILTER_TWITTER = "twitter";
    public static final String NEWS_FILTER_INSTAGRAM = "instagram";
    public static final String NEWS_FILTER_XING = "xing";
    public static final String NEWS_FILTER_PINTEREST = "pinterest";
    public static final String NEWS_FILTER_YOUTUBE = "youtube";
    public static final String NEWS_FILTER_LINKEDIN = "linkedin";
    public static final String NEWS_FILTER_WECHAT = "wechat";
    public static final String NEWS_FILTER_WEIBO = "weibo";
    /**
     * A news tracking type equal to this makes the news branch append it as a second segment
     * instead of sending the social filter parameter.
     */
    public static final String NEWS_EXHIBITORNEWS = "exhibitors";

    public static final String SORT_EVENT_BY_LOCATION = "events_by_location";

    // Session sort orders
    public static final String SORT_SESSIONS_RELEVANCE = "sessions_by_relevance";
    public static final String SORT_SESSIONS_TIME = "sessions_by_time";
    public static final String SORT_SESSIONS_LOCATION = "sessions_by_place";

    // Session contact sort orders
    public static final String SORT_SESSIONCONTACTS_FIRSTNAME = "speaker_by_firstname";
    public static final String SORT_SESSIONCONTACTS_LASTNAME = "speaker_by_lastname";
    public static final String SORT_SESSIONCONTACTS_COMPANY = "speaker_by_company";
    public static final String SORT_SESSIONCONTACTS_COUNTRY = "speaker_by_country";

    public static final String VALUE_APPVERSION = "appversion";

    /**
     * Session parameter key under which setPageParameters sends logged_in or logged_out.
     */
    public static final String SESSION_LOGIN = "2";

    /**
     * setPageParameters sends the Bluetooth on/off value under this key as a page parameter, not
     * as a session parameter.
     */
    public static final String SESSION_BLUETOOTH = "75";
    public static final String SESSION_VERSION_NAME = "804";
    public static final String SESSION_VERSION_CODE = "805";
    public static final String SESSION_CONNECTION_TYPE = "807";
    public static final String SESSION_UPDATED = "815";

    /**
     * Page parameter keys for the semicolon-joined company and country selections of the session
     * contact filter.
     */
    public static final String PAGE_SESSION_CONTACT_COMPANY = "68";
    public static final String PAGE_SESSION_CONTACT_COUNTRY = "69";

    public static final String VALUE_BLUETOOTH_ON = "bluetooth_on";
    public static final String VALUE_BLUETOOTH_OFF = "bluetooth_off";
    public static final String VALUE_SESSION2 = "login";
    public static final String VALUE_CUSTOMER = "myaccountID";
    public static final String VALUE_LOGGED_IN = "logged_in";
    public static final String VALUE_LOGGED_OUT = "logged_out";
    /**
     * Marks a page category with no segment; setPageParameters writes the same text for categories
     * 4 to 7 that stay empty.
     */
    public static final String VALUE_NOT_CATEGORIZED = "not-categorized";

    /**
     * Page segments. The first four entries of a page list also become page categories 4 to 7, so
     * the order in which branches add them matters.
     */
    public static final String PAGE_NAME_DASHBOARD = "dashboard";
    public static final String PAGE_NAME_LOGIN = "login";
    public static final String PAGE_NAME_LOGIN_CONNECT = "login_networkconnect";
    public static final String PAGE_NAME_IMPRINT = "imprint";

    public static final String PAGE_NAME_EXHIBITORS = "exhibitor-search";
    public static final String PAGE_NAME_FAVORITES = "favorites";
    public static final String PAGE_NAME_FAIRGROUND = "fairground";
    public static final String PAGE_NAME_FAVORITE_EXHIBITORS = "bookmark_exhibitors";

    public static final String PAGE_NAME_FAIRGROUND_FAVORITES = "favorites";
    public static final String PAGE_NAME_DOCUMENT_DETAIL = "documentdetail";
    public static final String PAGE_NAME_DOWNLOAD = "documentdetail";
    public static final String PAGE_NAME_MYDOWNLOADS = "mydownloads";

    public static final String PAGE_NAME_EXHIBITORS_RESULTS = "searchresult";

    public static final String PAGE_NAME_EXHIBITOR_FILTER = "exhibitorfilter";
    public static final String PAGE_NAME_EXHIBITOR_FILTER_PROGRAM = "program";
    public static final String PAGE_NAME_EXHIBITOR_FILTER_PARALLELFAIR = "parallelfair";
    public static final String PAGE_NAME_EXHIBITOR_FILTER_SPECIAL = "specialinterests";
    public static final String PAGE_NAME_EXHIBITOR_FILTER_CATEGORY = "productgroup";
    public static final String PAGE_NAME_EXHIBITOR_FILTER_DAY = "day";
    public static final String PAGE_NAME_EXHIBITOR_FILTER_ZONE = "zone";
    public static final String PAGE_NAME_EXHIBITOR_FILTER_COUNTRY = "country";
    public static final String PAGE_NAME_EXHIBITOR_FILTER_LOCATION = "location";

    public static final String PAGE_NAME_FAVORITE_EVENTS = "bookmark_events";
    public static final String PAGE_NAME_FAVORITE_SESSIONS = "bookmark_sessions";

    public static final String PAGE_NAME_FAVORITES_SORT_EVENT = "sort_bookmark_events";
    public static final String PAGE_NAME_FAVORITES_SORT_EXHIBITOR = "sort_bookmark_exhibitors";

    public static final String PAGE_NAME_EVENTSPEAKER = "speaker";
    public static final String PAGE_NAME_EVENTS = "events";

    public static final String PAGE_NAME_EVENTDETAILS = "eventdetail";
    public static final String PAGE_NAME_EVENTS_FILTER = "eventsfilter";
    public static final String PAGE_NAME_EXHIBITORDETAILS = "exhibitordetails";

    /**
     * Page parameter keys for the exhibitor list branch; category levels 1 to 3 receive the
     * root-to-leaf names from getCategoryList.
     */
    public static final String PAGE_EXHIBITOR_FILTER_NOVELTY = "27";
    public static final String PAGE_EXHIBITOR_FILTER_SPECIAL = "33";
    public static final String PAGE_EXHIBITOR_FILTER_CATEGORY1 = "28";
    public static final String PAGE_EXHIBITOR_FILTER_CATEGORY2 = "29";
    public static final String PAGE_EXHIBITOR_FILTER_CATEGORY3 = "30";
    public static final String PAGE_EXHIBITOR_FILTER_LOCATION = "31";
    public static final String PAGE_EXHIBITOR_FILTER_COUNTRY = "32";
    public static final String PAGE_EXHIBITOR_FILTER_PRESSRELEASE= "55";

    public static final String PAGE_NAME_NEWS_EXHIBITOR = "exhibitors";

    /**
     * Page parameter keys for sort orders, search result counts and event filter selections.
     */
    public static final String PAGE_EXHIBITOR_SORT = "26";
    public static final String PAGE_EXHIBITOR_SEARCH_RESULTS = "34";
    public static final String PAGE_EVENT_SORT = "36";
    public static final String PAGE_WATCHLIST_SORT = "35";
    public static final String PAGE_EVENT_FILTER_PROGRAMS = "53";
    public static final String PAGE_EVENT_FILTER_DAYS = "54";

    /**
     * PAGE_GROUNDPLAN_FILTER_HALL carries the hall_<id> value built by the hall plan branch.
     */
    public static final String PAGE_GROUNDPLAN_FILTER = "37";
    public static final String PAGE_GROUNDPLAN_FILTER_HALL = "25";

    /**
     * Keys filled by addSessionFilter. PAGE_SESSION_SORT is reused for session contact sort orders
     * as well.
     */
    public static final String PAGE_SESSION_FILTER_TYPES = "65";
    public static final String PAGE_SESSION_FILTER_DAYS = "66";
    public static final String PAGE_SESSION_FILTER_TIME = "67";

    public static final String PAGE_SESSION_SORT = "64";

    /**
     * Sort values for the watchlist screens; the exhibitor, event and session branches map filter
     * sort strings such as name or time onto these.
     */
    public static final String SORT_FAVORITE_EXHIBITOR_NAME = "exhibitors_alphabetical";
    public static final String SORT_FAVORITE_EXHIBITOR_LOCATION = "exhibitors_by_location";
    public static final String SORT_FAVORITE_EXHIBITOR_COUNTRY = "exhibitors_by_country";
    public static final String SORT_FAVORITE_EXHIBITOR_SPECIALS = "exhibitors_by_specials";
    public static final String SORT_FAVORITE_EXHIBITOR_INDIVIDUAL = "exhibitors_individually";

    public static final String SORT_FAVORITE_EVENT_LOCATION = "events_by_location";
    public static final String SORT_FAVORITE_EVENT_TIME = "events_by_time";
    public static final String SORT_FAVORITE_EVENT_INDIVIDUAL = "events_individually";

    public static final String SORT_FAVORITE_SESSIONS_RELEVANCE = "sessions_by_relevance";
    public static final String SORT_FAVORITE_SESSIONS_TIME = "sessions_by_time";
    public static final String SORT_FAVORITE_SESSIONS_LOCATION = "sessions_by_place";
    public static final String SORT_FAVORITE_SESSIONS_INDIVIDUAL = "sessions_indivually";

    /**
     * Sort values for the exhibitor list. That branch maps name, location, country and relevance
     * onto them and adds no sort parameter for any other order.
     */
    public static final String SORT_BY_RELEVANCE = "exhibitors_relevance";
    public static final String SORT_BY_NAME = "exhibitors_alphabetical";
    public static final String SORT_BY_LOCATION = "exhibitors_by_location";
    public static final String SORT_BY_COUNTRY = "exhibitors_by_country";

    /**
     * Event list sort values; any order other than time or location falls back to
     * events_by_program.
     */
    public static final String SORT_BY_TIME = "events_by_days";
    public static final String SORT_BY_PROGRAM = "events_by_program";
    /**
     * Values sent when the exhibitor filter is restricted to novelties or to press releases.
     */
    public static final String FILTER_HAS_NOVELITY = "only_fairnews";
    public static final String FILTER_HAS_PRESSRELEASE = "has_pressrelease";

    public static final String ACTIONNAME_SCANNER_URL = "scanner_url";

    public static final String PAGE_NAME_NEWS = "news";
    public static final String PAGE_NAME_JOBOFFERS = "joboffers";
    public static final String PAGE_NAME_TRENDS = "trends";

    public static final String PAGE_NAME_NEWS_SOCIALMEDIA = "news";

    /**
     * Key for the semicolon-joined social channel list of the news screen.
     */
    public static final String PAGE_NEWS_FILTER = "52";
    public static final String PAGE_NAME_NEWS_FILTER = "newsfilter";
    public static final String PAGE_NAME_BEACON_RESULTS = "beaconresults";
    public static final String PAGE_NAME_BEACON_FAVORITES = "bookmark_beacon";
    public static final String PAGE_NAME_VIDEO = "videodetail";
    public static final String PAGE_NAME_PRODUCTDETAILS = "productdetails";
    public static final String PAGE_NAME_BEACONMANAGER = "beaconmanager";
    public static final String PAGE_NAME_SCANNER = "scanner";
    public static final String PAGE_NAME_CONTACT_PERSON_DETAILS = "contact_detail";
    public static final String PAGE_NAME_BEACON_DETAILS = "beacondetails";
    public static final String PAGE_NAME_BEACON = "nearby";
    /**
     * Page parameter key sent together with contact_detail when an exhibitor contact is shown.
     */
    public static final String PAGE_CONTACT_DETAILS = "21";

    public static final String PAGE_NAME_SESSION = "confprog";
    public static final String PAGE_NAME_SESSION_SESSIONS = "sessions";
    public static final String PAGE_NAME_SESSION_SUBSESSION = "subsession";
    public static final String PAGE_NAME_SESSION_COMPANY_ALL = "company_all";
    public static final String PAGE_NAME_SESSION_COUNTRY_ALL = "company_all";
    public static final String PAGE_NAME_SESSION_SESSIONDETAILS = "sessiondetail";
    public static final String PAGE_NAME_SESSION_SPEAKERDETAILS = "speakerdetail";
    public static final String PAGE_NAME_SESSION_CONTACTS = "speaker";

    public static final String PAGE_NAME_SETTINGS = "settings";
    public static final String PAGE_NAME_SERVICES = "services";

    /**
     * Onboarding segments, chosen by the onboarding type in the TutorialOnboardingFragment branch.
     */
    public static final String PAGE_NAME_ONBOARDING = "onboarding";
    public static final String PAGE_NAME_ONBOARDING_PAGE1 = "news";
    public static final String PAGE_NAME_ONBOARDING_PAGE2 = "functions";
    public static final String PAGE_NAME_ONBOARDING_PAGE3 = "interests";
    public static final String PAGE_NAME_ONBOARDING_PAGE4= "login";

    public static final String PAGE_NAME_AUDIOGUIDE = "audioguide";
    public static final String PAGE_NAME_AUDIOGUIDE_LIST = "list";

    /**
     * First segment of every session screen. setPageParameters rewrites it to confprog in the
     * dotted page name, while page category 4 keeps the long form.
     */
    public static final String PAGECAT_SESSION = "conferenceprogram";

    /**
     * Filled with the upper-cased fair id for ECOM key 16 in trackProduct; fair id abc gives
     * APP_ABC.
     */
    public static final String APP_FIND_ID_PREFIX = "APP_%s";

    /**
     * Value of page category 1 on every page request.
     */
    public static final String APP = "app";

    public static final String TOPBOX_CATGEORY = "TopOfCategory";
    public static final String TOPBOX_SEARCH = "TopOfSearch";
    public static final String TOPBOX_PRODUCT = "TopProduct";
    public static final String TOPBOX_COMPANY = "TopCompany";
    public static final String TOPBOX_EXHIBITOR_DETAIL =  "ExhibitorDetail";
    public static final String TOPBOX_BEACON = "Beacon";
    public static final String TOPBOX_PRODUCT_DETAIL =  "ProductDetail";

    public static final String TOPBOX_STATUS_ADD = "add";
    public static final String TOPBOX_STATUS_VIEW = "view";

    /**
     * Time-of-day values for the session filter; addSessionFilter maps am and pm onto them and
     * adds nothing for other values.
     */
    public static final String VALUE_SESSIONFILTER_AM = "morning";
    public static final String VALUE_SESSIONFILTER_PM = "afternoon";

    /**
     * Hall segment template: hall id 5 becomes hall_5, both in the hall plan path and in the
     * exhibitor location filter.
     */
    public static final String HALL_PREFIX = "hall_%s";


    /**
     * Used to reach the DataModelManager for session filters, contact filters and category
     * lookups.
     */
    private final MesseFrankfurtApp app;
    /**
     * Consent helper whose isWebtrekkEnabled result is combined with the enabled flag.
     */
    private final UserCentricsUtils usercentrics;
    /**
     * SDK entry point that receives both the custom page name and every parameter set sent by
     * track().
     */
    private final Webtrekk webtrekk;
    /**
     * Language code from resources, used as page category 2 and as the second page name segment.
     */
    private final String lang;
    /**
     * API fair id, used as page category 3, as the third page name segment and, upper-cased, in
     * product tracking.
     */
    private final String fairId;

    /**
     * Account id from settings. When it is non-empty, page requests are marked logged_in and carry
     * it as the customer id.
     */
    private String accountId;
    /**
     * Inverse of the tracking_disabled setting. It stays false when no SettingsManager is
     * available, which keeps isEnabled false.
     */
    private boolean enabled;

    /**
     * Creates the consent helper, initialises the SDK with the raw release configuration and reads
     * the account and opt-out settings. lang and fairId are fixed for the lifetime of this
     * instance.
     */
    public TrackingManager(MesseFrankfurtApp app, FairConfiguration config) {
        this.app = app;
        this.usercentrics = new UserCentricsUtils(app, config);
        webtrekk = Webtrekk.getInstance();
        lang = app.getString(R.string.lang);
        fairId = config.getApiFairId();

        // Initialize WebTrekk SDK
        webtrekk.initWebtrekk(app, R.raw.webtrekk_config_release);

        // When the app has no SettingsManager yet, accountId stays null and enabled stays false,
        // so nothing is tracked until onSettingsChanged supplies settings.
        SettingsManager settingsManager = app.getSettingsManager();
        if(settingsManager != null){
            accountId = settingsManager.getStringValue("myacount_account_id");
            enabled = !settingsManager.getBooleanValue("tracking_disabled");
        }
    }

    public UserCentricsUtils getUsercentrics() {
        return usercentrics;
    }

    /**
     * Re-reads the same two keys as the constructor; a null manager leaves the previous values in
     * place.
     */
    public void onSettingsChanged(SettingsManager settingsManager) {
        if (settingsManager != null) {
            accountId = settingsManager.getStringValue("myacount_account_id");
            enabled = !settingsManager.getBooleanValue("tracking_disabled");
        }
    }

    /**
     * The stored opt-out and the consent helper must both allow tracking, and either one alone
     * blocks every tracking method except track().
     */
    public boolean isEnabled() {
        return enabled && usercentrics.isWebtrekkEnabled();
    }

    /**
     * Sends a clickout under ACTION key 16 with the link cut to 255 characters and lowercased; an
     * empty or null link sends nothing.
     */
    public void trackExternalLink(String link) {
        if (!isEnabled()) {
            return;
        }
        if (!TextUtils.isEmpty(link)) {
            TrackingParameter tracking = new TrackingParameter();
            tracking.add(TrackingParameter.Parameter.ACTION_NAME, ACTION_NAME_CLICK_EXTERN);
            tracking.add(TrackingParameter.Parameter.ACTION, ACTION_EXTERNAL_LINK, trimAndLower(link));
            track(tracking);
        }
    }

    /**
     * Sends a contact clickout under ACTION key 17, using the same action name as external links.
     */
    public void trackContacting(String contactInfo) {
        if (!isEnabled()) {
            return;
        }
        if (!TextUtils.isEmpty(contactInfo)) {
            int pos = contactInfo.indexOf(':');
            String actionString = (pos >= 0) ? contactInfo.substring(pos+1) : contactInfo;

            TrackingParameter tracking = new TrackingParameter();
            tracking.add(TrackingParameter.Parameter.ACTION_NAME, ACTION_NAME_CLICK_EXTERN);
            tracking.add(TrackingParameter.Parameter.ACTION, ACTION_CONTACTING, trimAndLower(actionString));
            track(tracking);
        }
    }

    /**
     * Builds a share action for exhibitors or events and delegates to trackAction, which performs
     * the enabled check and the lowercasing. Any section other than exactly Exhibitor is treated
     * as an event, and an empty section or null item sends nothing.
     */
    public void trackActionShare(String section, WatchListItem item, boolean withPhoto){
        if(TextUtils.isEmpty(section) || item == null){
            return;
        }

        boolean isExhibitorSection = "Exhibitor".equals(section);
        String actionNameSectionItem = isExhibitorSection ? ACTION_NAME_EXHIBITOR : ACTION_NAME_EVENT;

        String item_share_format = withPhoto ? ACTION_NAME_SHARE_PHOTO : ACTION_NAME_SHARE_NOTE;

        // With section Exhibitor, photo set and title Acme Stand, actionString is exhibitor_share
        // and itemActionString is exhibitor_Acme Stand_share_photo, which trackAction lowercases
        // to exhibitor_acme stand_share_photo.
        String actionString = String.format(actionNameSectionItem, TrackingManager.ACTION_NAME_SHARE);
        String itemActionString = String.format(actionNameSectionItem, String.format(item_share_format, item.getDisplayTitle()));

        trackAction(actionString, TrackingManager.ACTION_SHARE, itemActionString, true);
    }

    /**
     * Sends one action. An empty actionName is left out, and the value is cut to 255 characters
     * and, when requested, lowercased with German locale rules; a null value stays null.
     */
    public void trackAction(String actionName, String ecom, String value, boolean toLowerCase) {
        if (!isEnabled()) {
            return;
        }
        TrackingParameter tracking = new TrackingParameter();
        if (!TextUtils.isEmpty(actionName)) {
            tracking.add(TrackingParameter.Parameter.ACTION_NAME, actionName);
        }
        // The two ECOM_-prefixed constants route the value to an ECOM parameter with the prefix
        // removed, so ECOM_8 becomes key 8. Every other code is used unchanged as an ACTION key.
        if (ECOM_WATCHLIST.equals(ecom) || ECOM_MYACCOUNT.equals(ecom)) {
            tracking.add(TrackingParameter.Parameter.ECOM, ecom.replace("ECOM_", ""), toLowerCase ? trimAndLower(value) : trim(value));
        } else {
            tracking.add(TrackingParameter.Parameter.ACTION, ecom, toLowerCase ? trimAndLower(value) : trim(value));
        }

        track(tracking);
    }

    /**
     * Sends a product view. Each empty argument is left out, except the fair marker, which is
     * always added under ECOM key 16.
     */
    public void trackProduct(String productCat, String productName, String productLabel, String url, String productStatus, String productVal) {
        if (!isEnabled()) {
            return;
        }
        TrackingParameter tracking = new TrackingParameter();
        if (!TextUtils.isEmpty(productCat)) {
            tracking.add(TrackingParameter.Parameter.PRODUCT, productCat);
        }
        if (!TextUtils.isEmpty(productName)) {
            tracking.add(TrackingParameter.Parameter.ECOM, ECOM_14, productName);
        }
        if (!TextUtils.isEmpty(productLabel)) {
            tracking.add(TrackingParameter.Parameter.ECOM, ECOM_15, productLabel);
        }

        // Upper-casing with the root locale keeps the result independent of the device language;
        // abc gives APP_ABC.
        String fairIdUpper = fairId != null ? fairId.toUpperCase(Locale.ROOT) : null;
        tracking.add(TrackingParameter.Parameter.ECOM, ECOM_16, String.format(APP_FIND_ID_PREFIX, fairIdUpper));

        if (!TextUtils.isEmpty(url)) {
            tracking.add(TrackingParameter.Parameter.ECOM, ECOM_17, url);
        }
        if (!TextUtils.isEmpty(productStatus)) {
            tracking.add(TrackingParameter.Parameter.PRODUCT_STATUS, productStatus);
        }
        if (!TextUtils.isEmpty(productVal)) {
            tracking.add(TrackingParameter.Parameter.ECOM, ECOM_25, productVal);
        }
        track(tracking);
    }

    /**
     * Tracks a page from a parameter set and page list prepared by the caller, without a step
     * path. The caller's tracking object receives the page, login and Bluetooth parameters.
     */
    public void trackPage(TrackingParameter tracking, List<String> pageList) {
        if (!isEnabled()) {
            return;
        }
        setPageParameters(tracking, pageList);
        track(tracking);
    }
    /**
     * The page list holds only pageCategory, so categories 5 to 7 become not-categorized and the
     * step path is appended to the name; with lang de and fairId abc, (news, a, b) gives
     * app.de.abc.news.a.b.
     */
    public void trackPage(String pageCategory, String... pageStepPath) {
        if (!isEnabled()) {
            return;
        }

        TrackingParameter tracking = new TrackingParameter();
        setPageParameters(tracking, Arrays.asList(pageCategory), pageStepPath);
        track(tracking);
    }

    /**
     * Maps the fragment's exact runtime class to page segments, extra page parameters and possibly
     * a new step path. Subclasses match no branch, and any screen that leaves the page list empty
     * sends nothing. Branches that assign pageStepPath discard the path the caller passed in.
     */
    public void trackPage(AbstractBaseFragment fragment, String... pageStepPath) {
        if (!isEnabled()) {
            return;
        }

        if (fragment == null) {
            return;
        }
        Class<? extends AbstractBaseFragment> fragmentClass = fragment.getClass();

        List<String> pageList = new ArrayList<>();
        TrackingParameter tracking = new TrackingParameter();

        if (fragmentClass == DashboardFragment.class) {
            pageList.add(PAGE_NAME_DASHBOARD);
        } else if (fragmentClass == MyAccountFragment.class) {
            // Business connect mode selects a separate login page name.
            boolean connect = ((MyAccountFragment)fragment).isBusinessConnect();
            pageList.add(connect ? PAGE_NAME_LOGIN_CONNECT : PAGE_NAME_LOGIN);
        } else if (fragmentClass == ServicesFragment.class) {
            pageList.add(PAGE_NAME_SERVICES);
        } else if (fragmentClass == SettingsFragment.class) {
            pageList.add(PAGE_NAME_SETTINGS);
        }  else if (fragmentClass == ImprintFragment.class) {
            pageList.add(PAGE_NAME_IMPRINT);
        } else if (fragmentClass == ExhibitorListFragment.class) {
            ExhibitorListFragment exhibitorListFragment = (ExhibitorListFragment) fragment;
            ExhibitorFilter filter = exhibitorListFragment.getFilter();
            int searchMode = exhibitorListFragment.getSearchMode();
            // A search mode without the offline bit counts as a search result: the page gets the
            // total hit count, and its step path becomes searchresult, replacing any path passed
            // in.
            boolean isSearchResult = (searchMode & ExhibitorFilter.SEARCH_MODE_OFFLINE) == 0;

            pageList.add(PAGE_NAME_EXHIBITORS);

            if (isSearchResult) {
                tracking.add(TrackingParameter.Parameter.PAGE, PAGE_EXHIBITOR_SEARCH_RESULTS, "" + filter.getResultsTotal());
                pageStepPath = new String[]{PAGE_NAME_EXHIBITORS_RESULTS};
            }

            // Only the four known sort orders add a sort parameter; any other order adds none.
            String sortOrder = filter.getSortOrder(searchMode);
            if ("name".equals(sortOrder)) {
                tracking.add(TrackingParameter.Parameter.PAGE, PAGE_EXHIBITOR_SORT, SORT_BY_NAME);
            } else if ("location".equals(sortOrder)) {
                tracking.add(TrackingParameter.Parameter.PAGE, PAGE_EXHIBITOR_SORT, SORT_BY_LOCATION);
            } else if ("country".equals(sortOrder)) {
                tracking.add(TrackingParameter.Parameter.PAGE, PAGE_EXHIBITOR_SORT, SORT_BY_COUNTRY);
            } else if ("relevance".equals(sortOrder)) {
                tracking.add(TrackingParameter.Parameter.PAGE, PAGE_EXHIBITOR_SORT, SORT_BY_RELEVANCE);
            }

            if (!TextUtils.isEmpty(filter.getQuery())) {
                tracking.add(TrackingParameter.Parameter.INTERN_SEARCH, filter.getQuery());
            }
            if (filter.isNovelty()) {
                tracking.add(TrackingParameter.Parameter.PAGE, PAGE_EXHIBITOR_FILTER_NOVELTY, FILTER_HAS_NOVELITY);
            }
            if (filter.isPressRelease()) {
                tracking.add(TrackingParameter.Parameter.PAGE, PAGE_EXHIBITOR_FILTER_PRESSRELEASE, FILTER_HAS_PRESSRELEASE);
            }
            // Category levels come root first, so a filter on a third-level category fills levels
            // 1, 2 and 3 with the root, middle and leaf names; levels deeper than three are not
            // sent.
            List<String> categoryList = getCategoryList(filter.getCategoryId());
            if (categoryList.size() > 0 && !TextUtils.isEmpty(categoryList.get(0))) {
                tracking.add(TrackingParameter.Parameter.PAGE, PAGE_EXHIBITOR_FILTER_CATEGORY1, categoryList.get(0).toLowerCase());
            }
            if (categoryList.size() > 1 && !TextUtils.isEmpty(categoryList.get(1))) {
                tracking.add(TrackingParameter.Parameter.PAGE, PAGE_EXHIBITOR_FILTER_CATEGORY2, categoryList.get(1).toLowerCase());
            }
            if (categoryList.size() > 2 && !TextUtils.isEmpty(categoryList.get(2))) {
                tracking.add(TrackingParameter.Parameter.PAGE, PAGE_EXHIBITOR_FILTER_CATEGORY3, categoryList.get(2).toLowerCase());
            }
            // The location is sent with the hall prefix, so location 8 becomes hall_8.
            if (filter.getLocation() != null) {
                tracking.add(TrackingParameter.Parameter.PAGE, PAGE_EXHIBITOR_FILTER_LOCATION, String.format(HALL_PREFIX, filter.getLocation()));
            }
            if (filter.getCountryISO3() != null) {
                tracking.add(TrackingParameter.Parameter.PAGE, PAGE_EXHIBITOR_FILTER_COUNTRY, filter.getCountryISO3());
            }
            String specialsDisplay = filter.getSpecialDisplay();
            if (specialsDisplay != null) {
                tracking.add(TrackingParameter.Parameter.PAGE, PAGE_EXHIBITOR_FILTER_SPECIAL, specialsDisplay.toLowerCase());
            }

        } else if (fragmentClass == ExhibitorFilterFragment.class) {
            pageList.add(PAGE_NAME_EXHIBITOR_FILTER);
            FilterItem filterItem = ((ExhibitorFilterFragment) fragment).getCurrentFilterItem();
            if (filterItem != null) {
                // The filter item's tracking type becomes the second segment. For category
                // filters, the first two levels of the category path follow, so they land in page
                // categories 6 and 7.
                pageList.add(filterItem.getTrackingType());
                // filter type 2: category filter
                if (filterItem.getFilterType()==FilterItem.FILTER_TYPE_CATEGORY && filterItem.getId()!=null) {
                    List<String> categoryList = getCategoryList(filterItem.getId());
                    if (categoryList.size() > 0) {
                        pageList.add(categoryList.get(0));
                    }
                    if (categoryList.size() > 1) {
                        pageList.add(categoryList.get(1));
                    }
                }
            }
        } else if (fragmentClass == WatchlistSessionFragment.class) {
            // The session watchlist sort order is looked up per content type. An unknown or
            // missing order leaves the sort parameter out, but the page is still sent.
            pageList.add(PAGE_NAME_FAVORITES);
            WatchlistSessionFragment watchListFragment = (WatchlistSessionFragment) fragment;
            WatchListFilter filter = watchListFragment.getFilter();
            String section = watchListFragment.getContentType();
            String sortOrder = (filter != null) ? filter.getSortOrder(section) : null;
            String sortOrderTracking = "";
            if ("relevance".equals(sortOrder)) {
                sortOrderTracking = SORT_FAVORITE_SESSIONS_RELEVANCE;
            } else if ("time".equals(sortOrder)) {
                sortOrderTracking = SORT_FAVORITE_SESSIONS_TIME;
            }else if ("location".equals(sortOrder)) {
                sortOrderTracking = SORT_FAVORITE_SESSIONS_LOCATION;
            }else if ("individually".equals(sortOrder)) {
                sortOrderTracking = SORT_FAVORITE_SESSIONS_INDIVIDUAL;
            }

            pageList.add(PAGE_NAME_FAVORITE_SESSIONS);
            if (!TextUtils.isEmpty(sortOrderTracking)) {
                tracking.add(TrackingParameter.Parameter.PAGE, PAGE_WATCHLIST_SORT, sortOrderTracking);
            }
        } else if (fragmentClass == WatchlistExhibitorFragment.class) {
            WatchlistExhibitorFragment watchListFragment = (WatchlistExhibitorFragment) fragment;
            // Only a fragment that is added and has a filter produces a page; otherwise the list
            // stays empty and nothing is sent.
            if (watchListFragment.isAdded()) {
                WatchListExhibitorFilter filter = watchListFragment.getFilter();
                if (filter != null) {
                    pageList.add(PAGE_NAME_FAVORITES);
                    String sortOrder = filter.getSortOrder();
                    String sortOrderTracking = "";
                    if ("location".equals(sortOrder)) {
                        sortOrderTracking = SORT_FAVORITE_EXHIBITOR_LOCATION;
                    } else if ("country".equals(sortOrder)) {
                        sortOrderTracking = SORT_FAVORITE_EXHIBITOR_COUNTRY;
                    } else if ("special".equals(sortOrder)) {
                        sortOrderTracking = SORT_FAVORITE_EXHIBITOR_SPECIALS;
                    } else if ("individually".equals(sortOrder)) {
                        sortOrderTracking = SORT_FAVORITE_EXHIBITOR_INDIVIDUAL;
                    } else if ("name".equals(sortOrder)) {
                        sortOrderTracking = SORT_FAVORITE_EXHIBITOR_NAME;
                    }

                    pageList.add(PAGE_NAME_FAVORITE_EXHIBITORS);
                    if (!TextUtils.isEmpty(sortOrderTracking)) {
                        tracking.add(TrackingParameter.Parameter.PAGE, PAGE_WATCHLIST_SORT, sortOrderTracking);
                    }
                }
            }
        } else if (fragmentClass == WatchlistEventFragment.class) {
            WatchlistEventFragment watchListFragment = (WatchlistEventFragment) fragment;
            // As with exhibitors, a fragment that is not added or has no filter sends nothing, and
            // only the location, time and individually orders add a sort parameter.
            if (watchListFragment.isAdded()) {
                WatchListEventFilter filter = watchListFragment.getFilter();
                if (filter != null) {
                    pageList.add(PAGE_NAME_FAVORITES);
                    String sortOrder = filter.getSortOrder();
                    String sortOrderTracking = "";
                    if ("location".equals(sortOrder)) {
                        sortOrderTracking = SORT_FAVORITE_EVENT_LOCATION;
                    } else if ("time".equals(sortOrder)) {
                        sortOrderTracking = SORT_FAVORITE_EVENT_TIME;
                    } else if ("individually".equals(sortOrder)) {
                        sortOrderTracking = SORT_FAVORITE_EVENT_INDIVIDUAL;
                    }

                    pageList.add(PAGE_NAME_FAVORITE_EVENTS);
                    if (!TextUtils.isEmpty(sortOrderTracking)) {
                        tracking.add(TrackingParameter.Parameter.PAGE, PAGE_WATCHLIST_SORT, sortOrderTracking);
                    }
                }
            }
        } else if (fragmentClass == SpecialsFragment.class) {
            // Specials use the exhibitor filter's specialinterests segment as their only segment.
            pageList.add(PAGE_NAME_EXHIBITOR_FILTER_SPECIAL);
        } else if (fragmentClass == NearAllFragment.class) {
            pageList.add(PAGE_NAME_BEACON);
            pageList.add(PAGE_NAME_BEACON_RESULTS);
        } else if (fragmentClass == NearPinnedFragment.class) {
            pageList.add(PAGE_NAME_BEACON);
            pageList.add(PAGE_NAME_BEACON_FAVORITES);
        } else if (fragmentClass == MyDownloadsFragment.class) {
            // MyDownloadsFragment is tracked as documentdetail, while the overview is tracked as
            // mydownloads plus its title.
            pageList.add(PAGE_NAME_DOCUMENT_DETAIL);
        } else if (fragmentClass == MyDownloadsOverviewFragment.class) {
            pageList.add(PAGE_NAME_MYDOWNLOADS);
            pageList.add(((MyDownloadsOverviewFragment) fragment).getTitle());
        } else if (fragmentClass == AudioGuideFragment.class) {
            pageList.add(PAGE_NAME_AUDIOGUIDE);
            // The list segment is added only while the audio list is visible.
            if (((AudioGuideFragment) fragment).isAudioListVisible()) {
                pageList.add(PAGE_NAME_AUDIOGUIDE_LIST);
            }
        } else if (fragmentClass == NewsListFragment.class) {
            pageList.add(PAGE_NAME_NEWS);
            NewsListFragment newsListFragment = (NewsListFragment) fragment;
            // For exhibitor news, the tracking type is appended as a second segment. Other sources
            // instead send the enabled social channels, joined with semicolons in fixed order,
            // under the news filter key.
            String trackingSource = newsListFragment.getTrackingType();
            if (NEWS_EXHIBITORNEWS.equals(trackingSource)) {
                pageList.add(trackingSource);
            } else {
                NewsFilter filter = newsListFragment.getFilter();
                if (filter != null) {
                    List<String> socialFilter = new LinkedList<>();
                    if (filter.isFacebook()) {
                        socialFilter.add(NEWS_FILTER_FACEBOOK);
                    }
                    if (filter.isTwitter()) {
                        socialFilter.add(NEWS_FILTER_TWITTER);
                    }
                    if (filter.isInstagram()) {
                        socialFilter.add(NEWS_FILTER_INSTAGRAM);
                    }
                    if (filter.isXing()) {
                        socialFilter.add(NEWS_FILTER_XING);
                    }
                    if (filter.isPinterest()) {
                        socialFilter.add(NEWS_FILTER_PINTEREST);
                    }
                    if (filter.isYouTube()) {
                        socialFilter.add(NEWS_FILTER_YOUTUBE);
                    }

                    String filterString = StringUtils.join(";", socialFilter);
                    tracking.add(TrackingParameter.Parameter.PAGE, PAGE_NEWS_FILTER, filterString);
                }
            }

        } else if (fragmentClass == NewsFilterFragment.class) {
            pageList.add(PAGE_NAME_NEWS_FILTER);
        } else if (fragmentClass == TrendsFragment.class) {
            pageList.add(PAGE_NAME_TRENDS);
        } else if (fragmentClass == TrendsCategoryFragment.class) {
            pageList.add(PAGE_NAME_TRENDS);
            // Trend titles become lowercased segments. The gallery needs both the parent and the
            // sub-category title; otherwise only trends is sent.
            Trends.Category category = ((TrendsCategoryFragment) fragment).getCategory();
            if ((category != null) && (category.getDisplayTitle() != null)) {
                pageList.add(category.getDisplayTitle().toLowerCase());
            }
        } else if (fragmentClass == TrendsGalleryFragment.class) {
            pageList.add(PAGE_NAME_TRENDS);
            TrendsGalleryFragment galleryFragment = (TrendsGalleryFragment) fragment;
            Trends.Category category = galleryFragment.getParentCategory();
            Trends.Category subCategory = galleryFragment.getCategory();
            if ((category != null) && (category.getDisplayTitle() != null) && (subCategory != null) && (subCategory.getDisplayTitle() != null)) {
                pageList.add(category.getDisplayTitle().toLowerCase());
                pageList.add(subCategory.getDisplayTitle().toLowerCase());
            }
        } else if (fragmentClass == JobOffersFragment.class) {
            pageList.add(PAGE_NAME_JOBOFFERS);
        } else if (fragmentClass == GroundPlanFragment.class) {
            pageList.add(PAGE_NAME_FAIRGROUND);
            // Callers pass a key/value pair as the first two step entries. They become a page
            // parameter and also stay in the step path appended to the page name.
            if (pageStepPath != null && pageStepPath.length > 1) {
                tracking.add(TrackingParameter.Parameter.PAGE, pageStepPath[0], pageStepPath[1]);
            }

        } else if (fragmentClass == HallPlanFragment.class) {
            pageList.add(PAGE_NAME_FAIRGROUND);
            // A non-empty hall id replaces the step path with hall_<id> and sends the same value
            // under the hall key, so hall 3 gives the path hall_3.
            String hall = ((HallPlanFragment) fragment).getHallId();
            if (!TextUtils.isEmpty(hall)) {
                String hallPage = String.format(HALL_PREFIX, hall);
                pageStepPath = new String[]{hallPage};
                tracking.add(TrackingParameter.Parameter.PAGE, PAGE_GROUNDPLAN_FILTER_HALL, hallPage);
            }

        } else if (fragmentClass == ExhibitorDetailsFragment.class) {
            pageList.add(PAGE_NAME_EXHIBITORDETAILS);
            Exhibitor exhibitor = ((ExhibitorDetailsFragment) fragment).getExhibitor();
            // The lowercased exhibitor title becomes the step path only when it is present;
            // otherwise the caller's step path stays.
            if ((exhibitor != null) && (exhibitor.getDisplayTitle() != null)) {
                pageStepPath = new String[]{exhibitor.getDisplayTitle().toLowerCase()};
            }
        } else if (fragmentClass == ProductDetailsFragment.class) {
            pageList.add(PAGE_NAME_EXHIBITORDETAILS);
            ProductDetailsFragment productDetailsFragment = (ProductDetailsFragment) fragment;
            Exhibitor exhibitor = productDetailsFragment.getExhibitor();
            Product product = productDetailsFragment.getProduct();
            // With both titles, the page list becomes exhibitordetails, exhibitor title,
            // productdetails, and the product title forms the step path; without them, only
            // exhibitordetails is sent.
            if ((exhibitor != null) && (exhibitor.getDisplayTitle() != null)
                    && (product != null) && (product.getDisplayTitle() != null)) {
                pageList.add(exhibitor.getDisplayTitle().toLowerCase());
                pageList.add(PAGE_NAME_PRODUCTDETAILS);
                pageStepPath = new String[]{product.getDisplayTitle().toLowerCase()};
            }
        } else if (fragmentClass == VideoFragment.class) {
            pageList.add(PAGE_NAME_VIDEO);
            VideoFragment videoFragment = (VideoFragment) fragment;
            if (videoFragment.getVideoTitle() != null) {
                pageList.add(videoFragment.getVideoTitle().toLowerCase());
            }
        } else if (fragmentClass == NearDetailsFragment.class) {
            pageList.add(PAGE_NAME_BEACON);
        } else if (fragmentClass == ContactPersonDetailsFragment.class) {
            // Event contacts produce events, program and speaker, with the event and contact
            // titles as step path. Exhibitor contacts produce exhibitordetails.contact_detail plus
            // an extra page parameter. With neither, or with a title missing, nothing is sent.
            ContactPersonDetailsFragment contactPersonDetailsFragment = (ContactPersonDetailsFragment) fragment;
            Event event = contactPersonDetailsFragment.getEvent();
            if (event != null) {
                EventContact contact = contactPersonDetailsFragment.getEventContact();
                if ((event != null) && (event.getDisplayTitle() != null) && (contact != null) && (contact.getDisplayTitle() != null)) {
                    pageList.add(PAGE_NAME_EVENTS);
                    pageList.add(event.getProgram());
                    pageList.add(PAGE_NAME_EVENTSPEAKER);
                    pageStepPath = new String[]{event.getDisplayTitle().toLowerCase(), contact.getDisplayTitle().toLowerCase()};
                }
            } else if (contactPersonDetailsFragment.getExhibitorContact() != null) {
                pageList.add(PAGE_NAME_EXHIBITORDETAILS);
                pageList.add(PAGE_NAME_CONTACT_PERSON_DETAILS);
                tracking.add(TrackingParameter.Parameter.PAGE, PAGE_CONTACT_DETAILS, PAGE_NAME_CONTACT_PERSON_DETAILS);
            }
        } else if (fragmentClass == EventDetailsFragment.class) {
            pageList.add(PAGE_NAME_EVENTS);
            IEvent event = ((EventDetailsFragment) fragment).getEvent();
            // Without a program or title, the page is just events with the caller's step path.
            if ((event != null) && (event.getProgram() != null) && (event.getDisplayTitle() != null)) {
                pageList.add(event.getProgram().toLowerCase());
                pageList.add(PAGE_NAME_EVENTDETAILS);
                pageStepPath = new String[]{event.getDisplayTitle().toLowerCase()};
            }
        } else if (fragmentClass == EventListFragment.class) {
            pageList.add(PAGE_NAME_EVENTS);
            EventFilter filter = ((EventListFragment) fragment).getFilter();
            if (filter != null) {
                // Any order other than time or location, including null, is reported as
                // events_by_program, so this branch always sends a sort parameter when a filter
                // exists.
                String sortOrder = "time".equals(filter.getSortOrder()) ? SORT_BY_TIME : "location".equals(filter.getSortOrder()) ? SORT_EVENT_BY_LOCATION : SORT_BY_PROGRAM;

                tracking.add(TrackingParameter.Parameter.PAGE, PAGE_EVENT_SORT, sortOrder);
                Set<String> programs = filter.getSelectedPrograms();
                if (programs != null && !programs.isEmpty()) {
                    String str = TextUtils.join(";", programs);
                    tracking.add(TrackingParameter.Parameter.PAGE, PAGE_EVENT_FILTER_PROGRAMS, str);
                }
                // Days are requested with a fixed German locale rather than the device locale and
                // joined with semicolons.
                List<String> dates = filter.getSelectedDays(Locale.GERMAN);
                if (dates != null && !dates.isEmpty()) {
                    String str = TextUtils.join(";", dates);
                    tracking.add(TrackingParameter.Parameter.PAGE, PAGE_EVENT_FILTER_DAYS, str);
                }

            }

        } else if (fragmentClass == EventFilterFragment.class) {
            pageList.add(PAGE_NAME_EVENTS_FILTER);
        } else if (fragmentClass == SessionListFragment.class) {
            pageList.add(PAGECAT_SESSION);
            pageList.add(PAGE_NAME_SESSION_SESSIONS);
            // Session filter state comes from the shared DataModelManager, not from the fragment.
            // The sort key is added whenever a filter exists, with an empty value for an
            // unrecognised order.
            SessionFilter sessionFilter = getSessionFilter();
            if (sessionFilter != null) {
                String sortOrder = sessionFilter.getSortOrder();
                String sortTracking = "";
                if ("location".equals(sortOrder)) {
                    sortTracking = SORT_SESSIONS_LOCATION;
                } else if ("relevance".equals(sortOrder)) {
                    sortTracking = SORT_SESSIONS_RELEVANCE;
                } else if ("time".equals(sortOrder)) {
                    sortTracking = SORT_SESSIONS_TIME;
                }

                tracking.add(TrackingParameter.Parameter.PAGE, PAGE_SESSION_SORT, sortTracking);
            }
            addSessionFilter(sessionFilter, tracking);

        } else if (fragmentClass == SessionDetailsFragment.class) {
            pageList.add(PAGECAT_SESSION);
            pageList.add(PAGE_NAME_SESSION_SESSIONS);
            Session session = ((SessionDetailsFragment) fragment).getSession();
            if ((session != null) && (session.getDisplayTitle() != null)) {
                pageList.add(PAGE_NAME_SESSION_SESSIONDETAILS);

                // A session with a titled parent gets the subsession segment and a three-part step
                // path, each title cut to 50 characters. Parent Keynotes and title Opening give
                // app.de.abc.confprog.sessions.sessiondetail.keynotes.subsession.opening, because
                // setPageParameters drops .subsession only from the list part, while page category
                // 7 stays subsession.
                if (session.getParentSession() != null && session.getParentSession().getDisplayTitle() != null) {
                    pageList.add(PAGE_NAME_SESSION_SUBSESSION);
                    pageStepPath = new String[]{
                            trimAndLower(session.getParentSession().getDisplayTitle(), MAX_SESSION_TITLE_LENGTH),
                            PAGE_NAME_SESSION_SUBSESSION,
                            trimAndLower(session.getDisplayTitle(), MAX_SESSION_TITLE_LENGTH)
                    };
                } else {
                    // A top-level session title is lowercased but not shortened.
                    pageStepPath = new String[]{session.getDisplayTitle().toLowerCase()};
                }

            }
        } else if (fragmentClass == SessionFilterFragment.class) {
            // TO LOG SESSION FILTER
            pageList.add(PAGECAT_SESSION);
            // The filter screen reports the same segments as the list, plus the current filter
            // selections, without a sort parameter.
            pageList.add(PAGE_NAME_SESSION_SESSIONS);
            addSessionFilter(getSessionFilter(), tracking);

        } else if (fragmentClass == SessionContactListFragment.class) {
            // TO LOG SessionContacts
            pageList.add(PAGECAT_SESSION);
            pageList.add(PAGE_NAME_SESSION_CONTACTS);
            // Contact sort orders map to speaker_by_* values under the same sort key as sessions,
            // and the key is added even when the order is unrecognised.
            SessionContactFilter sessionContactFilter = getSessionContactFilter();
            if (sessionContactFilter != null) {
                String sortOrder = sessionContactFilter.getSortOrder();
                String sortTracking = "";
                if ("company".equals(sortOrder)) {
                    sortTracking = SORT_SESSIONCONTACTS_COMPANY;
                } else if ("first_name".equals(sortOrder)) {
                    sortTracking = SORT_SESSIONCONTACTS_FIRSTNAME;
                } else if ("last_name".equals(sortOrder)) {
                    sortTracking = SORT_SESSIONCONTACTS_LASTNAME;
                } else if ("country".equals(sortOrder)) {
                    sortTracking = SORT_SESSIONCONTACTS_COUNTRY;
                }

                tracking.add(TrackingParameter.Parameter.PAGE, PAGE_SESSION_SORT, sortTracking);
            }
            addSessionContactFilter(sessionContactFilter, tracking);

        } else if (fragmentClass == SessionContactDetailsFragment.class) {
            // TO LOG SessionContact
            pageList.add(PAGECAT_SESSION);
            pageList.add(PAGE_NAME_SESSION_CONTACTS);
            pageList.add(PAGE_NAME_SESSION_SPEAKERDETAILS);

        } else if (fragmentClass == SessionContactFilterFragment.class) {
            // TO LOG SESSION CONTACT FILTER
            pageList.add(PAGECAT_SESSION);
            pageList.add(PAGE_NAME_SESSION_CONTACTS);
            addSessionContactFilter(getSessionContactFilter(), tracking);

        }
        else if (fragmentClass == TutorialOnboardingFragment.class) {
            pageList.add(PAGE_NAME_ONBOARDING);

            // A null onboarding type clears the list so nothing is sent, while an unrecognised
            // type sends the onboarding page alone.
            String onboardingType = ((TutorialOnboardingFragment) fragment).getOnBoardingType();
            if (onboardingType==null) {
                pageList.clear();
            }else {
                switch (onboardingType) {
                    case "onboarding_importain_data":
                        pageList.add(PAGE_NAME_ONBOARDING_PAGE2);
                        break;
                    case "onboarding_questions":
                        pageList.add(PAGE_NAME_ONBOARDING_PAGE3);
                        break;
                    case "onboarding_new_features":
                        pageList.add(PAGE_NAME_ONBOARDING_PAGE1);
                        break;
                    case "onboarding_login":
                        pageList.add(PAGE_NAME_ONBOARDING_PAGE4);
                        break;
                    default:
                        // Do nothing
                }
            }
        }

        // Branches that matched nothing or cleared the list leave it empty, and then no request
        // goes out.
        if (pageList.size() > 0) {
            setPageParameters(tracking, pageList, pageStepPath);
            track(tracking);
        }
    }

    /**
     * Adds days, session types and time of day from the session filter, skipping each part when it
     * is empty; a null filter or null parameter set adds nothing.
     */
    private void addSessionFilter(SessionFilter sessionFilter, TrackingParameter tracking) {
        if (sessionFilter != null && tracking != null) {
            Set<String> days = sessionFilter.getSelectedDays(Locale.GERMAN);
            if (days != null && !days.isEmpty()) {
                String str = TextUtils.join(";", days);
                tracking.add(TrackingParameter.Parameter.PAGE, PAGE_SESSION_FILTER_DAYS, str);
            }
            Set<String> types = sessionFilter.getSelectedSessionTypes();
            if (types != null && !types.isEmpty()) {
                String str = TextUtils.join(";", types);
                tracking.add(TrackingParameter.Parameter.PAGE, PAGE_SESSION_FILTER_TYPES, str);
            }
            String dayTime = sessionFilter.getDayTime();
            // Only am and pm are mapped; other values add no time parameter.
            if ("am".equals(dayTime)) {
                tracking.add(TrackingParameter.Parameter.PAGE, PAGE_SESSION_FILTER_TIME, VALUE_SESSIONFILTER_AM);
            } else if ("pm".equals(dayTime)){
                tracking.add(TrackingParameter.Parameter.PAGE, PAGE_SESSION_FILTER_TIME, VALUE_SESSIONFILTER_PM);
            }
        }
    }

    /**
     * Adds the checked companies and countries, each only when non-empty, joined with semicolons
     * in the set's iteration order; companies A and B give A;B.
     */
    private void addSessionContactFilter(SessionContactFilter sessionContactFilter, TrackingParameter tracking) {
        if (sessionContactFilter != null && tracking != null) {
            // TO LOG SESSION CONTACT FILTER
            Set<String> checkedCompanies = sessionContactFilter.getCheckedCompanies();
            if (checkedCompanies != null && !checkedCompanies.isEmpty()) {
                String str = TextUtils.join(";", checkedCompanies);
                tracking.add(TrackingParameter.Parameter.PAGE, PAGE_SESSION_CONTACT_COMPANY, str);
            }
            Set<String> checkedCountries = sessionContactFilter.getCheckedCountries();
            if (checkedCountries != null && !checkedCountries.isEmpty()) {
                String str = TextUtils.join(";", checkedCountries);
                tracking.add(TrackingParameter.Parameter.PAGE, PAGE_SESSION_CONTACT_COUNTRY, str);
            }
        }
    }

    /**
     * Returns null when the application or its DataModelManager is not available, and callers
     * treat that as no filter.
     */
    private SessionFilter getSessionFilter() {
        if (app != null && app.getDataModelManager() != null) {
            return app.getDataModelManager().getSessionFilter();
        }
        return null;
    }

    private SessionContactFilter getSessionContactFilter() {
        if (app != null && app.getDataModelManager() != null) {
            return app.getDataModelManager().getSessionContactFilter();
        }
        return null;
    }

    /**
     * Builds the lowercased category path from the root down to the given category by following
     * parent ids; an empty id or a missing manager returns an empty list. A leaf cups under
     * tableware under home is collected as cups, tableware, home and reversed to home, tableware,
     * cups.
     */
    private List<String> getCategoryList(String categoryId) {
        List<String> categoryList = new ArrayList<>();
        if (!TextUtils.isEmpty(categoryId)) {
            DataModelManager dataModelManager = (app != null) ? app.getDataModelManager(): null;
            if (dataModelManager != null) {
                Category category = dataModelManager.getCategory(categoryId);
                // walk up to the root category, then order from root to leaf
                while (category != null) {
                    // A category without a name is skipped, but the walk still continues to its
                    // parent.
                    if (category.getName() != null) {
                        categoryList.add(category.getName().toLowerCase());
                    }
                    String parentId = category.getParentId();
                    // The walk stops at an empty parent id or at an id the manager cannot resolve.
                    category = !TextUtils.isEmpty(parentId) ? dataModelManager.getCategory(parentId) : null;
                }
                Collections.reverse(categoryList);
            }
        }
        return categoryList;
    }

    /**
     * Builds the page name and the standard parameters shared by all page requests, and stores the
     * name on the SDK before the caller invokes track(). The name is app, lang, fairId, then the
     * dotted page list with conferenceprogram shortened to confprog and .subsession removed, then
     * the dotted step path if there is one.
     */
    private TrackingParameter setPageParameters(TrackingParameter tracking, List<String> pageList, String... pageStepPath) {
        // The replacements act only on the joined text; the page list itself keeps
        // conferenceprogram and subsession for categories 4 to 7.
        String pageName = TextUtils.join(".", pageList).replace("conferenceprogram", "confprog").replace(".subsession", "");
        if (pageStepPath != null && pageStepPath.length > 0) {
            String path = TextUtils.join(".", pageStepPath);
            // With lang de, fairId abc, list events and step path x, the name is
            // app.de.abc.events.x; without a step path it is app.de.abc.events.
            pageName = String.format("app.%s.%s.%s.%s", lang, fairId, pageName, path);
        } else {
            pageName = String.format("app.%s.%s.%s", lang, fairId, pageName);
        }
        Log.d(TAG, "Tracking Page: " + pageName);
        webtrekk.setCustomPageName(pageName);

        // Categories 1 to 3 are fixed to app, language and fair id. Categories 4 to 7 are the
        // first four list entries, trimmed, lowercased and replaced by not-categorized when
        // missing or empty. A two-entry list fills 4 and 5 and sends not-categorized for 6 and 7,
        // and entries beyond the fourth appear only in the page name.
        tracking.add(TrackingParameter.Parameter.PAGE_CAT, "1", APP);
        tracking.add(TrackingParameter.Parameter.PAGE_CAT, "2", lang);
        tracking.add(TrackingParameter.Parameter.PAGE_CAT, "3", fairId);
        for (int i = 0; i < 4; i++) {
            String path = (pageList.size() > i) ? trimAndLower(pageList.get(i)) : null;
            tracking.add(TrackingParameter.Parameter.PAGE_CAT, "" + (i + 4), TextUtils.isEmpty(path) ? "not-categorized" : path);
        }

        // A non-empty account id marks the session logged_in and adds it as the customer id;
        // otherwise only logged_out is sent.
        if (!TextUtils.isEmpty(accountId)) {
            tracking.add(TrackingParameter.Parameter.SESSION, SESSION_LOGIN, VALUE_LOGGED_IN);
            tracking.add(TrackingParameter.Parameter.CUSTOMER_ID, accountId);
        } else {
            tracking.add(TrackingParameter.Parameter.SESSION, SESSION_LOGIN, VALUE_LOGGED_OUT);
        }

        // A device without a Bluetooth adapter reports bluetooth_off, just like one with Bluetooth
        // switched off.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            tracking.add(TrackingParameter.Parameter.PAGE, SESSION_BLUETOOTH, VALUE_BLUETOOTH_ON);
        } else {
            tracking.add(TrackingParameter.Parameter.PAGE, SESSION_BLUETOOTH, VALUE_BLUETOOTH_OFF);
        }


        return tracking;
    }

    /**
     * Shortens to the 255-character action limit before lowercasing; null passes through as null.
     */
    private String trimAndLower(String str) {
        return trimAndLower(str, MAX_ACTION_STRING_LENGTH);
    }
    private String trimAndLower(String str, int max) {
        // Lowercasing with German locale rules keeps the result fixed regardless of the device
        // language; null is returned as is.
        return str != null ? trim(str, max).toLowerCase(Locale.GERMAN) : str;
    }

    private String trim(String str) {
        return trim(str, MAX_ACTION_STRING_LENGTH);
    }
    /**
     * Keeps the first max characters; shorter strings and null are returned unchanged.
     */
    private String trim(String str, int max) {
        return str != null && str.length() > max ? str.substring(0, max) : str;
    }

    /**
     * Sends the parameters and then logs them. It does not consult isEnabled() itself; the other
     * tracking methods call it only after their own check.
     */
    public void track(TrackingParameter tracking) {
        webtrekk.track(tracking);
        logTracking(tracking);
    }

    private void logTracking(TrackingParameter tracking) {
    }
}
