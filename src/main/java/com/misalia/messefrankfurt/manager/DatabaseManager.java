/*
 * Keeps a local SQLite copy of server data on Android, with one table per kind of record, and
 * rebuilds model objects from it. Each update method takes a response carrying a delete list and
 * an insert list. It first removes rows by id through deleteElements, which deletes in chunks, and
 * then writes the inserts with one compiled INSERT OR REPLACE statement that is rebound for each
 * element. Most tables keep a few columns that queries filter or sort on, plus the raw JSON that
 * the select methods parse back into models. Callers can wrap a batch of updates in
 * beginTransaction and then commitTransaction or rollbackTransaction. Any change of schema version
 * drops every table and creates it again.
 */
package com.misalia.messefrankfurt.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.model.BeaconModel;
import com.misalia.messefrankfurt.model.Booth;
import com.misalia.messefrankfurt.model.Category;
import com.misalia.messefrankfurt.model.Download;
import com.misalia.messefrankfurt.model.Event;
import com.misalia.messefrankfurt.model.EventProgram;
import com.misalia.messefrankfurt.model.Exhibition;
import com.misalia.messefrankfurt.model.Exhibitor;
import com.misalia.messefrankfurt.model.ExhibitorDownload;
import com.misalia.messefrankfurt.model.IEvent;
import com.misalia.messefrankfurt.model.INews;
import com.misalia.messefrankfurt.model.MyDownload;
import com.misalia.messefrankfurt.model.News;
import com.misalia.messefrankfurt.model.Outlet;
import com.misalia.messefrankfurt.model.Product;
import com.misalia.messefrankfurt.model.Session;
import com.misalia.messefrankfurt.model.SessionContact;
import com.misalia.messefrankfurt.model.Special;
import com.misalia.messefrankfurt.net.ElementList;
import com.misalia.messefrankfurt.net.LiveDataResponse;
import com.misalia.messefrankfurt.utils.GsonUtils;
import com.misalia.messefrankfurt.utils.HallMapper;
import com.misalia.messefrankfurt.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * One helper instance is bound to one database file name. Every query method opens the database
 * through getReadableDatabase or getWritableDatabase, and any open transaction lives on that
 * shared connection.
 */
@SuppressWarnings({"UnnecessaryLocalVariable", "TryFinallyCanBeTryWithResources"})
public class DatabaseManager extends SQLiteOpenHelper {
    // Log tag used for the start and end timing lines written by selectEvents and
    // selectEventsGroup.
    public static final String TAG = DatabaseManager.class.getCanonicalName();
    // The schema version. When the stored version differs from this number in either direction,
    // onUpgrade or onDowngrade drops all tables, including my_download, so changing it discards
    // every cached row.
    public static final int DATABASE_VERSION = 20;
    // Context used to resolve hall display names and string resources. insertExhibitors writes no
    // exhibitor rows while it is null.
    private final Context mContext;
    private Gson gson;

    private static final String SQL_DROP_EXHIBITION = "DROP TABLE IF EXISTS exhibiton";
    // Holds the serialized exhibition object under its id. The table name is spelled "exhibiton"
    // in the create, drop, insert and select statements, so every one of them must use that same
    // spelling.
    private static final String SQL_CREATE_EXHIBITION =
            "CREATE TABLE exhibiton (" +
                    "id TEXT PRIMARY KEY," +
                    "json TEXT )";

    private static final String SQL_DROP_EXHIBITOR_INDEX = "DROP TABLE IF EXISTS idx_exhibitor";
    // Sorts on sortKey ascending, matching the ORDER BY sortKey used by selectAllExhibitorsFast.
    private static final String SQL_CREATE_EXHIBITOR_INDEX = "CREATE INDEX IF NOT EXISTS idx_exhibitor ON exhibitor (sortKey ASC )";
    private static final String SQL_DROP_EXHIBITOR = "DROP TABLE IF EXISTS exhibitor";
    // Most columns are flat copies of fields that lists and searches read without parsing JSON.
    // categories, products, keywords, synonyms, specials, labels and halls hold ";"-joined values,
    // locations holds a ready-made display string, zones holds a JSON array as text, and json
    // holds the whole element.
    private static final String SQL_CREATE_EXHIBITOR =
            "CREATE TABLE exhibitor (" +
                    "id TEXT PRIMARY KEY," +
                    "fairId TEXT," +
                    "rewriteId TEXT," +
                    "name TEXT," +
                    "sortKey TEXT," +
                    "categories TEXT," +
                    "products TEXT," +
                    "keywords TEXT," +
                    "synonyms TEXT," +
                    "locations TEXT," +
                    "halls TEXT," +
                    "specials TEXT," +
                    "countryIso3 TEXT," +
                    "logo TEXT," +
                    "labels TEXT," +
                    "zones TEXT," +
                    "json TEXT )";

    private static final String SQL_DROP_SPECIAL = "DROP TABLE IF EXISTS special";
    // Specials are kept only as flat columns with no json column, so selectAllSpecials builds them
    // straight from these five values.
    private static final String SQL_CREATE_SPECIAL =
            "CREATE TABLE special (" +
                    "id TEXT PRIMARY KEY," +
                    "name TEXT," +
                    "icon TEXT," +
                    "link TEXT," +
                    "fairId TEXT )";

    private static final String SQL_DROP_BEACON = "DROP TABLE IF EXISTS beacon";
    // major and minor are INTEGER columns filled through bindInt, which stores every negative
    // input as -1.
    private static final String SQL_CREATE_BEACON =
            "CREATE TABLE beacon (" +
                    "id TEXT PRIMARY KEY," +
                    "uuid TEXT," +
                    "major INTEGER," +
                    "minor INTEGER," +
                    "json TEXT )";

    private static final String SQL_DROP_PRODUCT = "DROP TABLE IF EXISTS product";
    private static final String SQL_DROP_PRODUCT_INDEX = "DROP TABLE IF EXISTS idx_product";
    // novelty holds 1 or 0 taken from a JSON boolean. selectNoveltyProductIds filters on it.
    private static final String SQL_CREATE_PRODUCT =
            "CREATE TABLE product (" +
                    "id TEXT PRIMARY KEY," +
                    "name TEXT," +
                    "novelty INTEGER," +
                    "sortkey TEXT," +
                    "json TEXT )";
    // Note that this index is on the lower-case sortkey column, which is a different name from
    // exhibitor's sortKey.
    private static final String SQL_CREATE_PRODUCT_INDEX = "CREATE INDEX IF NOT EXISTS idx_product ON product (sortkey ASC )";

    private static final String SQL_DROP_CATEGORY = "DROP TABLE IF EXISTS category";
    private static final String SQL_DROP_CATEGORY_INDEX = "DROP TABLE IF EXISTS idx_category";
    // parentId links each category to another row in this same table. selectAllCategories turns
    // those links into a tree in memory.
    private static final String SQL_CREATE_CATEGORY =
            "CREATE TABLE category (" +
                    "id TEXT PRIMARY KEY," +
                    "name TEXT," +
                    "parentId TEXT," +
                    "exhibitors INTEGER )";
    private static final String SQL_CREATE_CATEGORY_INDEX = "CREATE INDEX IF NOT EXISTS idx_category ON category (name ASC )";

    private static final String SQL_DROP_BOOTH = "DROP TABLE IF EXISTS booth";
    private static final String SQL_DROP_BOOTH_INDEX = "DROP TABLE IF EXISTS idx_booth";
    // Only hall is pulled out of the JSON, so that selectBooths can filter on it through the
    // idx_booth index.
    private static final String SQL_CREATE_BOOTH =
            "CREATE TABLE booth (" +
                    "id TEXT PRIMARY KEY," +
                    "hall TEXT," +
                    "json TEXT )";
    private static final String SQL_CREATE_BOOTH_INDEX = "CREATE INDEX IF NOT EXISTS idx_booth ON booth (hall ASC )";

