/*
 * STAND-IN (part of the backend stand-in, see Backend.java): the app itself — its settings,
 * admin role and components — and the courier icons. Images it doesn't have are 404s.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AppApi {

    /** Items of one page of a list component. */
    static final int ITEM_PAGE_SIZE = 2;

    static void register(Backend b) {
        b.onPrefix("/api/app/view/", b.bearer(req -> {
            JSONObject app = b.db.getJSONObject("app");
            if (!req.path.endsWith("/" + app.getString("view_uid"))) {
                return Backend.Res.json(404, Backend.failure("App not found."));
            }
            JSONArray components = new JSONArray();
            JSONArray seeded = b.table("components");
            for (int i = 0; i < seeded.length(); i++) {
                JSONObject component = new JSONObject(seeded.getJSONObject(i).toString());
                component.remove("items");
                component.put("lists", itemsPage(seeded.getJSONObject(i), 1));
                components.put(component);
            }
            JSONObject data = new JSONObject()
                    .put("app", app)
                    .put("admin_role", b.db.getJSONObject("admin_role"))
                    .put("settings", b.db.getJSONObject("settings"))
                    .put("components", components);
            return Backend.Res.json(Backend.success(data));
        }));
        b.onPrefix("/api/app/courrier-icon/", b.bearer(req -> {
            return Backend.Res.json(Backend.success(b.table("courrier_icons")));
        }));
    }

    /** {list, currentPage, numPage} of a component's items, as the list components parse it. */
    static JSONObject itemsPage(JSONObject component, int page) throws JSONException {
        JSONArray items = component.has("items") ? component.getJSONArray("items") : new JSONArray();
        return new JSONObject().put("list", Backend.slice(items, page, ITEM_PAGE_SIZE)).put("currentPage", page)
                .put("numPage", Backend.lastPage(items, ITEM_PAGE_SIZE));
    }
}
