/*
 * Robolectric tests of order history, order detail, the address list and model saves, run against
 * the in-process service and reusing CheckoutTest's checkout, saveAddress and shown helpers.
 * twoOrders builds the shared fixture: a signed-in patient with one address, a first order moved
 * to status 8 through the service and a second order left as created, then My Orders open with
 * both rows loaded. The detail tests move between the list and detail screens, answer dialogs with
 * dialogButton and force a full layout with drawn. The last test calls the models' saveAsync and
 * fetch constructor directly, with no screen involved.
 */
package in.zenravio;

import static in.zenravio.CheckoutTest.checkout;
import static in.zenravio.CheckoutTest.saveAddress;
import static in.zenravio.CheckoutTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import in.zenravio.activities.CartActivity;
import in.zenravio.activities.ErrorActivity;
import in.zenravio.activities.HomeActivity;
import in.zenravio.activities.MyAddressListActivity;
import in.zenravio.activities.MyOrderDetailActivity;
import in.zenravio.activities.MyOrderListActivity;
import in.zenravio.activities.NewAddressActivity;
import in.zenravio.activities.SearchProductActivity;
import in.zenravio.helpers.ConfigHelper;
import in.zenravio.helpers.TaskCallBack;
import in.zenravio.models.AddressModel;
import in.zenravio.models.OrderModel;
import in.zenravio.models.PatientAddressModel;
import in.zenravio.models.PrescriptionModel;

public class OrdersTest extends AppTestBase {

    /**
     * Builds a fresh row view for the position, with no view to recycle, so the texts do not
     * depend on which rows are on screen.
     */
    private static List<String> row(ListView list, int position) {
        return texts(list.getAdapter().getView(position, null, list));
    }

    /** Lays out and draws the whole screen, as a frame does. */
    private static void drawn(Activity screen) {
        View root = screen.getWindow().getDecorView();
        // Exact 480 by 4000 pixel specs force a full measure and layout, and drawing into a bitmap
        // of the same size also runs the draw pass.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
        root.draw(new Canvas(Bitmap.createBitmap(480, 4000, Bitmap.Config.ARGB_8888)));
    }

    private static void dialogButton(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        waitFor(() -> true);
    }

    /** A signed-in patient with a saved address, a delivered order (Vitamin C x2, D3 x1) and a draft one (Cetirizine x3, Cough Syrup x1); the order list. */
    private static MyOrderListActivity twoOrders(String phone) throws Exception {
        HomeActivity home = signedInHome(phone);
        saveAddress(open(NewAddressActivity.class), "21 Lake View", "Salt Lake", "Kolkata", "700091");
        // checkout takes pairs of product ID and quantity, as the repeated cart later shows:
        // products 2 ×2 and 3 ×1 here, and products 6 ×3 and 12 ×1 for the second order.
        checkout(2, 2, 3, 1);
        get("orders/updateStatus?id=" + ConfigHelper.myOrder.ID + "&statusID=8");
        checkout(6, 3, 12, 1);
        drawer(home, "My Orders");
        MyOrderListActivity list = next(MyOrderListActivity.class);
        waitFor(() -> ((ListView) list.findViewById(R.id.myListView)).getAdapter().getCount() == 2);
        return list;
    }

    @Test
    public void orderHistoryListsEveryOrderWithNumberDateStatusAndAmount() throws Exception {
        ListView rows = twoOrders("9876520001").findViewById(R.id.myListView);
        List<List<String>> shown = List.of(row(rows, 0), row(rows, 1));
        List<List<String>> expected = new ArrayList<>();
        for (JSONObject o : service.orders.values()) {
            if (o.getInt("patientID") != ConfigHelper.myPatient.ID) continue;
            String date = DateTimeFormatter.ofPattern("MMM dd, yyyy").format(LocalDate.parse(o.getString("orderDate").substring(0, 10)));
            // Expected rows follow the service map's iteration order, so the list must show the
            // orders in that same order; the amount is "₹" plus the float total, so 510.0 gives
            // "₹510.0".
            expected.add(List.of(o.getString("orderNumber"), o.getInt("statusID") == 8 ? "Delivered" : "Draft", date, "₹" + (float) o.getDouble("totalAmount")));
        }
        assertEquals(expected, shown);
        // ₹510.0 is 2 × 150 for Vitamin C plus 210 for the D3 line; ₹183.0 is the draft's 143
        // subtotal plus 40 shipping, as the detail test shows.
        assertEquals("₹510.0", shown.get(0).get(3));
        assertEquals("₹183.0", shown.get(1).get(3));
    }

