/*
 * Represents one line of an order, a product with price, quantity and discount, mapped to and from
 * the data service's JSON. addAsync posts a new line and getListAsync fetches the lines of the
 * order in orderID. Both give a WebApiHelper a TaskCallBack that rebuilds OrderDetailModel objects
 * through the JSON constructor and passes them to the caller's AsyncTaskCallback. Each rebuilt
 * line carries a ProductModel made from the same JSON object.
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

public class OrderDetailModel {

    public int id;
    public int orderID;
    public int productID;

    public float price;
    /**
     * A float, so fractional quantities such as 1.5 can be carried.
     */
    public float quantity;

    public int discountID;
    public float discount;

    /**
     * addAsync sends neither this nor id, so both hold values only on lines rebuilt from a reply.
     */
    public float lineTotal;

    public ProductModel product;

    /**
     * Holds the callback from the latest addAsync or getListAsync call; each call overwrites it.
     */
    private AsyncTaskCallback callback;

    public OrderDetailModel() {
    }

    public OrderDetailModel(JSONObject myData) throws JSONException {
        // Numbers arrive as strings and are parsed, so a non-numeric one throws
        // NumberFormatException. addAsync's callback catches only JSONException around this
        // constructor, while getListAsync's catches any Exception.
        if (myData.has("id")) this.id = Integer.parseInt(myData.getString("id"));
        if (myData.has("orderID")) this.orderID = Integer.parseInt(myData.getString("orderID"));
        if (myData.has("productID")) this.productID = Integer.parseInt(myData.getString("productID"));
        if (myData.has("price")) this.price = Float.parseFloat(myData.getString("price"));
        if (myData.has("quantity")) this.quantity = Float.parseFloat(myData.getString("quantity"));
        if (myData.has("discountID")) this.discountID = Integer.parseInt(myData.getString("discountID"));
        if (myData.has("discount")) this.discount = Float.parseFloat(myData.getString("discount"));
        if (myData.has("lineTotal")) this.lineTotal = Float.parseFloat(myData.getString("lineTotal"));

        // Built on every line made from JSON, even one with no product keys, so product is
        // non-null on those lines.
        this.product = new ProductModel(myData);
    }

    // Save this object asynchronously
    public void addAsync(final AsyncTaskCallback callback) {
        this.callback = callback;

        try {
            JSONObject objJson = new JSONObject();
            // The body holds the order and product ids plus price, quantity, discount id and
            // discount.
            objJson.put("orderID", this.orderID);
            objJson.put("productID", this.productID);
            objJson.put("price", this.price);
            objJson.put("quantity", this.quantity);
            objJson.put("discountID", this.discountID);
            objJson.put("discount", this.discount);

            WebApiHelper myHelper = new WebApiHelper(new TaskCallBack() {
                @Override
                public void onSuccess(Object response) throws JSONException {
                    super.onSuccess(response);
                    // Parsed outside the try, so a reply that is not a JSON object escapes
                    // onSuccess instead of reaching callback.onError.
                    JSONObject apiResponse = new JSONObject(response.toString());
                    try {
                        OrderDetailModel obj = new OrderDetailModel(apiResponse);
                        callback.onSuccess(obj);
                    } catch (JSONException e) {
                        // A response that fails to map is passed to onError.
                        callback.onError(apiResponse);
                    }
                }

                @Override
                public void onError(Object apiResponse) {
                    super.onError(apiResponse);
                    callback.onError(apiResponse);
                }
            });

            myHelper.execute(ConfigHelper.DataServiceUrl + "orderDetails/Add", "POST", objJson);

        } catch (Exception e) {
            // Failures while building the request are only logged, so the callback is not called
            // for them.
            Log.d("VS", e.toString());
        }
    }

    // Get list of order details for current order
    public void getListAsync(final AsyncTaskCallback callback) {
        this.callback = callback;

        try {
            JSONObject objJson = new JSONObject();

            WebApiHelper myHelper = new WebApiHelper(new TaskCallBack() {
                @Override
                public void onSuccess(Object response) throws JSONException {
                    super.onSuccess(response);
                    // Expects a JSON array; an empty one gives an empty list to onSuccess. A
                    // non-array reply throws here, before the try.
                    JSONArray apiResponse = new JSONArray(response.toString());
                    try {
                        ArrayList<OrderDetailModel> lst = new ArrayList<>();

                        for (int i = 0; i < apiResponse.length(); i++) {
                            // A non-object element throws ClassCastException, which is caught
                            // below and passed to onError.
                            JSONObject obj = (JSONObject) apiResponse.get(i);

                            lst.add(new OrderDetailModel(obj));
                        }

                        // The list keeps the order of the array.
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
            // orderID must be set before the call; left at 0, the query asks for OrderID=0.
            myHelper.execute(ConfigHelper.DataServiceUrl + "orderDetails/getListByOrderID?OrderID=" + Integer.toString(this.orderID), "GET", objJson);
        } catch (Exception e) {
            Log.d("VS", e.toString());
        }
    }
}
