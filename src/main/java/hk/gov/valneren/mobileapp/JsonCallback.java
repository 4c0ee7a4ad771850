/*
 * Declares the single hook through which a finished request passes its result as a JSON array.
 */
package hk.gov.valneren.mobileapp;

import org.json.JSONArray;

public interface JsonCallback<T> {

    void onResult(JSONArray json);

}
