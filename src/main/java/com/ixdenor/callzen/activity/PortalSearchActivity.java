/*
 * Filters the locally stored portal rows by a typed search phrase and shows the matches in an
 * expandable list, one group per group name. Each text change in the toolbar SearchView goes to
 * onPortalSearch, which schedules the stats logging, and to updateList. updateList rebuilds
 * groupList and clientCollection through createCollection and fetch_raw_data, and the adapter
 * reads those same shared objects. Tapping a child asks the server for "v18_getPortalTarget" and
 * opens ConfirmActivity, TreeActivity or GraphActivity depending on the returned type. Any failure
 * goes to ErrorHandling instead, and child rows take their icons from a private disk cache or
 * download and cache them.
 */
package com.ixdenor.callzen.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.androidquery.AQuery;
import com.zalnolia.callzen.beta.R;
import com.ixdenor.callzen.application.CallZen;
import com.ixdenor.callzen.application.ContextWrapper;
import com.ixdenor.callzen.customClass.Row;
import com.ixdenor.callzen.customClass.client;
import com.ixdenor.callzen.customClass.group;
import com.ixdenor.callzen.customException.NoInternetException;
import com.ixdenor.callzen.database.PortalDB;
import com.ixdenor.callzen.interfaces.OnNoInternetConnection;
import com.ixdenor.callzen.interfaces.OnRequestComplete;
import com.ixdenor.callzen.interfaces.OnRequestError;
import com.ixdenor.callzen.manager.RecentManager;
import com.ixdenor.callzen.stat.StatHelper;
import com.ixdenor.callzen.util.ExceptionHandler;
import com.ixdenor.callzen.util.ServerHandler;
import com.google.gson.Gson;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalSearchActivity extends AppCompatActivity {

	private static int prev = -1;

	private String LOGTAG = "PortalSearchActivity";

	private SearchView searchView;
	private ActionBar actionBar;
	private TextView noresult;

	private String IMAGE_ADDRESS = "";
	private ExpandableListAdapter expListAdapter;
	private ExpandableListView expListView;
	private List<group> groupList;
	private List<client> childList;
	/**
	 * Maps each shown group to its matching clients, in group insertion order. The adapter holds
	 * this same instance, so it is cleared and refilled in place and never replaced. Its keys are
	 * the very objects stored in groupList, so the adapter's lookups find them by identity.
	 */
	private Map<group, List<client>> clientCollection;

	private String current_filter = "";
	private List<client> clients = null;
	private boolean expand_one_only = true;
	private boolean searched = false;

    /**
     * These three fields debounce search logging: a pending Runnable, the Handler that posts it,
     * and the 3000 ms wait.
     */
    Runnable search_logger = null;
    Handler logger_handler = null;
    int logger_delay = 3 * 1000;
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context twice: first into a Thai locale, then with ViewPump, so every
        // resource and inflated view in this screen uses both.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(ContextWrapper.wrap(newBase, new Locale("th"))));
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(LOGTAG, "onCreate");

		// Installs the crash handler only when a different handler is set, so creating this screen
		// again does not replace an ExceptionHandler that is already in place.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(PortalSearchActivity.this));
		}
		// The theme is applied before setContentView so the layout inflates with it.
		CallZen.setupTheme(this);
		setContentView(R.layout.layout_v2_activity_portal_search);

		Toolbar toolbar = findViewById(R.id.toolbar);
		TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
		mTitle.setText("Search");
		setSupportActionBar(toolbar);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.toolbar_back);

		// The adapter starts with empty lists. Results appear only after the SearchView built in
		// onCreateOptionsMenu reports text.
		initList();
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
	protected void onResume() {
		super.onResume();
		Log.i(LOGTAG,"Resume called");
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key by returning true, so the default handling does not run as well as
		// performBackAction.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
            performBackAction();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
	}

    /**
     * finish comes before overridePendingTransition so the right-slide animation replaces the
     * default exit animation.
     */
    private void performBackAction() {
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

	/**
	 * Wires a SearchView found in the layout. Unlike the menu version, it sets expand_one_only to
	 * true only when the text is empty and does not log the search.
	 */
	private void initSearchView() {
		searchView = (SearchView) findViewById(R.id.action_search);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String arg0) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				current_filter = newText;
				expand_one_only = newText.isEmpty();
				updateList(newText);
				return false;
			}
		});
		searchView.setFocusable(true);
		searchView.setIconified(false);
		searchView.clearFocus();
		searchView.requestFocusFromTouch();

	}

    private View targetGroupView;
    private View targetChildView;

    /**
     * Creates the shared list and map, hands them to the adapter and installs the child-click
     * handler that resolves a tapped client through the server.
     */
    private void initList() {

		groupList = new ArrayList<group>();
		clientCollection = new LinkedHashMap<group, List<client>>();
		expListView = (ExpandableListView) findViewById(R.id.portal_list);
		expListAdapter = new ExpandableListAdapter(PortalSearchActivity.this, groupList, clientCollection);
		expListView.setAdapter(expListAdapter);
		expListView.setGroupIndicator(null);
		expListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
            }
		});

		expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				final client selectedClient = expListAdapter.getChild(groupPosition, childPosition);
				final group selectedGroup = expListAdapter.getGroup(groupPosition);

				final ProgressDialog pDialog = new ProgressDialog(PortalSearchActivity.this);
				pDialog.setTitle("Loading");
				pDialog.setMessage("Please wait");
				pDialog.show();
                // The progress dialog is dismissed in each of the three callbacks, so it closes on
                // success, on error and with no connection.
                new ServerHandler(CallZen.getAppContext()).Request("v18_getPortalTarget", new String[][] {{"id", selectedClient.id}}, new OnRequestComplete() {
					@Override
					public void execute(String result) {
                        pDialog.dismiss();
						try {
                            // The client is added to recents before the reply is parsed, so it is
                            // recorded even when the JSON later fails.
                            RecentManager.add(selectedClient.id);
                            JSONObject jObject = new JSONObject(result);
                            // group_indexs and group_header_images are parallel arrays. If the
                            // group's imgid is the third entry of group_indexs (index 2), the
                            // header resource at index 2 is used. An imgid not in the list gives
                            // 0.
                            final int headerResId = expListAdapter.gIndexs.contains(selectedGroup.imgid) ? expListAdapter.headers.getResourceId(expListAdapter.gIndexs.indexOf(selectedGroup.imgid), -1) : 0;

							// Dispatches on "type", ignoring case. "maintenance" goes to
							// ConfirmActivity, "xml" to TreeActivity, and any other value to
							// GraphActivity. The last two first record a stat.
							if (jObject.getString("type").equalsIgnoreCase("maintenance")) {
								Intent intent = new Intent(PortalSearchActivity.this, ConfirmActivity.class);
								intent.putExtra("source", "maintenance");
								intent.putExtra("main", selectedClient.name);
								intent.putExtra("number", selectedClient.number);
								intent.putExtra("client", new Gson().toJson(selectedClient));
								startActivity(intent);
								overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
							} else if (jObject.getString("type").equalsIgnoreCase("xml")) {
                                // Gson turns this into a nested JSON array such as
                                // [["id","<id>"],["type","xml"]] for the stat entry.
                                String[][] _data = { { "id", jObject.getString("id") }, { "type", "xml" } };
                                StatHelper.put(StatHelper.CLICK_ON_PORTAL_SEARCH_RESULT, selectedClient.id, new Gson().toJson(_data));
								Intent intent = new Intent(PortalSearchActivity.this, TreeActivity.class);
								intent.putExtra("imgid", selectedClient.image);

								intent.putExtra("gimgid", selectedClient.group_img);
								intent.putExtra("gResId",headerResId);

								intent.putExtra("number", selectedClient.number);
								intent.putExtra("name", selectedClient.name);
								intent.putExtra("client", new Gson().toJson(selectedClient));
								intent.putExtra("data", jObject.getString("data"));
                                intent.putExtra("dataid", jObject.getString("id"));
								// Only the string "1" sets should_show_rating to true; any other
								// value gives false.
								intent.putExtra("should_show_rating", jObject.getString("should_show_rating").equals("1") ? true : false);
								intent.putExtra("nw_alert", jObject.getBoolean("nw_alert"));
								intent.putExtra("time_message", jObject.getString("time_message"));
								startActivity(intent);
								overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
							} else {
                                String[][] _data = { { "id", jObject.getString("id") }, { "type", "json" } };
                                StatHelper.put(StatHelper.CLICK_ON_PORTAL_SEARCH_RESULT, selectedClient.id, new Gson().toJson(_data));
								Intent intent = new Intent(PortalSearchActivity.this, GraphActivity.class);
								intent.putExtra("imgid", selectedClient.image);

                                intent.putExtra("gimgid", selectedClient.group_img);
                                intent.putExtra("gResId", headerResId);

                                intent.putExtra("number", selectedClient.number);
								intent.putExtra("name", selectedClient.name);
								intent.putExtra("client", new Gson().toJson(selectedClient));
								intent.putExtra("data", jObject.getString("data"));
                                intent.putExtra("dataid", jObject.getString("id"));

								intent.putExtra("should_show_rating", jObject.getString("should_show_rating").equals("1") ? true : false);
								intent.putExtra("nw_alert", jObject.getBoolean("nw_alert"));
								intent.putExtra("time_message", jObject.getString("time_message"));
								startActivity(intent);
								overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Log.e(LOGTAG, result);
							ErrorHandling(selectedClient);
						}

					}
				}, new OnRequestError() {

					@Override
					public void execute(Exception e) {
						if (e instanceof SocketTimeoutException) {

						}

						pDialog.dismiss();
						ErrorHandling(selectedClient);

					}

				}, new OnNoInternetConnection() {
					@Override
					public void execute(NoInternetException e) {
						pDialog.dismiss();
						ErrorHandling(selectedClient);
					}
				});

				return true;
			}
		});

	}

	/**
	 * Sends the user to ConfirmActivity in "nonet" mode with the client's name, number and JSON,
	 * then finishes this screen so back does not return to the search.
	 */
	private void ErrorHandling(client target) {
		Intent intent = new Intent(PortalSearchActivity.this, ConfirmActivity.class);
		intent.putExtra("source", "nonet");
		intent.putExtra("main", target.name);
		intent.putExtra("number", target.number);
		intent.putExtra("client", new Gson().toJson(target));
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		finish();
	}

	/**
	 * A non-empty query rebuilds the collection and expands every group, and an empty query clears
	 * both structures. The adapter is notified in both cases.
	 */
	private void updateList(String query) {
		if (query.length() > 0) {
			createCollection(query);

			int groups = expListAdapter.getGroupCount();
			for (int i = 0; i < groups; i++) {
				expListView.expandGroup(i);
			}
		} else {
			groupList.clear();
			clientCollection.clear();
		}
		expListAdapter.notifyDataSetChanged();
	}

	/**
	 * Re-reads the whole database on every call, then splits the query on single spaces. A client
	 * matches when any segment is contained in any piece of its tag. The first pass collects
	 * groups in order of first appearance, and the second pass gives each group the matching
	 * clients whose group name equals it. For example, "bank " splits to ["bank"] because trailing
	 * empties are dropped. " bank" splits to ["", "bank"], and the empty segment is contained in
	 * every string, so every client matches.
	 */
	private int createCollection(String query) {
		fetch_raw_data();
		String[] query_seg = query.split(" ");
		LinkedHashSet<group> set = new LinkedHashSet<group>();

		for (client c : clients) {
			for (String q : query_seg) {
				if (isMatch(c.tag, q)) {
					group g = new group();
					g.imgid = c.group_img;
					g.name = c.group;
					set.add(g);
					break;
				}
			}
		}

		groupList.clear();
		for (group item : set) {
			groupList.add(item);
		}

		clientCollection.clear();
		for (group g : groupList) {
			childList = new ArrayList<client>();
			for (client c : clients) {
				if (g.name.equals(c.group)) {
					for (String q : query_seg) {
						if (isMatch(c.tag, q)) {
							childList.add(c);
							break;
						}
					}
				}
			}
			clientCollection.put(g, childList);

		}
		// Returns the number of groups built.
		return clientCollection.size();
	}

	/**
	 * Replaces clients with a fresh list holding one client per Row returned by PortalDB.
	 */
	private void fetch_raw_data() {
		Log.i(LOGTAG, "update_list called");
		clients = new ArrayList<client>();

		List<Row> rows = PortalDB.getInstance().ALL();
		for (Row line : rows) {
			client c = new client(line);
			clients.add(c);
		}
	}

	/**
	 * Splits the tag on ';', keeping empty pieces because of the -1 limit, and compares the term
	 * against each piece ignoring case. For example, the tag "Bank;KBank" with the term "kb"
	 * matches the second piece. A term that contains ';' can never match, because no piece
	 * contains one.
	 */
	private boolean isMatch(String source, String term) {
		String[] split = source.split(";", -1);
		for (String s : split) {
			if (StringUtils.containsIgnoreCase(s, term)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.portal_search_menu, menu);

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String arg0) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				current_filter = newText;
				onPortalSearch(newText);
				updateList(newText);
				return false;
			}
		});

		searchView.setFocusable(true);
		// setIconified(false) opens the field expanded. Focus is cleared and then requested from
		// touch.
		searchView.setIconified(false);
		searchView.clearFocus();
		searchView.requestFocusFromTouch();
		searchView.setQueryHint("Company name");
		// Hides the soft keyboard as soon as the field loses focus.
		searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Take appropriate action for each action item click
		switch (item.getItemId()) {
		// performBackAction already finishes and sets the slide-right transition, which is set
		// again here. The event then falls through to super.
		case android.R.id.home:
			performBackAction();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// For a search intent, the query is put into the field without submitting it, and the list
		// is rebuilt from that query.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			searchView.setQuery(query, false);
			updateList(query);
		}
	}

    // Logs the search term once the user stops typing for logger_delay ms
    protected void onPortalSearch(String _searchTerm) {
        // The Handler is created lazily on the calling thread, which here is the UI thread, so the
        // stat call runs there.
        if (logger_handler == null) {
            logger_handler = new Handler();
        }

        // Each call cancels the pending log first. Typing "b", "ba" and "ban" within 3 s therefore
        // logs only "ban", 3 s after the last keystroke. An empty or null term only cancels.
        if (search_logger != null) {
            logger_handler.removeCallbacks(search_logger);
            search_logger = null;
        }

        if (_searchTerm != null && _searchTerm.length() > 0) {
            final String searchTerm = _searchTerm;

            search_logger = new Runnable() {
                @Override
                public void run() {
                    StatHelper.put(StatHelper.SEARCH_ON_PORTAL, "", searchTerm);
                }
            };
            logger_handler.postDelayed(search_logger, logger_delay);
        }
    }

	/**
	 * Serves rows from the activity's shared groupList and clientCollection. gIndexs is the lookup
	 * key: the position of a group's imgid in it selects the entry at the same position in both
	 * the header and icon arrays.
	 */
	private class ExpandableListAdapter extends BaseExpandableListAdapter {

		private Activity context;
		private Map<group, List<client>> clientCollections;
		private List<group> groups;
		public TypedArray headers = getResources().obtainTypedArray(R.array.group_header_images);
		public List<String> gIndexs = Arrays.asList(getResources().getStringArray(R.array.group_indexs));

		public ExpandableListAdapter(Activity context, List<group> groups, Map<group, List<client>> clientCollections) {
			this.context = context;
			this.clientCollections = clientCollections;
			this.groups = groups;
		}

		@Override
		public client getChild(int groupPosition, int childPosition) {
			// Looks up the group's client list in the map, then the child by position.
			return clientCollections.get(groups.get(groupPosition)).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Treats both "" and "0" as unset. For example, "12" gives true and "0" gives false.
		 */
		public boolean isSet(String input) {
			return !(input.equals("") || input.equals("0"));
		}

        @Override
		public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			group group = getGroup(groupPosition);
			final client child = getChild(groupPosition, childPosition);
			LayoutInflater inflater = context.getLayoutInflater();
			// The icon array is obtained on each bind and recycled just before returning.
			TypedArray icons = getResources().obtainTypedArray(R.array.group_icon_images);
			final AQuery aq;
			if (child.name.equals(child.enname)) {
				if ((convertView == null) || !convertView.getTag().equals("nosub")){
					convertView = inflater.inflate(R.layout.sublayout_v2_activity_portal_child_0, null);
				}
				aq = new AQuery(convertView);
				aq.id(R.id.child_title).text(child.name);
				aq.id(R.id.child_load_indicator).gone();
                // Shows the group's icon first. It stays in place unless a per-client image is
                // found below.
                aq.id(R.id.child_icon).image(gIndexs.contains(group.imgid) ? icons.getResourceId(gIndexs.indexOf(group.imgid), -1) : 0);

				convertView.setTag("nosub");
			} else {
				if ((convertView == null) || !convertView.getTag().equals("sub"))
					convertView = inflater.inflate(R.layout.sublayout_v2_activity_portal_child_1, null);
				aq = new AQuery(convertView);
				aq.id(R.id.child_title).text(child.name);
				aq.id(R.id.child_subtitle).text(child.enname);
				aq.id(R.id.child_load_indicator).gone();
                aq.id(R.id.child_icon).image(gIndexs.contains(group.imgid) ? icons.getResourceId(gIndexs.indexOf(group.imgid), -1) : 0);

				convertView.setTag("sub");
			}

			// A client image of "0" means none, so the group icon is kept.
			if (!child.image.equalsIgnoreCase("0")) {
				Log.d(LOGTAG, "Found icon = " + child.image);
				final File directory = getApplicationContext().getDir("iconImage", Context.MODE_PRIVATE);

				// Cached icons live at <private iconImage dir>/<image>.png. They are read from
				// there when present, and the same path is written after a download.
				final File iconImage = new File(directory + "/" + child.image + ".png");
				if (iconImage.exists()) {
					Log.d(LOGTAG, "Found file = " + child.image + ".png");
					aq.id(R.id.child_icon).image(iconImage, 0);
				} else {
					Log.d(LOGTAG, "Not Found");
					String dpi = CallZen.getDensity(PortalSearchActivity.this);
					// Requests the icon by id and screen density. The reply is Base64-decoded into
					// a bitmap, shown in the row and written to the cache file, so later binds
					// read it from disk.
					new ServerHandler(CallZen.getAppContext()).Request("iconImage",
							new String[][] { { "rid", child.image }, { "screen", dpi } }, new OnRequestComplete() {

								@Override
								public void execute(String result) {
									if (result!= null) {
										Log.d(LOGTAG, "Downloaded");

										Bitmap bMap = null;
										try {
											byte[] encodeByte = Base64.decode(result, Base64.DEFAULT);
											bMap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
										} catch (Exception e) {
											e.printStackTrace();
										}
										if (bMap != null) {
											Log.d(LOGTAG,"Apply");
											aq.id(R.id.child_icon).image(bMap);
											FileOutputStream fos = null;

											// Cache the downloaded icon on disk
											try
											{
												fos = new FileOutputStream(iconImage);
												// PNG is lossless, so the quality value 100 has no
												// effect on the output.
												bMap.compress(Bitmap.CompressFormat.PNG, 100, fos);
											}
											catch(Exception ex)
											{
												ex.printStackTrace();
											}
											finally
											{
												try
												{
													if(fos != null)
														fos.close();
												}
												catch(IOException ioe)
												{
												}
											}

									}
									}

								}

							}, new OnRequestError() {

								// On error or with no connection, nothing happens and the row
								// keeps the group icon.
								@Override
								public void execute(Exception e) {

								}
							}, new OnNoInternetConnection() {

								@Override
								public void execute(NoInternetException e) {

								}

							});
				}
			}
			icons.recycle();
			return convertView;

		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Assumes the group's key exists in the map, which holds because createCollection puts
			// a list, possibly empty, for every group it adds.
			return clientCollections.get(groups.get(groupPosition)).size();
		}

		@Override
		public group getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			// Returns 0 when there is no list.
			return (groups == null) ? 0 : groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// Every group header is the same empty layout with no bound data. updateList expands
			// all groups, so the children are always visible.
			LayoutInflater inf = (LayoutInflater) PortalSearchActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView == null) {
				convertView = inf.inflate(R.layout.sublayout_v2_activity_portal_groupheader_empty, null);
			}

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	private void updateDB(){
	}
}
