package hk.gov.valneren.mobileapp;

import org.json.JSONArray;

/**
 * Interface for parse task callback
 * <br/>
 */
public interface ParseCallback<T> {
    /**
     * Callback method to do on getting task result
     * <br/>
     * @param result parsed result
     */
    void onResult(JSONArray result);
}
