/*
 * Home screen shown after login. It takes the user record that LoginVerify passes as a JSON string
 * and stores the user's fields and client list in TinyDB. It then builds the screen from what
 * TinyDB holds, so it also works when opened with no extras. It seeds empty cart lists when none
 * exist, greets the user and wires the buttons by role: client id ProcM1 with designation
 * Inventory Manager gets a client spinner and a check-inventory button, and everyone else gets
 * create-order and past-orders buttons. Signing out clears the stored user and returns to
 * LoginInitiate.
 */
package com.welsalor.procmart_vmi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Dashboard extends AppCompatActivity {

    private FirebaseAuth mAuth;
    private static final String TAG = "DB";
    public Spinner ClientSpinner;
    /**
     * Extra key under which check_inventory sends the chosen client's name, not an id, to
     * CheckInventory.
     */
    public static final String INVENTORY_CLIENT_ID = "com.welsalor.procmart_vmi.INVENTORY_CLIENT_ID";
    /**
     * Must hold the same text as LoginVerify.USER_DETAILS_STRING, because LoginVerify puts the
     * extra under its own constant and this class reads it with this one.
     */
    public static final String USER_DETAILS_STRING = "com.welsalor.procmart_vmi.USER_DETAILS_STRING";

    public String UserDetailsString = null;
    public String user_id = null;
    public String user_name = null;
    public String client_id = null;
    public String designation = null;

    public void create_new_order(){
        Intent intent = new Intent(this,CodeScanner.class);
        startActivity(intent);
    }

    public void view_past_orders(){
        Intent intent = new Intent(this,ViewPastOrders.class);
        startActivity(intent);
    }

    public void check_inventory(){
        String checkInvClientName = ClientSpinner.getSelectedItem().toString();
        Intent intent = new Intent(this,CheckInventory.class);
        intent.putExtra(INVENTORY_CLIENT_ID,checkInvClientName);
        startActivity(intent);
        // Finishing takes the dashboard off the back stack.
        finish();
    }

    /**
     * Back is swallowed, so this screen stays open until a button or sign_out leaves it.
     */
    @Override
    public void onBackPressed(){
        // doNothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);

        ArrayList<String> productIds = new ArrayList<String>();
        ArrayList<String> productNames = new ArrayList<String>();
        ArrayList<Integer> productQtys = new ArrayList<Integer>();
        ArrayList<Integer> productInvs = new ArrayList<Integer>();
        ArrayList<String> clients_list = new ArrayList<String>();
        Intent networkIntent = getIntent();
        // Extras come from LoginVerify after sign-in. LoginInitiate's redirect for a returning
        // user sends none, so this parsing is skipped then.
        if(networkIntent.getExtras() != null) {
            UserDetailsString = getIntent().getStringExtra(USER_DETAILS_STRING);
            try {
                // Expected shape: element 0 is an object with user_id, user_name, client_id and
                // designation, and element 1 is an array of clients. A missing key or element
                // throws JSONException, and the rest of the block, TinyDB writes included, is
                // skipped.
                JSONArray Details_devolved = new JSONArray(UserDetailsString);
                JSONObject user_details = Details_devolved.getJSONObject(0);
                user_id = user_details.getString("user_id");
                user_name = user_details.getString("user_name");
                client_id = user_details.getString("client_id");
                designation = user_details.getString("designation");
                JSONArray clients_list_jsonarray = Details_devolved.getJSONArray(1);
                for (int i = 0; i < clients_list_jsonarray.length(); i++) {
                    // Each entry is read as text and stripped of brackets and quotes, so an entry
                    // that is itself the array ["North"] becomes North. These characters are also
                    // removed from inside names.
                    String removeBrackets = clients_list_jsonarray.getString(i).replace("[","");
                    String removeQuotes = removeBrackets.replace("\"","");
                    String client_name = removeQuotes.replace("]","");
                    clients_list.add(client_name);
                }
                TinyDB tinydb_productDetails = new TinyDB(this);
                tinydb_productDetails.putString("user_id",user_id);
                tinydb_productDetails.putString("user_name",user_name);
                tinydb_productDetails.putString("client_id",client_id);
                tinydb_productDetails.putString("designation",designation);
                tinydb_productDetails.putListString("clients_list",clients_list);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        mAuth = FirebaseAuth.getInstance();

        // When no product ids are stored, empty lists are written under all four cart keys, so
        // later reads find a list. The other three keys are reset along with product_ids, and a
        // cart that already has ids is left as it is.
        TinyDB check_if_cart_empty = new TinyDB(this);
        ArrayList<String> check_prod_details = check_if_cart_empty.getListString("product_ids");
        if(check_prod_details.size() == 0){
            check_if_cart_empty.putListString("product_ids",productIds);
            check_if_cart_empty.putListString("product_names",productNames);
            check_if_cart_empty.putListInt("product_qtys",productQtys);
            check_if_cart_empty.putListInt("product_invs",productInvs);
        }

        // The screen is built from TinyDB, not from the parsed fields, so it shows the same user
        // whether or not the intent carried details. If parsing failed, whatever TinyDB held
        // before is used.
        TinyDB tinyDetails = new TinyDB(this);
        user_id = tinyDetails.getString("user_id");
        user_name = tinyDetails.getString("user_name");
        client_id = tinyDetails.getString("client_id");
        designation = tinyDetails.getString("designation");
        ArrayList<String> clients = tinyDetails.getListString("clients_list");

        Button createOrder = findViewById(R.id.create_order);
        Button viewPastOrders = findViewById(R.id.view_orders);
        Button SignOut = findViewById(R.id.sign_out);
        TextView userDetails = findViewById(R.id.user_details);
        TextView clientDetails = findViewById(R.id.client_details);

        ClientSpinner = findViewById(R.id.spinnerClientList);
        ClientSpinner.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item,clients));
        ClientSpinner.setSelection(0);

        SignOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sign_out();
            }
        });

        String welcome = "Welcome! "+user_name;
        String registeredAs = "You are registered as "+designation+" for "+client_id+".\nPlease contact your RM at Acme Supplies if this is not correct.";
        userDetails.setText(welcome);
        clientDetails.setText(registeredAs);

        // Inventory managers of ProcM1 reuse the create-order button as CHECK INVENTORY and lose
        // past orders. The spinner stays visible for them, so they can pick which client's
        // inventory to open.
        if (client_id.equals("ProcM1") && designation.equals("Inventory Manager")) {
            Button checkInventory = findViewById(R.id.create_order);
            checkInventory.setText("CHECK INVENTORY");
            checkInventory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    check_inventory();
                }
            });
            viewPastOrders.setVisibility(View.GONE);
        }
        else {
            // Other users get no client choice, and the two order buttons keep their layout text
            // and get their order actions.
            findViewById(R.id.choose_client_static).setVisibility(View.GONE);
            ClientSpinner.setVisibility(View.GONE);
            createOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    create_new_order();
                }
            });
            viewPastOrders.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    view_past_orders();
                }
            });
        }
    }

    /**
     * Removing user_id stops LoginInitiate from redirecting here. The user's details and client
     * list are removed with it, so the next user sees none of them.
     */
    public void sign_out(){
        mAuth.signOut();
        Intent logoutIntent = new Intent(getApplicationContext(),LoginInitiate.class);
        TinyDB tinySignOut = new TinyDB(this);
        tinySignOut.remove("user_id");
        tinySignOut.remove("user_name");
        tinySignOut.remove("client_id");
        tinySignOut.remove("clients_list");
        tinySignOut.remove("designation");
        startActivity(logoutIntent);
        finish();
    }
}
