/*
 * Performs one blocking HTTP request in its constructor and keeps the outcome for the getters: the
 * parsed JSON reply, the first value of each response header, and an error code. The one-argument
 * constructor sends a GET. The other two POST a JSON body as UTF-8, and the three-argument one
 * also adds caller headers, sending the session id as a cookie. A reply counts only when the
 * status is 200; the body's lines are joined without line breaks and parsed as a JSON object.
 * Because the work runs in the constructor, instances must be built off the main thread, as the
 * tasks in this package do.
 */
package hk.gov.valneren.mobileapp;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonFetcher {
	
	/**
	 * Null after a non-200 status, after an exception, or when the body is not a JSON object.
	 */
	private JSONObject json = null;
	/**
	 * Stays null in the GET constructor; the POST constructors start it empty and fill it only on
	 * a 200 reply.
	 */
	private JSONObject headers = null;
	private String tag = "GetJSONService";
	private String responseBody = null;
	
	/**
	 * Set on a non-200 status, either to errorErr0001 or to the server's header value. It stays
	 * null on success, after an exception, and when a 200 body fails to parse.
	 */
	private String errorCode = null;
	
	public JsonFetcher(String url) {
		StringBuilder jsonHtml = new StringBuilder();
		// Cleared only after the whole body has been read, so an exception during the read
		// discards the partial text.
		Boolean isError = true;
		
		HttpURLConnection con = null;
		try {
			URL u = new URL(url);
			
			System.setProperty("http.keepAlive", "false");
			
			con = (HttpURLConnection) u.openConnection();
			// 25000 ms bounds the connect and each read.
			con.setConnectTimeout(25000);
			con.setReadTimeout(25000);
			
        	if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
        		BufferedInputStream bis = new BufferedInputStream(con.getInputStream());
        		
    	        // No charset is given, so the body is decoded with the platform default.
    	        BufferedReader reader = new BufferedReader(new InputStreamReader(bis));
    	        String line = null;
    	        while ((line = reader.readLine()) != null) {
    	        	jsonHtml.append(line);
    	        }
    	        isError = false;
        	} else {
        		// A non-200 status gives the fixed errorErr0001. After an exception errorCode
        		// stays null.
        		errorCode = AppState.errorErr0001;
        	}
		} catch (SocketTimeoutException e) { 
		     e.printStackTrace();
		     AppUtils.logError(CpInfoDownloader.class.toString(), "Failed to Connect Server for JSON - Hosting Server Error!");
		} catch (Exception e) {
			 e.printStackTrace();
			 AppUtils.logError(CpInfoDownloader.class.toString(), "Failed to download JSON - Exception!");
		} finally {
			if (con != null)
				con.disconnect();
		}
		
		if (isError) {
			this.responseBody = null;
			this.json = null;
		} else {
        	this.responseBody = jsonHtml.toString();
        	
        	try {
        		json = new JSONObject(this.responseBody);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
		}
	}
	
	public JsonFetcher(String url, JSONObject jsonParam) {
		StringBuilder jsonHtml = new StringBuilder();
		Boolean isError = true;
		
		headers = new JSONObject();
		
		HttpURLConnection con = null;
		try {
			URL u = new URL(url);
			
			System.setProperty("http.keepAlive", "false");
			
			con = (HttpURLConnection) u.openConnection();
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/json");
			// This is the UTF-8 byte count of the same string written below, so it matches the
			// body even with non-ASCII text. For example, "é" is one char but two bytes.
			con.setRequestProperty("Content-Length", Integer.toString(jsonParam.toString().getBytes("UTF-8").length));
			con.setRequestProperty("Accept", "application/json");
			con.setConnectTimeout(25000);
			con.setReadTimeout(25000);
			// connect must come after every setRequestProperty and timeout call, because request
			// settings cannot be changed once the connection is open.
			con.connect();
			
			OutputStream os = con.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(jsonParam.toString());
			writer.flush();
			writer.close();
			os.close();
			
        	// getResponseCode waits for the reply only after the body has been written and the
        	// stream closed.
        	if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
        		BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
        		
        		String line = "";
        		while ((line = reader.readLine()) != null) {
        			jsonHtml.append(line);
        		}
                
    	        reader.close();
    	        isError = false;
    	        
    	        // Only the first value of each header is kept; the status line appears with a null
    	        // key and is skipped.
    	        for (Map.Entry<String, List<String>> entry : con.getHeaderFields().entrySet()) {
    	        	String headerKey = entry.getKey();
    	        	List<String> headerValues = entry.getValue();
    	        	if (headerKey != null && headerValues != null && headerValues.size() > 0) {
    	        		headers.put(headerKey, headerValues.get(0)); 
    	        	}
    	        }
    	        
        	} else {
        		errorCode = AppState.errorErr0001;
        	}
		} catch (SocketTimeoutException e) { 
		     e.printStackTrace();
		     AppUtils.logError(CpInfoDownloader.class.toString(), "Failed to Connect Server for JSON - Hosting Server Error!");
		} catch (Exception e) {
			 e.printStackTrace();
			 AppUtils.logError(CpInfoDownloader.class.toString(), "Failed to download JSON - Exception!");
		} finally {
			if (con != null)
				con.disconnect();
		}
		
		if (isError) {
			this.responseBody = null;
			this.json = null;
		} else {
        	this.responseBody = jsonHtml.toString();
        	
        	try {
        		json = new JSONObject(this.responseBody);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
		}
	}
	
	public JsonFetcher(String url, JSONObject requestHeaders, JSONObject jsonParam) {
		StringBuilder jsonHtml = new StringBuilder();
		Boolean isError = true;
		
		headers = new JSONObject();
		
		HttpURLConnection con = null;
		try {
			URL u = new URL(url);
			
			System.setProperty("http.keepAlive", "false");
			
			con = (HttpURLConnection) u.openConnection();
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/json");
			con.setRequestProperty("Content-Length", Integer.toString(jsonParam.toString().getBytes("UTF-8").length));
			con.setRequestProperty("Accept", "application/json");
			
			// the session id goes out as a cookie, every other entry as a plain header
			Iterator<?> headerNames = requestHeaders.keys();
			while(headerNames.hasNext()) {
				String headerName = (String)headerNames.next();
				try {
					String headerValue = (String)requestHeaders.get(headerName);
					if (headerName.equals(AppState.sessionIdName)) {
						// Sent as name=value, so an entry with name N and value abc gives the
						// header Cookie: N=abc.
						con.setRequestProperty("Cookie", headerName + "=" + headerValue);
					} else {
						con.setRequestProperty(headerName, headerValue);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			con.setConnectTimeout(25000);
			con.setReadTimeout(25000);
			con.connect();
			
			OutputStream os = con.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(jsonParam.toString());
			writer.flush();
			writer.close();
			os.close();
			
        	if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
        		BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
        		
        		String line = "";
        		while ((line = reader.readLine()) != null) {
        			jsonHtml.append(line);
        		}

    	        reader.close();
    	        isError = false;
    	        
    	        for (Map.Entry<String, List<String>> entry : con.getHeaderFields().entrySet()) {
    	        	String headerKey = entry.getKey();
    	        	List<String> headerValues = entry.getValue();
    	        	if (headerKey != null && headerValues != null && headerValues.size() > 0) {
    	        		headers.put(headerKey, headerValues.get(0)); 
    	        	}
    	        }
    	        
        	} else {
        		// Here the error text comes from the response header named errorCodeLabel, or is
        		// the fixed errorErr0001 when the server sends no such header.
        		List<String> errorCodes = con.getHeaderFields().get(AppState.errorCodeLabel);
        		errorCode = errorCodes != null ? errorCodes.get(0) : AppState.errorErr0001;
        	}
		} catch (SocketTimeoutException e) { 
		     e.printStackTrace();
		     AppUtils.logError(CpInfoDownloader.class.toString(), "Failed to Connect Server for JSON - Hosting Server Error!");
		} catch (Exception e) {
			 e.printStackTrace();
			 AppUtils.logError(CpInfoDownloader.class.toString(), "Failed to download JSON - Exception!");
		} finally {
			if (con != null)
				con.disconnect();
		}
		
		if (isError) {
			this.responseBody = null;
			this.json = null;
		} else {
        	this.responseBody = jsonHtml.toString();
        	
        	try {
        		json = new JSONObject(this.responseBody);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
		}
	}
	
	/**
	 * Returns the fetcher's own object, so callers such as CaptchaTask add keys to it directly.
	 */
	public JSONObject getJson() {
		return this.json;
	}
	
	/**
	 * Null for a GET fetcher, and empty for a POST that got no 200 reply.
	 */
	public JSONObject getHeaders() {
		return this.headers;
	}
	
	public String getErrorCode() {
		return this.errorCode;
	}

}
