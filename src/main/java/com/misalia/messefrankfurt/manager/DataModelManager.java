/*
 * Loads fair data lazily from the app's database manager and from JSON objects persisted through
 * DataSyncManager, then keeps each result in a field so later calls skip the lookup. Each getter
 * fills its field on first use and returns that cached value until clear() nulls the data caches.
 * Filters are restored from JSON files with the fair configuration passed along, or created with
 * defaults when nothing is restored; they are written back only by the store methods. Country,
 * hall, zone and day lists are derived from the cached exhibitor, session and event maps. Country
 * display names come from a static map keyed by lowercase ISO3 code, which is rebuilt when the
 * default language changes.
 */
package com.misalia.messefrankfurt.manager;

import android.content.Context;
import android.text.TextUtils;

import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.AudioGuide;
import com.misalia.messefrankfurt.model.Booth;
import com.misalia.messefrankfurt.model.Category;
import com.misalia.messefrankfurt.model.Download;
import com.misalia.messefrankfurt.model.Event;
import com.misalia.messefrankfurt.model.EventFilter;
import com.misalia.messefrankfurt.model.EventProgram;
import com.misalia.messefrankfurt.model.Exhibition;
import com.misalia.messefrankfurt.model.Exhibitor;
import com.misalia.messefrankfurt.model.ExhibitorEvent;
import com.misalia.messefrankfurt.model.ExhibitorFilter;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.HallData;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.INews;
import com.misalia.messefrankfurt.model.JobOffersFilter;
import com.misalia.messefrankfurt.model.MyDownload;
import com.misalia.messefrankfurt.model.MyDownloadListModel;
import com.misalia.messefrankfurt.model.News;
import com.misalia.messefrankfurt.model.NewsFilter;
import com.misalia.messefrankfurt.model.Outlet;
import com.misalia.messefrankfurt.model.ParallelFairFilterModel;
import com.misalia.messefrankfurt.model.Product;
import com.misalia.messefrankfurt.model.Session;
import com.misalia.messefrankfurt.model.SessionContact;
import com.misalia.messefrankfurt.model.SessionContactFilter;
import com.misalia.messefrankfurt.model.SessionFilter;
import com.misalia.messefrankfurt.model.SpeakerSession;
import com.misalia.messefrankfurt.model.Special;
import com.misalia.messefrankfurt.model.Video;
import com.misalia.messefrankfurt.model.WatchListEventFilter;
import com.misalia.messefrankfurt.model.WatchListExhibitorFilter;
import com.misalia.messefrankfurt.model.WatchListFilter;
import com.misalia.messefrankfurt.utils.GsonUtils;
import com.misalia.messefrankfurt.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Provide access to DB information
 */
public class DataModelManager {

	/**
	 * Supplies the context, database manager and fair configuration; the helpers that read it
	 * return null when it is null.
	 */
	private final MesseFrankfurtApp mApp;

    // retained warehouse for categories to save reselect action on every category enter
    private LinkedHashMap<String, Category> mCategories;
    // retained category root for select catalog menu
    private Category mCategoryRoot;
    // retained warehouse for exhibitors to save reselect action on every exhibitor enter
	private LinkedHashMap<String, Exhibitor> mExhibitors;
    /**
     * ISO3 code as found on the exhibitor address, mapped to its display name; rebuilt only on
     * refresh or after clear().
     */
    private LinkedHashMap<String, String> mCountryList;
    /**
     * Zone id to zone name, collected once from all exhibitors.
     */
    private LinkedHashMap<String, String> mExhibitorZoneList;
	/**
	 * Hall names of exhibitors that match the current fair according to the exhibitor filter.
	 */
	private HashSet<String> mExhibitorHallList;
	/**
	 * List copy of the exhibitor map's values, used as input for filtering.
	 */
	private List<Exhibitor> mExhibitorList;

	private LinkedHashMap<String, Special> mSpecials;
	/**
	 * Holds only the products returned by the most recent getProducts call; each call replaces it.
	 */
	private LinkedHashMap<String, Product> mProducts;
	private HashSet<String> mNoveltyProductIds;
	private LinkedHashMap<String, Session> mSessions;
	private LinkedHashMap<String, SessionContact> mSessionContacts;
	private LinkedHashMap<String, Event> mEvents;
	private List<EventProgram> mEventProgramList;
	private LinkedHashMap<String, MyDownload> mMyDownloads;
	private Exhibition mExhibition;

	// Filters
	private ExhibitorFilter mExhibitorFilter;
	/**
	 * The filter fields below are not reset by clear(), so they survive a data reload.
	 */
	private WatchListExhibitorFilter mExhibitorWatchListFilter;
	private EventFilter mEventFilter;
	private WatchListEventFilter mEventWatchListFilter;
	private SessionFilter mSessionFilter;
	private SessionContactFilter mSessionContactFilter;
	private JobOffersFilter mJobOffersFilter;

	private WatchListFilter mWatchListFilter;
	private NewsFilter mNewsFilter;
	private HallData mHallData;
	private List<INews> mExhibitorNews;
	private List<INews> mExhibitorJobOffers;
  /**
   * Booths cached per hall id, filled one hall at a time on demand.
   */
  private HashMap<String, List<Booth>> mHallBooths;
  /**
   * Outlets cached per hall id, filled the same way as the booths.
   */
  private HashMap<String, List<Outlet>> mHallOutlets;
  private AudioGuide.AudioGuideList mAudioGuide;
	/**
	 * Cached once resolved; an exhibition without a key is cached as an empty string.
	 */
	private String mEventsExhibitionKey;

