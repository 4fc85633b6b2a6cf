/*
 * Creates and versions the SQLite database "faagent" through SQLiteOpenHelper, with one migration
 * path for every case. onCreate, onUpgrade and onDowngrade all call migrate. migrate applies, in
 * ascending order, each numbered step above the starting version and at or below the target, so
 * later steps rely on tables and columns made by earlier ones. The version-11 step drops and
 * rebuilds every table with create. Later steps add the gdpr table and extra columns, rewrite
 * stored push messages, set geofencing flags, delete rows of vanished campaigns and convert log
 * details. LogMigrator converts old log detail JSON and estimates the sizes stored for log rows.
 */
package app.campaign.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import app.analytics.util.Logger;
import app.network.DeviceUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper {

    public static final Logger LOG = new Logger(DatabaseHelper.class);

    /**
     * Schema version that onCreate migrates up to from 0, so it must equal the 20 given to super;
     * adding a step means raising both.
     */
    public final int version;
    /**
     * Used by createWithNewColumns for the package lookup and handed to LogMigrator for locale and
     * network codes.
     */
    public final Context context;

    public DatabaseHelper(Context context) {
        // Database file name and schema version; the null factory gives the default cursor type.
        super(context, "faagent", null, 20);
        this.version = 20;
        this.context = context;
    }

    /**
     * Runs every migration step lying between the actual and the future version.
     */
    public final void migrate(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step runs only when its number lies above oldVersion and at or below newVersion;
        // for example 12 to 20 skips this rebuild but runs the steps for 13 through 20. drop must
        // come first because create uses plain CREATE TABLE, which fails on an existing table, so
        // this step erases all stored data.
        if (oldVersion < 11 && newVersion >= 11) {
            drop(db);
            create(db);
        }

        if (oldVersion < 13 && newVersion >= 13) {
            // Made here rather than in create, so databases already at 11 or 12, which skip the
            // rebuild, also get the table.
            this.createTableGdpr(db);
        }

        if (oldVersion < 14 && newVersion >= 14) {
            // Needs the sessions and logs tables that create builds, which is why it follows the
            // version-11 step.
            createWithNewColumns(db);
        }

        // Rekeys each stored message from inbox_id to the campaign id in its JSON; a message with
        // no campaign id keeps its inbox_id. Because id is the primary key, UPDATE OR REPLACE
        // deletes any other row already holding that id. Rows whose data is not valid JSON are
        // logged and kept.
        if (oldVersion < 15 && newVersion >= 15) {
            Cursor cursor = db.rawQuery("SELECT * FROM fa_push_message", null);

            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        try {
                            // migrate data
                            String oldData = cursor.getString(cursor.getColumnIndex("data"));
                            JSONObject dataJson = new JSONObject(oldData);
                            String inbox_id = dataJson.optString("inbox_id");
                            String campaignId = dataJson.optString("inbox_campaignId", inbox_id);

                            String sql = "UPDATE OR REPLACE fa_push_message SET id = ? WHERE id = ?;";
                            db.execSQL(sql, new Object[]{campaignId, inbox_id});
                        } catch (JSONException e) {
                            LOG.error(new StringBuilder().append("Upgrading Database error : ").append("cannot read archived message raw data").toString(), e);
                        }
                    }
                } finally {
                    cursor.close();
                }

            }
        }

        // Flags silent pushes: a message whose inbox_params object has the fa_silence key,
        // whatever its value, gets is_silent_push set to true in its data JSON; messages without
        // inbox_params are left as they are. A row that fails to parse or update is logged and the
        // loop moves on.
        if (oldVersion < 16 && newVersion >= 16) {
            Cursor cursor = db.rawQuery("SELECT * FROM fa_push_message", null);

            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        try {
                            String prevRawData = cursor.getString(cursor.getColumnIndex("data"));

                            JSONObject messageJson = new JSONObject(prevRawData);

                            final JSONObject inboxData = messageJson.optJSONObject("inbox_params");

                            if (inboxData != null && inboxData.has("fa_silence")) {
                                messageJson.put("is_silent_push", true);

                                // Rows are addressed by id, which after the version-15 step is the
                                // campaign id whenever the data held one.
                                String messageId = cursor.getString(cursor.getColumnIndex("id"));

                                String rawData = messageJson.toString();

                                ContentValues values = new ContentValues();
                                values.put("data", rawData);
                                db.update("fa_push_message", values, "id=?", new String[]{messageId});
                            }
                        } catch (JSONException | SQLiteException e) {
                            LOG.error(new StringBuilder().append("Upgrading Database error : ").append("cannot update archived message").toString(), e);

                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        // Existing events rows get NULL in both new columns.
        if (oldVersion < 17 && newVersion >= 17 ) {
            db.execSQL("ALTER TABLE events ADD COLUMN detail_key TEXT;");
            db.execSQL("ALTER TABLE events ADD COLUMN detail_values TEXT;");
        }

        if (oldVersion < 18 && newVersion >= 18 ) {
            db.execSQL("ALTER TABLE geofencing_areas ADD COLUMN monitored INTEGER;");
            // Each IsInArea event's detail_string is taken as an area id; a NULL value becomes the
            // text "null" through String.valueOf.
            Cursor cursor = db.rawQuery("SELECT * FROM events WHERE name='IsInArea'", null);
            ArrayList<String> areaIds = new ArrayList<>();
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        areaIds.add(String.valueOf(cursor.getString(cursor.getColumnIndex("detail_string"))));
                    }
                } finally {
                    cursor.close();
                }
            }
            // With no IsInArea events, every area gets 1.
            if (!areaIds.isEmpty()) {
                // Example: detail strings a1 and a2 give "(?, ?)" bound in both statements, so
                // areas a1 and a2 get monitored=0 and all other areas get 1; an area whose area_id
                // is NULL matches neither statement and keeps NULL.
                String inList = placeholders(areaIds.size());
                Object[] areaArgs = areaIds.toArray();
                db.execSQL("UPDATE geofencing_areas SET monitored=0 WHERE area_id IN " + inList, areaArgs);
                db.execSQL("UPDATE geofencing_areas SET monitored=1 WHERE area_id NOT IN " + inList, areaArgs);
            } else {
                db.execSQL("UPDATE geofencing_areas SET monitored=1");
            }
        }

        if (oldVersion < 19 && newVersion >= 19 ) {
            // Any exception from these two statements is ignored and the step carries on; if the
            // ALTER throws, for instance because triggered already exists, the DROP does not run.
            try {
                db.execSQL("ALTER TABLE event_conf ADD COLUMN triggered INTEGER NOT NULL DEFAULT 0");
                db.execSQL("DROP TABLE IF EXISTS data_wallet");
            } catch (Exception e) {
            }
            // Collects every campaign identifier as the keep list for the deletes below; a NULL
            // identifier becomes the text "null".
            Cursor cursor = db.rawQuery("SELECT * FROM campaigns", null);
            ArrayList<String> campaignIds = new ArrayList<>();
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        campaignIds.add(String.valueOf(cursor.getString(cursor.getColumnIndex("identifier"))));
                    }
                } finally {
                    cursor.close();
                }
            }
            // remove every row that belongs to a campaign which no longer exists
            String inList = placeholders(campaignIds.size());
            Object[] campaignArgs = campaignIds.toArray();
            db.execSQL("DELETE FROM triggers_confs WHERE campaign_identifier NOT IN " + inList, campaignArgs);
            db.execSQL("DELETE FROM unless_event WHERE campaign_identifier NOT IN " + inList, campaignArgs);
            db.execSQL("DELETE FROM triggers WHERE campaign_identifier NOT IN " + inList, campaignArgs);
            db.execSQL("DELETE FROM event_conf WHERE campaign_identifier NOT IN " + inList, campaignArgs);
            db.execSQL("DELETE FROM events WHERE campaign_identifier NOT IN " + inList, campaignArgs);
            db.execSQL("DELETE FROM geofencing_areas WHERE campaign_identifier NOT IN " + inList, campaignArgs);
        }

        if (oldVersion < 20 && newVersion >= 20 ) {
            // NOT NULL with DEFAULT 1 gives every existing session is_opt_in = 1.
            db.execSQL("ALTER TABLE sessions ADD COLUMN is_opt_in INTEGER NOT NULL DEFAULT 1");
        }
    }

    @Override
    public synchronized void close() {
        super.close();
    }

    /**
     * Builds a parenthesised list of count bound parameters for IN clauses: 3 gives "(?, ?, ?)"
     * and 0 gives "()". The caller binds an argument array of the same length.
     */
    private static String placeholders(int count) {
        StringBuilder builder = new StringBuilder("(");
        for (int i = 0; i < count; i++) {
            builder.append(i == 0 ? "?" : ", ?");
        }
        return builder.append(")").toString();
    }

    /**
     * create all table
     */
    private void create(SQLiteDatabase db) {
        // Runs only right after drop. Columns added by later steps are absent here: sessions
        // metadata and is_opt_in, logs byte_size, the events detail columns, geofencing monitored
        // and event_conf triggered. Adding any of them here would make its ALTER TABLE step fail,
        // including on a fresh install, since onCreate runs those steps too.
        db.execSQL("CREATE TABLE sessions(" +
                "_id INTEGER PRIMARY KEY , " +
                "session_local_id INTEGER , " +
                "session_id TEXT , " +
                "start_date INTEGER NOT NULL , " +
                "id_date INTEGER , " +
                "closed INTEGER" +
                ");");

        db.execSQL("CREATE TABLE logs(" +
                "_id INTEGER PRIMARY KEY , " +
                "session_local_id INTEGER NOT NULL , " +
                "log_type INTEGER NOT NULL , " +
                "log_details TEXT , " +
                "log_name TEXT NOT NULL , " +
                "log_user_id TEXT , " +
                "log_date INTEGER NOT NULL , " +
                "log_sent INTEGER NOT NULL" +
                ");");

        // _id INTEGER PRIMARY KEY aliases the rowid, so an insert without _id gets the next id; a
        // second row with an existing identifier fails to insert.
        db.execSQL("CREATE TABLE campaigns(" +
                "_id INTEGER PRIMARY KEY , " +
                "identifier TEXT UNIQUE ON CONFLICT FAIL , " +
                "has_trigger INTEGER , " +
                "name TEXT , " +
                "start_date INTEGER , " +
                "end_date INTEGER , " +
                "type TEXT , " +
                "content TEXT , " +
                "viewed INTEGER NOT NULL , " +
                "triggered INTEGER NOT NULL , " +
                "canceled INTEGER NOT NULL , " +
                "in_app_delay INTEGER NOT NULL" +
                ");");

        // At most one configuration row per campaign, since campaign_identifier is unique.
        db.execSQL("CREATE TABLE triggers_confs(" +
                "_id INTEGER PRIMARY KEY , " +
                "campaign_identifier TEXT UNIQUE ON CONFLICT FAIL , " +
                "every_time INTEGER , " +
                "boolean_logic TEXT" +
                ");");

        // At most one row per trigger_conf_identifier; a duplicate insert fails.
        db.execSQL("CREATE TABLE unless_event(" +
                "_id INTEGER PRIMARY KEY , " +
                "trigger_conf_identifier INTEGER UNIQUE ON CONFLICT FAIL , " +
                "campaign_identifier TEXT , " +
                "boolean_logic TEXT" +
                ");");

        db.execSQL("CREATE TABLE triggers(" +
                "_id INTEGER PRIMARY KEY , " +
                "trigger_conf_identifier TEXT , " +
                "campaign_identifier TEXT , " +
                "boolean_logic TEXT , " +
                "app_launch_count INTEGER" +
                ");");

        db.execSQL("CREATE TABLE event_conf(" +
                "_id INTEGER PRIMARY KEY , " +
                "trigger_identifier TEXT , " +
                "campaign_identifier TEXT , " +
                "identifier TEXT , " +
                "threshold INTEGER , " +
                "count INTEGER , " +
                "operator TEXT" +
                ");");

        db.execSQL("CREATE TABLE events(" +
                "_id INTEGER PRIMARY KEY , " +
                "event_conf_identifier TEXT , " +
                "campaign_identifier TEXT , " +
                "name TEXT , " +
                "is_unless_event INTEGER , " +
                "type INTEGER , " +
                "detail_string TEXT , " +
                "unless_event_triggered INTEGER" +
                ");");
        db.execSQL("CREATE TABLE geofencing_areas(" +
                "_id INTEGER PRIMARY KEY , " +
                "trigger_conf_identifier TEXT , " +
                "campaign_identifier TEXT , " +
                "area_id TEXT , " +
                "latitude REAL , " +
                "longitude REAL , " +
                "radius INTEGER" +
                ");");

        // No _id column: rows are keyed by customer, key, value and action type, so inserting
        // those same four values again conflicts even when type or time differ.
        db.execSQL("CREATE TABLE user_attribute(" +
                "customer_id TEXT , " +
                "customer_id_type TEXT , " +
                "attribute_key TEXT , " +
                "attribute_value TEXT , " +
                "attribute_type TEXT , " +
                "attribute_added_time INTEGER , " +
                "action_type TEXT , " +

                " PRIMARY KEY ( customer_id , " +
                "attribute_key , " +
                "attribute_value , " +
                "action_type" +
                ") "+
                ");");

        // id is the primary key, which is why the version-15 step's UPDATE OR REPLACE removes a
        // row that already held the new id.
        db.execSQL("CREATE TABLE fa_push_message(" +
                "id TEXT , " +
                "type TEXT , " +
                "data TEXT , " +
                "state INTEGER , " +
                "added_time TEXT , " +
                " PRIMARY KEY ( id) "+
                ");");

    }

    /**
     * remove all
     */
    private void drop(SQLiteDatabase db) {
        // Drops every table create makes plus gdpr and data_wallet; IF EXISTS lets it run on a
        // database missing some of them, including the empty one onCreate starts from.
        db.execSQL("DROP TABLE IF EXISTS sessions");
        db.execSQL("DROP TABLE IF EXISTS logs");
        db.execSQL("DROP TABLE IF EXISTS campaigns");
        db.execSQL("DROP TABLE IF EXISTS triggers_confs");

        db.execSQL("DROP TABLE IF EXISTS unless_event");
        db.execSQL("DROP TABLE IF EXISTS triggers");
        db.execSQL("DROP TABLE IF EXISTS event_conf");
        db.execSQL("DROP TABLE IF EXISTS events");

        db.execSQL("DROP TABLE IF EXISTS geofencing_areas");
        db.execSQL("DROP TABLE IF EXISTS user_attribute");
        db.execSQL("DROP TABLE IF EXISTS fa_push_message");
        db.execSQL("DROP TABLE IF EXISTS data_wallet");

        db.execSQL("DROP TABLE IF EXISTS gdpr");
    }

    /**
     * Adds the session metadata columns and the log byte size column,
     * and migrates the existing log details.
     */
    private void createWithNewColumns(SQLiteDatabase db) {
        LogMigrator logMigrator = new LogMigrator(this.context);
        // Stays null when the package lookup fails, and then appVersion and buildNumber are
        // written as NULL.
        PackageInfo packageInfo = null;
        try {
            PackageManager manager = context.getPackageManager();
            packageInfo = manager.getPackageInfo(
                    context.getPackageName(), 0
            );
        } catch (PackageManager.NameNotFoundException e) {
            LOG.debug("cannot load version name " + e.toString());
        }
        db.execSQL("ALTER TABLE sessions ADD COLUMN appVersion TEXT;");
        db.execSQL("ALTER TABLE sessions ADD COLUMN sessionTimeOut INTEGER;");
        db.execSQL("ALTER TABLE sessions ADD COLUMN buildNumber INTEGER;");
        db.execSQL("ALTER TABLE sessions ADD COLUMN osVersion TEXT;");

        db.execSQL("ALTER TABLE sessions ADD COLUMN languageCode TEXT;");
        db.execSQL("ALTER TABLE sessions ADD COLUMN countryCode TEXT;");
        db.execSQL("ALTER TABLE sessions ADD COLUMN timeZoneOffset INTEGER;");
        db.execSQL("ALTER TABLE sessions ADD COLUMN timeZoneName TEXT;");
        db.execSQL("ALTER TABLE sessions ADD COLUMN sdkVersion TEXT;");
        db.execSQL("ALTER TABLE sessions ADD COLUMN mobileCountryCode INTEGER;");
        db.execSQL("ALTER TABLE sessions ADD COLUMN mobileNetworkCode INTEGER;");

        // No WHERE clause, so every existing session gets the current device's values rather than
        // those from when it was recorded. timeZoneOffset is the zone's offset at this moment,
        // daylight saving included, in seconds: UTC+2 gives 7200000 / 1000 = 7200. sessionTimeOut
        // is set to 120 and countryCode is left NULL.
        db.execSQL("UPDATE sessions SET "+
            "appVersion =?, "+
            "sessionTimeOut=?, "+
            "buildNumber=?, "+
            "osVersion=?, "+
            "languageCode=?, "+
            "countryCode=?, "+
            "timeZoneOffset=?, "+
            "timeZoneName=?, "+
            "sdkVersion=?, "+
            "mobileCountryCode=?, "+
            "mobileNetworkCode=?",
        new Object[]{
           packageInfo != null ? packageInfo.versionName : null,
           120,
           packageInfo != null ? packageInfo.versionCode : null,
           Build.VERSION.RELEASE,
           logMigrator.context.getResources().getConfiguration().getLocales().get(0).toString(),
           null,
           (TimeZone.getDefault().getOffset(new Date().getTime()) / 1000),
           TimeZone.getDefault().getID(),
           "7.3.0",
           logMigrator.context.getResources().getConfiguration().mcc,
           logMigrator.context.getResources().getConfiguration().mnc
        });

        // Details are converted before byte_size exists, so the sizes computed below measure the
        // new format.
        Cursor cursor = db.query("logs", new String[]{"_id", "log_details"}, null, null, null, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    int log_id = cursor.getInt(cursor.getColumnIndex("_id"));
                    final String oldData = cursor.getString(cursor.getColumnIndex("log_details"));
                    JSONObject migrationData = null;
                    try {
                        migrationData = new JSONObject(oldData);
                    } catch (Exception e) {
                        LOG.debug(e.toString());
                    }
                    // A value that failed to parse leaves migrationData null, and convertDetails
                    // then returns an empty object, so the row is stored as "{}".
                    migrationData = logMigrator.convertDetails(migrationData);
                    final ContentValues values = new ContentValues(1);
                    values.put("log_details", migrationData.toString());
                    db.update("logs", values, "_id=?", new String[]{String.valueOf(log_id)});
                }
            } finally {
                cursor.close();
            }
        }

        // The column must exist before the per-row UPDATE below; until then existing rows hold
        // NULL.
        db.execSQL("ALTER TABLE logs ADD COLUMN byte_size INTEGER;");
        cursor =  db.rawQuery("SELECT * FROM logs", null );
        if (cursor != null) {
            try {
                while( cursor.moveToNext() ) {
                    int log_id = cursor.getInt(cursor.getColumnIndex("_id"));
                    // byte_size sums the decimal length of log_type, the formatted date's length
                    // (0 if formatDate returns null), the name's length, estimateSize of the
                    // details (0 if they fail to parse) and the user id's length (0 when NULL).
                    // Example: type 3, name "open", details {"":"hi"}, no user id and a date of D
                    // characters give 1 + D + 4 + 2 + 0.
                    long sizeByteType = String.valueOf(cursor.getLong(cursor.getColumnIndex("log_type"))).length();
                    String formattedDate = DeviceUtils.formatDate(new Date(cursor.getLong(cursor.getColumnIndex("log_date"))));
                    long sizeByteDate = formattedDate != null ? formattedDate.length() : 0;
                    // log_name is NOT NULL in the table, so its length is read without a null
                    // check.
                    long sizeByteName = cursor.getString(cursor.getColumnIndex("log_name")).length();
                    long sizeByteDetails = 0;
                    try {
                        sizeByteDetails = logMigrator.estimateSize(new JSONObject(cursor.getString(cursor.getColumnIndex("log_details"))));
                    } catch ( JSONException e ) {
                        LOG.debug(e.getLocalizedMessage());
                    }
                    String userId = cursor.getString(cursor.getColumnIndex("log_user_id"));
                    long sizeUserId = userId != null ? userId.length() : 0;
                    db.execSQL("UPDATE logs SET byte_size = "+(sizeByteType + sizeByteDate + sizeByteName + sizeByteDetails + sizeUserId)+" WHERE _id = "+log_id+";");
                }
            } finally {
                cursor.close();
            }
        }

    }

    /**
     * Creates the gdpr table.
     */
    private void createTableGdpr(SQLiteDatabase db) {
        // token is the primary key, so there is one row per token; IF NOT EXISTS keeps an existing
        // table and its rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS gdpr ( token TEXT PRIMARY KEY NOT NULL , type TEXT NOT NULL , date TEXT NOT NULL , identifier TEXT);");
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // A new database runs every step from 0: drop finds nothing, create builds the tables, and
        // the data steps run over empty tables.
        migrate(db,0, this.version);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Starts from 0 whatever oldVersion is, replacing the base class's default of throwing on
        // downgrade. A target of 11 or more drops and rebuilds every table, losing all data, then
        // reapplies the steps up to newVersion; below 11 no step runs and the tables stay as they
        // are.
        migrate(db,0, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Example: 16 to 20 runs only the steps for 17, 18, 19 and 20.
        migrate(db,oldVersion, newVersion);
    }

    /**
     *migrate old log JSON structure to new JSON structure
     *example
     *    {
     *      "TYPE":"STRING",
     *      "DETAILS":"The string detail added before"
     *    }
     *
     *    migrate to :
     *
     *    {
     *      "":"The string detail added before"
     *    }
     */
    public static class LogMigrator {
        /**
         * Read by createWithNewColumns for the locale and the network codes.
         */
        public final Context context;
        public LogMigrator(Context context) {
            this.context = context;
        }

        /**
         * Returns a new empty object for null input, a missing or empty TYPE, an unknown TYPE, or
         * a STRING type without DETAILS. TYPE is trimmed before comparison, so " STRING " counts
         * as STRING. For JSON the DETAILS object itself is returned.
         */
        public JSONObject convertDetails(JSONObject details) {
            JSONObject migrationData = new JSONObject();
            if (details != null) {
                String type = details.optString("TYPE");
                if (!"".equals(type)) {
                    Object details_data = details.opt("DETAILS");
                    if ("STRING".equals(type.trim())) {
                        if (details_data != null) {
                            try {
                                // The detail goes under the empty key, as in the example above; a
                                // non-string DETAILS value is kept as it is.
                                migrationData = new JSONObject().put("", details_data);
                            } catch (JSONException e) {
                                LOG.debug(e.getLocalizedMessage());
                            }
                        }
                    } else if ("JSON".equals(type.trim())) {
                        if (details_data != null) {
                            migrationData = (JSONObject) details_data;
                        }
                    }
                }
            }
            return migrationData;
        }

        /**
         * Recursively sums key lengths and leaf sizes. Objects add each key's character length
         * plus its value's size, and arrays add their elements. Any other value counts the bytes
         * of its String.valueOf text in the platform default charset. Example: {"a":[1,"xy"]}
         * gives 1 + (1 + 2) = 4; null gives 0 and JSONObject.NULL counts as 4.
         */
        public final long estimateSize( Object object ) {
            int size = 0;
            if (object != null) {
                if (object instanceof JSONObject) {
                    JSONObject objectJSON = (JSONObject) object;
                    Iterator<String> keys = objectJSON.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        try {
                            size += key.length() + estimateSize(objectJSON.get(key));
                        } catch (JSONException e) {
                            size += 0;
                        }
                    }
                } else if (object instanceof JSONArray) {
                    JSONArray objectArray = (JSONArray) object;
                    int len = objectArray.length();
                    for (int i = 0; i < len; i++) {
                        try {
                            size += estimateSize(objectArray.get(i));
                        } catch (JSONException e) {
                            size += 0;
                        }
                    }
                } else {
                    return String.valueOf(object).getBytes().length;
                }
            }
            return size;
        }
    }

}
