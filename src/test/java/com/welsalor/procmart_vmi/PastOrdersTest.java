/*
 * Checks ViewPastOrders through its list view and adapter: orders placed by the engineer appear as
 * expanded groups in descending title order with their lines, an HOD sees who ordered, a
 * Wi-Fi-only device loads the screen, and a failed load ends the wait. The last test feeds
 * parseItems a hand-made answer by reflection to pin down how lines are grouped and titled.
 */
package com.welsalor.procmart_vmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.welsalor.procmart_vmi.backend.ScriptsBackend;
import com.welsalor.procmart_vmi.host.Device;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PastOrdersTest {

    private static ExpandableListView openPastOrders(Device device) {
        device.tap("View Past Orders");
        ExpandableListView list = device.top().findViewById(R.id.expandableListView);
        // Waiting for an adapter waits for the load to finish.
        assertTrue(device.waitFor(() -> list.getExpandableListAdapter() != null));
        return list;
    }

    @Test
    public void placedOrdersAreListedNewestFirstAndAnHodSeesWhoOrdered() throws Exception {
        Device device = Session.signIn(Session.ENGINEER);
        OrderTest.placeOrder(device);
        OrderTest.placeOrder(device);
        ExpandableListView list = openPastOrders(device);
        ExpandableListAdapter orders = list.getExpandableListAdapter();
        // The backend holds orders besides the two just placed, so only a lower bound is checked.
        assertTrue(orders.getGroupCount() >= 3);
        for (int group = 0; group < orders.getGroupCount(); group++) {
            assertTrue(list.isGroupExpanded(group));
            if (group > 0) {
                // Titles compare as text, strictly descending, so adjacent groups never share a
                // title.
                assertTrue(orders.getGroup(group - 1).toString().compareTo(orders.getGroup(group).toString()) > 0);
            }
        }
        // The two newest groups are the orders just placed: gloves at quantity 2 first, then the
        // cable ties at 1, each quantity already labelled.
        for (int group = 0; group < 2; group++) {
            assertEquals(2, orders.getChildrenCount(group));
            HashMap<?, ?> gloves = (HashMap<?, ?>) orders.getChild(group, 0);
            assertEquals("Safety Gloves", gloves.get("product_name"));
            assertEquals("Qty: 2", gloves.get("product_qty"));
            assertEquals("Qty: 1", ((HashMap<?, ?>) orders.getChild(group, 1)).get("product_qty"));
        }
        device.back();
        device.tap("sign_out");

        device = Session.signIn(Session.HOD);
        orders = openPastOrders(device).getExpandableListAdapter();
        // For an HOD, each title ends with a second line naming the orderer and their designation.
        assertTrue(orders.getGroup(0).toString(), orders.getGroup(0).toString().endsWith("\n By: Asha Rao, Engineer"));
        device.tap("Create Order");
        assertTrue(device.top() instanceof CodeScanner);
    }

    @Test
    public void aWifiOnlyDeviceOpensPastOrdersAndAFailedLoadEndsTheWait() throws Exception {
        Device device = Session.signIn(Session.ENGINEER);
        Session.wifiOnly(device.app);
        openPastOrders(device);
        device.tap("Create Order");
        assertTrue(device.top() instanceof CodeScanner);
        device.back();

        ScriptsBackend.stop();
        device.tap("View Past Orders");
        // The failure shows a toast and must also close the wait dialog.
        assertTrue(device.waitFor(() -> device.screen().contains("toast: Past Orders Not Loaded!")));
        assertFalse(((ViewPastOrders) device.top()).loading.isShowing());
    }

    @Test
    public void linesOfOneOrderFormOneGroupInDescendingTitleOrder() throws Exception {
        Device device = Session.signIn(Session.ENGINEER);
        ExpandableListView list = openPastOrders(device);
        Method parseItems = ViewPastOrders.class.getDeclaredMethod("parseItems", String.class);
        parseItems.setAccessible(true);
        String line = "{\"user_name\":\"A\",\"user_desig\":\"Engineer\",\"order_number\":\"%s\",\"product_id\":\"%s\","
                + "\"product_name\":\"N\",\"product_qty\":\"1\",\"time_stamp\":\"%s\"}";
        // Three lines: two for order 12 that differ only in their seconds, and one for order 3.
        parseItems.invoke(device.top(), "{\"items\":[" + String.format(line, "12", "P1", "02-12-2026 10:00:00") + ","
                + String.format(line, "3", "P2", "01-12-2026 10:00:00") + ","
                + String.format(line, "12", "P3", "02-12-2026 10:00:59") + "]}");
        ExpandableListAdapter orders = list.getExpandableListAdapter();
        assertEquals(2, orders.getGroupCount());
        // Titles drop the seconds, so both order-12 lines share one title and one group. Groups
        // sort as text, descending: "Order#3" comes before "Order#12" because the character 3 is
        // greater than 1.
        assertEquals("Order#3 on 01-12-2026 10:00", orders.getGroup(0));
        assertEquals("Order#12 on 02-12-2026 10:00", orders.getGroup(1));
        assertEquals(2, orders.getChildrenCount(1));
        // Lines keep their order within a group: P3, given third, is the group's second child
        // after P1.
        assertEquals("P3", ((HashMap<?, ?>) orders.getChild(1, 1)).get("product_id"));
    }
}