  /**
   * The code is lowercased with Locale.US so that "DEU" and "deu" both hit the lowercase key; a
   * null code returns null, and an unknown code also returns null from the map.
   */
  public static String getCountryDisplayName(Context context, String iso3Country) {
    return iso3Country != null ? getAllCountryNamesMap(context).get(iso3Country.toLowerCase(Locale.US)) : null;
  }

  /**
   * Locale.getISO3Country throws MissingResourceException when the locale's country has no
   * three-letter code, so that case does not reach the lookup.
   */
  public static String getCountryDisplayName(Context context, Locale locale) {
    return getCountryDisplayName(context, locale.getISO3Country());
  }

  /**
   * Static cache shared by all instances, together with the language it was built for.
   */
  private static HashMap<String, String> mAllCountryNamesMap = null;
  private static String mAllCountryNamesLanguage;

  /**
   * iso3Country to locale country based on current default language
   * @return HashMap
   */
  public static HashMap<String, String> getAllCountryNamesMap(Context context) {
    // The map is rebuilt only when it is still null or the default language has changed since the
    // last build, e.g. switching from "de" to "en" rebuilds every entry.
    String language = Locale.getDefault().getLanguage();
    if (mAllCountryNamesMap == null || !TextUtils.equals(language, mAllCountryNamesLanguage)) { // language changed
      mAllCountryNamesLanguage = language;
      // Each ISO2 country becomes one entry keyed by its lowercase ISO3 code; the Kosovo entry is
      // added after the loop because it is not taken from this list.
      String[] countries = Locale.getISOCountries();
      mAllCountryNamesMap = new HashMap<>();
      for (String country : countries) {
        Locale locale = new Locale("", country);
        String iso3Country = locale.getISO3Country().toLowerCase(Locale.US);
        if (!TextUtils.isEmpty(iso3Country)) { // some ISO2 codes do not provide ISO3 codes?!?
          String displayCountry = null;

          if (context != null) {
            // Resource label name built from code and language, e.g. "deu" with language "en"
            // gives "country_name_deu_en"; a label found this way takes precedence over the Locale
            // name.
            String labelName = String.format("country_name_%s_%s", iso3Country, language.toLowerCase(Locale.US));
            displayCountry = StringUtils.getString(context, labelName);
          }
          // Falls back to the platform name, shown in the default locale, when there is no context
          // or the label lookup returned null.
          if (displayCountry == null) {
            displayCountry = locale.getDisplayCountry();
          }
          mAllCountryNamesMap.put(iso3Country, displayCountry);
        }
      }
      // kosovo
      mAllCountryNamesMap.put("xkx", new Locale("", "xk").getDisplayCountry());
    }
    // Returns the shared static instance, so a caller that modifies it changes what every later
    // caller sees until the next rebuild.
    return mAllCountryNamesMap;
  }

	/**
	 * Restores the saved filter only while none is cached, then creates a new one if restoring
	 * gave null; the current fair id, title and parallel-fair flag are reapplied on every call, so
	 * a restored filter always reflects the active configuration.
	 */
	public ExhibitorFilter getExhibitorFilter() {
    if (mExhibitorFilter == null) {
      mExhibitorFilter = DataSyncManager.restoreObject(mApp, "exhibitor_filter.json", ExhibitorFilter.class, getFairConfiguration());
    }
    if (mExhibitorFilter == null) mExhibitorFilter = new ExhibitorFilter();
		FairConfiguration configuration = getFairConfiguration();
		if(configuration != null){
			mExhibitorFilter.setCurrentFairId(configuration.getApiFairId(), configuration.getTitle(), configuration.hasParallelFair());
		}
	return mExhibitorFilter;
	}

	/**
	 * Same restore, default and fair-id sequence as the exhibitor filter, backed by a separate
	 * file so watch-list settings stay independent.
	 */
	public WatchListExhibitorFilter getExhibitorWatchlistFilter(){
		if (mExhibitorWatchListFilter == null) {
			mExhibitorWatchListFilter = DataSyncManager.restoreObject(mApp, "exhibitor_filter_watchlist.json", WatchListExhibitorFilter.class, getFairConfiguration());
		}
		if(mExhibitorWatchListFilter == null) mExhibitorWatchListFilter = new WatchListExhibitorFilter();
		FairConfiguration configuration = getFairConfiguration();
		if(configuration != null){
			mExhibitorWatchListFilter.setCurrentFairId(configuration.getApiFairId(), configuration.getTitle(), configuration.hasParallelFair());
		}
	    return mExhibitorWatchListFilter;
	}

	/**
	 * The configured default sort order is applied only to a newly created filter; a restored
	 * filter keeps its saved order, and a null or empty default leaves the filter's own order.
	 */
	public EventFilter getEventFilter() {
    if (mEventFilter == null) {
      mEventFilter = DataSyncManager.restoreObject(mApp, "event_filter.json", EventFilter.class, getFairConfiguration());
    }
    if (mEventFilter == null) {
      mEventFilter = new EventFilter();
      FairConfiguration fairConfiguration = getFairConfiguration();
      if (fairConfiguration != null) {
        String sortBy = fairConfiguration.getDefaultSortOrder();
        if (sortBy != null && !sortBy.isEmpty()) {
			    mEventFilter.setSortOrder(sortBy);
        }
      }
    }
    return mEventFilter;
  }

