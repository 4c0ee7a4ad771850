package hk.gov.valneren.mobileapp;

import org.json.JSONArray;

/**
 * Interface for update task callback
 * <br/>
 */
public interface UpdateCallback<T> {
    /**
     * Callback method to do on getting task result
     * <br/>
     * @param result parsed result
     */
    void onValidateResult(JSONArray result);

    /**
     * Callback method to do on task is in progress
     * <br/>
     */
    void onProgress(String... update);

    /**
     * Callback method to do on starting task
     * <br/>
     */
    void onBeginTask();
}
