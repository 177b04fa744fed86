/*
 * Loads the text named by the "id" extra from the server and shows it in the image-info layout's
 * web view, with the image view hidden. onCreate first sets up the toolbar, then sends the
 * "textinfo" command through ServerHandler. Each of the three callbacks hides the spinner and
 * passes show either the reply or the cached load-error string. Up and Back both go through
 * performBackAction, so both close the screen with the same slide animation.
 */
package com.ixdenor.callzen.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zalnolia.callzen.beta.R;
import com.ixdenor.callzen.application.CallZen;
import com.ixdenor.callzen.application.ContextWrapper;
import com.ixdenor.callzen.customException.NoInternetException;
import com.ixdenor.callzen.database.StringCache;
import com.ixdenor.callzen.interfaces.OnNoInternetConnection;
import com.ixdenor.callzen.interfaces.OnRequestComplete;
import com.ixdenor.callzen.interfaces.OnRequestError;
import com.ixdenor.callzen.util.ExceptionHandler;
import com.ixdenor.callzen.util.ServerHandler;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Locale;

/**
 * Shows one text (simple HTML) fetched by the "id" extra: the text twin of ImageInfoActivity.
 * The toolbar shows the "title" extra when one is given.
 */
public class TextInfoActivity extends AppCompatActivity {
    private WebView content;
    private ProgressBar loadSpinner;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The Thai locale wrapper is applied first and ViewPump then wraps the result, so this
        // screen's resources use Thai whatever language the device uses.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(ContextWrapper.wrap(newBase, new Locale("th"))));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instanceof check installs the reporting handler only once per process.
        // ExceptionHandler keeps the previous default handler, so installing a second one would
        // chain it onto the first and log every crash twice.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        }
        CallZen.setupTheme(this);
        setContentView(R.layout.layout_v2_activity_imageinfo);
        content = (WebView) findViewById(R.id.imageInfoWebView);
        loadSpinner = (ProgressBar) findViewById(R.id.imageInfoLoadSpinner);
        ((ImageView) findViewById(R.id.imageInfoImageView)).setVisibility(View.GONE);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        String title = getIntent().getStringExtra("title");
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(title == null ? "Information" : title);
        // Making the toolbar the support action bar is what delivers its navigation button to
        // onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.toolbar_back);

        String id = getIntent().getStringExtra("id");
        // Without an id no request is sent, so show is never called and the web view stays empty.
        if (id == null) {
            return;
        }
        new ServerHandler(this).Request("textinfo", new String[][]{{"id", id}}, new OnRequestComplete() {
            @Override
            public void execute(String response) {
                loadSpinner.setVisibility(View.GONE);
                // A null reply means the server answered empty, "0" or "-1". It is shown as the
                // load-error text, the same as a failed request.
                show(response == null ? StringCache.get("ERROR_CANNOTLOADDATA") : response);
            }
        }, new OnRequestError() {
            @Override
            public void execute(Exception error) {
                // Only this path logs and reports the exception; the no-network path below shows
                // the same message without logging.
                ExceptionHandler.Log(error, "TextInfoActivity");
                loadSpinner.setVisibility(View.GONE);
                show(StringCache.get("ERROR_CANNOTLOADDATA"));
            }
        }, new OnNoInternetConnection() {
            @Override
            public void execute(NoInternetException error) {
                loadSpinner.setVisibility(View.GONE);
                show(StringCache.get("ERROR_CANNOTLOADDATA"));
            }
        });
    }

    private void show(String text) {
        // A null base URL loads the HTML as inline data, and the "utf-8" encoding lets non-ASCII
        // text decode correctly.
        content.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            performBackAction();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void performBackAction() {
        finish();
        // Called after finish, so the closing transition slides this screen out to the right.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
