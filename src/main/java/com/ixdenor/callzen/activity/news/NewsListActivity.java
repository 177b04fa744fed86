/*
 * Shows a news list from the server in pages of five, with a load-more footer. LoadData fetches
 * the first page and, by its size, builds a NewsAdapter with or without the footer, or shows an
 * empty-view overlay. Scrolling to the last row runs LoadMoreData, which asks for the next page
 * and appends it through the adapter. The flags shouldDoLoadmore and doingLoadmore stop duplicate
 * or pointless requests. Back key, system back and the toolbar home button all leave through
 * performBackAction.
 */
package com.ixdenor.callzen.activity.news;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zalnolia.callzen.beta.R;
import com.ixdenor.callzen.Server.ServerService;
import com.ixdenor.callzen.application.CallZen;
import com.ixdenor.callzen.application.ContextWrapper;
import com.google.gson.JsonArray;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewsListActivity extends AppCompatActivity {

    private ListView listView;
    private View mFooterView;
    private NewsAdapter listAdapter;
    private JsonArray mCollection;
    private View currentEmptyView;
    /**
     * Cleared after a short page or a failed request, which ends paging for this activity.
     */
    private boolean shouldDoLoadmore = true;
    /**
     * True while a load-more request is in flight, so later scroll events at the bottom start no
     * second one.
     */
    private boolean doingLoadmore = false;
    /**
     * Offset of the last page appended; the next request asks for mOffset + mCount, where mCount
     * is the page size.
     */
    private int mOffset = 0;
    private int mCount = 5;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(ContextWrapper.wrap(newBase, new Locale("th"))));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CallZen.setupTheme(this);
        setContentView(R.layout.layout_v3_activity_news);

        Toolbar toolbar = this.findViewById(R.id.toolbar);
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText("News");

        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.toolbar_back);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Kept in a field because removeFooterView needs this same view object.
        mFooterView =  inflater.inflate(R.layout.layout_loadmore_footer, null, false);

        listView = this.findViewById(R.id.list);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last row, footer included, is on screen: first 3 plus 2 visible
                // out of 5 gives 3 + 2 == 5. An empty list gives 0 + 0 == 0, hence the non-zero
                // check.
                if(firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount!=0)
                {
                    Log.d("DEBUG","Hit bottom");
                    if(shouldDoLoadmore) {
                        Log.d("DEBUG", "hit should load more");
                        if(!doingLoadmore){
                            Log.d("DEBUG", "not doing load more");
                            // Set before the request starts; both of its callbacks clear it again.
                            doingLoadmore = true;
                            LoadMoreData();
                        }
                    }
                }
            }
        });

        LoadData();
    }

    private void LoadData() {

        Call<JsonArray> call = ServerService.API().newsList(mOffset, mCount);
        call.enqueue(new Callback<JsonArray>() {
            // Retrofit delivers these callbacks on the Android main thread, so views are touched
            // directly.
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                // A null body, which Retrofit gives for a non-success HTTP status, is shown as not
                // found.
                if(response.body() != null)
                {
                    // A page of 5 or more means more may follow, so a footer is added; 0 items
                    // show the empty view; 1 to 4 is the whole list, so paging stops with no
                    // footer.
                    if(response.body().size() >= mCount) {
                        shouldDoLoadmore = true;
                        mCollection = response.body();
                        // Added before setAdapter, the order older ListView versions require; the
                        // false flag makes the footer unselectable.
                        listView.addFooterView(mFooterView, null, false);
                        SetupListViewWithData();
                    }
                    else if (response.body().size() == 0){
                        setEmptyViewAsNotfound();
                    }
                    else{
                        shouldDoLoadmore = false;
                        mCollection = response.body();
                        SetupListViewWithData();
                    }

                }
                else
                    setEmptyViewAsNotfound();
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                shouldDoLoadmore = false;
                setEmptyViewAsNotfound();
            }
        });
    }

    private void LoadMoreData() {
        Log.d("DEBUG", "start load more data");
        // The offset moves on once the page arrives, so a page lost to an HTTP error is asked again.
        Call<JsonArray> call = ServerService.API().newsList(mOffset + mCount, mCount);
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                if(response.body() != null)
                {
                    // From offset 0 the second page is asked for at 5, then mOffset becomes 5, so
                    // the third is asked for at 10.
                    mOffset += mCount;
                    Log.d("DEBUG", "got " + String.valueOf(response.body().size()) + " more items");
                    // A short page, an empty one included, is the last: the footer goes and no
                    // further loads start.
                    if(response.body().size() < mCount) {
                        listView.removeFooterView(mFooterView);
                        shouldDoLoadmore = false;
                    }

                    listAdapter.addItems(response.body());
                }
                Log.d("DEBUG", "no longer doing load more");
                // Cleared whatever the body was, so after an error status a later scroll to the
                // bottom asks for the same offset again.
                doingLoadmore = false;
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                // A transport failure ends paging: the footer goes and shouldDoLoadmore stays
                // false.
                listView.removeFooterView(mFooterView);
                shouldDoLoadmore = false;
                doingLoadmore = false;
            }
        });
    }

    private void SetupListViewWithData() {

        // The adapter wraps mCollection itself, so its later appends extend this same array.
        listAdapter = new NewsAdapter(NewsListActivity.this,  mCollection);

        listView.setAdapter(listAdapter);
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            performBackAction();
            // Returning true consumes the key, so the default back handling does not also run.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void performBackAction()
    {
        finish();
        // Called right after finish so the slide animation applies to this exit.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {

        switch (menuItem.getItemId())
        {
            case android.R.id.home:
                performBackAction();
                return true;
         default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    private void setEmptyViewAsNotfound() {
        // Clearing first keeps repeated calls from stacking overlays.
        setEmptyViewAsClear();
        LayoutInflater layoutInflater = getLayoutInflater();
        View noHistory = layoutInflater.inflate(R.layout.sublayout_v3_empty_listview, null, false);

        // Laid over the whole content; setEmptyView then has the ListView show it only while its
        // adapter is null or empty, hiding the list meanwhile.
        addContentView(noHistory, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        listView.setEmptyView(noHistory);
        currentEmptyView = noHistory;
    }

    private void setEmptyViewAsClear() {
        // The overlay was added with addContentView, so it is detached from whatever parent that
        // gave it.
        if(currentEmptyView != null)
        {
            ((ViewGroup)currentEmptyView.getParent()).removeView(currentEmptyView);
        }

        currentEmptyView = null;
        listView.setEmptyView(null);
    }

}
