/*
 * Robolectric tests of the home screen and the screens its drawer and error handling lead to, run
 * against the in-process `service` inherited from AppTestBase. The order test seeds one order per
 * status from -1 to 9 through the static order helper, resumes home so it loads them, then checks
 * each row's text and colour against LABELS and COLOURS, both indexed by status + 1. The drawer
 * tests click an entry and inspect the intent it started, through opens. The share and error tests
 * check text that a screen builds from service data or from an intent extra.
 */
package in.zenravio;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import in.zenravio.activities.CartActivity;
import in.zenravio.activities.ErrorActivity;
import in.zenravio.activities.HomeActivity;
import in.zenravio.activities.MyAddressListActivity;
import in.zenravio.activities.MyOrderDetailActivity;
import in.zenravio.activities.MyOrderListActivity;
import in.zenravio.activities.ShareActivity;
import in.zenravio.activities.WebViewActivity;
import in.zenravio.helpers.ConfigHelper;
import in.zenravio.models.OrderDetailModel;
import in.zenravio.models.OrderModel;

public class HomeTest extends AppTestBase {
    // Home's label and colour for each status from -1 to 9, indexed by status + 1.
    private static final String[] LABELS = {"Cancelled", "Draft", "Open", "In Review", "Processing", "Processing", "Processing",
            "Ready for Delivery", "Out for Delivery", "Delivered", "Delivered"};
    /**
     * Parallel to LABELS, with eleven entries for statuses -1 to 9: status 3 maps to index 4,
     * "Processing" in myOrange, and statuses 8 and 9 both map to "Delivered" in myGreen.
     */
    private static final int[] COLOURS = {R.color.myRed, R.color.myBlue, R.color.myBlue, R.color.myOrange, R.color.myOrange,
            R.color.myOrange, R.color.myOrange, R.color.myOrange, R.color.myOrange, R.color.myGreen, R.color.myGreen};

    @Test
    public void activeOrdersAreListedWithStatusAndOpenTheirDetail() throws Exception {
        HomeActivity home = signedInHome("9876500201");
        List<OrderModel> orders = new ArrayList<>();
        String date = "";
        // Orders are created in ascending status, so orders.get(status + 1) is the order with that
        // status; date ends up holding the last order's orderDate, and every row is expected to
        // show that day.
        for (int status = -1; status <= 9; status++) {
            JSONObject order = order(ConfigHelper.myPatient.ID, status);
            orders.add(new OrderModel(order));
            date = order.getString("orderDate");
        }
        // The first ten characters are the ISO yyyy-MM-dd part of orderDate, reformatted in the
        // "MMM dd, yyyy" form the rows show.
        String day = LocalDate.parse(date.substring(0, 10)).format(DateTimeFormatter.ofPattern("MMM dd, yyyy"));
        // The orders were stored after home was created, so resuming is what lets the list load
        // see all eleven.
        resume(home);
        ListView list = (ListView) home.findViewById(R.id.myListView);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, home.findViewById(R.id.textView2).getVisibility());

        // Only statuses 1..7 are active, listed in order.
        assertEquals(7, list.getAdapter().getCount());
        // Row i holds the order with status i + 1, which is orders index i + 2; row 0 is the Open
        // order and row 6 the Out for Delivery one.
        for (int i = 0; i < 7; i++) assertRow(list.getAdapter().getView(i, null, list), orders.get(i + 2), day);
        // Statuses Home never lists get their labels from the same row binding.
        BaseAdapter every = home.new MyArrayAdapter(home, new ArrayList<>(orders));
        // This adapter holds all eleven orders, so position status + 1 is that status's order;
        // status 8, for instance, is position 9.
        for (int status : new int[] {-1, 0, 8, 9}) assertRow(every.getView(status + 1, null, list), orders.get(status + 1), day);

