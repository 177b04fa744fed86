/*
 * Keeps key-to-text pairs in a local SQLite table and refreshes them from the server's "LangPack"
 * reply. getInstance builds one shared helper and opens the static writer used by Clear and ADD.
 * Sync clears the table and re-adds every object of the returned JSON array. getStringList turns
 * the rows into the key-to-text map that StringCache holds.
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

import com.ixdenor.callzen.customException.NoInternetException;
import com.ixdenor.callzen.interfaces.OnNoInternetConnection;
import com.ixdenor.callzen.interfaces.OnRequestComplete;
import com.ixdenor.callzen.interfaces.OnRequestError;
import com.ixdenor.callzen.util.ExceptionHandler;
import com.ixdenor.callzen.util.ServerHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StringDB extends SQLiteOpenHelper {
    private static StringDB instance;
    /**
     * Null until getInstance runs; Clear and ADD depend on it.
     */
    private static SQLiteDatabase writer;
    private static final String LOGTAG = "StringDB";
    private static final String DATABASE_NAME = "StringDB";
    private static final String TABLE_NAME = "StringTBL";
    private static final String KEY_ID = "id";
    private static final String KEY_KEY = "key";
    private static final String KEY_DATA = "data";
    /**
     * No column is unique, so ADD always inserts a new row. The Clear in Sync keeps repeated syncs
     * from piling up copies.
     */
    private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(" + KEY_ID + " INTEGER," + KEY_KEY + " TEXT,"+ KEY_DATA + " TEXT)";
    private static int DATABASE_VERSION = 1;
    private Context context;
    private SharedPreferences sharedPrefs;

    public static StringDB getInstance(Context context){
        Log.i(LOGTAG,"getInstance");
        if (instance == null){
            // Only the application context is kept, not the caller's.
            instance = new StringDB(context.getApplicationContext());
            writer = instance.getWritableDatabase();
        }
        return instance;
    }
    private StringDB(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        this.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(LOGTAG,"Create");
        db.execSQL(CREATE_TABLE);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change drops all strings; they come back only through a successful Sync.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
    public void Clear(){
        writer.execSQL("delete from " + TABLE_NAME);
    }
    /**
     * Calls back "1" after all rows are stored, and "0" after a parse error. By the time of a
     * parse error the table has already been cleared and may be empty or partial. A null reply, a
     * request error or no connection never reach the callback; request errors are only logged.
     */
    public void Sync(final OnRequestComplete callback){
        new ServerHandler(context).Request("LangPack", null, new OnRequestComplete() {
            @Override
            public void execute(String result) {
                if (result != null){
                    Clear();
                    try {
                        JSONArray arr = new JSONArray(result);
                        for (int i = 0 ; i < arr.length() ; i++){
                            JSONObject obj = arr.getJSONObject(i);
                            String id = obj.getString("id");
                            String key = obj.getString("key");
                            String data = obj.getString("data");
                            ADD(id , key , data);
                        }
                        callback.execute("1");
                    } catch (JSONException e){
                        ExceptionHandler.Log(e,"cannot parse json on langpack on stringdb");
                        callback.execute("0");
                    }
                }
            }
        }, new OnRequestError() {
            @Override
            public void execute(Exception result) {
                ExceptionHandler.Log(result,"error on langpack on stringdb");
            }
        }, new OnNoInternetConnection() {
            @Override
            public void execute(NoInternetException result) {

            }
        });
    }
    public void ADD(String id , String key, String data){
        Log.i(LOGTAG,"Add "+key+" "+data);
        writer.execSQL("INSERT OR REPLACE INTO " + TABLE_NAME + "(" + KEY_ID + "," + KEY_KEY + "," + KEY_DATA + ") VALUES (?,?,?)",
                new Object[]{id, key, data});
    }

    /**
     * Builds a key-to-data map from every row; if a key appears in more than one row, the row read
     * last wins. An empty table gives an empty map, so every StringCache lookup then reports a
     * missing key.
     */
    public Map<String, String> getStringList(){
        Map<String,String> result = new HashMap<String,String>();
        String query = "SELECT * FROM "+ TABLE_NAME;
        SQLiteDatabase db = instance.getReadableDatabase();
        Cursor c = db.rawQuery(query,null);
        if (c.moveToFirst()){
            do {
                String key = c.getString(c.getColumnIndex(KEY_KEY));
                String data = c.getString(c.getColumnIndex(KEY_DATA));
                result.put(key, data);
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }
}
