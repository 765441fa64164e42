/*
 * STAND-IN (part of the backend stand-in, see Backend.java): the driver orders (lists by status,
 * one order, the driver price adjustment) and the signed-in driver's location updates, which
 * answer that driver's active orders and check_duration.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

class OrderApi {

    static void register(Backend b) {
        b.on("/api/order/list", b.bearer(req -> {
            return Backend.Res.json(Backend.success(orders(b, req.param("kind"), req.param("order_status"), null)));
        }));
        b.on("/api/order/view", b.bearer(req -> {
            JSONObject order = b.find("orders", "unique_id", req.param("unique_id"));
            if (order == null) return Backend.Res.json(404, Backend.failure("Order not found."));
            return Backend.Res.json(Backend.success(order));
        }));
        b.on("/api/order/adjust-price", b.token(req -> {
            JSONObject order = b.find("orders", "unique_id", req.param("unique_id"));
            if (order == null) return Backend.Res.json(Backend.error("Order not found."));
            if (order.getInt("order_status") != 0) {
                return Backend.Res.json(Backend.error("Only a waiting order can be adjusted."));
            }
            int value = req.intParam("value", -1);
            if (value < 0) return Backend.Res.json(Backend.error("Invalid value."));
            order.put("driver_adjust_price", "1".equals(req.param("type")) ? -value : value);
            order.put("driver_adjust_note", req.param("note"));
            return Backend.Res.json(Backend.ok().put("order", order));
        }));
        b.on("/api/driver/location", b.token(req -> {
            JSONObject driver = b.db.getJSONObject("driver");
            driver.put("driver_lat", req.param("driver_lat")).put("driver_lng", req.param("driver_lng"));
            JSONObject account = new JSONObject().put("view_uid", driver.getString("view_uid"))
                    .put("driver_lat", driver.get("driver_lat")).put("driver_lng", driver.get("driver_lng"));
            if ("1".equals(req.param("need_order"))) {
                account.put("orders", orders(b, "driver", "1", driver.getString("view_uid")));
            }
            return Backend.Res.json(new JSONObject().put("result", new JSONObject().put("account", account))
                    .put("check_duration", driver.getInt("check_duration")));
        }));
    }

    /** The orders of this kind and status (and driver, when given). */
    static JSONArray orders(Backend b, String kind, String status, String driverViewUid) throws Exception {
        JSONArray rows = b.table("orders");
        JSONArray found = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.optString("kind").equals(kind) && String.valueOf(row.optInt("order_status")).equals(status)
                    && (driverViewUid == null || driverViewUid.equals(row.optString("driver_view_uid", null)))) {
                found.put(row);
            }
        }
        return found;
    }
}
