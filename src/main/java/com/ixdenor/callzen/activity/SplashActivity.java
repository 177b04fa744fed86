/*
 * Runs the app's launch screen and decides whether this launch needs first-run setup or can go
 * straight to PortalActivity. onCreate refreshes the server pool, fetches a unique id when none is
 * stored, and asks the update service about this build, which leads either to an update dialog or
 * to manualRoutine. On a first run, manualRoutine shows a server-supplied language picker, then
 * the terms dialog and a string sync, then binds ResourceManager; that service's connection
 * callback downloads the portal list into PortalDB before PortalActivity opens. Later runs compare
 * the stored database version with the server's, refresh when they differ, and open
 * PortalActivity. Default SharedPreferences flags such as firstRun, reload and dbVersion carry
 * this state from one launch to the next.
 */
package com.ixdenor.callzen.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.zalnolia.callzen.beta.R;
import com.ixdenor.callzen.Server.ServerService;
import com.ixdenor.callzen.analytic.AnalyticManager;
import com.ixdenor.callzen.application.CallZen;
import com.ixdenor.callzen.application.ContextWrapper;
import com.ixdenor.callzen.customException.NoInternetException;
import com.ixdenor.callzen.database.PortalDB;
import com.ixdenor.callzen.database.StringCache;
import com.ixdenor.callzen.database.StringDB;
import com.ixdenor.callzen.interfaces.OnNoInternetConnection;
import com.ixdenor.callzen.interfaces.OnRequestComplete;
import com.ixdenor.callzen.interfaces.OnRequestError;
import com.ixdenor.callzen.manager.ServerManager;
import com.ixdenor.callzen.service.ResourceManager;
import com.ixdenor.callzen.util.Error;
import com.ixdenor.callzen.util.ExceptionHandler;
import com.ixdenor.callzen.util.ServerHandler;
import com.fastaccess.permission.base.PermissionHelper;
import com.google.common.io.ByteStreams;
import com.google.gson.JsonObject;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends AppCompatActivity {

    /**
     * Delay in milliseconds before PortalActivity opens on the paths that have no network work to
     * wait for, so 3000 keeps the splash visible for three seconds.
     */
    private static int SPLASH_TIME_OUT = 3000;
    private TextView progress;

    private Spinner spinnerCountry;
    private Spinner spinnerLanguage;
    /**
     * ImageView that shows the loading image, not a Spinner widget; InitCountry hides it while the
     * language picker is up, and it is shown again once setup resumes.
     */
    private ImageView spinner;

    /**
     * Container for the language picker controls; only InitCountry makes it visible, and only on a
     * first run.
     */
    private View spinnerHolder;
    private SharedPreferences sharedPrefs;
    private String LOGTAG = "SplashActivity";
    /**
     * Set when rmConnection connects; rmBound tells Task whether there is a binding to release
     * before leaving this screen.
     */
    ResourceManager rmService;
    boolean rmBound = false;

    private Button buttonConfirm;
    /**
     * Label shown in place of the language Spinner's own text; it mirrors the current selection
     * and opens the dropdown when tapped.
     */
    private TextView spinnerText;
    private PermissionHelper permissionHelper ;

    /**
     * Wraps the incoming context twice: first with the app's ContextWrapper.wrap and a Thai
     * Locale, then with ViewPump around that result, so the ViewPump layer is outermost and sees
     * every view this activity inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {

        // Set Custom Font
        super.attachBaseContext(ViewPumpContextWrapper.wrap(ContextWrapper.wrap(newBase,new Locale("th"))));

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Installs ExceptionHandler as the process-wide default only if it is not already the
        // default, so recreating this activity does not replace the existing handler with a new
        // instance.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        }

        AnalyticManager.LogEvent(AnalyticManager.APP_START);
        spinner = findViewById(R.id.splash_spinner);
        progress = findViewById(R.id.splash_progress);


        spinnerHolder = findViewById(R.id.spinnerHolder);
        spinnerCountry = findViewById(R.id.spinnerCountry);
        spinnerLanguage = findViewById(R.id.spinnerLanguage);
        buttonConfirm = findViewById(R.id.splashConfirmBtn);
        spinnerText = findViewById(R.id.spinnerText);

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Glide.with(this).load(R.drawable.v3_loading_spinner_3).into(spinner);

        // Clears any stored user email on every launch; this call must come after sharedPrefs is
        // assigned, because saveUserEmail writes through that field.
        saveUserEmail("");

        // All remaining startup work runs inside this completion callback, so the unique-id fetch
        // and the update check start only after the pool update reports back; its response is only
        // logged.
        ServerManager.UpdatePool(new OnRequestComplete() {
            @Override
            public void execute(String response) {


                // The unique id is requested only while none is stored. This request is not
                // awaited, so the update check below runs at the same time, and a later launch
                // retries while the id is still empty.
                if(CallZen.pref.getString("unique_id","").isEmpty())
                {
                    new ServerHandler(CallZen.getAppContext()).Request("getUID", null, new OnRequestComplete() {
                        @Override
                        public void execute(String response) {
                            // A null or empty response leaves the preference unset; commit writes
                            // synchronously, so the id is on disk by the time this callback
                            // returns.
                            if(response!=null &&!response.isEmpty())
                            {
                                Log.d(LOGTAG,"UID = "+response);
                                CallZen.pref.edit().putString("unique_id",response).commit();
                            }

                        }
                    }, new OnRequestError() {
                        @Override
                        public void execute(Exception error) {

                        }
                    }, new OnNoInternetConnection() {
                        @Override
                        public void execute(NoInternetException error) {

                        }
                    });
                }

                Log.d(LOGTAG,"++++++++++++"+response);

                // Asks the update service about this build with the values shown; on Android,
                // Retrofit delivers onResponse and onFailure on the main thread, which lets these
                // callbacks show dialogs directly.
                ServerService.Update().check(44,"android").enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                        // Retrofit returns a null body for non-success HTTP codes, so a server
                        // error is treated like no_update and startup carries on; an unrecognised
                        // status also falls through to manualRoutine in the final else.
                        if(response.body() == null || response.body().get("status").getAsString().equals("no_update"))
                        {
                            manualRoutine();
                        }
                        else if (response.body().get("status").getAsString().equals("new_update"))
                        {
                            // Optional update: the dialog cannot be dismissed with back or an
                            // outside tap, so the user must either open the store page or continue
                            // into manualRoutine.
                            final AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
                            builder.setCancelable(false);
                            builder.setTitle("New update available!");
                            builder.setMessage("We recommend you always update callzen to latest version.");
                            builder.setPositiveButton("Go to store", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens the store listing in whatever app handles the link,
                                    // then finishes and ends the process with System.exit, so
                                    // nothing from this launch keeps running.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.zalnolia.callzen.main")));
                                    dialog.dismiss();
                                    finish();
                                    System.exit(0);
                                }
                            });
                            builder.setNegativeButton("Continue w/o update", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Continuing without the update proceeds exactly as when no
                                    // update is available.
                                    manualRoutine();
                                }
                            });
                            final AlertDialog alert = builder.create();
                            alert.show();
                        }
                        else if (response.body().get("status").getAsString().equals("force_update"))
                        {
                            // Forced update: both buttons end the process, so no path from this
                            // dialog reaches manualRoutine and the app cannot be used until it is
                            // updated.
                            final AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);

                            builder.setCancelable(false);
                            builder.setTitle("Please update!");
                            builder.setMessage("Current version of callzen application on your device is no longer supported. Please update from store. We recommend you always update callzen to latest version.");
                            builder.setPositiveButton("Go to store", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.zalnolia.callzen.main")));
                                    dialog.dismiss();
                                    finish();
                                    System.exit(0);
                                }
                            });
                            builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                    System.exit(0);
                                }
                            });
                            final AlertDialog alert = builder.create();
                            alert.show();
                        }
                        else
                        {
                            manualRoutine();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // A failed update check, for example a timeout or no connection, does not
                        // block startup; routing proceeds as if no update were needed.
                        manualRoutine();
                    }
                });

            }
        });

    }

    /**
     * First-run language picker. It hides the loading image, shows the picker, and keeps the
     * language Spinner and the confirm button disabled until the server's language list arrives,
     * so nothing can be confirmed against an empty list.
     */
    private void InitCountry() {
        spinnerHolder.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.GONE);
        spinnerLanguage.setEnabled(false);
        buttonConfirm.setEnabled(false);
        ServerHandler sh = new ServerHandler(this);
        try {
            // The request takes three handlers. Success builds the picker, while a request error
            // or a missing connection each show a non-cancelable dialog whose Close button
            // finishes the activity.
            sh.Request("LanguageAvailiable", null, new OnRequestComplete() {
                // Both are rebuilt from each response: LanguageMap gives the database prefix for a
                // display name, and LanguageKey keeps the names in server order, which the HashMap
                // alone would not preserve.
                Map<String, String> LanguageMap;
                List<String> LanguageKey;

                @Override
                public void execute(final String final_response) {

                    if (final_response != null) {
                        // entries are "name:prefix" separated by ';'
                        String[] entries = final_response.split(";");

                        LanguageMap = new HashMap<>();
                        LanguageKey = new ArrayList<>();
                        // Example: a response of "English:en;Deutsch:de" gives LanguageKey
                        // [English, Deutsch] and LanguageMap {English=en, Deutsch=de}. A name that
                        // appears twice is listed twice but maps to the prefix of its last entry.
                        for (String s : entries) {
                            String[] LanguageProp = s.split(":");
                            LanguageMap.put(LanguageProp[0], LanguageProp[1]);
                            LanguageKey.add(LanguageProp[0]);
                        }
                        final ArrayAdapter<String> LanguageAdapter = new ArrayAdapter<String>
                                (SplashActivity.this,
                                        android.R.layout.simple_spinner_item,
                                        LanguageKey);
                        LanguageAdapter.setDropDownViewResource
                                (R.layout.sublayout_v2_splash_email);
                        // The closed Spinner uses the platform item layout, and each dropdown row
                        // uses the app's sublayout.
                        spinnerLanguage.setAdapter(LanguageAdapter);

                        // Every selection updates the label, enables confirm and installs a new
                        // click listener on the button, replacing the one set by the previous
                        // selection.
                        spinnerLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                Log.i("DEBUG_LANGSELECT", String.valueOf(position));
                                Log.i("DEBUG_LANGSELECT", spinnerLanguage.getSelectedItem().toString());
                                spinnerText.setText(spinnerLanguage.getSelectedItem().toString());
                                buttonConfirm.setEnabled(true);
                                buttonConfirm.setOnClickListener(
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // The prefix is looked up at click time from the
                                                // item selected at that moment, not from the
                                                // position passed to onItemSelected, so it always
                                                // matches what the Spinner shows when confirm is
                                                // pressed.
                                                String LanguageDBPrefix = LanguageMap.get(spinnerLanguage.getSelectedItem().toString());

                                                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                                SharedPreferences.Editor editor = sharedPref.edit();
                                                editor.putString("Current_Language_Selected", spinnerLanguage.getSelectedItem().toString());
                                                editor.putString("Current_Language_DB_Prefix", LanguageDBPrefix);
                                                // The raw response is stored as well, so the full
                                                // name:prefix list stays available after this screen
                                                // is gone.
                                                editor.putString("Current_Language_Options", final_response);
                                                // commit writes these values synchronously before
                                                // the terms dialog opens; firstRun itself stays true
                                                // until the string sync in userCompleteFirstRun
                                                // succeeds.
                                                editor.putBoolean("isChooseLanguageOnce", true);
                                                editor.commit();
                                                spinnerHolder.setVisibility(View.GONE);
                                                spinner.setVisibility(View.VISIBLE);
                                                showTOSDialog();
                                            }
                                        }
                                );
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                        // Enabled only now that the adapter holds the server's entries.
                        spinnerLanguage.setEnabled(true);

                        // With a non-empty adapter the Spinner starts on its first entry, so the
                        // label shows that name before the user picks anything.
                        spinnerText.setText(spinnerLanguage.getSelectedItem().toString());
                        spinnerText.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Tapping the label opens the Spinner's dropdown, so the
                                        // label acts as the visible control.
                                        spinnerLanguage.performClick();
                                    }
                                });

                    }
                }
            }, new OnRequestError() {
                @Override
                public void execute(Exception error) {
                    final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(SplashActivity.this);
                    builder.setTitle("Error!");
                    builder.setMessage("Cannot retrieve data from server.\n\nPlease try again later.");
                    builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            terminateApp();
                        }
                    });
                    builder.setCancelable(false);
                    final android.app.AlertDialog alert = builder.create();
                    alert.show();
                }
            }, new OnNoInternetConnection() {
                @Override
                public void execute(NoInternetException error) {
                    final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(SplashActivity.this);
                    builder.setTitle("No Internet Connection!");
                    builder.setMessage("Please connect to internet and try again.");
                    builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            terminateApp();
                        }
                    });
                    builder.setCancelable(false);
                    final android.app.AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        } catch (Exception e) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CallZen.prefEditor.putBoolean("isViewSplashOnce",true);
    }

    private void autoRoutine()
    {
        if (isFirstRun()) {

                autoCountryLanguageData();

                showTOSDialog();


        } else if (isReload()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    bindService(new Intent(SplashActivity.this, ResourceManager.class), rmConnection, Context.BIND_AUTO_CREATE);
                }
            }, 100);
        } else {

            new Handler().postDelayed(new Runnable() {

                //Set splash timeout
                @Override
                public void run() {

                    Intent i = new Intent(SplashActivity.this, PortalActivity.class);
                    startActivity(i);

                    // close this activity
                    finish();
                }
            }, SPLASH_TIME_OUT);

        }
    }

    /**
     * A missing key counts as a first run, so a fresh install or cleared preferences go through
     * language and terms setup. saveFirstrun sets the flag to false, and startLoader's
     * no-connection handler sets it back to true.
     */
    private boolean isFirstRun() {
        return sharedPrefs.getBoolean("firstRun", true);
    }

    /**
     * Defaults to true until startLoader writes false at the start of a portal download.
     */
    private boolean isReload() {
        return sharedPrefs.getBoolean("reload", true);
    }

    /**
     * Shows the terms of service from a bundled HTML asset and waits for the user's choice.
     * Agreeing continues first-run setup in userCompleteFirstRun, and declining finishes the
     * activity.
     */
    private void showTOSDialog()
    {
        try {

            android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(this);
            // When CallZen.isLocal is true, the Thai asset and Thai button labels are used;
            // otherwise the English asset and labels are used.
            if(CallZen.isLocal())
            {
                // The whole asset is read into bytes and decoded with the platform default
                // charset, which is UTF-8 on Android, before Html.fromHtml renders it as styled
                // text.
                alert.setMessage(Html.fromHtml(new String(ByteStreams.toByteArray(getAssets().open("term/tos_th.html")))) );
                alert.setPositiveButton("ตกลง",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Records agreement on the app-wide editor, then starts the string
                                // sync that finishes first-run setup.
                                CallZen.prefEditor.putBoolean("userAgreeToTOS",true);
                                userCompleteFirstRun();
                            }
                        });
                alert.setNegativeButton("ปฏิเสธ",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                terminateApp();

                            }
                        });
            }
            else
            {
                alert.setMessage(Html.fromHtml(new String(ByteStreams.toByteArray(getAssets().open("term/tos_en.html")))) );
                alert.setPositiveButton("Agree",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                CallZen.prefEditor.putBoolean("userAgreeToTOS",true);
                                userCompleteFirstRun();
                            }
                        });
                alert.setNegativeButton("Decline",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                terminateApp();

                            }
                        });
            }
            // Not cancelable, so back or an outside tap cannot dismiss the terms without a choice.
            // If the asset cannot be read, the exception is printed below and no dialog is shown.
            alert.setCancelable(false);
            android.app.AlertDialog dialog = alert.create();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveUserAgreement() {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("userAgreement", true);
        editor.commit();
    }

    private void autoCountryLanguageData() {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("Current_Language_Selected", "ไทย");
        editor.putString("Current_Language_DB_Prefix", "local");
        editor.putString("Current_Language_Options", "");
        editor.commit();
    }

    private CharSequence[] getEmailList() {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        int i = 0;
        AccountManager manager = (AccountManager) getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accounts = manager.getAccounts();
        Set<String> emailSet = new HashSet<>();
        for (int j = 0; j < accounts.length; j++) {
            if (emailPattern.matcher(accounts[j].name).matches()) {
                emailSet.add(accounts[j].name);
            }
        }
        final CharSequence[] emailList = new CharSequence[emailSet.size()];
        for (Iterator<String> iter = emailSet.iterator(); iter.hasNext(); ) {

            emailList[i] = (CharSequence) iter.next();
            i++;
        }
        return emailList;
    }

    private void showEmailSelector() {
        CharSequence[] emailList = getEmailList();
        if (emailList.length > 0) {
            showEmailSelectorDialog(emailList);
        } else {
            showNoSignInEmailDialog();
        }
    }

    private String selected_email = "";

    private void showEmailSelectorDialog(final CharSequence[] accountList) {

        final ContextThemeWrapper ALERT_TEXT_SIZE = new ContextThemeWrapper(this, R.style.reducedTextSizeAlertDialog);

        android.app.AlertDialog.Builder builder;
        builder = new android.app.AlertDialog.Builder(ALERT_TEXT_SIZE);
        builder.setTitle("Please choose your account");
        ArrayAdapter<CharSequence> mAdapter = new ArrayAdapter<CharSequence>(this, R.layout.sublayout_v2_splash_email, accountList);
        builder.setSingleChoiceItems(mAdapter, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                selected_email = accountList[id].toString();
            }
        });
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (!selected_email.isEmpty()) {
                    saveUserEmail(selected_email);
                    dialog.dismiss();
                    userCompleteFirstRun();
                } else {
                    showNoSelectEmailDialog();
                }
            }
        });
        builder.setCancelable(false);
        android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showNoSignInEmailDialog() {
        android.app.AlertDialog.Builder builder;
        builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("Sorry!");
        builder.setMessage("You need to sign in at least 1 account on this device to use this application.");
        builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                terminateApp();

            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    private void showNoSelectEmailDialog() {
        android.app.AlertDialog.Builder builder;
        builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("Sorry!");
        builder.setMessage("You need to select one account on this device to use this application.");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showEmailSelector();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            saveUserEmail(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        }
    }

    /**
     * Writes through commit, so the value is on disk when the call returns; onCreate calls this
     * with an empty string on every launch.
     */
    private void saveUserEmail(String email) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("userEmail", email);
        editor.commit();
    }

    /**
     * Last step of first-run setup, reached once the terms are accepted. It syncs the string
     * database, and only a response of "1" counts as success. Any other response shows an error
     * dialog whose Close button finishes the activity while firstRun is still true, so the next
     * launch starts setup again.
     */
    private void userCompleteFirstRun() {
        StringDB sdb = StringDB.getInstance(SplashActivity.this);
        sdb.Sync(new OnRequestComplete() {
            @Override
            public void execute(String response) {
                if (response.equalsIgnoreCase("1")) {
                    // The string cache is reloaded from the freshly synced database before the
                    // flags are written and the service is bound.
                    StringCache.reload();
                    saveFirstrun();
                    initPref();
                    showLoadSpinner();
                    //Async Wait
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The bind runs 100 ms after this callback through a posted Runnable.
                            // BIND_AUTO_CREATE starts ResourceManager if it is not running, and
                            // rmConnection.onServiceConnected then calls startLoader to download
                            // the portal data.
                            Log.i(LOGTAG, "Try to bind service");
                            bindService(new Intent(SplashActivity.this, ResourceManager.class), rmConnection, Context.BIND_AUTO_CREATE);
                        }
                    }, 100);
                } else {
                    final android.app.AlertDialog.Builder builder;
                    builder = new android.app.AlertDialog.Builder(SplashActivity.this);
                    builder.setTitle("Error!");
                    builder.setMessage("Cannot retrieve data from server.\n\nPlease try again later.");
                    builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            terminateApp();
                        }
                    });
                    builder.setCancelable(false);
                    final android.app.AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

    }

    /**
     * After this, manualRoutine on later launches skips the language picker and goes to the
     * version check.
     */
    private void saveFirstrun() {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("firstRun", false);
        editor.commit();
    }

    /**
     * Turns the call and log options on as defaults; this is called only from userCompleteFirstRun
     * after a successful string sync.
     */
    private void initPref() {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("prefCall", true);
        editor.putBoolean("prefLog", true);
        editor.commit();
    }

    private void showLoadSpinner() {
        spinner.setVisibility(View.VISIBLE);
    }

    /**
     * Only finishes this activity; unlike the update dialogs, it does not call System.exit.
     */
    private void terminateApp() {
        finish();
    }

    /**
     * Routes startup once the update check allows it. A first run goes to the language picker.
     * Otherwise PortalDB is upgraded if it asks for that, or the server's database version is
     * compared with the stored one. Every non-first-run path ends by opening PortalActivity and
     * finishing, even when the server cannot be reached.
     */
    private void manualRoutine() {
        if (isFirstRun()) {

            InitCountry();
        } else {

            // When PortalDB reports that it needs an upgrade, it is rebuilt first and
            // PortalActivity opens from the UPDATEALL callback. The stored dbVersion is not
            // changed on this path, so the next launch still compares versions.
            if(PortalDB.getInstance().needUpgrade)
            {
                PortalDB.getInstance().UPDATEALL(new OnRequestComplete() {
                    @Override
                    public void execute(String response) {

                        Intent i = new Intent(SplashActivity.this, PortalActivity.class);
                        startActivity(i);

                        // close this activity
                        finish();
                    }
                });
                // Returns so the version request below is not also sent while the upgrade runs.
                return;
            }

            ServerHandler sv = new ServerHandler(this);
            sv.Request("dbVersion", null, new OnRequestComplete() {
                @Override
                public void execute(final String serverDbVersion) {

                    // A null version is treated as unknown: no refresh is attempted, and
                    // PortalActivity opens after the usual delay.
                    if (serverDbVersion != null) {
                        String sdbVersion = sharedPrefs.getString("dbVersion", null);
                        Log.d(LOGTAG, "Compare " + sdbVersion + " with " + serverDbVersion);
                        // The stored version is null until the first successful update, and
                        // equalsIgnoreCase(null) is false, so a first check always updates. With
                        // stored "7" and server "8", both databases refresh. The new value is
                        // written only when UPDATEALL reports "true", so an update that fails or
                        // does not finish is retried on the next launch.
                        if (!serverDbVersion.equalsIgnoreCase(sdbVersion)) {
                            Log.d(LOGTAG, "Not the same");


                            StringDB sdb = StringDB.getInstance(SplashActivity.this);
                            // The string sync and the portal update start side by side and are not
                            // chained, so PortalActivity can open from the UPDATEALL callback
                            // before the string cache has been reloaded.
                            sdb.Sync(new OnRequestComplete() {
                                @Override
                                public void execute(String response) {
                                    StringCache.reload();
                                }
                            });

                            PortalDB.getInstance().UPDATEALL(new OnRequestComplete() {
                                @Override
                                public void execute(String response) {
                                    if (response.equals("true")) {
                                        SharedPreferences.Editor ed = sharedPrefs.edit();
                                        ed.putString("dbVersion", serverDbVersion);
                                        ed.commit();
                                    }

                                    Intent i = new Intent(SplashActivity.this, PortalActivity.class);
                                    startActivity(i);

                                    // close this activity
                                    finish();

                                }
                            });
                        } else {
                            Log.i(LOGTAG, "same dbVersion");
                            // Nothing needs refreshing, so only the splash delay applies before
                            // PortalActivity opens.
                            new Handler().postDelayed(new Runnable() {

                                //Set splash timeout
                                @Override
                                public void run() {

                                    Intent i = new Intent(SplashActivity.this, PortalActivity.class);
                                    startActivity(i);

                                    // close this activity
                                    finish();
                                }
                            }, SPLASH_TIME_OUT);
                        }
                    } else {
                        Log.i(LOGTAG, "failed to get dbVersion");
                        new Handler().postDelayed(new Runnable() {

                            //Set splash timeout
                            @Override
                            public void run() {

                                Intent i = new Intent(SplashActivity.this, PortalActivity.class);
                                startActivity(i);

                                // close this activity
                                finish();
                            }
                        }, SPLASH_TIME_OUT);
                    }


                }
            }, new OnRequestError() {
                @Override
                public void execute(Exception error) {

                    // A request error or a lost connection does not stop an existing user:
                    // PortalActivity opens with whatever data is already stored, whereas the
                    // first-run flow closes on these errors.
                    new Handler().postDelayed(new Runnable() {

                        //Set splash timeout
                        @Override
                        public void run() {

                            Intent i = new Intent(SplashActivity.this, PortalActivity.class);
                            startActivity(i);

                            // close this activity
                            finish();
                        }
                    }, SPLASH_TIME_OUT);

                }
            }, new OnNoInternetConnection() {
                @Override
                public void execute(NoInternetException error) {

                    new Handler().postDelayed(new Runnable() {

                        //Set splash timeout
                        @Override
                        public void run() {

                            Intent i = new Intent(SplashActivity.this, PortalActivity.class);
                            startActivity(i);

                            // close this activity
                            finish();
                        }
                    }, SPLASH_TIME_OUT);

                }
            });
        }
    }

    private void FirstRunRoutine() {
        Log.i(LOGTAG, "FIRST RUN ROUTINE");
        saveFirstrun();
        findViewById(R.id.spinnerHolder).setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);
        startLoader();
    }

    /**
     * Downloads the portal list, fills PortalDB, then hands off to Task, which leaves for
     * PortalActivity; it is reached from rmConnection once ResourceManager is bound. Because
     * reload is written as false first, isReload reports false from here on, whether or not the
     * download succeeds.
     */
    private void startLoader() {
        SharedPreferences spre = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor ed = spre.edit();
        ed.putBoolean("reload", false);
        ed.commit();
        ServerHandler sv = new ServerHandler(this);
        sv.Request("v12_getPortalDB", null, new OnRequestComplete() {
            @Override
            public void execute(String response) {
                if (response != null) {
                    // PortalDB is cleared before parsing, so if a later element fails to parse,
                    // the database keeps only the entries added before it.
                    PortalDB.getInstance().Clear();
                    try {
                        JSONArray dat = new JSONArray(response);
                        PortalDB pdb = PortalDB.getInstance();
                        for (int i = 0; i < dat.length(); i++) {
                            JSONObject obj = dat.getJSONObject(i);
                            // Each array element must contain every field read with getString, or
                            // a JSONException ends the loop and shows the parse error; only
                            // newicon is optional and becomes null when absent.
                            pdb.ADD(
                                    obj.getString("nid"),
                                    obj.getString("nname"),
                                    obj.getString("nenname"),
                                    obj.getString("npn"),
                                    obj.getString("ntid"),
                                    obj.getString("gimg"),
                                    obj.getString("gname"),
                                    obj.getString("nimg"),
                                    obj.getString("npor"),
                                    obj.getString("tag"),
                                    obj.getString("rating"),
                                    obj.getString("rating_count"),
                                    obj.optString("newicon", null)
                            );
                        }
                        // Task runs only after every element has been added.
                        new Task().execute();
                    } catch (JSONException e) {
                        Error.Activity(SplashActivity.this, "Cannot parse data. please try again later.");
                        ExceptionHandler.Log(e, "cannot parse json data for portal");
                    }
                } else {
                    // A null response counts as a failed download.
                    Error.Activity(SplashActivity.this, "Data cannot be download. Please try again.");
                }
            }
        }, new OnRequestError() {
            @Override
            public void execute(Exception error) {
                // Timeouts get their own message and are not passed to ExceptionHandler.Log; other
                // errors get a generic message and are logged.
                if (error instanceof SocketTimeoutException) {
                    Error.Activity(SplashActivity.this, "Connection Timeout.");
                } else {
                    Error.Activity(SplashActivity.this, "Error occur!");
                    ExceptionHandler.Log(error, "");
                }
            }
        }, new OnNoInternetConnection() {
            @Override
            public void execute(NoInternetException error) {
                // Losing the connection during the download sets firstRun back to true, so the
                // next launch repeats language selection, the terms and the sync, and startLoader
                // runs again.
                SharedPreferences spre = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor ed = spre.edit();
                ed.putBoolean("firstRun", true);
                ed.commit();
                final android.app.AlertDialog.Builder builder;
                builder = new android.app.AlertDialog.Builder(SplashActivity.this);
                builder.setTitle("Lost Internet Connection!");
                builder.setMessage("Please connect to internet and try agian.");
                builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        terminateApp();
                    }
                });
                builder.setCancelable(false);
                final android.app.AlertDialog alert = builder.create();
                alert.show();
            }
        });

    }

    /**
     * Connection passed to bindService for ResourceManager. Connecting is what triggers
     * startLoader, so the portal download starts only once the service is bound.
     */
    private ServiceConnection rmConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(LOGTAG, "Connected to service");
            // The cast expects ResourceManager to return its own RmBinder, which holds only for a
            // local service in the same process.
            ResourceManager.RmBinder binder = (ResourceManager.RmBinder) service;
            rmService = binder.getService();
            rmBound = true;
            startLoader();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The system calls this when the service's process goes away unexpectedly, not on
            // unbindService. It only clears the flag, so Task then skips unbinding.
            rmBound = false;
        }
    };

    /**
     * Does no background work; it is used only to run onPostExecute on the main thread after
     * startLoader has filled PortalDB.
     */
    private class Task extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... args) {
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            Log.i(LOGTAG, values[0] + "%");
        }

        @Override
        protected void onPostExecute(Void result) {
            // Releases the binding before finishing, because the system reports a leaked
            // ServiceConnection when an activity is destroyed while still bound. rmBound guards
            // against unbinding a connection that never completed or has dropped.
            if (rmBound) {
                unbindService(rmConnection);
                rmBound = false;
            }
            Intent i = new Intent(SplashActivity.this, PortalActivity.class);
            startActivity(i);
            finish();
        }
    }
}
