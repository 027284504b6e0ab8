/*
 * Shows the stored cart, lets the user adjust it and submits it as an order. onCreate loads four
 * parallel lists and the user keys from TinyDB, turns each index into a ShoppingCartItem and binds
 * the items to the list view. The order button checks connectivity, stamps the time, serializes
 * the items with Gson and starts PlaceOrder, which posts a form-encoded request off the main
 * thread and reports back on it. Success runs OrderComplete, which clears both the screen and the
 * stored lists. Pressing back instead writes the adapter's current items back to the same four
 * keys through UpdateCart before opening CodeScanner.
 */
package com.welsalor.procmart_vmi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

public class ShoppingCart extends AppCompatActivity {

    private static final String TAG = "CART";

    public String user_id = null;
    public String user_name = null;
    public String client_id = null;
    public String designation = null;

    /**
     * Backing list for the adapter; the row buttons change these same item objects, so the JSON
     * built when the order is placed carries the user's quantity edits.
     */
    ArrayList<ShoppingCartItem> ShoppingCartList = new ArrayList<ShoppingCartItem>();
    /**
     * Filled on each order-button press just before PlaceOrder starts; doInBackground then reads
     * it from its worker thread.
     */
    public String Cart_JSON_Text = new String();
    /**
     * Formatted order time with an apostrophe prepended; it is set by the button handler and sent
     * as the time_stamp field.
     */
    public String OrderTimeStamp;

    /**
     * Parallel lists: index i of each describes the same product, so onCreate reads them in step
     * and UpdateCart rebuilds them in step.
     */
    public ArrayList<String> product_ids = new ArrayList<>();
    public ArrayList<String> product_names = new ArrayList<>();
    public ArrayList<Integer> product_qtys = new ArrayList<>();
    public ArrayList<Integer> product_invs = new ArrayList<>();

