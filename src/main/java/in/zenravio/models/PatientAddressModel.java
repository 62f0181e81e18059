/*
 * Links a patient to an address and keeps that link in step with the data service over HTTP. A
 * JSON constructor maps a server reply onto the public fields. Two async methods each build a
 * request, hand it to WebApiHelper and turn the reply back into models through that constructor.
 * Callers set PatientID, AddressID and Name (and ID for an update) before saveAsync, or PatientID
 * before getListAsync, and get results or errors only through the AsyncTaskCallback they pass in.
 */
package in.zenravio.models;

import android.util.Log;

import in.zenravio.helpers.AsyncTaskCallback;
import in.zenravio.helpers.ConfigHelper;
import in.zenravio.helpers.TaskCallBack;
import in.zenravio.helpers.WebApiHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientAddressModel {
    private AsyncTaskCallback callback; //async callback

    //properties
    public int ID, PatientID, AddressID;
    public String Name;
    public PatientModel Patient;
    public AddressModel Address;


    //default constructor
    public PatientAddressModel() {
    }

    //saves json data to object properties
    public PatientAddressModel(JSONObject myData) throws JSONException {
        // Every key is optional: a missing one leaves 0 for the ids and null for Name. Values go
        // through getString and parseInt, so a numeric 5 or a string "5" both give 5, while "5.0"
        // throws NumberFormatException.
        if (myData.has("id"))
            ID = Integer.parseInt(myData.getString("id"));
        if (myData.has("name"))
            Name = myData.getString("name");
        if (myData.has("patientID"))
            PatientID = Integer.parseInt(myData.getString("patientID"));
        if (myData.has("addressID"))
            AddressID = Integer.parseInt(myData.getString("addressID"));
        // Patient is left as an empty model, and Address is built from this same JSON object, not
        // from a nested one.
        Patient = new PatientModel();
        Address = new AddressModel(myData);
    }

    //save to Api
    public void saveAsync(final AsyncTaskCallback callback) {
        this.callback = callback;
        try {
            JSONObject objJson = new JSONObject();
            objJson.put("Name", Name);
            objJson.put("patientID", PatientID);
            objJson.put("addressID", AddressID);

            WebApiHelper myHelper = new WebApiHelper(new TaskCallBack() {
                @Override
                public void onSuccess(Object response) throws JSONException {
                    super.onSuccess(response);
                    // This parse sits outside the try, so a reply that is not a JSON object throws
                    // out of onSuccess instead of reaching the caller's onError.
                    final JSONObject apiResponse = new JSONObject(response.toString());
                    try {
                        // The reply becomes a new model, which is what the caller receives. If
                        // parsing fails, onError gets the exception.
                        PatientAddressModel obj = new PatientAddressModel(apiResponse);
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
            // ID picks the call: with ID 12 the body gains "id": 12 and goes by PUT to
            // PatientAddresses/Update?id=12, while ID 0 sends a POST to PatientAddresses/Add.
            if (ID > 0) {
                objJson.put("id", ID); // include id for updates.
                myHelper.execute(ConfigHelper.DataServiceUrl + "PatientAddresses/Update?id=" + ID, "PUT", objJson);
            } else {
                myHelper.execute(ConfigHelper.DataServiceUrl + "PatientAddresses/Add", "POST", objJson);
            }
        } catch (Exception e) {
            // Errors raised while the request is being built are only logged, and the callback is
            // not called.
            Log.d("VS", e.toString());
        }
    }

    //get patient addresses from api
    public void getListAsync(final AsyncTaskCallback callback) {
        this.callback = callback;
        try {
            JSONObject objJson = new JSONObject();
            WebApiHelper myHelper = new WebApiHelper(new TaskCallBack() {
                @Override
                public void onSuccess(Object response) throws JSONException {
                    super.onSuccess(response);
                    // As in saveAsync, a reply that is not a JSON array throws here, outside the
                    // try.
                    final JSONArray apiResponse = new JSONArray(response.toString());

                    try {
                        ArrayList<PatientAddressModel> lst = new ArrayList<PatientAddressModel>();
                        for (int i = 0; i < apiResponse.length(); i++) {
                            // A non-object element throws ClassCastException, which is caught
                            // below. The partial list is dropped and onError gets the exception.
                            JSONObject obj = (JSONObject) apiResponse.get(i);
                            lst.add(new PatientAddressModel(obj));
                        }
                        // An empty array gives an empty list, not an error.
                        callback.onSuccess(lst);
                    } catch (Exception e) {
                        callback.onError(e);
                    }
                }

                @Override
                public void onError(Object apiResponse) {
                    super.onError(apiResponse);
                    callback.onError(apiResponse);
                }
            });

            // PatientID must be set first; with PatientID 7 the query ends in
            // getListByPatientID?PatientID=7, and the default 0 sends PatientID=0.
            myHelper.execute(ConfigHelper.DataServiceUrl + "PatientAddresses/getListByPatientID?PatientID=" + Integer.toString(PatientID), "GET", objJson);
        } catch (Exception e) {
            Log.d("VS", e.toString());
        }
    }
}
