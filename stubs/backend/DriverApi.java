/*
 * STAND-IN (part of the backend stand-in, see Backend.java): the admin's driver report, driver
 * status changes and one driver's detail.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

class DriverApi {

    static void register(Backend b) {
        // driver_status 1 (registered) or 2 (accepted); absent: every account with a driver status
        b.on("/api/admin/driver/report", req -> {
            Backend.Res denied = b.checkBearer(req);
            if (denied != null) return denied;
            int status = req.intParam("driver_status", -1);
            List<JSONObject> rows = new ArrayList<>();
            JSONArray accounts = b.table("accounts");
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                int driverStatus = account.optInt("driver_status");
                if ((status < 0 ? driverStatus > 0 : driverStatus == status) && Backend.matches(account, req.param("query"))) {
                    rows.add(account);
                }
            }
            return Backend.Res.json(Backend.success(Backend.page(rows, req.intParam("page", 1))));
        });
        // the moves 1->2 (accept), 1->0 (cancel) and 2->1 (back to registered)
        b.on("/api/admin/driver/status", req -> {
            Backend.Res denied = b.checkBearer(req);
            if (denied != null) return denied;
            JSONObject account = b.find("accounts", "view_uid", req.param("view_uid"));
            if (account == null) return Backend.Res.json(Backend.failure("Akun tidak ditemukan."));
            int from = account.optInt("driver_status");
            int to = req.intParam("driver_status", -1);
            if (!(from == 1 && (to == 2 || to == 0)) && !(from == 2 && to == 1)) {
                return Backend.Res.json(Backend.failure("Status pengemudi tidak dapat diubah."));
            }
            account.put("driver_status", to);
            if (to == 2) account.put("driver_date_accept", now());
            return Backend.Res.json(Backend.success(account));
        });
        b.on("/api/admin/driver/view", req -> {
            Backend.Res denied = b.checkBearer(req);
            if (denied != null) return denied;
            JSONObject account = b.find("accounts", "view_uid", req.param("view_uid"));
            if (account == null || account.optInt("driver_status") == 0) {
                return Backend.Res.json(Backend.failure("Pengemudi tidak ditemukan."));
            }
            return Backend.Res.json(Backend.success(account));
        });
    }

    /** The time now in UTC, as the data's dates are written. */
    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