        // A ListView has child views only after layout, so the click waits for at least two; child
        // 1 is the In Review order, orders index 3.
        waitFor(() -> list.getChildCount() > 1);
        list.getChildAt(1).performClick();
        MyOrderDetailActivity detail = next(MyOrderDetailActivity.class);
        assertEquals(orders.get(3).ID, ConfigHelper.myOrder.ID);
        assertEquals(orders.get(3).OrderNumber, text(detail, R.id.titleText));
    }

    /**
     * A row's texts must be exactly the order number, the status label, the formatted day and one
     * empty text, in that order, and the status text's colour must equal the resolved colour
     * resource for that status.
     */
    private static void assertRow(View row, OrderModel order, String day) {
        assertEquals(Arrays.asList(order.OrderNumber, LABELS[order.StatusID + 1], day, ""), texts(row));
        TextView status = row.findViewById(R.id.orderStatus);
        assertEquals(row.getResources().getColor(COLOURS[order.StatusID + 1]), status.getCurrentTextColor());
    }

    @Test
    public void drawerEntriesOpenTheirScreens() {
        HomeActivity home = signedInHome("9876500202");
        // A cart line keyed 1 is in place before resume, so the menu and the My Cart entry are
        // checked with a non-empty cart.
        ConfigHelper.myOrderDetailList.put(1, new OrderDetailModel());
        resume(home);
        assertEquals(Arrays.asList("Home", "My Orders", "My Cart", "My Addresses", "Call Us", "Rate Us", "Share", "About Us", "Logout"),
                menu(home));

        // Each pair maps a drawer title to the activity its intent must name; the title doubles as
        // the assertion message, naming the entry that failed.
        Object[][] screens = {{"Home", HomeActivity.class}, {"My Orders", MyOrderListActivity.class}, {"My Cart", CartActivity.class},
                {"My Addresses", MyAddressListActivity.class}, {"Share", ShareActivity.class}};
        for (Object[] screen : screens) {
            assertEquals(screen[0].toString(), ((Class<?>) screen[1]).getName(), opens(home, (String) screen[0]).getComponent().getClassName());
        }
        Intent call = opens(home, "Call Us");
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+915550100000", call.getDataString());
        Intent rate = opens(home, "Rate Us");
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=in.zenravio", rate.getDataString());

        Intent about = opens(home, "About Us");
        assertEquals(WebViewActivity.class.getName(), about.getComponent().getClassName());
        assertEquals("About Us", about.getStringExtra("Title"));
        // Building WebViewActivity from the intent that About Us started checks that the screen
        // uses both extras: the title view shows Title and the WebView's last loaded URL is Url.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, about).setup().get();
        assertEquals("About Us", text(page, R.id.titleText));
        assertEquals(about.getStringExtra("Url"), shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("https://pharmacy.example/about", about.getStringExtra("Url"));

        // Logout starts nothing; it only has to show a confirmation dialog.
        drawer(home, "Logout");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void shareSendsThePatientsPromoCode() throws Exception {
        HomeActivity home = signedInHome("9876500203");
        String promo = new JSONObject(get("patients/getPatientByID?id=" + ConfigHelper.myPatient.ID)).getString("promoCode");
        drawer(home, "Share");
        ShareActivity share = next(ShareActivity.class);
        // The chooser is the latest started intent; the text to share sits in the ACTION_SEND
        // intent carried under EXTRA_INTENT.
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String shared = send.getStringExtra(Intent.EXTRA_TEXT);
        assertEquals(ConfigHelper.getShareString(), shared);
        assertTrue(shared, shared.contains("code " + promo + "."));
        assertTrue(share.isFinishing());
    }

    @Test
    public void errorScreenShowsItsLayoutAndCloses() {
        String noNetwork = "No internet connection. Please check your network and try again.";
        String generic = "Something went wrong, please try again.";
        // Each case pairs an ErrorCode extra with its expected message: "0" gives the no-network
        // text, while "5" and a missing extra give the generic one.
        String[][] cases = {{"0", noNetwork}, {"5", generic}, {null, generic}};
        for (String[] c : cases) {
            Intent intent = new Intent(app(), ErrorActivity.class);
            if (c[0] != null) intent.putExtra("ErrorCode", c[0]);
            ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
            View screen = error.findViewById(android.R.id.content);
            assertEquals(Arrays.asList(c[1], "Close"), texts(screen));
            click(screen, "Close");
            assertTrue(error.isFinishing());
        }
    }

    private static Intent opens(HomeActivity home, String title) {
        drawer(home, title);
        return started();
    }

    /** Adds an order for the patient in the service, as the app's Orders/Add POST does. */
    static JSONObject order(int patientID, int statusID) throws Exception {
        // Posts the JSON {patientID, statusID} to the service's Orders/Add and returns the
        // service's JSON reply, whose orderDate the home test reads.
        HttpURLConnection http = (HttpURLConnection) new URL(service.url() + "Orders/Add").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(new JSONObject().put("patientID", patientID).put("statusID", statusID).toString().getBytes(UTF_8));
        }
        // The body is written and its stream closed first; a 4xx or 5xx reply makes getInputStream
        // throw, which fails the calling test.
        try (InputStream in = http.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), UTF_8));
        }
    }
}
