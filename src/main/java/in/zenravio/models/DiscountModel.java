/*
 * Looks up a discount by its code on the data service and maps the JSON reply onto public fields.
 * findByCodeAsync URL-encodes the code and sends a GET through WebApiHelper. Its TaskCallBack
 * rebuilds a DiscountModel from the reply object and hands it to the caller's AsyncTaskCallback,
 * and it forwards service errors unchanged.
 */
package in.zenravio.models;

import android.util.Log;

import in.zenravio.helpers.AsyncTaskCallback;
import in.zenravio.helpers.ConfigHelper;
import in.zenravio.helpers.TaskCallBack;
import in.zenravio.helpers.WebApiHelper;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscountModel {

    public int ID;
    public String Code;
    public String Name;
    public String Description;
    /**
     * Boxed, so it stays null when the reply has no "discountPercentage", while ID defaults to 0.
     */
    public Float DiscountPercentage;

    /**
     * Holds the callback from the latest findByCodeAsync call.
     */
    private AsyncTaskCallback callback;

    public DiscountModel() {
    }

    public DiscountModel(JSONObject myData) throws JSONException {
        if (myData.has("id")) this.ID = Integer.parseInt(myData.getString("id"));
        if (myData.has("code")) this.Code = myData.getString("code");
        if (myData.has("name")) this.Name = myData.getString("name");
        if (myData.has("description")) this.Description = myData.getString("description");
        // Read as a string and parsed, so "15" and "15.5" both work; a non-numeric value throws
        // NumberFormatException.
        if (myData.has("discountPercentage")) this.DiscountPercentage = Float.parseFloat(myData.getString("discountPercentage"));
    }

    // Find discount using code asynchronously
    public void findByCodeAsync(String discountCode, final AsyncTaskCallback callback) {
        this.callback = callback;
        try {
            JSONObject objJson = new JSONObject();
            WebApiHelper myHelper = new WebApiHelper(new TaskCallBack() {
                @Override
                public void onSuccess(Object response) throws JSONException {
                    super.onSuccess(response);
                    // Parsed outside the try, so a reply that is not a JSON object escapes
                    // onSuccess instead of reaching callback.onError.
                    JSONObject apiResponse = new JSONObject(response.toString());
                    try {
                        DiscountModel obj = new DiscountModel(apiResponse);
                        callback.onSuccess(obj);
                    } catch (JSONException e) {
                        callback.onError(e);
                    }
                }

                @Override
                public void onError(Object apiResponse) {
                    super.onError(apiResponse);
                    callback.onError(apiResponse);
                }
            });
            // Encoding keeps spaces and symbols from breaking the query, so "SAVE 10" is sent as
            // "SAVE+10". A null code throws here and is only logged, so no callback fires.
            String s = URLEncoder.encode(discountCode, "UTF-8");
            myHelper.execute(ConfigHelper.DataServiceUrl + "discounts/findByCode?code=" + s, "GET", objJson);
        } catch (Exception e) {
            Log.d("VS", e.toString());
        }
    }
}
