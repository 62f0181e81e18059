package in.zenravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dataservice.DataService;
import in.zenravio.activities.HomeActivity;
import in.zenravio.activities.MainActivity;
import in.zenravio.helpers.ConfigHelper;
import in.zenravio.models.AddressModel;
import in.zenravio.models.OrderModel;
import in.zenravio.models.PatientModel;
import in.zenravio.models.PrescriptionModel;

/**
 * Runs the app under Robolectric against the data-service stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static DataService service;

    @BeforeClass
    public static void startService() {
        service = new DataService();
        service.start(0);
    }

    @AfterClass
    public static void stopService() {
        service.stop();
    }

    @Before
    public void resetApp() {
        ConfigHelper.DataServiceUrl = service.url();
        ConfigHelper.myAccessToken = "";
        ConfigHelper.myPatient = new PatientModel();
        ConfigHelper.myPrescription = new PrescriptionModel();
        ConfigHelper.myPrescriptionImageList = new ArrayList<>();
        ConfigHelper.myOrder = new OrderModel();
        ConfigHelper.myOrderDetailList = new HashMap<>();
        ConfigHelper.myShippingAddress = new AddressModel();
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void setOffline() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Runs the main looper until the condition holds, while the app's requests are answered. */
    protected static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Waits for the next activity the app starts, checks its class and opens it. */
    protected static <T extends Activity> T next(Class<T> expected) {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    protected static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** Signs a new patient in the way a returning user is: stored id + phone, then the launcher. */
    protected static HomeActivity signedInHome(String phone) {
        get("patients/SendVerificationCode?firstName=Asha&lastName=Rao&phoneNumber=" + phone);
        int id = Integer.parseInt(get("patients/verifyPhoneNumber?phoneNumber=" + phone + "&password=" + service.lastCode(phone)));
        ConfigHelper.setPatientID(id, app());
        ConfigHelper.setPatientPhone(phone, app());
        open(MainActivity.class);
        HomeActivity home = next(HomeActivity.class);
        assertEquals(id, ConfigHelper.myPatient.ID);
        return home;
    }

    /** A request of the test's own to the stand-in, as a caller other than the app makes it. */
    protected static String get(String path) {
        try (InputStream in = new URL(service.url() + path).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    protected static void type(View view, String text) {
        ((TextView) view).setText(text);
    }

    /** The texts of the visible TextViews under a view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    protected static String text(Activity screen, int id) {
        View view = screen.findViewById(id);
        assertNotNull(view);
        return ((TextView) view).getText().toString();
    }
}
