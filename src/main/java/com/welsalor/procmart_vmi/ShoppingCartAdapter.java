/*
 * Binds ShoppingCartItem objects to list rows and lets each row edit its item in place. getView
 * reuses row views through a ViewHolder kept in the view's tag, fills the four text fields and
 * attaches plus, minus and trash listeners bound to that position's item. Plus and minus keep the
 * quantity between 1 and the item's inventory. Trash removes the item from the adapter, and
 * ShoppingCart later reads the remaining items back through getCount and getItem.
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

public class ShoppingCartAdapter extends ArrayAdapter<ShoppingCartItem> {

    private static final String TAG = "ADAPTER";
    public ArrayList<ShoppingCartItem> CartCheck;

    /**
     * trans is the activity's cart list; the rows show its elements, and the row buttons change
     * those same objects.
     */
    public ShoppingCartAdapter(Context context, int textViewResourceId, ArrayList<ShoppingCartItem> trans) {
        super(context, textViewResourceId, trans);
        this.CartCheck = trans;
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // A null convertView means there is no row to recycle: inflate one and cache its child
        // views in a holder, so later calls skip findViewById.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.shopping_cart_item, null);

            holder = new ViewHolder();

            holder.ProductCode = convertView.findViewById(R.id.product_id);
            holder.ProductName = convertView.findViewById(R.id.product_name);
            holder.ProductQty = convertView.findViewById(R.id.product_qty);
            holder.ProductInv = convertView.findViewById(R.id.product_inv);
            holder.ic_plus = convertView.findViewById(R.id.ic_plus);
            holder.ic_minus = convertView.findViewById(R.id.ic_minus);
            holder.ic_trash = convertView.findViewById(R.id.ic_trash);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Listeners are reattached on every call, so a recycled row acts on the item now at this
        // position and not the one it showed before.
        final ShoppingCartItem theItem = getItem(position);

        holder.ProductCode.setText(theItem.get_product_id());
        holder.ProductName.setText(theItem.get_product_name());
        holder.ProductQty.setText(theItem.get_product_qty());
        holder.ProductInv.setText(theItem.get_product_inv());

        holder.ic_plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the shown quantity rather than the item; both are updated together below,
                // so they stay equal. Example: qty 5 with inventory 5 goes to 6 and is clamped
                // back to 5, while qty 2 goes to 3.
                Integer tempQty = Integer.parseInt(holder.ProductQty.getText().toString());
                tempQty = tempQty + 1;

                if(tempQty > Integer.parseInt(holder.ProductInv.getText().toString())) {
                    tempQty = Integer.parseInt(holder.ProductInv.getText().toString());
                }

                theItem.set_product_qty(tempQty.toString());
                holder.ProductQty.setText(theItem.get_product_qty());
            }
        });

        holder.ic_minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer tempQty = Integer.parseInt(holder.ProductQty.getText().toString());
                tempQty = tempQty - 1;

                // The minimum is 1: qty 1 drops to 0 and is restored to 1, while qty 4 becomes 3.
                if(tempQty < 1) {
                    tempQty = tempQty + 1;
                }

                theItem.set_product_qty(tempQty.toString());
                holder.ProductQty.setText(theItem.get_product_qty());
            }
        });

        holder.ic_trash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes this row's item; every later row moves up one position.
                ShoppingCartAdapter.this.remove(theItem);
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    public class ViewHolder {
        public TextView ProductCode, ProductName, ProductQty, ProductInv;
        public ImageView ic_plus, ic_minus, ic_trash;
    }
}
