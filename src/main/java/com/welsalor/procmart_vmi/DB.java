/*
 * Creates and opens a local SQLite database named SalesDB with tables for products, order details
 * and user details, and offers insert, lookup, update and delete helpers over them. Each helper
 * opens the database for writing and runs a single statement.
 */
package com.welsalor.procmart_vmi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DB extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "SalesDB";

    public DB(Context context) {
        // Schema version 1; raising it triggers onUpgrade, which drops every table and so discards
        // all stored rows.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Every table has an autoincrementing ID as primary key; product_id is TEXT here but
        // INTEGER in order_details.
        db.execSQL(
                "CREATE TABLE products " +
                        " (ID INTEGER PRIMARY KEY AUTOINCREMENT, product_id TEXT, product_name TEXT, client_id TEXT, designation TEXT, curr_inventory INTEGER )"
        );

        db.execSQL(
                "CREATE TABLE order_details " +
                        " (ID INTEGER PRIMARY KEY AUTOINCREMENT, order_number INTEGER, product_id INTEGER, order_qty INTEGER, user_id TEXT, client_id TEXT, timestamp text, post_inventory INTEGER)"
        );

        db.execSQL(
                "CREATE TABLE user_details " +
                        " (ID INTEGER PRIMARY KEY AUTOINCREMENT,user_id TEXT,user_name TEXT,client_id TEXT, designation TEXT)"
        );

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS products");
        db.execSQL("DROP TABLE IF EXISTS order_details");
        db.execSQL("DROP TABLE IF EXISTS user_details");
        onCreate(db);
    }

    /**
     * Writes only product_id and product_name, leaving the other columns null. insert returns -1
     * on failure, so true means a row was added; a repeated product_id is accepted because the
     * column has no unique rule.
     */
    public boolean insert_products(String product_id, String product_name) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("product_id", product_id);
        contentValues.put("product_name", product_name);

        long result = db.insert("products", null, contentValues);

        return result != -1;
    }

    public String get_products(String product_id) {

        SQLiteDatabase db = this.getWritableDatabase();

        // An empty result leaves the cursor before the first row, which gives "N"; one or more
        // matching rows give "Y".
        Cursor cursor = db.rawQuery("select * from products where product_id = ?", new String[]{product_id});

        cursor.moveToFirst();
        boolean before_first = cursor.isBeforeFirst();
        cursor.close();
        if (before_first == true) {
            return "N";
        } else {
            return "Y";
        }

    }

    /**
     * Only user_id and client_id are written; the row's other columns stay null.
     */
    public boolean insert_order_details(String user_id, String user_name, String client_id, String designation) {

        SQLiteDatabase db = this.getWritableDatabase();
        final ContentValues insertVals = new ContentValues();

        insertVals.put("user_id", user_id);
        insertVals.put("client_id", client_id);

        long result = db.insert("order_details", null, insertVals);

        return result != -1;
    }

    public boolean insert_user_details(String user_id, String user_name, String client_id, String designation) {

        SQLiteDatabase db = this.getWritableDatabase();
        final ContentValues insertVals = new ContentValues();

        insertVals.put("user_id", user_id);
        insertVals.put("user_name", user_name);
        insertVals.put("client_id", client_id);
        insertVals.put("designation", designation);

        long result = db.insert("user_details", null, insertVals);

        return result != -1;
    }

    /**
     * Returns every user_details row in an open cursor, which the caller has to close.
     */
    public Cursor getAllData() {

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor res = db.rawQuery("select * from user_details", null);
        return res;
    }

    public boolean update_user_details(String user_id, String user_name, String client_id, String designation) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues updateVals = new ContentValues();

        updateVals.put("user_name", user_name);
        updateVals.put("client_id", client_id);
        updateVals.put("designation", designation);

        // Rows are matched by user_id; the method returns true whether or not any row changed.
        db.update("user_details", updateVals, "user_id = ?", new String[]{user_id});
        return true;
    }

    public Integer deleteData(String id) {

        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes by the ID primary key, so the count is 0 or 1.
        Integer count= db.delete("user_details", "ID = ?", new String[]{id});

        return count;
    }

}
