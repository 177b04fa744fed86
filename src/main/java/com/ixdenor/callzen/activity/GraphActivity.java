/*
 * Lets the user browse a menu graph passed in as JSON through the "data" extra. Init parses its
 * nodes and edges, and GraphNormalInit lists the children of one node at a time, sorted by x
 * position, with that node's title in the toolbar. Tapping a row descends, opens an InputDialog,
 * or starts ConfirmActivity with the node's data; NB gets an AddRight for each level entered and a
 * removeRight for each level left. Typing in the search view replaces the list with every matching
 * descendant of the root, and tapping a result rebuilds NB from the root down. current_node,
 * selectedList, NB and current_filter are the state these paths share.
 */
package com.ixdenor.callzen.activity;

import android.app.DialogFragment;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.androidquery.AQuery;
import com.zalnolia.callzen.beta.R;
import com.ixdenor.callzen.application.CallZen;
import com.ixdenor.callzen.application.ContextWrapper;
import com.ixdenor.callzen.customClass.client;
import com.ixdenor.callzen.customException.NoInternetException;
import com.ixdenor.callzen.dialog.InputDialog;
import com.ixdenor.callzen.interfaces.OnNoInternetConnection;
import com.ixdenor.callzen.interfaces.OnRequestComplete;
import com.ixdenor.callzen.interfaces.OnRequestError;
import com.ixdenor.callzen.stat.StatHelper;
import com.ixdenor.callzen.util.ExceptionHandler;
import com.ixdenor.callzen.util.Filter;
import com.ixdenor.callzen.util.NumberBuilder;
import com.ixdenor.callzen.util.ServerHandler;
import com.felipecsl.quickreturn.library.AbsListViewQuickReturnAttacher;
import com.felipecsl.quickreturn.library.QuickReturnAttacher;
import com.felipecsl.quickreturn.library.widget.QuickReturnAdapter;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.nhaarman.listviewanimations.appearance.simple.SwingLeftInAnimationAdapter;
import com.nhaarman.listviewanimations.appearance.simple.SwingRightInAnimationAdapter;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements InputDialogListener so that dialogs opened for input nodes report back through
 * onDialogPositiveClick, which continues navigation with the typed text.
 */
public class GraphActivity extends AppCompatActivity implements InputDialog.InputDialogListener {

    //-------------------------------------------------------// Variable
    private static String LOGTAG = "GraphActivity";

    /**
     * Created in onCreateOptionsMenu, so it stays null until the options menu has been inflated;
     * SearchInit and onNewIntent both use it.
     */
    private SearchView searchView;
    private GraphNormalAdapter nAdapter;
    private GraphSearchAdapter sAdapter;
    private NumberBuilder NB;
    /**
     * GraphNormalInit and GraphSearchInit each replace this list's adapter, so it shows either one
     * level of children or the search results, never both at once.
     */
    private ListView myList;
    private ActionBar actionBar;

    //-------------------------------------------------------// Variable // Const
    private final String ROOT = "root";
    private final String LANG = "lang";

    /**
     * Node type names, compared case-insensitively against data.type by isNodeType; INPUT, COMM,
     * TEXT, IMAGE, WEB, YOUTUBE and NEW select click branches, and a leaf of any other type is
     * dialed.
     */
    private final String ADD   = "add";
    private final String NEW   = "new";
    private final String GROUP = "group";
    private final String INPUT = "input";
    private final String TEXT  = "text";
    private final String IMAGE = "image";
    private final String COMM  = "comment";
    private final String WEB = "web";
    private final String YOUTUBE = "youtube";

    //-------------------------------------------------------// Variable // Data

    private ArrayList<JsonObject> mNodes;
    /**
     * mNodes and mEdges hold each node and edge as its own JsonObject; edges carry data.source and
     * data.target node ids, and every parent, child and path lookup scans these lists from the
     * start.
     */
    private ArrayList<JsonObject> mEdges;
    /**
     * Raw parse results kept after Init; the lookups work on mNodes and mEdges instead.
     */
    private JsonObject ALL;
    private JsonArray NODES;
    private JsonArray EDGES;
    private String mData;

    /**
     * The node with id n0, found once in Init; search starts from it, parent walks stop at it, and
     * its detail and workhour fields go to ConfirmActivity.
     */
    private JsonObject root_node;
    private JsonObject info_node_temp;

    /**
     * Node whose children are on screen, set by GraphNormalInit; back navigation goes to its first
     * listed parent, and it stays null until Init succeeds, in which case back just finishes.
     */
    private JsonObject current_node;
    /**
     * Rows on screen in adapter order; the click listeners index it by position, so it must be the
     * very list the active adapter holds, which both init methods ensure by handing it to the
     * adapter.
     */
    private ArrayList<JsonObject> selectedList;

    /**
     * Parsed from the "client" extra and serialized again into each ConfirmActivity intent.
     */
    private client this_client;

    /**
     * Passed on to ConfirmActivity from the normal-list dialing path and from the input dialog.
     */
    private boolean should_show_rating;

    private TextView title;
    private Toolbar toolbar;

    //Quick Return
    private QuickReturnAttacher quickReturnAttacher;
    /**
     * The same client_image view that VisualInit fills, registered as the quick-return target on
     * each new adapter.
     */
    private ImageView quickReturnTarget;

    //----------------------- Image Graphic Data
    private String imgid;
    private String gimgid;
    /**
     * Stays -1 when the intent has no gResId extra.
     */
    private int gResId = -1;
    /**
     * Static, so every GraphActivity instance shares it and it holds the value from the latest
     * onCreate; every StatHelper record made here is tagged with it.
     */
    private static String dataid;
    /**
     * Last query applyFilter acted on; empty means the normal tree view, and starting at "" makes
     * a first empty query do nothing.
     */
    private String current_filter="";

