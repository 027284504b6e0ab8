/*
 * Checks DB, the local SQLite helper, table by table on the test application: products record only
 * an id and a name, user details can be updated by user id and deleted by row ID, and order
 * details keep user and client. Each step reads back through a cursor that try-with-resources
 * closes.
 */
package com.welsalor.procmart_vmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBTest {

    @Test
    public void storesProductsUsersAndOrderDetails() {
        DB db = new DB(RuntimeEnvironment.getApplication());
        assertTrue(db.insert_products("P1", "Safety Gloves"));
        // get_products answers Y or N for whether the id is stored, not the row itself.
        assertEquals("Y", db.get_products("P1"));
        assertEquals("N", db.get_products("P2"));
        try (Cursor products = db.getReadableDatabase().rawQuery("select client_id, designation, curr_inventory from products", null)) {
            assertTrue(products.moveToFirst());
            // insert_products fills only the id and name; the other three columns stay null.
            assertTrue(products.isNull(0) && products.isNull(1) && products.isNull(2));
        }

        assertTrue(db.insert_user_details("+919876543210", "Asha Rao", "AcmeCorp", "Engineer"));
        assertTrue(db.insert_user_details("+919876543211", "Vikram Shah", "AcmeCorp", "HOD"));
        // The update is keyed by user id: the first row keeps its place and takes the new name and
        // designation.
        db.update_user_details("+919876543210", "Asha R", "AcmeCorp", "HOD");
        try (Cursor users = db.getAllData()) {
            assertEquals(2, users.getCount());
            users.moveToFirst();
            assertEquals("Asha R", users.getString(users.getColumnIndexOrThrow("user_name")));
            assertEquals("HOD", users.getString(users.getColumnIndexOrThrow("designation")));
            // deleteData takes the row's ID column as text and returns the number of rows removed:
            // 1 here, and 0 below for an ID that does not exist.
            assertEquals(Integer.valueOf(1), db.deleteData(users.getString(users.getColumnIndexOrThrow("ID"))));
        }
        assertEquals(Integer.valueOf(0), db.deleteData("99"));
        try (Cursor users = db.getAllData()) {
            assertEquals(1, users.getCount());
        }

        assertTrue(db.insert_order_details("+919876543210", "Asha Rao", "AcmeCorp", "Engineer"));
        try (Cursor orders = db.getReadableDatabase().rawQuery("select user_id, client_id from order_details", null)) {
            assertTrue(orders.moveToFirst());
            assertEquals("+919876543210", orders.getString(0));
            assertEquals("AcmeCorp", orders.getString(1));
        }
    }
}
