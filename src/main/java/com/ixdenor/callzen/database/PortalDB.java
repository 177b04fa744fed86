/*
 * Stores portal entries in a local SQLite table and replaces them all with the server's list on
 * demand. getInstance builds one shared helper and opens the static writer used by ADD and Clear.
 * UPDATEALL fetches a JSON array, clears the table and passes each object through Add, which maps
 * its short server field names onto columns and calls ADD. ALL, byPhoneNumber and byID read rows
 * back and wrap each one in a Row built from the cursor. When the stored database is older than
 * DATABASE_VERSION, onUpgrade recreates the table empty and sets needUpgrade.
 */
package com.ixdenor.callzen.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixdenor.callzen.application.CallZen;
import com.ixdenor.callzen.customClass.Row;
import com.ixdenor.callzen.customException.NoInternetException;
import com.ixdenor.callzen.interfaces.OnNoInternetConnection;
import com.ixdenor.callzen.interfaces.OnRequestComplete;
import com.ixdenor.callzen.interfaces.OnRequestError;
import com.ixdenor.callzen.util.ExceptionHandler;
import com.ixdenor.callzen.util.ServerHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalDB extends SQLiteOpenHelper {
    private static PortalDB instance;
    /**
     * This writer is static and opened only in getInstance, so ADD and Clear need getInstance to
     * have run first.
     */
    private static SQLiteDatabase writer;
    private static final String TAG = "DatabaseHelper";
    private static final String TABLE_NAME = "List"; //Table name
    private static final String DATABASE_NAME = "InterceptList"; //Database name
    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    public static final String KEY_SNAME = "sub_name";
    public static final String KEY_PHONENUMBER = "number";
    public static final String KEY_XMLID = "xml_id";
    public static final String KEY_GROUP_IMG = "group_image_id";
    public static final String KEY_GROUP = "group_name";
    public static final String KEY_IMAGE = "image";
    public static final String KEY_SHOWONPORTAL = "show_on_portal";
    public static final String KEY_TAG = "tag";
    public static final String KEY_RATING = "rating";
    public static final String KEY_RATING_COUNT = "rating_count";
    public static final String KEY_NEWICON = "newicon";
    public static final String KEY_PRELOAD = "preload";
    public static final String KEY_LITE = "lite";
    /**
     * Column affinities matter here. id, xml_id, group_image_id, image, show_on_portal and
     * rating_count are INT and rating is FLOAT, so strings that ADD binds and that look like
     * numbers are stored as numbers.
     */
    private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(" + KEY_ID + " INT,"
            + KEY_NAME + " TEXT," + KEY_SNAME + " TEXT," + KEY_PHONENUMBER + " TEXT," + KEY_XMLID + " INT," + KEY_GROUP_IMG + " INT," +KEY_GROUP+" TEXT,"+ KEY_IMAGE + " INT," + KEY_SHOWONPORTAL + " INT," + KEY_TAG + " TEXT,"
            + KEY_RATING + " FLOAT," + KEY_RATING_COUNT + " INT," + KEY_NEWICON + " TEXT)";
    private static Context context;
    private static int DATABASE_VERSION = 6; //Database Version
    /**
     * onUpgrade sets this inside getWritableDatabase, which getInstance calls. It is therefore
     * already true after the first getInstance on a device whose database was older, and nothing
     * in this class resets it.
     */
    public boolean needUpgrade = false;
    public static PortalDB getInstance(){
        Log.i(TAG, "getInstance is called");
        if(instance == null){
            instance = new PortalDB();
            // Opening the writable database here is what triggers onCreate or onUpgrade on first
            // use.
            writer = instance.getWritableDatabase();
            Log.i(TAG, "instance created");
            Log.i(TAG, instance.toString());
        }
        return instance;
    }
    private PortalDB(){
        super(CallZen.getAppContext(), DATABASE_NAME , null , DATABASE_VERSION);
        this.context = CallZen.getAppContext();
        Log.i(TAG, "-Construct-");
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "-Create-");
        db.execSQL(CREATE_TABLE);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "-Upgrade-");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
        // Marks that the old rows were dropped; the new table stays empty until UPDATEALL fills
        // it.
        needUpgrade = true;
    }
    /**
     * The table declares no unique column, so OR REPLACE finds no conflict and each call adds a
     * row. image is stored in the image column.
     */
    public void ADD(String id, String name, String sname, String phonenumber, String xmlid, String gimg, String group, String image, String sop, String tag, String rating, String rcount, String newicon){
        writer.execSQL("INSERT OR REPLACE INTO " + TABLE_NAME + "(" + KEY_ID + "," + KEY_NAME + "," + KEY_SNAME + "," + KEY_PHONENUMBER +"," + KEY_XMLID + "," + KEY_GROUP_IMG + "," + KEY_GROUP +"," + KEY_IMAGE + "," + KEY_SHOWONPORTAL + "," + KEY_TAG + "," + KEY_RATING + "," + KEY_RATING_COUNT + "," + KEY_NEWICON + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{id, name, sname, phonenumber, xmlid, gimg, group, image, sop, tag, rating, rcount, newicon});
    }
    /**
     * Every field except newicon is required. getString throws JSONException when one is missing,
     * so nothing is written for that object and the exception reaches UPDATEALL. newicon falls
     * back to an empty string.
     */
    public void Add(JSONObject obj) throws JSONException{
        String id = obj.getString("nid");
        String name = obj.getString("nname");
        String sname = obj.getString("nenname");
        String phone = obj.getString("npn");
        String xmlid = obj.getString("ntid");
        String gimg = obj.getString("gimg");
        String group = obj.getString("gname");
        String image = obj.getString("nimg");
        String sop = obj.getString("npor");
        String tag = obj.getString("tag");
        String rating = obj.getString("rating");
        String rating_count = obj.getString("rating_count");
        String newicon = obj.optString("newicon","") ;
        ADD(id, name, sname, phone, xmlid, gimg, group, image, sop, tag, rating, rating_count , newicon);
    }
    /**
     * Returns only rows whose show_on_portal equals 1, in SQLite's scan order. It gives an empty
     * list when no row qualifies.
     */
    public List<Row> ALL(){
        Log.i(TAG,"All is called");
        List<Row> result = new ArrayList<Row>();
        String selectQuery = "SELECT * FROM " + TABLE_NAME + " WHERE "+KEY_SHOWONPORTAL+" = 1 ";
        SQLiteDatabase db = instance.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                Row row = new Row(cursor);
                result.add(row);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }
    /**
     * Matches number as exact text. With several matches, the first row the cursor yields is
     * returned; with none, null. A null phone is searched for as the text "null" because of
     * String.valueOf.
     */
    public Row byPhoneNumber(String phone){
        String selectQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " + KEY_PHONENUMBER + " = ?";
        SQLiteDatabase db = instance.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(phone)});
        if (cursor.moveToFirst()) {
            Log.i("byPhoneNumber", "found");
            Row result = new Row(cursor);
            cursor.close();
            return result;
        } else {
            cursor.close();
            return null;
        }
    }
    /**
     * id has INT affinity, so the bound string is compared as a number: "5" matches a stored 5.
     * Returns the first match, or null when there is none.
     */
    public Row byID(String id){
        String selectQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " + KEY_ID + " = ?";
        SQLiteDatabase db = instance.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(id)});
        if (cursor.moveToFirst()) {
            Row result = new Row(cursor);
            cursor.close();
            return result;
        } else {
            cursor.close();
            return null;
        }
    }
    public void Clear(){
        Log.i(TAG , "Clear is called.");
        writer.execSQL("delete from " + TABLE_NAME);
    }
    public void UPDATEALL(final OnRequestComplete callback){
        Log.i(TAG , "Update all is called.");
        new ServerHandler(context).Request("v12_getPortalDB", null, new OnRequestComplete() {
            @Override
            public void execute(String params) {
                // A null reply neither clears the table nor calls back.
                if (params != null){
                    // Clear runs before parsing. A JSONException therefore leaves the table empty,
                    // or holding only the objects added before it, and the callback gets "false".
                    Clear();
                    try {
                        JSONArray array = new JSONArray(params);
                        for (int i = 0 ; i < array.length() ; i++) {
                            JSONObject obj = array.getJSONObject(i);
                            Add(obj);
                        }
                        // callback is optional; every path that reports to it checks for null
                        // first.
                        if (callback!=null)
                            callback.execute("true");
                    } catch (JSONException ex){
                        ex.printStackTrace();
                        if (callback!=null)
                            callback.execute("false");
                    }
                }
            }
        }, new OnRequestError() {
            @Override
            public void execute(Exception ex) {
                if (callback!=null)
                    callback.execute("false");
                ExceptionHandler.Log(ex , "error on update on db");
            }
        }, new OnNoInternetConnection() {
            @Override
            public void execute(NoInternetException ex) {

            }
        });
        // refreshPortal is set true on every call, whatever the request's outcome, including no
        // connection or an error.
        SharedPreferences shp=PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = shp.edit();
        editor.putBoolean("refreshPortal",true);
        editor.commit();
    }
}
