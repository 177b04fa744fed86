/*
 * Lists chat rooms for this device's subscriber id and lets the user open or close them. Every
 * server call goes through ServerHandler with an action name, key/value pairs, an endpoint URL and
 * callbacks for success, error and no connection. Refresh asks for RoomList, and updateData parses
 * the reply into room objects for RoomListAdapter. Tapping an open room fetches RoomData and
 * starts opchat; tapping a closed room shows RatingDialog, and its buttons, like the DELETE menu
 * item, close the room. rooms and the adapter share one list, so removing from rooms and notifying
 * updates the display.
 */
package com.ixdenor.callzen.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.zalnolia.callzen.beta.R;
import com.ixdenor.callzen.customClass.room;
import com.ixdenor.callzen.customException.NoInternetException;
import com.ixdenor.callzen.dialog.RatingDialog;
import com.ixdenor.callzen.interfaces.OnNoInternetConnection;
import com.ixdenor.callzen.interfaces.OnRequestComplete;
import com.ixdenor.callzen.interfaces.OnRequestError;
import com.ixdenor.callzen.util.Error;
import com.ixdenor.callzen.util.ExceptionHandler;
import com.ixdenor.callzen.util.ServerHandler;

import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class roomlist extends ListActivity implements RatingDialog.RatingDialogListener{
    private static final String TAG = "RoomlistActivity";
    private ActionBar actionBar;

    private RoomListAdapter roomAdapter;
    /**
     * Null until a reply first parses; afterwards it is the very list the adapter reads.
     */
    private List<room> rooms = null;

    //subscriber id of this device
    public String number = new String();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //init exception handler
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler))
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

        setContentView(R.layout.roomlist_layout);
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(getListView());

        // Created without a list; it is attached to the ListView only in updateData, after
        // setRoomList, because getCount needs a list.
        roomAdapter = new RoomListAdapter(this);

        Intent intent = getIntent();
        TelephonyManager tMgr = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // The subscriber id is refused without the phone-state right, and to every ordinary app from
        // Android 10 on; number then stays empty.
        try {
            number = tMgr.getSubscriberId();
        } catch (SecurityException e) {}

        //when created
        Refresh();
    }

    public void Refresh() {
        ServerHandler serverHandler = new ServerHandler(this);
        // Each inner pair is a parameter name and its value; the subscriber id sent here may be
        // empty.
        String[][] data = {{"number", number}};

        try {
            // The host comes from the callzen.chat.host system property or a fallback; listing and
            // room data use one endpoint path, closing rooms another.
            serverHandler.Request("RoomList", data, new URL("http://" + System.getProperty("callzen.chat.host", "192.168.1.2") + "/chat_rest/index.php"),
                new OnRequestComplete() {
                    @Override
                    public void execute(String result) {
                        updateData(result);
                    }
                },
                new OnRequestError() {
                    @Override
                    public void execute(Exception e) {
                        // A timeout gets its own message; any other error gets a generic one and
                        // is also logged.
                        if (e instanceof SocketTimeoutException) {
                            Error.Activity(roomlist.this, "Connection timeout.");
                        } else {
                            Error.Activity(roomlist.this, "Unknown error occured!");
                            ExceptionHandler.Log(e, "unknown error on roomlist");
                        }
                    }
                },
                new OnNoInternetConnection() {
                    // Without a connection this screen shows nothing extra.
                    @Override
                    public void execute(NoInternetException e) {
                    }
                });
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public void updateData(String result) {
        //convert JSON data received to be displayed in a listView
        try {
            // On a malformed reply rooms keeps its old value, so the previous list stays up, or
            // nothing on the first load.
            rooms = room_parser(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (rooms != null) {
            roomAdapter.setRoomList(rooms);
            // Setting the same adapter again is harmless; notifyDataSetChanged redraws the rows
            // from the new list.
            this.setListAdapter(roomAdapter);
            roomAdapter.notifyDataSetChanged();
        }
    }

    public List<room> room_parser(String result) throws JSONException{
        JSONArray array = new JSONArray(result);
        List<room> room_list = new ArrayList<room>();
        // The reply must be a JSON array of objects, each with id, topic, msg, customer_name and
        // status; one missing field throws and drops the whole reply. Order is kept, and an empty
        // array gives an empty list.
        for(int i = 0; i < array.length(); i++){
            JSONObject json = array.getJSONObject(i);
            room newRoom = new room();
            newRoom.room_id = json.getString("id");
            newRoom.topic = json.getString("topic");
            newRoom.lastmessage = json.getString("msg");
            newRoom.username = json.getString("customer_name");
            newRoom.status = json.getString("status");
            room_list.add(newRoom);
        }
        return room_list;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)  {
        super.onListItemClick(l, v, position, id);
        final room selected_room = roomAdapter.getItem(position);

        if (selected_room.status.equals("0")) { //room closed
            RatingDialog ratingDialog = new RatingDialog();
            Bundle args = new Bundle();
            // The row position travels in the dialog's arguments under pos; the dialog callbacks
            // below find the room again through dialog.getPosition().
            args.putInt("pos", position);
            ratingDialog.setArguments(args);
            ratingDialog.show(getFragmentManager(), "diag");
        } else {

            ServerHandler serverHandler = new ServerHandler(this);
            // An open room's data is fetched first and passed to opchat as the raw result string,
            // along with the room's name, topic and id.
            String[][] data = {{"room_id", selected_room.room_id}};

            try {
                serverHandler.Request("RoomData", data, new URL("http://" + System.getProperty("callzen.chat.host", "192.168.1.2") + "/chat_rest/index.php"),
                        new OnRequestComplete() {
                            @Override
                            public void execute(String result) {
                                Intent intent = new Intent(roomlist.this, opchat.class);
                                intent.putExtra("username", selected_room.username);
                                intent.putExtra("topic", selected_room.topic);
                                intent.putExtra("room_id", selected_room.room_id);
                                intent.putExtra("result", result);
                                // Any activities above an existing opchat in this task are closed
                                // before it is shown.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        },
                        new OnRequestError() {
                            @Override
                            public void execute(Exception e) {
                                if (e instanceof SocketTimeoutException) {
                                    Error.Activity(roomlist.this, "Connection timeout.");
                                } else {
                                    Error.Activity(roomlist.this, "Unknown error occured!");
                                    ExceptionHandler.Log(e, "unknown error on roomlist");
                                }
                            }
                        },
                        new OnNoInternetConnection() {
                            @Override
                            public void execute(NoInternetException e) {
                            }
                        });
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The only item, with id Menu.FIRST, which onContextItemSelected matches.
        menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, "DELETE");
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case Menu.FIRST: {
                room room = roomAdapter.getItem(menuInfo.position);
                ServerHandler serverHandler = new ServerHandler(this);
                // Closing from the menu sends rating "0", the same as the dialog's neutral button.
                String[][] data = { {"room_id", room.room_id},
                                    {"room_rating", "0"}
                };
                try {
                    serverHandler.Request("CloseRoom", data, new URL("http://" + System.getProperty("callzen.chat.host", "192.168.1.2") + "/imserver/index.php"),
                            new OnRequestComplete() {
                                @Override
                                public void execute(String result) {
                                    // Removes by the index taken when the menu opened; rooms is
                                    // the adapter's own list, so the redraw drops that row.
                                    rooms.remove(menuInfo.position);
                                    roomAdapter.notifyDataSetChanged();
                                }
                            },
                            new OnRequestError() {
                                @Override
                                public void execute(Exception e) {
                                    if (e instanceof SocketTimeoutException) {
                                        Error.Activity(roomlist.this, "Connection timeout.");
                                    } else {
                                        Error.Activity(roomlist.this, "Unknown error occured!");
                                        ExceptionHandler.Log(e, "unknown error on roomlist");
                                    }
                                }
                            },
                            new OnNoInternetConnection() {
                                @Override
                                public void execute(NoInternetException e) {
                                }
                            });
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                // Handled at once; the close result arrives later through the callbacks.
                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Reads rows straight from the list given to setRoomList, so setRoomList must come before the
     * adapter is attached.
     */
    private class RoomListAdapter extends BaseAdapter{
        private LayoutInflater mInflater;
        private List<room> roomList = null;

        public RoomListAdapter(Context context){
            mInflater = LayoutInflater.from(context);
        }

        public void setRoomList(List<room> r){
            // Stores the reference, so later removals from r show after notifyDataSetChanged.
            this.roomList = r;
        }

        @Override
        public int getCount() {
            return roomList.size();
        }

        @Override
        public room getItem(int position) {
            return roomList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A fresh row is inflated and its two text views looked up once and stored in the tag;
            // a recycled row reuses that holder.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.roomlist_item, null);
                holder = new ViewHolder();
                holder.text_main = convertView.findViewById(R.id.roomlist_item_text_main);
                holder.text_sub = convertView.findViewById(R.id.roomlist_item_text_sub);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.text_main.setText(roomList.get(position).topic);
            holder.text_sub.setText(roomList.get(position).lastmessage);
            return convertView;
        }

        class ViewHolder {
            TextView text_main;
            TextView text_sub;
        }
    }

    @Override
    public void onDialogPositiveClick(RatingDialog dialog) {
        // The rating from the dialog is sent with the room id, which is found by the position
        // stored when the dialog opened.
        room room = roomAdapter.getItem(dialog.getPosition());
        ServerHandler serverHandler = new ServerHandler(this);
        String[][] data = { {"room_id", room.room_id},
                            {"room_rating", dialog.getRating()}
        };
        try {
            serverHandler.Request("CloseRoom", data, new URL("http://" + System.getProperty("callzen.chat.host", "192.168.1.2") + "/imserver/index.php"),
                    new OnRequestComplete() {
                        @Override
                        public void execute(String result) {
                            // Drops the closed room by the dialog's position, then redraws.
                            rooms.remove(dialog.getPosition());
                            roomAdapter.notifyDataSetChanged();
                        }
                    },
                    new OnRequestError() {
                        @Override
                        public void execute(Exception e) {
                            if (e instanceof SocketTimeoutException) {
                                Error.Activity(roomlist.this, "Connection timeout.");
                            } else {
                                Error.Activity(roomlist.this, "Unknown error occured!");
                                ExceptionHandler.Log(e, "unknown error on roomlist");
                            }
                        }
                    },
                    new OnNoInternetConnection() {
                        @Override
                        public void execute(NoInternetException e) {
                        }
                    });
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDialogNeutralClick(RatingDialog dialog) {
        // The neutral button closes the room without a rating, sending "0".
        room room = roomAdapter.getItem(dialog.getPosition());
        ServerHandler serverHandler = new ServerHandler(this);
        String[][] data = { {"room_id", room.room_id},
                            {"room_rating", "0"}
        };
        try {
            serverHandler.Request("CloseRoom", data, new URL("http://" + System.getProperty("callzen.chat.host", "192.168.1.2") + "/imserver/index.php"),
                    new OnRequestComplete() {
                        @Override
                        public void execute(String result) {
                            rooms.remove(dialog.getPosition());
                            roomAdapter.notifyDataSetChanged();
                        }
                    },
                    new OnRequestError() {
                        @Override
                        public void execute(Exception e) {
                            if (e instanceof SocketTimeoutException) {
                                Error.Activity(roomlist.this, "Connection timeout.");
                            } else {
                                Error.Activity(roomlist.this, "Unknown error occured!");
                                ExceptionHandler.Log(e, "unknown error on roomlist");
                            }
                        }
                    },
                    new OnNoInternetConnection() {
                        @Override
                        public void execute(NoInternetException e) {
                        }
                    });
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends nothing and leaves the room in the list as it is.
     */
    @Override
    public void onDialogNegativeClick(RatingDialog dialog) {

    }
}