    @Test
    public void orderDetailShowsItsLinesCancelsADraftAndRepeatsACancelledOrder() throws Exception {
        MyOrderListActivity list = twoOrders("9876520002");
        ListView rows = list.findViewById(R.id.myListView);
        rows.getAdapter().getView(1, null, rows).performClick();
        MyOrderDetailActivity detail = next(MyOrderDetailActivity.class);
        int id = ConfigHelper.myOrder.ID;
        ListView lines = detail.findViewById(R.id.myListView);
        waitFor(() -> lines.getAdapter().getCount() == 2);
        // Both rows' texts are pooled and sorted, so the check holds in whichever order the two
        // lines appear.
        List<String> items = new ArrayList<>(row(lines, 0));
        items.addAll(row(lines, 1));
        items.sort(null);
        // 54.0 for three Cetirizine plus 89.0 for one Cough Syrup gives the 143.0 subtotal; 40.0
        // shipping brings the total to 183.0.
        assertEquals(List.of("Cetirizine 10mg (x3)", "Cough Syrup 100ml (x1)", "₹54.0", "₹89.0"), items);
        assertEquals(service.orders.get(id).getString("orderNumber"), text(detail, R.id.titleText));
        assertEquals("Draft", text(detail, R.id.orderStatusValue));
        assertEquals(List.of("21 Lake View", "Salt Lake", "Kolkata - 700091"), List.of(text(detail, R.id.addressLine1), text(detail, R.id.addressLine2), text(detail, R.id.addressLine3)));
        assertEquals(List.of("₹143.0", "₹40.0", "₹183.0"), List.of(text(detail, R.id.subTotalValue), text(detail, R.id.shippingValue), text(detail, R.id.totalValue)));
        ListAdapter shown = lines.getAdapter();
        // Drawing with the real lines, then an empty adapter, then the real lines again checks
        // that the list's layout height is above zero after passing through an empty state.
        for (ListAdapter lineAdapter : List.of(shown, new ArrayAdapter<String>(detail, 0), shown)) {
            lines.setAdapter(lineAdapter);
            drawn(detail);
        }
        assertTrue(lines.getLayoutParams().height > 0);

        click(detail, "Cancel Order");
        // Confirming the cancel closes the detail screen and sets the order's status to -1 in the
        // service.
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor(detail::isFinishing);
        assertEquals(-1, service.orders.get(id).getInt("statusID"));

        resume(list);
        waitFor(() -> row(rows, 1).contains("Cancelled"));
        rows.getAdapter().getView(1, null, rows).performClick();
        MyOrderDetailActivity again = next(MyOrderDetailActivity.class);
        waitFor(() -> ((ListView) again.findViewById(R.id.myListView)).getAdapter().getCount() == 2);
        // The cart is cleared first, so afterwards it holds exactly what Repeat Order added.
        ConfigHelper.myOrderDetailList.clear();
        click(again, "Repeat Order");
        Map<Integer, Float> cart = new TreeMap<>();
        // The cart is read before the dialog is answered: Repeat Order itself adds the order's
        // lines, product 6 ×3 and 12 ×1.
        ConfigHelper.myOrderDetailList.forEach((k, d) -> cart.put(k, d.quantity));
        assertEquals(Map.of(6, 3f, 12, 1f), cart);
        // Repeat Order's dialog sends the positive button to product search and the negative one
        // to the cart.
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        next(SearchProductActivity.class);
        click(again, "Repeat Order");
        dialogButton(AlertDialog.BUTTON_NEGATIVE);
        next(CartActivity.class);
    }

