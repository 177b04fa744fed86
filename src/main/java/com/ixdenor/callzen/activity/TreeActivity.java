/*
 * Shows a phone menu, read from an XML string in the launch intent, as a list the user can drill
 * into, and turns the user's path through it into a dial string. Tapping a branch pushes that
 * node's segment onto the shared NumberBuilder NB and lists the node's element children. Back pops
 * one segment and shows the parent, so NB follows the path from the root to current_node. Tapping
 * a leaf pushes its segment, builds and logs the number, pops the segment again and opens
 * ConfirmActivity; input nodes first collect digits through InputDialog, which calls back into
 * onDialogPositiveClick. Typing in the search view runs a breadth-first match over the whole tree,
 * and picking a hit rebuilds NB from the root down before acting like a normal tap.
 */
package com.ixdenor.callzen.activity;

import android.app.DialogFragment;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.androidquery.AQuery;
import com.zalnolia.callzen.beta.R;
import com.ixdenor.callzen.Collection.CallDestinationCollection;
import com.ixdenor.callzen.analytic.AnalyticManager;
import com.ixdenor.callzen.application.CallZen;
import com.ixdenor.callzen.application.ContextWrapper;
import com.ixdenor.callzen.customClass.client;
import com.ixdenor.callzen.customException.NoInternetException;
import com.ixdenor.callzen.customView.MarqueeTextView;
import com.ixdenor.callzen.database.StringCache;
import com.ixdenor.callzen.dialog.InputDialog;
import com.ixdenor.callzen.fragment.MainNavDrawerFragment;
import com.ixdenor.callzen.interfaces.OnNoInternetConnection;
import com.ixdenor.callzen.interfaces.OnRequestComplete;
import com.ixdenor.callzen.interfaces.OnRequestError;
import com.ixdenor.callzen.service.MyPhoneStateListener;
import com.ixdenor.callzen.stat.StatHelper;
import com.ixdenor.callzen.util.ExceptionHandler;
import com.ixdenor.callzen.util.Filter;
import com.ixdenor.callzen.util.NumberBuilder;
import com.ixdenor.callzen.util.ServerHandler;
import com.ixdenor.callzen.util.XMLH;
import com.felipecsl.quickreturn.library.AbsListViewQuickReturnAttacher;
import com.felipecsl.quickreturn.library.QuickReturnAttacher;
import com.felipecsl.quickreturn.library.widget.QuickReturnAdapter;
import com.google.gson.Gson;
import com.nhaarman.listviewanimations.appearance.simple.SwingLeftInAnimationAdapter;
import com.nhaarman.listviewanimations.appearance.simple.SwingRightInAnimationAdapter;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TreeActivity extends AppCompatActivity implements InputDialog.InputDialogListener
{
    private static String	LOGTAG	= "TreeActivity";
    private        MainNavDrawerFragment mNavigationDrawerFragment;
    /**
     * Rebuilt each time the list gets a new adapter. It ties quickReturnTarget to the list's
     * scrolling and carries the item click listener for the current mode, normal or search.
     */
    private        QuickReturnAttacher quickReturnAttacher;
    /**
     * Adapter for the children of current_node. It is rebuilt by each TreeNormalInit call and
     * shares its list object with selectedList.
     */
    private        TreeNormalAdapter normalAdapter;
    /**
     * Adapter for the search hits collected by applyFilter. It is rebuilt by each TreeSearchInit
     * call.
     */
    private        TreeSearchAdapter searchAdapter;
    /**
     * The header image above the list, found by R.id.client_image. VisualInit fills it, and the
     * quick-return attacher moves it with the list.
     */
    private        ImageView  quickReturnTarget;
    private        ActionBar  actionBar;
    private        SearchView searchView;
    private        ListView   myList;
    private        TextView   title;
    /**
     * Node whose children the normal list shows. It stays null until Init reaches TreeNormalInit,
     * and performBackAction treats null as "nothing to go back to".
     */
    private        Node       current_node;
    /**
     * Set to the node whose children were listed by getAllChildren_AppendCallNode, next to the
     * synthetic call entry that method adds.
     */
    private        Node       call_now_parent;
    /**
     * Last input node whose InputDialog was opened, from either the normal or the search click
     * path.
     */
    private        Node       info_node_temp;
    /**
     * Caller's client record, parsed with Gson from the "client" extra. The same JSON is passed on
     * to every ConfirmActivity this screen opens.
     */
    private        client     this_client;
    private        Document   current_xml_doc;
    
    /**
     * imgid and gimgid come from the client record, and time_message from the launch extras. All
     * three are forwarded as extras to ConfirmActivity on call paths.
     */
    private String imgid, gimgid, time_message;
    /**
     * Portal values from the client record. getRootName and getRootValue return these instead of
     * the XML values when the root has dynamic="1".
     */
    private String rootNameFromPortal, rootValueFromPortal;
    
    private boolean isThemeReady = false;
    /**
     * Backing list of whichever adapter is showing. Both click listeners use the clicked position
     * as an index into it, so it must be the same list, in the same order, that the current
     * adapter was built from.
     */
    private ArrayList<Node> selectedList = new ArrayList<>();
    /**
     * Process-wide NumberBuilder, cleared in onCreate and Init. It holds one dial segment per
     * level walked, starting with the root value.
     */
    private NumberBuilder   NB;
    private boolean isLite       = false;
    /**
     * Only read in onPause. While it is false, pausing resets the phone state listener.
     */
    private boolean isCallMade   = false;
    /**
     * Taken from the launch extras. It is forwarded to ConfirmActivity by the normal tap path and
     * by the input dialog path, but not by the search path.
     */
    private boolean should_show_rating;
    /**
     * Together with a non-empty time_message, this makes WorkhourRoutine show its alert.
     */
    private boolean nw_alert;
    /**
     * Image resource for the header. -1 is used when the extra is absent.
     */
    private int     gResId       = - 1;
    
    /**
     * Last query applied by applyFilter. An empty value means the list shows the normal tree, and
     * an equal new query is ignored.
     */
    private String current_filter = "";
    /**
     * Static, so getLastXmlId can return it without an instance. Each onCreate overwrites it, so
     * it always holds the id of the most recently created tree.
     */
    private static String dataid;
    
    /**
     * Pending delayed search log from onIVRSearch. It is kept so the next keystroke can cancel it.
     */
    Runnable search_logger = null;
    Handler  logger_handler = null;
    /**
     * Delay in milliseconds before a typed search term is logged.
     */
    int logger_delay = 3000;
    
    /**
     * Returns the dataid of the last TreeActivity created, or "" if that intent had no "dataid"
     * extra.
     */
    public static String getLastXmlId()
    {
        return dataid;
    }
    
    /**
     * Converts dp to pixels, rounded to the nearest pixel. For example, 100 dp at density 2.625
     * gives 262.5 + 0.5 = 263.0, which becomes 263.
     */
    public static int dpToPx(Context context, float value)
    {
        final float scale = context.getResources()
                                   .getDisplayMetrics().density;
        return (int) (value * scale + 0.5f);
    }
    
    /**
     * Root dial value. It is the portal number for a dynamic root (dynamic="1") and the root's "b"
     * attribute otherwise. If reading or comparing "dynamic" throws, it falls back to "b".
     */
    private String getRootValue()
    {
        try
        {
            if (XMLH.attr(root_node, "dynamic")
                    .equals("1"))
                return rootValueFromPortal;
            else
                return XMLH.attr(root_node, "b");
        }
        catch (Exception E)
        {
            return XMLH.attr(root_node, "b");
        }
    }
    
    /**
     * Root display name, chosen the same way as getRootValue: the portal name for a dynamic root,
     * the node text otherwise, and the node text if the check throws.
     */
    private String getRootName()
    {
        try
        {
            if (XMLH.attr(root_node, "dynamic")
                    .equals("1"))
                return rootNameFromPortal;
            else
                return XMLH.getNodeDisplayText(root_node);
        }
        catch (Exception E)
        {
            return XMLH.getNodeDisplayText(root_node);
        }
    }
    
    /**
     * Root nodes (type "0") are shown by getRootName, so a dynamic root shows the portal name.
     * Every other node uses its own display text.
     */
    private String getNodeNameWithRootCheck(Node n)
    {
        if (XMLH.is(n, "t", ROOT_NODE))
            return getRootName();
        else
            return XMLH.getNodeDisplayText(n);
    }
    
    /**
     * The segment a node dials, as walking down pushes it: a type "5" node dials "v" pauses.
     */
    private String getDialValue(Node n)
    {
        // For example, v="3" gives ",,,". A non-numeric v makes parseInt throw
        // NumberFormatException.
        if (XMLH.is(n, "t", WAIT_NODE))
            return StringUtils.repeat(',', Integer.parseInt(XMLH.attr(n, "v")));
        return XMLH.attr(n, "v");
    }
    
    /**
     * Text placed before the typed digits in onDialogPositiveClick. It is "" only when reading the
     * attribute throws.
     */
    private String getPreValue(Node n)
    {
        try
        {
            return XMLH.attr(n, "prevalue");
        }
        catch (Exception E)
        {
            return "";
        }
    }
    
    /**
     * Text placed after the typed digits in onDialogPositiveClick. It is "" only when reading the
     * attribute throws.
     */
    private String getPostValue(Node n)
    {
        try
        {
            return XMLH.attr(n, "postvalue");
        }
        catch (Exception E)
        {
            return "";
        }
    }
    
    /**
     * True only when the root's postcall attribute is exactly "1". Any exception while reading it
     * gives false.
     */
    private boolean isPostCallRatingNeed()
    {
        try
        {
            if (XMLH.attr(root_node, "postcall")
                    .equals("1"))
                return true;
        }
        catch (Exception E)
        {
            return false;
        }
        return false;
    }
    
    /**
     * True only when the root's vote attribute is exactly "1". Any exception while reading it
     * gives false.
     */
    private boolean isVoteNeed()
    {
        try
        {
            if (XMLH.attr(root_node, "vote")
                    .equals("1"))
                return true;
        }
        catch (Exception E)
        {
            return false;
        }
        return false;
    }
    
    /**
     * The root's notice attribute, or "" when it is null or reading it throws. The call paths
     * forward it as the "notice" extra.
     */
    private String getNotice()
    {
        String notice = "";
        try
        {
            if (XMLH.attr(root_node, "notice") != null)
                notice = XMLH.attr(root_node, "notice");
        }
        catch (Exception E)
        {
            //do nothing
        }
        return notice;
    }
    
    /**
     * The root's workhour attribute, or "" when it is null or reading it throws.
     */
    private String getWorkhour()
    {
        String workhour = "";
        try
        {
            if (XMLH.attr(root_node, "workhour") != null)
                workhour = XMLH.attr(root_node, "workhour");
        }
        catch (Exception E)
        {
            //do nothing
        }
        return workhour;
    }
    
    @Override
    protected void attachBaseContext(Context newBase)
    {
        // The locale wrapper is applied to the base context first and ViewPump wraps that result.
        // This makes the activity's resources resolve in Thai, and ViewPump then sees every view
        // inflated here.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(ContextWrapper.wrap(newBase, new Locale("th"))));
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i(LOGTAG, "OnCreate");
        // Installs the handler only when the current default is not already an ExceptionHandler,
        // so recreating the activity does not replace it each time.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler))
        {
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        }
        
        // The theme is set before setContentView so the layout inflates with it.
        CallZen.setupTheme(this);
        setContentView(R.layout.layout_v2_activity_tree);
        final Intent intent = getIntent();
    
        Log.i(LOGTAG, "NB Create");
        NB = NumberBuilder.Instance();
        // NB is a shared singleton and may still hold segments from an earlier tree, so it is
        // emptied before anything is pushed.
        NB.Clear();
        Log.i(LOGTAG, "NB Cleared");
        myList = (ListView) findViewById(R.id.show_list);
        quickReturnTarget = (ImageView) findViewById(R.id.client_image);
    
        // The launch intent must carry extras with a "client" JSON string. The fields read on the
        // next lines come from the parsed object.
        this_client = new Gson().fromJson(intent.getExtras()
                                           .getString("client"), client.class);
        imgid = this_client.image;
        gimgid = this_client.group_img;
        gResId = intent.getExtras()
                       .getInt("gResId", - 1);
        // Overwrites the static id that getLastXmlId returns.
        dataid = intent.getExtras()
                       .getString("dataid", "");
        should_show_rating = intent.getExtras()
                                   .getBoolean("should_show_rating", false);
        nw_alert = intent.getExtras()
                         .getBoolean("nw_alert", false);
        time_message = intent.getExtras()
                             .getString("time_message", "");
        rootValueFromPortal = this_client.number;
        rootNameFromPortal = this_client.name;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar); // Attaching the layout to the toolbar object
    
        title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        // Placeholder title. TreeNormalInit replaces it with the current node's text once the XML
        // is shown.
        title.setText("Loading...");
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The built-in title is hidden because the custom TextView in the toolbar is used instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.toolbar_back);
    
        // The menu XML is in the "data" extra. Everything below depends on it parsing.
        PreInit(Filter.intentString(intent, "data"));
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        // The IVR_START and IVR_CLOSE events are both tagged with dataid, so they pair up per
        // tree.
        AnalyticManager.LogEventWithValue(AnalyticManager.IVR_START, dataid);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        AnalyticManager.LogEventWithValue(AnalyticManager.IVR_CLOSE, dataid);
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    
    @Override
    public void onPause()
    {
        Log.i("ShowActivity", "Pause");
        super.onPause();
        // When no call was made, pausing resets the phone state listener's singleton, if it
        // exists.
        if (! isCallMade && MyPhoneStateListener.getInstance() != null)
            MyPhoneStateListener.getInstance()
                    .reset();
    }
    
    @Override
    public void onBackPressed()
    {
        // A short back press moves up one level at a time instead of leaving at once.
        performBackAction();
    }
    
    /**
     * The back key is tracked here, so its key-up calls onBackPressed (one press moves up exactly
     * one level) unless holding it has already reached onKeyLongPress.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            event.startTracking();
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event)
    {
        // Holding back closes the whole tree at any depth, with the same slide-out animation as a
        // normal exit.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            return true;
        }
        
        return super.onKeyLongPress(keyCode, event);
    }
    
    /**
     * Moves one level up. It pops the segment added on entering current_node and relists the
     * parent with the left-swing animation. It finishes the activity when nothing is loaded yet
     * (current_node null, for example after an XML error or a dynamic redirect), when already at
     * the root, or when the node has no parent.
     */
    private void performBackAction()
    {
        if (current_node == null)
        {
            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            return;
        }
        if (current_node.equals(root_node))
        {
            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }
        else
        {
            if (current_node.getParentNode() != null)
            {
                // This pop must pair with the AddRight made when the node was entered. Skipping it
                // would leave a stale segment in every number built afterwards.
                NB.removeRight();
                TreeNormalInit(current_node.getParentNode(), false);
            }
            else
            {
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            }
        }
    }
    
    private void SearchInit()
    {
        // Typing filters live. Submitting only hides the keyboard, and returning false leaves
        // SearchView's default submit handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                Log.i(LOGTAG, "onQueryTextSubmit = " + query);
                return false;
            }
            
            @Override
            public boolean onQueryTextChange(String query)
            {
                Log.i(LOGTAG, "onQueryTextChange = " + query);
                // applyFilter ignores a query equal to the last one, so a later ACTION_SEARCH with
                // the same text through onNewIntent does nothing.
                applyFilter(query);
                // Schedules the delayed search log. Each keystroke restarts it.
                onIVRSearch(query);
                return false;
            }
        });
    }
    
    /**
     * Switches the list between the full tree and search hits. A non-empty query is split on
     * single spaces, and a node matches when its display text contains any word, ignoring case:
     * "bill pay" matches both "Billing" and "Payment". Two spaces in a row, or a leading space,
     * produce an empty word, which every text contains.
     */
    private void applyFilter(String new_filter)
    {
        if (current_filter.equals(new_filter)) { return; }
        current_filter = new_filter;
        // Clearing the query resets NB to the root segment alone and shows the root. Any depth
        // reached before searching is discarded.
        if (current_filter.isEmpty())
        {
            NB.Clear();
            NB.AddRight(getRootValue(), false, true, "0");
            TreeNormalInit(root_node, true);
            return;
        }
        Log.i(LOGTAG, "Search query = " + current_filter);
        String[] words = current_filter.split(" ");
        selectedList.clear();
        Node searchRoot = root_node;
    
        // Breadth-first walk over every descendant of the root, so hits come out level by level in
        // document order.
        Queue<Node> bfsQueue = new LinkedList<>();
        ArrayList<Node> base_childs = getAllChildren(searchRoot);
    
        for (Node c : base_childs)
        {
            Log.i(LOGTAG, "inspecting child = " + XMLH.getNodeDisplayText(c));
        
            // Input (type 4) and comment (type 8) nodes are skipped before being queued, so
            // nothing beneath them is searched either.
            if (XMLH.is(c, "t", INPUT_NODE))
                continue;
        
            if (XMLH.is(c, "t", COMMENT_NODE))
                continue;
            String text = XMLH.getNodeDisplayText(c);
            for (String word : words)
            {
                if (StringUtils.containsIgnoreCase(text, word))
                {
                    Log.i(LOGTAG, "inspecting " + text + word + "result = matched");
                    selectedList.add(c);
                    // The break stops after the first matching word, so a node is added at most
                    // once.
                    break;
                }
            }
    
            // Every non-skipped child is queued whether or not it matched, so matches deeper under
            // a non-matching node are still found.
            bfsQueue.add(c);
        }
        while (! bfsQueue.isEmpty())
        {
            ArrayList<Node> children = getAllChildren(bfsQueue.remove());
            for (Node c : children)
            {
                if (XMLH.is(c, "t", INPUT_NODE))
                    continue;
            
                if (XMLH.is(c, "t", COMMENT_NODE))
                    continue;
                String text = XMLH.getNodeDisplayText(c);
                for (String word : words)
                {
                    if (StringUtils.containsIgnoreCase(text, word))
                    {
                        Log.i(LOGTAG, "inspecting " + text + " - " + word + " result = matched");
                        selectedList.add(c);
                        break;
                    }
                }
                bfsQueue.add(c);
            }
        }
    
        Log.i(LOGTAG, "end of search");
        Log.i(LOGTAG, "found " + selectedList.size() + " jNode");
        // NB is left untouched here. searchItemClick rebuilds it from scratch for the chosen hit.
        TreeSearchInit();
    }
    
    private void PreInit(String xml)
    {
        // Logs the whole XML string before parsing it.
        Log.i(LOGTAG, xml);
        Init(xml);
    }
    
    private void Init(String xml)
    {
        this.NB.Clear();
        Log.i(LOGTAG, "FirstInit()");
        // A null document makes the activity show an error toast and finish. current_node is then
        // still null, which performBackAction handles.
        current_xml_doc = XMLH.loadXMLFromString(xml);
        if (current_xml_doc == null)
        {
            Log.i("Show", "xml error");
            Toast.makeText(getApplicationContext(), "ข้อมูลไม่ตูกต้อง", Toast.LENGTH_LONG)
                 .show();
            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }
        else
        {
            NodeList root = XMLH.getNodeListByTagname(current_xml_doc, "r");
            // The first "r" element is the tree root. Most methods read root_node, so they need
            // this line to have run.
            root_node = root.item(0);
            
            // A dynamic root is not shown as a tree. The portal number goes straight to
            // ConfirmActivity as both "main" and "number", and this activity finishes before the
            // header, NB or list are set up.
            if (XMLH.attr(root_node, "dynamic")
                    .equals("1"))
            {
                Intent intent = new Intent(this, ConfirmActivity.class);
                intent.putExtra("source", "dynamic");
                intent.putExtra("dataid", dataid);
                intent.putExtra("main", rootValueFromPortal);
                intent.putExtra("number", rootValueFromPortal);
                intent.putExtra("client", new Gson().toJson(this_client));
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                finish();
                return;
            }
            
            WorkhourRoutine();
            VisualInit();
            
            // Seeds NB with the root value and wait "0". Every later segment is appended after
            // this one.
            NB.AddRight(getRootValue(), false, true, "0");
            
            TreeNormalInit(root_node, true);
        }
    }
    
    /**
     * Shows a non-cancelable notice when the launch asked for one and a time message exists.
     * ${time_message} in the cached text is replaced by that message. The close button has no
     * listener, so pressing it only dismisses the dialog.
     */
    private void WorkhourRoutine()
    {
        if (nw_alert && time_message.length() > 0)
        {
            
            new android.app.AlertDialog.Builder(new ContextThemeWrapper(this, CallZen.getAppTheme())).setTitle(StringCache.get("TXT_WH_ALERT_TITLE"))
                                                                                        .setMessage(StringCache.get("TXT_WH_ALERT_CONTENT")
                                                                                                              .replace("${time_message}", time_message))
                                                                                        .setCancelable(false)
                                                                                        .setNegativeButton(StringCache.get("CLOSE"), null)
                                                                                        .create()
                                                                                        .show();
        }
    }
    
    /**
     * Shows the group image resource first as the default. It then tries the header named by the
     * root's "bg" attribute, where "0" or "" means none. The header is read from a cached PNG in
     * the private "headerImage" directory, or otherwise downloaded once as base64, shown and saved
     * there for next time.
     */
    private void VisualInit()
    {
        Log.i(LOGTAG, "VisualInit() with gResID = " + gResId);
    
        ((ImageView) findViewById(R.id.client_image)).setImageResource(gResId);
        final String header = XMLH.attr(root_node, "bg");
        Log.d("-------------", header);
        // The check needs "bg" to be non-null, because equals is called on it directly.
        if (! header.equals("0") && ! header
                .isEmpty())
        {
            Log.d(LOGTAG, "Found header = " + header);
            final File saved_image = new File(getApplicationContext().getDir("headerImage", Context.MODE_PRIVATE) + "/" + header + ".png");
            final AQuery aq = new AQuery(getWindow().getDecorView()
                                                    .getRootView());
            if (saved_image.exists())
            {
                Log.d(LOGTAG, "Found file = " + header + ".png");
                aq.id(R.id.client_image)
                  .image(saved_image, 0);
            }
            else
            {
                Log.d(LOGTAG, "Not Found");
                // Asks the server for resource "Resource" with rid set to the header name. Errors
                // and missing connectivity are ignored, which leaves the default image in place.
                new ServerHandler(CallZen.getAppContext()).Request("Resource", new String[][]{{"rid", header}}, new OnRequestComplete()
                {
                    @Override
                    public void execute(final String base64)
                    {
                        if (base64 != null)
                        {
                            Log.d(LOGTAG, "Downloaded");
                            Bitmap bitmap = null;
                            try
                            {
                                // A failed decode is only printed. bitmap then stays null, and the
                                // image is neither shown nor saved.
                                byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
                                bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                            }
                            catch (Exception E)
                            {
                                E.printStackTrace();
                            }
                            if (bitmap != null)
                            {
                                Log.d(LOGTAG, "Apply");
                                // The image is shown before it is written, so a failed save still
                                // leaves the downloaded header on screen.
                                aq.id(R.id.client_image)
                                  .image(bitmap);
                                FileOutputStream fOut = null;
                                try
                                {
                                    fOut = new FileOutputStream(saved_image);
                                    // PNG is lossless, so the quality value 100 has no effect on
                                    // the output.
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            
                                }
                                catch (Exception E)
                                {
                                    E.printStackTrace();
                                }
                                finally
                                {
                                    // The close call is always attempted. Throwable is caught, so
                                    // a stream that failed to open (still null) does not escape.
                                    try{ fOut.close(); }catch(Throwable t){}
                                }
                            }
        
                        }
                    }
                }, new OnRequestError()
                {
                    @Override
                    public void execute(Exception E)
                    {
                        //do nothing
                    }
                }, new OnNoInternetConnection()
                {
                    @Override
                    public void execute(NoInternetException E)
                    {
                        //do nothing
                    }
                });
            }
        }
    }
    
    /**
     * Lists the element children of new_node and makes it current_node. Callers must have already
     * changed NB to match: they push when going down and pop when going up. to_right picks the
     * animation, where true (root or going deeper) swings rows in from the right and false (going
     * back) from the left.
     */
    private void TreeNormalInit(Node new_node, boolean to_right)
    {
        Log.i(LOGTAG, "TreeNormalInit()");
        current_node = new_node;
        // Clears the old list before replacing it. That list is also held by the previous adapter,
        // which is discarded on the next lines.
        selectedList.clear();
        selectedList = getAllChildren(current_node);
        title.setText(XMLH.getNodeDisplayText(current_node));
        // The adapter gets the same list object as selectedList, so click positions index the rows
        // shown.
        normalAdapter = new TreeNormalAdapter(this, selectedList);
        if (to_right)
        {
            SwingRightInAnimationAdapter swingInAnimationAdapter = new SwingRightInAnimationAdapter(normalAdapter);
            swingInAnimationAdapter.setAbsListView(myList);
            QuickReturnAdapter quickReturnAdapter = new QuickReturnAdapter(swingInAnimationAdapter);
            myList.setAdapter(quickReturnAdapter);
        }
        else
        {
            SwingLeftInAnimationAdapter swingInAnimationAdapter = new SwingLeftInAnimationAdapter(normalAdapter);
            swingInAnimationAdapter.setAbsListView(myList);
            QuickReturnAdapter quickReturnAdapter = new QuickReturnAdapter(swingInAnimationAdapter);
            myList.setAdapter(quickReturnAdapter);
        }
        
        // A new attacher is created for each adapter, and the normal click listener is set through
        // it.
        quickReturnAttacher = QuickReturnAttacher.forView(myList);
        quickReturnAttacher.addTargetView(quickReturnTarget, 0, dpToPx(this, 100));
        if (quickReturnAttacher instanceof AbsListViewQuickReturnAttacher)
        {
            ((AbsListViewQuickReturnAttacher) quickReturnAttacher).setOnItemClickListener(normalItemClick);
        }
        normalAdapter.notifyDataSetChanged();
    }
    
    /**
     * Shows the hits that applyFilter left in selectedList and routes clicks to searchItemClick.
     * current_node and the title are left as they were.
     */
    private void TreeSearchInit()
    {
        Log.i(LOGTAG, "TreeSearchInit()");
        searchAdapter = new TreeSearchAdapter(this, selectedList);
        Log.i(LOGTAG, "TreeSearchInit() - create adapter success");
        SwingRightInAnimationAdapter swingInAnimationAdapter = new SwingRightInAnimationAdapter(searchAdapter);
        swingInAnimationAdapter.setAbsListView(myList);
        QuickReturnAdapter quickReturnAdapter = new QuickReturnAdapter(swingInAnimationAdapter);
        myList.setAdapter(quickReturnAdapter);
    
        Log.i(LOGTAG, "TreeSearchInit() - set adapter to listview success");
        quickReturnAttacher = QuickReturnAttacher.forView(myList);
        quickReturnAttacher.addTargetView(quickReturnTarget, 0, dpToPx(this, 100));
        if (quickReturnAttacher instanceof AbsListViewQuickReturnAttacher)
        {
            ((AbsListViewQuickReturnAttacher) quickReturnAttacher).setOnItemClickListener(searchItemClick);
        }
    
        Log.i(LOGTAG, "TreeSearchInit() - set method sucess");
        searchAdapter.notifyDataSetChanged();
        Log.i(LOGTAG, "TreeSearchInit() - notified success");
    }
    
    /**
     * Handles taps in the normal list. Comment nodes show their description and do nothing else.
     * Branches push a segment and descend. Leaves push a segment, build the number, log it, pop it
     * again and open ConfirmActivity, so NB is unchanged when the user returns.
     */
    private AdapterView.OnItemClickListener normalItemClick       = new AdapterView.OnItemClickListener()
                                                      {
                                                          @Override
                                                          public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                                                          {
                // The position is used directly as an index into selectedList, which must still be
                // the list this adapter was built from.
                Node jNode = selectedList.get(position);
                if (XMLH.is(jNode, "t", COMMENT_NODE))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(TreeActivity.this);
                    builder.setCancelable(true);
                    builder.setMessage(XMLH.getNodeDescText(jNode));
                    builder.setNegativeButton("Close", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface di, int id)
                        {
                            di.dismiss();
                        }
                    });
                    builder.create()
                           .show();
                    // Clears the tapped selection so the comment row does not stay highlighted.
                    myList.clearChoices();
                    normalAdapter.notifyDataSetChanged();
                    return;
                }
            
                Bundle bundle = new Bundle();
            
                // hasChildNodes counts every DOM child, text included. Type 99 entries always take
                // the leaf path, even when they have children.
                if (! XMLH.is(jNode, "t", CALL_NODE) && jNode.hasChildNodes())
                {
                    // An input branch opens the dialog in "child" mode. Nothing is pushed yet,
                    // because onDialogPositiveClick pushes the typed value and descends.
                    if (XMLH.attr(jNode, "t")
                            .equals(INPUT_NODE))
                    {
                        bundle.putString("mode", "child");
                        bundle.putString("wait", XMLH.attr(jNode, "wait"));
                        bundle.putString("title", getNodeNameWithRootCheck(jNode));
                        bundle.putString("value", XMLH.attr(jNode, "v"));
                        DialogFragment newFragment = new InputDialog();
                        info_node_temp = jNode;
                        ((InputDialog) newFragment).xNode = jNode;
                        newFragment.setArguments(bundle);
                        newFragment.show(getFragmentManager(), "diag");
    
                    }
                    else
                    {
    
                        current_node = jNode;

                        // A wait node pushes commas instead of its value. v="3" pushes ",,,", with
                        // flags false and true and wait "2".
                        if (XMLH.attr(jNode, "t")
                                .equals(WAIT_NODE))
                        {
                            Log.i("TRAVERSE", "parent wait");
                            int wait_time = Integer.parseInt(XMLH.attr(jNode, "v"));
                            final char[] sleep = new char[wait_time];
                            Arrays.fill(sleep, ',');
                            String wait_string = new String(sleep);
        
                            NB.AddRight(wait_string, XMLH.attr(jNode, "t")
                                                         .equals(NEW_NODE), ! XMLH.attr(jNode, "t")
                                                                              .equals(NOACTION_NODE),"2");
                        }
                        else
                        {
                            Log.i("TRAVERSE", "parent other");
                            // The flags passed are whether the node is type 2 and whether it is
                            // not type 3. The wait is the node's "wait" attribute for type 1 or 4,
                            // and "2" for every other type.
                            NB.AddRight(XMLH.attr(jNode, "v"), XMLH.attr(jNode, "t")
                                                                    .equals(NEW_NODE), ! XMLH.attr(jNode, "t")
                                                                                         .equals(NOACTION_NODE), (XMLH.attr(jNode, "t")
                                                                                                               .equals(ADD_NODE) || XMLH.attr(jNode, "t")
                                                                                                                                       .equals(INPUT_NODE)) ? XMLH
                                    .attr(jNode, "wait") : "2");
                        }
    
                        selectedList.clear();
                        selectedList = getAllChildren(jNode);
    
                        TreeNormalInit(jNode, true);
                    }
                }
                else
                {
                    // An input leaf opens the dialog in "nochild" mode. onDialogPositiveClick then
                    // builds and launches the call.
                    if (XMLH.attr(jNode, "t")
                            .equals(INPUT_NODE))
                    {
                        bundle.putString("mode", "nochild");
                        bundle.putString("wait", XMLH.attr(jNode, "wait"));
                        bundle.putString("title", getNodeNameWithRootCheck(jNode));
                        bundle.putString("value", XMLH.attr(jNode, "v"));
                        info_node_temp = jNode;
                        DialogFragment newFragment = new InputDialog();
                        ((InputDialog) newFragment).xNode = jNode;
                        newFragment.setArguments(bundle);
                        newFragment.show(getFragmentManager(), "diag");
                    }
                    else if (XMLH.attr(jNode, "t")
                                 .equals(TEXTINFO_NODE))
                    {
    
                        // The segment is pushed only so BuildAll can log the full path. It is
                        // popped straight after, so returning from the info screen finds NB at
                        // this level.
                        NB.AddRight(XMLH.attr(jNode, "v"), XMLH.is(jNode, "t", NEW_NODE), ! XMLH.is(jNode, "t", NOACTION_NODE), (XMLH.is(jNode, "t", ADD_NODE) || XMLH
                                            .is(jNode, "t", INPUT_NODE)) ? XMLH.attr(jNode, "wait") : "2");
                        
                        StatHelper.put(StatHelper.CLICK_ON_IVR, dataid, NB.BuildAll());
                        
                        NB.removeRight();
                        Intent intent = new Intent(TreeActivity.this, ConfirmActivity.class);
                        intent.putExtra("source", "text");
                        intent.putExtra("path", GetFullPath(jNode));
                        intent.putExtra("dataid", dataid);
                        // The info screen receives the node's textinfo attribute as "resID", plus
                        // the readable path and the client record.
                        intent.putExtra("resID", XMLH.attr(jNode, "textinfo"));
                        intent.putExtra("client", new Gson().toJson(this_client));
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    
                    }
                    else if (XMLH.attr(jNode, "t")
                                 .equals(IMGINFO_NODE))
                    {
                        
                        NB.AddRight(XMLH.attr(jNode, "v"), XMLH.is(jNode, "t", NEW_NODE), ! XMLH.is(jNode, "t", NOACTION_NODE), (XMLH.is(jNode, "t", ADD_NODE) || XMLH
                                            .is(jNode, "t", INPUT_NODE)) ? XMLH.attr(jNode, "wait") : "2");
                        
                        StatHelper.put(StatHelper.CLICK_ON_IVR, dataid, NB.BuildAll());
                        
                        NB.removeRight();
                        Intent intent = new Intent(TreeActivity.this, ConfirmActivity.class);
                        intent.putExtra("source", "image");
                        intent.putExtra("path", GetFullPath(jNode));
                        intent.putExtra("dataid", dataid);
                        // Same as the text case, but the "imageinfo" attribute is sent as "resID"
                        // and the source is "image".
                        intent.putExtra("resID", XMLH.attr(jNode, "imageinfo"));
                        intent.putExtra("client", new Gson().toJson(this_client));
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    
                    }
                    else
                    {

                        NB.AddRight(XMLH.attr(jNode, "v"), XMLH.is(jNode, "t", NEW_NODE), ! XMLH.is(jNode, "t", NOACTION_NODE), (XMLH.is(jNode, "t", ADD_NODE) || XMLH
                                            .is(jNode, "t", INPUT_NODE)) ? XMLH.attr(jNode, "wait") : "2");
                        
                        // NB.Build runs while the leaf segment is still pushed, so the number sent
                        // includes it.
                        bundle.putString("number", NB.Build());
                        bundle.putString("path", GetFullPath(jNode));
                        bundle.putString("main", getRootName());
                        bundle.putString("sub", getNodeNameWithRootCheck(jNode));
                        bundle.putString("gimgid", gimgid);
                        bundle.putString("imgid", imgid);
                        bundle.putString("notice", getNotice());
                        // The "workhour" extra carries the launch time_message, not the root's
                        // workhour attribute.
                        bundle.putString("workhour", time_message);
                        
                        StatHelper.put(StatHelper.CLICK_ON_IVR, dataid, NB.BuildAll());
                        // Pops the leaf segment so NB is back at the current level when
                        // ConfirmActivity returns here.
                        NB.removeRight();
                        Intent intent = new Intent(TreeActivity.this, ConfirmActivity.class);
                        intent.putExtra("source", "normal");
                        intent.putExtra("dataid", dataid);
                        intent.putExtra("title", XMLH.getNodeDisplayText(jNode));
                        intent.putExtra("client", new Gson().toJson(this_client));
                        intent.putExtra("should_show_rating", should_show_rating);
                        intent.putExtras(bundle);
                        
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    
                    }
                }
                            }
        };
    
    /**
     * Handles taps on search hits. NB is rebuilt from scratch: the hit's segment first, then each
     * ancestor added on the left up to the root, and finally the root's "b". Example: root b
     * "021234567", child v "1", hit v "3" gives segments 021234567, 1, 3. Wait nodes contribute
     * commas through getDialValue.
     */
    private AdapterView.OnItemClickListener searchItemClick = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // The query is logged when a hit is picked, separately from the delayed log that
            // onIVRSearch schedules.
            if (! current_filter.isEmpty())
                StatHelper.put(StatHelper.SEARCH_ON_IVR, dataid, current_filter);
            
            Node jNode = selectedList.get(position);
            NB.Clear();
            NB.AddRight(getDialValue(jNode), XMLH.is(jNode, "t", NEW_NODE), ! XMLH.is(jNode, "t", NOACTION_NODE), (XMLH.is(jNode, "t", ADD_NODE) || XMLH
                                .is(jNode, "t", INPUT_NODE)) ? XMLH.attr(jNode, "wait") : "2");
            
            // rebuild the number from the selected node up to the root
            Node parentNode = jNode.getParentNode();
            // The walk requires the hit to be a descendant of root_node. applyFilter only collects
            // such nodes.
            while (! parentNode.equals(root_node))
            {
                NB.AddLeft(getDialValue(parentNode), XMLH.is(parentNode, "t", NEW_NODE), ! XMLH.is(parentNode, "t", NOACTION_NODE), (XMLH.is(parentNode, "t", ADD_NODE) || XMLH
                                   .is(parentNode, "t", INPUT_NODE)) ? XMLH.attr(parentNode, "wait") : "2");
                parentNode = parentNode.getParentNode();
            }
            // Uses the root's "b" attribute directly, not getRootValue, so the portal number is
            // not used on this path.
            NB.AddLeft(XMLH.attr(root_node, "b"), false, true, "0");
            
            // A hit with children becomes current_node and its children are listed. NB now matches
            // that node's path, so back pops correctly from here.
            if (jNode.hasChildNodes())
            {
                StatHelper.put(StatHelper.CLICK_ON_IVR_SEARCH_RESULT, dataid, NB.BuildAll());
                TreeNormalInit(jNode, true);
                return;
            }
            
            Bundle bundle = new Bundle();
            if (XMLH.attr(jNode, "t")
                    .equals(INPUT_NODE))
            {
                bundle.putString("mode", "nochild");
                bundle.putString("wait", XMLH.attr(jNode, "wait"));
                bundle.putString("title", getNodeNameWithRootCheck(jNode));
                bundle.putString("value", XMLH.attr(jNode, "v"));
                // The dialog adds the typed segment itself, as on the normal path.
                NB.removeRight();
                info_node_temp = jNode;
                DialogFragment newFragment = new InputDialog();
                ((InputDialog) newFragment).xNode = jNode;
                newFragment.setArguments(bundle);
                newFragment.show(getFragmentManager(), "diag");
            }
            else if (XMLH.attr(jNode, "t")
                         .equals(TEXTINFO_NODE))
            {
                // Logs the full number with the leaf segment still present, then pops it, as on
                // the normal path.
                StatHelper.put(StatHelper.CLICK_ON_IVR_SEARCH_RESULT, dataid, NB.BuildAll());
                
                NB.removeRight();
                Intent intent = new Intent(TreeActivity.this, ConfirmActivity.class);
                intent.putExtra("source", "text");
                intent.putExtra("path", GetFullPath(jNode));
                intent.putExtra("dataid", dataid);
                intent.putExtra("resID", XMLH.attr(jNode, "textinfo"));
                intent.putExtra("client", new Gson().toJson(this_client));
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
            else if (XMLH.attr(jNode, "t")
                         .equals(IMGINFO_NODE))
            {
                StatHelper.put(StatHelper.CLICK_ON_IVR_SEARCH_RESULT, dataid, NB.BuildAll());
                
                NB.removeRight();
                Intent intent = new Intent(TreeActivity.this, ConfirmActivity.class);
                intent.putExtra("source", "image");
                intent.putExtra("path", GetFullPath(jNode));
                intent.putExtra("dataid", dataid);
                intent.putExtra("resID", XMLH.attr(jNode, "imageinfo"));
                intent.putExtra("client", new Gson().toJson(this_client));
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
            else
            {
                // Built while the leaf segment is pushed. Unlike the normal path, no
                // should_show_rating extra is added here.
                bundle.putString("number", NB.Build());
                bundle.putString("path", GetFullPath(jNode));
                bundle.putString("main", getRootName());
                bundle.putString("sub", getNodeNameWithRootCheck(jNode));
                bundle.putString("gimgid", gimgid);
                bundle.putString("imgid", imgid);
                bundle.putString("notice", getNotice());
                bundle.putString("workhour", time_message);
                
                StatHelper.put(StatHelper.CLICK_ON_IVR_SEARCH_RESULT, dataid, NB.BuildAll());
                NB.removeRight();
                Intent intent = new Intent(TreeActivity.this, ConfirmActivity.class);
                intent.putExtra("source", "normal");
                intent.putExtra("dataid", dataid);
                intent.putExtra("title", XMLH.getNodeDisplayText(jNode));
                intent.putExtra("client", new Gson().toJson(this_client));
                intent.putExtras(bundle);
                
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        }
    };
    
    /**
     * Called by InputDialog on confirm. The pushed segment is prevalue + typed digits + postvalue;
     * for example "*", "1234" and "#" give "*1234#". The wait comes from the dialog.
     */
    @Override
    public void onDialogPositiveClick(InputDialog dialog)
    {
        String preValue  = getPreValue(dialog.xNode);
        String postValue = getPostValue(dialog.xNode);
        String value     = preValue + dialog.getInput() + postValue;
        // "nochild" mode treats the input as the final segment: push it, build, log, pop and open
        // ConfirmActivity.
        if (dialog.mode.equals("nochild"))
        {
            Bundle bundle = new Bundle();
            NB.AddRight(value, false, true, dialog.getWait());
            bundle.putString("number", NB.Build());
            bundle.putString("path", GetFullPath(dialog.xNode));
            bundle.putString("main", getRootName());
            bundle.putString("sub", getNodeNameWithRootCheck(dialog.xNode));
            bundle.putString("gimgid", gimgid);
            bundle.putString("imgid", imgid);
            bundle.putString("notice", getNotice());
            bundle.putString("workhour", time_message);
            
            StatHelper.put(StatHelper.CLICK_ON_IVR, dataid, NB.BuildAll());
            
            NB.removeRight();
            
            Intent intent = new Intent(TreeActivity.this, ConfirmActivity.class);
            intent.putExtra("source", "normal");
            intent.putExtra("dataid", dataid);
            intent.putExtra("title", XMLH.getNodeDisplayText(dialog.xNode));
            intent.putExtra("client", new Gson().toJson(this_client));
            intent.putExtra("should_show_rating", should_show_rating);
            intent.putExtras(bundle);
            
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }
        else
        {
            // "child" mode keeps the typed segment and descends into the input node. back later
            // pops exactly this segment.
            NB.AddRight(value, false, true, dialog.getWait());
            selectedList.clear();
            selectedList = getAllChildren(dialog.xNode);
            TreeNormalInit(dialog.xNode, true);
        }
    }
    
    /**
     * Nothing needs undoing, because segments are only pushed after a positive click.
     */
    @Override
    public void onDialogNegativeClick(InputDialog dialog)
    {
        // User touched the dialog's negative button
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.tree_menu, menu);
        // Get the SearchView and set the searchable configuration
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // searchView only exists after the menu is created, so SearchInit and onNewIntent rely on
        // this method having run.
        searchView = (SearchView) searchItem.getActionView();
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Links the view to this activity's searchable configuration, so submitting can deliver
        // ACTION_SEARCH back to onNewIntent.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Hides the keyboard whenever the search view loses focus.
                if (! hasFocus)
                {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
        // The hint names the root by getRootName, which is the portal name for a dynamic root.
        searchView.setQueryHint("Search in " + getRootName());
        SearchInit();
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The toolbar's back arrow moves up one level, the same as a short back press.
                performBackAction();
                break;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Lists every child of r, not only elements, and adds a synthetic "Call now!" element of type
     * 99. The element belongs to a fresh Document and is never attached, so it has no parent and
     * exists only as a list entry. If building it throws, the error is logged with the root's "b"
     * value and the plain children are returned.
     */
    private ArrayList<Node> getAllChildren_AppendCallNode(Node r)
    {
        ArrayList<Node> result = new ArrayList<Node>();
    
        NodeList childNodes = XMLH.getAllChildNode(r);
        for (int i = 0, j = childNodes.getLength(); i < j; i ++)
        {
            result.add(childNodes.item(i));
        }
    
    
        try
        {
            Document newDoc = DocumentBuilderFactory.newInstance()
                                                    .newDocumentBuilder()
                                                    .newDocument();
            Element newElement = newDoc.createElement("i");
            newElement.setAttribute("t", CALL_NODE);
            newElement.setAttribute("d", "Call now!");
            newElement.setAttribute("image", "");
            newElement.setAttribute("preload", "");
    
            result.add(newElement);
            call_now_parent = r;
        }
        catch (Exception E)
        {
            ExceptionHandler.Log(E, "[root base = " + XMLH.attr(root_node, "b") + "]");
        }
    
    
        return result;
    }
    
    /**
     * Returns only element children of r, in document order, skipping whitespace text and other
     * node types. The result is an empty list when r has no element children.
     */
    private ArrayList<Node> getAllChildren(Node r)
    {
        ArrayList<Node> result = new ArrayList<Node>();
    
        NodeList childNodes = XMLH.getAllChildNode(r);
        for (int i = 0, j = childNodes.getLength(); i < j; i ++)
        {
            if (childNodes.item(i)
                    .getNodeType() == Element.ELEMENT_NODE)
            {
                result.add(childNodes.item(i));
            }
        }
    
        return result;
    }
    
    /**
     * Adds a synthetic "Vote" element of type 98, built in a new Document, to the given list. It
     * then returns that same list object.
     */
    private ArrayList<Node> appendVoteNode(ArrayList<Node> other_nodes)
    {
    
        try
        {
            Document newDoc = DocumentBuilderFactory.newInstance()
                                                    .newDocumentBuilder()
                                                    .newDocument();
            Element newElement = newDoc.createElement("i");
            newElement.setAttribute("t", VOTE_NODE);
            newElement.setAttribute("d", "Vote");
            newElement.setAttribute("desc", "Let us know that you want full version of this company's call center.");
            newElement.setAttribute("image", "");
            newElement.setAttribute("preload", "");
        
            other_nodes.add(newElement);
        }
        catch (Exception E)
        {
            ExceptionHandler.Log(E, "[root base = " + XMLH.attr(root_node, "b") + "]");
        }
    
        return other_nodes;
    }
    
    /**
     * Builds the readable path from the root down to jNode, with ➜ between names; for example
     * "Main ➜ Support ➜ Billing". It walks up through parents until it reaches type 0. Every node
     * on the way needs a numeric "t" attribute, and the chain must reach a type-0 node. For the
     * root itself it returns just getRootName().
     */
    private String GetFullPath(Node jNode)
    {
        int type = Integer.parseInt(XMLH.attr(jNode, "t"));
        String orgString = "";
        if (type == 0)
            orgString += getRootName();
        else
            orgString += "" + XMLH.getNodeDisplayText(jNode);
        
        while (type != 0)
        {
            jNode = jNode.getParentNode();
            type = Integer.parseInt(XMLH.attr(jNode, "t"));
            if (type == 0)
            {
                orgString = getRootName() + " \u279C " + orgString;
            }
            else
            {
                orgString = XMLH.getNodeDisplayText(jNode) + " \u279C " + orgString;
            }
        }
        return orgString;
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        // Only ACTION_SEARCH intents are handled. setQuery with false updates the text without
        // submitting again, and the filter is then applied directly.
        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
            String query = intent.getStringExtra(SearchManager.QUERY);
            searchView.setQuery(query, false);
            applyFilter(query);
        }
    }
    
    /**
     * Debounces search logging. Each call cancels the pending log, and a non-empty term schedules
     * a new one after logger_delay (3000 ms), so only a term left unchanged for three seconds is
     * logged. An empty or null term only cancels. The handler is created on first use, bound to
     * the calling thread's looper.
     */
    protected void onIVRSearch(final String _searchTerm)
    {
        if(logger_handler == null)
            logger_handler = new Handler();
        if(search_logger != null) {
            logger_handler.removeCallbacks(search_logger);
            search_logger = null;
        }
        if(_searchTerm != null && _searchTerm.length() > 0) {
            search_logger = new Runnable()
            {
                @Override public void run()
                {
                    StatHelper.put(StatHelper.SEARCH_ON_IVR, dataid, _searchTerm);
                }
            };
    
            logger_handler.postDelayed(search_logger, logger_delay);
        }
    }
    
    
    /**
     * These are the node type codes held in attribute "t".
     */
    private final String ROOT_NODE          = "0";
    private final String ADD_NODE           = "1";
    private final String NEW_NODE           = "2";
    private final String NOACTION_NODE      = "3";
    private final String INPUT_NODE         = "4";
    private final String WAIT_NODE          = "5";
    private final String TEXTINFO_NODE      = "6";
    private final String IMGINFO_NODE       = "7";
    private final String COMMENT_NODE       = "8";
    /**
     * Types 99 and 98 appear only on synthetic entries created in code, never as read from the
     * XML.
     */
    private final String CALL_NODE          = "99";
    private final String VOTE_NODE          = "98";
    private byte[] treeIcon;
    /**
     * First "r" element of current_xml_doc, set in Init. The getters above and the search all read
     * it.
     */
    private Node       root_node;
    private String     bannerType;
    private String     bannerData;
    private int        bg_color;
    private int        font_color;
    private int        divider_color;
    private CallDestinationCollection cdc;
    
    /**
     * Search-mode rows show a hit's name with its ancestor path underneath. Every row uses a
     * single layout.
     */
    private class TreeSearchAdapter extends TreeNormalAdapter
    {
        public TreeSearchAdapter(Context c, ArrayList<Node> list)
        {
            super(c, list);
        }
        
        /**
         * Returns the ancestors only, without the node itself, and uses the root's own display
         * text. Example: a hit under "Support" under root "Main" first sets orgString to
         * "Support", then adds " ➜ ", then adds "Main", giving "Main ➜ Support". A direct child of
         * the root gives just "Main".
         */
        private String GetPath(Node jNode)
        {
            int type = Integer.parseInt(XMLH.attr(jNode, "t"));
            String orgString = "";
            while (type != 0)
            {
                jNode = jNode.getParentNode();
                type = Integer.parseInt(XMLH.attr(jNode, "t"));
                orgString = XMLH.getNodeDisplayText(jNode) + orgString;
                if (type != 0)
                {
                    orgString = " \u279C " + orgString;
                }
            }
            return orgString;
        }
        
        @Override
        public View getView(int pos, View convertView, ViewGroup parent)
        {
            Log.i(LOGTAG, "Search mode getView pos = " + pos);
            Log.i(LOGTAG, "Search mode mListItems size = " + mListItems.size());
            Node jNode = mListItems.get(pos);
            if (convertView == null)
                convertView = mLayoutInflater.inflate(R.layout.sublayout_v2_activity_tree_search_child_0, null);
            TextView tv_info = (TextView) convertView.findViewById(R.id.child_title);
            TextView tv_path = (TextView) convertView.findViewById(R.id.child_subtitle);
            tv_info.setText(XMLH.getNodeDisplayText(jNode));
            tv_path.setText(GetPath(jNode));
            Log.i(LOGTAG, "Subtile = " + GetPath(jNode));
            
            return convertView;
        }
    }
    
    /**
     * Normal-mode rows. Nodes without description text use one-line layout child_1, tagged
     * "type1". Nodes with a description use layout child_0 with a subtitle, tagged "type0". A
     * recycled view is reused only when its tag matches the layout needed, and otherwise a new one
     * is inflated.
     */
    private class TreeNormalAdapter extends BaseAdapter
    {
        protected ArrayList<Node> mListItems;
        protected LayoutInflater mLayoutInflater;
        
        public TreeNormalAdapter(Context context, ArrayList<Node> list)
        {
            // Keeps the list object it is given, not a copy, so clearing selectedList also empties
            // this adapter.
            this.mListItems = list;
            mLayoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public int getCount()
        {
            return mListItems.size();
        }
        
        @Override
        public View getView(final int pos, View convertView, ViewGroup parent)
        {
            Node jNode = mListItems.get(pos);
            if (XMLH.getNodeDescText(jNode) == null || XMLH.getNodeDescText(jNode)
                                                           .isEmpty())
            {
                // getTag().toString() needs every recycled view to carry a tag, which this method
                // sets on each view it returns.
                if (convertView == null || ! convertView.getTag()
                                                        .toString()
                                                        .equals("type1"))
                    convertView = mLayoutInflater.inflate(R.layout.sublayout_v2_activity_tree_child_1, null);
                
                TextView tv_info = (TextView) convertView.findViewById(R.id.child_title);
                tv_info.setText(XMLH.getNodeDisplayText(jNode));
                convertView.setTag("type1");
            }
            else
            {
                if (convertView == null || ! convertView.getTag()
                                                        .toString()
                                                        .equals("type0"))
                    convertView = mLayoutInflater.inflate(R.layout.sublayout_v2_activity_tree_child_0, null);
                
                TextView tv_info = (TextView) convertView.findViewById(R.id.child_title);
                TextView tv_path = (TextView) convertView.findViewById(R.id.child_subtitle);
                tv_info.setText(XMLH.getNodeDisplayText(jNode));
                tv_path.setText(XMLH.getNodeDescText(jNode));
                convertView.setTag("type0");
            }
            
            return convertView;
        }
        
        /**
         * Returns null, and getItemId returns 0. The click listeners do not use them; they index
         * selectedList by position instead.
         */
        @Override
        public Object getItem(int pos)
        {
            return null;
        }
        
        @Override
        public long getItemId(int pos)
        {
            return 0;
        }
        
        protected class ViewHolder
        {
            protected RelativeLayout item_base;
            protected ImageView      item_type_image;
            protected ImageView      item_image;
            protected TextView       item_text_main;
            protected MarqueeTextView      item_text_sub;
        }
    }
    
}
