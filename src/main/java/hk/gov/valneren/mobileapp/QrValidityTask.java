/*
 * Sends a validity request for a scanned code from doInBackground and routes each stage to a
 * ProgressHandler. onPreExecute calls onParQrCheckStart, onPostExecute calls onSuccess with the
 * array, and progress values go to onFailure. UAT and EGIS_TEST use HttpJsonRequest, and every
 * other environment uses JsonFetcher. Both paths leave an object holding a status code and the
 * headers text at index 1 of the array.
 */
package hk.gov.valneren.mobileapp;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a validity request for a scanned code off the UI thread. Params: [0] the URL, [1] the headers
 * as a JSON object of name/value pairs, [2] the body as JSON text. The result goes to the
 * ProgressHandler.
 */
public class QrValidityTask extends AsyncTask<String, String, JSONArray> {

    public Context context;
    public ProgressHandler<String> callback;
    public String tag = "GetJSONInJSON";

    public QrValidityTask(Context context, ProgressHandler<String> handler) {
        this.context = context;
        this.callback = handler;
    }

    @Override
    public JSONArray doInBackground(String... params) {
        // Stays empty if anything throws before the response is stored, and is then returned as it
        // is.
        JSONArray jsonArray = new JSONArray();
        long startTime = 0;
        String errorOrMessage = "";
        JSONObject jsonResponse = new JSONObject();

        try {
            startTime = System.currentTimeMillis();
            String url = params[0];
            // params[1] and params[2] must parse as JSON objects, or JSONException sends control
            // to the catch and the empty array is returned.
            JSONObject headerPairs = new JSONObject(params[1]);

            JSONObject jsonBody = new JSONObject(params[2]);


            if (AppState.currentEnvironment != AppUtils.Environment.UAT && AppState.currentEnvironment != AppUtils.Environment.EGIS_TEST) {

                JsonFetcher fetcher = new JsonFetcher(url, headerPairs, jsonBody);
                jsonResponse = fetcher.getJson();

                // Headers are read before the null check, so both outcomes record them as text
                // under responseHeaderJson.
                JSONObject responseHeader = fetcher.getHeaders();
                // A non-null body is marked with AppState.httpOkStatus. Otherwise a fresh object
                // holds the client's error code, so callers read the same keys in either case.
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

                JSONObject responseHeader = httpJsonRequest.getHeaders();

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
            // Index 1 is used, and put fills index 0 with null, so the returned array has length 2
            // and the response is read from index 1.
            jsonArray.put(1, jsonResponse);

            // Logs the elapsed milliseconds since startTime, which covers parsing and the request.
            AppUtils.logInfo("[ResponseTime] ", "[ValidityCheckPARbyQR]: " + String.valueOf(System.currentTimeMillis() - startTime) + " milllis");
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
        // Called on the UI thread with the two-element array or, after a failure, the empty one.
        this.callback.onSuccess(jsonArray);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.callback.onParQrCheckStart();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // Values from publishProgress are forwarded to onFailure.
        this.callback.onFailure(values);
    }
}
