/*
 * Lets the user send a yes/no verdict on the last call to the server. The layout shows a header
 * text from StringCache and two image buttons. Both buttons send a "postcorrection" request built
 * from the launching intent's xmlid and number, a correct flag, and the last call's start and end
 * taken from the MyPhoneStateListener singleton. The ok button sends correct=1 and the close
 * button sends correct=0. Each press then shows a toast and closes the activity.
 */
package com.ixdenor.callzen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnolia.callzen.beta.R;
import com.ixdenor.callzen.application.CallZen;
import com.ixdenor.callzen.customException.NoInternetException;
import com.ixdenor.callzen.database.StringCache;
import com.ixdenor.callzen.interfaces.OnNoInternetConnection;
import com.ixdenor.callzen.interfaces.OnRequestComplete;
import com.ixdenor.callzen.interfaces.OnRequestError;
import com.ixdenor.callzen.service.MyPhoneStateListener;
import com.ixdenor.callzen.util.ExceptionHandler;
import com.ixdenor.callzen.util.Filter;
import com.ixdenor.callzen.util.ServerHandler;

public class PostCallCorrectionActivity extends Activity
{	
	private Intent intent;
	public static String number;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);

		// Installs the app's crash handler only when the current default is not already an
		// ExceptionHandler, so every onCreate after the first keeps the existing handler instead
		// of replacing it with one bound to this activity.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler))
		    Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

		CallZen.setupTheme(this);
		
		setContentView(R.layout.activity_postcallcorrection);

		// Kept in a field because the click listeners read xmlid and number from it when a button
		// is pressed, not when the screen is created.
		intent = getIntent();

		TextView postcallcorrection_text = (TextView) findViewById(R.id.postcallcorrection_text);
		ImageButton postcallcorrection_ok = (ImageButton) findViewById(R.id.postcallcorrection_ok);
		ImageButton postcallcorrection_close = (ImageButton) findViewById(R.id.postcallcorrection_close);
		
		postcallcorrection_text.setText(StringCache.get("PCC_HEADER"));

		// Sends correct=1 with the intent's xmlid and number and the last call's start and end
		// times. Success and no-connection results are ignored, and errors are only logged. The
		// toast and finish run right after Request returns, so the user sees the thanks whatever
		// the server reply is.
		postcallcorrection_ok.setOnClickListener(new View.OnClickListener()
		{@Override public void onClick(View v) {new ServerHandler(PostCallCorrectionActivity.this).Request("postcorrection",new String[][]{{"xmlid",Filter.intentString(intent,"xmlid")},{"number",Filter.intentString(intent, "number")},{"correct","1"},{"start",MyPhoneStateListener.getInstance().getLastCallStart()},{"end",MyPhoneStateListener.getInstance().getLastCallEnd()}}, new OnRequestComplete(){@Override public void execute(String str){}},new OnRequestError(){@Override public void execute(Exception exc){ExceptionHandler.Log(exc,"error on postcallcorrectionactivity");}},new OnNoInternetConnection(){@Override public void execute(NoInternetException exc){}});Toast.makeText(getApplicationContext(), "Thank you!", Toast.LENGTH_SHORT).show();finish();}});
			
		// Sends the same request as the ok button but with correct=0, so closing the screen still
		// reports an answer rather than dismissing it silently.
		postcallcorrection_close.setOnClickListener(new View.OnClickListener()
		{@Override public void onClick(View v) {new ServerHandler(PostCallCorrectionActivity.this).Request("postcorrection",new String[][]{{"xmlid",Filter.intentString(intent,"xmlid")},{"number",Filter.intentString(intent, "number")},{"correct","0"},{"start",MyPhoneStateListener.getInstance().getLastCallStart()},{"end",MyPhoneStateListener.getInstance().getLastCallEnd()}}, new OnRequestComplete(){@Override public void execute(String str){}},new OnRequestError(){@Override public void execute(Exception exc){ExceptionHandler.Log(exc,"error on postcallcorrectionactivity");}},new OnNoInternetConnection(){@Override public void execute(NoInternetException exc){}});Toast.makeText(getApplicationContext(), "Thank you!", Toast.LENGTH_SHORT).show();finish();}});
	}
	
	@Override
    protected void onStart(){super.onStart();}

    @Override
    protected void onStop(){super.onStop();}
}