	/**
	 * Same restore-then-default rule as the event filter, kept in its own file for the watch list.
	 */
	public WatchListEventFilter getEventWatchlistFilter(){
		if (mEventWatchListFilter == null) {
			mEventWatchListFilter = DataSyncManager.restoreObject(mApp, "event_filter_watchlist.json", WatchListEventFilter.class, getFairConfiguration());
    }
		if (mEventWatchListFilter == null) {
			mEventWatchListFilter = new WatchListEventFilter();
			FairConfiguration fairConfiguration = getFairConfiguration();
			if (fairConfiguration != null) {
				String sortBy = fairConfiguration.getDefaultSortOrder();
				if (sortBy != null && !sortBy.isEmpty()) {
					mEventWatchListFilter.setSortOrder(sortBy);
				}
			}
		}
		return mEventWatchListFilter;
	}


  /**
   * Restored once; a new filter takes the fair's default sort order only when that value is
   * non-empty.
   */
  public SessionFilter getSessionFilter() {
    if (mSessionFilter == null){
	    mSessionFilter = DataSyncManager.restoreObject(mApp, "session_filter.json", SessionFilter.class, getFairConfiguration());
    }
		if (mSessionFilter == null) {
	    mSessionFilter = new SessionFilter();
      FairConfiguration fairConfiguration = getFairConfiguration();
      if(fairConfiguration != null) {
        String sortBy = fairConfiguration.getDefaultSortOrder();
        if (sortBy != null && !sortBy.isEmpty()) {
          mSessionFilter.setSortOrder(sortBy);
        }
      }
    }
    return mSessionFilter;
  }

  /**
   * Same pattern as the session filter, persisted in its own file.
   */
  public SessionContactFilter getSessionContactFilter() {
    if (mSessionContactFilter == null){
      mSessionContactFilter = DataSyncManager.restoreObject(mApp,"session_contact_filter.json",SessionContactFilter.class, getFairConfiguration());
    }
    if (mSessionContactFilter == null) {
      mSessionContactFilter = new SessionContactFilter();
      FairConfiguration fairConfiguration = getFairConfiguration();
      if(fairConfiguration != null) {
        String sortBy = fairConfiguration.getDefaultSortOrder();
        if (sortBy != null && !sortBy.isEmpty()) {
          mSessionContactFilter.setSortOrder(sortBy);
        }
      }

    }
    return mSessionContactFilter;
  }

  /**
   * Unlike the event and session filters, a new job-offer filter receives nothing from the fair
   * configuration.
   */
  public JobOffersFilter getJobOffersFilter() {
    if (mJobOffersFilter == null) {
      mJobOffersFilter = DataSyncManager.restoreObject(mApp, "joboffers_filter.json", JobOffersFilter.class, getFairConfiguration());
    }
    if (mJobOffersFilter == null) {
      // keeps its own default (A-Z): the events' default sort names no job-offer order
      mJobOffersFilter = new JobOffersFilter();
    }
    return mJobOffersFilter;
  }

	/**
	 * Restored on first use or created with the class defaults; no configuration values are
	 * applied.
	 */
	public WatchListFilter getWatchListFilter(){
		if(mWatchListFilter == null){
			mWatchListFilter = DataSyncManager.restoreObject(mApp, "watchlist_filter.json", WatchListFilter.class, getFairConfiguration());
		}
		if(mWatchListFilter == null) {
			mWatchListFilter = new WatchListFilter();
		}
		return mWatchListFilter;
	}

	/**
	 * Restored on first use or created with the class defaults.
	 */
	public NewsFilter getNewsFilter(){
		if(mNewsFilter == null){
			mNewsFilter = DataSyncManager.restoreObject(mApp, "news_filter.json", NewsFilter.class, getFairConfiguration());
		}
		if(mNewsFilter == null){
			mNewsFilter = new NewsFilter();
		}
		return mNewsFilter;
	}

  /**
   * The setters below replace the cached instance only; nothing is written until the matching
   * store method is called.
   */
  public void setExhibitorFilter(ExhibitorFilter exhibitorFilter) {
    mExhibitorFilter = exhibitorFilter;
  }
  public void setEventFilter(EventFilter eventFilter) {
    mEventFilter = eventFilter;
  }
	public void setExhibitorWatchListFilter(WatchListExhibitorFilter watchListFilter) {
		mExhibitorWatchListFilter = watchListFilter;
	}
	public void setEventWatchListFilter(WatchListEventFilter watchListFilter) {
		mEventWatchListFilter = watchListFilter;
	}
	/**
	 * Each store method goes through the getter, so with nothing cached it first restores or
	 * creates a filter and then writes that one.
	 */
	public void storeExhibitorFilter() {
    DataSyncManager.storeObject(mApp, getExhibitorFilter(), "exhibitor_filter.json", getFairConfiguration());
	}
	public void storeExhibitorWatchListFilter() {
		DataSyncManager.storeObject(mApp, getExhibitorWatchlistFilter(), "exhibitor_filter_watchlist.json", getFairConfiguration());
	}
  public void storeEventFilter() {
    DataSyncManager.storeObject(mApp, getEventFilter(), "event_filter.json", getFairConfiguration());
  }
	public void storeEventWatchListFilter() {
		DataSyncManager.storeObject(mApp, getEventWatchlistFilter(), "event_filter_watchlist.json", getFairConfiguration());
	}
	public void storeSessionFilter() {
		DataSyncManager.storeObject(mApp, getSessionFilter(), "session_filter.json", getFairConfiguration());
	}
  public void storeSessionContactFilter() {
    DataSyncManager.storeObject(mApp, getSessionContactFilter(), "session_contact_filter.json",getFairConfiguration());
  }
	public void storeWatchlistFilter(){
		DataSyncManager.storeObject(mApp, getWatchListFilter(), "watchlist_filter.json", getFairConfiguration());
	}
	public void storeNewsFilter(){
		DataSyncManager.storeObject(mApp, getNewsFilter(), "news_filter.json", getFairConfiguration());
	}
  public void storeJobOffersFilter(){
    DataSyncManager.storeObject(mApp, getJobOffersFilter(), "joboffers_filter.json", getFairConfiguration());
  }

