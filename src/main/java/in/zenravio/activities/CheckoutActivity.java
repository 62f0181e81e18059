/*
 * Shows the checkout summary for the shared order in ConfigHelper.myOrder: subtotal, shipping,
 * total, any applied discount and the delivery address. showData redraws all of it and runs on
 * every onResume, so changes made on the address screens appear on return. The discount action
 * label works as a state switch: "Apply" sends the code and then fetches the discount, "Remove"
 * clears it, and "Cancel" closes the form. Server calls show the progress bar, replace shared
 * state on success and open ErrorActivity on failure; nextStep sends status 1 and then opens the
 * thank-you screen.
 */
package in.zenravio.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import in.zenravio.R;
import in.zenravio.helpers.BaseActivity;
import in.zenravio.helpers.ConfigHelper;
import in.zenravio.helpers.TaskCallBack;
import in.zenravio.models.AddressModel;
import in.zenravio.models.DiscountModel;
import in.zenravio.models.OrderModel;

import org.json.JSONException;

public class CheckoutActivity extends BaseActivity {

    TextView titleText;

    TextView subTotalValue;
    TextView shippingValue;
    TextView totalValue;

    TextView discountLabel;
    TextView discountValue;

    TextView addressLine1;
    TextView addressLine2;
    TextView addressLine3;

    TextView discountButton;
    EditText discountCode;
    TextView applyDiscount;
    TextView discountDesc;

    InputMethodManager myInputManager;

