/*
 * Builds a doctor record from a JSON object, copying each known key into its matching public
 * field. A key missing from the object leaves its field at the default: null for the strings and
 * IsActive, and 0 for Age.
 */
package in.zenravio.models;

import org.json.JSONException;
import org.json.JSONObject;

public class DoctorModel {

    public String Prefix;
    public String FirstName;
    public String LastName;
    public String Suffix;
    public String EmailAddress;
    public String DateOfBirth;
    public int Age;
    public String Gender;
    public String PhotoUrl;
    public String Qualification;
    public String Password;
    public String PhoneNumber;
    public Boolean IsActive;
    public String EnteredDate;

    public DoctorModel(JSONObject myData) throws JSONException {
        if (myData.has("prefix")) this.Prefix = myData.getString("prefix");
        if (myData.has("firstName")) this.FirstName = myData.getString("firstName");
        if (myData.has("lastName")) this.LastName = myData.getString("lastName");
        if (myData.has("suffix")) this.Suffix = myData.getString("suffix");
        if (myData.has("emailAddress")) this.EmailAddress = myData.getString("emailAddress");
        if (myData.has("dateOfBirth")) this.DateOfBirth = myData.getString("dateOfBirth");
        // Age arrives as a string and is parsed; a non-numeric value throws NumberFormatException,
        // which is not a JSONException.
        if (myData.has("age")) this.Age = Integer.parseInt(myData.getString("age"));
        if (myData.has("gender")) this.Gender = myData.getString("gender");
        if (myData.has("photoUrl")) this.PhotoUrl = myData.getString("photoUrl");
        if (myData.has("qualification")) this.Qualification = myData.getString("qualification");
        if (myData.has("password")) this.Password = myData.getString("password");
        if (myData.has("phoneNumber")) this.PhoneNumber = myData.getString("phoneNumber");
        // getBoolean accepts true or false, or the strings "true" and "false" in any case, and
        // throws JSONException for any other value.
        if (myData.has("isActive")) this.IsActive = myData.getBoolean("isActive");
        if (myData.has("enteredDate")) this.EnteredDate = myData.getString("enteredDate");
    }
}
