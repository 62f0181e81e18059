/*
 * Receives a background request's result through onSuccess, or its failure through onError.
 */
package in.zenravio.helpers;

import org.json.JSONException;

public interface AsyncTaskCallback {
    public void onSuccess(Object response) throws JSONException;
    public void onError(Object apiResponse);
}
