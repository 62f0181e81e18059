/*
 * Collects a new delivery address, saves it, and links it to the logged-in patient. nextStep
 * validates four text fields and then runs a chain of requests, each started only from the
 * previous one's success callback. First the AddressModel is saved. Then a PatientAddressModel
 * joins it to ConfigHelper.myPatient, and the address becomes ConfigHelper.myShippingAddress. If
 * ConfigHelper.myOrder has an ID, the order is moved to the new address before the screen
 * finishes. Any failed step hides the progress bar and opens ErrorActivity.
 */
package in.zenravio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import in.zenravio.R;
import in.zenravio.helpers.BaseActivity;
import in.zenravio.helpers.ConfigHelper;
import in.zenravio.helpers.TaskCallBack;
import in.zenravio.models.AddressModel;
import in.zenravio.models.OrderModel;
import in.zenravio.models.PatientAddressModel;

import org.json.JSONException;

public class NewAddressActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_address);
    }

    /**
     * Takes a View, so it can be wired as a click handler from the layout. All four checks run
     * before isFormValid is read, so every bad field shows its error at once.
     */
    public void nextStep(View view) {

        EditText txtAddressLine1 = findViewById(R.id.textAddressLine1);
        EditText txtAddressLine2 = findViewById(R.id.textAddressLine2);
        EditText txtCity = findViewById(R.id.textCity);
        EditText txtPostal = findViewById(R.id.textPostalCode);

        boolean isFormValid = true;

        if (txtAddressLine1.getText().toString().length() == 0) {
            txtAddressLine1.setError("This is required");
            isFormValid = false;
        }
        if (txtAddressLine2.getText().toString().length() == 0) {
            txtAddressLine2.setError("This is required");
            isFormValid = false;
        }
        if (txtCity.getText().toString().length() == 0) {
            txtCity.setError("This is required");
            isFormValid = false;
        }
        // Only the length is checked: any six characters pass, while "56001" (five) or "5600011"
        // (seven) are rejected.
        if (txtPostal.getText().toString().length() != 6) {
            txtPostal.setError("Enter a valid Pin Code");
            isFormValid = false;
        }

        if (isFormValid) {

            // A result other than 1 means no network, which goes to the offline branch below.
            if (ConfigHelper.internetAvailable(this) == 1) {
                ShowProgressBar();

                AddressModel obj = new AddressModel();
                obj.AddressLine1 = txtAddressLine1.getText().toString();
                obj.AddressLine2 = txtAddressLine2.getText().toString();
                obj.City = txtCity.getText().toString();
                obj.PostalCode = txtPostal.getText().toString();
                obj.saveAsync(new TaskCallBack() {
                    @Override
                    public void onSuccess(Object response) throws JSONException {
                        super.onSuccess(response);
                        // final so the nested callbacks can read it. It shadows the outer obj with
                        // the saved copy the server returned.
                        final AddressModel obj = (AddressModel) response;
                        // An ID of 0 or less is taken to mean the address was not stored, so the
                        // patient link is never attempted.
                        if (obj.ID > 0) {
                            PatientAddressModel objPAM = new PatientAddressModel();
                            objPAM.PatientID = ConfigHelper.myPatient.ID;
                            objPAM.AddressID = obj.ID;
                            objPAM.saveAsync(new TaskCallBack() {

                                @Override
                                public void onSuccess(Object response) throws JSONException {
                                    super.onSuccess(response);
                                    // The progress bar is hidden here, so the optional order
                                    // update below runs without it showing.
                                    HideProgressBar();
                                    // Set only after the patient link succeeds, so an address that
                                    // failed to link never becomes the shipping address.
                                    ConfigHelper.myShippingAddress = obj;
                                    // While an order is open it becomes that order's delivery
                                    // address too, as a pick from the address list does.
                                    if (ConfigHelper.myOrder.ID > 0) {
                                        ConfigHelper.myOrder.updateAddressAsync(obj.ID, new TaskCallBack() {
                                            @Override
                                            public void onSuccess(Object apiResponse) throws JSONException {
                                                super.onSuccess(apiResponse);
                                                // The order returned by the server replaces the
                                                // local copy, so later screens see the updated
                                                // address.
                                                ConfigHelper.myOrder = (OrderModel) apiResponse;
                                                finish();
                                            }
                                            @Override
                                            public void onError(Object apiResponse) {
                                                super.onError(apiResponse);
                                                Intent i = new Intent(getApplicationContext(), ErrorActivity.class);
                                                startActivity(i);
                                            }
                                        });
                                    } else {
                                        finish();
                                    }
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
                            HideProgressBar();
                            Intent i = new Intent(getApplicationContext(), ErrorActivity.class);
                            startActivity(i);
                        }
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
                // The offline path is the only one that passes ErrorCode "0" to ErrorActivity.
                HideProgressBar();
                Intent i = new Intent(getApplicationContext(), ErrorActivity.class);
                i.putExtra("ErrorCode", "0");
                startActivity(i);
            }
        }
    }
}
