package hk.gov.valneren.mobileapp;

import org.json.JSONArray;

/**
 * Receives notifications, a completion signal and the JSON response payload.
 */
public interface StatusHandler<T> {

    public void onNotice(String... notifications);

    public void onComplete();

    public void onPayload(JSONArray httpResponses);
}
