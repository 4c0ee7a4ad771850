package hk.gov.valneren.mobileapp;

import org.json.JSONArray;

/**
 * Interface for download task callback
 * <br/>
 */
public interface DownloadCallback<T> {
    /**
     * Callback method to do on getting task result
     * <br/>
     * @param result parsed result
     */
    void onCheckInResponse(JSONArray result);

    /**
     * Callback method to do on error
     * <br/>
     * @param err error
     */
    void onShowAlert(String... err);

    /**
     * Callback method to do on starting task
     * <br/>
     */
    void showCheckInLoading();
}
