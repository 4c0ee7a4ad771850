/*
 * Requests the service status on a background thread and reports back through an ErrorCallback.
 * onPreExecute signals onStatusCheckStart, requestInBackground performs the POST, and
 * onPostExecute delivers the array to onResult on the UI thread. Callers pass two strings: the URL
 * and the body as JSON text, with no request headers. The static AppState.currentEnvironment picks
 * the HTTP client, so it must be set before execute.
 */
package hk.gov.valneren.mobileapp;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Requests the service status and hands the JSON result to the callback
public class StatusTask extends AsyncTask<String, String, JSONArray> {
    public Context context;
    public String tag = "GetJSONInJSON";
    /**
     * Required; every lifecycle hook calls it without a null check.
     */
    public ErrorCallback<String> callback;

    public StatusTask(Context context, ErrorCallback<String> callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before the request starts.
        callback.onStatusCheckStart();
    }

    @Override
    protected JSONArray doInBackground(String... params) {
        return requestInBackground(params);
    }

    /**
     * Public and blocking; calling it directly keeps the current thread waiting for the request.
     */
    public JSONArray requestInBackground(String... params) {

        JSONObject json = null;
        JSONArray jsonList = new JSONArray();
        JSONObject jsonHeader = null;
        JSONObject jsonBody = null;
        String url = "";
        
        try {

            // NOTE: starting time for response time log
            long startTime = System.currentTimeMillis();

            url = params[0];
            // The body must be JSON object text; anything else throws JSONException here and skips
            // the request.
            jsonBody = new JSONObject(params[1]);

            JsonFetcher jsonFetcher;
            HttpJsonRequest httpJsonRequest;

            // The two test environments use HttpJsonRequest, and every other environment uses
            // JsonFetcher.
            if (AppState.currentEnvironment == AppUtils.Environment.UAT
                    || AppState.currentEnvironment == AppUtils.Environment.EGIS_TEST) {
                httpJsonRequest = new HttpJsonRequest(url, jsonBody);
                json = httpJsonRequest.getJson();
                // With HttpJsonRequest these headers are empty unless the reply was 200.
                jsonHeader = httpJsonRequest.getHeaders();

                // A 200 reply is tagged with AppState.httpOkStatus and carries the response
                // headers as a string.
                if (json != null) {
                    json.put(AppState.errorCodeLabel, AppState.httpOkStatus);
                    json.put(AppState.responseHeaderJson, jsonHeader.toString());
                } else {
                    // Null after a timeout, an exception or an unparsable body; put with null adds
                    // nothing, so only the header entry remains.
                    String errorCode = httpJsonRequest.getErrorCode();
                    json = new JSONObject();
                    json.put(AppState.errorCodeLabel, errorCode);
                    json.put(AppState.responseHeaderJson, jsonHeader.toString());
                }
            } else {
                jsonFetcher = new JsonFetcher(url, jsonBody);
                json = jsonFetcher.getJson();
                jsonHeader = jsonFetcher.getHeaders();

                if (json != null) {
                    json.put(AppState.errorCodeLabel, AppState.httpOkStatus);
                    json.put(AppState.responseHeaderJson, jsonHeader.toString());
                } else {
                    String errorCode = jsonFetcher.getErrorCode();
                    json = new JSONObject();
                    json.put(AppState.errorCodeLabel, errorCode);
                    json.put(AppState.responseHeaderJson, jsonHeader.toString());
                }
            }

            // Index 0 is padded with a null entry and the status sits at index 1; the array stays
            // empty when an exception was thrown above.
            jsonList.put(1, json);

            // Covers the request and the result handling, and is logged only on the path without
            // exceptions.
            long responseTime = System.currentTimeMillis() - startTime;
            AppUtils.logInfo("[ResponseTime] ", "[ServiceStatus]: " + String.valueOf(responseTime) + " milllis");

        } catch (JSONException e) {
            // Both catches only log, and the failure reaches onResult as an empty array.
            e.printStackTrace();
            AppUtils.logError("JSONERROR", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError("JSONERROR", e.getMessage());
        }

        return jsonList;
    }

    @Override
    protected void onProgressUpdate(String... json) {
        super.onProgressUpdate(json);
        // Routes published progress values to the callback's onError on the UI thread.
        deliverProgress(json);
    }

    @Override
    protected void onPostExecute(JSONArray json) {
        super.onPostExecute(json);
        deliverResult(json);
    }

    protected void deliverResult(JSONArray json) {
        // Runs on the UI thread after requestInBackground returns.
        callback.onResult(json);
    }

    protected void deliverProgress(String... json) {
        callback.onError(json);
    }
}
