package hk.gov.valneren.mobileapp;

import org.json.JSONArray;

/**
 * Receives the start of the request, warning messages and the JSON array of replies.
 */
public interface ResponseCallback<T> {

    public void onFvQrCheckStart();

    public void onWarning(String... messages);

    public void onReply(JSONArray httpResponses);
}
