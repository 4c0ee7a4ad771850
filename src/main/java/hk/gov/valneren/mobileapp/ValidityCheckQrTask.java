/*
 * Runs one JSON request off the main thread for the QR validity check and reports to a
 * ResponseCallback. onPreExecute calls onFvQrCheckStart, doInBackground converts the execute
 * arguments to strings and calls checkValidity, onPostExecute passes the array to onReply on the
 * main thread, and progress strings go to onWarning. checkValidity sends the request through
 * HttpJsonRequest or JsonFetcher according to AppState.currentEnvironment and returns a JSONArray
 * whose index 1, when filled, holds the response or an error code under AppState.errorCodeLabel.
 */
package hk.gov.valneren.mobileapp;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process for qualityCheck async call
 */
public class ValidityCheckQrTask extends AsyncTask {
    public String tag = "GetJSONInJSON";
    public Context context;
    /**
     * Called only from the main-thread callbacks onPreExecute, onPostExecute and onProgressUpdate.
     */
    public ResponseCallback<String> listener;

    public ValidityCheckQrTask(Context context, ResponseCallback<String> listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * params must be, in order: the URL, the headers as JSON text and the request body as JSON
     * text. Missing or malformed params end in the catch blocks, and an empty array is returned.
     */
    public JSONArray checkValidity(String... params) {
        // Declared outside the try so that a failure still yields an array, left empty when
        // nothing was stored.
        JSONArray jsonArray = new JSONArray();
        try {
            long startTime = System.currentTimeMillis();
            String url = params[0];
            String jsonHeader = params[1];
            String jsonData = params[2];
            // Header and body must both be JSON object text; otherwise JSONException is thrown
            // here and no request is made.
            JSONObject httpRequestHeader = new JSONObject(jsonHeader);
            JSONObject jsonSend = new JSONObject(jsonData);
            JSONObject jsonSendResponse = null;
            JsonFetcher jsonFetcher = null;
            HttpJsonRequest httpRequest = null;
            JSONObject responseHeaders = null;
            String stError = null, stErrorCode = null;

            // UAT and EGIS_TEST use HttpJsonRequest, which reports an error code. Every other
            // environment uses JsonFetcher, which reports one the same way. Both are stored under
            // errorCodeLabel.
            if (AppState.currentEnvironment == AppUtils.Environment.UAT || AppState.currentEnvironment == AppUtils.Environment.EGIS_TEST) {
                httpRequest = new HttpJsonRequest(url, httpRequestHeader, jsonSend);
                jsonSendResponse = httpRequest.getJson();
                responseHeaders = httpRequest.getHeaders();
                if (jsonSendResponse != null) {
                    // A successful reply is marked in place: errorCodeLabel and responseHeaderJson
                    // are set on the server's object itself, replacing any server field with those
                    // names.
                    jsonSendResponse.put(AppState.errorCodeLabel, AppState.httpOkStatus);
                    jsonSendResponse.put(AppState.responseHeaderJson, responseHeaders.toString());
                } else {
                    stErrorCode = httpRequest.getErrorCode();
                    // A failed reply becomes a fresh object holding just the error code and the
                    // header text.
                    jsonSendResponse = new JSONObject();
                    jsonSendResponse.put(AppState.errorCodeLabel, stErrorCode);
                    jsonSendResponse.put(AppState.responseHeaderJson, responseHeaders.toString());
                }
            } else {
                jsonFetcher = new JsonFetcher(url, httpRequestHeader, jsonSend);
                jsonSendResponse = jsonFetcher.getJson();
                responseHeaders = jsonFetcher.getHeaders();
                if (jsonSendResponse != null) {
                    jsonSendResponse.put(AppState.errorCodeLabel, AppState.httpOkStatus);
                    jsonSendResponse.put(AppState.responseHeaderJson, responseHeaders.toString());
                } else {
                    stError = jsonFetcher.getErrorCode();
                    jsonSendResponse = new JSONObject();
                    jsonSendResponse.put(AppState.errorCodeLabel, stError);
                    jsonSendResponse.put(AppState.responseHeaderJson, responseHeaders.toString());
                }
            }
            // Index 0 is filled with null padding by this put, so the result always sits in the
            // second slot.
            jsonArray.put(1, jsonSendResponse);

            long currentCallTime = System.currentTimeMillis();
            // Elapsed time in milliseconds.
            long elapsedMillis = (currentCallTime - startTime);
            // The log label differs from the input task's, which tells the two timings apart.
            AppUtils.logInfo("[ResponseTime] ", "[ValidityCheckFVbyQR]: " + String.valueOf(elapsedMillis) + " milllis");

        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.logError("JSONERROR", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError("JSONERROR", e.getMessage());
        }
        return jsonArray;
    }

    /**
     * The base onPostExecute is empty, so the listener's onReply is the only delivery of the
     * result.
     */
    protected void deliverResult(JSONArray jsonArray) {
        super.onPostExecute(jsonArray);
        listener.onReply(jsonArray);
    }

    /**
     * Forwards published progress strings to the listener's onWarning.
     */
    protected void onProgress(String... params) {
        super.onProgressUpdate(params);
        listener.onWarning(params);
    }

    @Override
    public Object doInBackground(Object[] params) {
        // execute(url, headers, body) on this raw AsyncTask hands over an Object[], not a String[]
        return checkValidity(java.util.Arrays.copyOf(params, params.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object jsonArray) {
        deliverResult((JSONArray) jsonArray);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.listener.onFvQrCheckStart();
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        onProgress((String[]) values);
    }
}
