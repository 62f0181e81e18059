package in.zenravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import in.zenravio.activities.CheckoutActivity;
import in.zenravio.activities.ErrorActivity;
import in.zenravio.activities.HomeActivity;
import in.zenravio.activities.MyAddressListActivity;
import in.zenravio.activities.NewAddressActivity;
import in.zenravio.activities.ProcessCartActivity;
import in.zenravio.activities.ThankYouActivity;
import in.zenravio.helpers.ConfigHelper;
import in.zenravio.models.OrderDetailModel;
import in.zenravio.models.ProductModel;

public class CheckoutTest extends AppTestBase {

    /** Fills the cart as search's "+" does (product id, quantity pairs) and runs it to checkout. */
    static CheckoutActivity checkout(int... lines) throws Exception {
        // A fresh map per call, keyed by product id, so a product id given twice keeps only its
        // last quantity; checkout(2, 2, 1, 1) means two of product 2 and one of product 1.
        ConfigHelper.myOrderDetailList = new HashMap<>();
        for (int i = 0; i < lines.length; i += 2) {
            OrderDetailModel d = new OrderDetailModel();
            d.product = new ProductModel(service.products.get(lines[i]));
            d.productID = d.product.id;
            d.price = d.product.price;
            d.quantity = lines[i + 1];
            ConfigHelper.myOrderDetailList.put(d.productID, d);
        }
        open(ProcessCartActivity.class);
        // Asserts that processing the cart leads straight to the checkout screen.
        return next(CheckoutActivity.class);
    }

    static String shown(Activity screen) {
        // All visible texts joined by "|", so a test can search the whole screen for one phrase.
        return String.join("|", texts(screen.getWindow().getDecorView()));
    }

    /** Types an address into the new-address form and saves it; waits for the form to close. */
    static void saveAddress(NewAddressActivity form, String line1, String line2, String city, String pin) {
        type(form.findViewById(R.id.textAddressLine1), line1);
        type(form.findViewById(R.id.textAddressLine2), line2);
        type(form.findViewById(R.id.textCity), city);
        type(form.findViewById(R.id.textPostalCode), pin);
        click(form, "Save Address");
        waitFor(form::isFinishing);
    }

    static int addressId(String line1) {
        return service.addresses.values().stream().filter(a -> a.optString("addressLine1").equals(line1)).findFirst().get().optInt("id");
    }

    static JSONObject order() {
        return service.orders.get(ConfigHelper.myOrder.ID);
    }