    public ShoppingCartAdapter adapter;
    Button create_order_button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shopping_cart);

        // Tiny DB for list of Products into key-pair datapairs
        TinyDB tinydb_cart = new TinyDB(this);
        // Shopping List
        product_ids = tinydb_cart.getListString("product_ids");
        // These three lists must be at least as long as product_ids, because the loop below
        // indexes all four with the same i.
        product_names = tinydb_cart.getListString("product_names");
        product_qtys = tinydb_cart.getListInt("product_qtys");
        product_invs = tinydb_cart.getListInt("product_invs");

        // User and client keys are read here and sent with the order; OrderComplete leaves them
        // stored.
        user_id = tinydb_cart.getString("user_id");
        user_name = tinydb_cart.getString("user_name");
        client_id = tinydb_cart.getString("client_id");
        designation = tinydb_cart.getString("designation");

        // Set to 1 when any quantity was lowered, so one toast is shown after the list is bound
        // rather than one per item.
        Integer flag = 0;
        for(int i=0; i < product_ids.size(); i++) {
            String db_id = product_ids.get(i);
            String db_name = product_names.get(i);
            String db_qty = Integer.toString(product_qtys.get(i));
            String db_inv = Integer.toString(product_invs.get(i));

            // Clamp the requested quantity to stock: qty 7 with inventory 4 becomes 4 and sets the
            // flag, while qty 3 with inventory 4 stays 3.
            if(Integer.parseInt(db_qty) > Integer.parseInt(db_inv)) {
                db_qty = db_inv;
                flag = 1;
            }

            ShoppingCartItem cartItem = new ShoppingCartItem(db_id, db_name, db_qty, db_inv);
            ShoppingCartList.add(cartItem);
        }

        create_order_button = findViewById(R.id.order_button);
        ListView list = findViewById(R.id.cart_list);

        adapter = new ShoppingCartAdapter(this, R.layout.shopping_cart_item, ShoppingCartList);
        list.setAdapter(adapter);

        if(flag == 1) {
            Toast.makeText(ShoppingCart.this, "Qty of Some Products is automatically reduced to Available Inventory!", Toast.LENGTH_LONG).show();
        }

        create_order_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is judged only by the mobile and Wi-Fi entries; if neither reports
                // CONNECTED, no request is made and a dialog is shown instead.
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // A device may lack one of the network types, in which case its info is null
                if ((mobileNetwork == null || mobileNetwork.getState() != NetworkInfo.State.CONNECTED)
                        && (wifiNetwork == null || wifiNetwork.getState() != NetworkInfo.State.CONNECTED)) {
                    AlertDialog.Builder no_network = new AlertDialog.Builder(v.getContext());
                    no_network.setTitle("No Network Found!");
                    no_network.setMessage("Please connect to the internet to continue...");
                    // The OK button only closes the dialog and leaves the cart as it is.
                    no_network.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                    AlertDialog alertDialog = no_network.create();
                    alertDialog.show();
                }
                else{
                    Date currentTime = Calendar.getInstance().getTime();
                    // Day-month-year with 24-hour time; after the next line adds the prefix, the
                    // value is an apostrophe followed by the formatted date and time.
                    SimpleDateFormat sdtf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    OrderTimeStamp = sdtf.format(currentTime);
                    OrderTimeStamp = '\''+ OrderTimeStamp;

                    Gson gson = new Gson();
                    // Serializes the current items, including quantities changed with the row
                    // buttons; Gson writes each item's four String fields as one JSON object.
                    Cart_JSON_Text = gson.toJson(ShoppingCartList);

                    // Place Order on Backend
                    new PlaceOrder().execute();
                }
            }
        });
    }

    /**
     * Builds an application/x-www-form-urlencoded body: each key and each value's toString() is
     * URL-encoded as UTF-8, and pairs are joined with '&' with no leading separator. For example,
     * the timestamp's leading apostrophe becomes %27, its space + and its colons %3A. Pair order
     * follows the JSONObject's key iterator.
     */
    public String getPostDataString(JSONObject params) throws Exception {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while(itr.hasNext()){
            String key= itr.next();
            Object value = params.get(key);

            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));

        }
        return result.toString();
    }

    /**
     * Sends the order on a background thread, while onPreExecute and onPostExecute run on the main
     * thread and handle the dialogs and toasts. It takes no parameters and reads the activity
     * fields set by the button handler.
     */
    public class PlaceOrder extends AsyncTask<String, Void, String> {

        protected ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // Indeterminate and not cancelable, so the user cannot dismiss it while the request
            // runs; onPostExecute closes it.
            progressDialog = ProgressDialog.show(ShoppingCart.this, "Placing Order", "Please Wait...", true, false);
        }

        @Override
        protected String doInBackground(String... params) {
            try{
                URL url = new URL(ServerSideScripts.create_order_link);
                String time = OrderTimeStamp;
                JSONObject postDataParams = new JSONObject();
                // The whole cart travels as one JSON string inside a single form field,
                // URL-encoded like the other values.
                postDataParams.put("cart_details", Cart_JSON_Text);
                postDataParams.put("user_id", user_id);
                postDataParams.put("client_id", client_id);
                postDataParams.put("time_stamp", time);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Connecting and reading each wait up to 15000 ms; a timeout ends in the catch
                // block and comes back as an Exception: string.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // The body must be written and the stream closed before getResponseCode, which
                // sends the request and waits for the reply.
                writer.write(getPostDataString(postDataParams));

                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();

                // Any status other than 200, including other 2xx codes, is returned as a failure
                // string such as "false : 500".
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    BufferedReader in=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuffer sb = new StringBuffer("");
                    String line="";

                    // Only the first line of the response is kept
                    if((line = in.readLine()) != null) {
                        sb.append(line);
                    }

                    in.close();
                    return sb.toString();
                }
                else {
                    return new String("false : "+responseCode);
                }
            }
            catch(Exception e){
                // Any failure, from building the URL to reading the body, is reduced to this
                // prefix plus the message, which onPostExecute recognizes.
                return new String("Exception: " + e.getMessage());
            }
        }


        @Override
        protected void onPostExecute(String result) {
            // Only the two prefixes made by doInBackground count as failure; any other body, even
            // an empty one, is treated as a placed order.
            super.onPostExecute(result);
            // A failed request places no order, so the cart stays as it is.
            if (result.startsWith("false : ") || result.startsWith("Exception: ")) {
                Toast.makeText(ShoppingCart.this, "Order Not Placed!\n" + result, Toast.LENGTH_LONG).show();
            } else {
                OrderComplete();
            }
            // The progress dialog is closed on both branches, after the success dialog or toast
            // has been shown.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Called only after a successful post. The dialog's OK button opens Dashboard and finishes
     * this activity, but the cart is cleared at once, while the dialog is still up.
     */
    public void OrderComplete() {

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage("Order Placed Successfully!");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,"OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent redirect = new Intent(ShoppingCart.this, Dashboard.class);
                startActivity(redirect);
                finish();
            }
        });
        alertDialog.show();

        // Only the four cart lists are cleared, stored and shown, so back cannot save the placed
        // items again; the user and client keys stay stored.
        ShoppingCartList.clear();
        adapter.notifyDataSetChanged();
        TinyDB tinydb_cart = new TinyDB(this);
        tinydb_cart.remove("product_ids");
        tinydb_cart.remove("product_names");
        tinydb_cart.remove("product_qtys");
        tinydb_cart.remove("product_invs");
    }

    /**
     * Rebuilds the four parallel lists from the adapter in display order, so rows removed with
     * trash drop out and edited quantities are kept. Quantity and inventory are parsed back to
     * integers; they hold decimal text from Integer.toString, so parsing is expected to succeed.
     */
    public void UpdateCart() {
        product_ids = new ArrayList<>();
        product_names = new ArrayList<>();
        product_qtys = new ArrayList<>();
        product_invs = new ArrayList<>();

        for(int i=0; i < adapter.getCount(); i++) {
            ShoppingCartItem p = adapter.getItem(i);
            String p_code = p.get_product_id();
            String p_name = p.get_product_name();
            Integer p_qty = Integer.parseInt(p.get_product_qty());
            Integer p_inv = Integer.parseInt(p.get_product_inv());

            product_ids.add(p_code);
            product_names.add(p_name);
            product_qtys.add(p_qty);
            product_invs.add(p_inv);
        }
    }

    @Override
    public void onBackPressed() {
        // The lists must be refreshed from the adapter first; otherwise the values stored would be
        // the ones loaded in onCreate, without the user's edits.
        UpdateCart();

        TinyDB tinydb_cart = new TinyDB(this);
        tinydb_cart.putListString("product_ids", product_ids);
        tinydb_cart.putListString("product_names", product_names);
        tinydb_cart.putListInt("product_qtys", product_qtys);
        tinydb_cart.putListInt("product_invs", product_invs);

        // Back opens CodeScanner and finishes this screen, in place of the default back behaviour.
        startActivity(new Intent(getApplicationContext(), CodeScanner.class));
        finish();
    }
}
