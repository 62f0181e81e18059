/*
 * Searches products as the user types and lets them change cart quantities from the result rows.
 * Each edit of the keyword field starts an asynchronous search, and only the reply that brings the
 * pending count back to zero replaces the list, so earlier answers are dropped. The rows read and
 * write the shared order detail map in ConfigHelper, keyed by product id. Each change rebuilds the
 * adapter so quantities redraw, then recomputes the cart bar.
 */
package in.zenravio.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import in.zenravio.R;
import in.zenravio.helpers.BaseActivity;
import in.zenravio.helpers.ConfigHelper;
import in.zenravio.helpers.TaskCallBack;
import in.zenravio.models.OrderDetailModel;
import in.zenravio.models.ProductModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;

public class SearchProductActivity extends BaseActivity {
    /**
     * Current search results; starts empty, so the list shows nothing until the first accepted
     * reply replaces this reference.
     */
    ArrayList<ProductModel> myList = new ArrayList<ProductModel>();
    ListView myListView;
    MyArrayAdapter myAdapter;
    EditText keywordText;
    /**
     * Searches sent but not yet answered by success or error; each edit adds one and each reply
     * removes one.
     */
    int requestCount = 0;
    InputMethodManager myInputManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_product);
        myInputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        myAdapter = new MyArrayAdapter(getApplicationContext(), myList);
        myListView = (ListView) findViewById(R.id.myListView);
        myListView.setAdapter(myAdapter);
        // Shows the cart bar for items chosen before this screen opened, or hides it when the map
        // is empty.
        updateCart();

        keywordText = (EditText) findViewById(R.id.keywordText);
        keywordText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change to the text, including deleting it all, sends a new search with the
                // whole current text.
                ShowProgressBar();
                requestCount++;

                ProductModel obj = new ProductModel();
                obj.getListByKeywordAsync(keywordText.getText().toString(), new TaskCallBack() {
                    @Override
                    public void onSuccess(Object response) throws JSONException {
                        super.onSuccess(response);
                        requestCount--;
                        // Only the latest pending search updates the list
                        if (requestCount == 0) {
                            HideProgressBar();
                            // Example: typing two letters sends two searches and raises the count
                            // to 2; whichever reply comes first brings it to 1 and is ignored, and
                            // the second brings it to 0 and is shown.
                            myList = (ArrayList<ProductModel>) response;
                            // Rebinding is posted to the UI thread because the list view may only
                            // be changed there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    myAdapter = new MyArrayAdapter(getApplicationContext(), myList);
                                    myListView.setAdapter(myAdapter);
                                }
                            });
                        }

                    }
                    @Override
                    public void onError(Object apiResponse) {
                        super.onError(apiResponse);
                        // A failed search is answered too, so it lowers the count.
                        requestCount--;
                        if (requestCount == 0) HideProgressBar();
                        // Each failed search opens the error screen with the reply's text as
                        // ErrorCode, even while later searches are still pending.
                        Intent i = new Intent(getApplicationContext(), ErrorActivity.class);
                        i.putExtra("ErrorCode", apiResponse.toString());
                        startActivity(i);
                    }
                });
            }
        });
    }

    protected void onResume() {
        super.onResume();
        // A fresh adapter makes every row rebind, so quantities changed in the shared map while
        // this screen was hidden show again.
        myAdapter = new MyArrayAdapter(getApplicationContext(), myList);
        myListView.setAdapter(myAdapter);
    }

    /**
     * Public with a View parameter so a layout can bind it as a click handler; opens the cart
     * screen.
     */
    public void nextStep(View v) { startActivity(new Intent(getApplicationContext(), CartActivity.class)); }

    /**
     * Adapter over the list passed in, held by reference, so new search results need a new adapter
     * rather than an update to this one.
     */
    public class MyArrayAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<ProductModel> myList;

        public MyArrayAdapter(Context c, ArrayList<ProductModel> lst) {
            mContext = c;
            myList = lst;
        }

        public int getCount() {
            return myList.size();
        }

        public Object getItem(int position) {
            return myList.get(position);
        }

        public long getItemId(int position) {
            // Row ids are product ids, not positions.
            return myList.get(position).id;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            final View myView;
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates a row only when the list has no recycled view to reuse.
            if (convertView == null) {
                myView = inflater.inflate(R.layout.item_product, null);
            } else {
                myView = convertView;
            }

            // Bind every time so recycled rows show the current product
            ProductModel myProduct = myList.get(position);

            ImageView view = (ImageView) myView.findViewById(R.id.productIcon);

            TextView productName = (TextView) myView.findViewById(R.id.productName);
            productName.setText(myProduct.name);

            TextView productSize = (TextView) myView.findViewById(R.id.productSize);
            productSize.setText(myProduct.size);

            TextView productPrice = (TextView) myView.findViewById(R.id.productPrice);
            productPrice.setText(myProduct.price.toString());

            TextView productQuantity = (TextView) myView.findViewById(R.id.productQuantity);

            // Quantity comes from the shared cart map; products not in it show 0.
            if(ConfigHelper.myOrderDetailList.containsKey(myProduct.id)) {
                productQuantity.setText(Integer.toString((int) ConfigHelper.myOrderDetailList.get(myProduct.id).quantity));
            } else {
                productQuantity.setText("0");
            }

            TextView addProduct = (TextView) myView.findViewById(R.id.addProduct);
            addProduct.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is captured when the row is bound, and rows are rebound after each
                    // click, so it still points at this row's product.
                    Integer productID = myList.get(position).id;
                    OrderDetailModel myOrderDetail;
                    if(ConfigHelper.myOrderDetailList.containsKey(productID)) {
                        myOrderDetail = ConfigHelper.myOrderDetailList.get(productID);
                    } else {
                        myOrderDetail = new OrderDetailModel();
                        myOrderDetail.productID = productID;
                        myOrderDetail.product = myList.get(position);
                        myOrderDetail.price = myList.get(position).price;
                    }

                    myOrderDetail.quantity += 1;
                    ConfigHelper.myOrderDetailList.put(productID, myOrderDetail);
                    // Closes the keyboard, then rebuilds the adapter so every visible row redraws
                    // its quantity, and refreshes the cart bar.
                    myInputManager.hideSoftInputFromWindow(keywordText.getWindowToken(), 0);
                    myAdapter = new MyArrayAdapter(getApplicationContext(), myList);
                    myListView.setAdapter(myAdapter);
                    updateCart();
                }
            });

            TextView removeProduct = (TextView) myView.findViewById(R.id.removeProduct);
            removeProduct.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer productID = myList.get(position).id;
                    // Tapping remove on a product not in the cart does nothing.
                    if(ConfigHelper.myOrderDetailList.containsKey(productID)) {
                        OrderDetailModel myOrderDetail = ConfigHelper.myOrderDetailList.get(productID);
                        myOrderDetail.quantity -= 1;
                        // At zero the entry is dropped, so the row shows 0 again and an empty map
                        // hides the cart bar.
                        if(myOrderDetail.quantity <= 0) {
                            ConfigHelper.myOrderDetailList.remove(productID);
                        } else {
                            ConfigHelper.myOrderDetailList.put(productID, myOrderDetail);
                        }
                        myInputManager.hideSoftInputFromWindow(keywordText.getWindowToken(), 0);
                        myAdapter = new MyArrayAdapter(getApplicationContext(), myList);
                        myListView.setAdapter(myAdapter);
                        updateCart();
                    }
                }
            });
            return myView;
        }
    }

    /**
     * Recomputes the cart bar from the shared map: the item count is the sum of quantities and the
     * amount is the sum of price times quantity.
     */
    private void updateCart() {
        Integer quantity = 0; Float total = 0f;
        Iterator<Map.Entry<Integer, OrderDetailModel>> it = ConfigHelper.myOrderDetailList.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, OrderDetailModel> pair = it.next();
            OrderDetailModel obj = ConfigHelper.myOrderDetailList.get(pair.getKey());
            // Example: price 50 with quantity 2 and price 20 with quantity 1 give a count of 3 and
            // an amount of 120.0, shown after the rupee sign.
            quantity = quantity + (int)obj.quantity;
            total = total + obj.price * obj.quantity;
        }

        TextView cartAmount = (TextView) findViewById(R.id.cartAmount);
        cartAmount.setText("\u20B9" + Float.toString(total));

        TextView cartCount = (TextView) findViewById(R.id.cartCount);
        cartCount.setText(Integer.toString(quantity));

        RelativeLayout cartView = (RelativeLayout)findViewById(R.id.cartView);
        // The bar shows only while at least one product is in the map.
        if(ConfigHelper.myOrderDetailList.size() > 0) {
            cartView.setVisibility(View.VISIBLE);
        } else {
            cartView.setVisibility(View.GONE);
        }
    }
}