    /**
     * Discount shown on this screen; a positive ID counts as applied, and the object is replaced
     * after each apply or remove.
     */
    DiscountModel myDiscount = new DiscountModel();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);

        myInputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        titleText = (TextView) findViewById(R.id.titleText);

        subTotalValue = (TextView) findViewById(R.id.subTotalValue);
        shippingValue = (TextView) findViewById(R.id.shippingValue);
        totalValue = (TextView) findViewById(R.id.totalValue);
        discountLabel = (TextView) findViewById(R.id.discountLabel);
        discountValue = (TextView) findViewById(R.id.discountValue);

        addressLine1 = (TextView) findViewById(R.id.addressLine1);
        addressLine2 = (TextView) findViewById(R.id.addressLine2);
        addressLine3 = (TextView) findViewById(R.id.addressLine3);

        discountButton = (TextView) findViewById(R.id.discountButton);
        discountDesc = (TextView) findViewById(R.id.discountDesc);

        discountCode = (EditText) findViewById(R.id.discountCode);
        // Switches the action label as the code is typed: four or more characters give "Apply", so
        // "SAVE" can be sent while "SAV" only offers "Cancel".
        discountCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) { }
            @Override
            public void  beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (discountCode.getText().length() > 3) {
                    applyDiscount.setText("Apply");
                }  else {
                    applyDiscount.setText("Cancel");
                }
            }
        });
        // The watcher above reads this field, so it must be set before the user first edits the
        // code; no text is set on the field in between.
        applyDiscount = (TextView) findViewById(R.id.applyDiscount);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redrawn on every resume, not once in onCreate, so an address chosen on another screen
        // shows when the user comes back.
        showData();
    }

    public void showData() {

        subTotalValue.setText("₹" + Float.toString(ConfigHelper.myOrder.SubTotal));
        // Zero, or any amount not above zero, is shown as FREE instead of a rupee figure.
        if (ConfigHelper.myOrder.ShippingAmount>0) {
            shippingValue.setText("₹" + Float.toString(ConfigHelper.myOrder.ShippingAmount));
        } else {
            shippingValue.setText("FREE");
        }
        totalValue.setText("₹" + Float.toString(ConfigHelper.myOrder.TotalDue));

        // Applied state: shows the discount amount, hides the code field, shows the description
        // and sets the label so the next tap removes the discount.
        if (myDiscount.ID>0) {
            discountLabel.setText("Discount");
            discountLabel.setVisibility(View.VISIBLE);
            discountValue.setText("₹" + Float.toString(ConfigHelper.myOrder.DiscountAmount));
            discountValue.setVisibility(View.VISIBLE);
            applyDiscount.setText("Remove");
            discountCode.setVisibility(View.GONE);
            discountDesc.setVisibility(View.VISIBLE);
        } else {
            discountLabel.setVisibility(View.GONE);
            discountValue.setVisibility(View.GONE);
            // Same rule as the code field's watcher, so an empty code can't be submitted.
            applyDiscount.setText(discountCode.getText().length() > 3 ? "Apply" : "Cancel");
        }

        // A positive ID means an address is chosen; it is fetched by that ID and stored in
        // ConfigHelper.myShippingAddress before it is shown.
        if (ConfigHelper.myOrder.ShippingAddressID > 0) {
            ShowProgressBar();
            AddressModel obj = new AddressModel();
            obj.getByID(ConfigHelper.myOrder.ShippingAddressID, new TaskCallBack(){
                @Override
                public void onSuccess(Object apiResponse) throws JSONException {
                    super.onSuccess(apiResponse);
                    HideProgressBar();
                    ConfigHelper.myShippingAddress = (AddressModel) apiResponse;
                    // View updates are posted with runOnUiThread so they run on the UI thread,
                    // whichever thread delivers the callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addressLine1.setVisibility(View.VISIBLE);
                            addressLine1.setText(ConfigHelper.myShippingAddress.AddressLine1);
                            addressLine2.setVisibility(View.VISIBLE);
                            addressLine2.setText(ConfigHelper.myShippingAddress.AddressLine2);
                            addressLine3.setVisibility(View.VISIBLE);
                            // The third line joins city and postal code, e.g. "Mumbai - 400001".
                            addressLine3.setText(ConfigHelper.myShippingAddress.City + " - " + ConfigHelper.myShippingAddress.PostalCode);
                        }
                    });
                }
                @Override
                public void onError(Object apiResponse) {
                    super.onError(apiResponse);
                    HideProgressBar();
                    Intent i = new Intent(getApplicationContext(), ErrorActivity.class);
                    startActivity(i);
                }
            });
        } else {
            // With no address, the first and third lines are hidden and the middle one shows a
            // prompt instead.
            addressLine1.setVisibility(View.GONE);
            addressLine2.setVisibility(View.VISIBLE);
            addressLine2.setText("Update Delivery Address");
            addressLine3.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the discount form: hides the entry button, shows the code field and action label, and
     * asks for the soft keyboard on the field.
     */
    public void showDiscountForm(View view) {
        discountButton.setVisibility(View.GONE);

        discountCode.setVisibility(View.VISIBLE);

        applyDiscount.setVisibility(View.VISIBLE);

        discountDesc.setVisibility(View.GONE);

        myInputManager.showSoftInput(discountCode, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Branches on the label text that showData and the watcher set, so these strings must match
     * theirs exactly.
     */
    public void applyDiscount(View view) {
        if (applyDiscount.getText().toString().equals("Apply")) {
            ShowProgressBar();
            // Step one sends the typed code and replaces the shared order with the returned one,
            // which carries the new totals and discount amount.
            ConfigHelper.myOrder.applyDiscountAsync(discountCode.getText().toString(), new TaskCallBack(){
                @Override
                public void onSuccess(Object apiResponse) throws JSONException {
                    super.onSuccess(apiResponse);
                    ConfigHelper.myOrder = (OrderModel) apiResponse;

                    // Step two looks up the same code to fill myDiscount; only when it returns
                    // does the progress bar hide and showData switch to the applied state.
                    myDiscount.findByCodeAsync(discountCode.getText().toString(), new TaskCallBack(){
                        @Override
                        public void onSuccess(Object apiResponse) throws JSONException {
                            super.onSuccess(apiResponse);
                            HideProgressBar();
                            myDiscount = (DiscountModel) apiResponse;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    myInputManager.hideSoftInputFromWindow(discountCode.getWindowToken(),0);
                                    showData();
                                }
                            });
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

                @Override
                public void onError(Object apiResponse) {
                    super.onError(apiResponse);
                    HideProgressBar();
                    Intent i = new Intent(getApplicationContext(), ErrorActivity.class);
                    startActivity(i);
                }
            });
        } else if (applyDiscount.getText().toString().equals("Remove")) {
            ShowProgressBar();
            // The returned order replaces the shared one, and myDiscount is reset so showData
            // takes its no-discount branch.
            ConfigHelper.myOrder.removeDiscountAsync(new TaskCallBack(){
                @Override
                public void onSuccess(Object apiResponse) throws JSONException {
                    super.onSuccess(apiResponse);
                    HideProgressBar();
                    ConfigHelper.myOrder = (OrderModel) apiResponse;
                    myDiscount = new DiscountModel();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            myInputManager.hideSoftInputFromWindow(discountCode.getWindowToken(),0);
                            // showData's no-discount branch neither shows the code field nor hides
                            // the description, so both are done here first.
                            discountCode.setVisibility(View.VISIBLE);
                            discountDesc.setVisibility(View.GONE);
                            showData();
                        }
                    });
                }

                @Override
                public void onError(Object apiResponse) {
                    super.onError(apiResponse);
                    HideProgressBar();
                    Intent i = new Intent(getApplicationContext(), ErrorActivity.class);
                    startActivity(i);
                }
            });
        } else {
            // Cancel: collapses the form back to the single discount button.
            discountButton.setVisibility(View.VISIBLE);
            discountCode.setVisibility(View.GONE);
            applyDiscount.setVisibility(View.GONE);
        }
    }

    public void showAddressScreen(View view) {
        // With an address already set the user picks from the address list; with none they go
        // straight to the new-address form.
        if (ConfigHelper.myOrder.ShippingAddressID > 0) {
            startActivity(new Intent(getApplicationContext(), MyAddressListActivity.class));
        } else {
            startActivity(new Intent(getApplicationContext(), NewAddressActivity.class));
        }
    }

    @Override
    public void goBack(View v) {
        finish();
    }

    public void nextStep(View view) {
        ShowProgressBar();
        // Only a successful status update leads to the thank-you screen; a failure opens the error
        // screen on top of this one.
        ConfigHelper.myOrder.updateStatusAsync(1, new TaskCallBack() {
            @Override
            public void onSuccess(Object apiResponse) throws JSONException {
                super.onSuccess(apiResponse);
                HideProgressBar();
                startActivity(new Intent(getApplicationContext(), ThankYouActivity.class));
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
}
