/*
 * Holds one cart line as four Strings, product id, name, quantity and inventory, with quantity and
 * inventory kept as decimal text that callers parse with Integer.parseInt. Gson serializes the
 * fields under their own names, so each item becomes an object with keys product_name, product_id,
 * product_qty and product_inv.
 */
package com.welsalor.procmart_vmi;

public class ShoppingCartItem {
    private String product_name;
    private String product_id;
    private String product_qty;
    private String product_inv;

    /**
     * Arguments come in id, name, qty, inv order, unlike the order of the field declarations.
     */
    public ShoppingCartItem(String id, String name, String qty, String inv) {
        product_name = name;
        product_id = id;
        product_qty = qty;
        product_inv = inv;
    }

    public String get_product_name() {
        return product_name;
    }

    public void set_product_name(String product_name) {
        this.product_name = product_name;
    }

    public String get_product_id() {
        return product_id;
    }

    public String get_product_inv() {
        return product_inv;
    }

    public void set_product_id(String product_id) {
        this.product_id = product_id;
    }

    public String get_product_qty() {
        return product_qty;
    }

    public void set_product_qty(String product_qty) {
        this.product_qty = product_qty;
    }

    public void set_product_inv(String product_inv) {
        this.product_inv = product_inv;
    }
}
