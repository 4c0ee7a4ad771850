package hk.gov.valneren.mobileapp;

import org.json.JSONArray;

/**
 * Receives the start of the request, failure messages and the JSON responses on success.
 */
public interface ProgressHandler<T> {

    public void onParQrCheckStart();

    public void onFailure(String... messages);

    public void onSuccess(JSONArray httpResponses);
}
