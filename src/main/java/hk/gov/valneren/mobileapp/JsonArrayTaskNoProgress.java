/*
 * Does the same batch load as JsonArrayTask, a GET per http(s) URL param or an in-place parse per
 * JSON-text param. It reports only the final array, through a JsonCallback's onResult on the UI
 * thread, with no start or progress callbacks.
 */
package hk.gov.valneren.mobileapp;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonArrayTaskNoProgress extends AsyncTask<String, String, JSONArray> {
	
	public String tag = "GetJSONService";
	public Context context = null;
	
	public JsonCallback<String> listener;
	
	public JsonArrayTaskNoProgress(Context context, JsonCallback<String> listener) {
		this.context = context;
		this.listener = listener;
	}
	
	@Override
	public JSONArray doInBackground(String... params) {
		return loadJsonArray(params);
	}
	
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
	
    @Override
    protected void onPostExecute(JSONArray result) {
        super.onPostExecute(result);
        // Receives the array even when loading failed part way, in which case the slots after the
        // failing param are missing.
        listener.onResult(result);
    }
	
	/**
	 * Slot i+1 holds the result for params[i] and slot 0 stays null; with no params the array is
	 * empty. Fetched replies get httpOkStatus under errorCodeLabel, but literal JSON params are
	 * stored without it. The caller therefore cannot use that key alone to tell a failed fetch
	 * from a literal param.
	 */
	public JSONArray loadJsonArray(String... params) {
	
		JSONArray results = new JSONArray();
		
		try {

			JSONObject json = null;
			if (AppState.currentEnvironment == AppUtils.Environment.UAT || AppState.currentEnvironment == AppUtils.Environment.EGIS_TEST) {
				for (int i = 0; i < params.length; i++) {
					String url = params[i];
					if (url.startsWith("http://") || url.startsWith("https://")) {
						HttpJsonRequest httpJson = new HttpJsonRequest(url);
						json = httpJson.getJson();
			        	
			        	if (json != null) {
			        		json.put(AppState.errorCodeLabel, AppState.httpOkStatus);
			        		results.put(i + 1, json);
			        	} else {
			        		String errorCode = httpJson.getErrorCode();
			        		json = new JSONObject();
			        		json.put(AppState.errorCodeLabel, errorCode);
			        		results.put(i + 1, json);
			        	}
					} else {
						// Throws JSONException for text that is not a JSON object, which ends the
						// whole batch.
						JSONObject tmpJson = new JSONObject(url);
						results.put(i + 1, tmpJson);
					}
				}
			} else {
				for (int i = 0; i < params.length; i++) {
					String url = params[i];
					if (url.startsWith("http://") || url.startsWith("https://")) {
						JsonFetcher jsonFetcher = new JsonFetcher(url);
						json = jsonFetcher.getJson();
			        	
			        	if (json != null) {
			        		json.put(AppState.errorCodeLabel, AppState.httpOkStatus);
			        		results.put(i + 1, json);
			        	} else {
			        		String errorCode = jsonFetcher.getErrorCode();
			        		json = new JSONObject();
			        		json.put(AppState.errorCodeLabel, errorCode);
			        		results.put(i + 1, json);
			        	}
					} else {
						JSONObject tmpJson = new JSONObject(url);
						results.put(i + 1, tmpJson);
					}
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			AppUtils.logError("JSONERROR", e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			AppUtils.logError("JSONERROR", e.getMessage());
		}
		
		return results;
		
	}
	
}
