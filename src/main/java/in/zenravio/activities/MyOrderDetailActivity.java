/*
 * Shows the order held in ConfigHelper.myOrder: its number, status, date, totals and shipping
 * address are filled in at once, while its line items arrive from a separate fetch. The status ID
 * picks the status label and color, and decides whether the cancel or the repeat action is shown.
 * Both actions start hidden. Cancelling asks for confirmation, sets the status to -1 and closes
 * the screen. Repeating copies the loaded lines into ConfigHelper.myOrderDetailList, keyed by
 * product ID, and offers to search for more products or go to checkout. ConfigHelper.myOrder must
 * be set before this activity starts.
 */
package in.zenravio.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import in.zenravio.R;
import in.zenravio.controls.ExpandedListView;
import in.zenravio.helpers.BaseActivity;
import in.zenravio.helpers.ConfigHelper;
import in.zenravio.helpers.TaskCallBack;
import in.zenravio.models.OrderDetailModel;
import in.zenravio.models.OrderModel;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class MyOrderDetailActivity extends BaseActivity {

	ArrayList<OrderDetailModel> myList = new ArrayList<>();
	MyArrayAdapter myAdapter;
	ExpandedListView myListView;
	TextView titleText, orderStatus, orderDateValue,
			 subTotalValue, shippingValue,
			discountValue, totalValue, cancelOrder, repeatOrder,
			 addressLine1, addressLine2, addressLine3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_my_order_detail);
		
		cancelOrder = (TextView)findViewById(R.id.cancelOrder);
		// Both actions start hidden, so only the status switch below can reveal one.
		cancelOrder.setVisibility(TextView.GONE);
		
		repeatOrder = (TextView)findViewById(R.id.repeatOrder);
		repeatOrder.setVisibility(TextView.GONE);
		
		myAdapter = new MyArrayAdapter(getApplicationContext(), myList);

		myListView = (ExpandedListView) findViewById(R.id.myListView);
		myListView.setAdapter(myAdapter);
		

		// Offline, no line items are loaded, but the order header below is still filled in.
		if (ConfigHelper.internetAvailable(MyOrderDetailActivity.this) == 1) {

			ShowProgressBar();

			OrderDetailModel myOrderDetail = new OrderDetailModel();

			myOrderDetail.orderID = ConfigHelper.myOrder.ID;

			myOrderDetail.getListAsync(new TaskCallBack() {
				@Override
				public void onSuccess(Object apiResponse) throws JSONException {
					super.onSuccess(apiResponse);

					HideProgressBar();

					// The loaded lines also feed repeatOrder; before this point the list is empty,
					// so repeating copies nothing.
					myList = (ArrayList<OrderDetailModel>) apiResponse;

					// An empty result leaves the heading and list as the layout declares them.
					if (myList.size() > 0) {
						// View changes are made on the UI thread because this callback is not
						// assumed to run there.
						MyOrderDetailActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								
								TextView textView2 = (TextView)findViewById(R.id.textView2);
								textView2.setVisibility(TextView.VISIBLE);
								
								myAdapter = new MyArrayAdapter(getApplicationContext(), myList);
								myListView.setAdapter(myAdapter);
								
								myListView.setVisibility(View.VISIBLE);
								
							}
						});
					}
				}

				@Override
				public void onError(Object apiResponse) {
					super.onError(apiResponse);
					HideProgressBar();
					startActivity(new Intent(getApplicationContext(), ErrorActivity.class));
				}
			});
		}

		// Runs straight after starting the fetch, without waiting for it; the header depends only
		// on the global order.
		OrderModel myOrder = ConfigHelper.myOrder;

		titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText(myOrder.OrderNumber);

		orderStatus = (TextView) findViewById(R.id.orderStatusValue);

		// Example: StatusID 8 shows "Delivered" in green with repeat visible, and -1 shows
		// "Cancelled" in red, also with repeat. IDs 0 and 1 allow cancelling, IDs 3 to 5 all read
		// "Processing", and an unlisted ID gives an empty label with no action shown.
		switch (myOrder.StatusID) {
		case -1:
			orderStatus.setText("Cancelled");
			orderStatus.setTextColor(getResources().getColor(R.color.myRed));
			repeatOrder.setVisibility(TextView.VISIBLE);
			break;
		case 0:
			orderStatus.setText("Draft");
			orderStatus.setTextColor(getResources().getColor(R.color.myBlue));
			cancelOrder.setVisibility(TextView.VISIBLE);
			break;
		case 1:
			orderStatus.setText("Open");
			orderStatus.setTextColor(getResources().getColor(R.color.myBlue));
			cancelOrder.setVisibility(TextView.VISIBLE);
			break;
		case 2:
			orderStatus.setText("In Review");
			orderStatus.setTextColor(getResources().getColor(R.color.myOrange));
			break;
		case 3:
			orderStatus.setText("Processing");
			orderStatus.setTextColor(getResources().getColor(R.color.myOrange));
			break;
		case 4:
			orderStatus.setText("Processing");
			orderStatus.setTextColor(getResources().getColor(R.color.myOrange));
			break;
		case 5:
			orderStatus.setText("Processing");
			orderStatus.setTextColor(getResources().getColor(R.color.myOrange));
			break;
		case 6:
			orderStatus.setText("Ready for Delivery");
			orderStatus.setTextColor(getResources().getColor(R.color.myOrange));
			break;
		case 7:
			orderStatus.setText("Out for Delivery");
			orderStatus.setTextColor(getResources().getColor(R.color.myOrange));
			break;
		case 8:
			orderStatus.setText("Delivered");
			orderStatus.setTextColor(getResources().getColor(R.color.myGreen));
			repeatOrder.setVisibility(TextView.VISIBLE);
			break;
		case 9:
			orderStatus.setText("Delivered");
			orderStatus.setTextColor(getResources().getColor(R.color.myGreen));
			repeatOrder.setVisibility(TextView.VISIBLE);
			break;
		default:
			orderStatus.setText("");
		}

		orderDateValue = (TextView) findViewById(R.id.orderDateValue);
		// Formatting of the date is left to ConfigHelper.dateToString.
		orderDateValue.setText(ConfigHelper.dateToString(myOrder.OrderDate));

		subTotalValue = (TextView) findViewById(R.id.subTotalValue);
		// Amounts are prefixed with the rupee sign and printed by Float.toString, so 120.5 shows
		// as "₹120.5" and 100 as "₹100.0".
		subTotalValue.setText("\u20b9" + Float.toString(myOrder.SubTotal));

		shippingValue = (TextView) findViewById(R.id.shippingValue);
		shippingValue.setText("\u20b9" + Float.toString(myOrder.ShippingAmount));

		discountValue = (TextView) findViewById(R.id.discountValue);
		discountValue.setText("\u20b9" + Float.toString(myOrder.DiscountAmount));

		totalValue = (TextView) findViewById(R.id.totalValue);
		totalValue.setText("\u20b9" + Float.toString(myOrder.TotalAmount));
		
		addressLine1 = (TextView)findViewById(R.id.addressLine1);
		addressLine1.setText(myOrder.ShippingAddressInfo.AddressLine1);
		
		addressLine2 = (TextView)findViewById(R.id.addressLine2);
		addressLine2.setText(myOrder.ShippingAddressInfo.AddressLine2);
		
		addressLine3 = (TextView)findViewById(R.id.addressLine3);
		// Third address line joins city and postal code, as in "Pune - 411001".
		addressLine3.setText(myOrder.ShippingAddressInfo.City + " - " + myOrder.ShippingAddressInfo.PostalCode);
		
	}


	/**
	 * Confirms with the user first; the request is sent only if "Yes" is chosen.
	 */
	public void cancelOrder(View v){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setMessage("Are you sure you want to cancel this order?");
		
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (ConfigHelper.internetAvailable(getApplicationContext()) == 1) {
					ShowProgressBar();
					
					// -1 is the status the switch in onCreate shows as "Cancelled".
					ConfigHelper.myOrder.updateStatusAsync(-1, new TaskCallBack() {
						@Override
						public void onSuccess(Object apiResponse) throws JSONException {
							super.onSuccess(apiResponse);
	
							HideProgressBar();
							
							// Closes the detail screen once the server accepts the change; this
							// screen is not refreshed first.
							MyOrderDetailActivity.this.finish();					
						}
	
						@Override
						public void onError(Object apiResponse) {
							super.onError(apiResponse);
	
							HideProgressBar();
							
							Intent i = new Intent(getApplicationContext(), ErrorActivity.class);
							startActivity(i);
						}
					});
						
				}
				else
				{
					HideProgressBar();
					
					Intent i = new Intent(getApplicationContext(), ErrorActivity.class);
					// ErrorCode "0" is sent only in this branch, where the connectivity check did
					// not return 1.
					i.putExtra("ErrorCode", "0");
					startActivity(i);
				}
			}
		});
		
		// The listener does nothing, so "Cancel" only closes the dialog.
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		builder.show();		
	}
	
	public void repeatOrder(View v){

		// A new map replaces the cart, so anything already in ConfigHelper.myOrderDetailList is
		// dropped.
		ConfigHelper.myOrderDetailList = new HashMap<>();
		
		for (OrderDetailModel myOrderDetail: myList)
		{
			// Lines with the same productID overwrite each other, so three lines over two products
			// give a cart of size 2.
			ConfigHelper.myOrderDetailList.put(myOrderDetail.productID, myOrderDetail);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Ready to checkout?");
	    // The count is the number of distinct products in the map, not the number of order lines.
	    builder.setMessage(Integer.toString(ConfigHelper.myOrderDetailList.size())  + " products have been added to your cart, would you like to add more?");
	    
	    builder.setPositiveButton("Yes, Search More", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	startActivity(new Intent(getApplicationContext(), SearchProductActivity.class));        	
	        }
	    });
	    
	    // The negative button is used for checkout, and either choice leaves this screen in the
	    // back stack.
	    builder.setNegativeButton("Checkout", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	startActivity(new Intent(getApplicationContext(), CartActivity.class));
	        }
	    });
	    builder.show();	    
	}

	public class MyArrayAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<OrderDetailModel> myList;

		public MyArrayAdapter(Context c, ArrayList<OrderDetailModel> lst) {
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
			// Row IDs come from each line's id field.
			return myList.get(position).id;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater myInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View myView;

			if (convertView == null) {
				// if it's not recycled, initialize some attributes
				myView = myInflater.inflate(R.layout.item_name_value, null);

				OrderDetailModel myOrderDetail = myList.get(position);

				TextView itemLabel = (TextView) myView.findViewById(R.id.itemLabel);
				// Quantity is cast to int before display, so a quantity of 2.0 shows as "(x2)".
				itemLabel.setText(myOrderDetail.product.name + " (x" + Integer.toString((int) myOrderDetail.quantity) + ")");

				TextView itemValue = (TextView)myView.findViewById(R.id.itemValue);
				// Line total uses the same rupee prefix and Float.toString formatting as the order
				// totals.
				itemValue.setText("\u20b9" + Float.toString(myOrderDetail.lineTotal));
				
			} else {
				myView = convertView;
			}

			return myView;
		}

	}

}
