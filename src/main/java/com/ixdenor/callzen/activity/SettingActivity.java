/*
 * Shows the settings screen with a toolbar and the shared navigation drawer. onCreate installs the
 * crash handler and theme, commits a SettingFragment into R.id.content, and hands the drawer
 * position 2, which the drawer callback skips. The fragment loads preferences from the
 * user_setting XML and relabels them with StringCache texts. It removes the personalization and
 * debug categories, and on each resume it shows either the login category or the logged-in
 * category. Back presses and the back key both finish with a fade. SettingAdapter and clickHandler
 * draw rows and run actions keyed by the pref list, reading and writing the same default
 * SharedPreferences.
 */
package com.ixdenor.callzen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zalnolia.callzen.beta.R;
import com.ixdenor.callzen.activity.news.NewsListActivity;
import com.ixdenor.callzen.application.CallZen;
import com.ixdenor.callzen.application.ContextWrapper;
import com.ixdenor.callzen.database.StringCache;
import com.ixdenor.callzen.debug.LoginActivity;
import com.ixdenor.callzen.fragment.MainNavDrawerFragment;
import com.ixdenor.callzen.manager.LoginManager;
import com.ixdenor.callzen.util.ExceptionHandler;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Settings screen. A PreferenceFragment holds the content, and the shared navigation drawer is set
 * up as drawer item 2.
 */
public class SettingActivity extends AppCompatActivity implements MainNavDrawerFragment.NavigationDrawerCallbacks
{
    private static final String TAG = "SettingActivity";
    private Toolbar toolbar;
    private MainNavDrawerFragment mNavigationDrawerFragment;
    private DrawerLayout mDrawerLayout;
    private ActionBar actionBar;
    /**
     * Set in onCreate and read by the adapter, the click handler and the static fragment's
     * listeners as their Context for intents and dialogs.
     */
    private static Activity activity;
    private ListView settingListView;
    private SharedPreferences sharedPrefs;
    private SettingAdapter settingAdapter;
    /**
     * Held statically so onResume can add back whichever category an earlier pass removed, because
     * findPreference cannot find a category once it is off the screen. Both are assigned in the
     * fragment's onCreate while both are still attached.
     */
    public static PreferenceCategory prefCatLogin, prefCatLogon;
    /**
     * Row order for the adapter and the click handler: position i is pref.get(i), so position 4 is
     * "prefReset" and position 5 is "prefVersion".
     */
    private ArrayList<String> pref = new ArrayList<String>(Arrays.asList("prefCall", "prefLog", "prefFeedbackButton"
                                                                         , "prefTutorial", "prefReset", "prefVersion"));

    @Override
    public void onNavigationDrawerItemSelected(int position)
    {
        // Positions map to 0 PortalActivity, 1 FavRecentActivity, 2 this screen, 3
        // FeedbackActivity, 4 and 5 the store page, and 6 NewsListActivity. The position != 2 test
        // passes in every case except case 2, so choosing this screen's own entry does nothing.
        switch(position)
        {
            case 0:
                if(position != 2)
                {
                    startActivity(new Intent(this, PortalActivity.class));
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
                break;
            case 1:
                if(position != 2)
                {
                    startActivity(new Intent(this, FavRecentActivity.class));
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
                break;
            case 2:
                if(position != 2)
                {
                    startActivity(new Intent(this, SettingActivity.class));
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
                break;
            case 3:
                if(position != 2)
                {
                    // feedback
                    startActivity(new Intent(this, FeedbackActivity.class));
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
                break;
            case 4:
                if(position != 2)
                {
                    // open the store page, falling back to the web page
                    Uri uri = Uri.parse("market://details?id=" + CallZen.getAppContext().getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        // If no installed app handles the market: scheme, startActivity throws
                        // ActivityNotFoundException, and the catch opens the same package id on
                        // the http store page.
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + CallZen.getAppContext().getPackageName())));
                    }
                }
                break;
            case 5:
                if(position != 2)
                {
                    // Runs the same store-page action as case 4, including the http fallback.
                    Uri uri = Uri.parse("market://details?id=" + CallZen.getAppContext().getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + CallZen.getAppContext().getPackageName())));
                    }
                }
                break;
            case 6:
                if(position != 2)
                {
                    startActivity(new Intent(this, NewsListActivity.class));
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
                break;
            default:
        }
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        // Wraps the base context first with the app's ContextWrapper for the locale built from
        // "th", then with ViewPump. attachBaseContext runs before onCreate, so the layout inflated
        // there already goes through both wrappers.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(ContextWrapper.wrap(base, new Locale("th"))));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler))
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

        CallZen.setupTheme(this);

