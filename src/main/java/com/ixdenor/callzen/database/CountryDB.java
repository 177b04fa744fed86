/*
 * Keeps a local SQLite table of countries, each with a local and English name, an abbreviation, a
 * numeric code and a URL, and refreshes it from the server. getInstance builds the one shared
 * helper and opens the static writer that Clear and ADD use, so it must run before either of them.
 * Sync first asks the server for a version, and Update then downloads the full list, clears the
 * table and re-adds every row. getServerAddress and getCountryList read the stored rows by local
 * name.
 */
package com.ixdenor.callzen.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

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

public class CountryDB extends SQLiteOpenHelper {
    private static CountryDB instance;
    /**
     * Opened once in getInstance and shared by Clear and ADD; it stays null until getInstance has
     * run.
     */
    private static SQLiteDatabase writer;
    private static final String LOGTAG = "CountryDB";
    private static final String DATABASE_NAME = "CountryList";
    private static final String COUNTRY_INFO = "country_info";
    //Country table fields
    private static final String KEY_ID = "id";
    private static final String KEY_LOCAL_NAME = "local_name";
    private static final String KEY_EN_NAME = "en_name";
    private static final String KEY_ABBR_NAME = "abbr_name";
    private static final String KEY_CODE = "code_name";
    private static final String KEY_URL = "url";
    /**
     * No column is unique or a primary key, so INSERT OR REPLACE in ADD never finds a row to
     * replace and always inserts. Update clears the table first so repeated syncs do not pile up
     * copies.
     */
    private static final String CREATE_TABLE = "CREATE TABLE " + COUNTRY_INFO + "(" + KEY_ID + " INTEGER," + KEY_LOCAL_NAME + " TEXT,"+ KEY_EN_NAME + " TEXT,"+ KEY_ABBR_NAME + " TEXT,"+ KEY_CODE + " TEXT," + KEY_URL + " TEXT)";
    private static int DATABASE_VERSION = 1;
    private Context context;
    private SharedPreferences sharedPrefs;
    public static CountryDB getInstance(Context context){
        if (instance == null){
            // Only the application context is kept, not the context the first caller passed.
            instance = new CountryDB(context.getApplicationContext());
            writer = instance.getWritableDatabase();
        }
        return instance;
    }
    private CountryDB(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        this.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
         db.execSQL(CREATE_TABLE);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and its rows. The table stays empty until the next
        // successful Update refills it.
        db.execSQL("DROP TABLE IF EXISTS " + COUNTRY_INFO);
        onCreate(db);
    }
    public void Clear(){
        writer.execSQL("delete from " + COUNTRY_INFO);
    }
    /**
     * The reply is compared with the version in default shared preferences, which reads as "-1"
     * when nothing is stored. Example: stored "3" and server "4" calls Update("4"); stored "4" and
     * server "4" calls back "false"; no connection calls back "true" without downloading anything.
     */
    public void Sync(final OnRequestComplete callback){
        new ServerHandler(context).Request("Country_Info_Version", null, ServerHandler.WORLD_URL, new OnRequestComplete() {
            @Override
            public void execute(String params) {
                if (params != null){
                    String currentVersion = sharedPrefs.getString("Country_Info_Version", "-1");
                    if (!currentVersion.equals(params)){
                        Update(params, callback);
                    } else {
                        callback.execute("false");
                    }
                } else {
                    // A null reply or a request error still forces a full download. Passing null
                    // makes Update remove the stored version, so the next Sync compares against
                    // "-1" again.
                    Update(null, callback);
                }
            }
        }, new OnRequestError() {
            @Override
            public void execute(Exception ex) {
                Update(null, callback);
            }
        }, new OnNoInternetConnection() {
            @Override
            public void execute(NoInternetException ex) {
                callback.execute("true");
            }
        });
    }
    /**
     * Reports "true" only after every row is stored and version is saved (a null version is
     * forgotten). A null reply, a request error, going offline or bad JSON never reach the callback.
     */
    private void Update(final String version, final OnRequestComplete callback){
        new ServerHandler(context).Request("Country_Info_Data", null, ServerHandler.WORLD_URL, new OnRequestComplete() {
            @Override
            public void execute(String params) {
                if (params != null){
                    // The table is emptied before parsing. Bad JSON or a missing field therefore
                    // leaves it empty, or holding only the rows added before the failure.
                    Clear();
                    try {
                        JSONArray array = new JSONArray(params);
                        for (int i = 0 ; i < array.length() ; i++){
                            JSONObject obj = array.getJSONObject(i);
                            String id = obj.getString("id");
                            String local_name = obj.getString("local_name");
                            String en_name = obj.getString("en_name");
                            // Server field names differ from the column names: country_abbr goes
                            // to abbr_name and country_number goes to code_name.
                            String abbr_name = obj.getString("country_abbr");
                            String code_name = obj.getString("country_number");
                            String url = obj.getString("url");
                            ADD(id , local_name, en_name, abbr_name, code_name, url);
                        }
                        // When parsing fails, this line is not reached and the previous version
                        // stays stored. A later Sync that gets that same version then replies
                        // "false" without downloading again.
                        sharedPrefs.edit().putString("Country_Info_Version", version).commit();
                        callback.execute("true");
                    } catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }
        }, new OnRequestError() {
            @Override
            public void execute(Exception ex) {
                ExceptionHandler.Log(ex, "error on sync on countrydb");
            }
        }, new OnNoInternetConnection() {
            @Override
            public void execute(NoInternetException ex) {
            }
        });
    }
    public void ADD(String id , String local_name, String en_name, String abbr_name, String code, String url){
        writer.execSQL("INSERT OR REPLACE INTO " + COUNTRY_INFO + "(" + KEY_ID + "," + KEY_LOCAL_NAME + "," + KEY_EN_NAME + "," + KEY_ABBR_NAME + "," + KEY_CODE + "," + KEY_URL + ") VALUES (?,?,?,?,?,?)",
                new Object[]{id, local_name, en_name, abbr_name, code, url});
    }
    /**
     * Returns the url of the first row whose local_name equals countryName exactly, or null when
     * no row matches. A null countryName becomes the text "null" through String.valueOf and is
     * searched for as that text.
     */
    public String getServerAddress(String countryName){
        String selectQuery = "SELECT * FROM " + COUNTRY_INFO + " WHERE " + KEY_LOCAL_NAME + " = ?";
        SQLiteDatabase db = instance.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(countryName)});
        if(c.moveToFirst()){
            String result = c.getString(c.getColumnIndex(KEY_URL));
            c.close();
            return result;
        }
        c.close();
        return null;
    }
    /**
     * Returns local_name of every row in the order SQLite yields them, with no sorting and no
     * removal of duplicates. An empty table gives an empty list.
     */
    public List<String> getCountryList(){
        List<String> result = new ArrayList<String>();
        String query = "SELECT * FROM "+ COUNTRY_INFO;
        SQLiteDatabase db = instance.getReadableDatabase();
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()){
            do {
                String country = c.getString(c.getColumnIndex(KEY_LOCAL_NAME));
                result.add(country);
            } while(c.moveToNext());
        }
        c.close();
        return  result;
    }
}
