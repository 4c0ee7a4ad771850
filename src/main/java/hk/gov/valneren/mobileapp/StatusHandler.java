package hk.gov.valneren.mobileapp;

import org.json.JSONArray;

/**
 * Receives notifications, the start of the request and the JSON response payload.
 */
public interface StatusHandler<T> {

    public void onNotice(String... notifications);

    public void onParInputCheckStart();

    public void onPayload(JSONArray httpResponses);
}
