/*
 * Holds a patient's profile and runs the phone-based verification, login and load calls against
 * the data service. A JSON constructor maps a reply onto the fields. sendVerificationCode sends
 * the phone number with the name, and verifyPhoneNumber sends it with Password. loginAsync stores
 * the returned access token in ConfigHelper, and loadAsync fetches one patient by id. Each method
 * builds a GET URL from fields that must be set before the call, passes it to WebApiHelper and
 * relays the reply to the caller's AsyncTaskCallback. Errors raised while a request is built reach
 * onError as the integer 0.
 */
package in.zenravio.models;


import in.zenravio.helpers.AsyncTaskCallback;
import in.zenravio.helpers.ConfigHelper;
import in.zenravio.helpers.TaskCallBack;
import in.zenravio.helpers.WebApiHelper;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class PatientModel {
    private AsyncTaskCallback callback; //async callback

    //properties
    public int ID;
    public String Prefix;
    public String FirstName;
    public String MiddleName;
    public String LastName;
    public String Suffix;
    public String EmailAddress;
    public String DateOfBirth;
    public int Age;
    public String Gender;
    public String PhotoUrl;
    public String FacebookID;
    public String GoogleID;
    public String Password;
    public String PhoneNumber;
    public String PromoCode;


    //default constructor
    public PatientModel() {
    }

    //saves json data to object properties
    public PatientModel(JSONObject myData) throws JSONException {
        // Each key is optional: a missing one leaves 0 for ID and Age and null for the strings.
        if (myData.has("id"))
            ID = Integer.parseInt(myData.getString("id"));
        if (myData.has("prefix"))
            Prefix = myData.getString("prefix");
        if (myData.has("firstName"))
            FirstName = myData.getString("firstName");
        if (myData.has("middleName"))
            MiddleName = myData.getString("middleName");
        if (myData.has("lastName"))
            LastName = myData.getString("lastName");
        if (myData.has("suffix"))
            Suffix = myData.getString("suffix");
        if (myData.has("emailAddress"))
            EmailAddress = myData.getString("emailAddress");
        if (myData.has("dateOfBirth"))
            DateOfBirth = myData.getString("dateOfBirth");
        // Age goes through getString and then parseInt, so 30 or "30" give 30, but "30.5" or ""
        // throw NumberFormatException, which is not a JSONException.
        if (myData.has("age"))
            Age = Integer.parseInt(myData.getString("age"));
        if (myData.has("gender"))
            Gender = myData.getString("gender");
        if (myData.has("photoUrl"))
            PhotoUrl = myData.getString("photoUrl");
        if (myData.has("facebookID"))
            FacebookID = myData.getString("facebookID");
        if (myData.has("googleID"))
            GoogleID = myData.getString("googleID");
        if (myData.has("password"))
            Password = myData.getString("password");
        if (myData.has("phoneNumber"))
            PhoneNumber = myData.getString("phoneNumber");
        if (myData.has("promoCode"))
            PromoCode = myData.getString("promoCode");
    }

    public PatientModel(int id) {
    }

    //send verification code to this phone number
    public void sendVerificationCode(final AsyncTaskCallback callback) {

        this.callback = callback;

        try {
            JSONObject objJson = new JSONObject();
            // The body carries only a zero id; the values travel in the query string.
            objJson.put("id", 0);

            WebApiHelper myHelper = new WebApiHelper(new TaskCallBack() {
                @Override
                public void onSuccess(Object response) throws JSONException {
                    super.onSuccess(response);

                    // The raw reply is passed on unparsed, so the caller decides how to read it.
                    callback.onSuccess(response);
                }

                @Override
                public void onError(Object apiResponse) {
                    super.onError(apiResponse);
                    callback.onError(apiResponse);
                }
            });

            // The fields are URL-encoded into the query and keep their own values. A null name or
            // phone throws NullPointerException, which ends in onError(0).
            String firstName = URLEncoder.encode(this.FirstName, "UTF-8");
            String lastName = URLEncoder.encode(this.LastName, "UTF-8");
            String phoneNumber = URLEncoder.encode(this.PhoneNumber, "UTF-8");

            myHelper.execute(ConfigHelper.DataServiceUrl + "patients/SendVerificationCode?phoneNumber=" + phoneNumber + "&firstName=" + firstName + "&lastName=" + lastName, "GET", objJson);

        } catch (Exception e) {
            // The caller gets the integer 0, not the exception, so the cause does not reach it.
            callback.onError(0);
        }
    }

    //verify code
    public void verifyPhoneNumber(final AsyncTaskCallback callback) {
        this.callback = callback;

        try {
            JSONObject objJson = new JSONObject();
            objJson.put("id", 0);

            WebApiHelper myHelper = new WebApiHelper(new TaskCallBack() {
                @Override
                public void onSuccess(Object response) throws JSONException {
                    super.onSuccess(response);

                    // As with sendVerificationCode, the reply is passed on exactly as received.
                    callback.onSuccess(response);
                }

                @Override
                public void onError(Object apiResponse) {
                    super.onError(apiResponse);
                    callback.onError(apiResponse);
                }
            });

            // PhoneNumber and Password are URL-encoded into the query.
            myHelper.execute(ConfigHelper.DataServiceUrl + "patients/verifyPhoneNumber?phoneNumber=" + URLEncoder.encode(this.PhoneNumber, "UTF-8") + "&password=" + URLEncoder.encode(this.Password, "UTF-8"), "GET", objJson);

        } catch (Exception e) {
            callback.onError(0);
        }
    }

    // Login Patient with Phone Number
    public void loginAsync(final AsyncTaskCallback callback) {
        this.callback = callback;

        try {
            JSONObject objJson = new JSONObject();
            // ID goes both in this body and in the query, so it must be set along with PhoneNumber
            // before the call.
            objJson.put("id", this.ID);

            WebApiHelper myHelper = new WebApiHelper(new TaskCallBack() {
                @Override
                public void onSuccess(Object response) throws JSONException {
                    super.onSuccess(response);
                    try {
                        JSONObject apiResponse = new JSONObject(response.toString());
                        // The token is kept in the static ConfigHelper.myAccessToken, shared
                        // across the app. A reply without accessToken leaves any earlier token in
                        // place and still reports true.
                        if (apiResponse.has("accessToken"))
                            ConfigHelper.myAccessToken = apiResponse.getString("accessToken");
                        // The caller only learns that the call succeeded; nothing else from the
                        // reply is passed on.
                        callback.onSuccess(true);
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

            // A null PhoneNumber throws here and ends in onError(0) before any request is sent.
            String phoneNumber = URLEncoder.encode(this.PhoneNumber, "UTF-8");

            // With ID 3 and phone "+1 555" the query is
            // loginWithPhoneNumber?id=3&phoneNumber=%2B1+555.
            myHelper.execute(ConfigHelper.DataServiceUrl + "patients/loginWithPhoneNumber?id=" + Integer.toString(this.ID) + "&phoneNumber=" + phoneNumber, "GET", objJson);

        } catch (Exception e) {
            callback.onError(0);
        }
    }

    //load patient from Api
    public void loadAsync(int id, final AsyncTaskCallback callback) {
        this.callback = callback;
        try {
            JSONObject objJson = new JSONObject();
            objJson.put("id", id);

            WebApiHelper myHelper = new WebApiHelper(new TaskCallBack() {
                @Override
                public void onSuccess(Object response) throws JSONException {
                    super.onSuccess(response);

                    // A NumberFormatException from the constructor is not a JSONException, so this
                    // catch does not take it.
                    try {
                        JSONObject apiResponse = new JSONObject(response.toString());
                        // The caller gets a new model; this object's fields are not changed. A
                        // reply that fails to map, such as a non-numeric age, goes to onError.
                        PatientModel obj = new PatientModel(apiResponse);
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

            // The id argument picks the patient, not this.ID; loadAsync(9, cb) requests
            // getPatientByID?id=9.
            myHelper.execute(ConfigHelper.DataServiceUrl + "patients/getPatientByID?id=" + Integer.toString(id), "GET", objJson);

        } catch (Exception e) {
            callback.onError(0);
        }
    }

}
