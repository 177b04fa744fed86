/*
 * Runs the splash screen's start-up paths against the server from TestSupport and checks what the
 * screen stores, which requests reach the server, which dialogs it shows and which activity it
 * starts next. Each test starts from TestSupport.resetApp(), with the server's request log cleared
 * and host services set through StartApp. tearDown removes the versions and portal data a test may
 * have set. Replies arrive on other threads, so the tests wait in one of two ways: until(), which
 * moves the looper clock 100 ms at a time, or TestSupport.waitFor alone, where posted delays must
 * not elapse. Besides the update check and the loss of the connection, the tests follow the first
 * run (language pick, terms, portal download) and later starts, where the stored dbVersion decides
 * whether strings and portal data are fetched again.
 */
package com.ixdenor.callzen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Html;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.io.ByteStreams;
import com.ixdenor.callzen.StartApp;
import com.ixdenor.callzen.TestSupport;
import com.ixdenor.callzen.application.CallZen;
import com.ixdenor.callzen.database.PortalDB;
import com.zalnolia.callzen.beta.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // The app is reset before prefs is taken from CallZen.pref, so prefs refers to the
        // preferences as they stand after the reset.
        TestSupport.resetApp();
        TestSupport.server().clearReceived();
        StartApp.hostServices();
        prefs = CallZen.pref;
    }

    @After
    public void tearDown() {
        // Setting null drops data a test may have set for these two files, so later tests do not
        // see it.
        TestSupport.server().setData("versions.properties", null);
        TestSupport.server().setData("portal.tsv", null);
    }

    /** Runs the main looper, its clock advancing 100 ms a round, until the condition holds. */
    static void until(BooleanSupplier condition) {
        // Each poll first idles the main looper for 100 ms of shadow time and then tests the
        // condition, so delays the splash posts can elapse while server replies come in on other
        // threads.
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    private static String terms(SplashActivity a, String asset) throws Exception {
        // Reads the asset, parses it as HTML and keeps the plain text, which is the form the
        // dialog's message is compared in; the bytes are decoded with the platform default
        // charset.
        return Html.fromHtml(new String(ByteStreams.toByteArray(a.getAssets().open(asset)))).toString();
    }

    private static void offline() {
        ConnectivityManager cm = (ConnectivityManager) CallZen.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes ConnectivityManager report no connection to the app.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private SplashActivity languageScreen() {
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Spinner languages = a.findViewById(R.id.spinnerLanguage);
        // The spinner gets its adapter once the languages have arrived, so waiting for it means
        // confirm() works on a filled spinner.
        until(() -> languages.getAdapter() != null);
        return a;
    }

    /** Picks a language and confirms it; returns the terms dialog. */
    private static AlertDialog confirm(SplashActivity a, int language) {
        ((Spinner) a.findViewById(R.id.spinnerLanguage)).setSelection(language);
        // Idling lets the spinner's selection callback run before the confirm click; the latest
        // AlertDialog afterwards is the terms dialog.
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.splashConfirmBtn).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The screen the splash starts; with clock false the looper's clock stands still meanwhile. */
    private static Intent started(SplashActivity a, boolean clock) {
        // The one-element array lets the lambda keep the intent it popped, because
        // getNextStartedActivity uses the intent up and a second call would not return it.
        Intent[] next = new Intent[1];
        BooleanSupplier condition = () -> (next[0] = shadowOf(a).getNextStartedActivity()) != null;
        // With clock true the looper's clock moves between polls; with false it stands still, so
        // the start has to come from work that needs no delayed message.
        if (clock)
            until(condition);
        else
            TestSupport.waitFor(condition);
        return next[0];
    }

    @Test
    public void firstRunEndsOnThePortalListingTheServersCompanies() throws Exception {
        SplashActivity a = languageScreen();
        Spinner languages = a.findViewById(R.id.spinnerLanguage);
        TextView face = a.findViewById(R.id.spinnerText);
        // Two languages come from the server; the spinner's face shows the first entry and changes
        // to English once index 1 is picked.
        assertEquals(2, languages.getAdapter().getCount());
        assertEquals("ไทย", face.getText().toString());
        AlertDialog tos = confirm(a, 1);
        assertEquals("English", face.getText().toString());
        // Picking English stores its name, its DB prefix en, and the options string, which lists
        // name:prefix pairs separated by semicolons with the first entry's prefix set to local.
        assertEquals("English", prefs.getString("Current_Language_Selected", ""));
        assertEquals("en", prefs.getString("Current_Language_DB_Prefix", ""));
        assertEquals("ไทย:local;English:en", prefs.getString("Current_Language_Options", ""));
        assertEquals(terms(a, "term/tos_en.html"), shadowOf(tos).getMessage().toString());
        assertEquals("Agree", tos.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // Agreeing finishes the first run: firstRun turns false, a server pool is stored, and so
        // is a 36-character id of hex digits and dashes. The LangPack request carries language en.
        tos.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent next = started(a, true);
        assertEquals(PortalActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertFalse(prefs.getBoolean("firstRun", true));
        assertFalse(prefs.getString("ServerPool_v12", "").isEmpty());
        assertTrue(prefs.getString("unique_id", "").matches("[0-9a-f-]{36}"));
        assertEquals("en", TestSupport.server().received("LangPack").get(0).get("language"));

        // The portal intent is fed to a real PortalActivity to check the downloaded data: three
        // groups, two children in the first group, and the English name of the first PortalDB
        // entry.
        PortalActivity portal = Robolectric.buildActivity(PortalActivity.class, next).setup().get();
        ExpandableListView list = portal.findViewById(R.id.portal_list);
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals("Siam Mobile", PortalDB.getInstance().ALL().get(0).getEnName());
    }

    @Test
    public void thaiTermsDeclinedCloseTheScreen() throws Exception {
        SplashActivity a = languageScreen();
        AlertDialog tos = confirm(a, 0);
        assertEquals(terms(a, "term/tos_th.html"), shadowOf(tos).getMessage().toString());
        assertEquals("ตกลง", tos.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("ปฏิเสธ", tos.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Declining finishes the splash and leaves firstRun at true.
        tos.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertTrue(prefs.getBoolean("firstRun", true));
    }

    @Test
    public void offlineFirstRunShowsADialogThatCloses() {
        offline();
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The offline check is asynchronous, so the test polls for the dialog rather than reading
        // it straight after setup.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Internet Connection!", shadowOf(d).getTitle().toString());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void connectionLostBeforeThePortalDownloadRestartsTheFirstRun() {
        SplashActivity a = languageScreen();
        confirm(a, 1).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits, with the clock still, until firstRun has been written false, and then cuts the
        // network. The lost-connection dialog is expected next, with firstRun set back to true.
        TestSupport.waitFor(() -> !prefs.getBoolean("firstRun", true));
        offline();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Lost Internet Connection!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertTrue(prefs.getBoolean("firstRun", false));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    /**
     * The update dialog is an androidx AlertDialog, which Robolectric tracks as a plain Dialog, so
     * it is fetched through ShadowDialog and cast.
     */
    private androidx.appcompat.app.AlertDialog updateDialog(String versions) {
        TestSupport.server().setData("versions.properties", versions);
        Robolectric.buildActivity(SplashActivity.class).setup();
        until(() -> ShadowDialog.getLatestDialog() != null);
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    @Test
    public void newUpdateOffersTheStoreOrContinuing() {
        // Latest 45 with minimum 40 offers an optional update; the check request shows the app
        // reports build 44, which lies between the two.
        androidx.appcompat.app.AlertDialog d = updateDialog("db=7\nandroid.latest=45\nandroid.minimum=40\n");
        assertEquals("Go to store", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Continue w/o update", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("44", TestSupport.server().received("force_update.php/check").get(0).get("build"));
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Continuing without the update lets the start go on to the languages request.
        until(() -> !TestSupport.server().received("LanguageAvailiable").isEmpty());
    }

    @Test
    public void forceUpdateOffersOnlyTheStoreOrClosing() {
        // Minimum 45 is above build 44, so the update is forced: the title changes, the negative
        // button reads Close, and no neutral button is shown.
        androidx.appcompat.app.AlertDialog d = updateDialog("db=7\nandroid.latest=46\nandroid.minimum=45\n");
        assertEquals("Please update!", ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Go to store", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Close", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertFalse(d.getButton(AlertDialog.BUTTON_NEUTRAL).isShown());
        // Five seconds of looper time with the forced dialog up must not lead to the languages
        // request, so the start stays held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(TestSupport.server().received("LanguageAvailiable").isEmpty());
    }

    @Test
    public void anHttpErrorFromTheUpdateCheckContinuesTheStart() {
        // A non-numeric latest version is expected to make the update check fail; the start then
        // goes on to the languages request with no dialog shown.
        TestSupport.server().setData("versions.properties", "db=7\nandroid.latest=not-a-number\n");
        Robolectric.buildActivity(SplashActivity.class).setup();
        until(() -> !TestSupport.server().received("LanguageAvailiable").isEmpty());
        assertNull(ShadowDialog.getLatestDialog());
    }

    private SplashActivity laterStart(String storedDbVersion) {
        // Marks the first run as done and stores a dbVersion to compare with the server's db=7.
        prefs.edit().putBoolean("firstRun", false).putString("dbVersion", storedDbVersion).commit();
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    @Test
    public void laterStartWithAChangedDbVersionRefreshesStringsAndPortal() {
        SplashActivity a = laterStart("6");
        // With 6 stored against 7 on the server, the portal opens with the clock still. The
        // refresh makes one LangPack request, fills PortalDB with five entries and stores
        // dbVersion 7.
        assertEquals(PortalActivity.class.getName(), started(a, false).getComponent().getClassName());
        assertEquals("7", prefs.getString("dbVersion", ""));
        assertEquals(1, TestSupport.server().received("LangPack").size());
        assertEquals(5, PortalDB.getInstance().ALL().size());
    }

    @Test
    public void aFailedRefreshKeepsTheStoredDbVersionSoItIsRetried() {
        // This portal data is expected to make the refresh fail. The portal still opens after one
        // download attempt, and dbVersion stays at 6, so the versions still differ on the next
        // start.
        TestSupport.server().setData("portal.tsv", "nid\tnname\n9\tBroken\n");
        SplashActivity a = laterStart("6");
        assertEquals(PortalActivity.class.getName(), started(a, false).getComponent().getClassName());
        assertEquals(1, TestSupport.server().received("v12_getPortalDB").size());
        assertEquals("6", prefs.getString("dbVersion", ""));
    }

    /** Waits (clock still) for the start's requests to settle, then checks the 3 s delay. */
    private void portalAfterThreeSeconds(SplashActivity a) {
        // Waits in real time, with the clock still, for the update check to reach the server, and
        // then 1.5 s more for the other requests, so the 3 s delay counts from the shadow time at
        // which it was posted. After 2900 ms nothing has started; 200 ms more (3100 in all) starts
        // the portal, and no portal download was made.
        TestSupport.waitFor(() -> !TestSupport.server().received("force_update.php/check").isEmpty());
        long end = System.currentTimeMillis() + 1500;
        TestSupport.waitFor(() -> System.currentTimeMillis() > end);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(a).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(PortalActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(TestSupport.server().received("v12_getPortalDB").isEmpty());
    }

    @Test
    public void laterStartWithTheSameDbVersionOpensThePortalAfterThreeSeconds() {
        // With an id already stored no getUID request is made, and dbVersion 7 matching the server
        // means one dbVersion request and no refresh.
        prefs.edit().putString("unique_id", "stored-uid").commit();
        portalAfterThreeSeconds(laterStart("7"));
        assertEquals(1, TestSupport.server().received("dbVersion").size());
        assertTrue(TestSupport.server().received("getUID").isEmpty());
    }

    @Test
    public void laterStartOfflineOpensThePortalAfterThreeSeconds() {
        // Offline, the stored dbVersion 6 is left as it is, and the portal still opens after the
        // same delay.
        offline();
        portalAfterThreeSeconds(laterStart("6"));
        assertEquals("6", prefs.getString("dbVersion", ""));
    }
}
