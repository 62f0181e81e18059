/*
 * Collects a name and a ten-character phone number, requests a verification code and hands the
 * phone number to LoginConfirmActivity. On creation it can instead sign in silently with the
 * stored patient ID and phone, load the patient into ConfigHelper.myPatient and finish. onResume
 * finishes the screen whenever ConfigHelper.myPatient already has a positive ID, so returning here
 * after a successful confirmation closes it.
 */
package in.zenravio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import in.zenravio.R;
import in.zenravio.helpers.BaseActivity;
import in.zenravio.helpers.ConfigHelper;
import in.zenravio.helpers.TaskCallBack;
import in.zenravio.models.PatientModel;

import org.json.JSONException;

public class LoginActivity extends BaseActivity {

	/**
	 * Holds the continue control, visible only while the phone field holds exactly 10 characters.
	 */
	RelativeLayout centerView;

	EditText firstName, lastName, phoneNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		centerView = (RelativeLayout) findViewById(R.id.centerView);
		
		firstName = (EditText) findViewById(R.id.firstName);
		lastName = (EditText) findViewById(R.id.lastName);
		
		phoneNumber = (EditText) findViewById(R.id.phoneNumber);
		phoneNumber.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Counts characters, not digits: 10 shows the control, while 9 or 11 hides it.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (phoneNumber.getText().length() == 10) {
					centerView.setVisibility(View.VISIBLE);
				} else {
					centerView.setVisibility(View.GONE);
				}
			}
		});

		// Silent sign-in needs all four conditions: internet, no patient in memory (ID 0), a
		// stored ID above 0 and a non-empty stored phone. After logout the stored ID is 0, so the
		// form is shown instead.
		if (ConfigHelper.internetAvailable(LoginActivity.this) == 1 && ConfigHelper.myPatient.ID == 0 && ConfigHelper.getPatientID(this) > 0 && ConfigHelper.getPatientPhone(this).length() > 0) {
			ShowProgressBar();
			
			PatientModel obj = new PatientModel();
			obj.ID = ConfigHelper.getPatientID(getApplicationContext());
			obj.PhoneNumber = ConfigHelper.getPatientPhone(getApplicationContext());
			// The two calls run in sequence, and the patient is loaded only after loginAsync
			// succeeds. Either failure hides the progress bar and leaves the form usable.
			obj.loginAsync(new TaskCallBack() {
				@Override
				public void onSuccess(Object response) throws JSONException {
					super.onSuccess(response);

					PatientModel obj = new PatientModel();
					obj.loadAsync(ConfigHelper.getPatientID(LoginActivity.this.getApplicationContext()), new TaskCallBack() {
						@Override
						public void onSuccess(Object response) throws JSONException {
							super.onSuccess(response);
							HideProgressBar();
							ConfigHelper.myPatient = (PatientModel) response;
							finish();
						}

						public void onError(Object apiResponse) {
							super.onError(apiResponse);
							HideProgressBar();
						}
					});
				}

				public void onError(Object apiResponse) {
					super.onError(apiResponse);
					HideProgressBar();
				}
			});

		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		if (ConfigHelper.myPatient.ID > 0) {
			finish();
		}
	}

	public void nextStep(View view) {
		// The progress bar is shown before the connectivity check, so the offline branch has to
		// hide it again.
		ShowProgressBar();
		if (ConfigHelper.internetAvailable(LoginActivity.this) == 1) {
			PatientModel obj = new PatientModel();
			obj.FirstName = firstName.getText().toString();
			obj.LastName = lastName.getText().toString();
			obj.PhoneNumber = phoneNumber.getText().toString();

			obj.sendVerificationCode(new TaskCallBack() {
				@Override
				public void onSuccess(Object apiResponse) throws JSONException {
					super.onSuccess(apiResponse);
					HideProgressBar();
					Intent i = new Intent(getApplicationContext(), LoginConfirmActivity.class);
					// Only the phone number is passed on; the first and last names go only to
					// sendVerificationCode.
					i.putExtra("phoneNumber", phoneNumber.getText().toString());
					startActivity(i);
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
			i.putExtra("ErrorCode", "0");
			startActivity(i);
		}
	}

}
