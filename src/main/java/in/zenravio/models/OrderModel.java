/*
 * Represents a patient's order, with its ids, status and money totals, and makes the order calls
 * to the data service. Each async method builds a request for WebApiHelper with a TaskCallBack
 * that parses the reply and rebuilds one OrderModel, or a list of them, through the JSON
 * constructor, then passes the result to the caller's AsyncTaskCallback and forwards service
 * errors unchanged. addAsync and the two list methods depend on PatientID, and the discount,
 * status and address methods act on the order in ID, so these fields must be set first. No method
 * changes this instance; updated values arrive only in the object given to the callback.
 */
package in.zenravio.models;

import android.util.Log;

import in.zenravio.helpers.AsyncTaskCallback;
import in.zenravio.helpers.ConfigHelper;
import in.zenravio.helpers.TaskCallBack;
import in.zenravio.helpers.WebApiHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderModel {

    public int ID;
    /**
     * Stays null when the reply has no "orderDate"; ConfigHelper.stringToDate does the conversion.
     */
    public Date OrderDate;
    public String OrderNumber;
    public int PatientID;
    public int ShippingAddressID;
    /**
     * Set only when the reply carries "addressLine1", so it stays null for orders returned without
     * address fields.
     */
    public AddressModel ShippingAddressInfo;
    public int PharmacyID;
    public int PrescriptionID;
    public int DiscountID;
    public int StatusID;
    /**
     * Money totals; each stays 0 when its key is missing from the reply, and addAsync sends none
     * of them.
     */
    public float SubTotal;
    public float ShippingAmount;
    public float DiscountAmount;
    public float TotalAmount;
    public float TotalPaid;
    public float TotalDue;

    /**
     * Holds the callback from the latest async call on this order; each call overwrites it.
     */
    private AsyncTaskCallback callback;

    public OrderModel() {
    }

    public OrderModel(JSONObject myData) throws JSONException {
        if (myData.has("id")) this.ID = Integer.parseInt(myData.getString("id"));
        // Read after "id", so "orderID" wins when both are present. Numbers arrive as strings, and
        // a non-numeric one throws NumberFormatException rather than JSONException.
        if (myData.has("orderID")) this.ID = Integer.parseInt(myData.getString("orderID"));
        // The pattern expects milliseconds and the literal characters T and Z, as in ISO 8601 UTC
        // timestamps.
        if (myData.has("orderDate")) this.OrderDate = ConfigHelper.stringToDate(myData.getString("orderDate"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") ;
        if (myData.has("orderNumber")) this.OrderNumber = myData.getString("orderNumber");
        if (myData.has("patientID")) this.PatientID = Integer.parseInt(myData.getString("patientID"));
        if (myData.has("shippingAddressID")) this.ShippingAddressID = Integer.parseInt(myData.getString("shippingAddressID"));
        // The address is built from the same flat object, so its ID comes from "addressID" when
        // present and otherwise from the order's own "id". For example, id 5 with addressID 9
        // gives an address ID of 9, but without addressID it would be 5.
        if (myData.has("addressLine1")) this.ShippingAddressInfo = new AddressModel(myData);
        if (myData.has("pharmacyID")) this.PharmacyID = Integer.parseInt(myData.getString("pharmacyID"));
        if (myData.has("prescriptionID")) this.PrescriptionID = Integer.parseInt(myData.getString("prescriptionID"));
        if (myData.has("discountID")) this.DiscountID = Integer.parseInt(myData.getString("discountID"));
        if (myData.has("statusID")) this.StatusID = Integer.parseInt(myData.getString("statusID"));
        if (myData.has("subTotal")) this.SubTotal = Float.parseFloat(myData.getString("subTotal"));

        if (myData.has("shippingAmount")) this.ShippingAmount = Float.parseFloat(myData.getString("shippingAmount"));
        if (myData.has("discountAmount")) this.DiscountAmount = Float.parseFloat(myData.getString("discountAmount"));
        if (myData.has("totalAmount")) this.TotalAmount = Float.parseFloat(myData.getString("totalAmount"));
        if (myData.has("totalPaid")) this.TotalPaid = Float.parseFloat(myData.getString("totalPaid"));
        if (myData.has("totalDue")) this.TotalDue = Float.parseFloat(myData.getString("totalDue"));
    }

    // Save this object asynchronously
    public void addAsync(final AsyncTaskCallback callback) {
        this.callback = callback;
        try {
            JSONObject objJson = new JSONObject();
            // The body carries only ids and status, so OrderNumber, OrderDate and the totals on
            // the result come from the reply alone.
            objJson.put("patientID", this.PatientID);
            objJson.put("shippingAddressID", this.ShippingAddressID);
            objJson.put("pharmacyID", this.PharmacyID);
            objJson.put("prescriptionID", this.PrescriptionID);
            objJson.put("discountID", this.DiscountID);
            objJson.put("statusID", this.StatusID);

            WebApiHelper myHelper = new WebApiHelper(new TaskCallBack() {
                @Override
                public void onSuccess(Object response) throws JSONException {
                    super.onSuccess(response);
                    // Parsed outside the try, so a reply that is not a JSON object escapes
                    // onSuccess instead of reaching callback.onError.
                    JSONObject apiResponse = new JSONObject(response.toString());
                    try {
                        OrderModel obj = new OrderModel(apiResponse);
                        callback.onSuccess(obj);
                    } catch (JSONException e) {
                        // A response that fails to map is passed to onError.
                        callback.onError(e);
                    }
                }

                @Override
                public void onError(Object apiResponse) {
                    super.onError(apiResponse);
                    callback.onError(apiResponse);
                }
            });

            // The reply is rebuilt as a new order, so the caller gets the stored order with its
            // ID, and this instance keeps ID 0.
            myHelper.execute(ConfigHelper.DataServiceUrl + "Orders/Add", "POST", objJson);
        } catch (Exception e) {
            // Failures while building the request are only logged, here and in each method below,
            // so the callback is not called for them.
            Log.d("VS", e.toString());
        }
    }

    // Apply discount to this order asynchronously
    public void applyDiscountAsync(String discountCode, final AsyncTaskCallback callback) {
        this.callback = callback;
        try {
            JSONObject objJson = new JSONObject();
            WebApiHelper myHelper = new WebApiHelper(new TaskCallBack() {
                @Override
                public void onSuccess(Object response) throws JSONException {
                    super.onSuccess(response);
                    JSONObject apiResponse = new JSONObject(response.toString());
                    try {
                        OrderModel obj = new OrderModel(apiResponse);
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
            // UTF-8 encoding lets the code hold spaces or '&' without breaking the query. A null
            // code throws here and is only logged.
            String s = URLEncoder.encode(discountCode, "UTF-8");
            // POST with an empty body: the order ID and the code both travel in the query string,
            // and the caller gets the order as rebuilt from the reply.
            myHelper.execute(ConfigHelper.DataServiceUrl + "orders/applyDiscount?id=" + this.ID + "&discountCode=" + s, "POST", objJson);
        } catch (Exception e) {
            Log.d("VS", e.toString());
        }
    }

    // Remove discount from this order asynchronously
    public void removeDiscountAsync(final AsyncTaskCallback callback) {
        this.callback = callback;
        try {
            JSONObject objJson = new JSONObject();
            WebApiHelper myHelper = new WebApiHelper(new TaskCallBack() {
                @Override
                public void onSuccess(Object response) throws JSONException {
                    super.onSuccess(response);
                    JSONObject apiResponse = new JSONObject(response.toString());
                    try {
                        OrderModel obj = new OrderModel(apiResponse);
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
            // Works like applyDiscountAsync without a code. The order is picked only by ID, so an
            // ID of 0 still sends a request with id=0.
            myHelper.execute(ConfigHelper.DataServiceUrl + "orders/removeDiscount?id=" + this.ID, "POST", objJson);
        } catch (Exception e) {
            Log.d("VS", e.toString());
        }
    }

    // Update status for this asynchronously
    public void updateStatusAsync(int statusID, final AsyncTaskCallback callback) {
        this.callback = callback;
        try {
            JSONObject objJson = new JSONObject();
            WebApiHelper myHelper = new WebApiHelper(new TaskCallBack() {
                @Override
                public void onSuccess(Object response) throws JSONException {
                    super.onSuccess(response);
                    JSONObject apiResponse = new JSONObject(response.toString());
                    try {
                        OrderModel obj = new OrderModel(apiResponse);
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
            // statusID is sent as given, with no range check. StatusID on this object is left
            // unchanged, so callers read the new status from the returned order.
            myHelper.execute(ConfigHelper.DataServiceUrl + "orders/updateStatus?id=" + this.ID + "&statusID=" + statusID, "POST", objJson);
        } catch (Exception e) {
            Log.d("VS", e.toString());
        }
    }

    // Update address for this asynchronously
    public void updateAddressAsync(int addressID, final AsyncTaskCallback callback) {
        this.callback = callback;
        try {
            JSONObject objJson = new JSONObject();
            WebApiHelper myHelper = new WebApiHelper(new TaskCallBack() {
                @Override
                public void onSuccess(Object response) throws JSONException {
                    super.onSuccess(response);
                    JSONObject apiResponse = new JSONObject(response.toString());
                    try {
                        OrderModel obj = new OrderModel(apiResponse);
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
            // addressID goes only in the query, and ShippingAddressID on this object is not
            // updated; callers get any new value from the returned order.
            myHelper.execute(ConfigHelper.DataServiceUrl + "orders/updateAddress?id=" + this.ID + "&shippingAddressID=" + addressID, "POST", objJson);
        } catch (Exception e) {
            Log.d("VS", e.toString());
        }
    }

    // Get list of order asynchronously
    public void getListAsync(final AsyncTaskCallback callback) {
        this.callback = callback;

        try {
            JSONObject objJson = new JSONObject();

            WebApiHelper myHelper = new WebApiHelper(new TaskCallBack() {
                @Override
                public void onSuccess(Object response) throws JSONException {
                    super.onSuccess(response);
                    // Expects a JSON array, and an empty one gives an empty list. A non-object
                    // element throws ClassCastException, which is passed to onError.
                    JSONArray apiResponse = new JSONArray(response.toString());
                    try {
                        ArrayList<OrderModel> lst = new ArrayList<>();

                        for (int i = 0; i < apiResponse.length(); i++) {
                            JSONObject obj = (JSONObject) apiResponse.get(i);
                            lst.add(new OrderModel(obj));
                        }

                        callback.onSuccess(lst);
                    } catch (Exception ex) {
                        callback.onError(ex);
                    }
                }

                @Override
                public void onError(Object apiResponse) {
                    super.onError(apiResponse);
                    callback.onError(apiResponse);
                }
            });
            // Orders are selected by PatientID; left at 0, the query asks for PatientID=0.
            myHelper.execute(ConfigHelper.DataServiceUrl + "orders/getListByPatientID?PatientID=" + Integer.toString(this.PatientID), "GET", objJson);
        } catch (Exception e) {
            Log.d("VS", e.toString());
        }
    }

    // Get list of active orders
    public void getActiveListAsync(final AsyncTaskCallback callback) {
        this.callback = callback;

        try {
            JSONObject objJson = new JSONObject();

            WebApiHelper myHelper = new WebApiHelper(new TaskCallBack() {
                @Override
                public void onSuccess(Object response) throws JSONException {
                    super.onSuccess(response);
                    // The same array handling as getListAsync: a non-array reply throws here,
                    // before the try, so it does not reach callback.onError.
                    JSONArray apiResponse = new JSONArray(response.toString());
                    try {
                        ArrayList<OrderModel> lst = new ArrayList<>();

                        for (int i = 0; i < apiResponse.length(); i++) {
                            JSONObject obj = (JSONObject) apiResponse.get(i);
                            // Any exception while mapping an element, including
                            // NumberFormatException, is caught below and passed to onError.
                            lst.add(new OrderModel(obj));
                        }

                        callback.onSuccess(lst);
                    } catch (Exception ex) {
                        callback.onError(ex);
                    }
                }

                @Override
                public void onError(Object apiResponse) {
                    super.onError(apiResponse);
                    callback.onError(apiResponse);
                }
            });
            // Differs from getListAsync only in the endpoint; the service decides which orders are
            // returned.
            myHelper.execute(ConfigHelper.DataServiceUrl + "orders/getActiveOrders?PatientID=" + Integer.toString(this.PatientID), "GET", objJson);
        } catch (Exception e) {
            Log.d("VS", e.toString());
        }
    }
}
