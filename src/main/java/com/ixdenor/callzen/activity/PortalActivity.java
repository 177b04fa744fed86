/*
 * Shows the stored client entries from PortalDB as an expandable list grouped by group name,
 * filtered by search terms matched against each client's semicolon-separated tags. Tapping a child
 * posts its id to the server, and the reply's type picks a maintenance confirm screen, a
 * TreeActivity or a GraphActivity; any failure opens the no-network confirm screen instead. Two
 * nested receivers work outside the activity: one cancels an outgoing call to a stored number and
 * opens the same target screens in a new task, and the other, after a call ends, opens a vote
 * screen. The public static fields carry per-call state to those receivers: isAppCall lets one
 * outgoing call pass, and the rating fields feed the vote screen.
 */
package com.ixdenor.callzen.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.androidquery.AQuery;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.zalnolia.callzen.beta.R;
import com.ixdenor.callzen.activity.news.NewsListActivity;
import com.ixdenor.callzen.analytic.AnalyticManager;
import com.ixdenor.callzen.application.CallZen;
import com.ixdenor.callzen.application.ContextWrapper;
import com.ixdenor.callzen.customClass.Row;
import com.ixdenor.callzen.customClass.client;
import com.ixdenor.callzen.customClass.group;
import com.ixdenor.callzen.customException.NoInternetException;
import com.ixdenor.callzen.database.PortalDB;
import com.ixdenor.callzen.fragment.MainNavDrawerFragment;
import com.ixdenor.callzen.interfaces.OnNoInternetConnection;
import com.ixdenor.callzen.interfaces.OnRequestComplete;
import com.ixdenor.callzen.interfaces.OnRequestError;
import com.ixdenor.callzen.manager.FavoriteManager;
import com.ixdenor.callzen.manager.RecentManager;
import com.ixdenor.callzen.stat.StatHelper;
import com.ixdenor.callzen.util.ExceptionHandler;
import com.ixdenor.callzen.util.ServerHandler;
import com.fastaccess.permission.base.PermissionHelper;
import com.fastaccess.permission.base.callback.OnPermissionCallback;
import com.google.gson.Gson;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalActivity extends AppCompatActivity implements MainNavDrawerFragment.NavigationDrawerCallbacks, OnPermissionCallback {
    /**
     * Static so the static nested receiver can log under the same tag.
     */
    private static final String LOGTAG = "PortalActivity";
    /**
     * Replaced with a fresh list from the database on every createCollection call; null until the
     * first rebuild.
     */
    private List<client> clients = null;
    private ExpandableListView expListView;
    private ExpandableListAdapter expListAdapter;
    /**
     * Reassigned for each group while createCollection runs, so after a rebuild it refers only to
     * the last group's children.
     */
    private List<client> childList;
    /**
     * The same map instance is handed to the adapter, so createCollection must clear and refill it
     * in place rather than replace it. LinkedHashMap keeps groups in the order they were first
     * found.
     */
    private Map<group, List<client>> clientCollection;
    /**
     * Shared with the adapter by reference for the same reason as clientCollection.
     */
    private List<group> groupList;
    /**
     * When true, the next outgoing-call broadcast is let through untouched and the flag is reset
     * to false, so it covers exactly one call.
     */
    public static boolean isAppCall = false;
    /**
     * Read by CustomPhoneStateListener when a call ends and reset to "" after the vote screen is
     * opened; dataForThisCall and titleForThisCall follow the same cycle.
     */
    public static String refIdForThisCall = "";
    public static String dataForThisCall = "";
    public static String titleForThisCall = "";
    /**
     * Written by the adapter's getGroupView with the header resource of the most recently drawn
     * expanded group.
     */
    private int gResId;
    /**
     * One-shot flag: the first idle call state after it is set clears it and may open
     * VoteAfterActivity.
     */
    public static boolean shouldShowRatingAfterThisCall = false;
    private ActionBar actionBar;
    /**
     * Created with this activity at field initialisation; permission results reach it only through
     * onRequestPermissionsResult.
     */
    private PermissionHelper permissionHelper = PermissionHelper.getInstance(this);
    private MainNavDrawerFragment mNavigationDrawerFragment;
    private DrawerLayout mDrawerLayout;
    private Toolbar toolbar;

    /**
     * Maps drawer positions 0 to 6 to screens, each started with a fade transition. Position 0
     * opens nothing, since its guard requires a non-zero position. Positions 4 and 5 both open
     * this app's store page.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        Log.i(LOGTAG, "Nav drawer click position = " + position);

        switch(position) {
            case 0:
                if (position != 0) {
                    Intent intent = new Intent(PortalActivity.this, PortalActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
                break;
            case 1:
                if (position != 0) {
                    Intent intent = new Intent(PortalActivity.this, FavRecentActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
                break;
            case 2:
                if (position != 0) {
                    Intent intent = new Intent(PortalActivity.this, SettingActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
                break;
            case 3:
                if (position != 0) {
                    Intent intent = new Intent(PortalActivity.this, FeedbackActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
                break;
            case 4:
                if (position != 0) {
                    // The market URI needs an installed store app; when none can handle it,
                    // startActivity throws ActivityNotFoundException and the web store URL is
                    // opened instead.
                    Uri marketUri = Uri.parse("market://details?id=" + CallZen.getAppContext().getPackageName());
                    Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, marketUri);
                    try {
                        startActivity(myAppLinkToMarket);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + CallZen.getAppContext().getPackageName())));
                    }
                }
                break;
            case 5:
                if (position != 0) {
                    Uri marketUri = Uri.parse("market://details?id=" + CallZen.getAppContext().getPackageName());
                    Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, marketUri);
                    try {
                        startActivity(myAppLinkToMarket);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + CallZen.getAppContext().getPackageName())));
                    }
                }
                break;
            case 6:
                if (position != 0) {
                    Intent intent = new Intent(PortalActivity.this, NewsListActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
                break;
        }
    }

    /**
     * The locale wrapper sits inside and ViewPump outside, so views inflated through ViewPump see
     * the Thai ("th") resources regardless of the device language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        Locale newLocale = new Locale("th");
        super.attachBaseContext(ViewPumpContextWrapper.wrap(ContextWrapper.wrap(newBase, newLocale)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LOGTAG, "onCreate");

        // Installs the crash handler only if one is not already in place, so recreating the
        // activity does not wrap it again.
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        }
        // The theme must be applied before setContentView, or the layout inflates with the old
        // theme.
        CallZen.setupTheme(this);
        setContentView(R.layout.layout_v2_activity_portal);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText("Call Zen");
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        // The home button is used as the drawer toggle (see onOptionsItemSelected); the title is
        // hidden because the toolbar's own TextView shows it.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setStatusBarBackgroundColor(this.getResources().getColor(R.color.v2main));

        // The drawer fragment is declared in the layout, so it exists once setContentView has run;
        // setUp binds it to the drawer layout.
        mNavigationDrawerFragment = (MainNavDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, mDrawerLayout, 0);

        // Init layout
        groupList = new ArrayList<>();
        // Both collections must exist before initList, because the adapter keeps references to
        // them. An empty key splits to one empty term, and containsIgnoreCase with an empty search
        // matches every item, so updateList("") shows all groups.
        clientCollection = new LinkedHashMap<>();
        initList();
        updateList("");

        // The first-run flag defaults to true and is cleared at once; nothing else depends on it
        // here.
        boolean isFirstRun = CallZen.pref.getBoolean("firstPortal", true);

        if (isFirstRun) {
            // code to run your first time
            CallZen.pref.edit().putBoolean("firstPortal", false).commit();

        }

        // Asks for storage, phone-state, call-log and outgoing-call permissions in one request;
        // the outcome comes back through onRequestPermissionsResult and then the
        // OnPermissionCallback methods below.
        permissionHelper.setForceAccepting(false)
                .request(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_CALL_LOG, android.Manifest.permission.MODIFY_PHONE_STATE, android.Manifest.permission.PROCESS_OUTGOING_CALLS});

        Intent I = getIntent();
        // The launch source is only logged: a boolean deep-link extra, the action
        // "deep_link_complex" (compared case-insensitively), or neither.
        if (I.getBooleanExtra("is_deep_link_flag", false)) {
            Log.d(LOGTAG, "Created by deeplink [simple]");
        } else if (I.getAction() != null && I.getAction().equalsIgnoreCase("deep_link_complex")) {
            Log.d(LOGTAG, "Created by deeplink [complex]");
        } else {
            Log.d(LOGTAG, "Created by splash");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticManager.LogEvent(AnalyticManager.PORTAL_START);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticManager.LogEvent(AnalyticManager.PORTAL_CLOSE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records that the portal was viewed and logs a view statistic on every resume.
        CallZen.prefEditor.putBoolean("isViewPortalOnce", true);
        StatHelper.put(StatHelper.VIEW_PORTAL, "", "");

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String k = "refreshPortal";
        // refreshPortal is a one-shot request to rebuild the list; it is cleared before the
        // rebuild so one request causes exactly one refresh.
        boolean isRefresh = prefs.getBoolean(k, false);

        if(isRefresh) {
            final SharedPreferences.Editor reeditor = prefs.edit();
            reeditor.putBoolean(k, false);
            reeditor.commit();
            updateList("");
        }

        // Set on each resume so the home button keeps showing the drawer menu icon.
        actionBar.setHomeAsUpIndicator(R.drawable.toolbar_menu);

        String UID = CallZen.pref.getString("unique_id", "");
        // Fetches a unique id only while none is stored; errors and lack of connection are
        // ignored, so the fetch is retried on the next resume.
        if (UID.isEmpty()) {
            new ServerHandler(this).Request("getUID", (String[][]) null, new OnRequestComplete() {
                @Override
                public void execute(String result) {
                    // Only a non-empty reply is stored, so a blank reply leaves the id empty and
                    // triggers another request later.
                    if (result != null && !result.isEmpty()) {
                        Log.d(LOGTAG, "UID = " + result);
                        CallZen.pref.edit().putString("unique_id", result).commit();
                    }
                }
            }, new OnRequestError() {
                @Override
                public void execute(Exception ex) {

                }
            }, new OnNoInternetConnection() {
                @Override
                public void execute(NoInternetException ex) {

                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so the portal stays
        // alive as the root screen.
        this.moveTaskToBack(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Consuming the back key here with true keeps the default key handling from running;
            // the task is moved back as in onBackPressed.
            this.moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initList() {
        expListView = (ExpandableListView) findViewById(R.id.portal_list);
        // Registering the list makes a long press open onCreateContextMenu for the pressed row.
        registerForContextMenu(expListView);
        // The adapter receives the activity's own groupList and clientCollection, which
        // createCollection refills in place.
        expListAdapter = new ExpandableListAdapter(this, groupList, clientCollection);
        expListView.setAdapter(expListAdapter);
        // A null indicator hides the default expand arrow; the group views show their state with
        // their own layouts.
        expListView.setGroupIndicator(null);

        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                // Positions index into the adapter's current groups and their child lists, which
                // match the last createCollection.
                final client source = expListAdapter.getChild(groupPosition, childPosition);
                final group gsource = expListAdapter.getGroup(groupPosition);

                LoadTree(source, gsource);
                // Returning true marks the click as handled.
                return true;
            }
        });
    }

    /**
     * Shows a blocking progress dialog and posts the client id to "v18_getPortalTarget". On
     * success the client is added to recents and the JSON reply picks the next screen; a parse
     * error, a request error or no connection all go to ErrorHandling. Every path dismisses the
     * dialog.
     */
    private void LoadTree(final client this_client, final group this_group) {
        final ProgressDialog pDialog = new ProgressDialog(PortalActivity.this);
        pDialog.setTitle("Loading");
        pDialog.setMessage("Please wait");
        pDialog.show();

        String[][] postData = {{"id", this_client.id}};

        ServerHandler sh = new ServerHandler(CallZen.getAppContext());
        sh.Request("v18_getPortalTarget", postData, new OnRequestComplete() {
            @Override
            public void execute(String strResult) {
                try {

                    // Add recent number
                    RecentManager.add(this_client.id);

                    // Parse JSON from plain string
                    JSONObject json = new JSONObject(strResult);
                    // getString throws JSONException when a key is missing, so a reply without id
                    // or should_show_rating ends in ErrorHandling before any screen opens.
                    Log.i(LOGTAG, json.getString("id"));
                    Log.i(LOGTAG, json.getString("should_show_rating"));

                    // The group's imgid is looked up in the group_indexs array, and its position
                    // indexes the parallel group_header_images array. If imgid is the third entry
                    // (index 2), the header is the resource at index 2; an unknown imgid gives 0.
                    int headerResId = expListAdapter.gIndexs.contains(this_group.imgid) ? expListAdapter.headers.getResourceId(expListAdapter.gIndexs.indexOf(this_group.imgid), -1) : 0;
                    // Types are compared case-insensitively: "maintenance" goes to
                    // ConfirmActivity, "xml" to TreeActivity, and every other value to
                    // GraphActivity.
                    if (json.getString("type").equalsIgnoreCase("maintenance")) {
                        Intent i =  new Intent(PortalActivity.this, ConfirmActivity.class);
                        i.putExtra("source", "maintenance");
                        i.putExtra("main", this_client.name);
                        i.putExtra("number", this_client.number);
                        i.putExtra("client", new Gson().toJson(this_client));
                        startActivity(i);

                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                    } else if (json.getString("type").equalsIgnoreCase("xml")) {
                        // Gson turns the two-dimensional array into nested JSON arrays, for
                        // example [["id","7"],["type","xml"]], which is stored as the click
                        // statistic.
                        String[][] action_map = {{"id", json.getString("id")}, {"type", "xml"}};
                        StatHelper.put(StatHelper.CLICK_ON_PORTAL, this_client.id, new Gson().toJson(action_map));

                        Intent i = new Intent(PortalActivity.this, TreeActivity.class);
                        i.putExtra("imgid", this_client.image);
                        i.putExtra("gimgid", this_client.group_img);
                        i.putExtra("gResId", headerResId);
                        i.putExtra("number", this_client.number);
                        i.putExtra("name", this_client.name);
                        i.putExtra("client", new Gson().toJson(this_client));
                        i.putExtra("data", json.getString("data"));
                        i.putExtra("dataid", json.getString("id"));
                        // The rating flag is true only when the reply's string is exactly "1";
                        // "true" or "01" give false.
                        i.putExtra("should_show_rating", json.getString("should_show_rating").equals("1"));
                        // org.json's getBoolean accepts a boolean or the strings "true" or
                        // "false"; any other value throws JSONException and leads to
                        // ErrorHandling.
                        i.putExtra("nw_alert", json.getBoolean("nw_alert"));
                        i.putExtra("time_message", json.getString("time_message"));
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                    } else {
                        // This branch covers every type other than "maintenance" and "xml", and
                        // logs it as "json".
                        String[][] action_map = {{"id", json.getString("id")}, {"type", "json"}};
                        StatHelper.put(StatHelper.CLICK_ON_PORTAL, this_client.id, new Gson().toJson(action_map));

                        Intent i = new Intent(PortalActivity.this, GraphActivity.class);
                        i.putExtra("imgid", this_client.image);
                        i.putExtra("gimgid", this_client.group_img);
                        i.putExtra("gResId", headerResId);
                        i.putExtra("number", this_client.number);
                        i.putExtra("name", this_client.name);
                        i.putExtra("client", new Gson().toJson(this_client));
                        i.putExtra("data", json.getString("data"));
                        i.putExtra("dataid", json.getString("id"));
                        i.putExtra("should_show_rating", json.getString("should_show_rating").equals("1"));
                        i.putExtra("nw_alert", json.getBoolean("nw_alert"));
                        i.putExtra("time_message", json.getString("time_message"));
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(LOGTAG, strResult);
                    ErrorHandling(this_client);
                } finally {
                    // The finally block dismisses the dialog on success and on a JSON failure
                    // alike.
                    pDialog.dismiss();
                }
            }
        }, new OnRequestError() {
            @Override
            public void execute(Exception ex) {
                // A timeout and other request errors end the same way; neither branch does
                // anything of its own.
                if(ex instanceof SocketTimeoutException) {
                    // connection timeout
                } else {
                    // other exceptions
                }
                ErrorHandling(this_client);
                pDialog.dismiss();
            }
        }, new OnNoInternetConnection() {
            @Override
            public void execute(NoInternetException ex) {
                ErrorHandling(this_client);
                pDialog.dismiss();
            }
        });
    }

    /**
     * Opens the confirm screen with source "nonet", passing the client's name, number and Gson
     * form so that screen can rebuild it, then finishes the portal.
     */
    private void ErrorHandling(client source) {
        Intent i =  new Intent(PortalActivity.this, ConfirmActivity.class);
        i.putExtra("source", "nonet");
        i.putExtra("main", source.name);
        i.putExtra("number", source.number);
        i.putExtra("client", new Gson().toJson(source));
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        // finish() removes the portal from the back stack after the confirm screen has been
        // started.
        finish();
    }

    /**
     * Rebuilds the collections, redraws the list, expands the first group and scrolls to the top.
     * Any exception is only printed, leaving the list in whatever state it had reached.
     */
    private void updateList(String keystring) {
        try {
            createCollection(keystring);
            expListAdapter.notifyDataSetChanged();
            expListView.expandGroup(0);
            expListView.setSelection(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Builds the groups and their clients whose tags match any of the space-separated terms
    private int createCollection(String keystring) {
        // Reloads every row from the database on each rebuild, so the list always reflects the
        // current contents of PortalDB.
        fetch_raw_data();

        // Terms split on single spaces: "bank card" gives ["bank","card"], and a double space adds
        // an empty term, which matches every tag.
        String[] terms = keystring.split(" ");

        // Keeps groups in order of their first matching client. Whether two group objects built
        // from the same name and imgid collapse into one depends on group's own equality.
        LinkedHashSet<group> tmpGroup = new LinkedHashSet<>();
        for (client ch : clients) {
            String tag = ch.tag;
            for (String str : terms) {
                if (isMatch(tag, str)) {
                    group tmpg = new group();
                    tmpg.imgid = ch.group_img;
                    tmpg.name = ch.group;
                    tmpGroup.add(tmpg);
                    // The first matching term is enough, so each client adds at most one group.
                    break;
                }
            }
        }

        groupList.clear();
        for (group c : tmpGroup) {
            groupList.add(c);
        }

        clientCollection.clear();
        for (group grp : groupList) {
            childList = new ArrayList<>();
            for (client ch : clients) {
                // Children are gathered by group name alone, so a client joins every listed group
                // with its name, whatever that group's imgid.
                if (grp.name.equals(ch.group)) {
                    String tag = ch.tag;
                    for (String str : terms) {
                        if (isMatch(tag, str)) {
                            childList.add(ch);
                            break;
                        }
                    }
                }
            }
            // Keyed by the same group objects held in groupList, so the adapter's lookups by those
            // objects find their lists.
            clientCollection.put(grp, childList);
        }

        // Returns the number of groups built.
        return clientCollection.size();

    }

    private void fetch_raw_data() {
        Log.i(LOGTAG, "update_list called");
        // A new list is built on each call instead of clearing the old one.
        clients = new ArrayList<>();

        PortalDB portalDB = PortalDB.getInstance();
        List<Row> r = portalDB.ALL();

        for (Row row : r) {
            // Each database Row is turned into a client object before filtering.
            client c = new client(row);
            clients.add(c);
        }
    }

    private boolean isMatch(String tag, String keySearch) {
        // The -1 limit keeps trailing empty items. For the tag "Bank;Credit card" and the key
        // "card", the second item contains it ignoring case, so the result is true.
        String[] items = tag.split(";", -1);
        for (String citem : items) {
            // This is a substring test, so the key "an" matches an item such as "Bank".
            if(StringUtils.containsIgnoreCase(citem, keySearch)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast holds because only the ExpandableListView is registered for a context menu.
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        int child = ExpandableListView.getPackedPositionChild(info.packedPosition);

        // Only child rows get the "Add to favorite" item, with id 0 and order 1; a group header
        // gets an empty menu.
        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            menu.add(0, 0, 1, "Add to favorite");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The packed position from the long press tells whether it was on a group or a child.
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();

        int groupPos = 0, childPos = 0;

        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);

            // Id 0 is the only item added in onCreateContextMenu; it stores the client's id as a
            // favourite and confirms with a toast.
            switch (item.getItemId()) {
                case 0:
                    client childs = expListAdapter.getChild(groupPos, childPos);
                    FavoriteManager.add(childs.id);
                    Toast.makeText(this, "Add '" + childs.name + "' to favorite.", Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        // The superclass result is returned even after the favourite was handled here.
        return super.onContextItemSelected(item);
    }

    /**
     * Compares each running service's class name with the given class. Since Android 8.0,
     * getRunningServices reports only the calling app's own services.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager;
        manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inner class, so it reads the activity's resources and writes the activity's gResId. gIndexs
     * holds group imgid strings whose positions index the parallel group_header_images and
     * group_icon_images arrays.
     */
    public class ExpandableListAdapter extends BaseExpandableListAdapter {
        public List<String> gIndexs = Arrays.asList(getResources().getStringArray(R.array.group_indexs));
        private Activity context;
        private Map<group, List<client>> clientCollections;
        private List<group> groups;
        /**
         * Obtained once in the constructor and kept for the adapter's lifetime.
         */
        public TypedArray headers;

        public ExpandableListAdapter(Activity context, List<group> groups, Map<group, List<client>> clientCollections) {
            this.context = context;
            this.clientCollections = clientCollections;
            this.groups = groups;
            headers = getResources().obtainTypedArray(R.array.group_header_images);
        }

        @Override
        public client getChild(int groupPosition, int childPosition) {
            // Looks up the group's list in the shared map, then takes the child by position.
            return clientCollections.get(groups.get(groupPosition)).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Children and groups use their positions as ids.
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Inflates a new row on every call and ignores convertView. A name equal to enname gets a
         * one-line layout tagged "nosub"; otherwise a two-line layout with the English name,
         * tagged "sub". Clients with isShow false are prefixed with "[Beta]".
         */
        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            group grp = getGroup(groupPosition);
            final client child = getChild(groupPosition, childPosition);
            AQuery aq;

            LayoutInflater inflater = context.getLayoutInflater();
            // Obtained on each call and recycled before returning, unlike the long-lived headers
            // array.
            TypedArray images = getResources().obtainTypedArray(R.array.group_icon_images);

            if (child.name.equals(child.enname)) {
                convertView = inflater.inflate(R.layout.sublayout_v2_activity_portal_child_0, null);
                aq = new AQuery(convertView);
                aq.id(R.id.child_title).text((child.isShow ? "" : "[Beta]") + child.name);
                aq.id(R.id.child_load_indicator).gone();
                convertView.setTag("nosub");
            } else {
                convertView = inflater.inflate(R.layout.sublayout_v2_activity_portal_child_1, null);
                aq = new AQuery(convertView);
                aq.id(R.id.child_title).text((child.isShow ? "" : "[Beta]") + child.name);
                aq.id(R.id.child_subtitle).text(child.enname);
                aq.id(R.id.child_load_indicator).gone();
                convertView.setTag("sub");
            }

            // A newicon URL takes priority; the literal string "null" counts as absent, like null
            // or empty.
            if (child.newicon != null && child.newicon.length() > 0 && !child.newicon.equalsIgnoreCase("null")) {
                // Each icon request carries a fixed User-Agent header.
                GlideUrl glideUrl = new GlideUrl(child.newicon, new LazyHeaders.Builder()
                        .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 8.0.0; Pixel 2 XL Build/OPD1.170816.004) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/85.0.4183.83 Mobile Safari/537.36")
                        .build());

                RequestBuilder<Drawable> requestBuilder = Glide.with(PortalActivity.this).load(glideUrl)
                        .diskCacheStrategy(DiskCacheStrategy.NONE);
                requestBuilder.into((ImageView) convertView.findViewById(R.id.child_icon));
            } else {
                // An image id of "0" means the group icon; any other id means a custom icon, first
                // looked for in the app-private iconImage directory as <id>.png.
                if (!child.image.equalsIgnoreCase("0")) {
                    Log.d(LOGTAG, "Found icon = " + child.image);
                    final File fileCustomeIcon = new File(getApplicationContext().getDir("iconImage", Context.MODE_PRIVATE) + "/" + child.image + ".png");
                    if (fileCustomeIcon.exists()) {
                        Log.d(LOGTAG, "Found file = " + child.image + ".png");
                        aq.id(R.id.child_icon).image(fileCustomeIcon, 0);
                    } else {
                        Log.d(LOGTAG, "Not Found");
                        // The downloaded bitmap goes to the row inflated in this call. Rows are
                        // not reused, so a late reply cannot land on a different client's row.
                        final AQuery aquery_oc = aq;
                        ServerHandler sh = new ServerHandler(CallZen.getAppContext());
                        // The screen density is sent with the icon id so the server can choose an
                        // image size.
                        String[][] postdata = {{"rid", child.image}, {"screen", CallZen.getDensity(PortalActivity.this)}};
                        sh.Request("iconImage", postdata, new OnRequestComplete() {
                            @Override
                            public void execute(String results) {
                                if (results != null) {
                                    Log.d(LOGTAG, "Downloaded");
                                    Bitmap bm = null;
                                    try {
                                        // A malformed Base64 string throws and is caught here;
                                        // bytes that are not an image make decodeByteArray return
                                        // null. Either way bm stays null and nothing is shown or
                                        // saved.
                                        final byte[] bytesArray = Base64.decode(results, Base64.DEFAULT);
                                        bm = BitmapFactory.decodeByteArray(bytesArray, 0, bytesArray.length);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    if (bm != null) {
                                        Log.d(LOGTAG, "Apply");
                                        aquery_oc.id(R.id.child_icon).image(bm);
                                        FileOutputStream out = null;
                                        try {
                                            out = new FileOutputStream(fileCustomeIcon);
                                            // The icon is saved as PNG so the next draw finds the
                                            // file and skips the download; PNG is lossless, so the
                                            // quality value of 100 has no effect.
                                            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            try {
                                                out.close();
                                            } catch (Throwable ignore) {
                                            }
                                        }
                                    }
                                }
                            }
                        }, new OnRequestError() {
                            @Override
                            public void execute(Exception ex) {

                            }
                        }, new OnNoInternetConnection() {
                            @Override
                            public void execute(NoInternetException ex) {

                            }
                        });

                    }
                } else {
                    // The group icon comes from group_icon_images at the position of the group's
                    // imgid in group_indexs; an unknown imgid gives resource 0.
                    aq.id(R.id.child_icon).image(gIndexs.contains(grp.imgid) ? images.getResourceId(gIndexs.indexOf(grp.imgid), -1) : 0);
                }
            }

            images.recycle();
            return convertView;
        }

        public boolean isSet(String value) {
            // An empty string or "0" counts as unset; every other value counts as set.
            if (value.equals("") || value.equals("0")) {
                return false;
            }
            return true;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Each listed group has an entry in the map, because createCollection puts a list for
            // every group it adds.
            return clientCollections.get(groups.get(groupPosition)).size();
        }

        @Override
        public group getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            // A null list reports no groups.
            if (groups == null) {
                return 0;
            }
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Inflates a new header for each call: an expanded group gets a layout with its header
         * background image, and a collapsed one gets a title-only layout.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            AQuery aq;
            View gView;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final group grp = getGroup(groupPosition);

            if (isExpanded) {
                gView = inflater.inflate(R.layout.sublayout_v2_activity_portal_groupheader_expand, null);
                aq = new AQuery(gView);
                aq.id(R.id.group_title).text(grp.name);
                // Also stores the resource in the activity's gResId, so that field ends up holding
                // the header of the last expanded group drawn.
                gResId = gIndexs.contains(grp.imgid) ? headers.getResourceId(gIndexs.indexOf(grp.imgid), -1) : 0;
                aq.id(R.id.group_bgimage).image(gResId);
            } else {
                gView = inflater.inflate(R.layout.sublayout_v2_activity_portal_groupheader_collapse, null);
                aq = new AQuery(gView);
                aq.id(R.id.group_title).text(grp.name);
            }

            return gView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.portal_menu, menu);

        return true;
    }

    /**
     * The search item opens a separate search screen; it does not filter this list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_search) {
            Intent intent = new Intent(PortalActivity.this, PortalSearchActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            return true;
        }

        // The home button opens the drawer from the left edge.
        if(id == android.R.id.home) {
            mDrawerLayout.openDrawer(Gravity.LEFT);
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        /* Mandatory */
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionNeedExplanation(String permissionName) {

    }

    @Override
    public void onPermissionReallyDeclined(String permissionName) {

    }

    @Override
    public void onPermissionDeclined(String[] permissionName) {
        // Explains the need for storage access and offers only a Request button, which asks again
        // for the declined permissions.
        new AlertDialog.Builder(this)
                .setTitle("We need your permission")
                .setMessage("Call Zen need Storage Permission to store some image in your memory so it does not has to be loaded every times app running and can saved you some bandwidth.")
                .setPositiveButton("Request", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // permissionName is the array of permissions declined in this round.
                        permissionHelper.requestAfterExplanation(permissionName);
                    }
                })
                .create().show();
    }

    @Override
    public void onPermissionPreGranted(String permissionsName) {

    }

    @Override
    public void onPermissionGranted(String[] permissionName) {

    }

    @Override
    public void onNoPermissionNeeded() {

    }

    /**
     * Broadcast listener to detect when any inline calls
     */
    public static class InlineStaticCallListener extends BroadcastReceiver {
        /**
         * Handles an outgoing call. When the number, with spaces removed, matches a stored row,
         * the call is cancelled and the portal target is fetched to open TreeActivity or
         * GraphActivity in a new task. Unmatched numbers pass through untouched. A broadcast
         * following an app-started call is skipped once.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(LOGTAG, "InlineStaticCallListener - onReceive");

            try {
                if (!isAppCall) {
                    // A missing number extra makes getStringExtra return null, and the
                    // NullPointerException ends in the outer catch, which records an error
                    // statistic.
                    final String outgoingNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER).toString();
                    // An empty number cannot be matched, so only an undetectable statistic is
                    // recorded and the call proceeds.
                    if (outgoingNumber.isEmpty()) {
                        StatHelper.put(StatHelper.UNDETECTABLE, "", "");
                        isAppCall = false;
                    } else {
                        PortalDB portalDB = PortalDB.getInstance();
                        // Spaces are stripped before lookup, so "1 234 567" is searched as
                        // "1234567"; other separators are kept.
                        final Row r = portalDB.byPhoneNumber(outgoingNumber.replaceAll(" ", ""));

                        if (r != null) {
                            StatHelper.put(StatHelper.DETECTABLE, "", outgoingNumber);
                            // Found Number

                            Log.i(LOGTAG, "InlineStaticCallListener - Try to abort call");
                            // Clearing the result data cancels the outgoing call, and aborting
                            // stops the ordered broadcast from reaching lower-priority receivers.
                            // Both happen before the network request, so the call is cancelled
                            // whatever the reply.
                            setResultData(null);
                            abortBroadcast();

                            final client this_client = new client(r);

                            ServerHandler sh = new ServerHandler(CallZen.getAppContext());
                            String[][] postdata = {{"id", this_client.id}};
                            // Same request as LoadTree, but its callbacks use the receiver's
                            // context, since there is no activity or progress dialog.
                            sh.Request("v18_getPortalTarget", postdata, new OnRequestComplete() {
                                @Override
                                public void execute(String strResult) {
                                    try {
                                        // Add recent number
                                        RecentManager.add(this_client.id);

                                        JSONObject json = new JSONObject(strResult);

                                        // With no adapter here, the index and header arrays are
                                        // read from the context; the header array is recycled
                                        // right after the one lookup.
                                        List<String> gIndexs = Arrays.asList(context.getResources().getStringArray(R.array.group_indexs));
                                        TypedArray headers = context.getResources().obtainTypedArray(R.array.group_header_images);
                                        int headerResId = gIndexs.contains(this_client.group_img) ? headers.getResourceId(gIndexs.indexOf(this_client.group_img), -1) : 0;
                                        headers.recycle();

                                        // Unlike LoadTree there is no maintenance branch: every
                                        // type other than "xml" opens GraphActivity. The intents
                                        // carry source "autodetect" instead of a rating flag.
                                        if (json.getString("type").equalsIgnoreCase("xml")) {
                                            String[][] action_map = {{"id", json.getString("id")}, {"type", "xml"}};
                                            StatHelper.put(StatHelper.CLICK_ON_PORTAL, this_client.id, new Gson().toJson(action_map));

                                            Intent i = new Intent(context, TreeActivity.class);
                                            // FLAG_ACTIVITY_NEW_TASK is required because a
                                            // receiver's context is not an activity.
                                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            i.putExtra("imgid", this_client.image);
                                            i.putExtra("gimgid", this_client.group_img);
                                            i.putExtra("gResId", headerResId);
                                            i.putExtra("number", this_client.number);
                                            i.putExtra("name", this_client.name);
                                            i.putExtra("client", new Gson().toJson(this_client));
                                            i.putExtra("data", json.getString("data"));
                                            i.putExtra("dataid", json.getString("id"));
                                            i.putExtra("source", "autodetect");
                                            i.putExtra("nw_alert", json.getBoolean("nw_alert"));
                                            i.putExtra("time_message", json.getString("time_message"));
                                            context.startActivity(i);
                                        } else {
                                            String[][] action_map = {{"id", json.getString("id")}, {"type", "json"}};
                                            StatHelper.put(StatHelper.CLICK_ON_PORTAL, this_client.id, new Gson().toJson(action_map));

                                            Intent i = new Intent(context, GraphActivity.class);
                                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            i.putExtra("imgid", this_client.image);
                                            i.putExtra("gimgid", this_client.group_img);
                                            i.putExtra("gResId", headerResId);
                                            i.putExtra("number", this_client.number);
                                            i.putExtra("name", this_client.name);
                                            i.putExtra("client", new Gson().toJson(this_client));
                                            i.putExtra("data", json.getString("data"));
                                            i.putExtra("dataid", json.getString("id"));
                                            i.putExtra("source", "autodetect");
                                            i.putExtra("nw_alert", json.getBoolean("nw_alert"));
                                            i.putExtra("time_message", json.getString("time_message"));
                                            context.startActivity(i);
                                        }
                                    } catch (JSONException e) {
                                        // The call was already cancelled above, so a parse failure
                                        // opens the no-network confirm screen to call directly.
                                        e.printStackTrace();
                                        StatHelper.put(StatHelper.ERROR, "", ExceptionUtils.getStackTrace(e));
                                        ErrorHandling(context, this_client);
                                    }
                                }
                            }, new OnRequestError() {
                                // Request and connectivity failures open it as well.
                                @Override
                                public void execute(Exception ex) {
                                    ErrorHandling(context, this_client);
                                }
                            }, new OnNoInternetConnection() {
                                @Override
                                public void execute(NoInternetException ex) {
                                    ErrorHandling(context, this_client);
                                }
                            });
                        }
                    }
                } else {
                    // It's app call, so no need to do anything
                    isAppCall = false;
                }
            } catch (Exception e) {
                // Any exception raised while handling the broadcast is printed and recorded as an
                // error statistic with its stack trace.
                e.printStackTrace();
                StatHelper.put(StatHelper.ERROR, "", ExceptionUtils.getStackTrace(e));
            }
        }

        /**
         * As the portal's ErrorHandling: the no-network confirm screen, in a new task because the
         * receiver's context is not an activity.
         */
        private static void ErrorHandling(Context context, client source) {
            Intent i = new Intent(context, ConfirmActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("source", "nonet");
            i.putExtra("main", source.name);
            i.putExtra("number", source.number);
            i.putExtra("client", new Gson().toJson(source));
            context.startActivity(i);
        }
    }

    /**
     * Listener whether any calls are completed or not
     */
    public static class PhoneStateBroadcastReceiver extends BroadcastReceiver {
        /**
         * Tag for the receiver's own logs; the listener logs under its own tag.
         */
        private static final String TAG = "PhoneState";
        // Create a static PhoneStateListener
        private static CustomPhoneStateListener customPhoneListener;

        /**
         * The first broadcast creates the listener and registers it for call states; the states
         * are then handled by CustomPhoneStateListener.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // The static field makes registration happen once per process; later broadcasts only
            // log.
            Log.v(TAG, "onReceive");
            if (customPhoneListener == null) {
                // Kept in a static field so the registered listener stays referenced after this
                // receiver instance finishes.
                customPhoneListener = new CustomPhoneStateListener();
                ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(customPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }

        /**
         * CustomPhoneStateListener is an inner class, so the receiver instance that created it
         * stays referenced along with it. Only the idle state acts; offhook and ringing are only
         * logged.
         */
        public class CustomPhoneStateListener extends PhoneStateListener {
            private static final String TAG = "PhoneStateListener";

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {

                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        // Including toString() in the log shows which listener instance received
                        // the state.
                        Log.d(TAG, toString() + " CALL_STATE_IDLE");
                        if (shouldShowRatingAfterThisCall) {
                            Log.i(TAG, refIdForThisCall + " - " + dataForThisCall);
                            // The flag is cleared first, so later idle states cannot open the vote
                            // screen again.
                            shouldShowRatingAfterThisCall = false;

                            // Only a null reference skips the vote screen; an empty string still
                            // opens it.
                            if (refIdForThisCall != null) {
                                // Uses the application-wide context with FLAG_ACTIVITY_NEW_TASK,
                                // since the listener has no activity of its own.
                                Intent intent = new Intent(CallZen.context, VoteAfterActivity.class);
                                intent.putExtra("ref_id", refIdForThisCall);
                                intent.putExtra("data", dataForThisCall);
                                intent.putExtra("title", titleForThisCall);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                CallZen.context.startActivity(intent);
                                // The call fields are reset after launching, so the next call
                                // starts with empty values.
                                refIdForThisCall = "";
                                dataForThisCall = "";
                                titleForThisCall = "";
                            }
                        }

                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        Log.d(TAG, toString() + " CALL_STATE_OFFHOOK");
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        Log.d(TAG, toString() + " CALL_STATE_RINGING");
                        break;
                    default:
                        break;
                }

            }
        }
    }
}
