/*
 * STAND-IN (part of the backend stand-in, see Backend.java): the admin's partner report, partner
 * status changes and partner detail, and the admin's balance report and balance adjustment.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

class PartnerApi {

    static void register(Backend b) {
        b.on("/api/admin/partner/report", req -> {
            Backend.Res denied = b.checkBearer(req);
            if (denied != null) return denied;
            int status = req.intParam("partner_status", -1);
            return report(b, req, a -> a.optInt("partner_status") > 0
                    && (status < 0 || a.optInt("partner_status") == status));
        });
        b.on("/api/admin/partner/status", req -> {
            Backend.Res denied = b.checkBearer(req);
            if (denied != null) return denied;
            JSONObject account = b.find("accounts", "view_uid", req.param("view_uid"));
            if (account == null) return Backend.Res.json(Backend.failure("Partner not found."));
            int from = account.optInt("partner_status");
            int to = req.intParam("partner_status", -1);
            if (!(from == 1 && (to == 2 || to == 0) || from == 2 && to == 1)) {
                return Backend.Res.json(Backend.failure("Partner status can't change from " + from + " to " + to + "."));
            }
            account.put("partner_status", to);
            if (to == 2) account.put("partner_date_accept", now());
            return Backend.Res.json(Backend.success(account));
        });
        b.on("/api/admin/partner/view", req -> {
            Backend.Res denied = b.checkBearer(req);
            if (denied != null) return denied;
            JSONObject account = b.find("accounts", "view_uid", req.param("view_uid"));
            return Backend.Res.json(account == null ? Backend.failure("Partner not found.") : Backend.success(account));
        });
        b.on("/api/admin/balance/report", req -> {
            Backend.Res denied = b.checkBearer(req);
            if (denied != null) return denied;
            int status = req.intParam("balance_status", 2);
            return report(b, req, a -> status == 2 || status == 3 && a.optLong("balance") > 0
                    || status < 2 && a.optInt("balance_status") == status);
        });
        b.on("/api/admin/balance/adjust", req -> {
            Backend.Res denied = b.checkToken(req);
            if (denied != null) return denied;
            JSONObject account = b.find("accounts", "view_uid", req.param("account_view_uid"));
            long value = req.intParam("value", 0);
            int type = req.intParam("type", 0);
            if (account == null) return Backend.Res.json(Backend.error("Account not found."));
            long balance = account.optLong("balance") + (type == 0 ? value : -value);
            if (balance < 0) return Backend.Res.json(Backend.error("Balance can't go below zero."));
            account.put("balance", balance);
            JSONArray changes = b.table("balance_changes");
            changes.put(new JSONObject().put("view_uid", "bal-" + (changes.length() + 1))
                    .put("account_view_uid", account.getString("view_uid")).put("name", account.optString("name"))
                    .put("type", type).put("value", value).put("balance", balance).put("note", req.param("note"))
                    .put("creation_date", now()).put("currency", account.optString("currency")));
            return Backend.Res.json(Backend.ok().put("balance", balance));
        });
    }

    interface Filter {
        boolean keep(JSONObject account) throws JSONException;
    }

    /** One page of the accounts the filter keeps and the query matches. */
    private static Backend.Res report(Backend b, Backend.Req req, Filter filter) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray accounts = b.table("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (filter.keep(account) && Backend.matches(account, req.param("query"))) rows.add(account);
        }
        return Backend.Res.json(Backend.success(Backend.page(rows, req.intParam("page", 1))));
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