	/**
	 * With refresh false the cached list is returned; refresh rebuilds it from the full exhibitor
	 * map.
	 */
	public LinkedHashMap<String, String> getExhibitorCountryList(boolean refresh) {
		if (mCountryList == null || refresh) {
			mCountryList = getExhibitorCountryList(getExhibitors().values());
		}
		return mCountryList;
	}
	
	/**
	 * Same caching rule as the country list; the set depends on the current fair set in the
	 * exhibitor filter.
	 */
	public HashSet<String> getExhibitorHallList(boolean refresh) {
		if (mExhibitorHallList == null || refresh) {
			mExhibitorHallList = getExhibitorHallList(getExhibitors().values());
		}
		return mExhibitorHallList;
	}
	
	/**
	 * Unions the halls of every exhibitor whose fair matches the current filter; the HashSet drops
	 * repeats, and a null collection yields an empty set.
	 */
	public HashSet<String> getExhibitorHallList(Collection<Exhibitor> exhibitors) {
		HashSet<String> hallList = new HashSet<>();
		if (exhibitors != null) {
			final ExhibitorFilter filter = getExhibitorFilter();
			for (Exhibitor exhibitor : exhibitors) {
				if (filter.matchesFair(exhibitor)) {
					List<String> stands = exhibitor.getHalls();
					if (stands != null && stands.size() > 0) {
						hallList.addAll(stands);
					}
				}
			}
		}
		return hallList;
  }

  /**
   * Built once from all exhibitors; a zone id seen again overwrites the name but keeps its first
   * position in insertion order. There is no refresh flag, so only clear() resets it.
   */
  public LinkedHashMap<String, String> getExhibitorZoneList() {
    if (mExhibitorZoneList == null) {
      mExhibitorZoneList = new LinkedHashMap<>();
      List<Exhibitor> exhibitors = getAllExhibitors();
      for (Exhibitor exhibitor : exhibitors) {
        if (exhibitor.getZones() != null) {
          for(Exhibitor.Zone zone : exhibitor.getZones()) {
            mExhibitorZoneList.put(zone.getId(), zone.getName());
          }
        }
      }
    }
    return mExhibitorZoneList;
  }

  /**
   * If no database manager is available the field stays null and the select is tried again on the
   * next call.
   */
  public LinkedHashMap<String, Category> getCategories() {
    if (mCategories == null) {
      DatabaseManager db = getDatabaseManager();
      if (db != null) {
        mCategories = db.selectAllCategories();
      }
    }
    return mCategories;
  }

  /**
   * Loaded once from the database and cached like the categories.
   */
  public LinkedHashMap<String, Special> getSpecials() {
    if(mSpecials == null) {
      DatabaseManager db = getDatabaseManager();
      if(db != null) {
        mSpecials = db.selectAllSpecials();
      }
    }
    return mSpecials;
  }

  /**
   * Specials narrowed by the main exhibitor filter's parallel fairs and special id.
   */
  public LinkedHashMap<String, Special> getRelevantSpecials() {
    return getRelevantSpecials(getExhibitorFilter());
  }

  /**
   * Same narrowing, driven by the watch-list exhibitor filter instead.
   */
  public LinkedHashMap<String, Special> getRelevantWatchlistSpecials() {
    return getRelevantSpecials(getExhibitorWatchlistFilter());
  }

  /**
   * Specials without a fair id are dropped. When the filter has parallel fairs, a special is kept
   * if its key equals the filter's special id or its fair id matches an active parallel fair
   * ignoring case; otherwise every special with a fair id is kept. Example: specials A (fair "x1")
   * and B (fair "x2") with only "x1" active keep only A; with neither active and no special id
   * match the result is empty.
   */
  private LinkedHashMap<String, Special> getRelevantSpecials(ExhibitorFilter exhibitorFilter) {
    final LinkedHashMap<String, Special> relevantSpecials = new LinkedHashMap<>();
    final HashMap<String, ParallelFairFilterModel> parallelFairFilterList = exhibitorFilter.getParallelFairs();
    for (Map.Entry<String, Special> special : getSpecials().entrySet()) {
      String fairId = special.getValue().getFairId();
      if (!TextUtils.isEmpty(fairId)) {
        if (parallelFairFilterList != null && parallelFairFilterList.size() > 0) {
          for (ParallelFairFilterModel fairFilterModel : parallelFairFilterList.values()) {
            // keep the special if it is the filter's special or belongs to an active parallel fair
            if ((!TextUtils.isEmpty(special.getKey()) && special.getKey().equals(exhibitorFilter.getSpecialId()))
              || (fairFilterModel.isActive() && !TextUtils.isEmpty(fairFilterModel.getId()) && fairId.toLowerCase().equals(fairFilterModel.getId().toLowerCase()))) {
              relevantSpecials.put(special.getKey(), special.getValue());
              // Stops at the first match so the special is put only once.
              break;
            }
          }
        } else {
          relevantSpecials.put(special.getKey(), special.getValue());
        }
      }
    }
    // An empty result returns the full specials map instead of an empty one.
    return (relevantSpecials.isEmpty()) ? getSpecials() : relevantSpecials;
  }

