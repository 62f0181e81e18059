/*
 * Shows the current patient's orders as a list, and opens an order's detail screen when its row is
 * tapped. onCreate binds an adapter over an empty list. Each onResume, when
 * ConfigHelper.internetAvailable returns 1, fetches the orders for ConfigHelper.myPatient.ID and
 * swaps in a new adapter over the result on the UI thread. A failed fetch opens ErrorActivity
 * instead. Each row shows the order number, date, a colored status label and the amount. A tap
 * stores that order in ConfigHelper.myOrder before MyOrderDetailActivity starts.
 */
package in.zenravio.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import in.zenravio.R;
import in.zenravio.helpers.BaseActivity;
import in.zenravio.helpers.ConfigHelper;
import in.zenravio.helpers.TaskCallBack;
import in.zenravio.models.OrderModel;

import java.util.ArrayList;

import org.json.JSONException;

public class MyOrderListActivity extends BaseActivity {

    ListView myListView;
    MyArrayAdapter myAdapter;
    /**
     * Starts empty, so the list shows no rows until the first fetch in onResume succeeds.
     */
    ArrayList<OrderModel> myList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_order_list);

        myAdapter = new MyArrayAdapter(getApplicationContext(), myList);
        myListView = findViewById(R.id.myListView);
        myListView.setAdapter(myAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With any result other than 1, no request is made and the list keeps whatever it showed
        // before.
        if (ConfigHelper.internetAvailable(this) == 1) {
            ShowProgressBar();
            OrderModel obj = new OrderModel();
            // PatientID is the only field set on the query object passed to getListAsync.
            obj.PatientID = ConfigHelper.myPatient.ID;
            obj.getListAsync(new TaskCallBack() {
                @Override
                public void onSuccess(Object apiResponse) throws JSONException {
                    super.onSuccess(apiResponse);
                    HideProgressBar();
                    // Reassigning the field does not change the list the existing adapter holds,
                    // so a new adapter is built below rather than calling notifyDataSetChanged.
                    myList = (ArrayList<OrderModel>) apiResponse;

                    // runOnUiThread makes sure the ListView is touched on the UI thread, whichever
                    // thread delivers the callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            myAdapter = new MyArrayAdapter(getApplicationContext(), myList);
                            myListView.setAdapter(myAdapter);
                        }
                    });
                }

                @Override
                public void onError(Object apiResponse) {
                    super.onError(apiResponse);
                    HideProgressBar();
                    // The current rows stay as they were; ErrorActivity is started without an
                    // ErrorCode extra.
                    Intent i = new Intent(getApplicationContext(), ErrorActivity.class);
                    startActivity(i);
                }
            });
        }
    }

    /**
     * Non-static inner class, so getView can call the activity's getResources and startActivity
     * directly.
     */
    public class MyArrayAdapter extends BaseAdapter {

        private Context mContext;
        /**
         * Has the same name as the activity's field, but refers to the list passed to the
         * constructor, fixed for this adapter's lifetime.
         */
        private ArrayList<OrderModel> myList;

        public MyArrayAdapter(Context c, ArrayList<OrderModel> lst) {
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
            // The row id is the order's own ID rather than its position.
            return myList.get(position).ID;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {

            View myView = convertView;

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A new row is inflated only when ListView has no recycled view to hand back.
            if (convertView == null) {
                myView = inflater.inflate(R.layout.item_order, null);
            }

            // Bind every time so recycled rows show the current order
            OrderModel myOrder = myList.get(position);

            TextView orderNumber = myView.findViewById(R.id.orderNumber);
            orderNumber.setText(myOrder.OrderNumber);

            TextView orderDate = myView.findViewById(R.id.orderDate);
            orderDate.setText(ConfigHelper.dateToString(myOrder.OrderDate));

            TextView orderStatus = myView.findViewById(R.id.orderStatus);
            // Status ids map to labels and colors: -1 is red, 0 and 1 are blue, 2 through 7 are
            // orange, 8 and 9 are green. 3, 4 and 5 all read "Processing", and 8 and 9 both read
            // "Delivered". Any other id gets empty text.
            switch (myOrder.StatusID) {
                case -1: //Cancelled
                    orderStatus.setText("Cancelled");
                    orderStatus.setTextColor(getResources().getColor(R.color.myRed));
                    break;
                case 0: //Draft
                    orderStatus.setText("Draft");
                    orderStatus.setTextColor(getResources().getColor(R.color.myBlue));
                    break;
                case 1: //Open
                    orderStatus.setText("Open");
                    orderStatus.setTextColor(getResources().getColor(R.color.myBlue));
                    break;
                case 2: //In Review
                    orderStatus.setText("In Review");
                    orderStatus.setTextColor(getResources().getColor(R.color.myOrange));
                    break;
                case 3: //Processing
                    orderStatus.setText("Processing");
                    orderStatus.setTextColor(getResources().getColor(R.color.myOrange));
                    break;
                case 4: //Processing
                    orderStatus.setText("Processing");
                    orderStatus.setTextColor(getResources().getColor(R.color.myOrange));
                    break;
                case 5: //Processing
                    orderStatus.setText("Processing");
                    orderStatus.setTextColor(getResources().getColor(R.color.myOrange));
                    break;
                case 6: //Ready for Delivery
                    orderStatus.setText("Ready for Delivery");
                    orderStatus.setTextColor(getResources().getColor(R.color.myOrange));
                    break;
                case 7: //Out for Delivery
                    orderStatus.setText("Out for Delivery");
                    orderStatus.setTextColor(getResources().getColor(R.color.myOrange));
                    break;
                case 8: //Delivered
                    orderStatus.setText("Delivered");
                    orderStatus.setTextColor(getResources().getColor(R.color.myGreen));
                    break;
                case 9: //Delivered
                    orderStatus.setText("Delivered");
                    orderStatus.setTextColor(getResources().getColor(R.color.myGreen));
                    break;
                default:
                    orderStatus.setText("");
                    break;
            }

            TextView orderAmount = myView.findViewById(R.id.orderAmount);
            // Float.toString gives at least one decimal place, so 250 shows as "₹250.0" and 250.5
            // as "₹250.5".
            orderAmount.setText("₹" + Float.toString(myOrder.TotalAmount));

            // The listener is replaced on every bind, so a recycled row opens the order at its
            // current position, read from the adapter's list when the tap happens.
            myView.getRootView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConfigHelper.myOrder = myList.get(position);
                    startActivity(new Intent(getApplicationContext(), MyOrderDetailActivity.class));
                }
            });

            return myView;
        }
    }
}
