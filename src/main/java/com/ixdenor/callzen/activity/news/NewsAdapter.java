/*
 * Feeds a ListView with news rows taken from a Gson JsonArray. Each element is an object with a
 * date, a Thai title, a Thai body and an optional image URL. getView builds one row per position,
 * fills its texts and passes any image URL to Universal Image Loader, whose listener shows or
 * hides the image. Rows are cached by position for the adapter's whole life, and addItems only
 * appends, so each cached position keeps matching its item.
 */
package com.ixdenor.callzen.activity.news;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnolia.callzen.beta.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.HashMap;
import java.util.Map;

public class NewsAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Activity mContext;
    /**
     * Held by reference, so addItems also grows the array the caller passed in.
     */
    private JsonArray mCollection;
    /**
     * Maps a position, as a decimal string, to the row built for it; the recycled convertView is
     * never used.
     */
    private Map<String, View> listViews;

    public NewsAdapter(Activity context,  JsonArray collection)
    {
        mContext = context;
        mInflater = mContext.getLayoutInflater();
        this.mCollection = collection;
        this.listViews = new HashMap<String, View>();

    }

    @Override
    public int getCount() {
        return mCollection.size();
    }

    @Override
    public JsonObject getItem(int position) {
        // Each element must be a JSON object; Gson's getAsJsonObject throws for any other kind of
        // element.
        return mCollection.get(position).getAsJsonObject();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // item views are built once per position and reused from the cache
        String key = String.valueOf(position);
        if (listViews.containsKey(key))
        {
            return listViews.get(key);
        }
        else {
            View listViewItem = mInflater.inflate(R.layout.v3_list_item_news, null);

            // Each item needs date_pub, title_th and body_th as string fields; only img_url may be
            // absent.
            JsonObject json = this.getItem(position);
            TextView date_pub = listViewItem.findViewById(R.id.date);
            date_pub.setText(json.get("date_pub").getAsString());

            TextView title = listViewItem.findViewById(R.id.title);
            title.setText(json.get("title_th").getAsString());

            TextView detail = listViewItem.findViewById(R.id.detail);
            detail.setText(json.get("body_th").getAsString());

            final ImageView imageView = listViewItem.findViewById(R.id.image);

            // An image is fetched only when img_url exists and is non-empty; otherwise the image
            // view is hidden at once.
            if (json.get("img_url") != null && json.get("img_url").getAsString().length() > 0) {
                // A loaded bitmap makes the view visible, a failed or cancelled load sets it to
                // GONE, and on start it keeps its inflated visibility.
                ImageLoader.getInstance().displayImage(json.get("img_url").getAsString(), imageView, null, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        imageView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        imageView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                        imageView.setVisibility(View.GONE);
                    }
                });
            } else {
                imageView.setVisibility(View.GONE);
            }

            listViews.put(key, listViewItem);

            return listViewItem;
        }
    }

    public void addItems(JsonArray array)
    {
        // An empty batch changes nothing and triggers no redraw; otherwise the new elements go
        // after the current last one.
        if(array.size() != 0)
        {
            mCollection.addAll(array);
            this.notifyDataSetChanged();
        }
    }
}