  /**
   * A null or empty id stands for the top level and returns the synthetic root.
   */
  public Category getCategory(String categoryId) {
    if (TextUtils.isEmpty(categoryId)) {
      return getCategoryRoot();
    }
    LinkedHashMap<String, Category> categories = getCategories();
    return (categories != null ? categories.get(categoryId) : null);
  }

  /**
   * The root is a placeholder with null ids and 0L, built once; its children are every category
   * without a parent id, in the order of the category map.
   */
  public Category getCategoryRoot() {
    if (mCategoryRoot == null) {
      LinkedHashMap<String, Category> warehouse = getCategories();
      mCategoryRoot = new Category(null, null, null, 0L);
      for(Category cat : warehouse.values()){
        if(TextUtils.isEmpty(cat.getParentId())){
	        mCategoryRoot.addChild(cat);
        }
      }
    }
    return mCategoryRoot;
  }

	public DataModelManager(MesseFrankfurtApp app) {
    mApp = app;
  }

	private Context getContext() {
		return (mApp != null ? mApp.getApplicationContext() : null);
	}

  /**
   * Cached map of exhibitors from a fast select; getExhibitorEventBySyncKey reloads a single
   * exhibitor from the database before reading its events.
   */
  public LinkedHashMap<String, Exhibitor> getExhibitors() {
    if (mExhibitors == null) {
      DatabaseManager db = getDatabaseManager();
      if (db != null) {
        mExhibitors = db.selectAllExhibitorsFast();
      }
    }
    return mExhibitors;
  }

  /**
   * A null id returns null. Without refresh the cached map is checked first; on a miss, or with
   * refresh, the exhibitor is read from the database, and that result is not added to the cache.
   */
  public Exhibitor getExhibitorById(String exhibitorId, boolean refresh) {
	  Exhibitor exhibitor = null;
	  if (exhibitorId != null) {
		  // check warehouse
			if (!refresh) {
				LinkedHashMap<String, Exhibitor> warehouse = getExhibitors();
				if (warehouse != null && warehouse.size() > 0) {
					exhibitor = warehouse.get(exhibitorId);
				}
			}
		  // select from DB
		  if (exhibitor == null) {
			  DatabaseManager db = getDatabaseManager();
			  if (db != null) {
				  exhibitor = db.getExhibitor(exhibitorId);
			  }
		  }
	  }
	  return exhibitor;
  }

  /**
   * Exhibitor sync key. Only if exhibitor not found by exhibitor id
   * @param exhibitorSyncKey exhibitor sync key
   * @return exhibitor selection from DB
   */
  public Exhibitor getExhibitorBySyncKey(String exhibitorSyncKey) {
	  // The key is first tried as an exhibitor id; only when that finds nothing is the cached map
	  // scanned for an equal sync key, and the first match wins. A null key makes the lookup
	  // return null, which is passed through the else branch.
	  Exhibitor result = null;
	  // find exhibitor by exhibitor Id
	  Exhibitor exhibitor = getExhibitorById(exhibitorSyncKey, false);
	  if (exhibitorSyncKey != null && exhibitor == null) {
		  // find exhibitor by sync key
	    LinkedHashMap<String, Exhibitor> exhibitors = getExhibitors();
	    for (Exhibitor exh : exhibitors.values()) {
		    if (exhibitorSyncKey.equals(exh.getSyncKey())) {
			    result = exh;
			    break;
		    }
	    }
    } else {
      result = exhibitor;
    }
	  return result;
  }

  /**
   * The composite key is split into exhibitor and event parts with ExhibitorEvent's helpers. The
   * exhibitor is resolved by id or sync key, then reloaded from the database with refresh before
   * its event is looked up; null when no exhibitor matches.
   */
  public ExhibitorEvent getExhibitorEventBySyncKey(String syncKey) {
    String exhibitorId = ExhibitorEvent.syncKeyToExhibitorId(syncKey);
    Exhibitor exhibitor = getExhibitorBySyncKey(exhibitorId);
    if (exhibitor != null) {
      String eventId = ExhibitorEvent.syncKeyToEventId(syncKey);
      Exhibitor exhibitorFull = getExhibitorById(exhibitor.getId(), true);
      return exhibitorFull.getExhibitorEvent(eventId);
    }
    return null;
  }

	/**
	 * Plain lookup in the cached session map; an unknown id returns null.
	 */
	public Session getSession(String sessionId) {
	  LinkedHashMap<String, Session> sessions = getSessions();
	  return sessions.get(sessionId);
  }