    private static boolean visible(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void discountCodeAppliedAndRemovedWithTotalsFromTheService() throws Exception {
        signedInHome("9876510001");
        CheckoutActivity checkout = checkout(2, 2, 1, 1);
        // Shipping is charged here at 40 on a 320 subtotal, giving 360; compare the free shipping
        // on a 510 subtotal in the last test.
        assertEquals(List.of("₹320.0", "₹40.0", "₹360.0"), List.of(text(checkout, R.id.subTotalValue), text(checkout, R.id.shippingValue), text(checkout, R.id.totalValue)));
        assertTrue(!visible(checkout, R.id.discountValue));

        checkout.findViewById(R.id.discountButton).performClick();
        type(checkout.findViewById(R.id.discountCode), "FREEBIE");
        checkout.findViewById(R.id.applyDiscount).performClick();
        // An unknown code sends the app to the error screen with a generic message.
        assertTrue(shown(next(ErrorActivity.class)).contains("Something went wrong"));

        type(checkout.findViewById(R.id.discountCode), "WELCOME20");
        checkout.findViewById(R.id.applyDiscount).performClick();
        waitFor(() -> visible(checkout, R.id.discountValue));
        // 64 is a fifth of the 320 subtotal, not of the 360 total, and 360 − 64 gives the 296
        // shown.
        assertEquals("₹64.0", text(checkout, R.id.discountValue));
        assertEquals("₹296.0", text(checkout, R.id.totalValue));
        assertEquals(1, order().optInt("discountID"));
        assertEquals("Remove", text(checkout, R.id.applyDiscount));

        // The same button now reads Remove; clicking it clears the discount both on screen and in
        // the stored order.
        checkout.findViewById(R.id.applyDiscount).performClick();
        waitFor(() -> !visible(checkout, R.id.discountValue));
        assertEquals("₹360.0", text(checkout, R.id.totalValue));
        assertEquals(0, order().optInt("discountID"));
        assertEquals(360.0, order().optDouble("totalDue"), 0);
    }

    @Test
    public void discountButtonReadsApplyAboveThreeCharactersAndCancelClosesTheForm() {
        // Opened without a cart or a signed-in patient, since only the discount form's controls
        // are exercised.
        CheckoutActivity checkout = open(CheckoutActivity.class);
        TextView apply = checkout.findViewById(R.id.applyDiscount);
        checkout.findViewById(R.id.discountButton).performClick();
        assertTrue(visible(checkout, R.id.discountCode) && visible(checkout, R.id.applyDiscount) && !visible(checkout, R.id.discountButton));
        String labels = "";
        // Lengths 3, 4, 0, 7 and 1 give Cancel, Apply, Cancel, Apply, Cancel, so the button reads
        // Apply only for codes longer than three characters.
        for (String code : new String[] {"ABC", "SAVE", "", "HEALTH5", "S"}) {
            type(checkout.findViewById(R.id.discountCode), code);
            labels += apply.getText() + " ";
        }
        assertEquals("Cancel Apply Cancel Apply Cancel ", labels);

        // The last code typed was "S", so the button reads Cancel; clicking it hides the form and
        // must start no screen.
        apply.performClick();
        assertTrue(visible(checkout, R.id.discountButton) && !visible(checkout, R.id.discountCode) && !visible(checkout, R.id.applyDiscount));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void deliveryAddressAddedFirstThenPickedFromTheList() throws Exception {
        signedInHome("9876510002");
        CheckoutActivity checkout = checkout(2, 1, 1, 2);
        // No address is stored yet, so the second line shows a prompt.
        assertEquals("Update Delivery Address", text(checkout, R.id.addressLine2));
        // Tapping the address row opens the new-address form while the patient has no address, and
        // the address list once there is one.
        View addressRow = (View) checkout.findViewById(R.id.addressLine1).getParent();

        addressRow.performClick();
        saveAddress(next(NewAddressActivity.class), "12 MG Road", "Indiranagar", "Bengaluru", "560038");
        int first = addressId("12 MG Road");
        waitFor(() -> order().optInt("shippingAddressID") == first);
        // Simulates coming back to checkout so it reloads the chosen address.
        resume(checkout);
        waitFor(() -> text(checkout, R.id.addressLine1).equals("12 MG Road"));
        assertEquals("Bengaluru - 560038", text(checkout, R.id.addressLine3));

        addressRow.performClick();
        MyAddressListActivity list = next(MyAddressListActivity.class);
        click(list, "Add Address");
        saveAddress(next(NewAddressActivity.class), "7 Park Street", "Flat 2", "Kolkata", "700016");
        waitFor(() -> order().optInt("shippingAddressID") == addressId("7 Park Street"));
        resume(list);
        ListView rows = list.findViewById(R.id.myListView);
        // Waits for the reloaded list to hold both saved addresses.
        waitFor(() -> rows.getAdapter().getCount() == 2);
        rows.getAdapter().getView(0, null, rows).performClick();
        waitFor(list::isFinishing);
        assertEquals(first, order().optInt("shippingAddressID"));
        assertEquals(first, ConfigHelper.myOrder.ShippingAddressID);
        resume(checkout);
        waitFor(() -> text(checkout, R.id.addressLine1).equals("12 MG Road"));
    }

    @Test
    public void newAddressFormFlagsEmptyFieldsAndPinCodeLengthAndNeedsTheNetwork() {
        NewAddressActivity form = open(NewAddressActivity.class);
        int[] fields = {R.id.textAddressLine1, R.id.textAddressLine2, R.id.textCity, R.id.textPostalCode};
        click(form, "Save Address");
        // An empty submit flags all four fields.
        for (int id : fields) assertTrue(((TextView) form.findViewById(id)).getError() != null);

        form = open(NewAddressActivity.class);
        // The postal code has five digits, so only that field is flagged.
        String[] values = {"4 Hill Road", "Bandra", "Mumbai", "40005"};
        for (int i = 0; i < 4; i++) type(form.findViewById(fields[i]), values[i]);
        click(form, "Save Address");
        for (int i = 0; i < 4; i++) assertEquals(i == 3, ((TextView) form.findViewById(fields[i])).getError() != null);
        // Runs the main looper once, so a request or screen start caused by the rejected save
        // would show before the check below.
        waitFor(() -> true);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // With no network, even a valid six-digit code leads to the error screen and nothing is
        // stored.
        setOffline();
        type(form.findViewById(R.id.textPostalCode), "400050");
        click(form, "Save Address");
        assertTrue(shown(next(ErrorActivity.class)).contains("No internet"));
        assertTrue(service.addresses.values().stream().noneMatch(a -> a.optString("addressLine1").equals("4 Hill Road")));
    }

    @Test
    public void placedOrderIsOpenAndThanksLeadBackHome() throws Exception {
        signedInHome("9876510003");
        CheckoutActivity checkout = checkout(2, 2, 3, 1);
        assertEquals(List.of("₹510.0", "FREE", "₹510.0"), List.of(text(checkout, R.id.subTotalValue), text(checkout, R.id.shippingValue), text(checkout, R.id.totalValue)));
        // The order's status is 0 until it is placed and 1 afterwards.
        assertEquals(0, order().optInt("statusID"));

        click(checkout, "Place Order");
        ThankYouActivity thanks = next(ThankYouActivity.class);
        assertEquals(1, order().optInt("statusID"));
        click(thanks, "Back to Home");
        HomeActivity home = next(HomeActivity.class);
        // Home is started with CLEAR_TOP, and the thank-you screen finishes.
        assertTrue((home.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(thanks.isFinishing());
    }
}
