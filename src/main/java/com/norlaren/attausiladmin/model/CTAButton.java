package com.norlaren.attausiladmin.model;

import org.json.JSONObject;

/**
 * A call-to-action button: its type says what it does, value and label go with it.
 */
public class CTAButton {
    public int type;
    public String value;
    public String label;

    /**
     * type stays 0 here, so the button never matches CTA_TYPE_ADMIN (10).
     */
    public CTAButton() {
    }

    public CTAButton(JSONObject json) {
        type = json.optInt("type");
        value = json.isNull("value") ? null : json.optString("value");
        label = json.isNull("label") ? null : json.optString("label");
    }
}
