/*
 * Sends one GET request to a URL on a background thread to register a hit, discarding the response
 * body and any failure, and returns the URL it was given.
 */
package hk.gov.valneren.mobileapp;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HitCountTask extends AsyncTask<String, Void, String> {
	
	public String tag = "HitCountSrv";
	public Context context = null;
	
	public HitCountTask(Context context) {
		this.context = context;
	}
	
	@Override
	public String doInBackground(String... params) {
		return sendHitCount(params);
	}
	
	public String sendHitCount(String... params) {
		
		StringBuilder jsonHtml = new StringBuilder();
		
		HttpURLConnection con = null;
		
		try {
			String urlAddress = params[0];
			URL url = new URL(urlAddress);
			
			// http.keepAlive is a JVM-wide system property, so every later HttpURLConnection in
			// the process also stops reusing connections.
			System.setProperty("http.keepAlive", "false");
			
			con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(25000);
			con.setReadTimeout(25000);
			
        	// getResponseCode sends the request; on 200 the stream is opened and closed without
        	// being read.
        	if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
        		BufferedInputStream bis = new BufferedInputStream(con.getInputStream());
        		
    	        BufferedReader reader = new BufferedReader(new InputStreamReader(bis));
    	        reader.close();
        	}
        	
		} catch (Exception e) { 
			// failures are ignored
		} finally {
			if (con != null)
				con.disconnect();
		}
		
		// The URL is returned whether or not the request succeeded.
		return params[0];
		
	}
	
    @Override
    public void onPostExecute(String result) {
        super.onPostExecute(result);
    }
	
}