  /**
   * Adds one SpeakerSession per matching contact reference, so a session that lists the contact
   * twice appears twice; a null or empty id gives an empty list.
   */
  public List<SpeakerSession> getSessionsByContactId(String contactId) {
    LinkedHashMap<String, Session> sessions = getSessions();
    List<SpeakerSession> resultList = new ArrayList<>();
    if (sessions != null && !TextUtils.isEmpty(contactId)) {
      for (Session session : sessions.values()) {
        List<Session.SessionContactRef> refs = session.getContacts();
        if (refs != null) {
          for (Session.SessionContactRef ref : refs) {
            if(contactId.equals(ref.getSessionContactId())) {
              resultList.add(new SpeakerSession(session));
            }
          }
        }
      }
    }
    return resultList;
  }

  /**
   * Plain lookup in the cached contact map.
   */
  public SessionContact getSessionContactById(String contactId) {
	  LinkedHashMap<String, SessionContact> contacts = getSessionContacts();
	  return contacts.get(contactId);
  }

  /**
   * Keeps the order of idList and skips null or unknown ids; setSection clears the section on the
   * cached exhibitor objects themselves, which other lists share.
   */
  public List<IListContent> getExhibitorList(List<String> idList, boolean setSection) {
    List<IListContent> resultList = new ArrayList<>();
    if (idList != null) {
      LinkedHashMap<String, Exhibitor> exhibitors = getExhibitors();
      for (String exId : idList) {
        Exhibitor exhibitor = (exId != null ? exhibitors.get(exId) : null);
        if(exhibitor!=null){
		      if(setSection)  exhibitor.setSection(null);
          resultList.add(exhibitor);
        }
      }
    }
	  return resultList;
  }
  /**
   * Built once from the map values and not rebuilt when the map is reloaded; clear() resets both.
   */
  public List<Exhibitor> getAllExhibitors(){
  	if(mExhibitorList == null){
  		final LinkedHashMap<String, Exhibitor> warehouse = getExhibitors();
	    mExhibitorList = new ArrayList<>(warehouse.values());
  	}
  	return mExhibitorList;
  }

	/**
	 * Get exhibitor list with the exhibitor filter applied.
	 * @param query term to search
	 * @param favoriteManager favorite manager
	 * @return filtered exhibitor list
	 */
  public List<Exhibitor> getExhibitorList(String query, FavoriteManager favoriteManager) {
	  // Sets the query on the shared cached filter, so it stays there for later calls and is
	  // written by storeExhibitorFilter.
	  final ExhibitorFilter filter = getExhibitorFilter();
	  filter.setQuery(query);
	  List<Exhibitor> exhibitorList = getAllExhibitors();
	  return filter.getFilteredList(exhibitorList, favoriteManager);
  }

  /**
   * Job offers are the exhibitor downloads carrying the job-offer label, cached after the first
   * load.
   */
  public List<INews> getExhibitorJobOffers() {
    if(mExhibitorJobOffers == null){
      DatabaseManager db = getDatabaseManager();
      if (db != null) {
        mExhibitorJobOffers = db.selectExhibitorDownloads(Exhibitor.LABEL_JOB_OFFER);
      }
    }
    return mExhibitorJobOffers;
  }

  /**
   * Replaces the product cache with just the requested ids; a null or empty list, or no database,
   * returns an empty list and leaves the cache unchanged.
   */
  public List<Product> getProducts(List<String> idList) {
    DatabaseManager db = getDatabaseManager();
    if (db != null && idList != null && idList.size() > 0) {
      mProducts = db.selectProducts(idList);
      return new ArrayList<>(mProducts.values());
    }
    return Collections.emptyList();
  }

  /**
   * A cache miss loads only that one product, which replaces everything cached before.
   */
  public Product getProduct(String productId) {
    if(mProducts == null || !mProducts.containsKey(productId)) {
      List<String> idList = new ArrayList<>();
      idList.add(productId);
      getProducts(idList);
    }
    return mProducts.get(productId);
  }

  /**
   * Loaded once and cached as a set of ids.
   */
  public HashSet<String> getNoveltyProductIds() {
    if(mNoveltyProductIds == null) {
      mNoveltyProductIds = mApp.getDatabaseManager().selectNoveltyProductIds();
    }
    return mNoveltyProductIds;
  }

  /**
   * Keeps first-seen order and adds each code once, using the code as written on the address:
   * "DEU", "FRA", "DEU" give two entries. Codes with no display name are left out.
   */
  public LinkedHashMap<String, String> getExhibitorCountryList(Collection<Exhibitor> exhibitors) {
	LinkedHashMap<String, String> result = new LinkedHashMap<>();
	for (Exhibitor exhibitor : exhibitors) {
	  String iso3Country = exhibitor.getAddress().getCountryIso3();
	  if (!TextUtils.isEmpty(iso3Country)) {
		if(!result.containsKey(iso3Country)) { // not already contained
          String displayName = getCountryDisplayName(getContext(), iso3Country);
          if(displayName != null) result.put(iso3Country, displayName);
      }
	  }
	}
	return result;
  }

  /**
   * Loaded on first use and kept until clear().
   */
  public LinkedHashMap<String, Session> getSessions() {
    if (mSessions == null) {
      mSessions = mApp.getDatabaseManager().selectSessions();
    }
    return mSessions;
  }

