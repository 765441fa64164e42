/*
 * STAND-IN (part of the backend stand-in, see Backend.java): the admin's partner report, partner
 * status changes and partner detail, and the admin's balance report and balance adjustment.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

class PartnerApi {

    static void register(Backend b) {
        b.on("/api/admin/partner/report", b.bearer(req -> {
            int status = req.intParam("partner_status", -1);
            return b.accountReport(req, a -> a.optInt("partner_status") > 0
                    && (status < 0 || a.optInt("partner_status") == status));
        }));
        b.on("/api/admin/partner/status", b.bearer(req -> {
            JSONObject account = b.find("accounts", "view_uid", req.param("view_uid"));
            if (account == null) return Backend.Res.json(Backend.failure("Partner not found."));
            int from = account.optInt("partner_status");
            int to = req.intParam("partner_status", -1);
            if (!Backend.allowedMove(from, to)) {
                return Backend.Res.json(Backend.failure("Partner status can't change from " + from + " to " + to + "."));
            }
            account.put("partner_status", to);
            if (to == 2) account.put("partner_date_accept", Backend.now());
            return Backend.Res.json(Backend.success(account));
        }));
        b.on("/api/admin/partner/view", b.bearer(req -> {
            JSONObject account = b.find("accounts", "view_uid", req.param("view_uid"));
            return Backend.Res.json(account == null ? Backend.failure("Partner not found.") : Backend.success(account));
        }));
        b.on("/api/admin/balance/report", b.bearer(req -> {
            int status = req.intParam("balance_status", 2);
            return b.accountReport(req, a -> status == 2 || status == 3 && a.optLong("balance") > 0
                    || status < 2 && a.optInt("balance_status") == status);
        }));
        b.on("/api/admin/balance/adjust", b.token(req -> {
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
                    .put("creation_date", Backend.now()).put("currency", account.optString("currency")));
            return Backend.Res.json(Backend.ok().put("balance", balance));
        }));
    }
}
