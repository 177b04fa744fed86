/*
 * Shows a confirmation screen for one entry chosen earlier, built from the launching intent's
 * extras: a JSON-encoded client, a "source" kind, a path, a number or link, and display texts. The
 * "source" picks the layout and what the action button does: place a phone call, open a web link,
 * or open a text or image info screen. Call sources first ask PermissionHelper for CALL_PHONE, and
 * only its success callbacks reach dialNumber and makeCall. makeCall stores the call's context in
 * static PortalActivity fields and records a call ID, which onResume later matches against
 * AppStateManager to start a survey once. The toolbar menu toggles the client in FavoriteManager
 * by its id.
 */
package com.ixdenor.callzen.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zalnolia.callzen.beta.R;
import com.ixdenor.callzen.activity.survey.Survey01Activity;
import com.ixdenor.callzen.analytic.AnalyticManager;
import com.ixdenor.callzen.application.CallZen;
import com.ixdenor.callzen.application.ContextWrapper;
import com.ixdenor.callzen.customClass.client;
import com.ixdenor.callzen.database.StringCache;
import com.ixdenor.callzen.debug.voip.CallVoipActivity;
import com.ixdenor.callzen.manager.AppStateManager;
import com.ixdenor.callzen.manager.FavoriteManager;
import com.ixdenor.callzen.service.MyPhoneStateListener;
import com.ixdenor.callzen.stat.StatHelper;
import com.fastaccess.permission.base.PermissionHelper;
import com.fastaccess.permission.base.callback.OnPermissionCallback;
import com.google.gson.Gson;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class ConfirmActivity extends AppCompatActivity implements OnPermissionCallback{

	public static final String LOGTAG="ConfirmActivity";
	private TextView first_header;
	private TextView first_content;
	private TextView second_header;
	private TextView second_content;
	private TextView action_btn_text;
	private FrameLayout action_btn;

	/**
	 * Panel offering normal or VOIP calling, slid in by show_call_selection and out by
	 * hide_call_selection.
	 */
	private View Call_Selection;

	private String tempNumber="";

	private boolean didMakeCall=false;
	/**
	 * Call ID taken from AppStateManager just before the dialer starts; onResume compares it with
	 * the last finished call and resets it to null after starting the survey, so the survey opens
	 * once per call.
	 */
	private String didCallID=null;
    /**
     * Parsed from the "client" JSON extra; its name becomes the call title and its id is the
     * favorites key.
     */
    private client this_client;
    /**
     * Read from the extras (false when absent) and handed to PortalActivity when a call is placed.
     */
    private boolean should_show_rating;

	/**
	 * Reference id from the extras, "" when absent; sent with every stat event and stored as the
	 * call's reference id.
	 */
	private String dataid;

	/**
	 * Bound to this activity at construction; system results are forwarded to it in
	 * onRequestPermissionsResult, and it reports back through the OnPermissionCallback methods
	 * below.
	 */
	private PermissionHelper permissionHelper = PermissionHelper.getInstance(this);

    private ActionBar actionBar;

	@Override
	protected void attachBaseContext(Context base) {
		// The locale wrapper is applied first, forcing Thai resources, and ViewPump wraps its
		// result so view inflation also passes through ViewPump.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(ContextWrapper.wrap(base, new Locale("th"))));
	}

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // Applied before any setContentView so the chosen theme affects the inflated layout.
        CallZen.setupTheme(this);
	    Bundle extras=getIntent().getExtras();
	    // The launching intent must carry extras; getExtras returns null otherwise, and the field
	    // reads below would throw.
	    this_client = new Gson().fromJson(extras.getString("client"), client.class);

		dataid=extras.getString("dataid","");
		should_show_rating=extras.getBoolean("should_show_rating",false);

		Log.i(LOGTAG, this_client.toString());
  	    // Switching on a null String throws, so "source" must be present. Call-type sources get
  	    // the IVR layout with an expected dial time, info-type sources get the info layout, and
  	    // any other value closes the screen and returns before the view lookups below.
  	    switch (extras.getString("source")) {
			case "normal":
			case "maintain":
			case "nonet":
			case "maintenance":
			case "dynamic":
				setContentView(R.layout.layout_v2_activity_confirm_ivr);
				TextView expect_time = findViewById(R.id.expect_time);
				// Five seconds plus two for each comma pause in the number: "021234567,1,2" has
				// two commas, giving 5 + 2*2 = 9 seconds. countMatches returns 0 for a null
				// number, so the base 5 remains.
				int second_to_dial=5+ StringUtils.countMatches(extras.getString("number"),",")*2;
				// The cached template marks the seconds with the ${1} placeholder.
				String expect = StringCache.get("TXT_EXPECTED_DIAL_TIME").replace("${1}", String.valueOf(second_to_dial));
				// Rendered as HTML so markup in the cached text shows as styling; the same text
				// goes on the call-selection panel.
				expect_time.setText(Html.fromHtml(expect));
				((TextView) findViewById(R.id.call_selection_expect_time)).setText(Html.fromHtml(expect));
				break;
			case "youtube":
			case "web":
			case "text":
			case "image":
				setContentView(R.layout.layout_v2_activity_confirm_info);
				break;

			default:
				finish();
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
				return;
		}

        // Every ID looked up here must exist in both confirm layouts, since either one may be
        // inflated.
        first_header=findViewById(R.id.confirm_first_header);
        first_content=findViewById(R.id.confirm_first_content);
		second_header=findViewById(R.id.confirm_second_header);
		second_content=findViewById(R.id.confirm_second_content);
		action_btn=findViewById(R.id.confirm_action);
		action_btn_text=findViewById(R.id.confirm_action_text);

	    Call_Selection = findViewById(R.id.call_selection);


		//setup toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		TextView toolbar_title = toolbar.findViewById(R.id.toolbar_title);
		// Falls back to the cached TXT_CONFIRM text only when the "main" extra is absent or null.
		toolbar_title.setText(extras.getString("main",StringCache.get("TXT_CONFIRM")));
		setSupportActionBar(toolbar);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		toolbar.setNavigationIcon(R.drawable.toolbar_back);

		first_header.setText(StringCache.get("TXT_DETAIL"));
		second_header.setText(StringCache.get("TXT_WORKHOUR"));

		// An empty or missing notice shows the NA text. setContent below replaces this text for
		// every source except "dynamic", so the notice is only seen there.
		if (!extras.getString("notice","").isEmpty())
			first_content.setText(extras.getString("notice"));
		else
			first_content.setText(StringCache.get("NA"));

		if (!extras.getString("workhour","").isEmpty())
			second_content.setText(extras.getString("workhour"));
		else
			second_content.setText(StringCache.get("TXT_WORKHOUR_PH"));

		// Runs last so its per-source text overrides the defaults set above.
		setContent(extras);
    }

	@Override
	public void onBackPressed() {
		performBackAction();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Consuming the back key here routes it through the same slide-out exit as the
				// toolbar home button.
				performBackAction();
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void performBackAction()
	{
		finish();
		// Called right after finish so the slide-right exit animation replaces the default
		// transition.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}

	/**
	 * Sets the detail text and the action-button listener for each source. The listeners read
	 * extras when clicked, so the values come from the launching intent.
	 */
	private void setContent(Bundle extras)
	{
		switch (extras.getString("source")) {
			case "normal":
				String path =extras.getString("path");
				// The path arrives as segments joined by " ➜ ". Analytics gets them joined by
				// ";;;", and the screen gets a bulleted list: "Bank ➜ Cards ➜ Lost" shows as
				// "Bank\n - Cards\n - Lost". A missing "path" extra throws here.
				AnalyticManager.LogEventWithValue("CONFIRM_PATH",path.replaceAll(" ➜ ",";;;") );

				first_content.setText( path.replaceAll(" ➜ ","\n - ") );
				action_btn_text.setText(StringCache.get("TXT_CONFIRM_CALL"));

				action_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The stat is recorded when the button is pressed, before the permission
						// outcome is known. The request itself places no call; dialing happens in
						// the permission callbacks.
						StatHelper.put(StatHelper.CALLOUT, dataid,extras.getString("number"));
						permissionHelper.setForceAccepting(false).request(new String[]{Manifest.permission.CALL_PHONE});

						overridePendingTransition(R.anim.fade_in, R.anim.fade_out);


					}
				});

				break;
			case "youtube":
				path =extras.getString("path");
				first_content.setText( path.replaceAll(" ➜ ","\n - ") );
				action_btn_text.setText(StringCache.get("TXT_CONFIRM_YOUTUBE"));

				action_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {

						   String link=extras.getString("link");
						  StatHelper.put(StatHelper.VIEW_YOUTUBE,dataid, link);
						   if (!link .startsWith("http://") && !link .startsWith("https://"))
							   link  = "http://" + link ;
						   Intent intent  = new Intent("android.intent.action.VIEW" , Uri.parse(link ) );
						   startActivity(intent );
						} catch (ActivityNotFoundException ex) {
						   Toast.makeText(ConfirmActivity.this,
						   "No application can handle this request."
						   + " Please install a web browser",  Toast.LENGTH_LONG).show();

						   ex.printStackTrace();
						}
					}
				});
				break;
			case "web":
				 path =extras.getString("path");
				first_content.setText( path.replaceAll(" ➜ ","\n - ") );
				action_btn_text.setText(StringCache.get("TXT_CONFIRM_WEB"));

				action_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {

							String link=extras.getString("link");
							// Same flow as the YouTube case, logged under the web stat.
							StatHelper.put(StatHelper.VIEW_WEB,dataid, link );

							if (!link .startsWith("http://") && !link .startsWith("https://"))
								link  = "http://" + link ;
							Intent intent  = new Intent("android.intent.action.VIEW" , Uri.parse(link ) );
							startActivity(intent );
						} catch (ActivityNotFoundException ex) {
							Toast.makeText(ConfirmActivity.this,
									"No application can handle this request."
											+ " Please install a web browser",  Toast.LENGTH_LONG).show();

							ex.printStackTrace();
						}
					}
				});
				break;
			case "text":
				 path =extras.getString("path");
				first_content.setText( path.replaceAll(" ➜ ","\n - ") );
				action_btn_text.setText(StringCache.get("TXT_CONFIRM_INFO"));

				action_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The resource id goes to the info screen as "id" together with the title;
						// the image case below does the same with ImageInfoActivity.
						StatHelper.put(StatHelper.VIEW_TEXT,dataid, extras.getString("resID") );

						Intent i_info=new Intent(ConfirmActivity.this,TextInfoActivity.class);
						i_info.putExtra("id",extras.getString("resID"));
						i_info.putExtra("title",extras.getString("title"));
						startActivity(i_info);
						overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
					}
				});
				break;
			case "image":
				 path =extras.getString("path");
				first_content.setText( path.replaceAll(" ➜ ","\n - ") );

				action_btn_text.setText(StringCache.get("TXT_CONFIRM_INFO"));


				action_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						StatHelper.put(StatHelper.VIEW_IMAGE,dataid, extras.getString("resID") );

						Intent i_info=new Intent(ConfirmActivity.this,ImageInfoActivity.class);
						i_info.putExtra("id",extras.getString("resID"));
						i_info.putExtra("title",extras.getString("title"));

						startActivity(i_info);
						overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
					}
				});

				break;
			case "maintenance":
			case "maintain":
				// Both maintenance spellings replace the path with a fixed notice and keep the
				// normal permission-then-dial flow.
				first_content.setText( "Sorry for inconvenient.\n"  +	 "This data is under going maintainance.\nPlease call directly."  );
				action_btn_text.setText(StringCache.get("TXT_CONFIRM_CALL"));

				action_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						StatHelper.put(StatHelper.CALLOUT, dataid,extras.getString("number"));
						permissionHelper.setForceAccepting(false).request(new String[]{Manifest.permission.CALL_PHONE});

						overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					};
				});
				break;
			case "nonet":
				// Same dial flow as the normal source, with a fixed no-internet message in place
				// of the path.
				first_content.setText( "No internet!\n"   +	 "Please call directly."    );
				action_btn_text.setText(StringCache.get("TXT_CONFIRM_CALL"));

				action_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						StatHelper.put(StatHelper.CALLOUT, dataid,extras.getString("number"));
						permissionHelper.setForceAccepting(false).request(new String[]{Manifest.permission.CALL_PHONE});
						overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					};
				});
				break;
			case "dynamic":
				// Leaves the notice text from onCreate in place and closes this screen right after
				// issuing the permission request, unlike the other call sources.
				action_btn_text.setText(StringCache.get("TXT_CONFIRM_CALL"));

				action_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						StatHelper.put(StatHelper.CALLOUT, dataid,extras.getString("number"));
						permissionHelper.setForceAccepting(false).request(new String[]{Manifest.permission.CALL_PHONE});
						finish();
						overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					};
				});


				break;
			default:
				finish();
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
				break;
		}
	}

	/*
     *	===== Make Call =====
     */
	private void makeCall(String callNumber) {



		synchronized(this) {
			try {
				Intent i=	new Intent(Intent.ACTION_CALL);
				// Uri.encode percent-encodes characters outside its unreserved set, so "*123#"
				// becomes "tel:*123%23" and a comma becomes %2C.
				i.setData(Uri.parse("tel:" + Uri.encode(callNumber)));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The listener singleton may not exist yet; its flags are set only when it does.
				if (MyPhoneStateListener.getInstance() != null) {
					MyPhoneStateListener.getInstance().OFFHOOK1_FLAG = true;
					MyPhoneStateListener.getInstance().IDLE1_FLAG = true;
				}
                // These static fields are set before startActivity so the call's rating flag,
                // reference id, number and title are in place when the call starts.
                PortalActivity.isAppCall = true;
                PortalActivity.shouldShowRatingAfterThisCall = should_show_rating;
                PortalActivity.refIdForThisCall = dataid;
                PortalActivity.dataForThisCall = callNumber;
                PortalActivity.titleForThisCall = this_client.name;
                didMakeCall = true;
                // The assignment to didCallID sits inside the log argument and always runs;
                // removing this log line would also stop recording the call ID that onResume
                // depends on.
                Log.d("DEBUG - didCallNumber",didCallID = AppStateManager.getCallID());
		        startActivity(i);
			}
			catch(ActivityNotFoundException e)
			{

			}

			Log.i(LOGTAG, "Normal finish");
		}

	}

	@Override
	protected void onStart() {
		super.onStart();

		Bundle extras=getIntent().getExtras();
		// Logs the number each time the screen becomes visible, including on return from the
		// dialer.
		AnalyticManager.LogEventWithValue(AnalyticManager.CONFIRM_START,extras.getString("number"));

	}

	@Override
	protected void onResume() {
		super.onResume();

		// The survey starts only when the ID recorded at dial time matches the last call
		// AppStateManager reports; a null lastCallID never matches. Both IDs are cleared so the
		// survey is not started again on the next resume.
		if (didCallID!=null && didCallID.equalsIgnoreCase(AppStateManager.lastCallID())) {
		    AppStateManager.lastCallID(null);
            Intent intent = new Intent(ConfirmActivity.this, Survey01Activity.class);
            // Copies every extra of the launching intent, so the survey receives the same client,
            // number and path plus the call ID.
            intent.putExtras(getIntent());
            intent.putExtra("callID",didCallID);
            startActivity(intent);

            didCallID = null;
        }
	}


	@Override
	protected void onStop() {
		super.onStop();
		// Logged on every stop, including when the dialer or an info screen covers this one.
		AnalyticManager.LogEvent(AnalyticManager.CONFIRM_CLOSE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.confirm_menu, menu);

		MenuItem favBtn = menu.findItem(R.id.action_fav);
		// The icon shows whether the client was already a favorite when the menu was built.
		if(FavoriteManager.has(this_client.id))
			favBtn.setIcon(getResources().getDrawable(R.drawable.toolbar_fav_active));
		else
			favBtn.setIcon(getResources().getDrawable(R.drawable.toolbar_fav_inactive));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id)
		{
			case android.R.id.home:
				performBackAction();
				return true;
			case R.id.action_fav:
				// Toggles the favorite and swaps the icon to match the new state.
				if(FavoriteManager.has(this_client.id)) {
					FavoriteManager.remove(this_client.id);
					item.setIcon(getResources().getDrawable(R.drawable.toolbar_fav_inactive));
				}
				else {
					FavoriteManager.add(this_client.id);
					item.setIcon(getResources().getDrawable(R.drawable.toolbar_fav_active));
				}
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Passes system results to the helper, which then calls the matching OnPermissionCallback
		// method.
		permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}


	@Override
	public void onPermissionGranted(@NonNull String[] permissionName) {
		// CALL_PHONE is checked first and dials the extras' number; RECORD_AUDIO opens the VOIP
		// screen instead.
		if(Arrays.asList(permissionName).contains(Manifest.permission.CALL_PHONE)) {

			Bundle extras=getIntent().getExtras();
			dialNumber(extras.getString("number"));
		}
		else if(Arrays.asList(permissionName).contains(Manifest.permission.RECORD_AUDIO)) {
			debug_voip();
		}
	}

	@Override
	public void onPermissionDeclined(@NonNull String[] permissionName) {
		// After a plain denial, explains why the permission is needed and re-requests the same
		// permissions when "Request" is tapped.
		if(Arrays.asList(permissionName).contains(Manifest.permission.CALL_PHONE)) {
			new AlertDialog.Builder(this)
					.setTitle("We need your permission")
					.setMessage("Call Zen need Phone Permission to make a call for you.")
					.setPositiveButton("Request", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							permissionHelper.requestAfterExplanation(permissionName);
						}
					})
					.create().show();
		}
		else if(Arrays.asList(permissionName).contains(Manifest.permission.RECORD_AUDIO)) {
			new AlertDialog.Builder(this)
					.setTitle("We need your permission")
					.setMessage("Call Zen need Microphone Permission to make a VOIP call for you.")
					.setPositiveButton("Request", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							permissionHelper.requestAfterExplanation(permissionName);
						}
					})
					.create().show();
		}
	}

	@Override
	public void onPermissionPreGranted(@NonNull String permissionsName) {
		// Same branching as onPermissionGranted for a permission that was already held.
		if (permissionsName.equalsIgnoreCase(Manifest.permission.CALL_PHONE)) {
			Bundle extras = getIntent().getExtras();
			dialNumber(extras.getString("number"));
		}
		else if (permissionsName.equalsIgnoreCase(Manifest.permission.RECORD_AUDIO)) {
			debug_voip();
		}
	}

	@Override
	public void onPermissionNeedExplanation(@NonNull String permissionName) {


	}

	@Override
	public void onPermissionReallyDeclined(@NonNull String permissionName) {
		// Reached when the permission can no longer be requested in-app, so the dialog sends the
		// user to the system settings screen.
		if(Arrays.asList(new String[]{permissionName}).contains(Manifest.permission.CALL_PHONE)) {
			new AlertDialog.Builder(this)
					.setTitle("Oops!")
					.setMessage("Call Zen need Phone Permission to make a call for you. You can grant us permission by going to \"Setting\" > \"Apps\" > \"Call Zen\" > \"Permissions\" then enable Phone Permission")
					.setCancelable(true)
					.setPositiveButton("Go to Setting", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							permissionHelper.openSettingsScreen();
						}
					})
					.create().show();
		}
		else if(Arrays.asList(new String[]{permissionName}).contains(Manifest.permission.RECORD_AUDIO)) {
			new AlertDialog.Builder(this)
					.setTitle("Oops!")
					.setMessage("Call Zen need Microphone Permission to make a voip call for you. You can grant us permission by going to \"Setting\" > \"Apps\" > \"Call Zen\" > \"Permissions\" then enable Microphone Permission")
					.setCancelable(true)
					.setPositiveButton("Go to Setting", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							permissionHelper.openSettingsScreen();
						}
					})
					.create().show();
		}
	}

	@Override
	public void onNoPermissionNeeded() {

		// With no permission needed, dials the number from the extras straight away.
		Bundle extras=getIntent().getExtras();
		dialNumber(extras.getString("number"));
	}

	private void dialNumber(String number)
	{
		// All dialing paths from the permission callbacks pass through here into makeCall.
		makeCall(number);
		if(!number.startsWith("*"))
			number.split(",")[0].length();
	}

	private void debug_voip()
	{
		// Hides the call-selection panel first, then opens the VOIP screen with the same number
		// and path.
		hide_call_selection();
		Intent intent = new Intent(ConfirmActivity.this, CallVoipActivity.class);
		intent.putExtra("number",getIntent().getExtras().getString("number"));
		intent.putExtra("path",getIntent().getExtras().getString("path"));
		startActivity(intent);
	}

	private void show_call_selection()
	{
		Call_Selection.setVisibility(View.VISIBLE);
		// Starts one panel height below its place and slides up over 500 ms; fill-after keeps it
		// at its final position.
		TranslateAnimation animation = new TranslateAnimation(0f,0f,Call_Selection.getHeight(),0f);
		animation.setDuration(500);
		animation.setFillAfter(true);
		Call_Selection.startAnimation(animation);

		// Tapping the panel background dismisses it.
		Call_Selection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide_call_selection();
			}
		});

		Animation bubbleAppear = AnimationUtils.loadAnimation(this, R.anim.horizontally_shake);
		findViewById(R.id.bubble).startAnimation(bubbleAppear);

	}
	private void hide_call_selection()
	{
		// The option buttons and the panel lose their listeners so nothing reacts while the panel
		// is hidden.
		findViewById(R.id.call_selection_normal_call).setOnClickListener(null);
		findViewById(R.id.call_selection_voip_call).setOnClickListener(null);
		Call_Selection.setOnClickListener(null);

		Call_Selection.setVisibility(View.GONE);
		// The panel is set to GONE first and then plays a 500 ms slide down by its own height.
		TranslateAnimation animation = new TranslateAnimation(0f,0f,0f,Call_Selection.getHeight());
		animation.setDuration(500);
		Call_Selection.startAnimation(animation);

	}
}
