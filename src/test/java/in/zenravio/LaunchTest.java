/*
 * Launch-screen tests: a guest reaches home with patient ID 0, a stored phone number is signed in
 * from the service with an access token, and a patient load that fails or cannot be read still
 * reaches home as a guest.
 */
package in.zenravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import in.zenravio.activities.HomeActivity;
import in.zenravio.activities.MainActivity;
import in.zenravio.helpers.ConfigHelper;

public class LaunchTest extends AppTestBase {

    @Test
    public void guestLaunchOpensHome() {
        open(MainActivity.class);
        next(HomeActivity.class);
        assertEquals(0, ConfigHelper.myPatient.ID);
    }

    @Test
    public void storedPatientIsSignedInFromTheServiceFirst() {
        HomeActivity home = signedInHome("9876500001");
        assertEquals("9876500001", ConfigHelper.myPatient.PhoneNumber);
        assertTrue(ConfigHelper.myAccessToken.length() > 0);
    }

    @Test
    public void patientLoadThatFailsOrCannotBeReadStillOpensHome() throws Exception {
        int id = storedPatient("9876500002");
        failing("getPatientByID", 500);
        open(MainActivity.class);
        next(HomeActivity.class);
        // Pointing DataServiceUrl back at the service undoes the failing route; the second launch
        // then fails on a patient record with a null age.
        ConfigHelper.DataServiceUrl = service.url();
        service.patients.get(id).put("age", JSONObject.NULL);
        open(MainActivity.class);
        next(HomeActivity.class);
        assertEquals(0, ConfigHelper.myPatient.ID);
    }
}
