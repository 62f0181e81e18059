/*
 * Maps product records from the data service and searches them by keyword. The JSON constructor
 * accepts either of two key names for the id and for the name. getListByKeywordAsync sends the
 * encoded keyword through WebApiHelper and returns a list of models built by that constructor.
 * Results arrive only through the AsyncTaskCallback, and failures while the request is built are
 * only logged.
 */
package in.zenravio.models;

import android.util.Log;

import in.zenravio.helpers.AsyncTaskCallback;
import in.zenravio.helpers.ConfigHelper;
import in.zenravio.helpers.TaskCallBack;
import in.zenravio.helpers.WebApiHelper;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductModel {
    private AsyncTaskCallback callback; //async callback

    //properties
    public int id, typeID, manufacturerID;
    public String code, name, description, size;
    public Float price;
    public boolean isPrescriptionRequired;



    //default constructor

    public ProductModel(){}
    //saves json data to object properties
    public ProductModel(JSONObject myData) throws JSONException {
        if (myData.has("id"))
            id = Integer.parseInt(myData.getString("id"));
        // productID is read after id, so when a record has both, productID wins; productName
        // overrides name the same way below.
        if (myData.has("productID"))
            id = Integer.parseInt(myData.getString("productID"));
        if (myData.has("typeID"))
            typeID = Integer.parseInt(myData.getString("typeID"));
        if (myData.has("code"))
            code = myData.getString("code");
        if (myData.has("name"))
            name = myData.getString("name");
        if (myData.has("productName"))
            name = myData.getString("productName");
        if (myData.has("description"))
            description = myData.getString("description");
        if (myData.has("size"))
            size = myData.getString("size");
        // price stays null when absent; a value such as 12.5 or "12.5" parses to 12.5f.
        if (myData.has("price"))
            price = Float.parseFloat(myData.getString("price"));
        if (myData.has("manufacturerID"))
            manufacturerID = Integer.parseInt(myData.getString("manufacturerID"));
        // Boolean.parseBoolean gives true only for "true" in any letter case; any other text,
        // including "1", gives false.
        if (myData.has("isPrescriptionRequired"))
            isPrescriptionRequired = Boolean.parseBoolean(myData.getString("isPrescriptionRequired"));
    }

    public void getListByKeywordAsync(String keyword, final AsyncTaskCallback callback) {
        this.callback = callback;
        try {
            JSONObject objJson = new JSONObject();
            WebApiHelper myHelper = new WebApiHelper(new TaskCallBack() {
                @Override
                public void onSuccess(Object response) throws JSONException {
                    super.onSuccess(response);
                    // This parse is outside the try, so a reply that is not a JSON array throws
                    // out of onSuccess rather than reaching onError.
                    final JSONArray apiResponse = new JSONArray(response.toString());

                    try {
                        ArrayList<ProductModel> lst = new ArrayList<ProductModel>();
                        for (int i = 0; i < apiResponse.length(); i++) {
                            // A non-object element throws ClassCastException, which is passed to
                            // onError. The whole list is then dropped.
                            JSONObject obj = (JSONObject) apiResponse.get(i);
                            lst.add(new ProductModel(obj));
                        }
                        // An empty array gives an empty list through onSuccess.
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

            // Encoding keeps spaces, & and = in a keyword from breaking the query string. An empty
            // keyword still sends the request.
            String s = URLEncoder.encode(keyword, "UTF-8");
            // A null keyword makes the encoding throw before this call, and the failure is only
            // logged; for "cold & flu" the query ends in Keyword=cold+%26+flu.
            myHelper.execute(ConfigHelper.DataServiceUrl + "products/getListByKeyword?Keyword=" + s, "GET", objJson);
        } catch (Exception e) {
            Log.d("VS", e.toString());
        }
    }
}