    //-------------------------------------------------------// Method - both
    public static int dpToPx(Context context,float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 5 dp at density 1.5 gives
        // 7.5 + 0.5 = 8.0, so 8 px.
        float scale = context.getResources().getDisplayMetrics().density;
        int pixels = (int) (dp * scale + 0.5f);

        return pixels;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // ContextWrapper.wrap applies the Thai locale first and ViewPump wraps that result; this
        // runs before onCreate, so every resource and inflated view in the activity goes through
        // both.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(ContextWrapper.wrap(newBase,new Locale("th"))));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i(LOGTAG, "OnCreate");

        // The instanceof test installs an ExceptionHandler only when the current default is not
        // one already, so reopening this screen does not replace it again.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        }

        Log.d(LOGTAG, "beforeTheme");
        // Runs before setContentView so the layout is inflated after the theme setup.
        CallZen.setupTheme(this);
        Log.d(LOGTAG, "afterTheme");
        setContentView(R.layout.layout_v2_activity_tree);
        Intent i = getIntent();

        Log.i(LOGTAG, "NB Create");
        NB = NumberBuilder.Instance();
        NB.Clear();

        Log.i(LOGTAG, "NB Cleared");

        myList = (ListView) findViewById(R.id.show_list);
        quickReturnTarget = (ImageView)findViewById(R.id.client_image);

        imgid = Filter.intentString(i, "imgid");
        gimgid = Filter.intentString(i, "gimgid");
        // These reads need the intent to carry extras, because getExtras() returns null when there
        // are none.
        gResId = i.getExtras().getInt("gResId", -1);
        dataid = i.getExtras().getString("dataid", "");
        should_show_rating = i.getExtras().getBoolean("should_show_rating",false);
        // Gson returns null for a missing "client" string, and toJson later writes that null as
        // the JSON literal null.
        this_client = new Gson().fromJson(i.getExtras().getString("client"),client.class);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        // Remains "Loading..." if Init fails, since only GraphNormalInit replaces it.
        title.setText("Loading...");
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Hides the built-in title so that the custom toolbar_title TextView is the only title
        // shown.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.toolbar_back);
        // Runs last because Init fills the toolbar title and the list, which must already be
        // found.
        PreInit(Filter.intentString(i, "data"));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        Log.i("ShowActivity","Pause");
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back climbs one level rather than always leaving; performBackAction decides when to
        // finish.
        performBackAction();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        // Back is tracked here, so its key-up calls onBackPressed and each press goes up one level,
        // unless holding it has already reached onKeyLongPress.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {

            event.startTracking();

            return true;
        }
        else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event)
    {

        // Holding back leaves the screen at once, whatever the depth; this only fires because
        // onKeyDown calls startTracking for the back key.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
            overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);

            return true;
        }
        else
            return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Finishes when nothing is loaded, when the shown node's type is root, or when no parent is
     * found; otherwise it calls NB.removeRight and redraws the parent with forward false, so rows
     * swing in from the left. The root is recognised by data.type, so a root without type root
     * still finishes, through the parent branch, because it has no parent.
     */
    private void performBackAction(){
        if (current_node==null){
            Log.i(LOGTAG,  "BACK - no current node");
            finish();
            overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
        } else if(isNodeType(current_node, ROOT)){
            Log.i(LOGTAG,  "BACK - root");
            finish();
            overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
        } else{
            if (getNodeParent(current_node)!=null){
                Log.i(LOGTAG,  "BACK - not root");
                NB.removeRight();
                GraphNormalInit(getNodeParent(current_node), false);
            } else {
                Log.i(LOGTAG,  "BACK - error");
                finish();
                overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
            }
        }
    }
    //-------------------------------------------------------// Method - search -----------------------------------------------//
    private void SearchInit () {

        // Can only run once searchView exists, which is why onCreateOptionsMenu calls it.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                Log.i(LOGTAG, "onQueryTextSubmit = "+query);
                // Filtering already happened in onQueryTextChange; returning false lets SearchView
                // do its default submit, an ACTION_SEARCH intent that onNewIntent passes to
                // applyFilter, where the unchanged query returns early.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.i(LOGTAG, "onQueryTextChange = "+newText);
                // Each keystroke refilters synchronously, then restarts the delayed search log.
                applyFilter(newText);
                onIVRSearch(newText);
                return false;
            }
        });
    }

    private void applyFilter(String query){

        // Repeating the same text does nothing, which stops onNewIntent from rebuilding a list the
        // change listener already built.
        if (current_filter.equals(query)) return;
        current_filter = query;

        // An empty query resets NB to the root value, as Init does, and shows the root's children,
        // so a user who descended before searching starts again at the top.
        if ( query.isEmpty() ){

            NB.Clear();
            NB.AddRight(getNodeString(root_node, "value"), false, true, "0");
            GraphNormalInit(root_node, true);

        } else{
            Log.i(LOGTAG, "Search query = " + query);

            // Terms are split on single spaces and matched with OR, so "bill pay" keeps titles
            // containing either word, ignoring case. Trailing spaces are dropped by split, but a
            // leading or doubled space leaves an empty term, which containsIgnoreCase finds in any
            // title.
            String[] key = query.split(" ");
            // Clears in place the list the current adapter is bound to; GraphSearchInit then binds
            // a new adapter to the same refilled list.
            selectedList.clear();
            JsonObject cNode = root_node;
            Queue<JsonObject> checklist = new LinkedList<>();
            // The root's children are checked here, then the queue walks their descendants breadth
            // first, so results come level by level; the root itself is never matched.
            for(JsonObject node : getNodeBySrc(cNode)){
                // Input and comment nodes are neither matched nor queued, so nothing below them
                // appears in results.
                if((isNodeType(node, INPUT)) || (isNodeType(node, COMM))) {
                    continue;
                }
                String title = getNodeString(node, "title");
                for (String searchterm : key) {
                    if (StringUtils.containsIgnoreCase(title, searchterm)) {
                        Log.i(LOGTAG, "inspecting " + title + " with " + searchterm + " | result = matched");
                        selectedList.add(node);
                        // Stops at the first matching term, so a title that matches several terms
                        // is added once.
                        break;
                    }
                }
                checklist.add(node);
            }
            while (!checklist.isEmpty()) {
                cNode = checklist.remove();
                for (JsonObject node : getNodeBySrc(cNode)) {
                    if((isNodeType(node, INPUT)) || (isNodeType(node, COMM))) {
                        continue;
                    }
                    String title = getNodeString(node, "title");
                    for (String searchterm : key) {
                        if (StringUtils.containsIgnoreCase(title, searchterm)) {
                            Log.i(LOGTAG, "inspecting " + title + " with " + searchterm + " | result = matched");
                            selectedList.add(node);
                            break;
                        }
                    }
                    checklist.add(node);
                }
            }

            Log.i(LOGTAG, "end of search");
            Log.i(LOGTAG, "found " + selectedList.size() + " jNode");
            GraphSearchInit();
        }
    }

    //-------------------------------------------------------// Method - none
    private void PreInit (String data) {
        Log.i(LOGTAG, data);
        Init(data);

    }

    /**
     * Linear scan comparing data.id without regard to case; returns the first match or null. The
     * empty catch also covers a null mNodes before Init, giving null instead of an exception.
     */
    private JsonObject getNodeByid(final String id){
        JsonObject t=null;
        try {
            for (JsonObject j : mNodes) {
                if (getNodeString(j, "id").equalsIgnoreCase(id)) {
                    t = j;
                    break;
                }
            }
        } catch (Exception e) {
        }
        return t;
    }

    /**
     * Children are the targets of every edge whose source is this node, in edge order; a target id
     * with no node adds a null entry, and on a failure the children found so far are returned.
     */
    private ArrayList<JsonObject> getNodeBySrc(JsonObject j){

        ArrayList<JsonObject> t = new ArrayList<>();
        try {
            String src = getNodeString(j, "id");
            for (JsonObject e : mEdges) {
                if (getNodeString(e, "source").equalsIgnoreCase(src)) {
                    String trg = getNodeString(e, "target");
                    t.add(getNodeByid(trg));
                }
            }
        } catch (Exception e){
        }

        return t;
    }

    /**
     * Same scan as getNodeBySrc but returns at the first outgoing edge, without checking that its
     * target exists.
     */
    private boolean isNodeHasChild(JsonObject j){
        try {
            String src = getNodeString(j, "id");
            for (JsonObject e : mEdges) {
                if (getNodeString(e, "source").equalsIgnoreCase(src)) {
                    return true;
                }
            }
        } catch (Exception e){}
        return false;
    }

    /**
     * A missing or unreadable type reads as "", which equals none of the type constants.
     */
    private boolean isNodeType(JsonObject j, final String type){
        if (getNodeString(j, "type").equalsIgnoreCase(type)){
            return true;
        }
        return false;
    }

    private String getNodeString (JsonObject j, final String name) {

        // A null node, missing data object, missing field or non-primitive value all land in the
        // catch and give "", so callers cannot tell absent from empty; a number comes back as its
        // text, so 5 gives "5".
        try{
            return j.getAsJsonObject("data").get(name).getAsString();
        }catch (Exception e){
            return "";
        }
    }

    /**
     * Returns the source of the first edge that targets this node, so with several parents the one
     * listed first wins; null for the root or when no edge matches.
     */
    private JsonObject getNodeParent(JsonObject j){
        try {
            String trg = getNodeString(j, "id");
            for (JsonObject e : mEdges) {
                if (getNodeString(e, "target").equalsIgnoreCase(trg)) {
                    return getNodeByid(getNodeString(e, "source"));
                }
            }
        } catch (Exception e){
        }
        return null;
    }



    /**
     * Expects {"elements":{"nodes":[...],"edges":[...]}} with each element's fields under "data",
     * and a root node whose id is n0.
     */
    private void Init (String data) {

        NB.Clear();

        try {
            // Any failure from here on, including one thrown in VisualInit, is swallowed, leaving
            // an empty list and the Loading title.
            ALL = (JsonObject) new JsonParser().parse(data);
            NODES =  ALL.getAsJsonObject("elements").getAsJsonArray("nodes");
            EDGES =  ALL.getAsJsonObject("elements").getAsJsonArray("edges");

            // The Gson round trip turns each JsonArray into an ArrayList of separate JsonObjects
            // for the lookups to scan.
            mNodes = new Gson().fromJson(NODES.toString(), new TypeToken<ArrayList<JsonObject>>(){}.getType());
            mEdges = new Gson().fromJson(EDGES.toString(), new TypeToken<ArrayList<JsonObject>>(){}.getType());

            Log.i(LOGTAG, mNodes.toString());
            Log.i(LOGTAG, mEdges.toString());

            // NB starts with the root's value and wait "0"; applyFilter's reset and the search
            // walk add the root the same way.
            root_node = getNodeByid("n0");
            NB.AddRight(getNodeString(root_node, "value"), false, true, "0");

            VisualInit();

            GraphNormalInit(root_node, true);

        } catch (Exception e){
        }

    }

    /**
     * Reads root_node, so it must run after Init's lookup.
     */
    private void VisualInit(){
        ImageView mImage = (ImageView) findViewById(R.id.client_image);
        // The gResId image is shown first; a cached or downloaded header below replaces it.
        mImage.setImageResource(gResId);

        // Color.parseColor takes forms such as #RRGGBB or #AARRGGBB and throws
        // IllegalArgumentException for text it cannot read.
        if (!getNodeString(root_node, "themeColor").isEmpty()){
            Log.d(LOGTAG,"Found theme = "+ getNodeString(root_node, "themeColor"));
            toolbar.setBackgroundColor((Color.parseColor(getNodeString(root_node, "themeColor"))));
        }

        if (!getNodeString(root_node, "header").isEmpty()){
            Log.d(LOGTAG,"Found header = "+ getNodeString(root_node, "header"));

            // Headers are cached as <header>.png in the app-private headerImage directory, so each
            // header id is downloaded once and later opens read the file.
            final File f = new File(getApplicationContext().getDir("headerImage", MODE_PRIVATE) + "/" + getNodeString(root_node, "header")+".png");
            final AQuery aq = new AQuery(getWindow().getDecorView().getRootView());
            if(f.exists()) {
                Log.d(LOGTAG,"Found file = "+ getNodeString(root_node, "header")+".png");
                aq.id(R.id.client_image).image(f, 0);
            }else{
                Log.d(LOGTAG,"Not Found");
                // Asks the Resource request for rid equal to the header id; error and
                // no-connection callbacks do nothing, leaving the gResId image in place.
                new ServerHandler(CallZen.getAppContext())
                        .Request("Resource", new String[][] {{"rid", getNodeString(root_node, "header")}}, new OnRequestComplete() {

                            @Override
                            public void execute(String success) {

                                // The reply is read as base64 encoded image bytes; if it is null
                                // or does not decode to a bitmap, nothing is shown or cached, so
                                // the next open asks again.
                                if(success!= null){
                                    Log.d(LOGTAG,"Downloaded");

                                    Bitmap bit = null;
                                    try {
                                        byte[] bytearray = Base64.decode(success, Base64.DEFAULT);
                                        bit = BitmapFactory.decodeByteArray(bytearray, 0, bytearray.length);
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                    }

                                    if(bit !=null) {
                                        Log.d(LOGTAG,"Apply");
                                        aq.id(R.id.client_image).image(bit);
                                        FileOutputStream out = null;
                                        try {
                                            out = new FileOutputStream(f);
                                            // PNG is lossless, so the quality value 100 is
                                            // ignored; this file is what f.exists() finds next
                                            // time.
                                            bit.compress(Bitmap.CompressFormat.PNG, 100, out);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            try {
                                                // The Throwable catch also absorbs the
                                                // NullPointerException when the stream never opened.
                                                out.close();
                                            } catch (Throwable ignore) {
                                            }
                                        }
                                    }
                                }

                            }
                        }, new OnRequestError() {

                            @Override
                            public void execute(Exception error) {
                            }
                        }, new OnNoInternetConnection() {

                            @Override
                            public void execute(NoInternetException exception) {
                            }
                        });
            }
        }
    }

    /**
     * Makes node current and lists its children; forward picks the entry animation, swinging rows
     * in from the right when going deeper and from the left when going back.
     */
    private void GraphNormalInit (JsonObject node, boolean forward) {
        try {
            //Is normal mode
            current_node = node;
            // selectedList becomes a new list, sorted before the adapter gets it, so click
            // positions match the rows drawn.
            selectedList = getNodeBySrc(current_node);

            Collections.sort(selectedList, itemComparator);

            title.setText(getNodeString(current_node, "title"));
            nAdapter = new GraphNormalAdapter(this, selectedList);

            if(forward){
                SwingRightInAnimationAdapter adapter = new SwingRightInAnimationAdapter(nAdapter);
                adapter.setAbsListView(myList);
                myList.setAdapter(new QuickReturnAdapter(adapter));
            }else{
                SwingLeftInAnimationAdapter adapter = new SwingLeftInAnimationAdapter(nAdapter);
                adapter.setAbsListView(myList);
                myList.setAdapter(new QuickReturnAdapter(adapter));
            }
            // A new attacher is made for each adapter, with the header image as target and a size
            // of 100 dp in pixels.
            quickReturnAttacher = QuickReturnAttacher.forView(myList);
            quickReturnAttacher.addTargetView(quickReturnTarget, 0,
                    dpToPx(this,100));
            // Hook the normal listener handler for list item clicks
            if (quickReturnAttacher instanceof AbsListViewQuickReturnAttacher) {
                ((AbsListViewQuickReturnAttacher) quickReturnAttacher).setOnItemClickListener(normalItemClick);

            }
            nAdapter.notifyDataSetChanged();

        } catch (Exception e) {
        }
    }

    /**
     * Binds the search adapter to selectedList as applyFilter left it; rows always swing in from
     * the right, clicks go to searchItemClick, and current_node is left unchanged.
     */
    private void GraphSearchInit () {
        Log.i(LOGTAG,  "TreeSearchInit()");
        sAdapter = new GraphSearchAdapter(this, selectedList);
        Log.i(LOGTAG,  "TreeSearchInit() - create adapter success");
        SwingRightInAnimationAdapter adapter = new SwingRightInAnimationAdapter(sAdapter);
        adapter.setAbsListView(myList);
        myList.setAdapter(new QuickReturnAdapter(adapter));
        Log.i(LOGTAG,  "TreeSearchInit() - set adapter to listview success");
        quickReturnAttacher = QuickReturnAttacher.forView(myList);
        quickReturnAttacher.addTargetView(quickReturnTarget, 0,
                dpToPx(this,100));
        // Hook the search listener handler for list item clicks
        if (quickReturnAttacher instanceof AbsListViewQuickReturnAttacher) {
            ((AbsListViewQuickReturnAttacher) quickReturnAttacher).setOnItemClickListener(searchItemClick);

        }
        Log.i(LOGTAG,  "TreeSearchInit() - set method sucess");
        sAdapter.notifyDataSetChanged();
        Log.i(LOGTAG,  "TreeSearchInit() - notified success");

    }

    //-------------------------------------------------------// Method - delayed logger input
    Runnable search_logger = null;
    /**
     * Debounce for search logging: search_logger is the one pending post, the handler is created
     * on first use, and logger_delay is the wait in milliseconds.
     */
    Handler logger_handler = null;
    int logger_delay = 3000;

    //search text on IVR
    protected void onIVRSearch(String _searchTerm) {

        // Each call cancels the pending log and, for a non-empty term, schedules a new one, so
        // only a term left unchanged for 3000 ms is recorded: typing b, bi, bil within a second
        // logs only bil, three seconds after the last key, and clearing the box logs nothing.
        if (logger_handler == null) {
            // new Handler() binds to the calling thread's Looper, here the main thread that runs
            // the query listener.
            logger_handler = new Handler();
        }
        if (search_logger != null) {
            logger_handler.removeCallbacks(search_logger);
            search_logger = null;
        }

        if (_searchTerm != null && _searchTerm.length() > 0) {
            final String searchTerm = _searchTerm;

            search_logger = new Runnable() {
                @Override
                public void run() {
                    StatHelper.put(StatHelper.SEARCH_ON_IVR,dataid,searchTerm);
                }
            };
            logger_handler.postDelayed(search_logger, logger_delay);
        }
    }

    //-------------------------------------------------------// Method - Input Dialog
    @Override
    public void onDialogPositiveClick(InputDialog dialog) {

        // The typed value is wrapped in the node's prefix and suffix: prefix "*", input "123" and
        // suffix "#" give "*123#".
        String prefix = getNodeString(dialog.jNode, "prefix");
        String suffix = getNodeString(dialog.jNode, "suffix");
        String data = prefix + dialog.getInput() + suffix;

        // "nochild" comes from input leaves: the value goes to ConfirmActivity and removeRight
        // undoes the AddRight after Build, leaving the current level as it was. Any other mode
        // keeps the segment and descends into the input node.
        if(dialog.mode.equals("nochild")){
            Bundle b = new Bundle();
            NB.AddRight(data, false, true, dialog.getWait());
            b.putString("number", NB.Build());
            b.putString("path", GetFullPath(dialog.jNode));
            b.putString("gimgid", gimgid);
            b.putString("imgid", imgid);
            b.putString("notice", getNodeString(root_node, "detail"));
            b.putString("workhour", getNodeString(root_node, "workhour"));
            // BuildAll is logged before removeRight, while the typed segment's AddRight is still
            // in effect.
            StatHelper.put(StatHelper.CLICK_ON_IVR,dataid,NB.BuildAll());
            NB.removeRight();
            Intent i = new Intent(this, ConfirmActivity.class);
            i.putExtra("source","normal");
            i.putExtra("dataid", dataid);
            i.putExtra("title", getNodeString(dialog.jNode,"title"));
            i.putExtra("client",new Gson().toJson(this_client));
            i.putExtra("should_show_rating",should_show_rating);
            i.putExtras(b);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }else{
            NB.AddRight(data, false, true, dialog.getWait());
            GraphNormalInit(dialog.jNode, true);
        }
    }

    @Override
    public void onDialogNegativeClick(InputDialog dialog) {

    }

    //-------------------------------------------------------// Menu - Search
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tree_menu, menu);
        // The search view exists only after inflation, so its listeners are attached here rather
        // than in onCreate.
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();
         // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        //hide keyboard when the search box loses focus
        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus hides the soft keyboard so it does not stay over the list.
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
        SearchInit();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The toolbar's up arrow shares performBackAction with the back key, so it also climbs one
        // level.
        if(id == android.R.id.home) {
            performBackAction();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Handles ACTION_SEARCH delivered to this running activity, such as the default submit
        // from onQueryTextSubmit; the query goes back into the box without submitting, then is
        // filtered.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            searchView.setQuery(query,false);
            applyFilter(query);
        }
    }

    //-------------------------------------------------------// Listenner - all
    private Comparator<JsonObject> itemComparator = new Comparator<JsonObject>(){

        @Override
        public int compare(JsonObject lhs, JsonObject rhs) {
            // Orders siblings by position.x, a top-level field of the node rather than one under
            // data: x values 300, 40, 120 give the order 40, 120, 300. A child without position
            // throws, and GraphNormalInit's catch then skips the rest of the redraw.
            return Double.compare(lhs.getAsJsonObject("position").get("x").getAsDouble(), rhs.getAsJsonObject("position").get("x").getAsDouble());
        }
    };

    //-------------------------------------------------------// Listenner - Normal
    private AdapterView.OnItemClickListener normalItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {

            // position indexes selectedList directly, since the adapter's getItem returns null.
            JsonObject node = selectedList.get(position);

            Log.i(LOGTAG, node.toString());
            // Comment rows do nothing when tapped.
            if(isNodeType(node, COMM)) {
                return;
            }

            Bundle b;
            b = new Bundle();

            // Leaves open a dialog, open ConfirmActivity with a resource, or dial; nodes with
            // children open a dialog or descend.
            if(!isNodeHasChild(node)) {

                if(isNodeType(node, INPUT)) {

                    b.putString("mode", "nochild");
                    b.putString("wait", getNodeString(node, "delay"));
                    b.putString("title", getNodeString(node, "title"));
                    b.putString("value", getNodeString(node, "value"));

                    info_node_temp = node;

                    DialogFragment d = new InputDialog();
                    InputDialog dialog = (InputDialog) d;
                    // jNode goes with the dialog so onDialogPositiveClick can read the node's
                    // prefix, suffix and title.
                    dialog.jNode = node;

                    d.setArguments(b);
                    d.show(getFragmentManager(), "diag");

                } else  if(isNodeType(node, TEXT)) {

                    // Content leaves log BuildAll with the node id appended and make no AddRight
                    // call, so NB needs no undo before leaving.
                    StatHelper.put(StatHelper.CLICK_ON_IVR,dataid,NB.BuildAll()+getNodeString(node,"id"));
                    Intent i = new Intent(GraphActivity.this, ConfirmActivity.class);
                    i.putExtra("source", "text");
                    i.putExtra("path", GetFullPath(node));
                    i.putExtra("dataid", dataid);
                    i.putExtra("resID", getNodeString(node, "text"));
                    i.putExtra("client",new Gson().toJson(this_client));
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

                } else if(isNodeType(node, IMAGE)) {

                    StatHelper.put(StatHelper.CLICK_ON_IVR,dataid,NB.BuildAll()+getNodeString(node,"id"));
                    Intent i = new Intent(GraphActivity.this, ConfirmActivity.class);
                    i.putExtra("source", "image");
                    i.putExtra("path", GetFullPath(node));
                    i.putExtra("dataid", dataid);
                    i.putExtra("resID", getNodeString(node, "image"));
                    i.putExtra("client",new Gson().toJson(this_client));
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                } else if(isNodeType(node, WEB)) {

                    StatHelper.put(StatHelper.CLICK_ON_IVR,dataid,NB.BuildAll()+getNodeString(node,"id"));
                    Intent i = new Intent(GraphActivity.this, ConfirmActivity.class);
                    i.putExtra("source", "web");
                    // Web and YouTube leaves send data.link as well as data.image as resID.
                    i.putExtra("link",getNodeString(node, "link"));
                    i.putExtra("path", GetFullPath(node));
                    i.putExtra("dataid", dataid);
                    i.putExtra("resID", getNodeString(node, "image"));
                    i.putExtra("client",new Gson().toJson(this_client));
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                } else if(isNodeType(node, YOUTUBE)) {

                    StatHelper.put(StatHelper.CLICK_ON_IVR,dataid,NB.BuildAll()+getNodeString(node,"id"));
                    Intent i = new Intent(GraphActivity.this, ConfirmActivity.class);
                    i.putExtra("source", "youtube");
                    i.putExtra("link",getNodeString(node, "link"));
                    i.putExtra("path", GetFullPath(node));
                    i.putExtra("dataid", dataid);
                    i.putExtra("resID", getNodeString(node, "image"));
                    i.putExtra("client",new Gson().toJson(this_client));
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                } else {


                    // Any other leaf type is dialed: is_new is true only for type new, and
                    // data.delay is passed as the wait.
                    String data = getNodeString(node, "value");
                    boolean is_new = isNodeType(node, NEW);
                    String wait = getNodeString(node, "delay");
                    NB.AddRight(data, is_new, true, wait);
                    // Build gives the number and BuildAll is logged while this leaf's AddRight is
                    // in effect; removeRight then undoes it so the level is unchanged when the
                    // user comes back.
                    b.putString("number", NB.Build());
                    b.putString("path", GetFullPath(node));
                    b.putString("gimgid", gimgid);
                    b.putString("imgid", imgid);
                    b.putString("notice", getNodeString(root_node, "detail"));
                    b.putString("workhour", getNodeString(root_node, "workhour"));
                    StatHelper.put(StatHelper.CLICK_ON_IVR,dataid,NB.BuildAll());
                    NB.removeRight();
                    Intent i = new Intent(GraphActivity.this, ConfirmActivity.class);
                    i.putExtra("source", "normal");
                    i.putExtra("dataid", dataid);
                    i.putExtra("title", getNodeString(node,"title"));
                    i.putExtra("client",new Gson().toJson(this_client));
                    i.putExtra("should_show_rating", should_show_rating);
                    i.putExtras(b);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                }
            } else {
                //has child

                if(isNodeType(node, INPUT)) {

                    // "child" sends the dialog's result through the descending branch of
                    // onDialogPositiveClick.
                    b.putString("mode", "child");
                    b.putString("wait", getNodeString(node, "delay"));
                    b.putString("title", getNodeString(node, "title"));
                    b.putString("value", getNodeString(node, "value"));

                    DialogFragment d = new InputDialog();
                    info_node_temp = node;

                    InputDialog dialog = (InputDialog) d;
                    dialog.jNode = node;

                    d.setArguments(b);
                    d.show(getFragmentManager(), "diag");


                } else {

                    // Descending adds this node's value once; performBackAction undoes it with
                    // removeRight when going back up.
                    current_node = node;
                    String data = getNodeString(node, "value");
                    boolean is_new = isNodeType(node, NEW);
                    String wait = getNodeString(node, "delay");
                    NB.AddRight(data, is_new, true, wait);

                    GraphNormalInit(node, true);
                }
            }

        }
    };
    //-------------------------------------------------------// Listenner - Search
    private AdapterView.OnItemClickListener searchItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {

            // Records the query that led to this tap, once per tap.
            if(!current_filter.isEmpty()) {
                StatHelper.put(StatHelper.CLICK_ON_IVR_SEARCH_RESULT, dataid, current_filter);
            }

            JsonObject node = selectedList.get(position);
            Bundle b;
            b = new Bundle();

            // A result can sit at any depth, so NB is rebuilt from scratch: for root n0, then A,
            // then tapped B, the calls are AddRight(B), AddLeft(A), AddLeft(n0).
            NB.Clear();
            String data = getNodeString(node, "value");
            boolean is_new = isNodeType(node, NEW);
            String wait = getNodeString(node, "delay");
            NB.AddRight(data, is_new, true, wait);

            JsonObject mNode = node;

            // Walk up to the root node, prepending each parent's digits
            while(true) {
                mNode = getNodeParent(mNode);
                if(!getNodeString(mNode, "id").equalsIgnoreCase("n0")) {
                    data      = getNodeString(mNode, "value");
                    is_new    = isNodeType(mNode, NEW);
                    wait      = getNodeString(mNode, "delay");
                    NB.AddLeft(data, is_new, true, wait);
                } else {
                    // The root is added with is_new false and wait "0", matching what Init does.
                    data = getNodeString(mNode, "value");
                    NB.AddLeft(data, false, true, "0");


                    // A result with children becomes the normal list at that node, so back then
                    // climbs its actual ancestors.
                    if(isNodeHasChild(node)){

                        StatHelper.put(StatHelper.CLICK_ON_IVR_SEARCH_RESULT,dataid,NB.BuildAll());
                        GraphNormalInit(node, true);

                    } else{
                        if(isNodeType(node, INPUT)) {

                            b = new Bundle();
                            b.putString("mode", "nochild");
                            b.putString("wait", getNodeString(node, "delay"));
                            b.putString("title", getNodeString(node, "title"));
                            b.putString("value", getNodeString(node, "value"));

                            // The dialog pushes the typed segment itself, as on the normal path.
                            NB.removeRight();
                            DialogFragment d = new InputDialog();
                            info_node_temp = node;

                            InputDialog dialog = (InputDialog) d;
                            dialog.jNode = node;

                            d.setArguments(b);
                            d.show(getFragmentManager(), "diag");

                        } else  if(isNodeType(node, TEXT)) {

                            // Content leaves here log BuildAll before removeRight, while the
                            // leaf's own AddRight from above is still in effect.
                            StatHelper.put(StatHelper.CLICK_ON_IVR_SEARCH_RESULT,dataid,NB.BuildAll());
                            NB.removeRight();
                            Intent i = new Intent(GraphActivity.this, ConfirmActivity.class);
                            i.putExtra("source", "text");
                            i.putExtra("path", GetFullPath(node));
                            i.putExtra("dataid", dataid);
                            i.putExtra("resID", getNodeString(node, "text"));
                            i.putExtra("client",new Gson().toJson(this_client));
                            startActivity(i);
                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

                        } else if(isNodeType(node, IMAGE)) {

                            StatHelper.put(StatHelper.CLICK_ON_IVR_SEARCH_RESULT,dataid,NB.BuildAll());
                            NB.removeRight();
                            Intent i = new Intent(GraphActivity.this, ConfirmActivity.class);
                            i.putExtra("source", "image");
                            i.putExtra("path", GetFullPath(node));
                            i.putExtra("dataid", dataid);
                            i.putExtra("resID", getNodeString(node, "image"));
                            i.putExtra("client", new Gson().toJson(this_client));
                            startActivity(i);
                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                        } else if(isNodeType(node,WEB)) {

                            StatHelper.put(StatHelper.CLICK_ON_IVR_SEARCH_RESULT,dataid,NB.BuildAll());
                            NB.removeRight();
                            Intent i = new Intent(GraphActivity.this, ConfirmActivity.class);
                            i.putExtra("source","web");
                            i.putExtra("link",getNodeString(node, "link"));
                            i.putExtra("path", GetFullPath(node));
                            i.putExtra("dataid", dataid);
                            i.putExtra("resID", getNodeString(node, "image"));
                            i.putExtra("client",new Gson().toJson(this_client));
                            startActivity(i);
                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

                        } else if(isNodeType(node,YOUTUBE)) {
                            StatHelper.put(StatHelper.CLICK_ON_IVR_SEARCH_RESULT,dataid,NB.BuildAll());
                            NB.removeRight();
                            Intent i = new Intent(GraphActivity.this, ConfirmActivity.class);
                            i.putExtra("source","youtube");
                            i.putExtra("link",getNodeString(node, "link"));
                            i.putExtra("path", GetFullPath(node));
                            i.putExtra("dataid", dataid);
                            i.putExtra("resID", getNodeString(node, "image"));
                            i.putExtra("client",new Gson().toJson(this_client));
                            startActivity(i);
                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                        } else {

                            // Dialing leaves read Build before removeRight, as the normal list
                            // does.
                            b.putString("number", NB.Build());
                            b.putString("path", GetFullPath(node));
                            b.putString("gimgid", gimgid);
                            b.putString("imgid", imgid);
                            b.putString("notice", getNodeString(root_node, "detail"));
                            b.putString("workhour", getNodeString(root_node, "workhour"));
                            StatHelper.put(StatHelper.CLICK_ON_IVR,dataid,NB.BuildAll());
                            NB.removeRight();
                            Intent i = new Intent(GraphActivity.this, ConfirmActivity.class);
                            i.putExtra("source","normal");
                            i.putExtra("dataid", dataid);
                            i.putExtra("title", getNodeString(node, "title"));
                            i.putExtra("client",new Gson().toJson(this_client));
                            i.putExtras(b);
                            startActivity(i);
                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                        }
                    }
                    // The walk ends only on reaching n0, after the branches above have handled the
                    // tap.
                    break;
                }
            }

        }
    };

    private View.OnClickListener normalBackClick = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if(getNodeString(current_node, "id").equals("no")) {
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            } else {
                if (getNodeParent(current_node) != null) {
                    NB.removeRight();
                    GraphNormalInit(getNodeParent(current_node), true);
                } else {
                    finish();
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                }
            }
        }
    };

    //-------------------------------------------------------// Listenner - None
    private View.OnClickListener searchBackClick = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            GraphNormalInit(root_node, true);
        }
    };

    //-------------------------------------------------------// Get Full Path
    private String GetFullPath(JsonObject node) {
        // Joins titles from the root down with " ➜ ": for Balance under Billing under root Main,
        // the loop steps to Billing, then Main, sees id n0 and stops, giving "Main ➜ Billing ➜
        // Balance". At most 10 parents are added, so a deeper node's path starts below the root.
        int i = 0;
        Log.i(LOGTAG, "PATH - " + node.toString());
        String return_string = "" + getNodeString(node, "title");
        while((i++ < 10) && (!(getNodeString(node, "id").equalsIgnoreCase("n0")))) {
            node = getNodeParent(node);
            Log.i(LOGTAG, "PATH - " + node.toString());
            return_string = getNodeString(node, "title") + " ➜ " + return_string;
        }
        return return_string;
    }

    //-------------------------------------------------------// ListAdapter Class - Normal
    private class GraphNormalAdapter extends BaseAdapter {

        /**
         * The same list object the activity holds as selectedList, so updates to it appear on the
         * next notify.
         */
        protected ArrayList<JsonObject> mItems;
        protected LayoutInflater mLayoutInflater;

        public GraphNormalAdapter(Context context, ArrayList<JsonObject> items) {
            mItems = items;
            mLayoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        /**
         * getItem and getItemId return placeholders; the click handlers read selectedList by
         * position instead.
         */
        @Override
        public Object getItem(int id) {
            return null;
        }

        @Override
        public long getItemId(int id) {
            return 0;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            try {

                String s_title;
                String s_info;
                String s_tag;
                JsonObject node = mItems.get(position);
                View viewToUse=null;

                s_title = getNodeString(node, "title");
                s_info  = getNodeString(node, "subtitle");
                    // Rows without a subtitle use the one-line layout tagged type1, others the
                    // two-line layout tagged type0. A recycled view is reused only when its tag
                    // names the layout needed; error rows are tagged error, never match, and get
                    // replaced.
                    if(s_info.length() <= 0) {
                        viewToUse = convertView;
                        s_tag = "type1";
                        if((viewToUse == null) || !(viewToUse.getTag().toString().equals(s_tag))) {
                            viewToUse = mLayoutInflater.inflate(R.layout.sublayout_v2_activity_tree_child_1, null);
                        }
                        TextView c_title = (TextView) viewToUse.findViewById(R.id.child_title);
                        c_title.setText(s_title);
                        viewToUse.setTag(s_tag);
                    } else {
                        viewToUse = convertView;
                        s_tag = "type0";
                        if((viewToUse == null) || !(viewToUse.getTag().toString().equals(s_tag))) {
                            viewToUse = mLayoutInflater.inflate(R.layout.sublayout_v2_activity_tree_child_0, null);
                        }
                        TextView c_title = (TextView) viewToUse.findViewById(R.id.child_title);
                        TextView c_info  = (TextView) viewToUse.findViewById(R.id.child_subtitle);
                        c_title.setText(s_title);
                        c_info.setText(s_info);
                        viewToUse.setTag(s_tag);
                    }

                return viewToUse;
            } catch (Exception e) {
                // Any failure draws a one-line "Error!" row instead of breaking the list.
                View viewToUse = mLayoutInflater.inflate(R.layout.sublayout_v2_activity_tree_child_1, null);
                TextView c_title = (TextView) viewToUse.findViewById(R.id.child_title);
                c_title.setText("Error!");
                viewToUse.setTag("error");
                return viewToUse;
            }
        }
    }

    //-------------------------------------------------------// ListAdapter Class - Search
    private class GraphSearchAdapter extends GraphNormalAdapter {

        /**
         * Every row uses the two-line layout, with the node's full path from GetFullPath as
         * subtitle, worked out again each time the row is drawn.
         */
        public GraphSearchAdapter(Context context, ArrayList<JsonObject> items){
            super(context, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View viewToUse=null;
            try {

                JsonObject node = mItems.get(position);

                String s_title = getNodeString(node, "title");

                String s_tag;
                viewToUse = convertView;
                s_tag = "type0";
                if((viewToUse == null) || !(viewToUse.getTag().toString().equals(s_tag))) {
                    viewToUse = mLayoutInflater.inflate(R.layout.sublayout_v2_activity_tree_child_0, null);
                }
                TextView c_title = (TextView) viewToUse.findViewById(R.id.child_title);
                TextView c_info  = (TextView) viewToUse.findViewById(R.id.child_subtitle);
                c_title.setText(s_title);
                c_info.setText(GetFullPath(node));
                viewToUse.setTag(s_tag);


            } catch (Exception e) {
                Log.e(LOGTAG, "error" + e);
                viewToUse = mLayoutInflater.inflate(R.layout.sublayout_v2_activity_tree_child_1, null);
                TextView c_title = (TextView) viewToUse.findViewById(R.id.child_title);
                c_title.setText("Error!");
                viewToUse.setTag("error");
            }
            return viewToUse;
        }
    }

    //----------------------------------------
}
