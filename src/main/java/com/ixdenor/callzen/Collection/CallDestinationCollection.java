/*
 * Collects destination IDs from an XML string and fetches each one's details from the server one
 * request at a time, keeping them for lookup by ID. The constructor extracts the distinct non-zero
 * IDs and starts loadData at index 0. Each finished request, successful or not, calls loadData
 * with the next index until all are done; then isLoaded is set and the complete callback runs with
 * null. A missing connection stops the chain and goes to the error callback instead.
 */
package com.ixdenor.callzen.Collection;

import android.util.Log;

import com.ixdenor.callzen.application.CallZen;
import com.ixdenor.callzen.customClass.CallDestination;
import com.ixdenor.callzen.customException.NoInternetException;
import com.ixdenor.callzen.interfaces.OnNoInternetConnection;
import com.ixdenor.callzen.interfaces.OnRequestComplete;
import com.ixdenor.callzen.interfaces.OnRequestError;
import com.ixdenor.callzen.util.ServerHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CallDestinationCollection{

    public boolean isLoaded = false;

    private List<CallDestination> data;
    private List<String> ids;

    private OnRequestComplete complete;
    private OnRequestError error;

    public CallDestinationCollection(String xml, OnRequestComplete complete, OnRequestError error){
        this.complete = complete;
        this.error = error;

        data = new ArrayList<>();
        Set<String> uniqueID = new HashSet<>();

        final long current = System.currentTimeMillis();
        // Matches destination="digits" with at most one space on each side of the equals sign, so
        // destination = "12" yields the group 12.
        Pattern p = Pattern.compile("destination[ ]?=[ ]?\"([\\d]*)\"");
        Matcher m = p.matcher(xml);
        while (m.find()) {
            String destID = m.group(1);
            // Empty matches and the exact string 0 are dropped. The set keeps each ID once, so
            // requests follow the set's iteration order, not the order in the XML.
            if (destID.length() > 0 && !destID.equalsIgnoreCase("0")) {
                uniqueID.add(destID);

                Log.i("DEBUG", "found destID " + destID);
            }
        }

        Log.i("DEBUG", "Elapsed time: " + (System.currentTimeMillis() - current));

        if (uniqueID.size() > 0){
            ids = new ArrayList<>(uniqueID);
            loadData(0);
        }else{
            // With no IDs the callback runs before the constructor returns.
            isLoaded = true;
            this.complete.execute(null);
        }
    }

    public void loadData(final int count){
        if (count < ids.size()){
            new ServerHandler(CallZen.getAppContext()).Request("destination", new String[][] {{"id", ids.get(count)}}, new OnRequestComplete() {
                @Override
                public void execute(String result) {
                    try {
                        JSONObject json=new JSONObject(result);
                        CallDestination data=new CallDestination(json.getString("id"),json.getString("name"),json.getString("text"),json.getString("image"));
                        // The local named data shadows the list field, so the outer instance is
                        // named explicitly.
                        CallDestinationCollection.this.data.add(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    finally {
                        // Runs after a success and after a JSON parse failure alike, so one bad
                        // reply skips that ID rather than halting the chain.
                        loadData(count + 1);
                    }
                }
            }, new OnRequestError() {
                @Override
                public void execute(Exception error) {
                    loadData(count + 1);
                }
            }, new OnNoInternetConnection() {
                @Override
                public void execute(NoInternetException exception) {
                    // Here error is the collection's own callback; loadData is not called again,
                    // so isLoaded stays false.
                    error.execute(exception);
                }
            });
        }else{
            isLoaded = true;
            complete.execute(null);
        }
    }

    public CallDestination getCallDestinationByID(String id){
        Log.i("DEBUG", "CDC - data size = " + data.size());

        for (int i = 0; i < data.size(); i++) {
            Log.i("DEBUG", "CDC - comapairing " + data.get(i).getId() + " with " + id);
            // Case-insensitive comparison; before loading ends, only destinations fetched so far
            // can match, and null is returned when none does.
            if(data.get(i).getId().equalsIgnoreCase(id))
                return data.get(i);
        }

        return null;
    }
}
