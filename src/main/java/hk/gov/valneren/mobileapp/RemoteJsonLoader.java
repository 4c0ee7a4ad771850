/*
 * Fetches a JSON document over HTTP once, inside the constructor, then maps status codes read from
 * it to caller-supplied messages. The body is kept only when the response is HTTP 200 and its text
 * contains both checkKey and checkValue. In that case the Last-Modified time becomes the timestamp
 * and the body is parsed into json. Otherwise responseBody and json stay null and the timestamp is
 * defaultMessage. getStatusCode and getMessage both read the integer at fromMethod and fromField.
 * When json is null or that path is missing, they return 999 or defaultMessage.
 */
package hk.gov.valneren.mobileapp;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class RemoteJsonLoader {

    private String url, okMessage, warningMessage, errorMessage, responseBody, unknownMessage;
    private String expiredMessage, defaultMessage, timestamp;
    private int timeout;
    private JSONObject json;

    /**
     * The request blocks inside the constructor, for up to the connect timeout plus the read
     * timeout per read. Failures are logged and never thrown to the caller.
     */
    public RemoteJsonLoader(String url, String okMessage, String warningMessage, String errorMessage, String unknownMessage, String expiredMessage, String defaultMessage, int timeout, String checkKey, String checkValue) {
        this.url = url;
        this.okMessage = okMessage;
        this.warningMessage = warningMessage;
        this.errorMessage = errorMessage;
        this.expiredMessage = expiredMessage;
        this.defaultMessage = defaultMessage;
        this.unknownMessage = unknownMessage;

        this.responseBody = null;
        this.json = null;

        this.timestamp = defaultMessage;
        this.timeout = timeout;

        HttpURLConnection urlConnection = null;

        Boolean notFound = true;
        StringBuilder result = new StringBuilder();
        try {
            URL remoteUrl = new URL(this.url);

            // This system property applies to the whole process, not just this connection.
            System.setProperty("http.keepAlive", "false");
            NoOpHelper.run();
            urlConnection = (HttpURLConnection) remoteUrl.openConnection();

            // The timeout is in milliseconds and applies to establishing the connection and to
            // each read.
            urlConnection.setConnectTimeout(this.timeout);
            urlConnection.setReadTimeout(this.timeout);

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                // readLine drops the line breaks, so the body is stored as the lines joined
                // together. JSON still parses because line breaks are only whitespace there.
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                // only accept the body when it contains both expected markers
                if (result.toString().contains(checkKey) && result.toString().contains(checkValue)) {
                    // getLastModified returns 0 when the header is absent, so the timestamp then
                    // shows the epoch in the default time zone.
                    Date date = new Date(urlConnection.getLastModified());
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy, HH:mm", Locale.getDefault());
                    this.timestamp = sdf.format(date);
                    notFound = false;
                }
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            AppUtils.logError(CpInfoDownloader.class.toString(), "Failed to Connect Server for JSON - Hosting Server Error!");
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError(CpInfoDownloader.class.toString(), "Failed to download JSON - Exception!");
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // Both a failed request and a body missing a marker take this branch, leaving responseBody
        // and json null.
        if (notFound)
            this.timestamp = defaultMessage;
        else {
            AppUtils.logError("cpwt", result.toString());
            this.responseBody = result.toString();
            try {
                this.json = new JSONObject(this.responseBody);
            } catch (Exception e) {
                // json stays null when the body is not valid JSON
            }
        }
    }

    /**
     * Returns the code only when it is 0, 1, 2, 4 or 99, and otherwise 999. For example,
     * {"m":{"f":3}} with fromMethod "m" and fromField "f" yields 3, which becomes 999. A null json
     * or a missing key throws inside the try and also yields 999.
     */
    public int getStatusCode(String fromMethod, String fromField) {
        int statCode;
        try {
            statCode = this.json.getJSONObject(fromMethod).getInt(fromField);
        } catch (Exception e) {
            statCode = 999;
        }

        if (statCode != 0 &&
                statCode != 1 &&
                statCode != 2 &&
                statCode != 4 &&
                statCode != 99)
            statCode = 999;

        return statCode;
    }

    public String getTimestamp() {
        return this.timestamp;
    }

    /**
     * True whenever the constructor rejected or failed to fetch the body, even though json may
     * also be null for a kept body that did not parse.
     */
    public Boolean hasNoBody() {
        return this.responseBody == null;
    }

    /**
     * Uses the same code set as getStatusCode. For example, 4 gives expiredMessage, while 3, a
     * missing key or a null json gives defaultMessage.
     */
    public String getMessage(String fromMethod, String fromField) {
        String message;
        try {
            switch (this.json.getJSONObject(fromMethod).getInt(fromField)) {
                case 0:
                    message = this.okMessage;
                    break;
                case 1:
                    message = this.warningMessage;
                    break;
                case 2:
                    message = this.errorMessage;
                    break;
                case 4:
                    message = this.expiredMessage;
                    break;
                case 99:
                    message = this.unknownMessage;
                    break;
                default:
                    message = this.defaultMessage;
                    break;
            }
        } catch (Exception e) {
            message = this.defaultMessage;
        }
        return message;
    }

    public JSONObject getJson() {
        return this.json;
    }
}
