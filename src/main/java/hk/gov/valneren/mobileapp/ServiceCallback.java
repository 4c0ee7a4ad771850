package hk.gov.valneren.mobileapp;

import org.json.JSONArray;

/**
 * Interface for service task callback
 * <br/>
 */
public interface ServiceCallback<T> {
    /**
     * Callback method to do on getting task result
     * <br/>
     * @param result parsed result
     */
    void onCaptchaResult(JSONArray result);

    /**
     * Callback method to do on error
     * <br/>
     * @param err error
     */
    void onError(String... err);

    /**
     * Callback method to do on starting task
     * <br/>
     */
    void onCaptchaLoadStart();
}
