/*
 * Robolectric tests of product search, the cart and the path from cart to a draft order, run
 * against the in-process service. Static helpers build fresh row views from the shared list, click
 * a row's add or remove control and wait for a keyword's results, while cart reads
 * ConfigHelper.myOrderDetailList as product ID to quantity. Because the cart lives in
 * ConfigHelper, quantities added on the search screen carry over to the cart and checkout screens.
 * The tests compare screen text, the cart map and the records the service stored, including
 * uploaded prescription images decoded back to their sizes.
 */
package in.zenravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import in.zenravio.activities.CartActivity;
import in.zenravio.activities.CheckoutActivity;
import in.zenravio.activities.ErrorActivity;
import in.zenravio.activities.HomeActivity;
import in.zenravio.activities.LoginActivity;
import in.zenravio.activities.MainActivity;
import in.zenravio.activities.ProcessCartActivity;
import in.zenravio.activities.SearchProductActivity;
import in.zenravio.activities.UploadPrescriptionActivity;
import in.zenravio.helpers.ConfigHelper;
import in.zenravio.models.OrderDetailModel;
import in.zenravio.models.PrescriptionImageModel;
import in.zenravio.models.PrescriptionModel;
import in.zenravio.models.ProductModel;

public class ShoppingTest extends AppTestBase {
    /**
     * Row controls that add or remove one unit of the row's product.
     */
    static final int ADD = R.id.addProduct, REMOVE = R.id.removeProduct;

    static ListView list(Activity a) {
        return a.findViewById(R.id.myListView);
    }

    static View row(Activity a, int pos) {
        return list(a).getAdapter().getView(pos, null, list(a));
    }

    static void tap(Activity a, int pos, int control) {
        row(a, pos).findViewById(control).performClick();
    }

    /**
     * Scans positions until the adapter's item ID equals the product ID, so cart rows can be found
     * without assuming their order; the product must be listed.
     */
    static int at(Activity a, int productId) {
        for (int i = 0; ; i++) if (list(a).getAdapter().getItemId(i) == productId) return i;
    }

    static HomeActivity guestHome() {
        open(MainActivity.class);
        return next(HomeActivity.class);
    }

    static SearchProductActivity search(HomeActivity home, String keyword) {
        click(home, "Search Medicines");
        SearchProductActivity s = next(SearchProductActivity.class);
        find(s, keyword);
        return s;
    }

    static void find(Activity s, String keyword) {
        // Waits until the list's adapter is a different object from the one held before typing,
        // which is when this keyword's results are in place.
        Adapter before = list(s).getAdapter();
        type(s.findViewById(R.id.keywordText), keyword);
        waitFor(() -> list(s).getAdapter() != before);
    }

    static CartActivity viewCart(SearchProductActivity s) {
        click(s, "View Cart");
        return next(CartActivity.class);
    }

    static Map<Integer, Float> cart() {
        Map<Integer, Float> out = new HashMap<>();
        // Maps product ID to quantity for each cart line, so a test can compare the whole cart
        // with one Map.of.
        for (OrderDetailModel line : ConfigHelper.myOrderDetailList.values()) out.put(line.productID, line.quantity);
        return out;
    }

    static void assertBar(Activity a, String count, String amount) {
        assertEquals(count, text(a, R.id.cartCount));
        assertEquals(amount, text(a, R.id.cartAmount));
    }

    static JSONObject orderOf(int patientId) throws Exception {
        // Returns the first order the service holds for the patient, or fails with an
        // AssertionError when there is none.
        for (JSONObject o : service.orders.values()) if (o.getInt("patientID") == patientId) return o;
        throw new AssertionError("no order");
    }

