/*
 * Loads the chosen client's inventory from the backend into a list, lets the rows change it
 * through CheckInventoryAdapter, and posts the whole list back. onCreate wires the list and the
 * update button, then fetches only when a mobile or Wi-Fi network is connected. getItems hands the
 * answer to parseItems, which fills the shared InventoryList and refreshes the adapter.
 * updateItems serialises that same list, so whatever the rows changed is what reaches the server.
 * A successful post ends with a dialog whose OK returns to Dashboard through onBackPressed.
 */
package com.welsalor.procmart_vmi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inventory check for a ProcM1 Inventory Manager: lists the products of the client chosen on
 * Dashboard, lets inventory and order quantity be stepped per row, and sends them back.
 */
public class CheckInventory extends AppCompatActivity {

    private static final String TAG = "INVENTORY";

    /**
     * Both ids are read once in onCreate and sent as they are in updateItems; user_id is an empty
     * string when TinyDB holds none.
     */
    public String user_id = null;
    public String client_id = null;

    /**
     * Same list instance the adapter wraps, so its plus and minus edits are what gets sent.
     */
    ArrayList<ShoppingCartItem> InventoryList = new ArrayList<ShoppingCartItem>();
    public CheckInventoryAdapter adapter;
    /**
     * Shared by both requests: each show replaces the dialog held here, and every success and
     * error path of the current request dismisses it.
     */
    ProgressDialog loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_inventory);

        // The client is the name chosen on Dashboard, not the user's own client.
        client_id = getIntent().getStringExtra(Dashboard.INVENTORY_CLIENT_ID);
        user_id = new TinyDB(this).getString("user_id");

        ListView list = findViewById(R.id.inventory_list);
        // The adapter is handed InventoryList itself, so parseItems only appends and then calls
        // notifyDataSetChanged to show the new rows.
        adapter = new CheckInventoryAdapter(this, R.layout.check_inventory_item, InventoryList);
        list.setAdapter(adapter);

        Button update = findViewById(R.id.update_inventory);
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked again at each tap, so no post is queued while both
                // networks are down.
                if (isConnected()) {
                    updateItems();
                } else {
                    showNoNetwork();
                }
            }
        });

        // Without a network nothing is fetched and the list stays empty; an update would then post
        // the JSON text [] for the items.
        if (isConnected()) {
            getItems();
        } else {
            showNoNetwork();
        }
    }

    /**
     * Counts the device as online when either the mobile or the Wi-Fi network reports CONNECTED.
     * Each info is null-checked because getNetworkInfo returns null for a network type the device
     * lacks, as on a Wi-Fi-only tablet.
     */
    private boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED)
                || (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED);
    }

    /**
     * The OK button only closes the dialog; the screen stays as it is, and a later tap on update
     * checks the network again.
     */
    private void showNoNetwork() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("No Network Found!");
        alertDialog.setMessage("Please connect to the internet to continue...");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.show();
    }

    private void getItems() {
        // Cancelable with back, unlike the update dialog, so the wait can be left while the answer
        // is still coming; parseItems later dismisses whichever dialog loading then holds.
        loading = ProgressDialog.show(this, "Getting Inventory...", "Please Wait", false, true);
        String invURL = new String();
        try {
            // The client name is URL-encoded and appended straight after the link, which must
            // already end where the query begins; a name such as "Borneo Works" goes out as
            // client_id=Borneo+Works.
            invURL = ServerSideScripts.get_inventory_link + "client_id=" + URLEncoder.encode(client_id, "utf-8");
        } catch (IOException ex) { }

        StringRequest stringRequest = new StringRequest(Request.Method.GET, invURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        parseItems(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed load only closes the wait dialog, leaving the list empty with
                        // no message.
                        loading.dismiss();
                    }
                });
        // Volley's policy: a 50000 ms timeout, zero retries and a backoff multiplier of 1, so a
        // slow answer fails once, after about 50 seconds.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, 1));
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);
    }

    /**
     * The answer has the product lookup's shape. Every order quantity starts at 0.
     */
    private void parseItems(String jsonResponse) {
        // A malformed answer stops the loop at the first bad element: rows added before it stay,
        // and the adapter is still refreshed and the dialog dismissed below. Each row starts from
        // the product's curr_inventory value.
        try {
            JSONArray jarray = new JSONArray(jsonResponse);
            for (int i = 0; i < jarray.length(); i++) {
                JSONObject jo = jarray.getJSONObject(i);
                InventoryList.add(new ShoppingCartItem(jo.getString("product_id"),
                        jo.getString("product_name"), "0", jo.getString("curr_inventory")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Must come after the appends, since the list only redraws on this notice; rows are only
        // ever appended here, never cleared.
        adapter.notifyDataSetChanged();
        loading.dismiss();
    }

    /**
     * Posts the items, as Gson writes the list, with the client, the user and a time stamp in
     * ShoppingCart's form.
     */
    private void updateItems() {
        // Not cancelable, so the dialog stays until the post answers or fails.
        loading = ProgressDialog.show(this, "Updating Inventory", "Please Wait...", true, false);
        // Day-first local time to the second; the value sent is a single quote character followed
        // by this formatted time.
        SimpleDateFormat sdtf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        final String UpdateTimeStamp = '\'' + sdtf.format(Calendar.getInstance().getTime());
        // The list is serialised here, at the tap, so the JSON holds the row values as they stand
        // now; edits made while the post is in flight are not sent.
        final String Inventory_JSON_Text = new Gson().toJson(InventoryList);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, ServerSideScripts.update_inventory_link,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Any successful HTTP answer counts as done; its body is not read.
                        loading.dismiss();
                        UpdateComplete();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed post only closes the dialog; no message is shown and the rows
                        // keep their edits, so update can be tapped again.
                        loading.dismiss();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("inventory_details", Inventory_JSON_Text);
                params.put("client_id", client_id);
                params.put("user_id", user_id);
                params.put("time_stamp", UpdateTimeStamp);
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, 1));
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);
    }

    /**
     * The OK button goes to Dashboard, which left the back stack when it opened this screen.
     */
    public void UpdateComplete() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage("Inventory Updated Successfully!");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Goes through onBackPressed so OK and the back key both start Dashboard and
                // finish this screen.
                onBackPressed();
            }
        });
        alertDialog.show();
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(getApplicationContext(), Dashboard.class));
        // finish removes this screen from the back stack, so the stepped rows are not returned to.
        finish();
    }
}
