/*
 * Feeds an ExpandableListView from two structures the caller builds: OrderTitles fixes the order
 * and number of groups, and PastOrders maps each title to its product rows. Every child lookup
 * goes title first, then row index. Views are inflated once and refilled when the list hands them
 * back for reuse.
 */
package com.welsalor.procmart_vmi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Past orders as expandable groups: a group per order title, and a child per product map with
 * product_id, product_name and product_qty (already "Qty: n").
 */
public class ViewPastOrderAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final List<String> OrderTitles;
    /**
     * Both collections are kept by reference, not copied. Every title in OrderTitles needs an
     * entry here: a title with no list makes getChildrenCount and getChild throw a
     * NullPointerException.
     */
    private final Map<String, List<HashMap<String, String>>> PastOrders;

    public ViewPastOrderAdapter(Context context, List<String> OrderTitles, Map<String, List<HashMap<String, String>>> PastOrders) {
        this.context = context;
        this.OrderTitles = OrderTitles;
        this.PastOrders = PastOrders;
    }

    @Override
    public int getGroupCount() {
        return OrderTitles.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return PastOrders.get(OrderTitles.get(groupPosition)).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return OrderTitles.get(groupPosition);
    }

    @Override
    public HashMap<String, String> getChild(int groupPosition, int childPosition) {
        return PastOrders.get(OrderTitles.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are bare positions, which is why hasStableIds answers false: the same id can name a
        // different order once the titles change.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; a recycled view is reused as is and only its texts are
            // replaced.
            convertView = inflater.inflate(R.layout.past_order_title, null);
        }
        TextView OrderTitle = convertView.findViewById(R.id.order_title);
        OrderTitle.setText(getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.past_order_item, null);
        }
        // A key missing from the map gives null, which the TextView shows as empty text.
        HashMap<String, String> prod = getChild(groupPosition, childPosition);
        ((TextView) convertView.findViewById(R.id.product_id)).setText(prod.get("product_id"));
        ((TextView) convertView.findViewById(R.id.product_name)).setText(prod.get("product_name"));
        ((TextView) convertView.findViewById(R.id.product_qty)).setText(prod.get("product_qty"));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows only display; product rows cannot be selected.
        return false;
    }
}
