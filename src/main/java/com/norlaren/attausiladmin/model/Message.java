/*
 * Turns JSON into conversation messages, one per array element, and appends them to a list the
 * caller provides.
 */
package com.norlaren.attausiladmin.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One message of a conversation between the app (from_type 1) and an account (from_type 0).
 */
public class Message {
    /**
     * Any from_type other than 1, including a missing one that reads as 0, means the message came
     * from the account.
     */
    public static final int FROM_APP = 1;

    public int from_type;
    public String message;
    public String creation_date;

    public Message(JSONObject json) {
        from_type = json.optInt("from_type");
        // Unlike the null-returning helpers of the other models, plain optString gives "" for a
        // missing message or date.
        message = json.optString("message");
        creation_date = json.optString("creation_date");
    }

    /**
     * Adds to whatever the list already holds; it does not clear it first.
     */
    public static void fromJsonMessage(JSONArray jsonArray, ArrayList<Message> messages) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            messages.add(new Message(jsonArray.getJSONObject(i)));
        }
    }
}
