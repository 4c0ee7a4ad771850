/*
 * Callback interface for a request's start, its messages and JSON data.
 */
package hk.gov.valneren.mobileapp;

import org.json.JSONArray;

public interface ResponseHandler<T> {

    public void onRequestStart();

    public void onMessage(String... messages);

    public void onData(JSONArray httpResponses);
}
