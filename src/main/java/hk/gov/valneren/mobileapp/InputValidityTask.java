/*
 * Runs one JSON request in doInBackground and hands the outcome to a StatusHandler on the UI
 * thread. onPreExecute calls onParInputCheckStart, onPostExecute calls onPayload with the array,
 * and progress values go to onNotice. UAT and EGIS_TEST use HttpJsonRequest, and every other
 * environment uses JsonFetcher. Either way, the response object is tagged with a status code and
 * the response headers before it is stored in the returned array.
 */
package hk.gov.valneren.mobileapp;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a JSON body to a URL off the UI thread and passes the outcome to the StatusHandler.
 * Params: [0] the URL, [1] the request headers as a JSON object of name/value pairs, [2] the
 * body as JSON text.
 */
public class InputValidityTask extends AsyncTask<String, String, JSONArray> {

    public Context context;
    public StatusHandler<String> callback;
    public String tag = "GetJSONInJSON";

    public InputValidityTask(Context context, StatusHandler<String> handler) {
        this.context = context;
        this.callback = handler;
    }

    @Override
    public JSONArray doInBackground(String... params) {
        // Returned as it is on failure, so a caller gets an empty array when parsing or the
        // request throws before the response is stored.
        JSONArray jsonArray = new JSONArray();
        long startTime = 0;
        String errorOrMessage = "";
        JSONObject jsonResponse = new JSONObject();

        try {
            startTime = System.currentTimeMillis();
            String url = params[0];
            // params[1] and params[2] must be JSON object text; anything else throws JSONException
            // and ends in the empty array.
            JSONObject headerPairs = new JSONObject(params[1]);

            JSONObject jsonBody = new JSONObject(params[2]);
            JSONObject responseHeader = new JSONObject();
            if (AppState.currentEnvironment != AppUtils.Environment.UAT && AppState.currentEnvironment != AppUtils.Environment.EGIS_TEST) {
                JsonFetcher fetcher = new JsonFetcher(url, headerPairs, jsonBody);
                jsonResponse = fetcher.getJson();
                responseHeader = fetcher.getHeaders();

                // A non-null body counts as success and gets AppState.httpOkStatus. A null body is
                // replaced by a new object carrying the client's error code, so both outcomes
                // carry the same two keys.
                if (jsonResponse != null) {
                    String responseCode = AppState.httpOkStatus;
                    jsonResponse.put(AppState.errorCodeLabel, responseCode);
                    jsonResponse.put(AppState.responseHeaderJson, responseHeader.toString());
                } else {
                    String responseCode = fetcher.getErrorCode();
                    jsonResponse = new JSONObject();
                    jsonResponse.put(AppState.errorCodeLabel, responseCode);
                    jsonResponse.put(AppState.responseHeaderJson, responseHeader.toString());
                }
            } else {
                // UAT and EGIS test environments
                HttpJsonRequest httpJsonRequest = new HttpJsonRequest(url, headerPairs, jsonBody);
                jsonResponse = httpJsonRequest.getJson();
                responseHeader = httpJsonRequest.getHeaders();

                if (jsonResponse != null) {
                    String responseCode = AppState.httpOkStatus;
                    jsonResponse.put(AppState.errorCodeLabel, responseCode);
                    jsonResponse.put(AppState.responseHeaderJson, responseHeader.toString());
                } else {
                    String responseCode = httpJsonRequest.getErrorCode();
                    jsonResponse = new JSONObject();
                    jsonResponse.put(AppState.errorCodeLabel, responseCode);
                    jsonResponse.put(AppState.responseHeaderJson, responseHeader.toString());
                }
            }
            // JSONArray.put at index 1 pads index 0 with null, so the array has length 2 and the
            // response is read from index 1.
            jsonArray.put(1, jsonResponse);

            // Logs the elapsed milliseconds since startTime, which covers parsing and the request.
            AppUtils.logInfo("[ResponseTime] ", "[ValidityCheckPARbyInput]: " + String.valueOf(System.currentTimeMillis() - startTime) + " milllis");
            return jsonArray;
        } catch (JSONException e) {
            e.printStackTrace();
            errorOrMessage = e.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            errorOrMessage = e.getMessage();
        }
        AppUtils.logError("JSONERROR", errorOrMessage);
        return jsonArray;
    }

    @Override
    protected void onPostExecute(JSONArray jsonArray) {
        super.onPostExecute(jsonArray);
        // Runs on the UI thread with either the two-element array or the empty one.
        this.callback.onPayload(jsonArray);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.callback.onParInputCheckStart();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // Receives any values passed to publishProgress.
        this.callback.onNotice(values);
    }
}