        setContentView(R.layout.layout_v2_activity_setting);
        // Stored statically because the static SettingFragment's listeners reach this activity
        // through it.
        activity = this;
        // The fragment goes through the platform FragmentManager because PreferenceFragment is a
        // platform fragment. The drawer fragment below is looked up through the support manager.
        getFragmentManager().beginTransaction().replace(R.id.content, new SettingFragment()).commit();
        // Read by the adapter for the checkbox state and written by the click handler's toggles.
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        toolbar = findViewById(R.id.toolbar);
        ((TextView)toolbar.findViewById(R.id.toolbar_title)).setText(StringCache.get("MENU_SET"));
        setSupportActionBar(toolbar);
        // Stored for onResume, which swaps the home indicator icon.
        actionBar = getSupportActionBar();
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.v2main));

        // The drawer fragment comes from the layout by id. setUp needs the DrawerLayout and this
        // screen's position, so both lookups must finish before the call.
        mNavigationDrawerFragment = (MainNavDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer is given this screen's own position, 2, which onNavigationDrawerItemSelected
        // ignores.
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, mDrawerLayout, 2);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Replaces the default up arrow with the menu icon on every resume.
        // setDisplayHomeAsUpEnabled in onCreate is what makes the home button visible at all.
        actionBar.setHomeAsUpIndicator(R.drawable.toolbar_menu);

    }

    @Override
    public void onBackPressed()
    {
        performBackAction();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key is consumed here and true is returned, so the default back handling does
        // not also run. onBackPressed goes through the same performBackAction, so both paths end
        // the same way.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            performBackAction();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void performBackAction()
    {
        finish();
        // Must come right after finish for the fade to replace the default exit animation.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the empty_menu resource; returning true lets the options menu be shown.
        getMenuInflater().inflate(R.menu.empty_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The home button opens the drawer from the left, then the item still passes to
                // super.
                mDrawerLayout.openDrawer(Gravity.LEFT);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds rows from the pref key list. getView ignores any recycled view and inflates a fresh
     * one for each row. getItem returns null and getItemId returns 0 for every position, so
     * callers can only go by position.
     */
    private class SettingAdapter extends BaseAdapter
    {
        protected LayoutInflater mLayoutInflater ;
        protected ArrayList<String> mListItems;

        public SettingAdapter(Context context, ArrayList<String> array)
        {
            mListItems = array;
            mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public int getCount()
        {
            return mListItems.size();   //returns total no of items
        }
        @Override
        public Object getItem(int i)
        {
            return null;
        }
        @Override
        public long getItemId(int i)
        {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent)
        {
            // Chooses the layout and texts by the key at this position. A key outside the six
            // cases returns the passed-in view unchanged.
            switch (pref.get(position))
            {
                case "prefCall":
                    view = mLayoutInflater.inflate(R.layout.sublayout_v2_activity_setting_switch_2titles, null, false);
                    ((TextView)view.findViewById(R.id.child_title)).setText(StringCache.get("SET_CALL_TITLE"));
                    ((TextView)view.findViewById(R.id.child_subtitle)).setText(StringCache.get("SET_CALL_SUMMA"));

                    // Reads the stored flag with default true, so on a fresh install with no
                    // "prefCall" key the row shows the checked icon.
                    if(sharedPrefs.getBoolean("prefCall", true))
                    {
                        ((ImageView)view.findViewById(R.id.child_accessory_icon)).setImageResource(android.R.drawable.checkbox_on_background);
                    }
                    else
                    {
                        ((ImageView)view.findViewById(R.id.child_accessory_icon)).setImageResource(android.R.drawable.checkbox_off_background);
                    }
                    break;
                case "prefLog":
                    view = mLayoutInflater.inflate(R.layout.sublayout_v2_activity_setting_switch_2titles, null, false);
                    ((TextView)view.findViewById(R.id.child_title)).setText(StringCache.get("SET_LOG_TITLE"));
                    ((TextView)view.findViewById(R.id.child_subtitle)).setText(StringCache.get("SET_LOG_SUMMA"));

                    if(sharedPrefs.getBoolean("prefLog", true))
                    {
                        ((ImageView)view.findViewById(R.id.child_accessory_icon)).setImageResource(android.R.drawable.checkbox_on_background);
                    }
                    else
                    {
                        ((ImageView)view.findViewById(R.id.child_accessory_icon)).setImageResource(android.R.drawable.checkbox_off_background);
                    }
                    break;
                case "prefFeedbackButton":
                    view = mLayoutInflater.inflate(R.layout.sublayout_v2_activity_setting_normal_2titles, null, false);
                    ((TextView)view.findViewById(R.id.child_title)).setText(StringCache.get("SET_FEEDBACK_TITLE"));
                    ((TextView)view.findViewById(R.id.child_subtitle)).setText(StringCache.get("SET_FEEDBACK_SUMMA"));
                    break;
                case "prefTutorial":
                    view = mLayoutInflater.inflate(R.layout.sublayout_v2_activity_setting_normal_2titles, null, false);
                    ((TextView)view.findViewById(R.id.child_title)).setText(StringCache.get("SET_TUTORIAL_TITLE"));
                    ((TextView)view.findViewById(R.id.child_subtitle)).setText(StringCache.get("SET_TUTORIAL_SUMMA"));
                    break;
                case "prefReset":
                    view = mLayoutInflater.inflate(R.layout.sublayout_v2_activity_setting_normal_2titles, null, false);
                    ((TextView)view.findViewById(R.id.child_title)).setText(StringCache.get("SET_RESET_TITLE"));
                    ((TextView)view.findViewById(R.id.child_subtitle)).setText(StringCache.get("SET_RESET_SUMMA"));
                    break;
                case "prefVersion":
                    view = mLayoutInflater.inflate(R.layout.sublayout_v2_activity_setting_normal_2titles, null, false);
                    ((TextView)view.findViewById(R.id.child_title)).setText("NEWUI-20150131");
                    break;
            }

            return view;
        }
    }

    private ListView.OnItemClickListener clickHandler = new ListView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Turns the key at the clicked position into an index. A key outside the list leaves
            // -1, which matches no case below, so nothing happens.
            int choice = -1;
            switch (pref.get(position))
            {
                case "prefCall":
                    choice = 0;
                    break;
                case "prefLog":
                    choice = 1;
                    break;
                case "prefFeedbackButton":
                    choice = 2;
                    break;
                case "prefTutorial":
                    choice = 3;
                    break;
                case "prefReset":
                    choice = 4;
                    break;
                case "prefVersion":
                    choice = 5;
                    break;
            }

            switch (choice)
            {
                case 0:
                    SharedPreferences.Editor uiWriter0 = sharedPrefs.edit();
                    // Flips the stored value, reading it with default true. The first tap on an
                    // unset key therefore stores false. commit writes synchronously before the
                    // list is redrawn.
                    uiWriter0.putBoolean("prefCall", !sharedPrefs.getBoolean("prefCall", true));
                    uiWriter0.commit();
                    break;
                case 1:
                    SharedPreferences.Editor uiWriter1 = sharedPrefs.edit();
                    uiWriter1.putBoolean("prefLog", !sharedPrefs.getBoolean("prefLog", true));
                    uiWriter1.commit();
                    break;
                case 2:
                    Intent intentF = new Intent(activity, FeedbackActivity.class);
                    startActivity(intentF);
                    break;
                case 3:
                    // Tutorial clicks only show a toast.
                    Toast.makeText(activity, "Removed feature", Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    // Confirms before resetting. Confirming sets firstRun and refreshPortal to
                    // true, commits them, then starts the package's launch intent with flags that
                    // clear the current task, so the app starts again from its entry screen.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Are you sure?");
                    builder.setMessage("This action will reset application.");
                    builder.setPositiveButton("Reset", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Reset to first run
                            SharedPreferences.Editor uiWriter = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                            uiWriter.putBoolean("firstRun", true);
                            uiWriter.putBoolean("refreshPortal", true);
                            uiWriter.commit();

                            Intent i = activity.getPackageManager().getLaunchIntentForPackage( activity.getPackageName());
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    // With cancel disabled, only the two buttons can close the dialog.
                    builder.setCancelable(false);
                    builder.create().show();
                    break;
                case 5:
                    // The version row has no action.
                    break;
            }

            // Redraws the rows so the checkbox icons match the values just written.
            settingAdapter.notifyDataSetChanged();
        }
    };

    /**
     * A static nested class. Its listeners reach the activity through the static "activity" field;
     * onCreate, which may run before that field is set (a restore after the process ended), uses
     * getActivity().
     */
    public static class SettingFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // Must run before any findPreference call, which all depend on the inflated preference
            // tree.
            addPreferencesFromResource(R.xml.user_setting);

            PreferenceCategory prefCategoryPersonalization = (PreferenceCategory) findPreference("prefCatPersonal");
            // The personalization category is removed on every create, so it never appears even
            // though the XML defines it.
            getPreferenceScreen().removePreference(prefCategoryPersonalization);
            PreferenceManager.getDefaultSharedPreferences(getActivity());

            // Init Logon/Logoff category
            prefCatLogin = (PreferenceCategory) findPreference("prefCatLogin");
            prefCatLogon = (PreferenceCategory) findPreference("prefCatLogon");

            Preference prefFeedbackButton  = findPreference("prefFeedbackButton");
            // These StringCache texts replace the titles and summaries given in the XML.
            prefFeedbackButton.setTitle(StringCache.get("SET_FEEDBACK_TITLE"));
            prefFeedbackButton.setSummary(StringCache.get("SET_FEEDBACK_SUMMA"));
            //set onclick handler for feedback button
            prefFeedbackButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    Intent intent = new Intent(activity, FeedbackActivity.class);
                    startActivity(intent);
                    return true;
                }
            });

            Preference prefReset  = findPreference("prefReset");
            prefReset.setTitle(StringCache.get("SET_RESET_TITLE"));
            prefReset.setSummary(StringCache.get("SET_RESET_SUMMA"));
            //set onclick handler for reset button
            prefReset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    // Shows the same reset flow as the list handler, but its title, message and
                    // button texts come from StringCache.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(StringCache.get("RESET_TITLE"));
                    builder.setMessage(StringCache.get("RESET_CONTENT_A"));
                    builder.setPositiveButton(StringCache.get("OK"), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Reset to first run
                            SharedPreferences.Editor uiWriter = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                            uiWriter.putBoolean("firstRun", true);
                            uiWriter.putBoolean("refreshPortal", true);
                            uiWriter.commit();

                            // Restarts the app from its launch intent with the task cleared, so
                            // the firstRun and refreshPortal flags just committed take effect on a
                            // fresh stack.
                            Intent i = activity.getPackageManager().getLaunchIntentForPackage( activity.getPackageName());
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                        }
                    });
                    builder.setNegativeButton(StringCache.get("CANCEL"), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    builder.setCancelable(false);
                    builder.create().show();
                    return true;
                }
            });

            Preference prefTosButton  = findPreference("prefTos");
            prefTosButton.setTitle(StringCache.get("SET_TOA"));
            //set onclick handler for terms button
            prefTosButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    Intent intent = new Intent(activity, TermActivity.class);
                    startActivity(intent);
                    return true;
                }
            });

            PreferenceCategory notiCat = (PreferenceCategory) findPreference("prefCatPush");
            notiCat.setTitle(StringCache.get("SET_NOTI_TITLE"));

            SwitchPreference prefPushNews = (SwitchPreference)findPreference("prefPush_News");
            prefPushNews.setTitle(StringCache.get("MENU_NEWS"));
            // Returning true lets the switch store its new value; the listener does no other work.
            prefPushNews.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    return true;
                }
            });

            PreferenceCategory prefCategoryDebug = (PreferenceCategory) findPreference("prefCatDebug");
            // The debug category is always removed from the screen.
            getPreferenceScreen().removePreference(prefCategoryDebug);
        }

        @Override
        public void onResume()
        {
            super.onResume();

            // Runs on every resume, so returning from LoginActivity or a logout refresh shows the
            // category that matches the current login state. The listener for the category now
            // shown is attached on each pass.
            if(LoginManager.isLoggedIn())
            {
                getPreferenceScreen().removePreference(prefCatLogin);
                getPreferenceScreen().addPreference(prefCatLogon);
                Preference loginDetail = findPreference("prefLogonDetail");
                // Shows the logged-in email as the detail row's title.
                loginDetail.setTitle(LoginManager.loginEmail());
                Preference prefLogoutButton = findPreference("prefLogoutButton");
                prefLogoutButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
                {
                    @Override
                    public boolean onPreferenceClick(Preference preference)
                    {
                        // Logs out first, then detaches and reattaches this fragment. Reattaching
                        // rebuilds its view and runs onResume again, which now takes the
                        // logged-out branch.
                        LoginManager.logout();
                        FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
                        // setReorderingAllowed exists only from API level O, hence the version
                        // check.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            fragTransaction.setReorderingAllowed(false);
                        // commitAllowingStateLoss lets the refresh commit even if the activity
                        // state has already been saved.
                        fragTransaction.detach(SettingFragment.this).attach(SettingFragment.this).commitAllowingStateLoss();
                        return true;
                    }
                });
            }
            else
            {
                getPreferenceScreen().removePreference(prefCatLogon);
                getPreferenceScreen().addPreference(prefCatLogin);
                Preference prefLoginButton = findPreference("prefLoginButton");
                prefLoginButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
                {
                    @Override
                    public boolean onPreferenceClick(Preference preference)
                    {
                        // Opens LoginActivity; when it returns, onResume runs again and swaps the
                        // categories if the login succeeded.
                        Intent intent = new Intent(activity, LoginActivity.class);
                        startActivity(intent);
                        return true;
                    }
                });
            }
        }
    }
}
