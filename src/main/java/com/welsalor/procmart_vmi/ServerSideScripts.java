package com.welsalor.procmart_vmi;

/**
 * Script endpoints. Links ending in ? take query parameters appended directly; the create and
 * update links carry no separator.
 */
public class ServerSideScripts {

    /**
     * Host of every link below. The system property procmart.scripts_host points them all at
     * another host, such as the backend stand-in on this machine.
     */
    public static final String scripts_host = System.getProperty("procmart.scripts_host", "https://script.google.com");

    /**
     * LoginVerify appends user_id= to this URL.
     */
    public static final String user_details_link = scripts_host + "/macros/s/YOUR_USER_DETAILS_SCRIPT_ID/exec?";
    public static final String product_details_link = scripts_host + "/macros/s/YOUR_PRODUCT_DETAILS_SCRIPT_ID/exec?";
    public static final String past_orders_link = scripts_host + "/macros/s/YOUR_PAST_ORDERS_SCRIPT_ID/exec?";
    public static final String create_order_link = scripts_host + "/macros/s/YOUR_CREATE_ORDER_SCRIPT_ID/exec";
    public static final String get_inventory_link = scripts_host + "/macros/s/YOUR_GET_INVENTORY_SCRIPT_ID/exec?";
    public static final String update_inventory_link = scripts_host + "/macros/s/YOUR_UPDATE_INVENTORY_SCRIPT_ID/exec";

}
