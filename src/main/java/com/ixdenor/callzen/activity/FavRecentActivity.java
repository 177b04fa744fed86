/*
 * Shows the user's favorite and recent clients in a two-group expandable list and opens the screen
 * for whichever client is tapped. onCreate builds the toolbar, the navigation drawer and the
 * adapter. onResume reloads both lists from FavoriteManager and RecentManager into the map that
 * the adapter shares. Tapping a child asks the server for that client's portal target, records a
 * stat, and starts TreeActivity for an "xml" response or GraphActivity for any other type. Any
 * request or parse failure sends the user to ConfirmActivity and closes this screen, and a long
 * press on a favorite offers Delete, which removes it and reloads the lists.
 */
package com.ixdenor.callzen.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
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
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.androidquery.AQuery;
import com.zalnolia.callzen.beta.R;
import com.ixdenor.callzen.activity.news.NewsListActivity;
import com.ixdenor.callzen.application.CallZen;
import com.ixdenor.callzen.application.ContextWrapper;
import com.ixdenor.callzen.customClass.client;
import com.ixdenor.callzen.customException.NoInternetException;
import com.ixdenor.callzen.database.StringCache;
import com.ixdenor.callzen.fragment.MainNavDrawerFragment;
import com.ixdenor.callzen.interfaces.OnNoInternetConnection;
import com.ixdenor.callzen.interfaces.OnRequestComplete;
import com.ixdenor.callzen.interfaces.OnRequestError;
import com.ixdenor.callzen.manager.FavoriteManager;
import com.ixdenor.callzen.manager.RecentManager;
import com.ixdenor.callzen.stat.StatHelper;
import com.ixdenor.callzen.util.ExceptionHandler;
import com.ixdenor.callzen.util.ServerHandler;
import com.google.gson.Gson;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the drawer callback so that taps in MainNavDrawerFragment come back through
 * onNavigationDrawerItemSelected.
 */
public class FavRecentActivity extends AppCompatActivity implements MainNavDrawerFragment.NavigationDrawerCallbacks {

    static final String LOGTAG = "FavRecentActivity";

    private DrawerLayout mDrawerLayout;
    private MainNavDrawerFragment mNavigationDrawerFragment;
    private Toolbar toolbar;
    private ActionBar actionBar;

    /**
     * Group titles in display order: index 0 is the favorites title and index 1 the recent title.
     * The same strings are the keys into listDataHolder, so group positions and map keys stay in
     * step.
     */
    private List<String> groupDataHolder;
    /**
     * Maps each group title to its clients, with LinkedHashMap keeping insertion order. After
     * InitList the adapter holds this exact instance, so later updates only clear and refill it;
     * assigning a new map would leave the adapter showing stale data.
     */
    private LinkedHashMap<String, List<client>> listDataHolder;
    /**
     * Snapshots taken from the managers on each UpdateList call.
     */
    private List<client> favData;
    private List<client> recentData;
    private FavRecentListAdapter listAdapter;
    private ExpandableListView expListView;


    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is first wrapped by the app's ContextWrapper with a Thai locale, then
        // by ViewPump, so every resource lookup and view inflation in this activity goes through
        // both wrappers.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(ContextWrapper.wrap(newBase, new Locale("th"))));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installs the app-wide crash handler only if one is not already set, so opening this
        // activity repeatedly does not stack handlers.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        }

        CallZen.setupTheme(this);
        setContentView(R.layout.layout_v2_activity_favrecent);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        ((TextView)toolbar.findViewById(R.id.toolbar_title)).setText(StringCache.get("MENU_FAV"));
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        // The home button opens the drawer (see onOptionsItemSelected), and onResume sets its icon
        // to the menu drawable.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.v2main));
        mNavigationDrawerFragment = (MainNavDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, mDrawerLayout, 1);


        // InitData has to run first, because InitList builds the adapter from groupDataHolder.
        InitData();
        InitList();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume makes favorites removed or recents added on other screens show
        // up when the user returns. It also fills both group keys before the list asks the adapter
        // for child counts.
        UpdateList();
        actionBar.setHomeAsUpIndicator(R.drawable.toolbar_menu);
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here (returning true) so that it finishes the activity with the
        // slide animation instead of the default.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                performBackAction();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {

