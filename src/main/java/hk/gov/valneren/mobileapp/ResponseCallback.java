package hk.gov.valneren.mobileapp;

import org.json.JSONArray;

/**
 * Receives completion, warning messages and the JSON array of replies.
 */
public interface ResponseCallback<T> {

    public void onFinish();

    public void onWarning(String... messages);

    public void onReply(JSONArray httpResponses);
}
