/*
 * Performs one blocking HTTP exchange per constructor and keeps the outcome for the getters;
 * building the object is the request, so it must happen off the UI thread. The URL-only form sends
 * a plain request (GET by default) over HttpURLConnection; the other two POST a JSON body over
 * HttpsURLConnection, and the three-argument form also sends request headers. Each object ends in
 * one of three states: parsed JSON from getJson after a 200, an error code after another status,
 * or both null after an exception or an unparsable body.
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

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单线程请求获取Json数据
 */
public class HttpJsonRequest {

    private String tag = "GetJSONService";
    /**
     * Non-null only after a 200 reply whose body parses as a JSON object.
     */
    private JSONObject responseJson;
    private String responseText = null;
    /**
     * Set to an empty object at the start of the POST constructors and filled only on a 200; the
     * URL-only constructor never assigns it, so getHeaders returns null there.
     */
    private JSONObject headers;
    /**
     * Set only when the server answered with a status other than 200; exceptions leave it null.
     */
    private String errorCode = null;

    public HttpJsonRequest(String url) {
        responseJson = null;
        // Cleared only after the whole body has been read, so any exception before that leaves the
        // request marked failed.
        Boolean isFail = true; 
        HttpURLConnection urlConnection = null;
        StringBuilder result = new StringBuilder();
        try {
            URL requestUrl = new URL(url);
            // A process-wide system property, so it turns off connection reuse for every
            // HttpURLConnection in the app, not only this one.
            System.setProperty("http.keepAlive", "false");

            NoOpHelper.run();

            urlConnection = (HttpURLConnection)requestUrl.openConnection();
            // The connect may wait up to 25 s, and each blocking read may wait another 25 s.
            urlConnection.setConnectTimeout(25000);
            urlConnection.setReadTimeout(25000);
            // getResponseCode sends the request and waits for the status line.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String current;

                // readLine drops line endings, so a multi-line body is joined without them; JSON
                // tolerates this because raw newlines may only appear as whitespace between
                // tokens.
                while ((current = reader.readLine()) != null) {
                    result.append(current);
                }
                isFail = false;
            } else {
                errorCode = AppState.errorErr0001;
            }
        } catch (SocketTimeoutException ex) {
            ex.printStackTrace();
            AppUtils.logError(CpInfoDownloader.class.toString(), "Failed to Connect Server for JSON - Hosting Server Error!");
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError(CpInfoDownloader.class.toString(), "Failed to download JSON - Exception!");
        } finally {
            // The body is already copied into result, so the connection can be released whether or
            // not reading succeeded.
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        // Parsing happens after the connection is closed; a body that is not a JSON object keeps
        // its raw text in responseText while responseJson stays null.
        if (isFail) {
            responseText = null;
            responseJson = null;
        } else {
            responseText = result.toString();
            try {
                responseJson = new JSONObject(responseText);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public HttpJsonRequest(String url, JSONObject data) {
        responseJson = null;
        Boolean isFail = true; 
        HttpsURLConnection connection = null;
        headers = new JSONObject();
        StringBuilder result = new StringBuilder();

        try {
            URL requestUrl = new URL(url);
            System.setProperty("http.keepAlive", "false");

            NoOpHelper.run();

            // The cast needs an https URL; an http one throws ClassCastException, which the
            // generic catch takes, leaving both the JSON and the error code null.
            connection = (HttpsURLConnection)requestUrl.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // The length is the UTF-8 byte count, matching what the writer sends: {"a":"é"} is 9
            // characters but 10 bytes.
            connection.setRequestProperty("Content-Length", Integer.toString(data.toString().getBytes("UTF-8").length));
            connection.setRequestProperty("Accept", "application/json");
            connection.setConnectTimeout(25000);
            connection.setReadTimeout(25000);
            // Every request property is set before this call, because URLConnection rejects new
            // properties once connected.
            connection.connect();

            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(data.toString());
            writer.flush();
            // Closing the writer completes the body before getResponseCode waits for the reply.
            writer.close();
            os.close();
            
            // Only exactly 200 counts as success; other 2xx codes, such as 201, take the error
            // branch.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));
                String line;

                /*get response content*/
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                reader.close();
                isFail = false;

                /*save response headers*/
                Map<String, List<String>> headerFields = connection.getHeaderFields();
                // Keeps the first value of each header name; the entry with a null key is the
                // status line, which is skipped.
                for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                    String key = entry.getKey();
                    List<String> value = entry.getValue();
                    if (key != null && value != null && value.size() > 0) {
                        headers.put(key, value.get(0));
                    }
                }
            } else {
                // This form always reports AppState.errorErr0001 for a non-200 status, without
                // reading any error header from the server.
                errorCode = AppState.errorErr0001;
            }
        } catch (SocketTimeoutException ex) {
            ex.printStackTrace();
            AppUtils.logError("Error", ex.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError("Error", e.getMessage());
        } finally {
            if (connection != null)
                connection.disconnect();
        }

        if (isFail) {
            responseText = null;
            responseJson = null;
        } else {
            responseText = result.toString();
            try {
                responseJson = new JSONObject(responseText);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public HttpJsonRequest(String url, JSONObject headerObj, JSONObject data) {
        responseJson = null;
        Boolean isFail = true; 
        HttpsURLConnection connection = null;
        headers = new JSONObject();
        StringBuilder result = new StringBuilder();
        try {
            URL requestUrl = new URL(url);
            System.setProperty("http.keepAlive", "false");

            NoOpHelper.run();

            connection = (HttpsURLConnection)requestUrl.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Content-Length", Integer.toString(data.toString().getBytes("UTF-8").length));
            connection.setRequestProperty("Accept", "application/json");

            /*set request headers; the session id is sent as a cookie*/
            Iterator<?> keys = headerObj.keys();
            // Each key in headerObj becomes a request header, and every value must be a JSON
            // string: any other type throws ClassCastException, which the inner catch does not
            // cover, so the whole request fails through the outer catch.
            while (keys.hasNext()) {

                String key = (String) keys.next();
                try {
                    String value = (String) headerObj.get(key);
                    // The session id is not sent as its own header but as a Cookie header of the
                    // form key=value.
                    if (key.equals(AppState.sessionIdName)) {
                        connection.setRequestProperty("Cookie", key + "=" + value );
                    } else {
                        connection.setRequestProperty(key, value);
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }
            // The timeouts only need to be set before connect.
            connection.setConnectTimeout(25000);
            connection.setReadTimeout(25000);
            connection.connect();

            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(data.toString());
            writer.flush();
            writer.close();
            os.close();

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));
                String line;

                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                reader.close();
                isFail = false;

                /* get response header */
                Map<String, List<String>> headerFields = connection.getHeaderFields();
                for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                    String key = entry.getKey();
                    List<String> value = entry.getValue();
                    if (key != null && value != null && value.size() > 0) {
                        headers.put(key, value.get(0));
                    }
                }
            } else {
                // Uses the first value of the server's response header named
                // AppState.errorCodeLabel, falling back to AppState.errorErr0001 when that header
                // is absent.
                List<String> errorCodes = connection.getHeaderFields().get(AppState.errorCodeLabel);
                errorCode = errorCodes != null ? errorCodes.get(0) : AppState.errorErr0001;
            }
        } catch (SocketTimeoutException ex) {
            ex.printStackTrace();
            AppUtils.logError(CpInfoDownloader.class.toString(), "Failed to Connect Server for JSON - Hosting Server Error!");
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError(CpInfoDownloader.class.toString(), "Failed to download JSON - Exception!");
        } finally {
            if (connection != null)
                connection.disconnect();
        }

        // Same final step as the other constructors: parse only when the body was fully read.
        if (isFail) {
            responseText = null;
            responseJson = null;
        } else {
            responseText = result.toString();
            try {
                responseJson = new JSONObject(responseText);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Null after any failure, including a 200 body that was not a JSON object.
     */
    public JSONObject getJson() {
        return this.responseJson;
    }

    /**
     * Only the POST constructors set this, and it holds entries only after a 200 reply.
     */
    public JSONObject getHeaders() {
        return this.headers;
    }

    /**
     * A non-null value means the server replied with a status other than 200.
     */
    public String getErrorCode() {
        return this.errorCode;
    }
}
