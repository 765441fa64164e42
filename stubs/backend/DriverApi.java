/*
 * STAND-IN (part of the backend stand-in, see Backend.java): the admin's driver report, driver
 * status changes and one driver's detail.
 */
package backend;

import org.json.JSONObject;

class DriverApi {

    static void register(Backend b) {
        // driver_status 1 (registered) or 2 (accepted); absent: every account with a driver status
        b.on("/api/admin/driver/report", b.bearer(req -> {
            int status = req.intParam("driver_status", -1);
            return b.accountReport(req, a -> status < 0 ? a.optInt("driver_status") > 0 : a.optInt("driver_status") == status);
        }));
        // the moves 1->2 (accept), 1->0 (cancel) and 2->1 (back to registered)
        b.on("/api/admin/driver/status", b.bearer(req -> {
            JSONObject account = b.find("accounts", "view_uid", req.param("view_uid"));
            if (account == null) return Backend.Res.json(Backend.failure("Akun tidak ditemukan."));
            int from = account.optInt("driver_status");
            int to = req.intParam("driver_status", -1);
            if (!Backend.allowedMove(from, to)) {
                return Backend.Res.json(Backend.failure("Status pengemudi tidak dapat diubah."));
            }
            account.put("driver_status", to);
            if (to == 2) account.put("driver_date_accept", Backend.now());
            return Backend.Res.json(Backend.success(account));
        }));
        b.on("/api/admin/driver/view", b.bearer(req -> {
            JSONObject account = b.find("accounts", "view_uid", req.param("view_uid"));
            if (account == null || account.optInt("driver_status") == 0) {
                return Backend.Res.json(Backend.failure("Pengemudi tidak ditemukan."));
            }
            return Backend.Res.json(Backend.success(account));
        }));
    }
}
