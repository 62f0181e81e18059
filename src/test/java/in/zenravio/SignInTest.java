/*
 * Drives sign-in under Robolectric: the guest drawer's Login entry, the phone and code screens, an
 * offline attempt, silent re-login from stored details, the patient model's calls made directly,
 * and logout. Each test checks what sign-in leaves behind: the patient id and phone that
 * ConfigHelper stores, ConfigHelper.myPatient, and the drawer menu, which switches between the
 * guest list and the signed-in list. Screens are reached through helpers inherited from
 * AppTestBase, and waitFor is used wherever the app answers later rather than at once.
 */
package in.zenravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import in.zenravio.activities.ErrorActivity;
import in.zenravio.activities.HomeActivity;
import in.zenravio.activities.LoginActivity;
import in.zenravio.activities.LoginConfirmActivity;
import in.zenravio.activities.MainActivity;
import in.zenravio.helpers.ConfigHelper;
import in.zenravio.models.PatientModel;

public class SignInTest extends AppTestBase {
    /**
     * Drawer entries while no patient is signed in; the first test checks this list before login
     * and the logout test checks it after, so both pin the same list.
     */
    private static final List<String> GUEST_MENU = Arrays.asList("Home", "Call Us", "Rate Us", "About Us", "Login");

    @Test
    public void signInFromTheDrawerWithTheTextedCode() {
        String phone = "9876500101";
        open(MainActivity.class);
        HomeActivity home = next(HomeActivity.class);
        assertEquals(GUEST_MENU, menu(home));
        drawer(home, "Login");
        LoginActivity login = next(LoginActivity.class);
        type(login.findViewById(R.id.firstName), "Meera");
        type(login.findViewById(R.id.lastName), "Iyer");
        View next = login.findViewById(R.id.centerView);
        // The nine digits "876500101" must leave Next hidden; only the full ten digits typed next
        // make it visible.
        type(login.findViewById(R.id.phoneNumber), phone.substring(1));
        assertEquals(View.GONE, next.getVisibility());
        type(login.findViewById(R.id.phoneNumber), phone);
        assertEquals(View.VISIBLE, next.getVisibility());
        click(next, "Next");

        LoginConfirmActivity confirm = next(LoginConfirmActivity.class);
        // The confirm screen shows the number behind a "+91 " prefix, e.g. "+91 9876500101".
        assertEquals("+91 " + phone, text(confirm, R.id.phoneNumber));
        View verify = confirm.findViewById(R.id.centerView);
        // A wrong code on purpose: codes drawn in DataService.sendCode run from 1000 to 9999, so
        // "0000" never matches, yet Verify is still shown for it.
        type(confirm.findViewById(R.id.phoneCode), "0000");
        assertEquals(View.VISIBLE, verify.getVisibility());
        click(verify, "Verify");
        // Rejection shows as a toast, after which the screen stays open and no patient id is
        // stored.
        waitFor(() -> "Invalid Code, please try again".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(confirm.isFinishing());
        assertEquals(0, ConfigHelper.getPatientID(app()));

        // The code last sent to this phone, read from the test's service in place of the SMS.
        type(confirm.findViewById(R.id.phoneCode), service.lastCode(phone));
        click(verify, "Verify");
        // Success shows as the confirm screen finishing; then myPatient must hold a positive id
        // and the typed first name, and that id and the phone must be stored.
        waitFor(confirm::isFinishing);
        int id = ConfigHelper.myPatient.ID;
        assertTrue(id > 0);
        assertEquals("Meera", ConfigHelper.myPatient.FirstName);
        assertEquals(id, ConfigHelper.getPatientID(app()));
        assertEquals(phone, ConfigHelper.getPatientPhone(app()));
        // Sign-in registers for push exactly once, with a message that starts with the sender id.
        assertEquals(1, ShadowLog.getLogsForTag("GCM").size());
        assertTrue(ShadowLog.getLogsForTag("GCM").get(0).msg.startsWith("registered " + ConfigHelper.SENDER_ID + ":"));

        // Once a patient is stored, resuming the login screen makes it finish.
        resume(login);
        assertTrue(login.isFinishing());
        resume(home);
        // Signed in, the menu gains My Orders, My Addresses and Share, and Logout replaces Login.
        assertEquals(Arrays.asList("Home", "My Orders", "My Addresses", "Call Us", "Rate Us", "Share", "About Us", "Logout"), menu(home));
        List<String> hits = ShadowLog.getLogsForTag("Analytics").stream().map(log -> log.msg).collect(Collectors.toList());
        // Only Splash and Home are logged as screen views; the login screens add none.
        assertEquals(Arrays.asList("UA-XXXXXXXX-X screenview: Splash", "UA-XXXXXXXX-X screenview: Home"), hits);
    }

    @Test
    public void offlineSignInOpensTheNoNetworkScreen() {
        // Going offline before the app opens makes Next open ErrorActivity, with ErrorCode passed
        // as the string "0".
        setOffline();
        open(MainActivity.class);
        drawer(next(HomeActivity.class), "Login");
        LoginActivity login = next(LoginActivity.class);
        type(login.findViewById(R.id.phoneNumber), "9876500102");
        click(login.findViewById(R.id.centerView), "Next");
        ErrorActivity error = next(ErrorActivity.class);
        assertEquals("0", error.getIntent().getStringExtra("ErrorCode"));
        assertTrue(texts(error.findViewById(android.R.id.content)).contains("No internet connection. Please check your network and try again."));
    }

    @Test
    public void storedPatientIsSignedInSilently() {
        signedInHome("9876500103");
        int id = ConfigHelper.myPatient.ID;
        // A blank model leaves only the stored id and phone, so LoginActivity must rebuild the
        // patient from them and finish without any input.
        ConfigHelper.myPatient = new PatientModel();
        LoginActivity login = open(LoginActivity.class);
        waitFor(login::isFinishing);
        assertEquals(id, ConfigHelper.myPatient.ID);
        assertEquals("9876500103", ConfigHelper.myPatient.PhoneNumber);
    }

    @Test
    public void onePatientSendsVerifiesAndLogsInAPhoneWithAPlusSign() {
        // The number already carries the +91 prefix; after the send, verify and login calls it
        // must still read "+919876500105".
        PatientModel p = new PatientModel();
        p.FirstName = "Asha Devi";
        p.LastName = "Rao";
        p.PhoneNumber = "+919876500105";
        answer(p::sendVerificationCode);
        // The texted code travels to verifyPhoneNumber in the Password field, and the answer is
        // parsed as the patient id.
        p.Password = service.lastCode("+919876500105");
        p.ID = Integer.parseInt(answer(p::verifyPhoneNumber).toString());
        assertTrue(p.ID > 0);
        assertEquals(true, answer(p::loginAsync));
        assertEquals("+919876500105", p.PhoneNumber);
    }

    @Test
    public void logoutForgetsThePatientAndHidesOrders() throws Exception {
        HomeActivity home = signedInHome("9876500104");
        // An order for this patient makes the home screen's order list visible after resume.
        HomeTest.order(ConfigHelper.myPatient.ID, 1);
        resume(home);
        View orders = home.findViewById(R.id.myListView);
        waitFor(() -> orders.getVisibility() == View.VISIBLE);

        drawer(home, "Logout");
        // Logout first asks for confirmation; the test checks the title and the Yes button, then
        // clicks Yes.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Confirm Logout?", shadowOf(dialog).getTitle().toString());
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued by the click before the checks below.
        shadowOf(Looper.getMainLooper()).idle();

        // Logout clears the stored id to 0 and the phone to "", resets myPatient, restores the
        // guest menu and hides the order list and textView2.
        assertEquals(0, ConfigHelper.getPatientID(app()));
        assertEquals("", ConfigHelper.getPatientPhone(app()));
        assertEquals(0, ConfigHelper.myPatient.ID);
        assertEquals(GUEST_MENU, menu(home));
        assertEquals(View.GONE, orders.getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.textView2).getVisibility());
        // The Login entry then opens the login screen again.
        drawer(home, "Login");
        next(LoginActivity.class);
    }
}
