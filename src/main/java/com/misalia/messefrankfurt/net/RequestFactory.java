/*
 * Builds the OkHttp requests the app sends: configuration, full and incremental data downloads,
 * search, top box, watchlist and ticket-contact posts, image loads and modification checks.
 * Endpoint URLs come from a FairConfiguration and pass through buildUrl, which can append a
 * changes/<id> path and query parameters. They then go into one of the create helpers, which set
 * the JSON Accept header, a tag and the cache policy. Most builders return null when the
 * configuration or URL is missing, and isChangesRequest later reads the changes segment back to
 * tell parsers how to read a reply.
 */
package com.misalia.messefrankfurt.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.load.model.GlideUrl;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.model.AudioGuide;
import com.misalia.messefrankfurt.model.ExhibitorFilter;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.TicketContactRequest;
import com.misalia.messefrankfurt.model.Trends;
import com.misalia.messefrankfurt.model.WatchListRequest;
import com.misalia.messefrankfurt.utils.GsonUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class RequestFactory
{

    public static final String SERVER_TYPE_DEBUG = "debug";

    public static final String SERVER_TYPE_STORE = "store";
    public static final String SERVER_TYPE_PROD = "prod";
    public static final String SERVER_TYPE_STAGE = "stage";

    private static final String PUT_UPDATE_PUSH_DEVICE = "%s/push/api/v1/apps/%s/devices/%s";

    private static final String POST_SEND_PUSH_MESSAGE = "%s/push/api/v1/apps/%s/jobs";
    private static final String POST_REGISTER_PUSH_DEVICE = "%s/push/api/v1/apps/%s/devices";

    /**
     * Attached with Request.tag, from which they can be read back to identify the request kind.
     */
    public static final String SYNC_WATCHLIST_TAG = "SYNC_WATCHLIST";
    public static final String TICKET_CONTACT_TAG = "TICKET_CONTACT";
    public static final String SEARCH_EXHIBITOR_TAG = "SEARCH_EXHIBITOR";
    public static final String PUSH_DEVICE_TAG = "PUSH_DEVICE";
    public static final String TOP_BOX_TAG = "TOP_BOX";
    public static final String TOP_OF_CATEGORY_TAG = "TOP_OF_CATEGORY";

    /**
     * JSON body type used by both the POST and PUT helpers.
     */
    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Always returns the production config URL, a format string that createGetConfigRequest fills
     * with the fair id.
     */
    public static String getConfigUrl(Context context)
    {
        context.getString( R.string.application_fair_id);
        Log.i( "ServerType", "Prod");
        return context.getString(R.string.config_url_prod);
    }

    /**
     * Plain data GETs bypass the cache by default and always go to the network.
     */
    private static Request createGetRequest(HttpUrl url, String tag)
    {
        return createGetRequest(url, tag, CacheControl.FORCE_NETWORK);
    }

    /**
     * Returns null for a null URL, so callers pass unbuildable URLs through as a null request. A
     * null cacheControl leaves OkHttp's normal cache rules in effect.
     */
    private static Request createGetRequest(HttpUrl url, String tag, CacheControl cacheControl)
    {
        Request request = null;
        if ( url != null)
        {
            Request.Builder builder = new Request.Builder()
                    .header("Accept", "application/json")
                    .url(url)
                    .get()
                    .tag(tag);
            if(cacheControl != null)
            {
                builder.cacheControl(cacheControl);
            }
            request = builder.build();
        }
        return request;
    }

    /**
     * Like the GET helper, always network-only. A non-null headers argument replaces every header
     * set so far, the Accept header included.
     */
    private static Request createPostRequest(HttpUrl url, String tag, String body, Headers headers)
    {
        Request request = null;
        if ( url != null)
        {
            Request.Builder builder = new Request.Builder()
                    .header("Accept", "application/json")
                    .url( url)
                    .post(RequestBody.create(MEDIA_TYPE_JSON, body))
                    .tag(tag)
                    .cacheControl(CacheControl.FORCE_NETWORK);

            if( headers != null)
                builder.headers( headers);
            request = builder.build();
        }
        return request;
    }

    /**
     * Same as createPostRequest but with PUT; the same header replacement applies.
     */
    private static Request createPutRequest(HttpUrl url, String tag, String body, Headers headers)
    {
        Request request = null;
        if ( url != null)
        {
            Request.Builder builder = new Request.Builder()
                    .header("Accept", "application/json")
                    .url( url)
                    .put(RequestBody.create(MEDIA_TYPE_JSON, body))
                    .tag(tag)
                    .cacheControl(CacheControl.FORCE_NETWORK);

            if( headers != null)
                builder.headers( headers);
            request  = builder.build();
        }
        return request;
    }

    /**
     * The fair id fills the placeholder in the config URL; an unparsable result gives a null URL
     * and so a null request.
     */
    public static Request createGetConfigRequest(Context context, String applicationFairId)
    {
        String baseUrl = getConfigUrl( context);
        HttpUrl url = HttpUrl.parse( String.format(baseUrl, applicationFairId));

        Request request = createGetRequest( url, "Configuration");

        return request;
    }

    /**
     * The to parameter is added only for incremental requests with a nonzero timestamp: changesId
     * 42 and toTimestamp 1700 give <base>/changes/42?to=1700, while changesId 0 leaves the base
     * URL untouched.
     */
    private static HttpUrl buildUrl(String baseUrl, long changesId, long toTimestamp)
    {
        HashMap<String, String> queryParameter = null;
        if( changesId != 0 && toTimestamp != 0)
        {
            queryParameter = new HashMap<String, String>();
            addQueryParameter( queryParameter, "to", String.valueOf( toTimestamp));
        }

        return buildUrl( baseUrl, changesId, queryParameter);
    }

    /**
     * Returns null for an empty or unparsable base. The URL is rebuilt only when there is
     * something to add; a negative changesId enters the branch but adds no segment.
     */
    private static HttpUrl buildUrl(String baseUrl, long changesId, HashMap<String, String> queryParameters)
    {
        if(TextUtils.isEmpty(baseUrl))
            return null;

        HttpUrl httpUrl = null;
        try
        {
            httpUrl = HttpUrl.parse( baseUrl);
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        if( httpUrl == null)
            return null;

        if( changesId != 0 || ( queryParameters != null && !queryParameters.isEmpty()))
        {
            HttpUrl.Builder builder = httpUrl.newBuilder();
            if( changesId > 0)
            {
                // addPathSegments splits on the slash and adds the two segments changes and the
                // id, which isChangesRequest later looks for.
                builder.addPathSegments( String.format("changes/%d", changesId));
            }

            if( queryParameters != null && !queryParameters.isEmpty())
            {
                for( Map.Entry<String, String> entry : queryParameters.entrySet())
                {
                    // Values are taken as plain text and percent-encoded here. A same-named
                    // parameter already in the base URL is
                    // replaced. HashMap iteration leaves the order of the parameters unfixed.
                    builder.setQueryParameter( entry.getKey(), entry.getValue());
                }
            }
            httpUrl = builder.build();

        }
        return httpUrl;
    }

    /**
     * An only-category filter switches the tag to TOP_OF_CATEGORY_TAG and adds categoryId; without
     * it, or with an empty id, the plain top box URL is requested.
     */
    public static Request createGetTopboxRequest(FairConfiguration configuration, ExhibitorFilter filter)
    {
        String topboxUrl = configuration != null ? configuration.getApi().getTopboxUrl() : null;
        HashMap<String, String> queryParameter = new HashMap<>();
        String tag = TOP_BOX_TAG;
        if( filter != null && filter.isOnlyCategory())
        {
            tag = TOP_OF_CATEGORY_TAG;
            addQueryParameter( queryParameter, "categoryId", filter.getCategoryId());
        }
        // A changesId of 0 means only the query parameters can change the URL.
        HttpUrl httpUrl = buildUrl( topboxUrl, 0, queryParameter);

        return createGetRequest( httpUrl, tag);
    }

    /**
     * Returns null without a configuration or in offline mode; filter must be non-null. Empty
     * strings, null booleans and non-positive counts are left out, so start 0 sends no start
     * parameter while start 40 sends start=40.
     */
    public static Request createGetSearchExhibitorRequest(FairConfiguration configuration, ExhibitorFilter filter)
    {
        if(configuration == null || configuration.isOfflineMode())
            return null;
        HashMap<String, String> queryParameter = new HashMap<>();
        addQueryParameter( queryParameter, "query", filter.getQuery());
        addQueryParameter( queryParameter, "location", filter.getLocation());
        addQueryParameter( queryParameter, "country", filter.getCountryISO3());
        addQueryParameter( queryParameter, "categoryId", filter.getCategoryId());
        if( filter.getNovelty() != null)
            addQueryParameter( queryParameter, "novelty", filter.getNovelty() ? "true" : "false");
        if( filter.getPressRelease() != null)
            addQueryParameter( queryParameter, "pressRelease", filter.getPressRelease() ? "true" : "false");
        addQueryParameter( queryParameter, "sortOrder", filter.getOnlineSortOrder());
        if( filter.getMaxResults() > 0)
            addQueryParameter( queryParameter, "results", filter.getMaxResults() + "");
        if( filter.getStart() > 0)
            addQueryParameter( queryParameter, "start", filter.getStart() + "");
        HttpUrl httpUrl = buildUrl( configuration.getApi().getSearchExhibitorUrl(), 0, queryParameter);

        return createGetRequest( httpUrl, SEARCH_EXHIBITOR_TAG);
    }

    /**
     * Skips a null map and empty keys or values without notice; a repeated key overwrites the
     * earlier value.
     */
    private static void addQueryParameter(HashMap<String, String> queryParameter, String key, String value)
    {
        if( queryParameter != null && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(value))
        {
            queryParameter.put( key, value);
        }
    }

    /**
     * Passing 0 for both changesId and toTimestamp returns the base URL unchanged, so this is
     * always a full download.
     */
    public static Request createGetExhibitionRequest(FairConfiguration configuration)
    {
        String exhibitionUrl = configuration != null ? configuration.getApi().getExhibitionUrl() : null;
        HttpUrl url = buildUrl( exhibitionUrl, 0, 0);

        return createGetRequest( url, "Exhibiton");
    }

    /**
     * changesId 0 asks for the full exhibitor list; a nonzero id asks for the changes endpoint,
     * bounded by toTimestamp when that is nonzero. The beacon, special, product, category, booth,
     * outlet, event, news, session and session-contact builders below follow the same pattern with
     * their own URL and tag.
     */
    public static Request createGetExhibitorRequest(FairConfiguration configuration, long changesId, long toTimestamp)
    {
        String exhibitorUrl = configuration != null ? configuration.getApi().getExhibitorUrl() : null;
        HttpUrl url = buildUrl( exhibitorUrl, changesId, toTimestamp);

        return createGetRequest( url, "Exhibitor");
    }


    public static Request createGetBeaconRequest(FairConfiguration configuration, long changesId, long toTimestamp)
    {
        String beaconUrl = configuration != null ? configuration.getApi().getBeaconUrl() : null;
        HttpUrl url = buildUrl( beaconUrl, changesId, toTimestamp);

        return createGetRequest( url, "Beacon");
    }

    public static Request createGetSpecialRequest(FairConfiguration configuration, long changesId, long toTimestamp)
    {
        String specialUrl = configuration != null ? configuration.getApi().getSpecialUrl() : null;
        HttpUrl url = buildUrl( specialUrl, changesId, toTimestamp);

        return createGetRequest( url, "Special");
    }

    public static Request createGetProductRequest(FairConfiguration configuration, long changesId, long toTimestamp)
    {
        String productUrl = configuration != null ? configuration.getApi().getProductUrl() : null;
        HttpUrl url = buildUrl( productUrl, changesId, toTimestamp);

        return createGetRequest( url, "Product");
    }

    public static Request createGetCategoryRequest(FairConfiguration configuration, long changesId, long toTimestamp)
    {
        String categoryUrl = configuration != null ? configuration.getApi().getCategoryUrl() : null;
        HttpUrl url = buildUrl( categoryUrl, changesId, toTimestamp);

        return createGetRequest( url, "Category");
    }

    public static Request createGetBoothRequest(FairConfiguration configuration, long changesId, long toTimestamp)
    {
        String boothUrl = configuration != null ? configuration.getApi().getBoothUrl() : null;
        HttpUrl url = buildUrl( boothUrl, changesId, toTimestamp);

        return createGetRequest( url, "Booth");
    }

    public static Request createGetOutletRequest(FairConfiguration configuration, long changesId, long toTimestamp)
    {
        String outletUrl= configuration != null ? configuration.getApi().getOutletUrl() : null;
        HttpUrl url = buildUrl( outletUrl, changesId, toTimestamp);

        return createGetRequest( url, "Outlet");
    }

    public static Request createGetEventRequest(FairConfiguration configuration, long changesId, long toTimestamp)
    {
        String eventUrl= configuration != null ? configuration.getApi().getEventUrl() : null;
        HttpUrl url = buildUrl( eventUrl, changesId, toTimestamp);

        return createGetRequest( url, "Event");
    }

    public static Request createGetNewsRequest(FairConfiguration configuration, long changesId, long toTimestamp)
    {
        String newsUrl= configuration != null ? configuration.getApi().getNewsUrl() : null;
        HttpUrl url = buildUrl( newsUrl, changesId, toTimestamp);

        return createGetRequest( url, "News");
    }

    public static Request createGetSessionRequest(FairConfiguration configuration, long changesId, long toTimestamp)
    {
        String sessionUrl = configuration != null ? configuration.getApi().getSessionUrl() : null;
        HttpUrl url = buildUrl( sessionUrl, changesId, toTimestamp);

        return createGetRequest( url, "Session");
    }

    public static Request createGetSessionContactRequest(FairConfiguration configuration, long changesId, long toTimestamp)
    {
        String sessionContactUrl = configuration != null ? configuration.getApi().getSessionContactUrl() : null;
        HttpUrl url = buildUrl( sessionContactUrl, changesId, toTimestamp);

        return createGetRequest( url, "SessionContact");
    }

    /**
     * Builds a full download like createGetExhibitionRequest, carrying the same "Event" tag as
     * createGetEventRequest.
     */
    public static Request createGetHallsRequest(FairConfiguration configuration)
    {
        String hallUrl = configuration != null ? configuration.getApi().getHallUrl() : null;
        HttpUrl url = buildUrl( hallUrl, 0, 0);

        return createGetRequest( url, "Event");
    }

    /**
     * Full download of the audio-guide URL, tagged with AudioGuide.TAG.
     */
    public static Request createAudioGuideRequest( FairConfiguration configuration)
    {
        String welcomePage = configuration != null ? configuration.getApi().getAudioGuideUrl() : null;
        HttpUrl url = buildUrl( welcomePage, 0, 0);

        return createGetRequest( url, AudioGuide.TAG);
    }

    /**
     * The watch list request is serialized to JSON as the POST body; a missing configuration or
     * URL yields null, after the serialization has already run.
     */
    public static Request createSynchonizeWatchlistRequest( FairConfiguration configuration, WatchListRequest watchListRequest)
    {
        String watchlistUrl = configuration != null ? configuration.getApi().getWatchlistUrl() : null;
        String jsonData = GsonUtils.getInstance().toJson( watchListRequest);
        HttpUrl url = buildUrl( watchlistUrl, 0, null);

        return createPostRequest( url, SYNC_WATCHLIST_TAG, jsonData, null);
    }

    /**
     * endPoint is appended to the base URL by plain string concatenation, so it must carry any
     * needed slash; a null base skips the append and yields a null request.
     */
    public static Request createTicketContactRequest( FairConfiguration configuration, String endPoint, TicketContactRequest ticketContactRequest)
    {
        String ticketContactUrl = configuration != null ? configuration.getTicketContactBaseUrl() : null;
        if( ticketContactUrl != null)
        {
            ticketContactUrl += endPoint;
        }
        String jsonData = GsonUtils.getInstance().toJson( ticketContactRequest);
        HttpUrl url = buildUrl( ticketContactUrl, 0, null);

        return createPostRequest( url, TICKET_CONTACT_TAG, jsonData, null);
    }

    /**
     * Unlike the other GETs it passes no cache control, so the client's cache may answer it
     * instead of the network.
     */
    public static Request createTrendsRequest( FairConfiguration configuration)
    {
        String trendsRequest = configuration != null ? configuration.getTrendsUrl() : null;
        HttpUrl url = buildUrl( trendsRequest, 0, 0);

        return createGetRequest( url, Trends.TAG, null);
    }

    /**
     * Copies the Glide URL and all its headers into a plain GET with no tag or cache policy.
     */
    public static Request createImageRequest(GlideUrl glideUrl)
    {
        String imageURL = glideUrl.toStringUrl();

        Request.Builder builder = new Request.Builder()
                .url(imageURL)
                .get();

        Map.Entry<String, String> header = null;
        for(Iterator<Map.Entry<String,String>> iterator = glideUrl.getHeaders().entrySet().iterator(); iterator.hasNext();)
        {
            header = iterator.next();
            builder.addHeader( header.getKey(), header.getValue());
        }

        return builder.build();
    }

    /**
     * A HEAD probe that always hits the network. A nonzero timestamp, in epoch milliseconds, is
     * sent as an If-Modified-Since HTTP date so the server can report no change; 0 omits the
     * header. A null URL returns null.
     */
    public static Request createModifiedHeadRequest(String url, long timestamp)
    {
        Request.Builder builder;

        if(url != null)
        {
            builder = new Request.Builder()
                    .url(url)
                    .head()
                    .cacheControl(CacheControl.FORCE_NETWORK);

            if(timestamp != 0)
            {
                builder.header("if-modified-since", GsonUtils.getInstance().formatHttpDate(new Date(timestamp)));
            }


            return builder.build();
        }

        return null;
    }

    /**
     * True when any path segment is exactly changes, as buildUrl adds for incremental requests; a
     * null request gives false.
     */
    public static boolean isChangesRequest( Request request)
    {
        return request != null && request.url().pathSegments().contains("changes");
    }
}
