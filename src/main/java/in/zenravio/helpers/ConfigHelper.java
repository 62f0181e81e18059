/*
 * Holds app-wide state in static fields that last only as long as the process: the access token,
 * current patient, prescription and its images, order, cart details keyed by product id, shipping
 * address and service settings. Only the patient id and phone survive restarts, in the private
 * UserPref shared preferences. Static helpers also check connectivity, convert dates and build the
 * share message.
 */
package in.zenravio.helpers;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import in.zenravio.models.AddressModel;
import in.zenravio.models.OrderDetailModel;
import in.zenravio.models.OrderModel;
import in.zenravio.models.PatientModel;
import in.zenravio.models.PrescriptionImageModel;
import in.zenravio.models.PrescriptionModel;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ConfigHelper extends Application {
    /**
     * An empty token makes BitmapApiHelper omit its access_token header.
     */
    public static String myAccessToken = "";
    public static PatientModel myPatient = new PatientModel();
    public static PrescriptionModel myPrescription = new PrescriptionModel();
    public static ArrayList<PrescriptionImageModel> myPrescriptionImageList = new ArrayList<PrescriptionImageModel>();
    public static OrderModel myOrder = new OrderModel();
    /**
     * Cart contents: product id to its order detail; SearchProductActivity removes an entry when
     * its quantity reaches zero.
     */
    public static Map<Integer, OrderDetailModel> myOrderDetailList = new HashMap<Integer, OrderDetailModel>();
    public static AddressModel myShippingAddress = new AddressModel();

    /**
     * Sender id passed to the push registration in BaseActivity.
     */
    public static String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static String DataServiceUrl = "https://data-service.example/";
    public static String NotificationHubName = "mf-pns";
    public static String NotificationHubConnectionString = "Endpoint=sb://notification-hub.example/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=YOUR_SHARED_ACCESS_KEY";

    private static String SharedPrefName = "UserPref";

    public static int getPatientID(Context myContext) {
        // Returns 0 when no patient id has been stored.
        SharedPreferences prefs = myContext.getSharedPreferences(SharedPrefName, Context.MODE_PRIVATE);
        return prefs.getInt("PatientID", 0);
    }

    public static void setPatientID(int myPatientID, Context myContext) {
        SharedPreferences mySharedPref = myContext.getSharedPreferences(SharedPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor myEditor = mySharedPref.edit();
        myEditor.putInt("PatientID", myPatientID);
        // commit writes synchronously, and its success flag is ignored.
        myEditor.commit();
    }

    public static String getPatientPhone(Context myContext) {
        SharedPreferences prefs = myContext.getSharedPreferences(SharedPrefName, Context.MODE_PRIVATE);
        // Returns an empty string when nothing is stored.
        return prefs.getString("PatientPhone", "");
    }

    public static void setPatientPhone(String patientPhone, Context myContext) {
        SharedPreferences mySharedPref = myContext.getSharedPreferences(SharedPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor myEditor = mySharedPref.edit();
        myEditor.putString("PatientPhone", patientPhone);
        myEditor.commit();
    }

    public static int internetAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns 1 when an active network is connected and 0 otherwise, including when there is
        // no active network.
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected()) ? 1 : 0;
    }

    public static Date stringToDate(String aDate, String aFormat) {
        if (aDate == null) return null;
        ParsePosition pos = new ParsePosition(0);
        SimpleDateFormat simpledateformat = new SimpleDateFormat(aFormat);
        // This ParsePosition form returns null instead of throwing when the text does not start
        // with a date in the pattern, and ignores any text after the parsed date.
        return simpledateformat.parse(aDate, pos);
    }

    public static String dateToString(Date aDate) {
        // Formats as abbreviated month, two-digit day and four-digit year, using the default
        // locale.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
        return sdf.format(aDate);
    }

    public static String getShareString() {
        // The promo code is read from the current patient on each call.
        return "Hey! I am ordering my medicines from MediShop App! Get 20% discount on your first order, code " + myPatient.PromoCode + ". https://share-link.example/dl";
    }
}
