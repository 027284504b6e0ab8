/*
 * Drives the inventory manager's check through the app and backend: it opens CheckInventory for a
 * client picked on Dashboard, steps the first row, posts the update, then reads the result back
 * from the backend and from a freshly opened screen. A second test checks that both steppers stop
 * at zero, that back returns to Dashboard, and that a missing network is reported.
 */
package com.welsalor.procmart_vmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.welsalor.procmart_vmi.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckInventoryTest {

    static final String WELDING_RODS = "8901000000042";

    /**
     * Picks the client by its position in the spinner, then waits until the first inventory row
     * exists, which means the list has been fetched and drawn.
     */
    private static void openCheckInventory(Device device, int client) {
        device.pick("spinnerClientList", client);
        device.tap("CHECK INVENTORY");
        assertTrue(device.top() instanceof CheckInventory);
        assertTrue(device.waitFor(() -> device.find("inventory", 1) != null));
    }

    private static String shown(Device device, String id) {
        return ((TextView) device.find(id, 1)).getText().toString();
    }

    @Test
    public void steppedInventoryAndOrderAreSentToTheBackend() throws Exception {
        Device device = Session.signIn(Session.INVENTORY_MANAGER);
        // An inventory manager's Dashboard has no past-orders button and starts on the AcmeCorp
        // client.
        assertNull(device.find("view_orders", 1));
        assertTrue(device.screen().contains("spinnerClientList: {AcmeCorp}"));
        openCheckInventory(device, 1);
        assertTrue(device.screen().contains(WELDING_RODS + " / Welding Rods"));
        int before = Integer.parseInt(shown(device, "inventory"));
        assertEquals("0", shown(device, "ord_qty"));

        // Two plus and one minus leave the inventory one above where it started, and the order
        // quantity goes from 0 to 1; the order is checked in the backend's past orders and the
        // inventory on reopening.
        device.tap("Inventory plus");
        device.tap("Inventory plus");
        device.tap("Inventory minus");
        device.tap("Order plus");
        device.tap("update_inventory");
        assertTrue(device.waitFor(() -> device.find("Inventory Updated Successfully!", 1) != null));
        device.tap("OK");
        assertTrue(device.top() instanceof Dashboard);

        // Asked as an HOD of Borneo Works, the client at spinner position 1, the backend lists the
        // stepped order as a one-unit line for the welding rods.
        String orders = Session.backend(ServerSideScripts.past_orders_link,
                "user_id=x&client_id=Borneo+Works&designation=HOD");
        assertTrue(orders, orders.contains("\"product_id\":\"" + WELDING_RODS + "\",\"product_name\":\"Welding Rods\",\"product_qty\":\"1\""));
        openCheckInventory(device, 1);
        assertEquals(String.valueOf(before + 1), shown(device, "inventory"));
    }

    @Test
    public void inventoryAndOrderStopAtZeroAndBackReturnsToDashboard() throws Exception {
        Device device = Session.signIn(Session.INVENTORY_MANAGER);
        openCheckInventory(device, 0);
        assertTrue(device.screen().contains("8901000000035 / Dust Masks"));
        // Row 3 holds the dust masks, whose scan in the order tests reports zero inventory; both
        // counts must stay at 0 rather than go negative.
        device.tap("Inventory minus", 3);
        assertEquals("0", ((TextView) device.find("inventory", 3)).getText().toString());
        device.tap("Order minus", 3);
        assertEquals("0", ((TextView) device.find("ord_qty", 3)).getText().toString());
        device.back();
        assertTrue(device.top() instanceof Dashboard);

        // With both networks down, tapping CHECK INVENTORY again ends on the No Network Found
        // dialog.
        Session.networkOff(device.app);
        device.tap("CHECK INVENTORY");
        assertTrue(device.screen().contains("No Network Found!"));
    }
}
