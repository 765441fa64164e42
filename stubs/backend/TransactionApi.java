/*
 * STAND-IN (part of the backend stand-in, see Backend.java): the transactions page — the app's
 * sales (sell) orders, one sell order, and the app's balance report (balance_changes).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class TransactionApi {

    static void register(Backend b) {
        // {success, data: [sell orders]}
        b.on("/api/admin/sales/report", b.bearer(req -> {
            JSONArray sales = new JSONArray();
            JSONArray orders = b.table("orders");
            for (int i = 0; i < orders.length(); i++) {
                if ("sell".equals(orders.getJSONObject(i).optString("kind"))) sales.put(orders.getJSONObject(i));
            }
            return Backend.Res.json(Backend.success(sales));
        }));
        // unique_id -> {success, data: order} or a refusal
        b.on("/api/order/sell/view", b.bearer(req -> {
            JSONObject order = b.find("orders", "unique_id", req.param("unique_id"));
            if (order == null || !"sell".equals(order.optString("kind"))) {
                return Backend.Res.json(Backend.failure("Order not found."));
            }
            return Backend.Res.json(Backend.success(order));
        }));
        // {success, data: [balance changes, newest first]}
        b.on("/api/app/balance/report", b.bearer(req -> {
            JSONArray rows = b.table("balance_changes");
            List<JSONObject> changes = new ArrayList<>();
            for (int i = rows.length() - 1; i >= 0; i--) changes.add(rows.getJSONObject(i));
            changes.sort(Comparator.comparing((JSONObject row) -> row.optString("creation_date")).reversed());
            return Backend.Res.json(Backend.success(new JSONArray(changes)));
        }));
    }
}
