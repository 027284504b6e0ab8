/*
 * Lists ShoppingCartItem rows for an inventory check, showing each item's product id and name with
 * its inventory and order quantity, and lets the user step both numbers up or down with icons.
 * getView reuses recycled rows through a ViewHolder kept in the row's tag and sets all four click
 * listeners again on every call. Each listener reads the current number from the row's text,
 * changes it, writes the new string into the item and then shows the item's value, so the item and
 * the row text stay equal.
 */
package com.welsalor.procmart_vmi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public class CheckInventoryAdapter extends ArrayAdapter<ShoppingCartItem> {

    /**
     * Holds the list passed to the constructor; the icons change the items' values in place, so
     * the edits show through this list.
     */
    public ArrayList<ShoppingCartItem> CartCheck;
    public CheckInventoryAdapter adapter = null;

    public CheckInventoryAdapter(Context context, int textViewResourceId, ArrayList<ShoppingCartItem> objects) {
        super(context, textViewResourceId, objects);
        this.CartCheck = objects;
        this.adapter= this;
    }

    private static final String TAG = "ADAPTER";

    public class ViewHolder
    {

        public TextView ProductCode;
        public TextView ProductName;
        public TextView ProductQty;
        public TextView ProductInv;
        public ImageView ic_plus_inv;
        public ImageView ic_minus_inv;
        public ImageView ic_plus_ord;
        public ImageView ic_minus_ord;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final ViewHolder holder;
        LayoutInflater vi;
        // Only a fresh row is inflated and has its child views looked up; a recycled row brings
        // its holder back through getTag, which works because every row made here gets setTag.
        if (v == null) {
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.check_inventory_item, null);
            holder = new ViewHolder();

            holder.ProductName = v.findViewById(R.id.product_name);
            holder.ProductInv = v.findViewById(R.id.inventory);
            holder.ProductQty = v.findViewById(R.id.ord_qty);
            holder.ic_plus_inv = v.findViewById(R.id.ic_plus_inv);
            holder.ic_minus_inv = v.findViewById(R.id.ic_minus_inv);
            holder.ic_plus_ord = v.findViewById(R.id.ic_plus_ord);
            holder.ic_minus_ord = v.findViewById(R.id.ic_minus_ord);

            v.setTag(holder);

        } else {
            holder = (ViewHolder) v.getTag();

        }
        final ShoppingCartItem theItem = getItem(position);

        // The id and the name go on separate lines of the same text view.
        String prod_name = theItem.get_product_id() + "\n" + theItem.get_product_name();

        holder.ProductName.setText(prod_name);
        holder.ProductInv.setText(theItem.get_product_inv());
        holder.ProductQty.setText(theItem.get_product_qty());

        // Listeners are set again on every bind, replacing the old ones, so a recycled row's icons
        // act on the item now at this position rather than the one it showed before.
        holder.ic_plus_inv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The number is parsed from the row's text, which was just set from the item, so
                // the item's inventory must be a decimal integer string; for example "3" becomes
                // "4". No upper bound is applied.
                Integer inv_qty = Integer.parseInt(holder.ProductInv.getText().toString());
                inv_qty = inv_qty + 1;
                theItem.set_product_inv(inv_qty.toString());
                holder.ProductInv.setText(theItem.get_product_inv());
            }
        });

        holder.ic_minus_inv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Integer inv_qty = Integer.parseInt(holder.ProductInv.getText().toString());
                inv_qty = inv_qty - 1;
                // Inventory is held at 0: pressing minus on "0" gives -1, which is raised back to
                // 0.
                if (inv_qty < 0 ) {
                    inv_qty = 0;
                }
                theItem.set_product_inv(inv_qty.toString());
                holder.ProductInv.setText(theItem.get_product_inv());
            }
        });

        holder.ic_plus_ord.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Order quantity steps the same way as inventory, for example "2" becomes "3",
                // with no upper bound.
                Integer ord_qty = Integer.parseInt(holder.ProductQty.getText().toString());
                ord_qty = ord_qty + 1;
                theItem.set_product_qty(ord_qty.toString());
                holder.ProductQty.setText(theItem.get_product_qty());
            }
        });


        holder.ic_minus_ord.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Integer ord_qty = Integer.parseInt(holder.ProductQty.getText().toString());
                ord_qty = ord_qty - 1;
                // The order quantity is held at 0 too, so pressing minus on 0 leaves 0.
                if (ord_qty < 0) {
                    ord_qty = 0;
                }
                theItem.set_product_qty(ord_qty.toString());
                holder.ProductQty.setText(theItem.get_product_qty());
            }
        });

        return v;
    }
}
