package in.zenravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import com.sun.net.httpserver.HttpServer;

import androidx.test.platform.app.InstrumentationRegistry;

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
import in.zenravio.helpers.TaskCallBack;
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
    private static HttpServer proxy;

    @BeforeClass
    public static void startService() {
        service = new DataService();
        service.start(0);
    }

    @AfterClass
    public static void stopService() {
        service.stop();
        if (proxy != null) proxy.stop(0);
    }

    /** Points the app at a proxy of the stand-in that answers requests whose path holds route with this status and no body. */
    protected static void failing(String route, int status) throws IOException {
        if (proxy != null) proxy.stop(0);
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", ex -> {
            int code = status;
            byte[] out = new byte[0];
            String path = ex.getRequestURI().toString().substring(1);
            if (!path.toLowerCase().contains(route.toLowerCase())) {
                HttpURLConnection c = (HttpURLConnection) new URL(service.url() + path).openConnection();
                c.setRequestMethod(ex.getRequestMethod());
                for (String h : List.of("Content-Type", "access_token"))
                    if (ex.getRequestHeaders().containsKey(h)) c.setRequestProperty(h, ex.getRequestHeaders().getFirst(h));
                byte[] body = ex.getRequestBody().readAllBytes();
                if (body.length > 0) {
                    c.setDoOutput(true);
                    c.getOutputStream().write(body);
                }
                code = c.getResponseCode();
                InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
                if (in != null) out = in.readAllBytes();
            }
            ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        proxy.start();
        ConfigHelper.DataServiceUrl = "http://127.0.0.1:" + proxy.getAddress().getPort() + "/";
    }

    /** What a model call answers: its result, or Failed with its error. */
    protected static Object answer(Consumer<TaskCallBack> call) {
        Object[] got = new Object[1];
        call.accept(new TaskCallBack() {
            @Override
            public void onSuccess(Object response) { got[0] = response; }
            @Override
            public void onError(Object error) { got[0] = new Failed(error); }
        });
        waitFor(() -> got[0] != null);
        return got[0];
    }

    protected record Failed(Object error) {}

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

    /** Waits for the next intent the app starts. */
    protected static Intent started() {
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return intent[0];
    }

    /** Waits for the next activity the app starts, checks its class and opens it. */
    protected static <T extends Activity> T next(Class<T> expected) {
        Intent intent = started();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Brings a screen back to the front, as when the screen above it closes. */
    protected static void resume(Activity screen) {
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
    }

    /** The titles the Home drawer shows, in order. */
    protected static List<String> menu(HomeActivity home) {
        ListView drawer = (ListView) home.findViewById(R.id.navigation_drawer);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) titles.addAll(texts(drawer.getAdapter().getView(i, null, drawer)));
        return titles;
    }

    /** Taps the Home drawer's entry with this title. */
    protected static void drawer(HomeActivity home, String title) {
        int position = menu(home).indexOf(title);
        assertTrue(title + " not in the drawer", position >= 0);
        ListView drawer = (ListView) home.findViewById(R.id.navigation_drawer);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, drawer.getAdapter().getItemId(position));
    }

    /** Clicks the view on the screen that shows this text. */
    protected static void click(Activity screen, String label) {
        click(screen.getWindow().getDecorView(), label);
    }

    /** Clicks the view under root that shows this text. */
    protected static void click(View root, String label) {
        View view = find(root, label);
        assertNotNull(label, view);
        assertTrue(view.performClick());
    }

    private static View find(View view, String label) {
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    protected static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** A new patient in the service, stored as the returning user; its id. */
    protected static int storedPatient(String phone) {
        get("patients/SendVerificationCode?firstName=Asha&lastName=Rao&phoneNumber=" + phone);
        int id = Integer.parseInt(get("patients/verifyPhoneNumber?phoneNumber=" + phone + "&password=" + service.lastCode(phone)));
        ConfigHelper.setPatientID(id, app());
        ConfigHelper.setPatientPhone(phone, app());
        return id;
    }

    /** Signs a new patient in the way a returning user is: stored id + phone, then the launcher. */
    protected static HomeActivity signedInHome(String phone) {
        int id = storedPatient(phone);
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
