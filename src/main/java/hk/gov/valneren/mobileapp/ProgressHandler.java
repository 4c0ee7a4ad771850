package hk.gov.valneren.mobileapp;

import org.json.JSONArray;

/**
 * Receives cancellation, failure messages and the JSON responses on success.
 */
public interface ProgressHandler<T> {

    public void onCancel();

    public void onFailure(String... messages);

    public void onSuccess(JSONArray httpResponses);
}
