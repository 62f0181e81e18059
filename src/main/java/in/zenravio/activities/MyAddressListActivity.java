/*
 * Lists the saved addresses of ConfigHelper.myPatient and lets the user pick one as the shipping
 * address of ConfigHelper.myOrder. The list is fetched again in every onResume, so an address
 * added in NewAddressActivity shows up on return. If the fetch comes back empty the first time,
 * NewAddressActivity opens automatically, but only once per instance. Tapping a row sends that
 * row's AddressID to the current order, stores the returned order and its address in ConfigHelper,
 * and closes the screen. Both ConfigHelper.myPatient and ConfigHelper.myOrder must be set before
 * this activity starts.
 */
package in.zenravio.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import in.zenravio.R;
import in.zenravio.helpers.BaseActivity;
import in.zenravio.helpers.ConfigHelper;
import in.zenravio.helpers.TaskCallBack;
import in.zenravio.models.OrderModel;
import in.zenravio.models.PatientAddressModel;

import java.util.ArrayList;

import org.json.JSONException;

public class MyAddressListActivity extends BaseActivity{

	/**
	 * Replaced rather than changed in place when a fetch succeeds, which is why the adapter is
	 * rebuilt each time.
	 */
	ArrayList<PatientAddressModel> myList = new ArrayList<>();
	MyArrayAdapter myAdapter;
	ListView myListView;
	// Set once the new-address form has been opened for an empty list.
	boolean newAddressShown = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_my_address_list);		
		
		myAdapter = new MyArrayAdapter(getApplicationContext(), myList);

		myListView = (ListView) findViewById(R.id.myListView);
		myListView.setAdapter(myAdapter);

		
		
	}
	
	@Override
	protected void onResume(){
		super.onResume();

		if (ConfigHelper.internetAvailable(MyAddressListActivity.this) == 1) {
			
			// Once the spinner is shown, either callback hides it. Offline, nothing is fetched and
			// the list keeps its previous contents.
			ShowProgressBar();
			
			PatientAddressModel obj = new PatientAddressModel();

			obj.PatientID = ConfigHelper.myPatient.ID;
			
			obj.getListAsync(new TaskCallBack() {
				@Override
				public void onSuccess(Object apiResponse) throws JSONException {
					super.onSuccess(apiResponse);
									
					HideProgressBar();
					
					// The old adapter still holds the previous list object, so a new adapter is
					// built below to show this one.
					myList = (ArrayList<PatientAddressModel>)apiResponse;
					
					if (myList.size() > 0)
					{
					
						// Adapter changes are made on the UI thread because this callback is not
						// assumed to run there.
						MyAddressListActivity.this.runOnUiThread(new Runnable() {
							public void run() {								
								myAdapter = new MyArrayAdapter(getApplicationContext(), myList);
								myListView.setAdapter(myAdapter);						
							}
						});
					}
					else if (!newAddressShown)
					{
						// With no saved addresses the user goes straight to NewAddressActivity,
						// once. Returning runs onResume again and reloads the list.
						newAddressShown = true;
						startActivity(new Intent(getApplicationContext(), NewAddressActivity.class));
					}
					
				}
	
				@Override
				public void onError(Object apiResponse) {
					super.onError(apiResponse);
	
					HideProgressBar();
					
					// Any fetch failure leaves the list and opens ErrorActivity with no error
					// code.
					Intent i = new Intent(getApplicationContext(), ErrorActivity.class);
					startActivity(i);
				}
			});
		}		
		
	}
	
	/**
	 * Takes a View so it can act as a click handler, and opens the new-address form whether or not
	 * addresses exist.
	 */
	public void nextStep(View v){
		startActivity(new Intent(getApplicationContext(), NewAddressActivity.class));	
	}
	
	
	/**
	 * Keeps its own list reference, so it shows whatever list it was built with until it is
	 * replaced.
	 */
	public class MyArrayAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<PatientAddressModel> myList;

		public MyArrayAdapter(Context c, ArrayList<PatientAddressModel> lst) {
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
			// The row ID comes from the PatientAddressModel's own ID, not the AddressID that is
			// sent to the order.
			return myList.get(position).ID;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater myInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View myView;

			if (convertView == null) {
				myView = myInflater.inflate(R.layout.item_address, null);
			} else {
				myView = convertView;
			}

			// Bind every time so recycled rows show the current address
			PatientAddressModel myAddress = myList.get(position);

			TextView addressLine1 = (TextView)myView.findViewById(R.id.addressLine1);
			addressLine1.setText(myAddress.Address.AddressLine1);
			
			TextView addressLine2 = (TextView)myView.findViewById(R.id.addressLine2);
			addressLine2.setText(myAddress.Address.AddressLine2);
			
			TextView addressLine3 = (TextView)myView.findViewById(R.id.addressLine3);
			// Third line joins city and postal code, giving for example "Pune - 411001".
			addressLine3.setText(myAddress.Address.City + " - " + myAddress.Address.PostalCode);
			
			LinearLayout myLinearLayout = (LinearLayout)myView.findViewById(R.id.myLinearLayout);
			
			// A new listener is set on every bind, so a reused row reacts with the address at its
			// current position.
			myLinearLayout.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					
					// Taps do nothing unless there is an order to update, meaning an ID above 0.
					if (ConfigHelper.myOrder.ID > 0)
					{
						
						if (ConfigHelper.internetAvailable(getApplicationContext()) == 1) {
			
							ShowProgressBar();
							
							// The server returns the updated order, which then replaces the global
							// order below.
							ConfigHelper.myOrder.updateAddressAsync(myList.get(position).AddressID, new TaskCallBack() {
								@Override
								public void onSuccess(Object apiResponse) throws JSONException {
									super.onSuccess(apiResponse);
													
									HideProgressBar();		
									
									// The address is taken from the list at tap time, so a reload
									// before the reply could pick a different entry.
									ConfigHelper.myShippingAddress = myList.get(position).Address;
									ConfigHelper.myOrder = (OrderModel)apiResponse;
									
									// Finishing returns the user to the screen that opened the
									// picker, now with the new address in ConfigHelper.
									MyAddressListActivity.this.finish();							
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
							// ErrorCode "0" is passed only in this branch, where the connectivity
							// check did not return 1.
							i.putExtra("ErrorCode", "0");
							startActivity(i);
						}	
					}										
				}
			});
			
			

			return myView;
		}

	}	
}
