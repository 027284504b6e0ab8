/*
 * Scans barcodes with the camera and builds a cart held in four parallel lists of product ids,
 * names, order quantities and inventories, which are saved to and read from TinyDB. onResume
 * reloads the lists with the user's client_id and designation, then starts the camera once
 * permission is granted. Each scan reaches handleResult, which warns about a product already in
 * the lists or, when a network is up, runs Get_Product_Details, whose response body goes to
 * AsynctoMain to pick one of four dialogs. Dialog buttons either append one entry to all four
 * lists and resume scanning, or save the lists and open ShoppingCart. In this class entries are
 * only appended to all four lists together, which keeps their indexes aligned.
 */
package com.welsalor.procmart_vmi;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.Result;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CodeScanner extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView scannerView;
    private ProgressDialog ProdDetailsProgress;
    private static final String TAG = "SCANNER";

    /**
     * Text of the most recent scan; the dialogs show it, and the found dialog appends it rather
     * than the id the server returned.
     */
    public String product_id = new String();
    public String product_name = new String();
    /**
     * product_name and curr_inventory are filled by AsynctoMain from the latest lookup and read
     * when the user adds the item.
     */
    public Integer curr_inventory = null;
    public String client_id =null;
    public String designation=null;

    /**
     * Parallel cart lists: index i in each describes the same product. They are replaced by the
     * stored copies in onResume.
     */
    ArrayList<String> product_ids = new ArrayList<>();
    ArrayList<String> product_names = new ArrayList<>();
    ArrayList<Integer> product_qtys = new ArrayList<>();
    ArrayList<Integer> product_invs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scannerView = new ZXingScannerView(this);
        setContentView(scannerView);

        getIntent();

        // On API 23 and later the camera permission is asked for at start if missing; the answer
        // arrives in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!checkPermission()) {
                requestPermission();
            }
        }

    }

    private static final int REQUEST_CAMERA = 1;
    private static int camId;

    private boolean checkPermission() {
        return (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Reads the stored lists back each time the screen comes to the front, replacing those in
        // memory, so later scans append to what was saved last.
        TinyDB tinydb = new TinyDB(CodeScanner.this);
        product_ids = tinydb.getListString("product_ids");
        product_names = tinydb.getListString("product_names");
        product_qtys = tinydb.getListInt("product_qtys");
        product_invs = tinydb.getListInt("product_invs");
        // client_id and designation are sent with every lookup in Get_Product_Details.
        client_id = tinydb.getString("client_id");
        designation = tinydb.getString("designation");

        if (Build.VERSION.SDK_INT >= 23) {
            if (checkPermission()) {
                if (scannerView == null) {
                    scannerView = new ZXingScannerView(this);
                    setContentView(scannerView);
                }
                // The handler is set before startCamera so decoded results reach handleResult;
                // without permission the request is made again on each resume.
                scannerView.setResultHandler(this);
                scannerView.startCamera();
            } else {
                requestPermission();
            }
        }


    }

    /**
     * The camera is released while the screen is in the background; onResume starts it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        scannerView.stopCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the camera request is handled. A grant just shows a toast, and the camera starts in
        // the following onResume; a denial shows a toast and, when the system says a rationale
        // should be shown, a dialog whose OK asks for the permission again.
        if (requestCode == REQUEST_CAMERA) {
            if (grantResults.length > 0) {
                boolean cameraAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (cameraAccepted) {
                    Toast.makeText(getApplicationContext(), "Permission Granted, Now you can access camera", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Permission Denied, You cannot access and camera", Toast.LENGTH_LONG).show();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                            showMessageOKCancel("You need to allow access to both the permissions",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                requestPermissions(new String[]{Manifest.permission.CAMERA},
                                                        REQUEST_CAMERA);
                                            }
                                        }
                                    });
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a two-button dialog; Cancel has no listener and only closes it.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(CodeScanner.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    @Override
    public void handleResult(Result rawResult) {

        // The decoded text is used unchanged as the product id. The scanner delivers no further
        // results until resumeCameraPreview is called, so every dialog path below either resumes
        // scanning or leaves the screen.
        product_id = rawResult.getText();

        // A product id already in the cart is not looked up again; this dialog offers to keep
        // scanning or to check out.
        if (product_ids.contains(product_id)) {

            AlertDialog adDuplicate = new AlertDialog.Builder(this).create();
            adDuplicate.setTitle("Alert Dialog");
            adDuplicate.setMessage("Product already in Cart! Please confirm Quantity during Checkout");
            adDuplicate.setButton(AlertDialog.BUTTON_POSITIVE, "SCAN ANOTHER", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    scannerView.resumeCameraPreview(CodeScanner.this);
                }

            });

            adDuplicate.setButton(AlertDialog.BUTTON_NEUTRAL, "CHECKOUT", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Saves the lists and opens ShoppingCart without finishing this screen, unlike
                    // the checkout buttons of the other dialogs.
                    TinyDB tinydb = new TinyDB(CodeScanner.this);
                    tinydb.putListString("product_ids", product_ids);
                    tinydb.putListString("product_names", product_names);
                    tinydb.putListInt("product_qtys", product_qtys);
                    tinydb.putListInt("product_invs", product_invs);

                    Intent intent = new Intent(getApplicationContext(), ShoppingCart.class);
                    startActivity(intent);

                    return;
                }

            });
            // Dismissing the dialog with back or an outside touch also resumes scanning, so the
            // camera is not left paused.
            adDuplicate.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    scannerView.resumeCameraPreview(CodeScanner.this);
                }
            });
            adDuplicate.show();

        } else {

            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // The lookup runs only when mobile data or Wi-Fi is connected; a network type the
            // device lacks has no info. Otherwise the dialog's OK button resumes scanning.
            if ((mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) ||
                    (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED)) {

                // Runs the lookup off the UI thread; handleResult returns at once and the outcome
                // is shown later from AsynctoMain.
                new Get_Product_Details().execute(product_id, client_id, designation);

            } else {

                AlertDialog.Builder dbuilder = new AlertDialog.Builder(CodeScanner.this);
                dbuilder.setTitle("No Network Found!");
                dbuilder.setMessage("Please connect to the internet to continue...");
                dbuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        scannerView.resumeCameraPreview(CodeScanner.this);
                    }
                });
                dbuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        scannerView.resumeCameraPreview(CodeScanner.this);
                    }
                });

                AlertDialog alertNoInternet = dbuilder.create();
                alertNoInternet.show();

            }
            // Logged as soon as the lookup starts or the no-network dialog shows, before any
            // details arrive.
            Log.w(TAG, "Got Prod Details");
        }
    }


    /**
     * Gets the raw response body from onPostExecute, on the UI thread. A body of 10 characters or
     * fewer, such as an empty body or "[]", is treated as not found, and so is a longer body that
     * is not a product's JSON.
     */
    public void AsynctoMain(String result) {

        String prod_id = new String();

        if (result.length() > 10) {

            try {

                // Only the first object of the top-level array is read. getString throws for a
                // missing key, so a body without product_id, product_name or curr_inventory ends
                // in the not found dialog. For example
                // [{"product_id":"P1","product_name":"Pen","curr_inventory":"5"}] sets the name to
                // Pen and the inventory to 5.
                JSONObject product = new JSONArray(result).getJSONObject(0);

                prod_id = product.getString("product_id");
                product_name = product.getString("product_name");
                String inv = product.getString("curr_inventory");

                // An empty curr_inventory counts as 0, which then leads to the no-inventory
                // dialog.
                if (inv == null || TextUtils.isEmpty(inv))
                    curr_inventory = 0;
                else
                    curr_inventory = Integer.parseInt(inv);

            } catch (JSONException e) {
                e.printStackTrace();
                ProductNotFoundAlertDialog();
                return;
            }

            // The server's product_id is read only to spot the "NotAllowed" marker. This check
            // comes before the inventory test, so a product that is not allowed gets that dialog
            // whatever its inventory.
            if (prod_id.equals("NotAllowed")) {
                ProductNoPermissionAlertDialog();
                return;
            }

            // Zero or negative inventory blocks adding the product.
            if (curr_inventory <= 0) {
                ProductNoInventoryDialog();
                return;
            }

            ProductFoundAlertDialog();

        } else {

            ProductNotFoundAlertDialog();

        }
    }

    /**
     * Shows the looked-up details with a numeric field for the order quantity. Both add buttons
     * append one entry to each list and save the lists at once; the first then resumes scanning,
     * the second opens ShoppingCart and finishes this screen.
     */
    public void ProductFoundAlertDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(CodeScanner.this);
        final EditText input_qty = new EditText(CodeScanner.this);
        input_qty.setHint("Enter Qty Here");
        // The number input type keeps out signs and other characters; a typed 0 is kept as a
        // quantity of 0, and only an empty field becomes 1.
        input_qty.setInputType(InputType.TYPE_CLASS_NUMBER);
        input_qty.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
        builder.setView(input_qty);
        builder.setTitle("Product Details");

        builder.setPositiveButton("Add This & Scan More!", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Blank input means a quantity of 1. The input takes at most nine digits, so it
                // always parses.
                Integer ord_qty = 1;
                if (input_qty.getText().toString().length() > 0) {
                    ord_qty = Integer.parseInt(input_qty.getText().toString());
                }

                // Appending to all four lists in one step keeps their indexes aligned; the
                // inventory stored is the one from this lookup.
                product_names.add(product_name);
                product_ids.add(product_id);
                product_qtys.add(ord_qty);
                product_invs.add(curr_inventory);


                // Saving right away means the next onResume reload keeps this entry.
                TinyDB tinydb = new TinyDB(CodeScanner.this);
                tinydb.putListString("product_ids", product_ids);
                tinydb.putListString("product_names", product_names);
                tinydb.putListInt("product_qtys", product_qtys);
                tinydb.putListInt("product_invs", product_invs);

                scannerView.resumeCameraPreview(CodeScanner.this);

            }
        });

        builder.setNeutralButton("Add This & CheckOut!", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {


                // Same quantity rule as the first button: empty input means 1.
                Integer ord_qty = 1;
                if (input_qty.getText().toString().length() > 0) {
                    ord_qty = Integer.parseInt(input_qty.getText().toString());
                }

                product_names.add(product_name);
                product_ids.add(product_id);
                product_qtys.add(ord_qty);
                product_invs.add(curr_inventory);

                TinyDB tinydb = new TinyDB(CodeScanner.this);
                tinydb.putListString("product_ids", product_ids);
                tinydb.putListString("product_names", product_names);
                tinydb.putListInt("product_qtys", product_qtys);
                tinydb.putListInt("product_invs", product_invs);

                Intent intent = new Intent(getApplicationContext(), ShoppingCart.class);
                startActivity(intent);
                finish();

            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                scannerView.resumeCameraPreview(CodeScanner.this);
            }
        });

        // product_id is the scanned text, while the name and inventory come from the lookup.
        String prod_scan_result = "Product ID: " + product_id + "\n" +
                "Product Name: " + product_name + "\n" +
                "Current Inventory: " + curr_inventory;

        builder.setMessage(prod_scan_result);

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Shown for a short or unparseable response. Checkout here saves the lists unchanged, without
     * the scanned product, and finishes this screen.
     */
    public void ProductNotFoundAlertDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(CodeScanner.this);
        builder.setTitle("Product Not Found!");

        String prod_id_result = "Product ID: " + product_id + " not found \n" +
                "Please Contact your RM to enable this!";

        builder.setMessage(prod_id_result);
        builder.setPositiveButton("SCAN ANOTHER!", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                scannerView.resumeCameraPreview(CodeScanner.this);
            }
        });
        builder.setNeutralButton("CHECKOUT WITHOUT THIS!", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                TinyDB tinydb = new TinyDB(CodeScanner.this);
                tinydb.putListString("product_ids", product_ids);
                tinydb.putListString("product_names", product_names);
                tinydb.putListInt("product_qtys", product_qtys);
                tinydb.putListInt("product_invs", product_invs);

                Intent intent = new Intent(getApplicationContext(), ShoppingCart.class);
                startActivity(intent);
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                scannerView.resumeCameraPreview(CodeScanner.this);
            }
        });
        AlertDialog alertNoProduct = builder.create();
        alertNoProduct.show();

    }

    /**
     * Shown when the lookup reports zero or less inventory; its buttons work as in
     * ProductNotFoundAlertDialog.
     */
    public void ProductNoInventoryDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(CodeScanner.this);
        builder.setTitle("Zero Inventory in System!");

        String prod_id_result = "Product ID: " + product_id + " has no inventory \n" +
                "Please Contact your RM to enable this!";

        builder.setMessage(prod_id_result);
        builder.setPositiveButton("SCAN ANOTHER!", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                scannerView.resumeCameraPreview(CodeScanner.this);
            }
        });
        builder.setNeutralButton("CHECKOUT WITHOUT THIS!", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                TinyDB tinydb = new TinyDB(CodeScanner.this);
                tinydb.putListString("product_ids", product_ids);
                tinydb.putListString("product_names", product_names);
                tinydb.putListInt("product_qtys", product_qtys);
                tinydb.putListInt("product_invs", product_invs);

                Intent intent = new Intent(getApplicationContext(), ShoppingCart.class);
                startActivity(intent);
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                scannerView.resumeCameraPreview(CodeScanner.this);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Shown when the server returns NotAllowed as the product id; product_name is the name from
     * that same response.
     */
    public void ProductNoPermissionAlertDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(CodeScanner.this);
        builder.setTitle("Product Not Allowed!");

        String prod_id_result = "Product ID: " + product_id + "\n" +
                "Product Name: " + product_name + "\n" +
                "\nPlease Contact your RM to enable this!";

        builder.setMessage(prod_id_result);
        builder.setPositiveButton("SCAN ANOTHER!", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                scannerView.resumeCameraPreview(CodeScanner.this);
            }
        });
        builder.setNeutralButton("CHECKOUT WITHOUT THIS!", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                TinyDB tinydb = new TinyDB(CodeScanner.this);
                tinydb.putListString("product_ids", product_ids);
                tinydb.putListString("product_names", product_names);
                tinydb.putListInt("product_qtys", product_qtys);
                tinydb.putListInt("product_invs", product_invs);

                Intent intent = new Intent(getApplicationContext(), ShoppingCart.class);
                startActivity(intent);
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {

                scannerView.resumeCameraPreview(CodeScanner.this);
            }
        });
        AlertDialog alertNoPermission = builder.create();
        alertNoPermission.show();

    }

    /**
     * Saves the cart and goes to Dashboard, finishing this screen, in place of the default back
     * behaviour, since super.onBackPressed is not called.
     */
    @Override
    public void onBackPressed() {

        TinyDB tinydb = new TinyDB(CodeScanner.this);
        tinydb.putListString("product_ids", product_ids);
        tinydb.putListString("product_names", product_names);
        tinydb.putListInt("product_qtys", product_qtys);
        tinydb.putListInt("product_invs", product_invs);

        startActivity(new Intent(getApplicationContext(), Dashboard.class));
        finish();

    }

    /**
     * Fetches product details off the UI thread; the three parameters are the product id,
     * client_id and designation, in that order.
     */
    public class Get_Product_Details extends AsyncTask<String, Void, String> {

        private AlertDialog mProgress;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A dialog without buttons stays up while the request runs and is dismissed in
            // onPostExecute.
            mProgress = new AlertDialog.Builder(CodeScanner.this).create();
            mProgress.setMessage("Getting Product Details...");
            mProgress.show();

        }

        @Override
        protected String doInBackground(String... params) {
            String result = new String();
            String url = new String();
            try {
                // Each value is URL-encoded and appended to the product_details_link prefix as a
                // query parameter. The catch is for the encoding exception, which does not occur
                // with utf-8 because every Java platform supports that charset.
                url = ServerSideScripts.product_details_link + "product_id=" + URLEncoder.encode(params[0], "utf-8") +
                        "&client_id=" + URLEncoder.encode(params[1], "utf-8") +
                        "&designation=" + URLEncoder.encode(params[2], "utf-8");
            } catch (IOException e) {
            }

            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(url).build();

            Response response = null;

            try {
                // execute blocks this background thread until a response arrives or an IOException
                // is thrown.
                response = client.newCall(request).execute();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                // A failed request leaves response null and the result empty, which is not found.
                if (response != null) {
                    // The body is returned as raw text; parsing waits for AsynctoMain on the UI
                    // thread.
                    result = response.body().string();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The progress dialog is closed before AsynctoMain opens its result dialog.
            mProgress.dismiss();
            AsynctoMain(result);

        }

    }

}
