/*
 * Fetches a captcha on a background thread by POSTing a JSON body to a URL. The server's reply
 * goes to a ServiceCallback on the UI thread, with the captcha image decoded into a Bitmap.
 * loadCaptcha picks the HTTP client by AppState.currentEnvironment and sends a session cookie only
 * when AppState.sessionId is set. It then stores either the reply or an error object at array
 * index 1. The listener hears onCaptchaLoadStart before the request and onCaptchaResult with that
 * array after it.
 */
package hk.gov.valneren.mobileapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaptchaTask extends AsyncTask<String, String, JSONArray> {
	
	public String tag = "GetJSONInJSON";
	public Context context = null;
	
	/**
	 * AsyncTask calls each of this listener's callbacks on the UI thread.
	 */
	public ServiceCallback<String> listener;
	
	public CaptchaTask(Context context, ServiceCallback<String> listener) {
		this.context = context;
		this.listener = listener;
	}
	
	@Override
	public JSONArray doInBackground(String... params) {
		return loadCaptcha(params);
	}
	
	/**
	 * Expects params[0] to be the request URL and params[1] the JSON text of the request body.
	 * Fewer than two params throws, and the catch below turns that into an empty result. On
	 * success the array has two slots: slot 0 is null and slot 1 holds the reply or an error
	 * object. Any exception before the put, such as a reply without the captcha field, leaves the
	 * array empty, so the listener must check length() before reading slot 1.
	 */
	public JSONArray loadCaptcha(String... params) {
	
		JSONArray retJsonArray = new JSONArray();
		
		try {
			
			long startTime = System.currentTimeMillis();
			
			String url = params[0];
			String value = params[1];
			// The body text is parsed before any request is made, so malformed text fails here
			// with no network traffic.
			JSONObject jsonParam = new JSONObject(value);
			
			JSONObject json = null;
			// UAT and EGIS_TEST go through HttpJsonRequest and every other environment goes
			// through JsonFetcher; otherwise all four branches build the same result.
			if (AppState.currentEnvironment == AppUtils.Environment.UAT || AppState.currentEnvironment == AppUtils.Environment.EGIS_TEST) {
				// A null or blank sessionId means no session cookie is sent. Otherwise its
				// value goes out under sessionIdName.
				if (AppState.sessionId == null || AppState.sessionId.trim().length() <= 0) {
					HttpJsonRequest httpJson = new HttpJsonRequest(url, jsonParam);
					json = httpJson.getJson();
					
					JSONObject responseHeaders = httpJson.getHeaders();
					
					if (json != null) {
						// A successful reply is tagged with httpOkStatus under errorCodeLabel and
						// carries the response headers as a JSON string, so success and failure
						// objects share those two keys.
						json.put(AppState.errorCodeLabel, AppState.httpOkStatus);
						json.put(AppState.responseHeaderJson, responseHeaders.toString());

						JSONObject captchaInfo = json.getJSONObject(AppState.captchaInfoKey);
		        		String base64Str = (String) captchaInfo.get(AppState.base64ImageKey);
		        		// The image is decoded as URL-safe Base64, which uses - and _ in place of
		        		// + and /. If decodeByteArray cannot decode the bytes it returns null, and
		        		// putting null drops captchaBitmapKey from the reply.
		        		byte [] encodeByte = Base64.decode(base64Str, Base64.URL_SAFE);
		        		Bitmap bitmapImage = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);

		        		json.put(AppState.captchaBitmapKey, bitmapImage);
		        		// Putting at index 1 pads slot 0 with null.
		        		retJsonArray.put(1, json);
					} else {
						String errorCode = httpJson.getErrorCode();
						JSONObject jsonObject = new JSONObject();
						jsonObject.put(AppState.errorCodeLabel, errorCode);
						jsonObject.put(AppState.responseHeaderJson, responseHeaders.toString());
						retJsonArray.put(1, jsonObject);
					}
				} else {
					// JsonFetcher sends this sessionIdName entry as a Cookie header rather than as
					// a plain header.
					JSONObject cookie = new JSONObject();
					cookie.put(AppState.sessionIdName, AppState.sessionId);
					HttpJsonRequest httpJson = new HttpJsonRequest(url, cookie, jsonParam);
					json = httpJson.getJson();
					
					JSONObject responseHeaders = httpJson.getHeaders();
					
					if (json == null) {
						String errorCode = httpJson.getErrorCode();
						JSONObject jsonObject = new JSONObject();
						jsonObject.put(AppState.errorCodeLabel, errorCode);
						jsonObject.put(AppState.responseHeaderJson, responseHeaders.toString());
						retJsonArray.put(1, jsonObject);
					} else {
						json.put(AppState.errorCodeLabel, AppState.httpOkStatus);
						json.put(AppState.responseHeaderJson, responseHeaders.toString());

						JSONObject captchaInfo = json.getJSONObject(AppState.captchaInfoKey);
		        		String base64Str = (String) captchaInfo.get(AppState.base64ImageKey);
		        		byte [] encodeByte = Base64.decode(base64Str, Base64.URL_SAFE);
		        		Bitmap bitmapImage = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);

		        		json.put(AppState.captchaBitmapKey, bitmapImage);
		        		retJsonArray.put(1, json);
					}
				}
			} else {
				if (AppState.sessionId == null || AppState.sessionId.trim().length() <= 0) {
					JsonFetcher jsonFetcher = new JsonFetcher(url, jsonParam);
					json = jsonFetcher.getJson();
					
					JSONObject responseHeaders = jsonFetcher.getHeaders();
		        	
		        	if (json != null) {
		        		json.put(AppState.errorCodeLabel, AppState.httpOkStatus);
		        		json.put(AppState.responseHeaderJson, responseHeaders.toString());

		        		JSONObject captchaInfo = json.getJSONObject(AppState.captchaInfoKey);
		        		String base64Str = (String) captchaInfo.get(AppState.base64ImageKey);
		        		byte [] encodeByte = Base64.decode(base64Str, Base64.URL_SAFE);
		        		Bitmap bitmapImage = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
		        		
		        		json.put(AppState.captchaBitmapKey, bitmapImage);
		        		retJsonArray.put(1, json);
		        	} else {
		        		// JsonFetcher leaves a null error code after a connection exception, and
		        		// putting null skips errorCodeLabel, so this object then carries only the
		        		// headers string.
		        		String errorCode = jsonFetcher.getErrorCode();
		        		JSONObject jsonObject = new JSONObject();
		        		jsonObject.put(AppState.errorCodeLabel, errorCode);
		        		jsonObject.put(AppState.responseHeaderJson, responseHeaders.toString());
						retJsonArray.put(1, jsonObject);
		        	}
				} else {
					JSONObject cookie = new JSONObject();
					cookie.put(AppState.sessionIdName, AppState.sessionId);
					JsonFetcher jsonFetcher = new JsonFetcher(url, cookie, jsonParam);
					json = jsonFetcher.getJson();
					
					JSONObject responseHeaders = jsonFetcher.getHeaders();
		        	
		        	if (json == null) {
		        		String errorCode = jsonFetcher.getErrorCode();
		        		JSONObject jsonObject = new JSONObject();
		        		jsonObject.put(AppState.errorCodeLabel, errorCode);
		        		jsonObject.put(AppState.responseHeaderJson, responseHeaders.toString());
						retJsonArray.put(1, jsonObject);
		        	} else {
		        		json.put(AppState.errorCodeLabel, AppState.httpOkStatus);
		        		json.put(AppState.responseHeaderJson, responseHeaders.toString());

		        		JSONObject captchaInfo = json.getJSONObject(AppState.captchaInfoKey);
		        		String base64Str = (String) captchaInfo.get(AppState.base64ImageKey);
		        		byte [] encodeByte = Base64.decode(base64Str, Base64.URL_SAFE);
		        		Bitmap bitmapImage = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
		        		
		        		json.put(AppState.captchaBitmapKey, bitmapImage);
		        		retJsonArray.put(1, json);
		        	}
				}
			}
        	
       		long endTime = System.currentTimeMillis();
       		AppUtils.logInfo("[ResponseTime] ", "[GetCaptcha]: " + String.valueOf(endTime - startTime) + " milllis");
			
		} catch (JSONException e) {
			e.printStackTrace();
			AppUtils.logError("JSONERROR", e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			AppUtils.logError("JSONERROR", e.getMessage());
		}
		
		return retJsonArray;
		
	}
	
	@Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground starts.
        listener.onCaptchaLoadStart();
    }
	
	@Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        listener.onError(values);
    }
	
    @Override
    protected void onPostExecute(JSONArray result) {
        super.onPostExecute(result);
        // The array may be empty if loadCaptcha failed before storing slot 1.
        listener.onCaptchaResult(result);
    }
	
}
