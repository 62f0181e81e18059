/*
 * Shows the home screen: a drawer menu, shortcut actions and, for a signed-in patient, a list of
 * active orders. onCreate binds an empty adapter to the list. Each onResume hides the list and
 * reloads the menu. When ConfigHelper.myPatient has a positive ID and internet is available, it
 * also fetches active orders and swaps in a new adapter on the UI thread. Drawer selections are
 * looked up by position in myMenuList and dispatched on the item's ID to other screens, a phone
 * call, the store page or a logout dialog. Login state is shared with other screens through
 * ConfigHelper's static patient, order and token fields.
 */
package in.zenravio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import in.zenravio.R;
import in.zenravio.helpers.ConfigHelper;
import in.zenravio.helpers.GoogleAnalyticsHelper;
import in.zenravio.helpers.TaskCallBack;
import in.zenravio.models.MenuModel;
import in.zenravio.models.OrderModel;
import in.zenravio.models.PatientModel;
import in.zenravio.navigation.NavigationDrawerFragment;

import java.util.ArrayList;

import org.json.JSONException;

public class HomeActivity extends ActionBarActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

	/**
	 * Looked up in onCreate; it must be non-null before onResume calls setUp on it.
	 */
	NavigationDrawerFragment mNavigationDrawerFragment;

	/**
	 * Drawer items in the order the drawer reports positions. It is reloaded in onResume and after
	 * logout, just before the drawer is set up, so position lookups in
	 * onNavigationDrawerItemSelected use the current list.
	 */
	ArrayList<MenuModel> myMenuList = new ArrayList<MenuModel>();
	/**
	 * Replaced wholesale by the order fetch. The adapter keeps its own reference to the list, so a
	 * new adapter is built whenever this field is reassigned.
	 */
	ArrayList<OrderModel> myList = new ArrayList<OrderModel>();
	MyArrayAdapter myAdapter;
	ListView myListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_home);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);

		ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
		getSupportActionBar().setBackgroundDrawable(colorDrawable);

		setTitle("");

		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

		// Binds an empty list first so the ListView has an adapter before any fetch returns.
		myAdapter = new MyArrayAdapter(this.getApplicationContext(), myList);
		myListView = (ListView) findViewById(R.id.myListView);
		myListView.setAdapter(myAdapter);

		GoogleAnalyticsHelper.trackScreenView(this, "Home");

	}

	@Override
	protected void onResume() {
		super.onResume();

		myMenuList = MenuModel.getList();
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

		// The header and list are hidden up front, so nothing from a previous visit or from before
		// a logout shows while offline, signed out or waiting. They stay hidden when the fetch
		// returns no orders.
		TextView textView2 = (TextView) findViewById(R.id.textView2);
		textView2.setVisibility(View.GONE);
		myListView.setVisibility(View.GONE);

		// Needs a signed-in patient (ID above zero; logout sets it back to a fresh PatientModel)
		// and internetAvailable returning exactly 1. Otherwise nothing is fetched.
		if (ConfigHelper.myPatient.ID > 0 && ConfigHelper.internetAvailable(HomeActivity.this) == 1) {

			OrderModel obj = new OrderModel();
			obj.PatientID = ConfigHelper.myPatient.ID;
			obj.getActiveListAsync(new TaskCallBack() {
				@Override
				public void onSuccess(Object apiResponse) throws JSONException{
					super.onSuccess(apiResponse);

					// The response is cast unchecked; a response that is not a list would throw
					// ClassCastException here.
					myList = (ArrayList<OrderModel>) apiResponse;

					if (myList.size() > 0) {

						// View changes are posted with runOnUiThread because the callback is not
						// assumed to run on the UI thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {

								TextView textView2 = (TextView) findViewById(R.id.textView2);
								textView2.setVisibility(View.VISIBLE);

								// A new adapter is needed because myList now points at a different
								// list than the one the old adapter holds.
								myAdapter = new MyArrayAdapter(HomeActivity.this.getApplicationContext(), myList);
								myListView.setAdapter(myAdapter);

								myListView.setVisibility(View.VISIBLE);

								mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

							}
						});
					}
				}
			});

		}

	}

	/**
	 * Left empty, so the back key does nothing and cannot close the home screen.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Adapts a list of orders to item_order rows showing the number, a colour-coded status and the
	 * date. Tapping a row stores that order in ConfigHelper.myOrder and opens
	 * MyOrderDetailActivity.
	 */
	public class MyArrayAdapter extends BaseAdapter {
		private Context mContext;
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

		/**
		 * Returns the order's own ID rather than its position.
		 */
		public long getItemId(int position) {
			return myList.get(position).ID;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View myView;

			// Reuses a recycled row when the ListView supplies one and inflates item_order only
			// for new rows.
			if (convertView == null) {
				myView = inflater.inflate(R.layout.item_order, null);
			} else {
				myView = convertView;
			}

			OrderModel myOrder = myList.get(position);

			TextView orderNumber = (TextView) myView.findViewById(R.id.orderNumber);
			orderNumber.setText(myOrder.OrderNumber);

			TextView orderStatus = (TextView) myView.findViewById(R.id.orderStatus);
			// Maps StatusID to a label and colour: -1 is red Cancelled, 0 and 1 are blue, 2 to 7
			// are orange (3, 4 and 5 all read Processing), and 8 and 9 are green Delivered. For
			// example, StatusID 4 shows an orange Processing. Any other value only blanks the
			// text.
			switch (myOrder.StatusID) {
				case -1: {
					orderStatus.setText("Cancelled");
					orderStatus.setTextColor(getResources().getColor(R.color.myRed));
					break;
				}

				case 0: {
					orderStatus.setText("Draft");
					orderStatus.setTextColor(getResources().getColor(R.color.myBlue));
					break;
				}

				case 1: {
					orderStatus.setText("Open");
					orderStatus.setTextColor(getResources().getColor(R.color.myBlue));
					break;
				}

				case 2: {
					orderStatus.setText("In Review");
					orderStatus.setTextColor(getResources().getColor(R.color.myOrange));
					break;
				}

				case 3: {
					orderStatus.setText("Processing");
					orderStatus.setTextColor(getResources().getColor(R.color.myOrange));
					break;
				}

				case 4: {
					orderStatus.setText("Processing");
					orderStatus.setTextColor(getResources().getColor(R.color.myOrange));
					break;
				}

				case 5: {
					orderStatus.setText("Processing");
					orderStatus.setTextColor(getResources().getColor(R.color.myOrange));
					break;
				}

				case 6: {
					orderStatus.setText("Ready for Delivery");
					orderStatus.setTextColor(getResources().getColor(R.color.myOrange));
					break;
				}

				case 7: {
					orderStatus.setText("Out for Delivery");
					orderStatus.setTextColor(getResources().getColor(R.color.myOrange));
					break;
				}

				case 8: {
					orderStatus.setText("Delivered");
					orderStatus.setTextColor(getResources().getColor(R.color.myGreen));
					break;
				}

				case 9: {
					orderStatus.setText("Delivered");
					orderStatus.setTextColor(getResources().getColor(R.color.myGreen));
					break;
				}

				default:
					orderStatus.setText("");
					break;
			}

			TextView orderDate = (TextView) myView.findViewById(R.id.orderDate);
			orderDate.setText(ConfigHelper.dateToString(myOrder.OrderDate));

			// The listener is set again on every bind, so a recycled row opens the order at its
			// current position, not the one the row was first built for.
			myView.getRootView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The order is handed over through the static ConfigHelper.myOrder; the intent
					// carries no extras.
					ConfigHelper.myOrder = myList.get(position);

					Intent i = new Intent(getApplicationContext(), MyOrderDetailActivity.class);
					startActivity(i);
				}
			});

			return myView;
		}
	}
	
	/**
	 * Opens search only when internetAvailable returns 1. Otherwise it shows ErrorActivity with
	 * ErrorCode "0", the same code the offline branches of the login screens pass.
	 */
	public void searchProduct(View v) {
		if (ConfigHelper.internetAvailable(getApplicationContext()) == 1) { 
			Intent intent = new Intent(getApplicationContext(), SearchProductActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent(getApplicationContext(), ErrorActivity.class);
			intent.putExtra("ErrorCode", "0");
			startActivity(intent);
		}		
	}
	
	public void chat(View v) {
		Intent intent = new Intent(getApplicationContext(), ThankYouActivity.class);
		startActivity(intent);
	}
	
	public void uploadPrescription(View v) {
		Intent intent = new Intent(getApplicationContext(), UploadPrescriptionActivity.class);
		startActivity(intent);
	}

	/**
	 * Takes the drawer position, finds the MenuModel at that index in myMenuList and switches on
	 * its ID rather than on the position. IDs with no case do nothing.
	 */
	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// Negative positions are ignored; a position past the end of myMenuList would throw
		// IndexOutOfBoundsException.
		if (position >= 0) {
			MenuModel obj = myMenuList.get(position);

			switch (obj.ID) {

				// Restarts home through OpenScreenAsync; the new HomeActivity instance is used
				// only for its class.
				case 1:
					// Home
					new OpenScreenAsync(new HomeActivity()).execute(AsyncTask.THREAD_POOL_EXECUTOR);
					break;

				case 2: {
					/// Terms of Service
					Intent iTerms = new Intent(getApplicationContext(), WebViewActivity.class);
					iTerms.putExtra("Title", "Terms of Service");
					iTerms.putExtra("Url", "https://pharmacy.example/terms");
					startActivity(iTerms);
					break;
				}

				case 3: {
					/// Privacy Policy
					Intent iPrivacy = new Intent(getApplicationContext(), WebViewActivity.class);
					iPrivacy.putExtra("Title", "Privacy Policy");
					iPrivacy.putExtra("Url", "https://pharmacy.example/privacy");
					startActivity(iPrivacy);
					break;
				}

				case 10:
					// Order History
					Intent iOrders = new Intent(getApplicationContext(), MyOrderListActivity.class);
					startActivity(iOrders);
					break;

				case 20:
					/// Cart
					Intent iCart = new Intent(getApplicationContext(), CartActivity.class);
					startActivity(iCart);
					break;

				case 40:
					/// My Addresses
					Intent iAddresses = new Intent(getApplicationContext(), MyAddressListActivity.class);
					startActivity(iAddresses);
					break;

				case 60:
					/// Chat
					Intent iChat = new Intent(getApplicationContext(), ChatActivity.class);
					startActivity(iChat);
					break;

				// ACTION_CALL places the call directly instead of opening the dialer, which
				// Android allows only with the CALL_PHONE permission.
				case 70:
					/// Customer Support
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri.parse("tel:+915550100000"));
					startActivity(callIntent);

					break;

				// Opens the store listing for this package. If no app handles the market: scheme,
				// the ActivityNotFoundException is swallowed and nothing happens.
				case 80:
					// Rate this App
					Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + getPackageName()));
					try {
						startActivity(goToMarket);
					} catch (ActivityNotFoundException e) {
					}
					break;

				case 90:
					/// Share
					Intent iShare = new Intent(getApplicationContext(), ShareActivity.class);
					startActivity(iShare);
					break;

				case 100: {
					/// About Application
					Intent iAbout = new Intent(getApplicationContext(), WebViewActivity.class);
					iAbout.putExtra("Title", "About Us");
					iAbout.putExtra("Url", "https://pharmacy.example/about");
					startActivity(iAbout);
					break;
				}

				// Logout happens only when Yes is pressed. The stored patient ID becomes 0 and the
				// stored phone empty, which stops LoginActivity from signing back in silently. The
				// in-memory patient and token are reset, then the order list is hidden and the
				// menu and drawer are reloaded.
				case 110: {
					/// Logout
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Confirm Logout?");
					builder.setMessage("Are you sure you want to logout?");
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							ConfigHelper.setPatientID(0, HomeActivity.this.getApplicationContext());
							ConfigHelper.setPatientPhone("", HomeActivity.this.getApplicationContext());

							ConfigHelper.myPatient = new PatientModel();
							ConfigHelper.myAccessToken = "";

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									TextView textView2 = (TextView) findViewById(R.id.textView2);
									textView2.setVisibility(View.GONE);
									myListView.setVisibility(View.GONE);

									myMenuList = MenuModel.getList();
									mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
								}
							});
						}
					});

					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});

					builder.show();

					break;
				}

				case 120:
					/// Login
					Intent iLogin = new Intent(getApplicationContext(), LoginActivity.class);
					startActivity(iLogin);
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Waits 200 ms on a background thread, then on the UI thread starts a fresh activity of
	 * Screen's class; the Screen instance itself is never shown.
	 */
	public class OpenScreenAsync extends AsyncTask {
		Activity Screen;

		public OpenScreenAsync(Activity Screen) {
			this.Screen = Screen;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			try {
				// An interrupted sleep is only logged; the screen still opens.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object o) {
			super.onPostExecute(o);
			Intent i = new Intent(getApplicationContext(), Screen.getClass());
			startActivity(i);
		}
	}
}
