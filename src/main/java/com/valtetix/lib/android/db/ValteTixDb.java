/*
 * Wraps the app's local SQLite store of four tables: a queue of outgoing messages, the current
 * survey, name/value app parameters and feedback types. A caller must call open() before any
 * query, because every method works through the db field that open() sets, and must call close()
 * afterwards. The transfer queue is read oldest first by id, so messages leave in insert order.
 * saveSurvey clears the survey table before each insert. Most methods catch exceptions, log them
 * and return null, false or nothing instead of throwing.
 */
package com.valtetix.lib.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valtetix.lib.android.data.Survey;
import com.valtetix.lib.android.data.TransferMessage;
import com.valtetix.lib.android.util.Logger;

public class ValteTixDb {

    private static final String CLASS_NAME = ValteTixDb.class.getName();

    private static final String DATABASE_NAME = "valtetix";
    /**
     * Raising this number makes onUpgrade drop and rebuild every table, so queued messages, the
     * survey and params are all lost.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * autoincrement keeps ids rising and never reused, so ordering by id gives insert order.
     */
    private static final String CREATE_TRANSFER_QUEUE = "create table transfer_queue (id integer primary key autoincrement, " +
                "type integer, " +
                "message text not null);";

    private static final String CREATE_SURVEY_TABLE = "create table survey_form (survey_key text primary key, " +
            "survey text not null, " +
            "trigger_count integer, " +
            "status integer);";

    /**
     * name is the primary key, which lets setAppParam use replace as an insert-or-overwrite.
     */
    private static final String CREATE_APP_PARAMS = "create table app_params (name text primary key, value text not null);";

    private static final String CREATE_FEEDBACK_TYPES = "create table feedback_types (feedback_type primary key not null);";


    private SQLiteDatabase db;
    private final Context ctx;
    private DatabaseHelper dbHelper;

