package com.welsalor.procmart_vmi;

/**
 * Script endpoints. Links ending in ? take query parameters appended directly; the create and
 * update links carry no separator.
 */
public class ServerSideScripts {

    /**
     * LoginVerify builds its own copy of this URL with user_id= appended, so the two must stay in
     * step.
     */
    public static final String user_details_link = "https://script.google.com/macros/s/YOUR_USER_DETAILS_SCRIPT_ID/exec?";
    public static final String product_details_link = "https://script.google.com/macros/s/YOUR_PRODUCT_DETAILS_SCRIPT_ID/exec?";
    public static final String past_orders_link = "https://script.google.com/macros/s/YOUR_PAST_ORDERS_SCRIPT_ID/exec?";
    public static final String create_order_link = "https://script.google.com/macros/s/YOUR_CREATE_ORDER_SCRIPT_ID/exec";
    public static final String get_inventory_link = "https://script.google.com/macros/s/YOUR_GET_INVENTORY_SCRIPT_ID/exec?";
    public static final String update_inventory_link = "https://script.google.com/macros/s/YOUR_UPDATE_INVENTORY_SCRIPT_ID/exec";

}
