/*
 * Sends a form-encoded POST to a chosen server and returns the reply body as one string, or null
 * when the call fails. Each Request overload URL-encodes its name/value pairs into "name=value&"
 * text and passes it to sendHttpRequest. It then turns a null, "0" or "-1" reply into null.
 * sendHttpRequest appends language, googleid, manufacturer and model fields taken from the default
 * SharedPreferences and Build. It then picks the target: the worldwide address, the given URL, or
 * the address CountryDB returns for the stored country. Malformed-URL and I/O errors are printed
 * and never rethrown.
 */
package com.ixdenor.callzen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixdenor.callzen.database.CountryDB;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

public class server {

	/**
	 * The host comes from the callzen.host system property when it is set; the property is read
	 * once, when the class loads.
	 */
	public static final String WORLDWIDE_ADDRESS = "http://" + System.getProperty("callzen.host", "203.0.113.10") + "/cz_ww_pub_api/";
	public static final int PORT = 5000;
	private static final String TAG = "Server";
	
	/**
	 * Because this is null, an empty reply makes sendHttpRequest return null, and callers test for
	 * null rather than for a message.
	 */
	private static final String HTTP_REQUEST_FAILED = null;
	
	public String sendHttpRequest( Context context, String ResParam, boolean WW, URL address )
	{
		
		//Get server address for each country
		String ServerAddress;
		URL url;
		// Starts empty so that the length check after the try block can tell whether any line
		// arrived.
		String response = new String();
		
		try {
			
			// These preferences serve both the language field and the country lookup below.
			SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
			
			// Get SharedPreferences Variable
			String LanguagePrefix = app_preferences.getString("Current_Language_DB_Prefix", "local");
			
			//Fill in Language parameter:
			ResParam += "language="+LanguagePrefix+"&";
			
			//TODO: Fill in Google ID:
			ResParam += "googleid="+""+"&";
			
			//fill in Manufacturer and model
			ResParam += "manufacturer="+ URLEncoder.encode( Build.MANUFACTURER, "utf-8" ) +"&";
			// Build values are encoded because they can hold spaces or other reserved characters.
			ResParam += "model="+ URLEncoder.encode( Build.MODEL, "utf-8" ) +"&";
			
			HttpURLConnection conn;
			
			Log.i(TAG, "Request params = "+ ResParam );
			
			// WW takes precedence: when it is true, any address passed in is ignored.
			if ( WW == true )
			{
				//If it is worldwide
				url = new URL( WORLDWIDE_ADDRESS );
			}
			else
			{
				if ( address == null )
				{
					// When no country is stored, a fixed default country name is used for the
					// CountryDB lookup.
					String strCountry = app_preferences.getString("Current_Country", "ไทย");
					ServerAddress = CountryDB.getInstance(context).getServerAddress( strCountry );
				
					Log.i(TAG,"ServerAddress =  "+ ServerAddress);
					url = new URL( ServerAddress );
				}
				else
					url = address;
			}
			
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(5000); // =5 seconds
			conn.setDoOutput(true);
			
			//Send request
			PrintWriter out = new PrintWriter( conn.getOutputStream() );
			// println adds a line terminator after the last "&", and closing the writer flushes
			// the body before the response is read.
			out.println( ResParam );
			out.close();
			
			//Get Response
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String Line;
			while ( ( Line = rd.readLine() ) != null )
			{
				// Line breaks are dropped, so a reply of "a\nb" comes back as "ab".
				response = response.concat(Line);
			}
			rd.close();
			
		} catch ( MalformedURLException e ) {
			e.printStackTrace();
		} catch ( SocketTimeoutException ste ){
			ste.printStackTrace();
		} catch ( IOException e ) {
			e.printStackTrace();
		}
		
		// Whatever was read before a failure is still returned
		if ( response.length() == 0 )
		{
			response = HTTP_REQUEST_FAILED;
			Log.i(TAG, "HTTP_REQUEST_FAILED");
		}else
			Log.i(TAG, "SUCCESS");
		
		return response;
		
	}
	
	public String Request( Context context, String[][] Params ) throws UnsupportedEncodingException{
		// Defaults WW to false, so the request goes to the stored country's server.
		return Request( context, Params, false);
	}
	
	public String Request( Context context, String[][] Params, boolean WW ) throws UnsupportedEncodingException
	{
		
		String response = null;
		
		//fill in request parameters:
		String RequestParams = "";
		int i;
		// Only values are encoded, not names; {{"q","a b"}} gives "q=a+b&".
		for ( i = 0; i < Params.length; i++ ){
			RequestParams += Params[i][0] +"="+ URLEncoder.encode( Params[i][1], "UTF-8" );
			RequestParams += "&";
		}
		
		//Send HttpRequest
		response = sendHttpRequest(context, RequestParams, WW, null);
		
		if ( response == null )
			return null;
		
		// "0" and "-1" count as failure replies and are reported the same way as no reply.
		if ( "0".equals( response ) )
			return null;
		
		if ( "-1".equals( response ) )
			return null;
		else return response;
		
	}
	
	/**
	 * Never targets the worldwide server; a null address falls back to the country lookup.
	 */
	public String Request( Context context, String[][] Params, URL address ) throws UnsupportedEncodingException
	{
		String response = null;
		
		//fill in request parameters:
		String RequestParams = "";
		int i;
		for ( i = 0; i < Params.length; i++ ){
			RequestParams += Params[i][0] +"="+ URLEncoder.encode( Params[i][1], "UTF-8" );
			RequestParams += "&";
		}
		
		//Send HttpRequest
		response = sendHttpRequest(context, RequestParams, false, address);
		
		if ( response == null )
			return null;
		
		if ( "0".equals( response ) )
			return null;
		
		if ( "-1".equals( response ) )
			return null;
		else return response;
		
	}
	
}
