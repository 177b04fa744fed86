/*
 * Keeps a weighted pool of API servers in shared preferences and builds API URLs from it.
 * UpdatePool downloads the pool as JSON text over HTTPS on a background task, saves the body on
 * success, and hands the result to the caller's callback. get_api_ip parses the saved JSON into
 * Server entries and picks one ip with a chance in proportion to its priority, and the two URL
 * builders prefix that ip. A pool must have been saved by an earlier update before get_api_ip can
 * return an ip.
 */
package com.ixdenor.callzen.manager;

import android.os.AsyncTask;
import android.util.Log;

import com.ixdenor.callzen.application.CallZen;
import com.ixdenor.callzen.interfaces.OnRequestComplete;
import com.ixdenor.callzen.util.Internet;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;

public class ServerManager {

    private final static String LOGTAG = "ServerManager";

    private static final String prefKey = "ServerPool_v12";
    public final static String POOL_ADDRESS = "https://" + System.getProperty("callzen.host", "203.0.113.10") + "/server_pool/index.php";

    /**
     * Single static slot shared with DoRequestTask; onPostExecute calls whichever callback the
     * latest UpdatePool call stored.
     */
    private static OnRequestComplete mComplete;

    // Returns a server ip picked at random, weighted by priority, or null if no ip is available
    static public String get_api_ip() {
        String pool = CallZen.pref.getString(prefKey,"");
        if(pool.length() == 0)
            return null;
        else {
            Gson gson = new Gson();
            int totalWeight = 0;
            ArrayList<Server> data = gson.fromJson(pool, new TypeToken<ArrayList<Server>>(){}.getType());
            for (Server d : data) {
                totalWeight += d.priority;
            }
            Random random = new Random();
            // x is uniform in 1..totalWeight, and the loop subtracts priorities until x fits.
            // Example: priorities 3 and 1 give a total of 4, so x from 1 to 3 picks the first ip,
            // while x of 4 becomes 1 and picks the second. nextInt needs the summed priorities to
            // be positive.
            int x = random.nextInt(totalWeight) + 1;
            for (Server d : data) {
                if(x > d.priority)
                    x -= d.priority;
                else
                    return d.ip;
            }
            return null;
        }
    }

    static private void save(String s) {
        CallZen.prefEditor.putString(prefKey, s).commit();
    }

    static public void UpdatePool(OnRequestComplete c) {
        Log.d(LOGTAG,"-*-*-*-*-*-1");
        mComplete = c;
        new DoRequestTask().execute();
        Log.d(LOGTAG,"-*-*-*-*-*-2");
    }

    static public String get_world_url() {
        return "https://" + get_api_ip() + "/cz_ww_pub_api/index.php" ;
    }

    static public String get_local_url() {
        return "https://" + get_api_ip() + "/cz_th_pub_api/index.php" ;
    }

    private static class DoRequestTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... urls) {

            Log.d(LOGTAG,"-*-*-*-*-*-3");

            if(!Internet.isNetworkOnline(CallZen.context))
                return null;

            // Up to three attempts; an exception on the third returns null, while any response,
            // even an empty one, ends the loop at once.
            for(int i=0;i<3;i++) {
                try {
                    Log.d(LOGTAG,"-*-*-*-*-*-4");

                    HttpsURLConnection client = (HttpsURLConnection) new URL(POOL_ADDRESS).openConnection();
                    client.setRequestMethod("GET");
                    client.setConnectTimeout(5000);
                    client.setReadTimeout(10000);
                    String str = IOUtils.toString(client.getInputStream());
                    Log.d(LOGTAG,"-*-*-*-*-*-5"+str);

                    if(str.isEmpty())
                        return null;
                    else
                        return str;

                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    if(i>=2)
                        return null;
                } catch (IOException e) {
                    e.printStackTrace();
                    if(i>=2)
                        return null;
                } catch (Exception e) {
                    e.printStackTrace();
                    if(i>=2)
                        return null;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String o) {
            Log.d(LOGTAG,"-*-*-*-*-*-6");
            // Runs on the main thread; only a non-null body is saved, so a failed fetch leaves the
            // previously stored pool in place.
            if(o==null) {
                mComplete.execute(null);
            } else {
                save(o);
                mComplete.execute(o);
            }
        }

    }

    private class Server {
        public String ip;
        public int priority;
    }

}
