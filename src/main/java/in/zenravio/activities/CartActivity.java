/*
 * Lists the products held in the shared order map ConfigHelper.myOrderDetailList and lets the user
 * change their quantities in place. Each plus or minus tap edits that map directly, rebuilds the
 * product list from it, attaches a fresh adapter and calls updateCart. updateCart recomputes the
 * item count, the rupee total, whether any product needs a prescription and whether the cart bar
 * is shown. nextStep then opens either the prescription upload screen or checkout, based on the
 * flag updateCart last computed.
 */
package in.zenravio.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import in.zenravio.R;
import in.zenravio.helpers.ConfigHelper;
import in.zenravio.models.OrderDetailModel;
import in.zenravio.models.ProductModel;

import java.util.ArrayList;
import java.util.Map;

public class CartActivity extends Activity {

    ListView myListView;
    MyArrayAdapter myAdapter;

    /**
     * Products backing the list, one per order line, in the map's iteration order; rebuilt from
     * the map after each change rather than edited in place.
     */
    ArrayList<ProductModel> myList = new ArrayList<ProductModel>();

    /**
     * Set only by updateCart and read by nextStep to pick the next screen.
     */
    boolean isPrescriptionRequired = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);

        // Builds the first rows from the shared map, so the screen shows whatever the cart held
        // when it opened.
        myList = new ArrayList<ProductModel>();
        for (Map.Entry<Integer, OrderDetailModel> pair : ConfigHelper.myOrderDetailList.entrySet()) {
            OrderDetailModel obj = ConfigHelper.myOrderDetailList.get(pair.getKey());
            myList.add(obj.product);
        }

        myAdapter = new MyArrayAdapter(getApplicationContext(), myList);
        myListView = (ListView) findViewById(R.id.myListView);
        myListView.setAdapter(myAdapter);

        // Fills in the totals, button label and cart bar, and sets the prescription flag, before
        // the user can tap nextStep.
        updateCart();
    }

    public void goBack(View v) {
        finish();
    }

    /**
     * Relies on updateCart having run since the last cart change; both tap handlers call it after
     * editing the map, so the flag matches the current lines.
     */
    public void nextStep(View v) {
        if (isPrescriptionRequired) {
            Intent i = new Intent(getApplicationContext(), UploadPrescriptionActivity.class);
            startActivity(i);
        } else {
            Intent i = new Intent(getApplicationContext(), ProcessCartActivity.class);
            startActivity(i);
        }
    }

    /**
     * Sums quantities and line totals over every order line, e.g. lines of 2 × ₹50 and 1 × ₹20
     * give a count of 3 and a total shown as ₹120.0, since Float.toString keeps one decimal place.
     */
    private void updateCart() {
        Integer quantity = 0;
        Float total = 0f;

        for (Map.Entry<Integer, OrderDetailModel> pair : ConfigHelper.myOrderDetailList.entrySet()) {
            OrderDetailModel obj = ConfigHelper.myOrderDetailList.get(pair.getKey());
            // The cast truncates any fraction for the count only; the total multiplies by the
            // uncast quantity.
            quantity += (int) obj.quantity;
            total += obj.price * obj.quantity;
        }

        TextView cartAmount = (TextView) findViewById(R.id.cartAmount);
        cartAmount.setText("₹" + Float.toString(total));

        TextView cartCount = (TextView) findViewById(R.id.cartCount);
        cartCount.setText(Integer.toString(quantity));

        // The flag is worked out afresh from the cart's lines on every update.
        isPrescriptionRequired = false;
        for (OrderDetailModel line : ConfigHelper.myOrderDetailList.values()) {
            ProductModel myProduct = line.product;
            if (myProduct.isPrescriptionRequired) {
                isPrescriptionRequired = true;
            }
        }

        TextView nextStep = (TextView) findViewById(R.id.nextStep);
        if (isPrescriptionRequired) {
            nextStep.setText("Upload Prescription");
        } else {
            nextStep.setText("Checkout");
        }

        // Hides the whole cart bar when the map is empty, e.g. after the last item is removed.
        RelativeLayout cartView = (RelativeLayout) findViewById(R.id.cartView);
        if (ConfigHelper.myOrderDetailList.size() > 0) {
            cartView.setVisibility(View.VISIBLE);
        } else {
            cartView.setVisibility(View.GONE);
        }

    }

    /**
     * Adapter over a product list; quantities are not kept here but read from the shared map on
     * every bind.
     */
    public class MyArrayAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<ProductModel> myList;

        public MyArrayAdapter(Context c, ArrayList<ProductModel> lst) {
            mContext = c;
            myList = lst;
        }

        @Override
        public int getCount() {
            return myList.size();
        }

        @Override
        public Object getItem(int position) {
            return myList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The product's id serves as the row id, the same value used as the order map's key.
            return myList.get(position).id;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View myView;
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (convertView == null) {
                // A new row is inflated, with no parent, only when no recycled view is offered.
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
            // A product with no order line shows 0; here every row comes from the map, so that
            // only happens if the map changed after the list was built.
            if (ConfigHelper.myOrderDetailList.containsKey(myProduct.id)) {
                productQuantity.setText(Integer.toString((int) ConfigHelper.myOrderDetailList.get(myProduct.id).quantity));
            } else {
                productQuantity.setText("0");
            }

            TextView addProduct = (TextView) myView.findViewById(R.id.addProduct);
            addProduct.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OrderDetailModel myOrderDetail;

                    // Inside these listeners myList is this adapter's field, read at tap time,
                    // while position is the one captured when the row was bound.
                    Integer productID = myList.get(position).id;
                    if (ConfigHelper.myOrderDetailList.containsKey(productID)) {
                        myOrderDetail = ConfigHelper.myOrderDetailList.get(productID);
                    } else {
                        // The first tap on a product with no order line creates one, copying the
                        // product's current price into the line.
                        myOrderDetail = new OrderDetailModel();
                        myOrderDetail.productID = productID;
                        myOrderDetail.product = myList.get(position);
                        myOrderDetail.price = myList.get(position).price;
                    }

                    // put is needed for a new line; for an existing line it stores the same object
                    // again.
                    myOrderDetail.quantity += 1;
                    ConfigHelper.myOrderDetailList.put(productID, myOrderDetail);

                    // Rebuilds the list from the map and sets a new adapter on the list view, so
                    // the rows follow the map after the change.
                    myList = new ArrayList<ProductModel>();
                    for (Map.Entry<Integer, OrderDetailModel> pair : ConfigHelper.myOrderDetailList.entrySet()) {
                        OrderDetailModel obj = ConfigHelper.myOrderDetailList.get(pair.getKey());
                        myList.add(obj.product);
                    }

                    myAdapter = new MyArrayAdapter(getApplicationContext(), myList);
                    myListView.setAdapter(myAdapter);

                    updateCart();
                }
            });

            TextView removeProduct = (TextView) myView.findViewById(R.id.removeProduct);
            removeProduct.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OrderDetailModel myOrderDetail;

                    Integer productID = myList.get(position).id;
                    // A product with no order line has nothing to remove, so the tap is ignored.
                    if (ConfigHelper.myOrderDetailList.containsKey(productID)) {
                        myOrderDetail = ConfigHelper.myOrderDetailList.get(productID);
                    } else {
                        return;
                    }

                    myOrderDetail.quantity -= 1;
                    // At zero or below the line is dropped from the map and its row disappears
                    // after the rebuild, e.g. a quantity of 1 becomes 0 and the product leaves the
                    // cart.
                    if (myOrderDetail.quantity <= 0) {
                        ConfigHelper.myOrderDetailList.remove(productID);
                    } else {
                        ConfigHelper.myOrderDetailList.put(productID, myOrderDetail);
                    }

                    // Same rebuild as the add path, so both keep the rows and totals in step with
                    // the map.
                    myList = new ArrayList<ProductModel>();
                    for (Map.Entry<Integer, OrderDetailModel> pair : ConfigHelper.myOrderDetailList.entrySet()) {
                        OrderDetailModel obj = ConfigHelper.myOrderDetailList.get(pair.getKey());
                        myList.add(obj.product);
                    }

                    myAdapter = new MyArrayAdapter(getApplicationContext(), myList);
                    myListView.setAdapter(myAdapter);

                    updateCart();
                }
            });


            return myView;
        }
    }

}
