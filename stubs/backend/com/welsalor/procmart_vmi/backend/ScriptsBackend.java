/*
 * Stand-in for the app's backend: the web scripts behind the links of ServerSideScripts, which
 * cannot be had here. One HTTP server on 127.0.0.1 with a handler per link, at the same path,
 * answering from scripts-data.txt and keeping the orders and inventory it is sent while it runs.
 */
package com.welsalor.procmart_vmi.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScriptsBackend {

    /** The setting ServerSideScripts reads its host from. */
    public static final String HOST_PROPERTY = "procmart.scripts_host";
    /** The port to listen on; 0, the default, takes a free one. */
    public static final String PORT_PROPERTY = "procmart.port";

    private final List<String[]> users = new ArrayList<>();
    private final List<String[]> products = new ArrayList<>();
    private final List<String[]> orders = new ArrayList<>();

    /** The data and server of the backend this class loader started; server is null once stopped. */
    private static ScriptsBackend data;
    private static HttpServer server;

    /**
     * Starts the server once for this JVM and points ServerSideScripts at it; the setting, which
     * every class loader sees, tells that it runs already. After stop() it opens its port again,
     * with the data it kept.
     */
    public static synchronized void start() throws IOException {
        if (server != null || data == null && System.getProperty(HOST_PROPERTY) != null) {
            return;
        }
        int port = data == null ? Integer.getInteger(PORT_PROPERTY, 0)
                : URI.create(System.getProperty(HOST_PROPERTY)).getPort();
        if (data == null) {
            data = new ScriptsBackend();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        data.handle(server, "USER_DETAILS", data::userDetails);
        data.handle(server, "PRODUCT_DETAILS", data::productDetails);
        data.handle(server, "PAST_ORDERS", data::pastOrders);
        data.handle(server, "CREATE_ORDER", data::createOrder);
        data.handle(server, "GET_INVENTORY", data::getInventory);
        data.handle(server, "UPDATE_INVENTORY", data::updateInventory);
        server.start();
        System.setProperty(HOST_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Closes the server, so that every request fails as when the network drops. */
    public static synchronized void stop() {
        server.stop(0);
        server = null;
    }

    private ScriptsBackend() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(
                ScriptsBackend.class.getResourceAsStream("/scripts-data.txt"), StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] cells = line.split("\t");
            if (cells[0].equals("user")) users.add(cells);
            else if (cells[0].equals("product")) products.add(cells);
            else if (cells[0].equals("order")) orders.add(cells);
        }
        in.close();
    }

    private interface Script {
        String answer(Map<String, String> params);
    }

    private void handle(HttpServer server, String script, Script handler) {
        server.createContext("/macros/s/YOUR_" + script + "_SCRIPT_ID/exec", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String form = exchange.getRequestURI().getRawQuery();
                if (exchange.getRequestMethod().equals("POST")) {
                    form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                }
                String answer;
                synchronized (ScriptsBackend.this) {
                    answer = handler.answer(parseForm(form));
                }
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private String[] user(String user_id) {
        for (String[] user : users) {
            if (user[1].equals(user_id)) return user;
        }
        return null;
    }

    /** [{user}, [[client], …]] with every client that has products; [] for an unknown user. */
    private String userDetails(Map<String, String> params) {
        String[] user = user(params.get("user_id"));
        if (user == null) {
            return "[]";
        }
        JsonObject details = new JsonObject();
        details.addProperty("user_id", user[1]);
        details.addProperty("user_name", user[2]);
        details.addProperty("client_id", user[3]);
        details.addProperty("designation", user[4]);
        Set<String> clients = new LinkedHashSet<>();
        for (String[] product : products) {
            clients.add(product[3]);
        }
        JsonArray clientList = new JsonArray();
        for (String client : clients) {
            JsonArray row = new JsonArray();
            row.add(client);
            clientList.add(row);
        }
        JsonArray answer = new JsonArray();
        answer.add(details);
        answer.add(clientList);
        return answer.toString();
    }

    private static JsonObject product(String product_id, String product_name, String curr_inventory) {
        JsonObject product = new JsonObject();
        product.addProperty("product_id", product_id);
        product.addProperty("product_name", product_name);
        product.addProperty("curr_inventory", Integer.parseInt(curr_inventory));
        return product;
    }

    /** The row for this product, client and designation; NotAllowed when only others have one. */
    private String productDetails(Map<String, String> params) {
        String product_id = params.get("product_id");
        JsonArray answer = new JsonArray();
        String[] known = null;
        for (String[] product : products) {
            if (!product[1].equals(product_id)) continue;
            if (product[3].equals(params.get("client_id")) && product[4].equals(params.get("designation"))) {
                answer.add(product(product[1], product[2], product[5]));
                return answer.toString();
            }
            known = product;
        }
        if (known != null) {
            answer.add(product("NotAllowed", known[2], "0"));
        }
        return answer.toString();
    }

    private String productName(String product_id) {
        for (String[] product : products) {
            if (product[1].equals(product_id)) return product[2];
        }
        return "";
    }

    /** The user's own order lines; an HOD gets every line of the client. */
    private String pastOrders(Map<String, String> params) {
        boolean hod = "HOD".equals(params.get("designation"));
        JsonArray items = new JsonArray();
        for (String[] order : orders) {
            if (!order[5].equals(params.get("client_id"))) continue;
            if (!hod && !order[4].equals(params.get("user_id"))) continue;
            String[] user = user(order[4]);
            JsonObject item = new JsonObject();
            item.addProperty("user_name", user == null ? order[4] : user[2]);
            item.addProperty("user_desig", user == null ? "" : user[4]);
            item.addProperty("order_number", order[1]);
            item.addProperty("product_id", order[2]);
            item.addProperty("product_name", productName(order[2]));
            item.addProperty("product_qty", order[3]);
            item.addProperty("time_stamp", order[6]);
            items.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.add("items", items);
        return answer.toString();
    }

    /** Sets the inventory of every row of this product and client. */
    private void setInventory(String product_id, String client_id, int inventory) {
        for (String[] product : products) {
            if (product[1].equals(product_id) && product[3].equals(client_id)) {
                product[5] = String.valueOf(inventory);
            }
        }
    }

    private int inventory(String product_id, String client_id) {
        for (String[] product : products) {
            if (product[1].equals(product_id) && product[3].equals(client_id)) {
                return Integer.parseInt(product[5]);
            }
        }
        return 0;
    }

    /**
     * One new order number and a line per item with product_qty above 0; a placed order lowers
     * the inventory by it, an inventory check's order keeps the inventory it set.
     */
    private int placeOrder(JsonArray items, String user_id, String client_id, String time_stamp, boolean lower) {
        int order_number = 1;
        for (String[] order : orders) {
            order_number = Math.max(order_number, Integer.parseInt(order[1]) + 1);
        }
        // A sheet drops the leading ' that marks the stamp as text.
        String timestamp = time_stamp == null ? "" : time_stamp.replaceFirst("^'", "");
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            String product_id = item.get("product_id").getAsString();
            int qty = Integer.parseInt(item.get("product_qty").getAsString());
            if (qty <= 0) continue;
            int post_inventory = inventory(product_id, client_id) - (lower ? qty : 0);
            setInventory(product_id, client_id, post_inventory);
            orders.add(new String[]{"order", String.valueOf(order_number), product_id, String.valueOf(qty),
                    user_id, client_id, timestamp, String.valueOf(post_inventory)});
        }
        return order_number;
    }

    private String createOrder(Map<String, String> params) {
        JsonArray items = JsonParser.parseString(params.get("cart_details")).getAsJsonArray();
        int order_number = placeOrder(items, params.get("user_id"), params.get("client_id"), params.get("time_stamp"), true);
        return "Order " + order_number + " placed";
    }

    /** The client's products, once each, shaped as the product lookup's answer. */
    private String getInventory(Map<String, String> params) {
        JsonArray answer = new JsonArray();
        Set<String> seen = new LinkedHashSet<>();
        for (String[] product : products) {
            if (product[3].equals(params.get("client_id")) && seen.add(product[1])) {
                answer.add(product(product[1], product[2], product[5]));
            }
        }
        return answer.toString();
    }

    /** Sets each product's inventory; the quantities above 0 become an order for the client. */
    private String updateInventory(Map<String, String> params) {
        JsonArray items = JsonParser.parseString(params.get("inventory_details")).getAsJsonArray();
        String client_id = params.get("client_id");
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            setInventory(item.get("product_id").getAsString(), client_id,
                    Integer.parseInt(item.get("product_inv").getAsString()));
        }
        int order_number = placeOrder(items, params.get("user_id"), client_id, params.get("time_stamp"), false);
        return "Inventory updated; order " + order_number;
    }
}
