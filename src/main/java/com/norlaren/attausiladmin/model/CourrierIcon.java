package com.norlaren.attausiladmin.model;

import android.content.Context;

import com.norlaren.attausiladmin.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The app's own icon and name for one courier (vehicle) type.
 */
public class CourrierIcon {
    public String icon;
    public int courrier_type;
    public String name;

    public CourrierIcon(JSONObject json) {
        icon = json.isNull("icon") ? null : json.optString("icon");
        courrier_type = json.optInt("courrier_type");
        name = json.isNull("name") ? null : json.optString("name");
    }

    /**
     * One entry per vehicle type, indexed by type: the app's icon of that type, or null where the
     * app has none.
     */
    public static ArrayList<CourrierIcon> fromJsonCourrierIcon(JSONArray jsonArray, Context context) throws JSONException {
        // The list is as long as R.array.vehicle_type and prefilled with null, so set() can place
        // icons by type. get(type) is null where the app has none.
        int count = context.getResources().getStringArray(R.array.vehicle_type).length;
        ArrayList<CourrierIcon> icons = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            icons.add(null);
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            CourrierIcon courrierIcon = new CourrierIcon(jsonArray.getJSONObject(i));
            // Types outside 0..count-1 are dropped. When a type appears twice, the later entry
            // wins.
            if (courrierIcon.courrier_type >= 0 && courrierIcon.courrier_type < count) {
                icons.set(courrierIcon.courrier_type, courrierIcon);
            }
        }
        return icons;
    }
}
