package com.norlaren.attausiladmin.act.msg;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.norlaren.attausiladmin.R;
import com.norlaren.attausiladmin.hlp.AppController;
import com.norlaren.attausiladmin.hlp.Log;
import com.norlaren.attausiladmin.hlp.PrefManager;
import com.norlaren.attausiladmin.hlp.Utility;
import com.norlaren.attausiladmin.model.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The conversation between the app (admin side) and the account named by the
 * EXTRA_SELECTED_MESSAGE_* extras: loads its messages, lists them, sends a new one.
 */
public class MessageConversationActivity extends AppCompatActivity {

    private static final String TAG = MessageConversationActivity.class.getSimpleName();
    private static final String TAG_LOAD_MESSAGE = "load_message";
    private static final String TAG_SEND_MESSAGE = "send_message";
    private static final String TAG_ADMIN_FLAG = "admin_flag";
    private static final String TAG_FROM_TYPE = "from_type";
    private static final String TAG_FROM_VIEW_UID = "from_view_uid";
    private static final String TAG_TO_TYPE = "to_type";
    private static final String TAG_TO_VIEW_UID = "to_view_uid";

    private ViewHolder viewHolder;
    private PrefManager prefManager;
    private StringRequest strReq;
    private ArrayList<Message> messages;
    private MessageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_act);
        prefManager = new PrefManager(this);
        viewHolder = new ViewHolder(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(null);
            Utility.changeBackgroundColor(this, toolbar);
            Utility.changeTextColorFont(this, (TextView) toolbar.findViewById(R.id.toolbar_title));
        }

        messages = new ArrayList<>();
        adapter = new MessageAdapter(this, messages);
        viewHolder.messageList.setAdapter(adapter);

        Utility.changeBackgroundColor(this, viewHolder.sendButton);
        viewHolder.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        loadMessage();
    }

    private void loadMessage() {
        if (Utility.isOnline(this)) {
            if (prefManager.isLoggedIn())
                loadMessageOnline();
            else
                Toast.makeText(this, R.string.not_login_error, Toast.LENGTH_SHORT).show();
        } else
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
    }

    private void loadMessageOnline() {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_MESSAGE_LIST,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_LOAD_MESSAGE, Utility.TAG_LOG_RESPONSE, response));
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getBoolean(Utility.TAG_SUCCESS)) {
                                messages.clear();
                                Message.fromJsonMessage(jsonObject.getJSONArray(Utility.TAG_DATA), messages);
                                adapter.notifyDataSetChanged();
                            } else {
                                showError(TAG_LOAD_MESSAGE, jsonObject.getString(Utility.TAG_MESSAGE));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, errorListener(TAG_LOAD_MESSAGE)) {
            @Override
            public Map<String, String> getHeaders() {
                return headers();
            }

            @Override
            protected Map<String, String> getParams() {
                return params();
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_LOAD_MESSAGE);
    }

    private void sendMessage() {
        final String text = viewHolder.messageText.getText().toString().trim();
        if (text.isEmpty())
            return;

        if (!Utility.isOnline(this)) {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }

        strReq = new StringRequest(Request.Method.POST, Utility.URL_MESSAGE_SEND,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_SEND_MESSAGE, Utility.TAG_LOG_RESPONSE, response));
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getBoolean(Utility.TAG_SUCCESS)) {
                                messages.add(new Message(jsonObject.getJSONObject(Utility.TAG_DATA)));
                                adapter.notifyDataSetChanged();
                                viewHolder.messageText.setText("");
                            } else {
                                showError(TAG_SEND_MESSAGE, jsonObject.getString(Utility.TAG_MESSAGE));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, errorListener(TAG_SEND_MESSAGE)) {
            @Override
            public Map<String, String> getHeaders() {
                return headers();
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = params();
                params.put(Utility.TAG_MESSAGE, text);
                return params;
            }
        };

        AppController.getInstance().addToRequestQueueNoRetry(strReq, TAG_SEND_MESSAGE);
    }

    private void showError(String tag, String errorMsg) {
        Log.e(TAG, String.format("[%s][%s] %s", tag, Utility.TAG_LOG_ERROR, errorMsg));
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
    }

    private Response.ErrorListener errorListener(final String tag) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    try {
                        showError(tag, new JSONObject(new String(networkResponse.data)).getString(Utility.TAG_MESSAGE));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    private Map<String, String> headers() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
        headers.put("Accept-Language", prefManager.getLanguage());
        return headers;
    }

    /** The two sides of the conversation, as the extras name them. */
    private Map<String, String> params() {
        Map<String, String> params = new HashMap<>();
        params.put(TAG_ADMIN_FLAG, String.valueOf(getIntent().getIntExtra(Utility.EXTRA_SELECTED_MESSAGE_ADMIN_FLAG, 0)));
        params.put(TAG_FROM_TYPE, String.valueOf(getIntent().getIntExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 0)));
        params.put(TAG_FROM_VIEW_UID, getIntent().getStringExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_VIEW_ID));
        params.put(TAG_TO_TYPE, String.valueOf(getIntent().getIntExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_TYPE, 0)));
        params.put(TAG_TO_VIEW_UID, getIntent().getStringExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID));
        return params;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        if (strReq != null)
            strReq.cancel();
        super.onStop();
    }

    /** A row per message: the app's on the right, the account's on the left. */
    private static class MessageAdapter extends ArrayAdapter<Message> {

        MessageAdapter(Context context, ArrayList<Message> messages) {
            super(context, R.layout.msg_row, messages);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.msg_row, parent, false);
                convertView.setTag(new RowHolder(convertView));
            }
            RowHolder holder = (RowHolder) convertView.getTag();
            Message message = getItem(position);
            boolean fromApp = message.from_type == Message.FROM_APP;
            holder.row.setGravity(fromApp ? Gravity.END : Gravity.START);
            holder.fromText.setText(fromApp ? R.string.msg_from_app : R.string.msg_from_account);
            holder.messageText.setText(message.message);
            holder.dateText.setText(Utility.getDateInTimezoneString(message.creation_date));
            return convertView;
        }
    }

    private static class RowHolder {
        final LinearLayout row;
        final TextView fromText;
        final TextView messageText;
        final TextView dateText;

        RowHolder(View view) {
            row = (LinearLayout) view;
            fromText = (TextView) view.findViewById(R.id.msg_row_from);
            messageText = (TextView) view.findViewById(R.id.msg_row_text);
            dateText = (TextView) view.findViewById(R.id.msg_row_date);
        }
    }

    public static class ViewHolder {
        public final ListView messageList;
        public final EditText messageText;
        public final Button sendButton;

        public ViewHolder(AppCompatActivity activity) {
            messageList = (ListView) activity.findViewById(R.id.msg_list);
            messageText = (EditText) activity.findViewById(R.id.msg_text);
            sendButton = (Button) activity.findViewById(R.id.msg_send);
        }
    }
}
