/*
 * STAND-IN (part of the backend stand-in, see Backend.java): the app's content — the next page
 * of a list component, one item, the signed-in user's profile for an item's placeholders — and
 * the forms: a plain HTML page per seeded form that posts back to itself and stores the entry.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

class ContentApi {

    static void register(Backend b) {
        // componentgenerator.loadListOnline: currentPage = pages already loaded; answers the next one
        b.on("/api/app/list", req -> {
            JSONObject component = b.find("components", "view_uid", req.param("component_view_uid"));
            if (component == null) return Backend.Res.json(Backend.error("Component not found."));
            return Backend.Res.json(Backend.ok().put("lists", AppApi.itemsPage(component, req.intParam("currentPage", 0) + 1)));
        });
        // ItemViewActivity: {error:false, item:{...}}
        b.on("/api/app/item", b.token(req -> {
            JSONArray components = b.table("components");
            for (int i = 0; i < components.length(); i++) {
                JSONArray items = components.getJSONObject(i).optJSONArray("items");
                for (int j = 0; items != null && j < items.length(); j++) {
                    if (items.getJSONObject(j).getString("view_uid").equals(req.param("view_uid"))) {
                        return Backend.Res.json(Backend.ok().put("item", items.getJSONObject(j)));
                    }
                }
            }
            return Backend.Res.json(Backend.error("Item not found."));
        }));
        // ItemViewWebFragment: {error:false, profile:{...} or null}
        b.on("/api/account/balance", b.token(req -> {
            return Backend.Res.json(Backend.ok().put("profile", b.db.has("profile") ? b.db.get("profile") : JSONObject.NULL));
        }));
        // FormViewActivity's web view: GET shows the form, POST stores the entry
        b.onPrefix("/form/", req -> {
            JSONObject form = b.find("forms", "id", req.path.substring("/form/".length()));
            if (form == null) return new Backend.Res(404, "text/html", "<html><body>Not found</body></html>");
            JSONArray fields = form.getJSONArray("fields");
            if ("POST".equals(req.method)) {
                JSONObject entry = new JSONObject().put("form_id", form.getString("id"))
                        .put("creation_date", Backend.now());
                for (int i = 0; i < fields.length(); i++) {
                    entry.put(fields.getString(i), req.param(fields.getString(i)));
                }
                b.table("form_entries").put(entry);
                return Backend.Res.html("<html><body><h3>" + form.getString("title") + "</h3><p>Terima kasih, data Anda sudah kami terima.</p></body></html>");
            }
            StringBuilder html = new StringBuilder("<html><body><h3>" + form.getString("title") + "</h3><form method=\"post\" action=\"" + req.path + "\">");
            for (int i = 0; i < fields.length(); i++) {
                html.append("<p><label>").append(fields.getString(i)).append("<br><input name=\"")
                        .append(fields.getString(i)).append("\"></label></p>");
            }
            return Backend.Res.html(html.append("<button type=\"submit\">Kirim</button></form></body></html>").toString());
        });
    }
}
