/*
 * Downloads one JSON document inside the constructor, on the calling thread, and keeps it only
 * when the body passes a content check; the other methods read the kept object afterwards.
 * getStatus and getMessage both read the integer at object.name and turn it into a known status
 * code or a configured message, falling back to 999 or the default message when the data is
 * missing or the value is unknown. lastUpdated becomes the server's Last-Modified time only when
 * the check passes and otherwise holds the default message.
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

/**
 * CPWT Manager Download
 */
public class CpInfoDownloader {
    private String url = null;
    private String okMessage = null;
    private String msgStatusOne = null;
    private String msgStatusTwo = null;
    private String msgStatusFour = null;
    private String msgStatusNinetyNine = null;
    private String msgDefault = null;
    private String rawResponse = null;
    private JSONObject json = null;
    private String lastUpdated = null;

    private int timeout;

    /**
     * The argument order puts MsgStatusNinetyNine before MsgStatusFour, unlike the field order, so
     * callers must follow this order; the request runs here, so construction blocks until it
     * completes or times out.
     */
    public CpInfoDownloader(String Url,
                            String OkMessage,
                            String MsgStatusOne,
                            String MsgStatusTwo,
                            String MsgStatusNinetyNine,
                            String MsgStatusFour,
                            String MsgDefault,
                            int Timeout,
                            String checkKey, String checkValue){

        this.url = Url;
        this.okMessage = OkMessage;
        this.msgStatusOne = MsgStatusOne;
        this.msgStatusTwo = MsgStatusTwo;
        this.msgStatusFour = MsgStatusFour;
        this.msgDefault = MsgDefault;
        this.msgStatusNinetyNine = MsgStatusNinetyNine;
        this.rawResponse = null;
        this.json = null;
        this.lastUpdated = this.msgDefault;
        this.timeout = Timeout;

        HttpURLConnection urlConnection = null;
        // Stays true, and the body is discarded, unless both checkKey and checkValue occur in the
        // response.
        Boolean isCheckFailed = true;
        StringBuilder textBuilder = new StringBuilder();
        try {
            URL downloadUrl = new URL(this.url);
            // This is a process-wide system property, so it turns off HTTP keep-alive for every
            // later connection in the process, not only this one.
            System.setProperty("http.keepAlive", "false");
            urlConnection = (HttpURLConnection) downloadUrl.openConnection();
            // The timeout is in milliseconds and bounds the connect phase and each read.
            urlConnection.setConnectTimeout(this.timeout);
            urlConnection.setReadTimeout(this.timeout);

            // getResponseCode opens the connection and reads the status line; any status other
            // than 200 leaves the builder empty and the check failed.
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                String line;
                while ((line = reader.readLine()) != null) {
                    textBuilder.append(line);
                }

                // Content checking
                if (textBuilder.toString().contains(checkKey) && textBuilder.toString().contains(checkValue)) {
                    isCheckFailed = false;
                    // getLastModified returns 0 when the header is absent, so the text then shows
                    // the epoch start in the device time zone rather than the default message.
                    Date date = new Date(urlConnection.getLastModified());
                    this.lastUpdated = new SimpleDateFormat("dd/MM/yyyy, HH:mm", Locale.getDefault()).format(date);
                }
            }

        }
        catch (SocketTimeoutException e){
            e.printStackTrace();
            AppUtils.logError(CpInfoDownloader.class.toString(), "Failed to Connect Server for JSON - Hosting Server Error!");
        }
        catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError(CpInfoDownloader.class.toString(), "Failed to download JSON - Exception!");
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }


        // isCheckFailed is cleared only after a full read passes the check, so exceptions and
        // non-200 replies also end here and leave rawResponse and json null.
        if (isCheckFailed) {
            this.lastUpdated = this.msgDefault;
        } else {
            this.rawResponse = textBuilder.toString();
            try {
                // A body that passes the check but is not valid JSON leaves json null while
                // rawResponse is set, so isResponseMissing returns false yet every lookup falls
                // back.
                this.json = new JSONObject(this.rawResponse);
            }
            catch (Exception e) {}
        }
    }

    /**
     * Returns the value at object.name when it is 0, 1, 2, 4 or 99; any other number, a missing
     * key, a value getInt cannot read, or a null json gives 999.
     */
    public int getStatus(String object, String name){
        int rt;
        try{
            int status = this.json.getJSONObject(object).getInt(name);
            switch (status){
                case 0:
                case 1:
                case 2:
                case 4:
                case 99:
                    rt = status;
                    break;
                default:
                    rt = 999;
                    break;
            }
        }catch (Exception e){
            rt = 999;
        }
        return rt;
    }

    public String getLastUpdated() {
        return this.lastUpdated;
    }

    public Boolean isResponseMissing() {
        return this.rawResponse == null;
    }

    /**
     * Same lookup as getStatus, but each known code maps to its configured message, and unknown
     * codes or any lookup failure keep msgDefault.
     */
    public String getMessage(String object, String name){
        String rt = this.msgDefault;
        try{
            int status = this.json.getJSONObject(object).getInt(name);
            switch (status){
                case 0:
                    rt = this.okMessage;
                    break;
                case 1:
                    rt = this.msgStatusOne;
                    break;
                case 2:
                    rt = this.msgStatusTwo;
                    break;
                case 4:
                    rt = this.msgStatusFour;
                    break;
                case 99:
                    rt = this.msgStatusNinetyNine;
                    break;
            }
        }catch (Exception e){
            // fall back to the default message
        }
        return rt;
    }

    public JSONObject getJson() {
        return this.json;
    }
}
