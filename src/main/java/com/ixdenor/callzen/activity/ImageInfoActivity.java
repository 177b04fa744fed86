/*
 * Shows one image fetched from the server for the "id" extra. An "imageinfo" request returns
 * Base64 text that is decoded into a bitmap for the ImageView; when that fails, an error message
 * is rendered in the WebView instead. Once an image is shown, a long press saves it to the
 * device's image store through MediaStore. Without an "id" extra no request is made. Every back
 * route ends in performBackAction, which closes with a slide animation.
 */
package com.ixdenor.callzen.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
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

import java.io.ByteArrayOutputStream;
import java.util.Locale;

public class ImageInfoActivity extends AppCompatActivity {
    private ActionBar actionBar;
    /**
     * Taken from getIntent().getExtras() in onCreate and read there for the "id" value.
     */
    private Bundle extras;
    private ImageView content;
    /**
     * Used only to render error text through setSubContent.
     */
    private WebView subContent;
    /**
     * Hidden once a non-null response arrives, whether or not it decodes.
     */
    private ProgressBar loadSpinner;
    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped with a Thai Locale by ContextWrapper.wrap and then by
        // ViewPump, so view inflation goes through ViewPump on top of the locale-wrapped context.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(ContextWrapper.wrap(newBase, new Locale("th"))));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler)) {
            // The default uncaught exception handler is replaced only when it is not already an
            // ExceptionHandler.
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        }
        CallZen.setupTheme(this);
        setContentView(R.layout.layout_v2_activity_imageinfo);
        extras = getIntent().getExtras();
        content = (ImageView) findViewById(R.id.imageInfoImageView);
        subContent = (WebView) findViewById(R.id.imageInfoWebView);
        loadSpinner = (ProgressBar) findViewById(R.id.imageInfoLoadSpinner);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText("Infomation");
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true); // for enable action bar home button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // for allow up navigation
        // remove initial title of appbar
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.toolbar_back);

        // The null default makes a missing "id" skip the request entirely, leaving the layout as
        // inflated with no image and no error text.
        if (extras.getString("id", null) != null) {
            // The id is sent as the single key-value pair of the "imageinfo" request; the three
            // callbacks split success, error and no-connection outcomes.
            new ServerHandler(this).Request("imageinfo", new String[][]{{"id", extras.getString("id")}}, new OnRequestComplete() {
                        @Override
                        public void execute(String response) {
                            // The response is expected to be Base64 image bytes. A bad decode
                            // leaves bm null and shows the error text, with no save attached.
                            if (response != null) {
                                Bitmap bm = null;
                                try {
                                    byte[] byteArray = Base64.decode(response, Base64.DEFAULT);
                                    bm = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                                } catch (Exception e) {}
                                // The spinner is hidden for any non-null response, decoded or not;
                                // the error and no-connection callbacks set the error text but
                                // leave the spinner as it is.
                                loadSpinner.setVisibility(View.GONE);
                                // A null bitmap clears the view, so a failed decode shows no
                                // image, only the error text.
                                content.setImageBitmap(bm);
                                if (bm == null) {
                                    setSubContent(StringCache.get("ERROR_CANNOTLOADDATA"));
                                    return;
                                }
                                // The long-press save is attached only after an image is shown,
                                // so it never runs before loading ends.
                                content.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {
                                        save();
                                        return true;
                                    }
                                });
                            } else {
                                setSubContent(StringCache.get("ERROR_CANNOTLOADDATA"));
                            }
                        }
                    }, new OnRequestError() {
                        @Override
                        public void execute(Exception error) {
                            // A request error both shows the message and is logged; a lost
                            // connection only shows the message.
                            setSubContent(StringCache.get("ERROR_CANNOTLOADDATA"));
                            ExceptionHandler.Log(error, "error on download imageinfo on infodialog");
                        }
                    }, new OnNoInternetConnection() {
                        @Override
                        public void execute(NoInternetException error) {
                            setSubContent(StringCache.get("ERROR_CANNOTLOADDATA"));
                        }
                    }
            );
        }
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
    public void onBackPressed() {
        performBackAction();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            performBackAction();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * The text is loaded as an HTML document in UTF-8, so any markup in the StringCache message is
     * rendered rather than shown literally.
     */
    private void setSubContent(String data) {
        subContent.loadData(data, "text/html", "utf-8");
    }

    /**
     * Takes the bitmap behind the ImageView's drawable, encodes it as PNG (the quality of 100 has
     * no effect on lossless PNG), decodes those bytes into a new bitmap and inserts that into
     * MediaStore with an empty description. The title is the current time in whole seconds
     * followed by "_CallCenter_Infographic": 1234567 ms gives 1234, so
     * "1234_CallCenter_Infographic".
     */
    private boolean save() {
        Drawable drawable = content.getDrawable();
        Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        Bitmap bm = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        long unixTime_sec = System.currentTimeMillis() / 1000L;
        String filename = String.valueOf(unixTime_sec) + "_" + "CallCenter" + "_" + "Infographic";
        MediaStore.Images.Media.insertImage(getContentResolver(), bm, filename, "");
        Toast.makeText(ImageInfoActivity.this, StringCache.get("NOTICE_IMAGESAVED"), Toast.LENGTH_SHORT).show();
        // Returns true in every case; the long-click listener returns its own true and does not
        // use this value.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.empty_menu, menu);
        return true;
    }
    // back button pressed on action bar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The only case has no break; the super result is returned for every item, home
            // included.
            case android.R.id.home:
                performBackAction();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * finish comes before overridePendingTransition so the slide-out applies to this activity's
     * closing transition.
     */
    private void performBackAction() {
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
