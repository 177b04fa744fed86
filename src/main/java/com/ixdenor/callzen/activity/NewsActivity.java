package com.ixdenor.callzen.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zalnolia.callzen.beta.BuildConfig;
import com.zalnolia.callzen.beta.R;
import com.ixdenor.callzen.application.CallZen;
import com.ixdenor.callzen.application.ContextWrapper;
import com.ixdenor.callzen.customClass.News;
import com.ixdenor.callzen.database.StringCache;
import com.ixdenor.callzen.manager.NewsManager;
import com.ixdenor.callzen.stat.StatHelper;
import com.ixdenor.callzen.util.ExceptionHandler;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class NewsActivity extends AppCompatActivity {
    private ActionBar actionBar;
    private Bundle extras;
    private LinearLayout chat_container;
    private ScrollView scroll_container;
    /**
     * Tag for the Log calls in this activity.
     */
    public static final String LOGTAG = "NewsActivity";
    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped with a Thai Locale and then by ViewPump, as in the other
        // screens.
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
        setContentView(R.layout.layout_v2_activity_news);
        extras = getIntent().getExtras();
        chat_container = (LinearLayout) findViewById(R.id.chat_container);
        scroll_container = (ScrollView) findViewById(R.id.scroll_container);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(StringCache.get("MENU_NEWS"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true); // for enable action bar home button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // for allow up navigation
        // remove initial title of appbar
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.toolbar_back);
        // The unread count is cleared once at creation, before content is built, and not again on
        // later resumes.
        NewsManager.clearUnreadCount();
        setContent(NewsManager.getAll());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this screen, for example from a share intent,
        // records another view.
        StatHelper.put(StatHelper.VIEW_NEWS, String.valueOf(NewsManager.getLastID()),"");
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

    private void setContent(LinkedList<News> newslist) {
        // A null list adds nothing. An empty one adds one placeholder item with id -1, an empty
        // time, and the Thai and English default texts from resources.
        if (newslist != null) {
            News tempnews;
            if (newslist.size() > 0) {
                // Each item goes to the top of the container (index 0 in addNews), so the list
                // shows in reverse: [A, B, C] ends up as C, B, A from top to bottom.
                for (int i=0; i <newslist.size(); i++) {
                    Log.i(LOGTAG, newslist.get(i).id+ "");
                    addNews(newslist.get(i));
                }
            } else {
                tempnews = new News();
                tempnews.id = -1;
                tempnews.time = "";
                tempnews.data_th = getString(R.string.default_news_th);
                tempnews.data_en = getString(R.string.default_news_en);
                addNews(tempnews);
            }
        }
    }

    private void addNews(News newsitem) {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; it is added to chat_container at the end of this method.
        View newsView = layoutInflater.inflate(R.layout.sublayout_v2_news_web_left, null, false);
        WebView webView = (WebView) newsView.findViewById(R.id.message);
        Log.d(LOGTAG, "news id = " + newsitem.id);
        // The item's content sits between a fixed head and script parts. The viewport is pinned to
        // width 500 with scaling off, and images are capped at 100% width.
        // process_app_dependent_element compares each data-min-app-version attribute with the
        // number passed in. Because one side is a number, JavaScript compares numerically, so with
        // version 15 an attribute of 12 is shown and 20 is hidden.
        String data = "<html><head style=\"width:500px; background:none; padding:0px; margin:0px;\"><meta name=\"viewport\" content=\" height=device-height, width=500, user-scalable=no\" /><style>img{max-width: 100%; width:auto; height: auto;}</style></head><body style=\"width:500px; word-wrap:break-word;\">" + newsitem.getContent() + "</body><script type=\"text/javascript\">function share(link){window.location = 'callzen://facebook/share?link=' + link;}function retweet(id){window.location='callzen://twitter/retweet?id='+id;}</script><script type=\"text/javascript\" src=\"file:///android_asset/jquery.js\"></script><script type=\"text/javascript\">function process_app_dependent_element(app_version){$(\"[data-min-app-version]\").each(function(index){if($(this).attr(\"data-min-app-version\")<=app_version){$(this).show();}else{$(this).hide();}});}</script></html>";
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // JavaScript is needed for the share, retweet and version helpers in the page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Kept invisible until onPageFinished makes it visible, just before the version script
        // runs.
        webView.setVisibility(View.INVISIBLE);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Alpha 1 of 255 gives an almost transparent black background.
        webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
        webView.setWebViewClient(
            new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.i(LOGTAG, url);
                    Uri uri = Uri.parse(url);
                    if(uri.getScheme().equalsIgnoreCase("callzen")) {
                        if (uri.getHost().equalsIgnoreCase("facebook") && uri.getPath().equalsIgnoreCase("/share")) {
                            // offer the Facebook app if installed, alongside the web share dialog
                            String link = uri.getQueryParameter("link");
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, link);
                            boolean facebookAppFound = false;
                            // Among apps that accept a plain-text share, the first whose
                            // lowercased package name starts with com.facebook.katana is pinned as
                            // the target.
                            List<ResolveInfo> matches = getPackageManager().queryIntentActivities(shareIntent, 0);
                            for (ResolveInfo info : matches) {
                                if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                                    shareIntent.setPackage(info.activityInfo.packageName);
                                    facebookAppFound = true;
                                    break;
                                }
                            }
                            // The link is appended to the web dialog address exactly as taken from
                            // the query parameter.
                            String sharer = "https://www.facebook.com/dialog/share?app_id=YOUR_FACEBOOK_APP_ID&href=" + link;
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharer));
                            // With the app found, the user gets a chooser holding the pinned share
                            // plus the web dialog as an extra option; otherwise the web dialog
                            // opens directly.
                            if (facebookAppFound) {
                                Intent chooserintent = Intent.createChooser(shareIntent, null);
                                chooserintent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intent});
                                intent = chooserintent;
                            }
                            startActivity(intent);
                        }
                        // Checked separately from the facebook case; one address cannot match
                        // both, since the hosts differ.
                        if (uri.getHost().equalsIgnoreCase("twitter") && uri.getPath().equalsIgnoreCase("/retweet")) {
                            String id = uri.getQueryParameter("id");
                            // The id is appended unchanged to the retweet intent address.
                            String retweeturl = "https://twitter.com/intent/retweet?tweet_id="+id;
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(retweeturl));
                            startActivity(intent);
                        }
                    }
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    view.setVisibility(View.VISIBLE);
                    super.onPageFinished(view, url);

                    // show or hide elements depending on the app version code
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // evaluateJavascript exists from KitKat on, and older versions run the
                        // same call through a javascript: URL. The version code is passed as a
                        // bare number, which the numeric comparison in the page relies on.
                        view.evaluateJavascript("process_app_dependent_element(" + String.valueOf(BuildConfig.VERSION_CODE) + ");", null);
                    } else {
                        view.loadUrl("javascript:process_app_dependent_element(" + String.valueOf(BuildConfig.VERSION_CODE) + ");");
                    }
                }
            }
        );
        webView.loadDataWithBaseURL("http://www.example.com", data ,"text/html", "utf-8", null);
        chat_container.addView(newsView, 0);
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
        // The home case has no break; the super result is returned for every item, home included.
        switch (item.getItemId()){
            case android.R.id.home:
                performBackAction();
        }
        return super.onOptionsItemSelected(item);
    }

    private void performBackAction() {
        // finish comes before overridePendingTransition so the slide-out applies to this closing
        // transition.
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
