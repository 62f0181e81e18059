/*
 * Splash screen that signs a returning patient back in before opening HomeActivity. When the
 * device is online and both a stored patient ID and phone number exist, it logs in, then loads the
 * full patient record into ConfigHelper.myPatient and opens HomeActivity. A failed load is passed
 * to the login callback's onError, so it ends the same way as a failed login: the spinner is
 * hidden and HomeActivity opens without a loaded patient. Every other case opens HomeActivity
 * straight away.
 */
package in.zenravio.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

import in.zenravio.R;
import in.zenravio.helpers.ConfigHelper;
import in.zenravio.helpers.GoogleAnalyticsHelper;
import in.zenravio.helpers.TaskCallBack;
import in.zenravio.models.PatientModel;

import org.json.JSONException;

public class MainActivity extends Activity {

	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	ProgressBar myProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);

		myProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		GoogleAnalyticsHelper.trackScreenView(this, "Splash");

		// Only a return value of 1 counts as online; any other value skips the login and opens
		// HomeActivity directly.
		if (ConfigHelper.internetAvailable(MainActivity.this) == 1) {
			int patientId = ConfigHelper.getPatientID(getApplicationContext());
			String phoneNumber = ConfigHelper
					.getPatientPhone(getApplicationContext());

			// Both values must be present: an ID of 0 or less, or an empty phone string, is
			// treated as a first run with nothing to sign in with.
			if (patientId > 0 && phoneNumber.length() > 0) {

				myProgressBar.setVisibility(ProgressBar.VISIBLE);

				PatientModel obj = new PatientModel();

				obj.ID = patientId;
				obj.PhoneNumber = phoneNumber;

				obj.loginAsync(new TaskCallBack() {
					@Override
					public void onSuccess(Object accessToken)
							throws JSONException {
						super.onSuccess(accessToken);

						// after login, load the full patient record
						PatientModel obj = new PatientModel();
						// Keeps a reference to the outer login callback so the nested load
						// callback can hand its failure to it.
						final TaskCallBack login = this;

						obj.loadAsync(
								ConfigHelper
										.getPatientID(getApplicationContext()),
								new TaskCallBack() {
									@Override
									public void onSuccess(Object response)
											throws JSONException {
										super.onSuccess(response);

										// Stored globally so later screens read the signed-in
										// patient from ConfigHelper.
										ConfigHelper.myPatient = (PatientModel) response;

										Intent i = new Intent(
												getApplicationContext(),
												HomeActivity.class);
										startActivity(i);
									}

									@Override
									public void onError(Object apiResponse) {
										super.onError(apiResponse);

										// A failed load is handled as a failed login.
										login.onError(apiResponse);
									}
								});

					}

					@Override
					public void onError(Object apiResponse) {
						super.onError(apiResponse);

						// The spinner is hidden on the UI thread because this callback is not
						// assumed to run there.
						MainActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								myProgressBar
										.setVisibility(ProgressBar.INVISIBLE);
							}
						});

						Intent i = new Intent(getApplicationContext(),
								HomeActivity.class);
						startActivity(i);
					}
				});
			} else {
				Intent i = new Intent(getApplicationContext(),
						HomeActivity.class);
				startActivity(i);
			}
		}
		else{
			Intent i = new Intent(getApplicationContext(),
					HomeActivity.class);
			startActivity(i);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
