/*
 * STAND-IN (part of the backend stand-in, see Backend.java): the conversation between the app
 * (type 1, admin side) and one account (type 0): its messages, oldest first, and a new message.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class MessageApi {

    static void register(Backend b) {
        b.on("/api/message/list", b.bearer(req -> {
            String account = account(req);
            List<JSONObject> rows = new ArrayList<>();
            JSONArray messages = b.table("messages");
            for (int i = 0; i < messages.length(); i++) {
                if (account.equals(messages.getJSONObject(i).optString("account_view_uid"))) rows.add(messages.getJSONObject(i));
            }
            rows.sort((x, y) -> x.optString("creation_date").compareTo(y.optString("creation_date")));
            return Backend.Res.json(Backend.success(new JSONArray(rows)));
        }));
        b.on("/api/message/send", b.bearer(req -> {
            String account = account(req);
            String app = b.db.getJSONObject("app").getString("view_uid");
            int fromType = req.intParam("from_type", 0);
            int toType = req.intParam("to_type", 0);
            JSONObject row = new JSONObject()
                    .put("from_type", fromType).put("from_view_uid", fromType == 1 ? app : account)
                    .put("to_type", toType).put("to_view_uid", toType == 1 ? app : account)
                    .put("account_view_uid", account).put("message", req.param("message"))
                    .put("creation_date", Backend.now());
            b.table("messages").put(row);
            return Backend.Res.json(Backend.success(row));
        }));
    }

    /** The account's side of the conversation: the side whose type is 0. */
    private static String account(Backend.Req req) {
        return "0".equals(req.param("to_type")) ? req.param("to_view_uid") : req.param("from_view_uid");
    }
}
