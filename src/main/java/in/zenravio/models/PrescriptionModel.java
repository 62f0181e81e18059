/*
 * Holds a prescription with its patient, doctor and image list, and loads or saves it through the
 * data service. The JSON constructor maps a reply onto the fields, including nested patient and
 * doctor objects and an images array. The loading constructor and saveAsync send requests through
 * WebApiHelper and hand the caller a new model built by that constructor. Results arrive only
 * through the AsyncTaskCallback, and failures while a request is built are only logged.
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

public class PrescriptionModel {
    private AsyncTaskCallback callback; //async callback

    //properties
    public int ID, PatientID, DoctorID;
    public PatientModel Patient;
    public DoctorModel Doctor;
    public String enteredDate;
    public ArrayList<PrescriptionImageModel> Images;


    //default constructor
    public PrescriptionModel() {
    }

    public PrescriptionModel(JSONObject myData) throws JSONException {
        // Keys are optional; missing ones leave 0 for the ids and null for Patient, Doctor,
        // enteredDate and Images.
        if (myData.has("id"))
            ID = Integer.parseInt(myData.getString("id"));

        if (myData.has("patientID"))
            PatientID = Integer.parseInt(myData.getString("patientID"));

        if (myData.has("doctorID"))
            DoctorID = Integer.parseInt(myData.getString("doctorID"));

        // getString returns a nested object as JSON text, which is parsed again into a fresh
        // JSONObject for the nested model.
        if (myData.has("patient"))
            Patient = new PatientModel(new JSONObject(myData.getString("patient")));

        if (myData.has("doctor"))
            Doctor = new DoctorModel(new JSONObject(myData.getString("doctor")));

        if (myData.has("enteredDate"))
            enteredDate = myData.getString("enteredDate");

        // Images gets one PrescriptionImageModel per array element, so a [] array gives an empty
        // list, not null.
        if (myData.has("images")) {
            JSONArray imageurls = new JSONArray(myData.getString("images"));
            Images = new ArrayList<PrescriptionImageModel>();
            for (int i = 0; i < imageurls.length(); i++) {
                PrescriptionImageModel prespic = new PrescriptionImageModel();
                // getJSONObject throws JSONException for an element that is not an object, which
                // ends the whole constructor.
                JSONObject image = imageurls.getJSONObject(i);
                if (image.has("id")) prespic.ID = Integer.parseInt(image.getString("id"));
                // ID is read at the top, so each image gets the parent prescription's id; reading
                // images before ID would leave it 0.
                prespic.PrescriptionID = ID;
                if (image.has("imageUrl")) prespic.ImageUrl = image.getString("imageUrl");
                Images.add(prespic);
            }
        }
    }

    /**
     * Construction only starts the request: this instance stays empty and the caller receives a
     * separate model. With ID 42 it GETs prescriptions/getPrescriptionByID/42?detail=true.
     */
    public PrescriptionModel(int ID, final AsyncTaskCallback callback) {
        this.callback = callback;
        try {
            JSONObject objJson = new JSONObject();

            WebApiHelper myHelper = new WebApiHelper(new TaskCallBack() {
                @Override
                public void onSuccess(Object response) throws JSONException {
                    super.onSuccess(response);

                    try {
                        // This parse is inside the try, so a reply that is not a JSON object
                        // reaches onError.
                        JSONObject apiResponse = new JSONObject(response.toString());
                        // A parse failure goes to onError.
                        PrescriptionModel obj = new PrescriptionModel(apiResponse);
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
            myHelper.execute(ConfigHelper.DataServiceUrl + "prescriptions/getPrescriptionByID/" + Integer.toString(ID) + "?detail=true", "GET", objJson);
        } catch (Exception e) {
            Log.d("VS", e.toString());
        }
    }

    public void saveAsync(final AsyncTaskCallback callback) {
        this.callback = callback;
        try {
            JSONObject objJson = new JSONObject();
            objJson.put("DoctorID", DoctorID);
            objJson.put("PatientID", PatientID);
            // IsActive is always sent as true, on both add and update.
            objJson.put("IsActive", true);

            WebApiHelper myHelper = new WebApiHelper(new TaskCallBack() {
                @Override
                public void onSuccess(Object response) throws JSONException {
                    super.onSuccess(response);

                    try {
                        JSONObject apiResponse = new JSONObject(response.toString());
                        PrescriptionModel obj = new PrescriptionModel(apiResponse);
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
            // ID 8 sends a PUT to prescriptions/update/8 with "ID": 8 in the body, while ID 0
            // POSTs to prescriptions/add. The caller gets the server's reply as a new model, not
            // this object updated.
            if (ID > 0) {
                objJson.put("ID", ID); // include id for updates.
                myHelper.execute(ConfigHelper.DataServiceUrl + "prescriptions/update/" + Integer.toString(ID), "PUT", objJson);
            } else {
                myHelper.execute(ConfigHelper.DataServiceUrl + "prescriptions/add", "POST", objJson);
            }
        } catch (Exception e) {
            Log.d("VS", e.toString());
        }
    }
}
