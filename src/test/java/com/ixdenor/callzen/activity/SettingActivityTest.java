/*
 * Drives the settings screen under Robolectric the way a user would: it finds each preference's
 * row in the fragment's list, taps it, and then checks which activity was started, what went into
 * default shared preferences and which dialog appeared. setUp loads AppData before building the
 * activity, because preference titles are compared with StringCache entries. tearDown logs out, so
 * a sign-in made in one test does not carry into the next. The row, click and settings helpers all
 * go through settings(), which idles the main looper before looking the fragment up, so work the
 * activity posted has run first.
 */
package com.ixdenor.callzen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdenor.callzen.AppData;
import com.ixdenor.callzen.application.CallZen;
import com.ixdenor.callzen.database.StringCache;
import com.ixdenor.callzen.debug.LoginActivity;
import com.ixdenor.callzen.manager.LoginManager;
import com.google.firebase.auth.FirebaseAuth;
import com.zalnolia.callzen.beta.R;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Kept so that a test can move the same activity on through later lifecycle steps: pause and
     * resume, or save state and destroy.
     */
    private ActivityController<SettingActivity> controller;
    private SettingActivity activity;

    @Before
    public void setUp() {
        AppData.load();
        // setup() runs create, start, post-create, resume and visible, so the preference fragment
        // has been added by the time a test body runs.
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        LoginManager.logout();
    }

    /**
     * The looper is idled on every call, so a fragment transaction or a preference screen rebuilt
     * after resume is settled before findFragmentById and findPreference read it.
     */
    private PreferenceFragment settings() {
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content);
    }

    /** The row of the preference, or null when the screen does not show it. */
    private Integer row(String key) {
        // Matches adapter items against the Preference object by identity, so the index is the row
        // as the list shows it now; a preference that has been taken off the screen yields null,
        // which the sign-in test uses to see the login and logout rows swap.
        ListView list = settings().getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == settings().findPreference(key))
                return i;
        return null;
    }

    /** Taps the preference's row as a finger does. */
    private void click(String key) {
        Integer row = row(key);
        if (row == null)
            fail(key + " is not shown");
        ListView list = settings().getView().findViewById(android.R.id.list);
        // A click with a null view still goes through the ListView's item-click path, which the
        // preference screen listens on, so the preference's own handling runs. The idle afterwards
        // lets a posted activity start, dialog or preference write finish before the test checks
        // it.
        list.performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pops the next intent the shadow activity recorded, so each call uses up one start; null
     * means nothing was started, which the drawer test relies on.
     */
    private String started() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void feedbackAndTermsOpenTheirScreens() {
        assertEquals(StringCache.get("SET_FEEDBACK_TITLE"), settings().findPreference("prefFeedbackButton").getTitle());
        click("prefFeedbackButton");
        assertEquals(FeedbackActivity.class.getName(), started());
        // started() has already used up the feedback intent, so the next recorded intent has to be
        // the one for the terms screen.
        click("prefTos");
        Intent terms = shadowOf(activity).getNextStartedActivity();
        assertEquals(TermActivity.class.getName(), terms.getComponent().getClassName());

        // The terms intent is fed to a real TermActivity to check its toolbar title and that its
        // WebView loads the Thai terms asset.
        TermActivity term = Robolectric.buildActivity(TermActivity.class, terms).setup().get();
        assertEquals(StringCache.get("SET_TOA"), ((TextView) term.findViewById(R.id.toolbar_title)).getText().toString());
        WebView page = term.findViewById(R.id.term_content);
        assertEquals("file:///android_asset/term/tos_th.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void resetAsksThenRestartsTheAppIntoTheFirstRun() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CallZen.context);
        // Both flags are set to false first, so the confirmed reset can be seen turning them true;
        // commit() writes them before the tap.
        prefs.edit().putBoolean("firstRun", false).putBoolean("refreshPortal", false).commit();
        click("prefReset");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(StringCache.get("RESET_CONTENT_A"), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The stored false survives the negative answer; had the key been removed, the default
        // true given here would make the assert fail.
        assertFalse(prefs.getBoolean("firstRun", true));

        click("prefReset");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("firstRun", false));
        assertTrue(prefs.getBoolean("refreshPortal", false));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        // Masking checks that both flags are present without forbidding others; NEW_TASK
        // 0x10000000 and CLEAR_TASK 0x00008000 give 0x10008000, which restart.getFlags() &
        // 0x10008000 must equal.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, restart.getFlags() & flags);
    }

    @Test
    public void theNewsPushSwitchIsSaved() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CallZen.context);
        // Reading true despite the default false shows the key is already stored as true, so a
        // single tap must flip the stored value to false.
        assertTrue(prefs.getBoolean("prefPush_News", false));
        click("prefPush_News");
        assertFalse(prefs.getBoolean("prefPush_News", true));
    }

    @Test
    public void signInShowsTheAccountAndLogoutSignsOut() {
        // No one is signed in at the start, so the logout row is not in the adapter.
        assertNull(row("prefLogoutButton"));
        click("prefLoginButton");
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        LoginActivity signIn = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((EditText) signIn.findViewById(R.id.login_email)).setText("somchai.example.com");
        ((EditText) signIn.findViewById(R.id.login_password)).setText("secret");
        // An address without an at sign makes sign-in fail, the error text appears as a toast, and
        // the login screen stays open.
        signIn.findViewById(R.id.login_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The email address is badly formatted.", ShadowToast.getTextOfLatestToast());
        assertFalse(signIn.isFinishing());
        ((EditText) signIn.findViewById(R.id.login_email)).setText("somchai@example.com");
        signIn.findViewById(R.id.login_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the address is well formed, the same password signs in, the login screen finishes
        // and the login type reads firebase.
        assertTrue(signIn.isFinishing());
        assertEquals("firebase", LoginManager.loginType());

        // The rows are read again only after a pause and resume, so these checks rely on the
        // settings screen refreshing its preferences on resume; after that the account address
        // shows as a title.
        controller.pause().resume();
        assertNull(row("prefLoginButton"));
        assertEquals("somchai@example.com", settings().findPreference("prefLogonDetail").getTitle());
        // Logout removes its own row and clears both LoginManager's state and FirebaseAuth's
        // current user.
        click("prefLogoutButton");
        assertNull(row("prefLogoutButton"));
        assertFalse(LoginManager.isLoggedIn());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void theScreenComesBackAfterItsProcessWasEnded() throws Exception {
        Bundle saved = new Bundle();
        // Saves state and then runs the lifecycle through to destroy, leaving only the Bundle to
        // carry over.
        controller.pause().saveInstanceState(saved).stop().destroy();
        // Sets the private static field named activity on SettingActivity to null by reflection;
        // the new instance is built from the saved Bundle and must still show its preference
        // titles.
        Field last = SettingActivity.class.getDeclaredField("activity");
        last.setAccessible(true);
        last.set(null, null);
        activity = Robolectric.buildActivity(SettingActivity.class).setup(saved).get();
        assertEquals(StringCache.get("SET_FEEDBACK_TITLE"), settings().findPreference("prefFeedbackButton").getTitle());
    }

    @Test
    public void theDrawerMarksSettingsAndLeadsToTheOtherScreens() {
        // The drawer fragment's root view is the ListView itself; position 2 is this screen's
        // entry and is checked when the screen opens.
        ListView items = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        assertEquals(2, items.getCheckedItemPosition());
        // Tapping the current screen's own entry starts nothing, while position 1 starts
        // FavRecentActivity.
        items.performItemClick(null, 2, 2);
        assertNull(started());
        items.performItemClick(null, 1, 1);
        assertEquals(FavRecentActivity.class.getName(), started());
    }
}