  /**
   * Loaded with the context on first use and kept until clear().
   */
  public LinkedHashMap<String, SessionContact> getSessionContacts() {
    if (mSessionContacts == null) {
      mSessionContacts = mApp.getDatabaseManager().selectSessionContacts(getContext());
    }
    return mSessionContacts;
  }

  /**
   * Returns sorted list of Date objects ignoring hh:mm:ss, day start
   * @param category category filter
   * @return sorted list of day objects
   */
  public List<Date> getSessionDays(String category) {
    // Distinct day starts, normalised by the session filter. The lastDate check skips runs of
    // sessions on the same day, and the contains check catches days that return later. Example:
    // Mon 10:00, Mon 14:00, Tue 09:00, Mon 16:00 give Mon and Tue after sorting.
    SessionFilter filter = getSessionFilter();
    LinkedHashMap<String, Session> warehouse = getSessions();
    Date lastDate = null;
    List<Date> sortedDateList = new ArrayList<>();
    for (Session session : warehouse.values()) {
      if(category != null && !session.matches(category)) {
	      continue;
      }
	    Date parsedStartDate = session.getParsedStartDate();
      if (parsedStartDate != null &&(lastDate == null || !filter.isSameDay(lastDate, parsedStartDate))) {
        lastDate = filter.getDay(parsedStartDate);
	      if(!sortedDateList.contains(lastDate)){ // avoid duplicate date entries
		      sortedDateList.add(lastDate);
	      }
      }
    }
	  Collections.sort(sortedDateList, new Comparator<Date>() {
		@Override
		public int compare(Date date1, Date date2) {
		  return date1.compareTo(date2);
		}
	  });
    return sortedDateList;
  }

    /**
     * Loaded with a null argument to the select and cached until clear().
     */
    public LinkedHashMap<String, Event> getEvents() {
    if (mEvents == null) {
      mEvents = mApp.getDatabaseManager().selectEvents(null);
    }
    return mEvents;
  }

    public Event getEvent(String eventKey) {
	// The key is converted to an id first; once the map is loaded, getEvents returns the same map,
	// so an id missing from it gives null.
	String id = Event.keyToId(eventKey);
	if (mEvents == null || !mEvents.containsKey(id)) {
	  getEvents();
	}
	return mEvents.get(id);
  }

  /**
   * Returns ordered list of Date objects ignoring hh:mm:ss, day start ordered ascending by date
   * @param program if program is set only days for that program are returned
   * @param category category filter
   * @return list of day objects
   */
  public List<Date> getEventDays(String program, String category) {
    // Same day collection as for sessions; a non-null program must equal the event's program
    // exactly, and a null program or category disables that test.
    EventFilter filter = getEventFilter();
    LinkedHashMap<String, Event> warehouse = getEvents();
    Date lastDate = null;
    List<Date> result = new ArrayList<>();
    for (Event event : warehouse.values()) {
      if ((program != null && !TextUtils.equals(program, event.getProgram())) || (category != null && !event.matches(category))) {
        continue;
      }
      Date parsedStartDate = event.getParsedStartDate();
      if (parsedStartDate != null && (lastDate == null || !filter.isSameDay(lastDate, parsedStartDate))) {
        lastDate = filter.getDay(parsedStartDate);
        if (!result.contains(lastDate)) { // avoid duplicate date entries
          result.add(lastDate);
        }
      }
    }
    Collections.sort(result, (Date date1, Date date2) -> date1.compareTo(date2));
    return result;
  }

  /**
   * Loaded once when a database manager exists, otherwise retried on the next call.
   */
  public List<EventProgram> getEventProgramList() {
  	if(mEventProgramList == null) {
      DatabaseManager db = getDatabaseManager();
      if(db != null) {
        mEventProgramList = db.selectEventPrograms();
      }
    }
  	return mEventProgramList;
  }

  /**
   * Loaded once when a database manager exists, otherwise retried on the next call.
   */
  public Exhibition getExhibition() {
	if (mExhibition == null) {
	  DatabaseManager db = getDatabaseManager();
	  if (db != null) {
	    mExhibition = db.getExhibition();
	  }
	}
	return mExhibition;
  }

  /**
   * Groups saved downloads into one model per exhibitor id, in first-seen order; the model takes
   * the id of that exhibitor's first download. Queried fresh on every call, with no caching.
   * Example: video v1 and download d1 for exhibitor E give one model holding both.
   */
  public ArrayList<IListContent> getMyDownloadList() {
	DatabaseManager db = getDatabaseManager();
    ArrayList<MyDownload> downloadList = null;
    if (db != null) {
      downloadList = db.selectMyDownloads();
    }

    LinkedHashMap<String, IListContent> myDownloads = new LinkedHashMap<>();

    if (downloadList != null) {
    	for (MyDownload download : downloadList) {

	        String id = download.getId();
	        String exhibitorId = download.getExhibitorId();
	        String downloadType = download.getDownloadType();

	        if (!myDownloads.containsKey(exhibitorId)) {
	        	// Exhibitor not present in map
	        	Exhibitor exhibitor = getExhibitorById(exhibitorId, false);
	        	MyDownloadListModel model = new MyDownloadListModel(exhibitor, id);

	        	// "Video" JSON becomes a Video and "Download" or "Outlet" JSON becomes a Download;
	        	// any other type still creates the model but adds nothing to it.
	        	if (downloadType.equals("Video")) {
	        		
	        		model.addVideo(GsonUtils.getInstance().fromJson(download.getJson(), Video.class));
				
	        	} else if (downloadType.equals("Download") || downloadType.equals("Outlet")) {
	        		
	        		model.addDownload(GsonUtils.getInstance().fromJson(download.getJson(), Download.class));
				}

	        	// Add model to map
	        	myDownloads.put(exhibitorId, model);

	        } else {
	        	// Exhibitor already present in map
	        	MyDownloadListModel model = (MyDownloadListModel) myDownloads.get(exhibitorId);

	        	if (downloadType.equals("Video")) {
	        		
	        		model.addVideo(GsonUtils.getInstance().fromJson(download.getJson(), Video.class));
				
	        	} else if (downloadType.equals("Download") || downloadType.equals("Outlet")) {
	        		
	        		model.addDownload(GsonUtils.getInstance().fromJson(download.getJson(), Download.class));
				}
	        }
	    }
    }

    return new ArrayList<>(myDownloads.values());
  }