    static void pick(UploadPrescriptionActivity u, int w, int h) {
        // The URI is keyed by width alone, so each pick within a test uses a different width.
        Uri uri = Uri.parse("content://photos/" + w);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The PNG bytes are registered under the URI, so the screen can read them through the
        // content resolver once the picker result arrives.
        shadowOf(app().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        click(u, "Add Photo");
        Intent started = shadowOf(u).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
        assertEquals("image/*", started.getType());
        // Returns the URI as a successful result of the picker intent that Add Photo started.
        shadowOf(u).receiveResult(started, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void searchListsProductsMatchingATwoWordKeywordWithCartQuantity() {
        SearchProductActivity s = search(guestHome(), "vitamin");
        assertEquals(2, list(s).getCount());
        tap(s, 0, ADD);
        // The single "vitamin c" row shows quantity 1 because the cart kept the earlier tap.
        find(s, "vitamin c");
        assertEquals(1, list(s).getCount());
        assertEquals(Arrays.asList("Vitamin C 500mg", "Bottle of 60", "150.0", "-", "1", "+"), texts(row(s, 0)));
    }

    @Test
    public void offlineSearchOpensTheNoNetworkScreen() {
        HomeActivity home = guestHome();
        setOffline();
        click(home, "Search Medicines");
        ErrorActivity error = next(ErrorActivity.class);
        assertEquals("0", error.getIntent().getStringExtra("ErrorCode"));
        assertTrue(texts(error.getWindow().getDecorView()).get(0).startsWith("No internet connection"));
    }

    @Test
    public void searchRowsChangeTheCartByOneUnitAndTheBarFollows() {
        SearchProductActivity s = search(guestHome(), "vitamin");
        tap(s, 0, ADD);
        tap(s, 0, ADD);
        tap(s, 1, ADD);
        // Row 0 is product 2 and row 1 is product 3; the bar counts units, 2 + 1 = 3, and sums
        // prices, 2 × 150 + 210 = 510.
        assertEquals(Map.of(2, 2f, 3, 1f), cart());
        assertBar(s, "3", "\u20B9510.0");
        tap(s, 1, REMOVE);
        assertEquals(Map.of(2, 2f), cart());
        // Removing at zero leaves the cart unchanged and the row shows 0; the bar is now 2 units,
        // 2 × 150 = 300.
        tap(s, 1, REMOVE);
        assertEquals(Map.of(2, 2f), cart());
        assertEquals("0", ((TextView) row(s, 1).findViewById(R.id.productQuantity)).getText().toString());
        assertBar(s, "2", "\u20B9300.0");
        tap(s, 0, REMOVE);
        tap(s, 0, REMOVE);
        assertTrue(cart().isEmpty());
        // Once the cart is empty, the cart bar is hidden.
        assertEquals(View.GONE, s.findViewById(R.id.cartView).getVisibility());
    }

    @Test
    public void cartRowsChangeLinesAndDropThemAtZero() {
        SearchProductActivity s = search(guestHome(), "omeprazole");
        tap(s, 0, ADD);
        find(s, "cough");
        tap(s, 0, ADD);
        CartActivity c = viewCart(s);
        assertEquals(2, list(c).getCount());
        // After this add the cart is product 10 ×2 and product 12 ×1, ₹199.5 in all.
        tap(c, at(c, 10), ADD);
        assertEquals(Map.of(10, 2f, 12, 1f), cart());
        assertBar(c, "3", "\u20B9199.5");
        tap(c, at(c, 12), REMOVE);
        assertEquals(Map.of(10, 2f), cart());
        assertEquals(1, list(c).getCount());
        // Dropping product 12 removes its row and its 89.0 from the total, leaving 2 × 55.25 =
        // 110.5.
        assertBar(c, "2", "\u20B9110.5");
        tap(c, 0, REMOVE);
        tap(c, 0, REMOVE);
        assertTrue(cart().isEmpty());
        assertEquals(0, list(c).getCount());
        assertEquals(View.GONE, c.findViewById(R.id.cartView).getVisibility());
    }

    @Test
    public void cartButtonFollowsPrescriptionLinesAndAGuestIsSentToSignIn() {
        SearchProductActivity s = search(guestHome(), "500mg");
        tap(s, 0, ADD);
        tap(s, 2, ADD);
        CartActivity c = viewCart(s);
        assertEquals("Paracetamol 500mg", texts(row(c, at(c, 1))).get(0));
        assertEquals("Amoxicillin 500mg", texts(row(c, at(c, 4))).get(0));
        // With Amoxicillin, product 4, in the cart the button asks for a prescription upload;
        // after its removal it reads Checkout.
        assertEquals("Upload Prescription", text(c, R.id.nextStep));
        tap(c, at(c, 4), REMOVE);
        assertEquals("Checkout", text(c, R.id.nextStep));
        // A guest pressing Checkout passes through ProcessCartActivity to the login screen.
        c.findViewById(R.id.nextStep).performClick();
        next(ProcessCartActivity.class);
        next(LoginActivity.class);
    }

    @Test
    public void prescriptionPhotosAreUploadedUnderTheOrdersPrescription() throws Exception {
        SearchProductActivity s = search(signedInHome("9876510010"), "500mg");
        tap(s, 2, ADD);
        tap(s, 0, ADD);
        CartActivity c = viewCart(s);
        c.findViewById(R.id.nextStep).performClick();
        UploadPrescriptionActivity u = next(UploadPrescriptionActivity.class);
        // Next with no photo only shows a toast and starts nothing.
        click(u, "Next");
        assertEquals("Please add a photo of your prescription", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(u).getNextStartedActivity());
        pick(u, 40, 30);
        pick(u, 50, 20);
        assertEquals(2, ((ViewGroup) u.findViewById(R.id.thumbnailList)).getChildCount());
        click(u, "Next");
        next(ProcessCartActivity.class);
        next(CheckoutActivity.class);
        // The order's prescriptionID links it to the prescription the upload created, whose stored
        // images must decode back to the two picked sizes.
        int prescription = orderOf(ConfigHelper.myPatient.ID).getInt("prescriptionID");
        assertTrue(prescription > 0);
        Set<String> sizes = new HashSet<>();
        for (byte[] image : service.prescriptionImages.get(prescription)) {
            Bitmap b = BitmapFactory.decodeByteArray(image, 0, image.length);
            sizes.add(b.getWidth() + "x" + b.getHeight());
        }
        assertEquals(Set.of("40x30", "50x20"), sizes);

        // A doctor is added to the stored prescription, so the fetched model's Doctor and Images
        // can both be compared with the service's records.
        service.prescriptions.get(prescription).put("doctor", new JSONObject().put("firstName", "Meera").put("phoneNumber", "9800000001"));
        PrescriptionModel fetched = (PrescriptionModel) answer(call -> new PrescriptionModel(prescription, call));
        assertEquals("9800000001", fetched.Doctor.PhoneNumber);
        Set<String> urls = new HashSet<>();
        for (PrescriptionImageModel image : fetched.Images) urls.add(image.ImageUrl);
        Set<String> stored = new HashSet<>();
        for (JSONObject image : service.images.values())
            if (image.getInt("prescriptionID") == prescription) stored.add(image.getString("imageUrl"));
        assertEquals(2, stored.size());
        assertEquals(stored, urls);
    }

    @Test
    public void failedUploadOrderOrStatusUpdateOpensTheErrorScreen() throws Exception {
        SearchProductActivity s = search(signedInHome("9876510012"), "500mg");
        tap(s, 0, ADD);
        PrescriptionImageModel photo = new PrescriptionImageModel();
        // A photo placed straight into ConfigHelper.myPrescriptionImageList gives
        // ProcessCartActivity an image to upload without the upload screen.
        photo.image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ConfigHelper.myPrescriptionImageList.add(photo);
        // An upload answered with an empty body, then an order and a status update the service fails.
        for (String route : List.of("prescriptionImages/upload", "Orders/Add", "orders/updateStatus")) {
            // Each round points one route at a failure, with 200 for the upload and 500 for the
            // others, then runs ProcessCartActivity from the start.
            failing(route, route.startsWith("prescription") ? 200 : 500);
            open(ProcessCartActivity.class);
            next(ErrorActivity.class);
        }
    }

    @Test
    public void failedSearchLetsTheNextOneShowItsResults() throws Exception {
        click(guestHome(), "Search Medicines");
        SearchProductActivity s = next(SearchProductActivity.class);
        failing("getListByKeyword", 500);
        type(s.findViewById(R.id.keywordText), "vit");
        next(ErrorActivity.class);
        // Pointing DataServiceUrl back at the service undoes the failing route; the next search
        // must clear the progress view and show its results.
        ConfigHelper.DataServiceUrl = service.url();
        find(s, "vitamin");
        assertEquals(View.GONE, s.findViewById(R.id.progressView).getVisibility());
        assertEquals("Vitamin C 500mg", ((ProductModel) list(s).getAdapter().getItem(0)).name);
    }

    @Test
    public void signedInCartBecomesADraftOrderWhoseTotalsCheckoutShows() throws Exception {
        SearchProductActivity s = search(signedInHome("9876510011"), "500mg");
        tap(s, 0, ADD);
        tap(s, 0, ADD);
        tap(s, 0, ADD);
        // Three taps on row 0 and one on row 1 give products 1 ×3 and 2 ×1; the draft, status 0,
        // holds those lines, and totalDue 250 is the 210 subtotal (3 × 20 + 150) plus 40 shipping.
        tap(s, 1, ADD);
        CartActivity c = viewCart(s);
        c.findViewById(R.id.nextStep).performClick();
        next(ProcessCartActivity.class);
        CheckoutActivity checkout = next(CheckoutActivity.class);
        JSONObject order = orderOf(ConfigHelper.myPatient.ID);
        assertEquals(0, order.getInt("statusID"));
        Map<Integer, Double> lines = new HashMap<>();
        for (JSONObject d : service.orderDetails.values())
            if (d.getInt("orderID") == order.getInt("id")) lines.put(d.getInt("productID"), d.getDouble("quantity"));
        assertEquals(Map.of(1, 3.0, 2, 1.0), lines);
        assertEquals(250.0, order.getDouble("totalDue"), 0);
        assertEquals("\u20B9210.0", text(checkout, R.id.subTotalValue));
        assertEquals("\u20B940.0", text(checkout, R.id.shippingValue));
        assertEquals("\u20B9250.0", text(checkout, R.id.totalValue));
    }

    @Test
    public void recycledRowsShowAndAddTheirOwnItem() {
        SearchProductActivity s = search(guestHome(), "vitamin");
        Adapter a = list(s).getAdapter();
        // Position 1 is built on top of position 0's view; the recycled view must show product 3,
        // and its add button must add product 3, not the product the view first held.
        View recycled = a.getView(1, a.getView(0, null, list(s)), list(s));
        assertEquals("Vitamin D3 1000IU", texts(recycled).get(0));
        recycled.findViewById(ADD).performClick();
        assertEquals(Map.of(3, 1f), cart());
        tap(s, 0, ADD);
        CartActivity c = viewCart(s);
        a = list(c).getAdapter();
        // The same check runs on the cart, whose row order is not assumed, so the expected item is
        // read from the adapter; its quantity rises to 2, giving 3 units in the cart.
        recycled = a.getView(1, a.getView(0, null, list(c)), list(c));
        ProductModel second = (ProductModel) a.getItem(1);
        assertEquals(second.name, texts(recycled).get(0));
        recycled.findViewById(ADD).performClick();
        assertEquals(2f, ConfigHelper.myOrderDetailList.get(second.id).quantity, 0);
        assertEquals(3, cart().values().stream().mapToInt(Float::intValue).sum());
    }
}
