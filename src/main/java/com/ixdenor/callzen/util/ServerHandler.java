/*
 * Each caller builds its own ServerHandler, which reads the pool's local and world URLs from
 * ServerManager and uses the local one as the default target. Request starts a DoRequestTask on
 * the shared thread pool. The task's background step checks the network, builds a form body from
 * the command, the caller's pairs and device fields, POSTs it, and returns either the reply or the
 * exception. onPostExecute then picks the callback by the result's type, and an outcome whose
 * callback is null is dropped.
 */
package com.ixdenor.callzen.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.ixdenor.callzen.Server.ServerService;
import com.ixdenor.callzen.application.CallZen;
import com.ixdenor.callzen.customException.NoInternetException;
import com.ixdenor.callzen.interfaces.OnNoInternetConnection;
import com.ixdenor.callzen.interfaces.OnRequestComplete;
import com.ixdenor.callzen.interfaces.OnRequestError;
import com.ixdenor.callzen.manager.ServerManager;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.OkHttpClient;

import org.apache.commons.io.IOUtils;

/**
 * Sends a command to an API server of the pool as a form POST, "action=<command>&name=value&...",
 * off the main thread, and answers on the main thread through one of the three callbacks.
 */
public class ServerHandler {

    private final static String LOGTAG = "ServerHandler";

    /**
     * These are static and every constructor rewrites them, so all handlers share the most
     * recently read values.
     */
    public static URL WORLD_URL;
    public static String API_ADDRESS;

    /**
     * Created from ServerService on the first HTTPS request and reused by every later task.
     */
    private static OkHttpClient okHttpClient;

    private Context mContext;
    private URL mLocalURL;

    public ServerHandler(Context context) {
        mContext = context;
        String local = ServerManager.get_local_url();
        // Keeps everything up to and including the last slash: a URL path ending "api/index.php"
        // gives one ending "api/". A URL with no slash gives "".
        API_ADDRESS = local.substring(0, local.lastIndexOf('/') + 1);
        try {
            mLocalURL = new URL(local);
            WORLD_URL = new URL(ServerManager.get_world_url());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public void Request(String command, String[][] params, OnRequestComplete complete, OnRequestError error, OnNoInternetConnection noInternet) {
        Request(command, params, mLocalURL, complete, error, noInternet);
    }

    public void Request(String command, String[][] params, URL url, OnRequestComplete complete, OnRequestError error, OnNoInternetConnection noInternet) {
        // THREAD_POOL_EXECUTOR lets several requests run at the same time instead of one after
        // another on AsyncTask's serial executor.
        new DoRequestTask(mContext, command, params, url, complete, error, noInternet).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class DoRequestTask extends AsyncTask<Void, Void, Object> {

        private Context mContext;
        private String mCommand;
        private String[][] mParams;
        private URL mURL;
        private OnRequestComplete mComplete;
        private OnRequestError mError;
        private OnNoInternetConnection mNoInternet;

        DoRequestTask(Context context, String command, String[][] params, URL url, OnRequestComplete complete, OnRequestError error, OnNoInternetConnection noInternet) {
            mContext = context;
            mCommand = command;
            mParams = params;
            mURL = url;
            mComplete = complete;
            mError = error;
            mNoInternet = noInternet;
        }

        // Returns the reply (null for "", "0" or "-1"), or the exception to hand to a callback
        @Override
        protected Object doInBackground(Void... v) {

            // Checked first, so when offline no body is built and no connection is opened; the
            // no-internet callback gets the exception.
            if(!Internet.isNetworkOnline(mContext))
                return new NoInternetException("No internet connection");

            try {
                // Each pair becomes name=value& with the value URL-encoded and a null value sent
                // empty. For example, command "textinfo" with {{"id","7"}} starts
                // "action=textinfo&id=7&", and the device fields follow.
                String body = "action=" + URLEncoder.encode(mCommand, "UTF-8") + "&";
                if(mParams != null) {
                    for (String[] p : mParams) {
                        body += p[0] + "=" + (p[1] == null ? "" : URLEncoder.encode(p[1], "UTF-8")) + "&";
                    }
                }
                // The language pack prefix is the same preference CallZen.isLocal reads, with
                // "local" when it is unset.
                body += "language=" + CallZen.pref.getString("Current_Language_DB_Prefix", "local") + "&";
                body += "googleid=" + "" + "&";
                body += "manufacturer=" + URLEncoder.encode(Build.MANUFACTURER, "UTF-8") + "&";
                body += "model=" + URLEncoder.encode(Build.MODEL, "UTF-8") + "&";
                Log.i(LOGTAG, mURL + " " + body);

                HttpURLConnection conn = (HttpURLConnection) mURL.openConnection();
                // The pool hosts are bare IPs; ServerService's client checks their certificates and
                // host names as the platform does.
                if(conn instanceof HttpsURLConnection) {
                    if(okHttpClient == null)
                        okHttpClient = ServerService.getOkHttpClient();
                    ((HttpsURLConnection) conn).setSSLSocketFactory(okHttpClient.sslSocketFactory());
                    ((HttpsURLConnection) conn).setHostnameVerifier(okHttpClient.hostnameVerifier());
                }
                conn.setRequestMethod("POST");
                // The connect timeout is 5 s and the read timeout 10 s. Hitting either throws
                // SocketTimeoutException, which reaches the error callback.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(10000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The body is written and the stream closed before the reply is read; reading is
                // what waits for the server's answer.
                conn.getOutputStream().write(body.getBytes("UTF-8"));
                conn.getOutputStream().close();

                // An HTTP status of 400 or above makes getInputStream throw an IOException, which
                // goes to the error callback.
                String str = IOUtils.toString(conn.getInputStream(), "UTF-8");
                String s = str.trim();
                // Only the trimmed copy is tested; a reply that passes is returned untrimmed.
                if(s.isEmpty() || s.equals("0") || s.equals("-1"))
                    return null;
                else
                    return str;

            } catch (Exception e) {
                e.printStackTrace();
                // The exception is returned instead of thrown, so onPostExecute can route it to a
                // callback on the main thread.
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            // The result's type picks the callback: the no-network exception, any other exception,
            // or otherwise the reply string, null included.
            if(o instanceof NoInternetException) {
                if(mNoInternet != null)
                    mNoInternet.execute((NoInternetException) o);
            } else if(o instanceof Exception) {
                if(mError != null)
                    mError.execute((Exception) o);
            } else {
                if(mComplete != null)
                    mComplete.execute((String) o);
            }
        }

    }

}