        // Drawer positions map to screens: 0 portal, 1 this screen, 2 settings, 3 feedback, 4 and
        // 5 the store listing, 6 news.
        switch (position) {

            case 0:

                // This guard is true for every case except 1, so selecting this screen's own entry
                // starts nothing.
                if(position != 1){
                    startActivity(new Intent(this, PortalActivity.class));
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }

                break;
            case 1:

                if(position != 1){
                    startActivity(new Intent(this, FavRecentActivity.class));
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
                break;
            case 6:

                if(position != 1){
                    startActivity(new Intent(this, NewsListActivity.class));
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }

                break;

            case 2:

                if(position != 1){
                    startActivity(new Intent(this, SettingActivity.class));
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }

                break;
            case 3:

                if(position != 1){
                    startActivity(new Intent(this, FeedbackActivity.class));
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }

                break;

            case 4:

                if(position != 1){
                    // Tries the store app's market URI first; if no activity handles it,
                    // ActivityNotFoundException falls back to the web listing for the same package
                    // name.
                    Uri uri = Uri.parse("market://details?id=" + CallZen.getAppContext().getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + CallZen.getAppContext().getPackageName())));
                    }
                }

                break;

            case 5:

                if(position != 1){
                    Uri uri = Uri.parse("market://details?id=" + CallZen.getAppContext().getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + CallZen.getAppContext().getPackageName())));
                    }
                }

                break;
        }

    }

    private void InitData() {
        // The two titles come from StringCache, and their order fixes which group is favorites (0)
        // and which is recent (1).
        groupDataHolder = new ArrayList<>();
        groupDataHolder.add(StringCache.get("TXT_FAV"));
        groupDataHolder.add(StringCache.get("TXT_RECENT"));

        listDataHolder = new LinkedHashMap<String, List<client>>();
    }

    private void InitList() {

        // Replaces the map created in InitData; the adapter below receives this instance, and
        // UpdateList mutates it.
        listDataHolder = new LinkedHashMap<String, List<client>>();
        expListView = (ExpandableListView) findViewById(R.id.favrecent_list);
        // Enables long-press context menus on list rows, handled by onCreateContextMenu and
        // onContextItemSelected.
        registerForContextMenu(expListView);

        final FavRecentListAdapter adapter = new FavRecentListAdapter(this, groupDataHolder, listDataHolder);
        listAdapter = adapter;
        expListView.setAdapter(adapter);

        // Hides the default expand arrow, since the group headers use their own expanded and
        // collapsed layouts.
        expListView.setGroupIndicator(null);

        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int gPos, int cPos, long id) {

                // Captured as final so that all three asynchronous callbacks refer to the same
                // tapped client.
                final client selectedclient = listAdapter.getChild(gPos, cPos);

                final ProgressDialog pDialog = new ProgressDialog(FavRecentActivity.this);
                pDialog.setTitle("Loading");
                pDialog.setMessage("Please wait");
                pDialog.show();

                // Sends the client's id to "v18_getPortalTarget"; exactly one of the success,
                // error or no-internet callbacks is expected to follow, and each of them dismisses
                // pDialog.
                ServerHandler serverHandler = new ServerHandler(CallZen.getAppContext());
                serverHandler.Request("v18_getPortalTarget",
                        new String[][]{
                                {"id", selectedclient.id}
                        },
                        new OnRequestComplete() {
                            @Override
                            public void execute(String response) {

                                // Only taps on favorites (group 0) add the client to the recent
                                // list, so tapping a recent entry does not record it again.
                                if (gPos == 0) {
                                    RecentManager.add(selectedclient.id);
                                }

                                // Dismissing before parsing means the dialog closes even when the
                                // JSON is malformed. The failure callbacks dismiss it too, before
                                // ErrorHandling finishes the activity.
                                pDialog.dismiss();

                                try {
                                    JSONObject resJson = new JSONObject(response);

                                    Intent intent;
                                    FavRecentListAdapter adapter = listAdapter;
                                    // headers is loaded here, right before its only use, because
                                    // the adapter does not fill it itself.
                                    adapter.headers = getResources().obtainTypedArray(R.array.group_header_images);
                                    // Finds the header image by the client's group key. For
                                    // example, if group_img is the third entry of group_indexs,
                                    // index 2 is read from group_header_images; an unknown key
                                    // gives 0, and -1 if that array slot has no resource.
                                    int gResId = adapter.gIndexs.contains(selectedclient.group_img) ? adapter.headers.getResourceId(adapter.gIndexs.indexOf(selectedclient.group_img), -1) : 0;
                                    // Only the "type" field picks the target screen, compared
                                    // case-insensitively: "xml" or "XML" goes to TreeActivity, and
                                    // every other value goes to GraphActivity.
                                    if (resJson.getString("type").equalsIgnoreCase("xml")) {
                                        try {
                                            if (gPos == 0) {
                                                // Gson turns this array into nested JSON arrays such
                                                // as [["id","…"],["type","xml"]]. The stat is
                                                // written before any intent extras are read, so a
                                                // later missing key still leaves the click recorded.
                                                String[][] stat_data = {
                                                        {"id", resJson.getString("id")},
                                                        {"type", "xml"}
                                                };
                                                StatHelper.put(StatHelper.CLICK_ON_FAVORITE, selectedclient.id, new Gson().toJson(stat_data));
                                            } else if (gPos == 1) {
                                                String[][] stat_data = {
                                                        {"id", resJson.getString("id")},
                                                        {"type", "xml"}
                                                };
                                                StatHelper.put(StatHelper.CLICK_ON_RECENT, selectedclient.id, new Gson().toJson(stat_data));
                                            }

                                            Log.i(LOGTAG, new Gson().toJson(selectedclient));
                                            Log.i(LOGTAG, resJson.getString("data"));
                                            intent = new Intent(FavRecentActivity.this, TreeActivity.class);
                                            intent.putExtra("imgid", selectedclient.image);
                                            intent.putExtra("gimgid", selectedclient.group_img);
                                            intent.putExtra("gResId", gResId);
                                            intent.putExtra("number", selectedclient.number);
                                            intent.putExtra("name", selectedclient.name);
                                            intent.putExtra("client", new Gson().toJson(selectedclient));
                                            intent.putExtra("data", resJson.getString("data"));
                                            intent.putExtra("dataid", resJson.getString("id"));
                                            // Only the exact string "1" enables the rating prompt;
                                            // any other value, such as "0" or "true", gives false.
                                            intent.putExtra("should_show_rating", resJson.getString("should_show_rating").equals("1") ? true : false);
                                            // org.json's getBoolean accepts a JSON boolean or the
                                            // strings "true" and "false"; anything else throws and
                                            // falls through to ErrorHandling.
                                            intent.putExtra("nw_alert", resJson.getBoolean("nw_alert"));
                                            intent.putExtra("time_message", resJson.getString("time_message"));
                                            startActivity(intent);
                                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Log.e(LOGTAG, response);
                                            ErrorHandling(selectedclient);
                                        }


                                    } else {
                                        // Non-"xml" responses mirror the branch above with type
                                        // "json" in the stat and GraphActivity as the target.
                                        try {
                                            if (gPos == 0) {
                                                String[][] stat_data = {
                                                        {"id", resJson.getString("id")},
                                                        {"type", "json"}
                                                };
                                                StatHelper.put(StatHelper.CLICK_ON_FAVORITE, selectedclient.id, new Gson().toJson(stat_data));
                                            } else if (gPos == 1) {
                                                String[][] stat_data = {
                                                        {"id", resJson.getString("id")},
                                                        {"type", "json"}
                                                };
                                                StatHelper.put(StatHelper.CLICK_ON_RECENT, selectedclient.id, new Gson().toJson(stat_data));
                                            }

                                            intent = new Intent(FavRecentActivity.this, GraphActivity.class);
                                            intent.putExtra("imgid", selectedclient.image);
                                            intent.putExtra("gimgid", selectedclient.group_img);
                                            intent.putExtra("gResId", gResId);
                                            intent.putExtra("number", selectedclient.number);
                                            intent.putExtra("name", selectedclient.name);
                                            intent.putExtra("client", new Gson().toJson(selectedclient));
                                            intent.putExtra("data", resJson.getString("data"));
                                            intent.putExtra("dataid", resJson.getString("id"));
                                            intent.putExtra("should_show_rating", resJson.getString("should_show_rating").equals("1") ? true : false);
                                            intent.putExtra("nw_alert", resJson.getBoolean("nw_alert"));
                                            intent.putExtra("time_message", resJson.getString("time_message"));
                                            startActivity(intent);
                                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Log.e(LOGTAG, response);
                                            ErrorHandling(selectedclient);
                                        }
                                    }


                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.e(LOGTAG, response);
                                    ErrorHandling(selectedclient);
                                }

                            }
                        },
                        new OnRequestError() {
                            @Override
                            public void execute(Exception e) {
                                // Dismissed before ErrorHandling, because ErrorHandling finishes
                                // this activity.
                                pDialog.dismiss();
                                if (e instanceof SocketTimeoutException) {
                                    ErrorHandling(selectedclient);
                                } else {
                                    ErrorHandling(selectedclient);
                                }
                            }
                        },
                        new OnNoInternetConnection() {
                            @Override
                            public void execute(NoInternetException e) {
                                pDialog.dismiss();
                                ErrorHandling(selectedclient);
                            }
                        });

                return true;
            }
        });

    }

    private void ErrorHandling(client sclient) {
        // Shared failure path: opens ConfirmActivity with source "nonet" and the client's name,
        // number and Gson-serialized form, so that screen can still act on the client without
        // server data.
        Intent intent = new Intent(FavRecentActivity.this, ConfirmActivity.class);
        intent.putExtra("source", "nonet");
        intent.putExtra("main", sclient.name);
        intent.putExtra("number", sclient.number);
        intent.putExtra("client", new Gson().toJson(sclient));
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        // Finishing removes this screen from the back stack, so backing out of ConfirmActivity
        // does not return here.
        finish();
    }

    private void UpdateList() {

        // Pulls the current lists from the managers; the adapter's map then points at these lists
        // directly.
        favData = FavoriteManager.get();
        recentData = RecentManager.get();

        // Clearing and putting both keys in order keeps the favorites key first and the recent key
        // second, matching groupDataHolder.
        listDataHolder.clear();
        listDataHolder.put(groupDataHolder.get(0), favData);
        listDataHolder.put(groupDataHolder.get(1), recentData);

        // Both groups empty: keep only the favorite group open
        if (listAdapter.getChildrenCount(0) == 0 && listAdapter.getChildrenCount(1) == 0) {
            expListView.expandGroup(0);
            expListView.collapseGroup(1);
        }
        if (listAdapter.getChildrenCount(0) != 0)
            expListView.expandGroup(0);
        if (listAdapter.getChildrenCount(1) != 0)
            expListView.expandGroup(1);

        // Redraws rows against the refilled map once the expand and collapse calls have been made.
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateContextMenu
            (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Decodes the long-pressed row's packed position into a type plus group and child indexes.
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

        int type = ExpandableListView.getPackedPositionType(info.packedPosition);

        int groupPosition = 0, childPosition = 0;

        groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);

        // Only children of group 0 get a menu, so group headers and recent entries cannot be
        // deleted from here.
        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD
                && groupPosition == 0) {

            // retrieve the text of the selected child element and display
            // in the context menu header
            String headerTitle = listAdapter.getChild(groupPosition,
                    childPosition).name;

            menu.setHeaderTitle(headerTitle);

            // add a menu item to delete the child
            menu.add(0, 1, 0, "Delete");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();

        int type = ExpandableListView.getPackedPositionType(info.packedPosition);

        int groupPosition = 0, childPosition = 0;
        // Positions stay 0 for a non-child row, but such rows never get the Delete item, because
        // onCreateContextMenu adds it only for children.
        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
        }

        switch (item.getItemId()) {
            case 1:
                // Removes by client id from the favorites store, then reloads both groups so the
                // deleted row disappears.
                FavoriteManager.remove(listAdapter.getChild(groupPosition,
                        childPosition).id);
                UpdateList();
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inner adapter that reads groups and clients from the activity's shared list and map, and
     * uses the outer activity's resources for images.
     */
    private class FavRecentListAdapter extends BaseExpandableListAdapter {

        /**
         * Filled by the child-click handler before it computes gResId; it is not set inside the
         * adapter.
         */
        public TypedArray headers;
        /**
         * Group keys in the same order as group_header_images and group_icon_images, so one index
         * serves both arrays.
         */
        public List<String> gIndexs = Arrays.asList(getResources().getStringArray(R.array.group_indexs));

        private List<String> groups;
        private Map<String, List<client>> clientCollections;
        private Activity context;

        public FavRecentListAdapter(Activity context, List<String> groups, Map<String, List<client>> clientCollections) {
            this.context = context;
            this.clientCollections = clientCollections;
            this.groups = groups;
        }

        @Override
        public client getChild(int groupPosition, int childPosition) {
            // Requires the group's title to be present in clientCollections; with an empty map the
            // get returns null and this call throws.
            return clientCollections.get(groups.get(groupPosition)).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition,
                                 boolean isLastChild, View view, ViewGroup parent) {
            final client client = getChild(groupPosition, childPosition);
            LayoutInflater inflater = context.getLayoutInflater();

            TypedArray mIcons = getResources().obtainTypedArray(R.array.group_icon_images);

            // Clients whose name equals enname use the single-line layout; the others use the
            // layout that also shows enname as a subtitle.
            if (client.name.equals(client.enname)) {
                // The tag records which layout a recycled view holds, so a view is reused only
                // when its layout matches, and is inflated fresh otherwise.
                if (view == null || !view.getTag().equals("nosub")) {
                    view = inflater.inflate(R.layout.sublayout_v2_activity_portal_child_0, null);
                }
                final AQuery aQuery = new AQuery(view);
                aQuery.id(R.id.child_title).text(client.name);
                aQuery.id(R.id.child_load_indicator).gone();
                // Uses the same group-key lookup as the click handler, but reads
                // group_icon_images; an unknown key passes 0 to the image.
                aQuery.id(R.id.child_icon).image(gIndexs.contains(client.group_img) ? mIcons.getResourceId(gIndexs.indexOf(client.group_img), -1) : 0);
                view.setTag("nosub");
            } else {
                if (view == null || !view.getTag().equals("sub")) {
                    view = inflater.inflate(R.layout.sublayout_v2_activity_portal_child_1, null);
                }
                final AQuery aQuery = new AQuery(view);
                aQuery.id(R.id.child_title).text(client.name);
                aQuery.id(R.id.child_subtitle).text(client.enname);
                aQuery.id(R.id.child_load_indicator).gone();
                aQuery.id(R.id.child_icon).image(gIndexs.contains(client.group_img) ? mIcons.getResourceId(gIndexs.indexOf(client.group_img), -1) : 0);
                view.setTag("sub");
            }


            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Same map precondition as getChild: both group keys have to be present before the
            // list asks for counts.
            return clientCollections.get(groups.get(groupPosition)).size();
        }

        @Override
        public String getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            // Returns 0 when no group list was given, instead of throwing.
            if (groups == null) return 0;
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view,
                                 ViewGroup parent) {
            final String title = getGroup(groupPosition);
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            // A new header is inflated on every call, using the expanded layout, with a background
            // image chosen by group, or the plain collapsed layout.
            if (isExpanded) {
                view = infalInflater.inflate(R.layout.sublayout_v2_activity_favrecent_groupheader_expand, null);
                AQuery aQuery = new AQuery(view);
                aQuery.id(R.id.group_title).text(title);


                // Group 0 is favorites and any other group is treated as recent, which matches the
                // order in groupDataHolder.
                if (groupPosition == 0) {
                    aQuery.id(R.id.group_bgimage).image(getResources().getDrawable(R.drawable.bg_favorite));
                } else {
                    aQuery.id(R.id.group_bgimage).image(getResources().getDrawable(R.drawable.bg_recently));
                }
            } else {
                view = infalInflater.inflate(R.layout.sublayout_v2_activity_favrecent_groupheader_collapse, null);
                AQuery aQuery = new AQuery(view);
                aQuery.id(R.id.group_title).text(title);
            }


            return view;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.favrecent_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // The toolbar home button opens the drawer instead of navigating up; super still runs
            // for the remaining handling.
            mDrawerLayout.openDrawer(Gravity.LEFT);
        }

        return super.onOptionsItemSelected(item);
    }

    private void performBackAction() {
        // Finishes without any extra navigation, and the slide animation is set right after finish
        // so that it applies to closing this screen.
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }
}
