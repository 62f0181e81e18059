/*
 * Verifies the four-character code sent to the phone number received from LoginActivity. nextStep
 * chains three calls: verifyPhoneNumber returns a patient ID, loginAsync signs in with that ID and
 * phone, and loadAsync fetches the patient. Only when all three succeed is ConfigHelper.myPatient
 * set and the ID and phone persisted, which is what lets LoginActivity sign in silently later. Any
 * call error shows ErrorActivity.
 */
package in.zenravio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.zenravio.R;
import in.zenravio.helpers.BaseActivity;
import in.zenravio.helpers.ConfigHelper;
import in.zenravio.helpers.TaskCallBack;
import in.zenravio.models.PatientModel;

import org.json.JSONException;

public class LoginConfirmActivity extends BaseActivity {

	RelativeLayout centerView;
	TextView phoneNumber;
	EditText phoneCode;

	String myPhoneNumber = "";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_confirm);

		centerView = (RelativeLayout) findViewById(R.id.centerView);

		// Requires the phoneNumber extra; starting this screen without extras throws
		// NullPointerException here.
		myPhoneNumber = getIntent().getExtras().getString("phoneNumber");

		phoneNumber = (TextView) findViewById(R.id.phoneNumber);
		phoneCode = (EditText) findViewById(R.id.phoneCode);

		// Only the display gets the +91 prefix; myPhoneNumber keeps the number as typed, and that
		// is what the requests send.
		phoneNumber.setText("+91 " + myPhoneNumber);
		phoneCode.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Shows the continue control only at exactly 4 characters.
				if (phoneCode.getText().length() == 4) {
					centerView.setVisibility(View.VISIBLE);
				} else {
					centerView.setVisibility(View.GONE);
				}
			}
		});

		// The window has no token yet in onCreate, so the keyboard is asked for through its mode.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

	}

	public void nextStep(View view) {

		if (ConfigHelper.internetAvailable(LoginConfirmActivity.this) == 1) {
			ShowProgressBar();
			
			PatientModel obj = new PatientModel();
			obj.PhoneNumber = myPhoneNumber;
			obj.Password = phoneCode.getText().toString();
			obj.verifyPhoneNumber(new TaskCallBack() {
				@Override
				public void onSuccess(Object apiResponse) throws JSONException {
					super.onSuccess(apiResponse);

					// The verify response is read as an integer patient ID. A non-numeric body
					// throws NumberFormatException, and 0 or below means the code was wrong.
					final int patientID = Integer.parseInt(apiResponse.toString());
					if (patientID > 0) {
						PatientModel obj = new PatientModel();
						obj.ID = patientID;
						obj.PhoneNumber = myPhoneNumber;
						obj.loginAsync(new TaskCallBack() {
							@Override
							public void onSuccess(Object response) throws JSONException {
								super.onSuccess(response);

								PatientModel obj = new PatientModel();
								obj.loadAsync(patientID, new TaskCallBack() {
									@Override
									public void onSuccess(Object response) throws JSONException {
										super.onSuccess(response);

										ConfigHelper.myPatient = (PatientModel) response;
										// Persisted only after the patient has loaded, so a failed
										// load leaves no stored ID for silent sign-in.
										ConfigHelper.setPatientID(patientID, getApplicationContext());
										ConfigHelper.setPatientPhone(myPhoneNumber, getApplicationContext());

										registerWithNotificationHubs();
									}

									public void onError(Object apiResponse) {
										super.onError(apiResponse);
										HideProgressBar();
										Intent i = new Intent(getApplicationContext(), ErrorActivity.class);
										startActivity(i);
									}
								});
							}

							public void onError(Object apiResponse) {
								super.onError(apiResponse);
								HideProgressBar();
								Intent i = new Intent(getApplicationContext(), ErrorActivity.class);
								startActivity(i);
							}
						});
					} else {
						HideProgressBar();
						// The toast is posted to the UI thread so it shows whichever thread
						// delivers the callback; the user stays on this screen to try again.
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getApplicationContext(), "Invalid Code, please try again", Toast.LENGTH_SHORT).show();
							}
						});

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
			// Offline: ErrorActivity gets ErrorCode "0", matching the other offline branches.
			HideProgressBar();
			Intent i = new Intent(getApplicationContext(), ErrorActivity.class);
			i.putExtra("ErrorCode", "0");
			startActivity(i);
		}

	}
}