  /**
   * Uses the passed configuration rather than the app's; the fairground is set only when restoring
   * succeeds, and a failed restore leaves null so the next call tries again.
   */
  public HallData getHallData(FairConfiguration fairConfiguration) {
    if (mHallData == null) {
      mHallData = DataSyncManager.restoreObject(mApp, "hall_data.json", HallData.class, fairConfiguration);
      if(mHallData != null) {
	      mHallData.setFairground(fairConfiguration.getFairground());
      }
    }
    return mHallData;
  }

  /**
   * Not cached: every call selects the news again, and null is returned when no database manager
   * exists.
   */
  public LinkedHashMap<String, News> getNews() {
    DatabaseManager db = getDatabaseManager();
    if (db != null) {
      return db.selectNews();
    }
    return null;
  }

  /**
   * Press releases are the exhibitor downloads carrying the press-release label, cached after the
   * first load.
   */
  public List<INews> getExhibitorNews() {
    if(mExhibitorNews == null){
      DatabaseManager db = getDatabaseManager();
      if (db != null) {
        mExhibitorNews = db.selectExhibitorDownloads(Exhibitor.LABEL_PRESS_RELEASE);
      }
    }
    return mExhibitorNews;
  }

  /**
   * A null select result is stored but reads as a miss, so that hall is queried again next time.
   */
  public List<Booth> getBooths(String hallId) {
    if(mHallBooths == null) {
      mHallBooths = new HashMap<>();
    }
    List<Booth> booths = mHallBooths.get(hallId);
    if (booths == null) {
      DatabaseManager db = getDatabaseManager();
      if (db != null) {
        booths = db.selectBooths(hallId);
        mHallBooths.put(hallId, booths);
      }
    }
    return booths;
  }

  /**
   * Not cached; each call reads the booth from the database.
   */
  public Booth getBooth(String boothId) {
    DatabaseManager db = getDatabaseManager();

    if (db != null) {
      return db.getBooth(boothId);
    }
    return null;
  }

  /**
   * Same per-hall caching as the booths.
   */
  public List<Outlet> getOutlets(String hallId){
    if(mHallOutlets == null) {
      mHallOutlets = new HashMap<>();
    }
    List<Outlet> outlets = mHallOutlets.get(hallId);
    if (outlets == null) {
      DatabaseManager db = getDatabaseManager();
      if (db != null) {
        outlets = db.selectOutlets(hallId);
        mHallOutlets.put(hallId, outlets);
      }
    }
    return outlets;

  }

  /**
   * Restored on first use; a null result is retried on the next call.
   */
  public AudioGuide.AudioGuideList getAudioGuideData() {
    if (mAudioGuide == null) {
      mAudioGuide = DataSyncManager.restoreObject(mApp, "audio_guide.json", AudioGuide.AudioGuideList.class, getFairConfiguration());
    }
    return mAudioGuide;
  }

	/**
	 * Nulls every data cache so the next getters reload; filters and the static country map are
	 * kept.
	 */
	public void clear(){
		mCategories = null;
		mCategoryRoot = null;
		mExhibitors = null;
		mCountryList = null;
		mExhibitorZoneList = null;
		mExhibitorHallList = null;
		mExhibitorList = null;
		mSpecials = null;
		mProducts = null;
		mNoveltyProductIds = null;
		mSessions = null;
		mSessionContacts = null;
		mEvents = null;
		mEventProgramList = null;
		mMyDownloads = null;
		mExhibition = null;
		mHallData = null;
		mExhibitorNews = null;
		mExhibitorJobOffers = null;
		mHallBooths = null;
		mHallOutlets = null;
		mAudioGuide = null;
		mEventsExhibitionKey = null;
	}

	public DatabaseManager getDatabaseManager() {
		return ( mApp != null ? mApp.getDatabaseManager() : null);
	}

	public FairConfiguration getFairConfiguration(){
		return (mApp != null ? mApp.getFairConfiguration() : null);
	}

	/**
	 * An exhibition without a key is cached as an empty string, which is non-null, so it is not
	 * looked up again until clear().
	 */
	public String getEventsExhibitionKey() {
		if (mEventsExhibitionKey == null) {
			mEventsExhibitionKey = (getExhibition() != null ? getExhibition().getEventsExhibitionKey() : "");
		}
		return mEventsExhibitionKey;
	}
}