    private static final String SQL_DROP_OUTLET = "DROP TABLE IF EXISTS outlet";
    private static final String SQL_DROP_OUTLET_INDEX = "DROP TABLE IF EXISTS idx_outlet";
    // Same layout as booth: hall is kept for filtering and the JSON holds the rest.
    private static final String SQL_CREATE_OUTLET =
            "CREATE TABLE outlet (" +
                    "id TEXT PRIMARY KEY," +
                    "hall TEXT," +
                    "json TEXT )";
    private static final String SQL_CREATE_OUTLET_INDEX = "CREATE INDEX IF NOT EXISTS idx_outlet ON outlet (hall ASC )";

    private static final String SQL_DROP_EVENT = "DROP TABLE IF EXISTS event";
    private static final String SQL_DROP_EVENT_INDEX = "DROP TABLE IF EXISTS idx_event";
    // program and programPos let selectEventPrograms list the programs in order. groupId and
    // startDate drive selectEventsGroup. The other columns are plain copies of JSON fields.
    private static final String SQL_CREATE_EVENT =
            "CREATE TABLE event (" +
                    "id TEXT PRIMARY KEY," +
                    "groupId TEXT," +
                    "program TEXT," +
                    "programPos INTEGER," +
                    "title TEXT," +
                    "location TEXT," +
                    "stageTitle TEXT," +
                    "startDate TEXT," +
                    "endDate TEXT," +
                    "json TEXT )";
    private static final String SQL_CREATE_EVENT_INDEX = "CREATE INDEX IF NOT EXISTS idx_event ON event (programPos ASC )";

    private static final String SQL_DROP_NEWS = "DROP TABLE IF EXISTS news";
    // News rows keep only the id and the raw JSON.
    private static final String SQL_CREATE_NEWS =
            "CREATE TABLE news (" +
                    "id TEXT PRIMARY KEY," +
                    "json TEXT )";

    private static final String SQL_DROP_SESSION = "DROP TABLE IF EXISTS session";
    // Sessions keep only id and JSON. The parent and child links are rebuilt on read from each
    // session's parentId.
    private static final String SQL_CREATE_SESSION =
            "CREATE TABLE session (" +
                    "id TEXT PRIMARY KEY," +
                    "json TEXT )";

    private static final String SQL_DROP_SESSION_CONTACT = "DROP TABLE IF EXISTS sessionContact";
    private static final String SQL_CREATE_SESSION_CONTACT =
            "CREATE TABLE sessionContact (" +
                    "id TEXT PRIMARY KEY," +
                    "json TEXT )";

    private static final String SQL_DROP_MY_DOWNLOAD = "DROP TABLE IF EXISTS my_download";
    // Unlike the other tables, my_download is written one row at a time by insertDownload rather
    // than from a live-data response.
    private static final String SQL_CREATE_MY_DOWNLOAD =
            "CREATE TABLE my_download (" +
                    "id TEXT PRIMARY KEY," +
                    "exhibitor_id TEXT," +
                    "type TEXT," +
                    "download_type TEXT," +
                    "json TEXT )";

