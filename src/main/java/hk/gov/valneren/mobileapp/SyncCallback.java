package hk.gov.valneren.mobileapp;

import org.json.JSONArray;

/**
 * Interface for sync task callback
 * <br/>
 */
public interface SyncCallback<T> {
    /**
     * Callback method to do on starting task
     * <br/>
     */
    void showDownloadProgress();

    /**
     * Callback method to do on getting task result
     * <br/>
     * @param result parsed result
     */
    void onResult(JSONArray result);

    /**
     * Callback method to do on task is in progress
     * <br/>
     */
    void onProgress(String... update);
}
