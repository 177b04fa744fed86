/*
 * Bounded list of recent entries in insertion order, oldest first; adding to a full list evicts
 * the oldest entry, and the contents round-trip through a JSON array string via toJSON and the
 * JSON constructor.
 */
package com.ixdenor.callzen.customClass;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;

public class RecentList<T> {

    private int maxsize ;
    private LinkedList<T> recentDataHolder ;


    public RecentList(int max){
        maxsize = max;
        recentDataHolder = new LinkedList<>();
    }

    /**
     * Refills through add, so a JSON array longer than max keeps only its last max elements; an
     * empty string gives an empty list, and each element is cast to T unchecked.
     */
    public RecentList(int max  , String json) throws JSONException {
        maxsize = max;
        recentDataHolder = new LinkedList<>();
        if(json.length() != 0) {
            JSONArray ja = new JSONArray(json);
            for (int i = 0; i < ja.length(); i++) {
                T val = (T) ja.get(i);
                add(val);
            }
        }
    }




    public void add(T phoneNumber){
        // Evicts only when size equals maxsize exactly, e.g. max 3 holding [a, b, c], adding d
        // gives [b, c, d].
        if(recentDataHolder.size() == maxsize){
            recentDataHolder.removeFirst();
        }
        recentDataHolder.addLast(phoneNumber);
    }



    /**
     * Returns a copy, so changes to the returned list leave this one untouched.
     */
    public ArrayList<T> getAll(){
        return  new ArrayList<>(recentDataHolder);
    }

    public String toJSON(){
        JSONArray ja = new JSONArray();
        for(T s : recentDataHolder){
            ja.put(s);
        }
        return ja.toString();

    }

}
