/*
 * Shows the signed-in user's past orders as an expandable list, with one group per order and that
 * order's products as its children. onCreate reads user_id, client_id and designation from TinyDB
 * and, if mobile or Wi-Fi is connected, getItems sends them as query parameters in a Volley GET.
 * The response goes to parseItems, which groups rows by an order title, sorts the titles in
 * descending string order and binds them to ViewPastOrderAdapter. The progress dialog opened in
 * getItems is closed either by parseItems or by the error listener. The create button checks
 * connectivity the same way before handing off to CodeScanner.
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
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewPastOrders extends AppCompatActivity {
    private static final String TAG = "PASTORDERS";
    /**
     * Group keys, copied from the sorted map so their order matches the order the adapter shows.
     */
    List<String> OrderTitles;
    ExpandableListAdapter PastOrdersListAdapter;
    ExpandableListView PastOrdersListView;
    /**
     * A designation of "HOD" makes each order title also carry the name and designation of the
     * user who placed it.
     */
    String client_id,designation;
    /**
     * Shared between getItems and both Volley callbacks, which must each dismiss it.
     */
    ProgressDialog loading;
    String user_id;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_past_order);
        PastOrdersListView = findViewById(R.id.expandableListView);

        Button create = findViewById(R.id.create_order);
        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                // Either mobile or Wi-Fi being connected is enough to open the scanner.
                if (isConnected(connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)) || isConnected(connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI))) {
                    create_new_order();
                }
                else {
                    // The OK listener is empty, so pressing it only closes the dialog and the user
                    // stays on this screen.
                    AlertDialog alertDialog = new AlertDialog.Builder(v.getContext()).create();
                    alertDialog.setTitle("No Network Found!");
                    alertDialog.setMessage("Please connect to the internet to continue...");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    alertDialog.show();
                }
            }
        });

        // All three values must be read before getItems runs, because it encodes them into the
        // request URL.
        TinyDB db = new TinyDB(this);
        user_id = db.getString("user_id");
        client_id = db.getString("client_id");
        designation= db.getString("designation");

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Without a connection no request is sent, so the list stays empty until the screen is
        // opened again.
        if(isConnected(connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)) || isConnected(connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI))) {
            getItems();
        }
        else {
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

    }

    /**
     * A network type the device lacks, such as mobile on a Wi-Fi-only tablet, has no info.
     */
    private static boolean isConnected(NetworkInfo info) {
        return info != null && info.getState() == NetworkInfo.State.CONNECTED;
    }

    private void getItems() {
        //showing the progress dialog
        loading = ProgressDialog.show(this, "Getting Details...", "Please Wait", false, true);
        String catURL = new String();
        try {
           catURL =  ServerSideScripts.past_orders_link +
                            "user_id=" + URLEncoder.encode(user_id, "utf-8") +
                            "&client_id=" + URLEncoder.encode(client_id, "utf-8") +
                            "&designation=" + URLEncoder.encode(designation, "utf-8");
        } catch (IOException ex) { }

        //creating a string request to send request to the url
        StringRequest stringRequest = new StringRequest(Request.Method.GET, catURL ,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Volley delivers this on the main thread, so parseItems can touch views
                        // directly.
                        parseItems(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loading.dismiss();
                        Toast.makeText(ViewPastOrders.this, "Past Orders Not Loaded!\nPlease try again.", Toast.LENGTH_LONG).show();
                    }
                });

        // Uses a 50-second timeout with zero retries; the backoff multiplier of 1 has no effect
        // because there are no retries.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 0, 1));
        // A new queue is built on each call rather than shared across calls.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);
    }

    private void parseItems(String jsonResponse) {
        // Titles are ordered by DescOrder, which is plain string order reversed. For example,
        // "Order#9" comes before "Order#10" because '9' is greater than '1' at the first differing
        // character.
        TreeMap<String,List<HashMap<String,String>>> PastOrders = new TreeMap<>(new DescOrder());
        String UserName,UserDesig;
        String OrderNo,ProdID,ProdName,ProdQty,TimeStamp,OrderTitle;

        try {
            JSONObject jobj = new JSONObject(jsonResponse);
            JSONArray jarray = jobj.getJSONArray("items");

            for(int i=0;i<jarray.length();i++){
                JSONObject jo = jarray.getJSONObject(i);
                UserName = jo.getString("user_name");
                UserDesig = jo.getString("user_desig");
                OrderNo = jo.getString("order_number");
                ProdID  = jo.getString("product_id");
                ProdName = jo.getString("product_name");
                ProdQty  = jo.getString("product_qty");
                TimeStamp = jo.getString("time_stamp");

                // Only the first 16 characters of the timestamp go into the title. Rows from one
                // order number are grouped only when their titles, including that prefix, match
                // exactly.
                if(designation.equals("HOD")) OrderTitle = "Order#" + OrderNo + " on " + TimeStamp.substring(0,16) + "\n By: " +UserName+", "+UserDesig;
                else OrderTitle = "Order#" + OrderNo + " on " + TimeStamp.substring(0,16);

                // Each response row holds one product, so rows sharing a title are appended to the
                // same child list.
                if(PastOrders.containsKey(OrderTitle)) {
                    List<HashMap<String, String>> prodList = PastOrders.get(OrderTitle);
                    HashMap<String, String> prod = new HashMap<>();
                    prod.put("product_id", ProdID);
                    prod.put("product_name", ProdName);
                    // The "Qty: " prefix is stored with the value, ready for display.
                    prod.put("product_qty", "Qty: " + ProdQty);
                    prodList.add(prod);

                    PastOrders.remove(OrderTitle);
                    PastOrders.put(OrderTitle, prodList);
                }
                else {
                    List<HashMap<String, String>> prodList = new ArrayList<>();
                    HashMap<String, String> prod = new HashMap<>();
                    prod.put("product_id", ProdID);
                    prod.put("product_name", ProdName);
                    prod.put("product_qty", "Qty: " + ProdQty);
                    prodList.add(prod);

                    PastOrders.put(OrderTitle, prodList);
                }
            }

        } catch (JSONException e) {
            // A malformed row stops parsing at that point. Rows grouped before it are still shown
            // by the code below.
            e.printStackTrace();
        }

        //prepare the list of listview sections
        OrderTitles = new ArrayList<>(PastOrders.keySet());

        //create expandable list view adapter object
        PastOrdersListAdapter = new ViewPastOrderAdapter(this, OrderTitles, PastOrders);

        //set the adapter on the expandable list view
        PastOrdersListView.setAdapter(PastOrdersListAdapter);

        //expand all the Groups
        for (int i = 0; i < PastOrdersListAdapter.getGroupCount(); i++)
            PastOrdersListView.expandGroup(i);

        // Dismissed only after the adapter is bound, so the dialog covers the whole parse.
        loading.dismiss();
    }

    public void create_new_order() {
        Intent intent = new Intent(this, CodeScanner.class);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so pressing back in the scanner does
        // not return here.
        finish();
    }

    /**
     * Swaps the operands of String.compareTo to reverse its natural order.
     */
    static class DescOrder implements Comparator<String>
    {
        @Override
        public int compare(String o1, String o2) {
            return o2.compareTo(o1);
        }
    }

}