    // SQLiteOpenHelper opens the file lazily on the first get*Database call, and that first call
    // runs onCreate or onUpgrade. The null factory means cursors are the platform default.
    public DatabaseManager(Context context, String databaseName) {
        super(context, databaseName, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each CREATE INDEX comes after the CREATE TABLE it refers to, because an index on a table
        // that does not exist yet would fail.
        db.execSQL(SQL_CREATE_EXHIBITION);

        db.execSQL(SQL_CREATE_EXHIBITOR);
        db.execSQL(SQL_CREATE_EXHIBITOR_INDEX);

        db.execSQL(SQL_CREATE_SPECIAL);

        db.execSQL(SQL_CREATE_BEACON);

        db.execSQL(SQL_CREATE_PRODUCT);
        db.execSQL(SQL_CREATE_PRODUCT_INDEX);

        db.execSQL(SQL_CREATE_CATEGORY);
        db.execSQL(SQL_CREATE_CATEGORY_INDEX);

        db.execSQL(SQL_CREATE_BOOTH);
        db.execSQL(SQL_CREATE_BOOTH_INDEX);

        db.execSQL(SQL_CREATE_OUTLET);
        db.execSQL(SQL_CREATE_OUTLET_INDEX);

        db.execSQL(SQL_CREATE_EVENT);
        db.execSQL(SQL_CREATE_EVENT_INDEX);

        db.execSQL(SQL_CREATE_NEWS);

        db.execSQL(SQL_CREATE_SESSION);
        db.execSQL(SQL_CREATE_SESSION_CONTACT);
        db.execSQL(SQL_CREATE_MY_DOWNLOAD);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // older or newer schemas are dropped and recreated from scratch
        if (oldVersion != newVersion) {
            // Every table and index named in onCreate is dropped here, with IF EXISTS, so a partly
            // built schema does not make the upgrade fail.
            db.execSQL(SQL_DROP_EXHIBITION);
            db.execSQL(SQL_DROP_EXHIBITOR);
            db.execSQL(SQL_DROP_EXHIBITOR_INDEX);
            db.execSQL(SQL_DROP_SPECIAL);
            db.execSQL(SQL_DROP_BEACON);
            db.execSQL(SQL_DROP_PRODUCT);
            db.execSQL(SQL_DROP_PRODUCT_INDEX);
            db.execSQL(SQL_DROP_CATEGORY);
            db.execSQL(SQL_DROP_CATEGORY_INDEX);
            db.execSQL(SQL_DROP_BOOTH);
            db.execSQL(SQL_DROP_BOOTH_INDEX);
            db.execSQL(SQL_DROP_OUTLET);
            db.execSQL(SQL_DROP_OUTLET_INDEX);
            db.execSQL(SQL_DROP_EVENT);
            db.execSQL(SQL_DROP_EVENT_INDEX);
            db.execSQL(SQL_DROP_NEWS);
            db.execSQL(SQL_DROP_SESSION);
            db.execSQL(SQL_DROP_SESSION_CONTACT);
            db.execSQL(SQL_DROP_MY_DOWNLOAD);

            // Rebuilds the empty schema at the current version. Data comes back only through later
            // update calls.
            onCreate(db);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade is handled like an upgrade, so opening the file with an older version number
        // also wipes it, instead of the helper's default behaviour of throwing.
        onUpgrade(db, oldVersion, newVersion);
    }

    /*
     * EXHIBITION
     */

    public Exhibition getExhibition() {
        // Returns the exhibition from the first row, or null when the table is empty or no
        // database could be opened.
        Exhibition ret = null;
        SQLiteDatabase db = getReadableDatabase();
        if (db != null) {
            GsonUtils gson = GsonUtils.getInstance();
            String sql = "SELECT json FROM exhibiton";
            Cursor cursor = db.rawQuery(sql, null);
            // The getCount check stops moveToNext from running on an empty result, so an empty
            // table leaves ret as null.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
                ret = gson.fromJson(cursor.getString(0), Exhibition.class);
            }
            close(cursor);
        }
        return ret;
    }

    // Writes or replaces the single exhibition row. An exhibition with an empty id is not written,
    // yet the method still returns true. It returns false only when opening the database throws.
    public boolean insertExhibition(Exhibition exhibition) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                final List<String> fields = new ArrayList<String>() {{
                    add("id");
                    add("json");
                }};
                String sql = "INSERT OR REPLACE INTO exhibiton (" +
                        TextUtils.join(", ", fields) +
                        ") VALUES (" +
                        TextUtils.join(", ", Collections.nCopies(fields.size(), "?")) +
                        ");";
                GsonUtils gson = GsonUtils.getInstance();
                SQLiteStatement stmt = null;
                try {
                    stmt = db.compileStatement(sql);
                    String id = exhibition.getId();
                    if (!TextUtils.isEmpty(id)) {
                        int col = 1;
                        bindString(stmt, col++, id);
                        // The model object is serialized back to JSON here, whereas the
                        // element-based inserts store el.toString() or the JSON of the element
                        // itself.
                        bindString(stmt, col++, GsonUtils.getInstance().toJson(exhibition));
                        stmt.execute();
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                } finally {
                    close(stmt);
                }
                return true;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /*
     * EXHIBITOR
     */

    public boolean updateExhibitors(LiveDataResponse response, List<String> logos) {
        // Deletes the ids in the response's delete list, then inserts its insert list. The delete
        // result is ignored, so the returned value reflects only the insert step.
        deleteExhibitors(response.getDeleteList());
        return insertExhibitors(response.getInsertList(), logos);
    }

    public boolean deleteExhibitors(ElementList elements) {
        return deleteElements(elements, "id", "exhibitor");
    }

    // Turns each exhibitor element into one row. It derives a display string of locations, a
    // ";"-joined hall list and a merged zones array from the element's locations array. Non-empty
    // logo values of the stored rows are added to logos when that list is not null. The method
    // returns true once the database is open, even if a row fails.
    public boolean insertExhibitors(ElementList elements, List<String> logos) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                final List<String> fields = new ArrayList<String>() {{
                    add("id");
                    add("fairId");
                    add("rewriteId");
                    add("name");
                    add("sortKey");
                    add("categories");
                    add("products");
                    add("keywords");
                    add("synonyms");
                    add("specials");
                    add("locations");
                    add("halls");
                    add("countryIso3");
                    add("logo");
                    add("labels");
                    add("zones");
                    add("json");
                }};
                String sql = "INSERT OR REPLACE INTO exhibitor (" +
                        TextUtils.join(", ", fields) +
                        ") VALUES (" +
                        TextUtils.join(", ", Collections.nCopies(fields.size(), "?")) +
                        ");";
                GsonUtils gson = GsonUtils.getInstance();
                // With an empty list, or with no context for HallMapper, nothing is written, but
                // the method still reports true.
                if (elements.size() > 0 && mContext != null) {
                    SQLiteStatement stmt = null;
                    try {
                        stmt = db.compileStatement(sql);
                        for (JsonElement el : elements) {
                            String id = gson.getString(el, "id");
                            if (!TextUtils.isEmpty(id)) {
                                int col;
                                // Despite its name, this builder collects the display text that is
                                // stored in the locations column, in the form "hall name, stand"
                                // with zone names appended after it.
                                StringBuilder removedSticker = new StringBuilder();
                                StringBuilder halls = new StringBuilder();
                                JsonArray zonesArr = new JsonArray();
                                JsonArray locations = gson.getArray(el, "locations");
                                if (locations != null) {
                                    boolean hasVirtual = false;
                                    for (int i = 0; i < locations.size(); i++) {
                                        JsonElement locItem = locations.get(i);
                                        String hall = gson.getString(locItem, "hall");
                                        String stand = gson.getString(locItem, "stand");
                                        // "VIR.0" is left out of the per-location text at this
                                        // point. It is only recorded, so that its name can be
                                        // prepended once after the loop.
                                        if ("VIR.0".equals(hall)) {
                                            hasVirtual = true;
                                        } else {
                                            StringUtils.append(removedSticker, String.format("%s, %s", HallMapper.getHallName(mContext, hall), stand), "; ");
                                        }
                                        // halls is a ";"-joined list such as "3.1;VIR.0". A hall
                                        // already in the list is skipped, and "VIR.0" is included
                                        // like any other hall.
                                        if (!Arrays.asList(halls.toString().split(";")).contains(hall)) {
                                            if (halls.length() > 0) {
                                                halls.append(";");
                                            }
                                            halls.append(hall);
                                        }
                                        // Zones from every location are gathered into a single
                                        // array without removing duplicates. Their names are also
                                        // appended to the display text right after the location
                                        // they belong to, each preceded by ", ".
                                        JsonArray zones = gson.getArray(locItem, "zones");
                                        if (zones != null) {
                                            zonesArr.addAll(zones);
                                            for (int j = 0; j < zones.size(); j++) {
                                                JsonElement zoneItem = zones.get(j);
                                                String zoneName = gson.getString(zoneItem, "name");
                                                if (!TextUtils.isEmpty(zoneName)) {
                                                    removedSticker.append(", ");
                                                    removedSticker.append(zoneName);
                                                }
                                            }
                                        }
                                    }
                                    // the virtual hall is always listed first
                                    if (hasVirtual) {
                                        StringUtils.prepend(removedSticker, HallMapper.getHallName(mContext, "VIR.0"), "; ");
                                    }
                                }
                                JsonElement addElem = gson.getElement(el, "address");
                                String logo = gson.getString(el, "logo");
                                // col restarts at 1 for every element because the same compiled
                                // statement is rebound for each row.
                                col = 1;
                                bindString(stmt, col++, id);
                                bindString(stmt, col++, gson.getString(el, "fairId"));
                                bindString(stmt, col++, gson.getString(el, "rewriteId"));
                                bindString(stmt, col++, gson.getString(el, "name"));
                                bindString(stmt, col++, gson.getString(el, "sortKey"));
                                // getJoined flattens a JSON array field into ";"-separated text.
                                // Queries such as selectExhibitorDownloads then match inside that
                                // text with LIKE.
                                bindString(stmt, col++, gson.getJoined(";", el, "categories"));
                                bindString(stmt, col++, gson.getJoined(";", el, "products"));
                                bindString(stmt, col++, gson.getJoined(";", el, "keywords"));
                                bindString(stmt, col++, gson.getJoined(";", el, "synonyms"));
                                bindString(stmt, col++, gson.getJoined(";", el, "specials"));
                                // The locations column receives the prepared display string, not
                                // the raw locations array. The raw array stays available inside
                                // the json column.
                                bindString(stmt, col++, removedSticker.toString());
                                bindString(stmt, col++, halls.toString());
                                bindString(stmt, col++, gson.getString(addElem, "countryIso3"));
                                bindString(stmt, col++, logo);
                                bindString(stmt, col++, gson.getJoined(";", el, "labels"));
                                // Stored as the text of a JSON array. When the element has no
                                // zones it is the empty array "[]".
                                bindString(stmt, col++, zonesArr.toString());
                                bindString(stmt, col++, el.toString());
                                stmt.execute();
                                // A logo is collected only after its row has executed. If execute
                                // throws, control jumps to the catch outside the loop, so that
                                // logo and all remaining elements are skipped.
                                if (logos != null && !TextUtils.isEmpty(logo)) {
                                    logos.add(logo);
                                }
                            }
                        }
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    } finally {
                        close(stmt);
                    }
                }
                return true;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return false;
    }

    // Builds every Exhibitor from its flat columns without parsing the json column, and keys each
    // one by id. The LinkedHashMap keeps the sortKey order that comes from the query.
    public LinkedHashMap<String, Exhibitor> selectAllExhibitorsFast() {
        final List<String> fields = new ArrayList<String>() {{
            add("id");
            add("fairId");
            add("rewriteId");
            add("name");
            add("sortKey");
            add("categories");
            add("products");
            add("keywords");
            add("synonyms");
            add("specials");
            add("locations");
            add("halls");
            add("countryIso3");
            add("logo");
            add("labels");
            add("zones");
            add("json");
        }};
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT " +
                TextUtils.join(", ", fields) +
                " FROM exhibitor ORDER BY sortKey";
        GsonUtils gson = GsonUtils.getInstance();
        LinkedHashMap<String, Exhibitor> ret = new LinkedHashMap<>();
        Cursor cursor = db.rawQuery(sql, null);
        // An empty table gives an empty map, not null.
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                int col = 0;
                String id = cursor.getString(col++);
                String fairId = cursor.getString(col++);
                String rewriteId = cursor.getString(col++);
                String name = cursor.getString(col++);
                String sortKey = cursor.getString(col++);
                String categories = cursor.getString(col++);
                String products = cursor.getString(col++);
                String keywords = cursor.getString(col++);
                String synonyms = cursor.getString(col++);
                String specials = cursor.getString(col++);
                String locations = cursor.getString(col++);
                String halls = cursor.getString(col++);
                String countryIso3 = cursor.getString(col++);
                String logo = cursor.getString(col++);
                String labels = cursor.getString(col++);
                String zones = cursor.getString(col++);
                cursor.getString(col++);
                // The constructor takes rewriteId near the end, after labels, so its argument
                // order differs from the column order. The locations argument is the display
                // string built by insertExhibitors.
                Exhibitor exhibitor = new Exhibitor(id,
                        fairId,
                        name,
                        sortKey,
                        categories,
                        products,
                        locations,
                        halls,
                        keywords,
                        synonyms,
                        specials,
                        countryIso3,
                        logo,
                        labels,
                        rewriteId,
                        zones);
                ret.put(id, exhibitor);
            }
        }
        close(cursor);
        return ret;
    }

    // Finds exhibitors whose labels text contains labelId and returns one ExhibitorDownload for
    // each download that Exhibitor.getExhibitorDownloads extracts from the exhibitor's JSON for
    // that label.
    public List<INews> selectExhibitorDownloads(String labelId) {
        SQLiteDatabase db = getReadableDatabase();
        String sql = String.format("SELECT %s FROM %s WHERE %s LIKE ?",
                TextUtils.join(", ", new String[]{"name", "logo", "labels", "json", "id"}),
                "exhibitor", "labels");
        List<INews> ret = new ArrayList<>();
        // The pattern is a substring match on the ";"-joined labels. For example, labelId "7"
        // would also match a stored label "17". labelId is bound as an argument, not spliced into
        // the SQL.
        Cursor cursor = db.rawQuery(sql, new String[]{"%" + labelId + "%"});
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                String logo = cursor.getString(1);
                String labels = cursor.getString(2);
                String json = cursor.getString(3);
                String exhibitorId = cursor.getString(4);
                List<Download> downloads = Exhibitor.getExhibitorDownloads(json, labelId);
                String title = null;
                // Any labelId other than Exhibitor.LABEL_PRESS_RELEASE is treated as "job_offer".
                String type = labelId.equals(Exhibitor.LABEL_PRESS_RELEASE) ? "press_release" : "job_offer";
                if (labelId.equals(Exhibitor.LABEL_PRESS_RELEASE)) {
                    // Press releases share one fixed title taken from string resources. Job offers
                    // take each download's own title in the loop below.
                    title = mContext.getString(R.string.exhibitor_press_release);
                }
                // An exhibitor whose JSON yields no downloads for this label adds nothing to the
                // result.
                if (downloads != null && downloads.size() > 0) {
                    for (Download download : downloads) {
                        if (type.equals("job_offer")) {
                            title = download.getTitle();
                        }
                        ExhibitorDownload exhibitorDownload = new ExhibitorDownload(name, logo, download, title, exhibitorId, type);
                        ret.add(exhibitorDownload);
                    }
                }
            }
        }
        close(cursor);
        return ret;
    }

    // Returns null when the id is empty or no row matches. Otherwise the exhibitor is parsed from
    // its JSON and given the stored display string as its display location.
    public Exhibitor getExhibitor(String exhibitorId) {
        Exhibitor ret = null;
        SQLiteDatabase db = getReadableDatabase();
        if (db != null && !TextUtils.isEmpty(exhibitorId)) {
            String sql = "SELECT " +
                    TextUtils.join(", ", new String[]{"json", "locations"}) +
                    " FROM exhibitor WHERE ID=?";
            Cursor cursor = db.rawQuery(sql, new String[]{exhibitorId});
            if (cursor != null && cursor.moveToNext()) {
                String json = cursor.getString(0);
                ret = GsonUtils.getInstance().fromJson(json, Exhibitor.class);
                // Column 1 is the location text that insertExhibitors built. Parsing the JSON
                // alone does not produce it.
                ret.setDisplayLocation(cursor.getString(1));
            }
            close(cursor);
        }
        return ret;
    }

    /*
     * SPECIALS
     */

    public boolean updateSpecials(LiveDataResponse response) {
        // Same delete-then-insert order as the other update methods. The returned value is the
        // insert result only.
        deleteSpecials(response.getDeleteList());
        return insertSpecials(response.getInsertList());
    }

    public boolean deleteSpecials(ElementList elements) {
        return deleteElements(elements, "id", "special");
    }

    // Empty ids are skipped. A row that already exists with the same id is replaced, so sending an
    // element again refreshes it.
    public boolean insertSpecials(ElementList elements) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                final List<String> fields = new ArrayList<String>() {{
                    add("id");
                    add("name");
                    add("icon");
                    add("link");
                    add("fairId");
                }};
                String sql = "INSERT OR REPLACE INTO special (" +
                        TextUtils.join(", ", fields) +
                        ") VALUES (" +
                        TextUtils.join(", ", Collections.nCopies(fields.size(), "?")) +
                        ");";
                GsonUtils gson = GsonUtils.getInstance();
                if (elements.size() > 0) {
                    SQLiteStatement stmt = null;
                    try {
                        stmt = db.compileStatement(sql);
                        for (JsonElement el : elements) {
                            String id = gson.getString(el, "id");
                            if (!TextUtils.isEmpty(id)) {
                                int col = 1;
                                bindString(stmt, col++, id);
                                bindString(stmt, col++, gson.getString(el, "name"));
                                bindString(stmt, col++, gson.getString(el, "icon"));
                                bindString(stmt, col++, gson.getString(el, "link"));
                                bindString(stmt, col++, gson.getString(el, "fairId"));
                                stmt.execute();
                            }
                        }
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    } finally {
                        close(stmt);
                    }
                }
                return true;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return false;
    }

    // Reads every special into a map keyed by id, in whatever order SQLite returns the rows, since
    // there is no ORDER BY.
    public LinkedHashMap<String, Special> selectAllSpecials() {
        final List<String> fields = new ArrayList<String>() {{
            add("id");
            add("name");
            add("icon");
            add("link");
            add("fairId");
        }};
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT " +
                TextUtils.join(", ", fields) +
                " FROM special";
        GsonUtils gson = GsonUtils.getInstance();
        LinkedHashMap<String, Special> ret = new LinkedHashMap<>();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                int col = 0;
                String id = cursor.getString(col++);
                String name = cursor.getString(col++);
                String icon = cursor.getString(col++);
                String link = cursor.getString(col++);
                String fairId = cursor.getString(col++);
                Special item = new Special(id, name, icon, link, fairId);
                ret.put(id, item);
            }
        }
        close(cursor);
        return ret;
    }

    /*
     * BEACONS
     */

    public boolean updateBeacons(LiveDataResponse response) {
        // Removes the listed beacon ids, then upserts the new ones.
        deleteBeacons(response.getDeleteList());
        return insertBeacons(response.getInsertList());
    }

    public boolean deleteBeacons(ElementList elements) {
        return deleteElements(elements, "id", "beacon");
    }

    // Keeps uuid, major and minor as columns, and the element's text in json for getBeacon and
    // selectBeacons.
    public boolean insertBeacons(ElementList elements) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                final List<String> fields = new ArrayList<String>() {{
                    add("id");
                    add("uuid");
                    add("major");
                    add("minor");
                    add("json");
                }};
                String sql = "INSERT OR REPLACE INTO beacon (" +
                        TextUtils.join(", ", fields) +
                        ") VALUES (" +
                        TextUtils.join(", ", Collections.nCopies(fields.size(), "?")) +
                        ");";
                GsonUtils gson = GsonUtils.getInstance();
                if (elements.size() > 0) {
                    SQLiteStatement stmt = null;
                    try {
                        stmt = db.compileStatement(sql);
                        for (JsonElement el : elements) {
                            String id = gson.getString(el, "id");
                            if (!TextUtils.isEmpty(id)) {
                                int col = 1;
                                bindString(stmt, col++, id);
                                bindString(stmt, col++, gson.getString(el, "uuid"));
                                // gson.getInt supplies the value, and bindInt turns any negative
                                // result into -1. For example, -5 is stored as -1, while 0 and 7
                                // are stored unchanged.
                                bindInt(stmt, col++, gson.getInt(el, "major"));
                                bindInt(stmt, col++, gson.getInt(el, "minor"));
                                bindString(stmt, col++, el.toString());
                                stmt.execute();
                            }
                        }
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    } finally {
                        close(stmt);
                    }
                }
                return true;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return false;
    }

    // Builds light BeaconModel objects from the four columns only, keyed by id, without touching
    // the json column.
    public LinkedHashMap<String, BeaconModel> selectAllBeacons() {
        final List<String> fields = new ArrayList<String>() {{
            add("id");
            add("uuid");
            add("major");
            add("minor");
        }};
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT " +
                TextUtils.join(", ", fields) +
                " FROM beacon";
        LinkedHashMap<String, BeaconModel> ret = new LinkedHashMap<>();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                int col = 0;
                String id = cursor.getString(col++);
                String uuid = cursor.getString(col++);
                int major = cursor.getInt(col++);
                int minor = cursor.getInt(col++);
                BeaconModel item = new BeaconModel(id,uuid,major,minor);
                ret.put(id, item);
            }
        }
        close(cursor);
        return ret;
    }

    // Unlike selectAllBeacons, each item here is parsed from the json column. The id, uuid, major
    // and minor columns are read only to move col forward to index 4.
    public List<BeaconModel> selectBeacons() {
        final List<String> fields = new ArrayList<String>() {{
            add("id");
            add("uuid");
            add("major");
            add("minor");
            add("json");
        }};
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT " +
                TextUtils.join(", ", fields) +
                " FROM beacon";
        GsonUtils gson = GsonUtils.getInstance();
        List<BeaconModel> ret = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                int col = 0;
                String id = cursor.getString(col++);
                String uuid = cursor.getString(col++);
                int major = cursor.getInt(col++);
                int minor = cursor.getInt(col++);
                BeaconModel item = gson.fromJson(cursor.getString(col++), BeaconModel.class);
                ret.add(item);
            }
        }
        close(cursor);
        return ret;
    }

    // Returns null for an empty id or when no row matches. Otherwise it returns the beacon parsed
    // from its stored JSON.
    public BeaconModel getBeacon(String beaconId) {
        BeaconModel ret = null;
        SQLiteDatabase db = getReadableDatabase();
        if (db != null && !TextUtils.isEmpty(beaconId)) {
            String sql = "SELECT json FROM beacon WHERE ID=?";
            Cursor cursor = db.rawQuery(sql, new String[]{beaconId});
            if (cursor != null && cursor.moveToNext()) {
                String json = cursor.getString(0);
                ret = GsonUtils.getInstance().fromJson(json, BeaconModel.class);
            }
            close(cursor);
        }
        return ret;
    }

    /*
     * PRODUCTS
     */

    public boolean updateProducts(LiveDataResponse response) {
        // Removes the listed product ids, then upserts the inserted ones.
        deleteProducts(response.getDeleteList());
        return insertProducts(response.getInsertList());
    }

    public boolean deleteProducts(ElementList elements) {
        return deleteElements(elements, "id", "product");
    }

    public boolean insertProducts(ElementList elements) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                final List<String> fields = new ArrayList<String>() {{
                    add("id");
                    add("name");
                    add("novelty");
                    add("sortkey");
                    add("json");
                }};
                String sql = "INSERT OR REPLACE INTO product (" +
                        TextUtils.join(", ", fields) +
                        ") VALUES (" +
                        TextUtils.join(", ", Collections.nCopies(fields.size(), "?")) +
                        ");";
                GsonUtils gson = GsonUtils.getInstance();
                if (elements.size() > 0) {
                    SQLiteStatement stmt = null;
                    try {
                        stmt = db.compileStatement(sql);
                        for (JsonElement el : elements) {
                            String id = gson.getString(el, "id");
                            if (!TextUtils.isEmpty(id)) {
                                int col = 1;
                                bindString(stmt, col++, id);
                                bindString(stmt, col++, gson.getString(el, "name"));
                                // A JSON true becomes 1 and anything else becomes 0, which is the
                                // value that selectNoveltyProductIds filters on.
                                stmt.bindLong(col++, gson.getBoolean(el, "novelty") ? 1 : 0);
                                bindString(stmt, col++, gson.getString(el, "sortkey"));
                                bindString(stmt, col++, el.toString());
                                stmt.execute();
                            }
                        }
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    } finally {
                        close(stmt);
                    }
                }
                return true;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return false;
    }

    // Loads only the requested products, keyed by each product's own id. A null or empty list
    // returns an empty map without running a query. Ids that match nothing are simply missing from
    // the result.
    public LinkedHashMap<String, Product> selectProducts(List<String> productIds) {
        SQLiteDatabase db = getReadableDatabase();
        LinkedHashMap<String, Product> ret = new LinkedHashMap<>();
        if (db != null && (productIds != null && productIds.size() > 0)) {
            // One "?" is added per id. For example, three ids give "ID in (?,?,?)". With no ORDER
            // BY, the map order follows the cursor, not productIds.
            String sql = String.format("SELECT json FROM product WHERE ID in (%s)",
                    TextUtils.join(",", Collections.nCopies(productIds.size(), "?")));
            Cursor cursor = db.rawQuery(sql, productIds.toArray(new String[0]));
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String json = cursor.getString(0);
                    Product product = GsonUtils.getInstance().fromJson(json, Product.class);
                    if (product != null) {
                        ret.put(product.getId(), product);
                    }
                }
            }
            close(cursor);
        }
        return ret;
    }

    // Collects the ids of rows whose novelty is 1. A HashSet drops duplicates and gives no order.
    public HashSet<String> selectNoveltyProductIds() {
        SQLiteDatabase db = getReadableDatabase();
        HashSet<String> ret = new HashSet<>();
        if (db != null) {
            String sql = "SELECT id FROM product WHERE novelty == 1";
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(0);
                    if (id != null) {
                        ret.add(id);
                    }
                }
            }
            close(cursor);
        }
        return ret;
    }

    /*
     * CATEGORIES
     */

    public boolean updateCategories(LiveDataResponse response) {
        // Removes the listed category ids, then upserts the inserted ones.
        deleteCategories(response.getDeleteList());
        return insertCategories(response.getInsertList());
    }

    public boolean deleteCategories(ElementList elements) {
        return deleteElements(elements, "id", "category");
    }

    // The map holds every category, roots and children alike, keyed by id in id order. Children
    // are also attached to their parents.
    public LinkedHashMap<String, Category> selectAllCategories() {
        final List<String> fields = new ArrayList<String>() {{
            add("id");
            add("name");
            add("parentId");
            add("exhibitors");
        }};
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT " +
                TextUtils.join(", ", fields) +
                " FROM category ORDER BY id";
        LinkedHashMap<String, Category> ret = new LinkedHashMap<>();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                int col = 0;
                String id = cursor.getString(col++);
                String name = cursor.getString(col++);
                String parentId = cursor.getString(col++);
                long exhibitors = cursor.getLong(col++);
                Category item = new Category(id, name, parentId, exhibitors);
                ret.put(id, item);
            }
        }
        close(cursor);

        // link each category to its parent
        for (Category category : ret.values()) {
            String parentId = category.getParentId();
            if (!TextUtils.isEmpty(parentId)) {
                // Parents are looked up only after the whole table has been loaded, so a parent
                // whose id sorts after its child is still found. A category whose parent id is
                // missing stays in the map, attached to nothing.
                if (ret.containsKey(parentId)) {
                    Category parent = ret.get(parentId);
                    parent.addChild(category);
                }
            }
        }
        return ret;
    }

    // Stores the category's flat fields. exhibitors is read with getLong and bound as an integer.
    public boolean insertCategories(ElementList elements) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                final List<String> fields = new ArrayList<String>() {{
                    add("id");
                    add("name");
                    add("parentId");
                    add("exhibitors");
                }};
                String sql = "INSERT OR REPLACE INTO category (" +
                        TextUtils.join(", ", fields) +
                        ") VALUES (" +
                        TextUtils.join(", ", Collections.nCopies(fields.size(), "?")) +
                        ");";
                GsonUtils gson = GsonUtils.getInstance();
                if (elements.size() > 0) {
                    SQLiteStatement stmt = null;
                    try {
                        stmt = db.compileStatement(sql);
                        for (JsonElement el : elements) {
                            String id = gson.getString(el, "id");
                            if (!TextUtils.isEmpty(id)) {
                                int col = 1;
                                bindString(stmt, col++, id);
                                bindString(stmt, col++, gson.getString(el, "name"));
                                bindString(stmt, col++, gson.getString(el, "parentId"));
                                stmt.bindLong(col++, gson.getLong(el, "exhibitors"));
                                stmt.execute();
                            }
                        }
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    } finally {
                        close(stmt);
                    }
                }
                return true;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /*
     * BOOTHS
     */

    public boolean updateBooths(LiveDataResponse response) {
        // Removes the listed booth ids, then upserts the inserted ones.
        deleteBooths(response.getDeleteList());
        return insertBooths(response.getInsertList());
    }

    public boolean deleteBooths(ElementList elements) {
        return deleteElements(elements, "id", "booth");
    }

    // Keeps hall as a column for filtering, and stores the full element text for Booth.fromJson.
    public boolean insertBooths(ElementList elements) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                final List<String> fields = new ArrayList<String>() {{
                    add("id");
                    add("hall");
                    add("json");
                }};
                String sql = "INSERT OR REPLACE INTO booth (" +
                        TextUtils.join(", ", fields) +
                        ") VALUES (" +
                        TextUtils.join(", ", Collections.nCopies(fields.size(), "?")) +
                        ");";
                GsonUtils gson = GsonUtils.getInstance();
                if (elements.size() > 0) {
                    SQLiteStatement stmt = null;
                    try {
                        stmt = db.compileStatement(sql);
                        for (JsonElement el : elements) {
                            String id = gson.getString(el, "id");
                            if (!TextUtils.isEmpty(id)) {
                                int col = 1;
                                bindString(stmt, col++, id);
                                bindString(stmt, col++, gson.getString(el, "hall"));
                                bindString(stmt, col++, el.toString());
                                stmt.execute();
                            }
                        }
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    } finally {
                        close(stmt);
                    }
                }
                return true;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return false;
    }

    // Parses every booth, or only those in hallId when hallId is non-empty. Booths that
    // Booth.fromJson returns as null are left out.
    public List<Booth> selectBooths(String hallId) {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT " +
                TextUtils.join(", ", new String[]{"json"}) +
                " FROM booth";
        String[] args = null;
        // A null or empty hallId leaves out the WHERE clause, so all booths are returned.
        if (!TextUtils.isEmpty(hallId)) {
            sql += " WHERE hall=?";
            args = new String[]{hallId};
        }
        List<Booth> ret = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, args);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String json = cursor.getString(0);
                JsonElement jsonElement = GsonUtils.getInstance().fromJson(json, JsonElement.class);
                Booth booth = Booth.fromJson(jsonElement);
                if (booth != null) {
                    ret.add(booth);
                }
            }
        }
        close(cursor);
        return ret;
    }

    // Looks up one booth whose row id equals the given argument and returns it parsed, or null if
    // no row matches.
    public Booth getBooth(String exhibitorId) {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT " +
                TextUtils.join(", ", new String[]{"json"}) +
                " FROM booth";
        sql += " WHERE id=?";
        Booth item = null;
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(exhibitorId)});
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToNext()) {
                String json = cursor.getString(0);
                JsonElement jsonElement = GsonUtils.getInstance().fromJson(json, JsonElement.class);
                item = Booth.fromJson(jsonElement);
            }
        }
        close(cursor);
        return item;
    }

    /*
     * OUTLETS
     */

    public boolean updateOutlets(LiveDataResponse response) {
        // Removes the listed outlet ids, then upserts the inserted ones.
        deleteOutlets(response.getDeleteList());
        return insertOutlets(response.getInsertList());
    }

    public boolean deleteOutlets(ElementList elements) {
        return deleteElements(elements, "id", "outlet");
    }

    public boolean insertOutlets(ElementList elements) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                final List<String> fields = new ArrayList<String>() {{
                    add("id");
                    add("hall");
                    add("json");
                }};
                String sql = "INSERT OR REPLACE INTO outlet (" +
                        TextUtils.join(", ", fields) +
                        ") VALUES (" +
                        TextUtils.join(", ", Collections.nCopies(fields.size(), "?")) +
                        ");";
                GsonUtils gson = GsonUtils.getInstance();
                if (elements.size() > 0) {
                    SQLiteStatement stmt = null;
                    try {
                        stmt = db.compileStatement(sql);
                        for (JsonElement el : elements) {
                            String id = gson.getString(el, "id");
                            if (!TextUtils.isEmpty(id)) {
                                int col = 1;
                                bindString(stmt, col++, id);
                                bindString(stmt, col++, gson.getString(el, "hall"));
                                // Serializes the element through GsonUtils, whereas insertBooths
                                // stores el.toString(). selectOutlets later parses this text with
                                // GsonUtils into Outlet.
                                bindString(stmt, col++, GsonUtils.getInstance().toJson(el));
                                stmt.execute();
                            }
                        }
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    } finally {
                        close(stmt);
                    }
                }
                return true;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return false;
    }

    // Same optional hall filter as selectBooths. Rows that parse to null are skipped.
    public List<Outlet> selectOutlets(String hallId) {
        List<Outlet> ret = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT " +
                TextUtils.join(", ", new String[]{"json"}) +
                " FROM outlet";
        String[] args = null;
        if (!TextUtils.isEmpty(hallId)) {
            sql += String.format(" WHERE %s=?", "hall");
            args = new String[]{hallId};
        }
        GsonUtils gson = GsonUtils.getInstance();
        Cursor cursor = db.rawQuery(sql, args);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                Outlet item = gson.fromJson(cursor.getString(0), Outlet.class);
                if (item != null) {
                    ret.add(item);
                }
            }
        }
        close(cursor);
        return ret;
    }

    /*
     * EVENTS
     */

    public boolean updateEvents(LiveDataResponse response) {
        // Removes the listed event ids, then upserts the inserted ones.
        deleteEvents(response.getDeleteList());
        return insertEvents(response.getInsertList());
    }

    public boolean deleteEvents(ElementList elements) {
        return deleteElements(elements, "id", "event");
    }

    public boolean insertEvents(ElementList elements) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                final List<String> fields = new ArrayList<String>() {{
                    add("id");
                    add("groupId");
                    add("program");
                    add("programPos");
                    add("title");
                    add("location");
                    add("stageTitle");
                    add("startDate");
                    add("endDate");
                    add("json");
                }};
                String sql = "INSERT OR REPLACE INTO event (" +
                        TextUtils.join(", ", fields) +
                        ") VALUES (" +
                        TextUtils.join(", ", Collections.nCopies(fields.size(), "?")) +
                        ");";
                GsonUtils gson = GsonUtils.getInstance();
                if (elements.size() > 0) {
                    SQLiteStatement stmt = null;
                    try {
                        stmt = db.compileStatement(sql);
                        for (JsonElement el : elements) {
                            String id = gson.getString(el, "id");
                            if (!TextUtils.isEmpty(id)) {
                                int col = 1;
                                bindString(stmt, col++, id);
                                // id is passed as the third argument when reading groupId. The
                                // stored groupId is therefore filled from id when the element
                                // lacks one, which lets selectEventsGroup(id) find an ungrouped
                                // event.
                                bindString(stmt, col++, gson.getString(el, "groupId", id));
                                bindString(stmt, col++, gson.getString(el, "program"));
                                // programPos is stored as an integer, so that selectEventPrograms
                                // and idx_event sort numerically rather than as text.
                                stmt.bindLong(col++, gson.getLong(el, "programPos"));
                                bindString(stmt, col++, gson.getString(el, "title"));
                                bindString(stmt, col++, gson.getString(el, "location"));
                                bindString(stmt, col++, gson.getString(el, "stageTitle"));
                                bindString(stmt, col++, gson.getString(el, "startDate"));
                                bindString(stmt, col++, gson.getString(el, "endDate"));
                                bindString(stmt, col++, GsonUtils.getInstance().toJson(el));
                                stmt.execute();
                            }
                        }
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    } finally {
                        close(stmt);
                    }
                }
                return true;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return false;
    }

    // Returns events keyed by id. For a non-empty program, only that program's events are
    // returned, sorted by startDate as text. For an empty program, all events are returned with no
    // ordering.
    public LinkedHashMap<String, Event> selectEvents(String program) {
        SQLiteDatabase db = getReadableDatabase();
        Log.d(TAG, String.format("selectEvents(%s) start: %d", program, System.currentTimeMillis()));
        String sql = "SELECT " +
                TextUtils.join(", ", new String[]{"id", "json"}) +
                " FROM event";
        String[] args = null;
        // The ORDER BY is only added together with the WHERE clause, so the unfiltered branch
        // keeps whatever order SQLite returns.
        if (!TextUtils.isEmpty(program)) {
            sql += String.format(" WHERE %s=? ORDER BY %s",
                    "program", "startDate");
            args = new String[]{program};
        }
        LinkedHashMap<String, Event> ret = new LinkedHashMap<>();
        Cursor cursor = db.rawQuery(sql, args);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                int col = 0;
                String id = cursor.getString(col++);
                Event item = Event.fromJson(cursor.getString(col++));
                if (item != null) {
                    ret.put(id, item);
                }
            }
        }
        close(cursor);
        Log.d(TAG, String.format("selectEvents(%s) end: %d", program, System.currentTimeMillis()));
        return ret;
    }

    // Lists every event that shares groupId, sorted by startDate text, and skips rows that
    // Event.fromJson returns as null.
    public List<IEvent> selectEventsGroup(String groupId) {
        SQLiteDatabase db = getReadableDatabase();
        Log.d(TAG, String.format("selectEventsGroup(%s) start: %d", groupId, System.currentTimeMillis()));
        String sql = "SELECT " +
                TextUtils.join(", ", new String[]{"json"}) +
                " FROM event" +
                String.format(" WHERE %s=? ORDER BY %s",
                        "groupId", "startDate");
        List<IEvent> ret = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(groupId)});
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                Event item = Event.fromJson(cursor.getString(0));
                if (item != null) {
                    ret.add(item);
                }
            }
        }
        close(cursor);
        Log.d(TAG, String.format("selectEventsGroup(%s) end: %d", groupId, System.currentTimeMillis()));
        return ret;
    }

    // DISTINCT applies to the (program, programPos) pair. A program stored with two different
    // positions therefore appears twice, once per position, ordered by programPos.
    public List<EventProgram> selectEventPrograms() {
        SQLiteDatabase db = getReadableDatabase();
        List<String> fields = new ArrayList<String>() {{
            add("program");
            add("programPos");
        }};
        String sql = "SELECT DISTINCT " +
                TextUtils.join(", ", fields) +
                " FROM event ORDER BY programPos";
        List<EventProgram> ret = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                int col = 0;
                String program = cursor.getString(col++);
                long programPos = cursor.getLong(col++);
                ret.add(new EventProgram(program, programPos));
            }
        }
        close(cursor);
        return ret;
    }

    // Returns null for an empty id or when no row matches. This lookup parses with GsonUtils
    // directly, whereas the list queries use Event.fromJson.
    public Event getEvent(String eventId) {
        Event ret = null;
        SQLiteDatabase db = getReadableDatabase();
        if (db != null && !TextUtils.isEmpty(eventId)) {
            String sql = "SELECT json FROM event WHERE ID=?";
            Cursor cursor = db.rawQuery(sql, new String[]{eventId});
            if (cursor != null && cursor.moveToNext()) {
                String json = cursor.getString(0);
                ret = GsonUtils.getInstance().fromJson(json, Event.class);
            }
            close(cursor);
        }
        return ret;
    }

    /*
     * News
     */

    public boolean updateNews(LiveDataResponse response) {
        // Removes the listed news ids, then upserts the inserted ones.
        deleteNews(response.getDeleteList());
        return insertNews(response.getInsertList());
    }

    public boolean deleteNews(ElementList elements) {
        return deleteElements(elements, "id", "news");
    }

    // Stores only the id and the serialized element. selectNews parses the JSON back into News.
    public boolean insertNews(ElementList elements) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                final List<String> fields = new ArrayList<String>() {{
                    add("id");
                    add("json");
                }};
                String sql = "INSERT OR REPLACE INTO news (" +
                        TextUtils.join(", ", fields) +
                        ") VALUES (" +
                        TextUtils.join(", ", Collections.nCopies(fields.size(), "?")) +
                        ");";
                GsonUtils gson = GsonUtils.getInstance();
                if (elements.size() > 0) {
                    SQLiteStatement stmt = null;
                    try {
                        stmt = db.compileStatement(sql);
                        for (JsonElement el : elements) {
                            String id = gson.getString(el, "id");
                            if (!TextUtils.isEmpty(id)) {
                                int col = 1;
                                bindString(stmt, col++, id);
                                bindString(stmt, col++, GsonUtils.getInstance().toJson(el));
                                stmt.execute();
                            }
                        }
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    } finally {
                        close(stmt);
                    }
                }
                return true;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /*
     * SESSIONS
     */

    public boolean updateSessions(LiveDataResponse response) {
        // Removes the listed session ids, then upserts the inserted ones.
        deleteSessions(response.getDeleteList());
        return insertSessions(response.getInsertList());
    }

    public boolean deleteSessions(ElementList elements) {
        return deleteElements(elements, "id", "session");
    }

    // Stores only the id and JSON. The session hierarchy is not kept in columns but rebuilt in
    // selectSessions.
    public boolean insertSessions(ElementList elements) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                final List<String> fields = new ArrayList<String>() {{
                    add("id");
                    add("json");
                }};
                String sql = "INSERT OR REPLACE INTO session (" +
                        TextUtils.join(", ", fields) +
                        ") VALUES (" +
                        TextUtils.join(", ", Collections.nCopies(fields.size(), "?")) +
                        ");";
                GsonUtils gson = GsonUtils.getInstance();
                if (elements.size() > 0) {
                    SQLiteStatement stmt = null;
                    try {
                        stmt = db.compileStatement(sql);
                        for (JsonElement el : elements) {
                            String id = gson.getString(el, "id");
                            if (!TextUtils.isEmpty(id)) {
                                int col = 1;
                                bindString(stmt, col++, id);
                                bindString(stmt, col++, GsonUtils.getInstance().toJson(el));
                                stmt.execute();
                            }
                        }
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    } finally {
                        close(stmt);
                    }
                }
                return true;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return false;
    }

    // Returns every session keyed by id. Each child is linked both ways with its parent: it is
    // added to the parent's sub-sessions and given a reference back to the parent.
    public LinkedHashMap<String, Session> selectSessions() {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT " +
                TextUtils.join(", ", new String[]{"id", "json"}) +
                " FROM session";
        List<Session> childSessions = new ArrayList<>();
        LinkedHashMap<String, Session> ret = new LinkedHashMap<>();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                int col = 0;
                String id = cursor.getString(col++);
                Session item = Session.fromJson(cursor.getString(col++));
                if (item != null) {
                    ret.put(id, item);
                    if (!TextUtils.isEmpty(item.getParentId())) {
                        childSessions.add(item);
                    }
                }
            }
        }
        close(cursor);
        // Linking waits until every row is in ret, so a parent that comes later in the cursor is
        // still found. A child whose parent is absent stays in the map with no parent set.
        for (Session session : childSessions) {
            Session parent = ret.get(session.getParentId());
            if (parent != null) {
                parent.getSubSessions().add(session);
                session.setParentSession(parent);
            }
        }
        return ret;
    }

    /*
     * SESSION CONTACTS
     */

    public boolean updateSessionContacts(LiveDataResponse response) {
        // Removes the listed contact ids, then upserts the inserted ones.
        deleteSessionContacts(response.getDeleteList());
        return insertSessionContacts(response.getInsertList());
    }

    public boolean deleteSessionContacts(ElementList elements) {
        return deleteElements(elements, "id", "sessionContact");
    }

    // Same id plus JSON layout as sessions. Country data is not stored here but filled in on read.
    public boolean insertSessionContacts(ElementList elements) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                final List<String> fields = new ArrayList<String>() {{
                    add("id");
                    add("json");
                }};
                String sql = "INSERT OR REPLACE INTO sessionContact (" +
                        TextUtils.join(", ", fields) +
                        ") VALUES (" +
                        TextUtils.join(", ", Collections.nCopies(fields.size(), "?")) +
                        ");";
                GsonUtils gson = GsonUtils.getInstance();
                if (elements.size() > 0) {
                    SQLiteStatement stmt = null;
                    try {
                        stmt = db.compileStatement(sql);
                        for (JsonElement el : elements) {
                            String id = gson.getString(el, "id");
                            if (!TextUtils.isEmpty(id)) {
                                int col = 1;
                                bindString(stmt, col++, id);
                                bindString(stmt, col++, GsonUtils.getInstance().toJson(el));
                                stmt.execute();
                            }
                        }
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    } finally {
                        close(stmt);
                    }
                }
                return true;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return false;
    }

    // Parses every contact and calls updateCountry with the caller's context before adding it. The
    // context is passed as an argument rather than taken from mContext.
    public LinkedHashMap<String, SessionContact> selectSessionContacts(Context context) {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT " +
                TextUtils.join(", ", new String[]{"id", "json"}) +
                " FROM sessionContact";
        LinkedHashMap<String, SessionContact> ret = new LinkedHashMap<>();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                int col = 0;
                String id = cursor.getString(col++);
                SessionContact item = SessionContact.fromJson(cursor.getString(col++));
                if (item != null) {
                    item.updateCountry(context);
                    ret.put(id, item);
                }
            }
        }
        close(cursor);
        return ret;
    }

    /*
     * SELECT NEWS METHOD
     */

    public LinkedHashMap<String, News> selectNews() {
        // Parses every news row into a map keyed by the stored id, in cursor order. An empty table
        // gives an empty map.
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT " +
                TextUtils.join(", ", new String[]{"id", "json"}) +
                " FROM news";
        LinkedHashMap<String, News> ret = new LinkedHashMap<>();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                int col = 0;
                String id = cursor.getString(col++);
                String json = cursor.getString(col++);
                News item = GsonUtils.getInstance().fromJson(json, News.class);
                ret.put(id, item);
            }
        }
        close(cursor);
        return ret;
    }

    /*
     * DOWNLOAD METHODS
     */

    public boolean deleteMyDownloads(ElementList elements) {
        // Removes my_download rows by the ids found in the elements, using the same chunked delete
        // as the live-data tables.
        return deleteElements(elements, "id", "my_download");
    }

    // Deletes one saved download by id. An empty id runs no statement but still returns true. The
    // method returns false only when opening the database throws.
    public boolean deleteDownload(String downloadId) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                String sql = "DELETE FROM my_download WHERE id= ?";
                SQLiteStatement stmt = null;
                try {
                    stmt = db.compileStatement(sql);
                    if (!TextUtils.isEmpty(downloadId)) {
                        int col = 1;
                        bindString(stmt, col++, downloadId);
                        stmt.execute();
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                } finally {
                    close(stmt);
                }
                return true;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return false;
    }

    // Reports whether a my_download row with this id exists. It returns false only when the query
    // finds no row.
    public boolean isDownload(String downloadId) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        if (sqLiteDatabase != null) {
            String sql = "SELECT * FROM my_download WHERE id = ?";
            Cursor cursor = sqLiteDatabase.rawQuery(sql, new String[]{downloadId});
            if (cursor.getCount() <= 0) {
                cursor.close();
                return false;
            }
            close(cursor);
        }
        return true;
    }

    // Saves one download, taking all five column values from the MyDownload getters. A row with
    // the same id is replaced. An empty id writes nothing and still returns true.
    public boolean insertDownload(MyDownload myDownload) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                final List<String> fields = new ArrayList<String>() {{
                    add("id");
                    add("exhibitor_id");
                    add("type");
                    add("download_type");
                    add("json");
                }};
                String sql = "INSERT OR REPLACE INTO my_download (" +
                        TextUtils.join(", ", fields) +
                        ") VALUES (" +
                        TextUtils.join(", ", Collections.nCopies(fields.size(), "?")) +
                        ");";
                GsonUtils gson = GsonUtils.getInstance();
                SQLiteStatement stmt = null;
                try {
                    stmt = db.compileStatement(sql);
                    String id = myDownload.getId();
                    String exhibitorId = myDownload.getExhibitorId();
                    String type = myDownload.getType();
                    String dwnType = myDownload.getDownloadType();
                    String json = myDownload.getJson();
                    if (!TextUtils.isEmpty(id)) {
                        int col = 1;
                        bindString(stmt, col++, id);
                        bindString(stmt, col++, exhibitorId);
                        bindString(stmt, col++, type);
                        bindString(stmt, col++, dwnType);
                        bindString(stmt, col++, json);
                        stmt.execute();
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                } finally {
                    close(stmt);
                }
                return true;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return false;
    }

    // Loads all saved downloads, in cursor order, into new MyDownload objects.
    public ArrayList<MyDownload> selectMyDownloads() {
        SQLiteDatabase db = getReadableDatabase();
        final List<String> fields = new ArrayList<String>() {{
            add("id");
            add("exhibitor_id");
            add("type");
            add("download_type");
            add("json");
        }};
        String sql = "SELECT " +
                TextUtils.join(", ", fields) +
                " FROM my_download";
        GsonUtils gson = GsonUtils.getInstance();
        ArrayList<MyDownload> ret = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                int col = 0;
                String id = cursor.getString(col++);
                String exhibitorId = cursor.getString(col++);
                // The type and download_type columns feed the third and fourth constructor
                // arguments, whatever the local variable names suggest.
                String hall = cursor.getString(col++);
                String stand = cursor.getString(col++);
                String json = cursor.getString(col++);
                MyDownload item = new MyDownload(id, exhibitorId, hall, stand, json);
                ret.add(item);
            }
        }
        close(cursor);
        return ret;
    }

    /*
     * HELPER METHODS
     */

    private boolean deleteElements(ElementList elements, String key, String tableName) {
        // A null list returns false. A list with no usable ids returns true without touching the
        // table, because execute returns early on an empty list.
        if (elements == null) {
            return false;
        }
        List<String> ids = new ArrayList<>();
        GsonUtils gson = GsonUtils.getInstance();
        for (JsonElement el : elements) {
            String id = gson.getString(el, key);
            if (!TextUtils.isEmpty(id)) {
                ids.add(id);
            }
        }
        try {
            // The %s is later filled with one "?" per id in the chunk by execute. The ids
            // themselves are always bound as arguments.
            String sql = "DELETE FROM " + tableName + " WHERE ID in (%s)";
            execute(sql, ids);
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    // Binds SQL NULL for a null value instead of passing null to bindString.
    private void bindString(SQLiteStatement stmt, int pos, String value) {
        if (value == null) {
            stmt.bindNull(pos);
        } else {
            stmt.bindString(pos, value);
        }
    }

    // Any negative value is stored as -1, and other values are stored as they are.
    private void bindInt(SQLiteStatement stmt, int pos, int value) {
        if (value < 0) {
            stmt.bindLong(pos, -1);
        } else {
            stmt.bindLong(pos, value);
        }
    }

    // Accepts null, so the finally blocks can call it even when compileStatement threw before stmt
    // was assigned.
    private void close(SQLiteStatement stmt) {
        if (stmt == null) {
            return;
        }
        stmt.releaseReference();
        stmt.close();
    }

    // Accepts null, so read paths can call it whatever rawQuery returned.
    private void close(Cursor cursor) {
        if (cursor == null) {
            return;
        }
        cursor.close();
    }

    // Runs the statement once per chunk of at most 500 ids, which keeps the number of bound
    // parameters per statement below SQLite's limit. For example, 1,203 ids give chunks of 500,
    // 500 and 203.
    private void execute(String sql, List<String> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        for (int start = 0; start < list.size(); start += 500) {
            // subList is a view of list and is used only inside this iteration. The last chunk
            // ends at list.size().
            List<String> chunk = list.subList(start, Math.min(start + 500, list.size()));
            String q = String.format(sql, TextUtils.join(",", Collections.nCopies(chunk.size(), "?")));
            // Chunks run one after another on the same connection. If a later chunk throws,
            // earlier deletes remain unless an open transaction is rolled back.
            db.execSQL(q, chunk.toArray());
        }
    }

    // Starts a transaction on the shared writable connection. The update methods that follow run
    // inside it until commitTransaction or rollbackTransaction ends it.
    public synchronized void beginTransaction() {
        getWritableDatabase().beginTransaction();
    }

    // Does nothing when no transaction is open. Otherwise it marks the transaction successful
    // before ending it, and that order is what makes the writes persist.
    public synchronized void commitTransaction() {
        final SQLiteDatabase db = getWritableDatabase();
        if (db.inTransaction()) {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    // Ending the transaction without marking it successful discards its writes. The connection is
    // then closed, so the next get*Database call opens it again.
    public synchronized void rollbackTransaction() {
        final SQLiteDatabase db = getWritableDatabase();
        if (db.inTransaction()) {
            db.endTransaction();
        }
        db.close();
    }

}
