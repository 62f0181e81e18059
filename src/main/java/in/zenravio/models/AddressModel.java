/*
 * Maps an address between the data service's JSON and public fields, and saves it to or fetches it
 * from the service. The JSON constructor fills only the fields whose keys are present. saveAsync
 * and getByID each give a WebApiHelper a TaskCallBack that rebuilds an AddressModel from the reply
 * through that constructor and passes it to the caller's AsyncTaskCallback. saveAsync chooses
 * update or add from ID, so an ID of 0 means the address has not been stored yet.
 */
package in.zenravio.models;

import android.util.Log;

import in.zenravio.helpers.AsyncTaskCallback;
import in.zenravio.helpers.ConfigHelper;
import in.zenravio.helpers.TaskCallBack;
import in.zenravio.helpers.WebApiHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressModel {

    public int ID;
    public String AddressLine1;
    public String AddressLine2;
    public String AddressLine3;
    public String AddressLine4;
    public String City;
    public String State;
    public String PostalCode;

    /**
     * Holds the callback from the latest saveAsync or getByID call; each call overwrites it.
     */
    private AsyncTaskCallback callback;

    public AddressModel() {
    }

    public AddressModel(JSONObject myData) throws JSONException {

        if (myData.has("id")) this.ID = Integer.parseInt(myData.getString("id"));
        // Read after "id", so "addressID" wins when both keys are present: id 5 with addressID 9
        // gives ID 9. Numbers arrive as strings and are parsed, so a non-numeric value throws
        // NumberFormatException rather than JSONException.
        if (myData.has("addressID")) this.ID = Integer.parseInt(myData.getString("addressID"));
        if (myData.has("addressLine1")) this.AddressLine1 = myData.getString("addressLine1");
        if (myData.has("addressLine2")) this.AddressLine2 = myData.getString("addressLine2");
        if (myData.has("addressLine3")) this.AddressLine3 = myData.getString("addressLine3");
        if (myData.has("addressLine4")) this.AddressLine4 = myData.getString("addressLine4");
        if (myData.has("city")) this.City = myData.getString("city");
        if (myData.has("state")) this.State = myData.getString("state");
        if (myData.has("postalCode")) this.PostalCode = myData.getString("postalCode");

    }

    // Save this object asynchronously
    public void saveAsync(final AsyncTaskCallback callback) {
        this.callback = callback;
        try {
            JSONObject objJson = new JSONObject();
            // org.json drops a key whose value is put as null, so unset address lines are left out
            // of the body instead of being sent as null.
            objJson.put("addressLine1", this.AddressLine1);
            objJson.put("addressLine2", this.AddressLine2);
            objJson.put("addressLine3", this.AddressLine3);
            objJson.put("addressLine4", this.AddressLine4);
            objJson.put("city", this.City);
            objJson.put("state", this.State);
            objJson.put("postalCode", this.PostalCode);
            WebApiHelper myHelper = new WebApiHelper(new TaskCallBack() {
                @Override
                public void onSuccess(Object response) throws JSONException {
                    super.onSuccess(response);
                    // This parse sits outside the try, so a reply that is not a JSON object throws
                    // out of onSuccess instead of reaching callback.onError.
                    JSONObject apiResponse = new JSONObject(response.toString());
                    try {
                        AddressModel obj = new AddressModel(apiResponse);
                        callback.onSuccess(obj);
                    } catch (JSONException e) {
                        // A constructor failure here goes to onError.
                        callback.onError(e);
                    }
                }

                @Override
                public void onError(Object apiResponse) {
                    super.onError(apiResponse);
                    callback.onError(apiResponse);
                }
            });

            // A positive ID updates the stored address by PUT, with the id in both the query and
            // the body. An ID of 0 or less adds a new address by POST, and the reply is rebuilt
            // into the stored record.
            if (this.ID > 0) {
                objJson.put("id", this.ID);
                myHelper.execute(ConfigHelper.DataServiceUrl + "Addresses/Update?id=" + this.ID, "PUT", objJson);
            } else {
                myHelper.execute(ConfigHelper.DataServiceUrl + "Addresses/Add", "POST", objJson);
            }
        } catch (Exception e) {
            // Failures while building the request are only logged, so the callback is not called
            // for them, unlike in getByID.
            Log.d("VS", e.toString());
        }
    }

    // Get address details
    public void getByID(int id, final AsyncTaskCallback callback) {
        this.callback = callback;
        try {
            JSONObject objJson = new JSONObject();
            // The address is chosen by the id in the query string below; this body carries only a
            // fixed 0.
            objJson.put("id", 0);
            WebApiHelper myHelper = new WebApiHelper(new TaskCallBack() {
                @Override
                public void onSuccess(Object response) throws JSONException {
                    super.onSuccess(response);
                    // Parsed outside the try, as in saveAsync, so a non-object reply escapes
                    // onSuccess.
                    JSONObject apiResponse = new JSONObject(response.toString());
                    try {
                        AddressModel obj = new AddressModel(apiResponse);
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
            myHelper.execute(ConfigHelper.DataServiceUrl + "addresses/GetAddressByID?id=" + id, "GET", objJson);
        } catch (Exception e) {
            // Send callback to send feedback as failure
            callback.onError(0);
        }
    }
}