    /**
     * SQLiteOpenHelper runs onCreate the first time the database file is opened, and onUpgrade
     * when DATABASE_VERSION is above the stored version.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            Logger.d(CLASS_NAME, "DatabaseHelper constructor()");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.d(CLASS_NAME, "DatabaseHelper onCreate()");
            db.execSQL(CREATE_TRANSFER_QUEUE);
            db.execSQL(CREATE_SURVEY_TABLE);
            db.execSQL(CREATE_APP_PARAMS);
            db.execSQL(CREATE_FEEDBACK_TYPES);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.w(CLASS_NAME, "onUpgrade(" + oldVersion + ", " + newVersion + ")");
            db.execSQL("drop table if exists transfer_queue");
            db.execSQL("drop table if exists survey_form");
            db.execSQL("drop table if exists app_params");
            db.execSQL("drop table if exists feedback_types");
            // Recreates the empty tables after the drops, so an upgrade discards all stored data
            // instead of migrating it.
            onCreate(db);
        }
    }

    public ValteTixDb(Context _ctx) {
        // Keeps the application context instead of the passed one, so holding this object does not
        // keep an activity alive.
        this.ctx = _ctx.getApplicationContext();
        Logger.d(CLASS_NAME, "ValteTixDb constructor()");
    }

    public ValteTixDb open() throws SQLException {
        Logger.d(CLASS_NAME, "open()");
        // A new helper is made on each open. getWritableDatabase creates or upgrades the file on
        // first use and may throw if the file cannot be opened.
        dbHelper = new DatabaseHelper(ctx);
        db = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        Logger.d(CLASS_NAME, "close()");
        // Closes through the helper, which also closes the db handle. Calling this before open()
        // throws because dbHelper is still null.
        dbHelper.close();
    }

    public long saveTransferMessage(int type, String message) {
        Logger.d(CLASS_NAME, "saveTransferMessage(" + type + "," + message + ")");
        ContentValues initialValues = new ContentValues();
        initialValues.put("type", type);
        initialValues.put("message", message);
        // Returns the new row id, or -1 if SQLiteDatabase.insert fails.
        return db.insert("transfer_queue", null, initialValues);
    }

    public boolean deleteTransferMessage(long rowId) {
        Logger.d(CLASS_NAME, "deleteMessage(" + rowId + ")");
        // True only when a row with that id existed and was removed.
        return db.delete("transfer_queue", "id=" + rowId, null) > 0;
    }

    public TransferMessage getTransferMessage(long rowId) {
        Logger.d(CLASS_NAME, "getTransferMessage(" + rowId + ")");
        Cursor c = null;
        TransferMessage msg = null;
        try {
            c = db.query(true, "transfer_queue", new String[]{"id", "type",
                            "message"}, "id=" + rowId, null,
                    null, null, null, "1");

            // msg stays null when no row has this id or the query fails. A limit of 1 is enough
            // because id is unique.
            if (c.moveToFirst()) {
                msg = new TransferMessage(c.getInt(c.getColumnIndexOrThrow("id")), c.getInt(c.getColumnIndexOrThrow("type")), c.getString(c
                        .getColumnIndexOrThrow("message")));
            }
            c.close();
        } catch (Exception e) {
            Logger.e(CLASS_NAME, "Error getting message", e);
        }
        return msg;
    }

    public boolean hasMoreTransferMessages() {
        Logger.d(CLASS_NAME, "hasMore()");
        boolean hasMore = false;
        try {
            // count(id) always yields one row, so hasMore is false either for an empty queue or
            // after an error.
            Cursor c = db.rawQuery("select count(id) as ct from transfer_queue", null);

            if(c.moveToFirst()) {
                if (c.getInt(0) > 0)
                        hasMore = true;
            }
            c.close();
        } catch (Exception e) {
            Logger.e(CLASS_NAME, "Error getting message count", e);
        }
        return hasMore;
    }

    public TransferMessage getNextTransferMessage() {
        Logger.d(CLASS_NAME, "getNextMessage()");
        Cursor c = null;
        TransferMessage msg = null;
        try {
            // Ordering by id ascending with limit 1 picks the oldest queued message. Columns are
            // read by position, matching the projection order.
            c = db.query(true, "transfer_queue", new String[]{"id", "type",
                            "message"}, null, null,
                    null, null, "id asc", "1");

            if (c.moveToFirst())
                msg = new TransferMessage(c.getInt(0), c.getInt(1), c.getString(2));
            c.close();

        } catch (Exception e) {
            Logger.e(CLASS_NAME, "Error getting message", e);
        }
        return msg;
    }

    public void saveSurvey(String surveyKey, String survey, int triggerCount, int status) {
        Logger.d(CLASS_NAME, "saveSurvey("+surveyKey+","+survey+")");
        // Clears the table first so that getCurrentSurvey, which reads any one row, sees only this
        // survey.
        deleteAllSurveys();
        ContentValues initialValues = new ContentValues();
        initialValues.put("survey_key", surveyKey);
        initialValues.put("survey", survey);
        initialValues.put("trigger_count", triggerCount);
        initialValues.put("status", status);
        try {
            db.insert("survey_form", null, initialValues);
        } catch (Exception e) {
            Logger.e(CLASS_NAME, "Error saving survey", e);
        }
    }

    public void deleteAllSurveys() {
        Logger.d(CLASS_NAME, "deleteAllSurveys()");
        try {
            db.delete("survey_form", null, null);
        } catch (Exception e) {
            Logger.e(CLASS_NAME, "Error deleting surveys", e);
        }
    }

    public void updateSurveyStatus(String surveyKey, int status) {
        Logger.d(CLASS_NAME, "updateSurveyStatus(" + surveyKey + "," + status + ")");
        ContentValues values = new ContentValues();
        values.put("status", status);
        try {
            // Only the row whose key matches changes. An empty key, as sent when no survey is
            // stored, updates no row.
            db.update("survey_form", values, "survey_key=?", new String[]{surveyKey});
        } catch (Exception e) {
            Logger.e(CLASS_NAME, "Error updating survey", e);
        }
    }

    public Survey getCurrentSurvey() {
        Logger.d(CLASS_NAME, "getSurvey()");
        Cursor c = null;
        Survey survey = null;
        try {
            // No ordering is given, so the row returned depends on saveSurvey clearing the table
            // before each insert.
            c = db.query(true, "survey_form", new String[]{"survey_key", "survey", "trigger_count", "status"}, null, null, null, null, null, "1");
            if(c.moveToFirst()) {
              survey = new Survey(c.getString(0), c.getString(1), c.getInt(2), c.getInt(3));
            }
            c.close();
        } catch (Exception e) {
            Logger.e(CLASS_NAME, "Error getting survey", e);
        }
        return survey;
    }

    public void setAppParam(String name, String value) {
        // the value is left out of the log since params may hold service keys
        Logger.d(CLASS_NAME, "setAppParam(" + name + ")");
        try {
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("value", value);
            // replace inserts a new row or overwrites the row with the same name, so setting an
            // existing param changes its value.
            db.replace("app_params", null, values);
        } catch (Exception e) {
            Logger.e(CLASS_NAME, "Error setting app param", e);
        }
    }

    public String getAppParam(String name) {
        Logger.d(CLASS_NAME, "getAppParam(" + name + ")");

        Cursor c = null;
        String value = null;
        try {
            c = db.query(true, "app_params", new String[]{"value"}, "name=?",
                    new String[]{name}, null, null, null, "1");

            // value stays null when the param was never set or the lookup failed. getNewSurvey
            // treats a null enable_survey as enabled.
            if (c.moveToFirst()) {
                value = c.getString(0);
            }
            c.close();

        } catch (Exception e) {
            Logger.e(CLASS_NAME, "Error getting app param", e);
        }
        return value;
    }

    public void deleteAppParam(String name) {
        Logger.d(CLASS_NAME, "deleteAppParam(" + name + ")");
        try {
            db.delete("app_params", "name=?", new String[]{name});
        } catch (Exception e) {
            Logger.e(CLASS_NAME, "Error deleting app param", e);
        }
    }
}
