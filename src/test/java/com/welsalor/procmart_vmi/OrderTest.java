/*
 * Covers the engineer's ordering path end to end: scanning products in CodeScanner, collecting
 * them in ShoppingCart, posting the order and checking inventory and past orders on the backend.
 * Several tests seed the cart directly in TinyDB through four parallel lists, keyed product_ids,
 * product_names, product_qtys and product_invs, where one index is one item. The assertions then
 * read those lists back to see what the screens saved or cleared. The backend is stopped and
 * restarted to force failures.
 */
package com.welsalor.procmart_vmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.welsalor.procmart_vmi.backend.ScriptsBackend;
import com.welsalor.procmart_vmi.host.Device;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.CameraWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    static final String GLOVES = "8901000000011";
    static final String CABLE_TIES = "8901000000028";

    /**
     * Asks the backend for one product as an AcmeCorp engineer and cuts the curr_inventory number
     * out of the answer, so ..."curr_inventory":12... becomes 12. The pattern must match the whole
     * text and . does not cross line breaks, so a multi-line answer or a missing field comes back
     * whole and fails in parseInt.
     */
    private static String inventory(String product_id) throws Exception {
        String answer = Session.backend(ServerSideScripts.product_details_link,
                "product_id=" + product_id + "&client_id=AcmeCorp&designation=Engineer");
        return answer.replaceAll(".*\"curr_inventory\":(\\d+).*", "$1");
    }

    /** From Dashboard: scans gloves (2) and cable ties (blank: 1) and places the order. */
    static void placeOrder(Device device) {
        device.tap("Create Order");
        assertTrue(device.top() instanceof CodeScanner);
        device.scan(GLOVES);
        // The add dialog appears only once the product lookup has answered, so each scan is
        // followed by a wait.
        assertTrue(device.waitFor(() -> device.find("Add This & Scan More!", 1) != null));
        // Gloves get 2; the cable ties below are added with the quantity field left blank.
        device.type("Enter Qty Here", "2");
        device.tap("Add This & Scan More!");
        device.scan(CABLE_TIES);
        assertTrue(device.waitFor(() -> device.find("Add This & CheckOut!", 1) != null));
        device.tap("Add This & CheckOut!");
        assertTrue(device.top() instanceof ShoppingCart);
        device.tap("order_button");
        assertTrue(device.waitFor(() -> device.find("Order Placed Successfully!", 1) != null));
        device.tap("OK");
        assertTrue(device.top() instanceof Dashboard);
    }

    @Test
    public void scannedProductsArePlacedAsAnOrder() throws Exception {
        Device device = Session.signIn(Session.ENGINEER);
        // Read before ordering so the drop of 2 can be checked against it.
        int gloves = Integer.parseInt(inventory(GLOVES));
        device.tap("Create Order");
        device.scan(GLOVES);
        assertTrue(device.waitFor(() -> device.find("Add This & Scan More!", 1) != null));
        String screen = device.screen();
        assertTrue(screen, screen.contains("Product Name: Safety Gloves / Current Inventory: " + gloves));
        // Two backs return to Dashboard without adding the gloves; placeOrder later scans them as
        // a new item.
        device.back();
        device.back();
        assertTrue(device.top() instanceof Dashboard);

        placeOrder(device);
        assertEquals(String.valueOf(gloves - 2), inventory(GLOVES));
        // A placed order empties the saved cart.
        assertEquals(0, new TinyDB(device.app).getListString("product_ids").size());
        // %2B is the encoded '+', so this asks for user +919876543210; the blank-quantity cable
        // ties are listed with quantity 1.
        String orders = Session.backend(ServerSideScripts.past_orders_link,
                "user_id=%2B919876543210&client_id=AcmeCorp&designation=Engineer");
        assertTrue(orders, orders.contains("\"product_id\":\"" + CABLE_TIES + "\",\"product_name\":\"Cable Ties\",\"product_qty\":\"1\""));
    }

    /** Stores a cart of one pair of gloves, of 5 in inventory, as the scanner does. */
    private static TinyDB glovesInCart(Device device) {
        TinyDB tinyDB = new TinyDB(device.app);
        // Index 0 of all four lists describes the same item, so the lists must stay the same
        // length.
        tinyDB.putListString("product_ids", new ArrayList<>(Arrays.asList(GLOVES)));
        tinyDB.putListString("product_names", new ArrayList<>(Arrays.asList("Safety Gloves")));
        tinyDB.putListInt("product_qtys", new ArrayList<>(Arrays.asList(1)));
        tinyDB.putListInt("product_invs", new ArrayList<>(Arrays.asList(5)));
        return tinyDB;
    }

    /** The camera the scanner's view has open, or null. */
    private static Camera camera(Activity scanner) throws Exception {
        // Takes the first child of the content frame as the scanner view and reads its private
        // mCameraWrapper by reflection, so this works only while the scanner view is the
        // activity's root layout.
        View view = ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        Field wrapper = BarcodeScannerView.class.getDeclaredField("mCameraWrapper");
        wrapper.setAccessible(true);
        CameraWrapper open = (CameraWrapper) wrapper.get(view);
        // A null wrapper means the camera is not open yet, which is what the test's wait loops on.
        return open == null ? null : open.mCamera;
    }

    @Test
    public void eachScanOutcomeShowsItsDialog() throws Exception {
        Device device = Session.signIn(Session.ENGINEER);
        TinyDB tinyDB = glovesInCart(device);
        device.tap("Create Order");
        // Waits for the camera to open before scanning, and keeps it so its release can be checked
        // after leaving the scanner.
        assertTrue(device.waitFor(() -> {
            try {
                return camera(device.top()) != null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
        Camera camera = camera(device.top());
        // Gloves are already in the seeded cart, so this scan raises the duplicate dialog, whose
        // CHECKOUT leads to the cart; leaving the scanner must release the camera.
        device.scan(GLOVES);
        device.tap("CHECKOUT");
        assertTrue(device.top() instanceof ShoppingCart);
        assertTrue(shadowOf(camera).isReleased());
        device.back();

        // Each scanned code and the dialog it must raise: a code already in the cart, one the
        // backend does not know, one with zero inventory, and one this engineer may not order.
        String[][] outcomes = {
                {GLOVES, "Product already in Cart!"},
                {"0000000000000", "Product Not Found!"},
                {"8901000000035", "Zero Inventory in System!"},
                {"8901000000042", "Product Not Allowed!"},
        };
        for (String[] outcome : outcomes) {
            device.scan(outcome[0]);
            assertTrue(outcome[1], device.waitFor(() -> device.screen().contains(outcome[1])));
            // The duplicate dialog's button reads SCAN ANOTHER without the exclamation mark; the
            // other three have it.
            device.tap("SCAN ANOTHER" + (outcome[0].equals(GLOVES) ? "" : "!"));
        }
        ((CodeScanner) device.top()).AsynctoMain("<html>Service unavailable</html>");
        // The non-JSON answer just handed to AsynctoMain is reported as a product not found.
        assertTrue(device.screen().contains("Product Not Found!"));
        device.tap("SCAN ANOTHER!");
        // With the backend down, the failed lookup is also reported as not found; after the
        // restart, a Wi-Fi-only device with no mobile network info still gets through.
        ScriptsBackend.stop();
        device.scan(CABLE_TIES);
        assertTrue(device.waitFor(() -> device.screen().contains("Product Not Found!")));
        device.tap("SCAN ANOTHER!");
        ScriptsBackend.start();
        Session.wifiOnly(device.app);
        device.scan(CABLE_TIES);
        assertTrue(device.waitFor(() -> device.find("Add This & Scan More!", 1) != null));
        device.back();
        // With no network the scan stops at the No Network Found dialog, and none of the outcomes
        // above changed the saved cart.
        Session.networkOff(device.app);
        device.scan(CABLE_TIES);
        assertTrue(device.screen().contains("No Network Found!"));
        device.tap("OK");
        assertEquals(Arrays.asList(GLOVES), tinyDB.getListString("product_ids"));
    }

    @Test
    public void aFailedOrderKeepsTheCartAndAPlacedOneIsNotSavedAgain() throws Exception {
        Device device = Session.signIn(Session.ENGINEER);
        TinyDB tinyDB = glovesInCart(device);
        device.launch(ShoppingCart.class);
        // With the backend down the post fails: only a toast is shown, and the saved cart still
        // holds the gloves.
        ScriptsBackend.stop();
        device.tap("order_button");
        assertTrue(device.waitFor(() -> device.screen().contains("toast: Order Not Placed!")));
        assertNull(device.find("Order Placed Successfully!", 1));
        assertEquals(Arrays.asList(GLOVES), tinyDB.getListString("product_ids"));

        ScriptsBackend.start();
        // Once the order is placed, backing out reaches the scanner with an empty saved cart, so
        // leaving ShoppingCart does not write the ordered items back.
        device.tap("order_button");
        assertTrue(device.waitFor(() -> device.find("Order Placed Successfully!", 1) != null));
        device.back();
        device.back();
        assertTrue(device.top() instanceof CodeScanner);
        assertEquals(0, tinyDB.getListString("product_ids").size());
    }

    @Test
    public void cartQuantitiesStayWithinInventoryAndTheCartIsSavedOnBack() throws Exception {
        Device device = Session.signIn(Session.ENGINEER);
        TinyDB tinyDB = new TinyDB(device.app);
        tinyDB.putListString("product_ids", new ArrayList<>(Arrays.asList(GLOVES, CABLE_TIES, "P3")));
        tinyDB.putListString("product_names", new ArrayList<>(Arrays.asList("Safety Gloves", "Cable Ties", "Third")));
        // Gloves ask for 7 with 5 in stock, so opening the cart cuts them to 5 and shows the
        // toast.
        tinyDB.putListInt("product_qtys", new ArrayList<>(Arrays.asList(7, 1, 2)));
        tinyDB.putListInt("product_invs", new ArrayList<>(Arrays.asList(5, 3, 4)));
        device.launch(ShoppingCart.class);
        String screen = device.screen();
        assertTrue(screen, screen.contains("toast: Qty of Some Products is automatically reduced to Available Inventory!"));

        // Plus at the limit keeps gloves at 5; minus on the cable ties' 1 keeps them at 1 and plus
        // makes 2; the third row is removed.
        device.tap("Plus", 1);
        device.tap("Minus", 2);
        device.tap("Plus", 2);
        device.tap("Remove", 3);
        ListView list = device.top().findViewById(R.id.cart_list);
        assertEquals(2, list.getAdapter().getCount());

        // Back saves the edited cart and returns to the scanner; the second back leaves it
        // unchanged on the way to Dashboard.
        device.back();
        assertTrue(device.top() instanceof CodeScanner);
        assertEquals(Arrays.asList(GLOVES, CABLE_TIES), tinyDB.getListString("product_ids"));
        assertEquals(Arrays.asList(5, 2), tinyDB.getListInt("product_qtys"));
        device.back();
        assertTrue(device.top() instanceof Dashboard);
        assertEquals(Arrays.asList(5, 2), tinyDB.getListInt("product_qtys"));
    }
}