    @Test
    public void orderDetailOffersCancelForDraftOrOpenAndRepeatForCancelledOrDeliveredOnly() {
        // Offline, no service call succeeds, so each detail screen shows only the local
        // ConfigHelper.myOrder, given a date and an empty address.
        setOffline();
        List<String> offered = new ArrayList<>();
        for (int status = -1; status <= 9; status++) {
            ConfigHelper.myOrder = new OrderModel();
            ConfigHelper.myOrder.StatusID = status;
            ConfigHelper.myOrder.OrderDate = new Date();
            ConfigHelper.myOrder.ShippingAddressInfo = new AddressModel();
            MyOrderDetailActivity detail = open(MyOrderDetailActivity.class);
            boolean cancel = detail.findViewById(R.id.cancelOrder).getVisibility() == View.VISIBLE;
            boolean repeat = detail.findViewById(R.id.repeatOrder).getVisibility() == View.VISIBLE;
            // Each entry is the status, then " cancel " if that button shows, then " repeat " if
            // that one shows or else a single space, then the label; status 0 gives "0 cancel
            // Draft" with two spaces, and status 2 gives "2 In Review".
            offered.add(status + (cancel ? " cancel " : "") + (repeat ? " repeat " : " ") + text(detail, R.id.orderStatusValue));
        }
        assertEquals(List.of("-1 repeat Cancelled", "0 cancel  Draft", "1 cancel  Open", "2 In Review", "3 Processing", "4 Processing",
                "5 Processing", "6 Ready for Delivery", "7 Out for Delivery", "8 repeat Delivered", "9 repeat Delivered"), offered);

        // The loop's last order is reused as an Open order; cancelling it offline ends on the
        // error screen with the no-internet message.
        ConfigHelper.myOrder.StatusID = 1;
        MyOrderDetailActivity open = open(MyOrderDetailActivity.class);
        click(open, "Cancel Order");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shown(next(ErrorActivity.class)).contains("No internet"));
    }

    @Test
    public void addressesListedAndANewOneLinkedToThePatient() throws Exception {
        HomeActivity home = signedInHome("9876520003");
        drawer(home, "My Addresses");
        MyAddressListActivity list = next(MyAddressListActivity.class);
        // With no saved address, opening the list starts the new-address screen without a click.
        next(NewAddressActivity.class);
        // After returning, the still-empty list loads again; the short sleep gives it time to act,
        // and this time nothing may be started.
        resume(list);
        waitFor(() -> list.findViewById(R.id.progressView).getVisibility() == View.GONE);
        Thread.sleep(200);
        assertNull(shadowOf(list).getNextStartedActivity());
        click(list, "Add Address");
        saveAddress(next(NewAddressActivity.class), "3 Beach Road", "Besant Nagar", "Chennai", "600090");
        resume(list);
        ListView rows = list.findViewById(R.id.myListView);
        waitFor(() -> rows.getAdapter().getCount() == 1);
        click(list, "Add Address");
        saveAddress(next(NewAddressActivity.class), "9 Civil Lines", "Near Park", "Jaipur", "302006");
        resume(list);
        waitFor(() -> rows.getAdapter().getCount() == 2);

        List<String> second = List.of("9 Civil Lines", "Near Park", "Jaipur - 302006");
        assertEquals(List.of("3 Beach Road", "Besant Nagar", "Chennai - 600090"), row(rows, 0));
        assertEquals(second, row(rows, 1));
        // Asking for row 1 with row 0's view offered for recycling must still yield the second
        // address.
        assertEquals(second, texts(rows.getAdapter().getView(1, rows.getAdapter().getView(0, null, rows), rows)));
        List<String> linked = new ArrayList<>();
        // Collects, by first line, the addresses the service links to this patient, in the link
        // map's iteration order.
        for (JSONObject pa : service.patientAddresses.values())
            if (pa.getInt("patientID") == ConfigHelper.myPatient.ID) linked.add(service.addresses.get(pa.getInt("addressID")).getString("addressLine1"));
        assertEquals(List.of("3 Beach Road", "9 Civil Lines"), linked);
    }

    @Test
    public void updatesAndPrescriptionFetchThatNoScreenMakesAreAnswered() throws Exception {
        signedInHome("9876520004");
        Object[] got = new Object[1];
        // Stores each response in got[0], which is reset to null before every call so that each
        // waitFor waits for that call's own answer.
        TaskCallBack keep = new TaskCallBack() {
            @Override
            public void onSuccess(Object response) { got[0] = response; }
        };
        AddressModel address = new AddressModel();
        address.AddressLine1 = "1 Old Road";
        // A save with no ID creates the address; copying the returned ID back makes the second
        // save update the same record, as the matching ID and the service's city show.
        address.saveAsync(keep);
        waitFor(() -> got[0] != null);
        address.ID = ((AddressModel) got[0]).ID;
        address.AddressLine1 = "2 New Road";
        address.City = "Pune";
        got[0] = null;
        address.saveAsync(keep);
        waitFor(() -> got[0] != null);
        assertEquals(address.ID, ((AddressModel) got[0]).ID);
        assertEquals("2 New Road", ((AddressModel) got[0]).AddressLine1);
        assertEquals("Pune", service.addresses.get(address.ID).getString("city"));

        // The same create-then-update sequence for a patient-address link; the update's response
        // carries the linked address with its new first line.
        PatientAddressModel link = new PatientAddressModel();
        link.PatientID = ConfigHelper.myPatient.ID;
        link.AddressID = address.ID;
        got[0] = null;
        link.saveAsync(keep);
        waitFor(() -> got[0] != null);
        link.ID = ((PatientAddressModel) got[0]).ID;
        link.Name = "Home";
        got[0] = null;
        link.saveAsync(keep);
        waitFor(() -> got[0] != null);
        assertEquals("Home", ((PatientAddressModel) got[0]).Name);
        assertEquals("2 New Road", ((PatientAddressModel) got[0]).Address.AddressLine1);
        assertEquals("Home", service.patientAddresses.get(link.ID).getString("name"));

        PrescriptionModel prescription = new PrescriptionModel();
        prescription.PatientID = ConfigHelper.myPatient.ID;
        got[0] = null;
        prescription.saveAsync(keep);
        waitFor(() -> got[0] != null);
        prescription.ID = ((PrescriptionModel) got[0]).ID;
        prescription.DoctorID = 7;
        got[0] = null;
        prescription.saveAsync(keep);
        waitFor(() -> got[0] != null);
        assertEquals(7, ((PrescriptionModel) got[0]).DoctorID);
        assertEquals(7, service.prescriptions.get(prescription.ID).getInt("doctorID"));
        got[0] = null;
        // Constructing a PrescriptionModel from an ID and a callback fetches that prescription,
        // which must carry the ID, patient and doctor saved above.
        new PrescriptionModel(prescription.ID, keep);
        waitFor(() -> got[0] != null);
        PrescriptionModel fetched = (PrescriptionModel) got[0];
        assertEquals(List.of(prescription.ID, ConfigHelper.myPatient.ID, 7), List.of(fetched.ID, fetched.PatientID, fetched.DoctorID));
    }
}
