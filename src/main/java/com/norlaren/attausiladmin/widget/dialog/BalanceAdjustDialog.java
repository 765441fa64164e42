/*
 * Edits an account's balance through a dialog: the user picks a direction, enters a positive
 * amount and an optional note, and the dialog posts them to the server. onCreateView shows the
 * username and current balance from the Account given by the caller. adjust checks connectivity,
 * login and the amount, then adjustOnline queues a Volley POST. On success the returned balance is
 * written into that Account object and the adapter is refreshed before the dialog closes. The
 * account, adapter, prefManager and context are read without null checks, so callers set them
 * before showing it.
 */
package com.norlaren.attausiladmin.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.norlaren.attausiladmin.R;
import com.norlaren.attausiladmin.adpt.admin.AdminBalanceDetailAdapter;
import com.norlaren.attausiladmin.hlp.AppController;
import com.norlaren.attausiladmin.hlp.Log;
import com.norlaren.attausiladmin.hlp.PrefManager;
import com.norlaren.attausiladmin.hlp.Utility;
import com.norlaren.attausiladmin.model.Account;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceAdjustDialog extends DialogFragment {

    private static final String TAG = BalanceAdjustDialog.class.getSimpleName();
    private static final String TAG_BALANCE_ADJUST = "balance_adjust";

    private static final String TAG_VALUE = "value";
    private static final String TAG_TYPE = "type";
    private static final String TAG_BALANCE = "balance";
    private static final String TAG_ACCOUNT_VIEW_UID = "account_view_uid";
    private static final String TAG_APP_VIEW_UID = "app_view_uid";
    private static final String TAG_NOTE = "note";

    /**
     * Rebuilt by adjustOnline on each submit, replacing any value given to setStrReq.
     */
    private StringRequest strReq;
    private PrefManager prefManager;
    /**
     * The refresh shows the new balance only if the adapter displays this same Account instance,
     * because only that object is changed.
     */
    private AdminBalanceDetailAdapter adapter;
    private Account account;
    /**
     * Sent with every adjustment under the app_view_uid key.
     */
    private String app_view_uid;

    /**
     * Index 0 or 1 of this array is sent as the type and also shown on the submit button.
     */
    private final String[] typeStatus = new String[]{"Tambahkan", "Kurangkan"};
    private Context context;
    private ViewHolder viewHolder;

    public void setAppViewUid(String app_view_uid) {
        this.app_view_uid = app_view_uid;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public void setStrReq(StringRequest strReq) {
        this.strReq = strReq;
    }

    public void setPrefManager(PrefManager prefManager) {
        this.prefManager = prefManager;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setAdapter(AdminBalanceDetailAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The account must already be set here, because its username and balance are read right
        // away.
        View view = inflater.inflate(R.layout.dialog_balance_adjust, container);

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        view.setTag(viewHolder = new ViewHolder(view));

        viewHolder.usernameText.setText(account.username);

        // For example, currency C and balance 250000 give "C 250,000" in an English locale.
        viewHolder.balanceText.setText(String.format(Locale.getDefault(), "%s %s", account.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(account.balance)));

        if (getContext() != null) {
            ArrayAdapter<String> coreAdapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item, typeStatus);
            coreAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            viewHolder.typeSpinner.setAdapter(coreAdapter);
            viewHolder.typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Keeps the button label in step with the chosen direction.
                    changeSubmitText();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }

        Utility.changeBackgroundColor(getContext(), viewHolder.submitButton);

        // Wired with no status check, so every dialog shown can submit.
        viewHolder.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjust();
            }
        });

        return view;
    }

    public void changeSubmitText() {
        viewHolder.submitButton.setText(typeStatus[viewHolder.typeSpinner.getSelectedItemPosition()]);
    }

    private void adjust() {
        if (Utility.isOnline(context)) {
            if (prefManager.isLoggedIn()) {
                try {
                    // Non-numeric, empty or out-of-range text throws and gets the same toast as
                    // zero or a negative amount.
                    int value = Integer.parseInt(viewHolder.valueText.getText().toString());

                    // Zero is rejected, unlike in the order price dialog, so only amounts of 1 or
                    // more are sent.
                    if (value > 0) {
                        // The account's view uid is taken now rather than read from the field when
                        // the request is sent.
                        adjustOnline(account.view_uid, String.valueOf(value), String.valueOf(viewHolder.typeSpinner.getSelectedItemPosition()));
                    } else {
                        Toast.makeText(getContext(), R.string.dialog_balance_adjust_value_error, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), R.string.dialog_balance_adjust_value_error, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void adjustOnline(final String account_view_uid, final String value, final String type) {
        // Stays disabled until a callback re-enables it, so a second tap cannot double a pending
        // request.
        viewHolder.submitButton.setEnabled(false);

        strReq = new StringRequest(Request.Method.POST, Utility.URL_BALANCE_ADJUST,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_BALANCE_ADJUST, Utility.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jObj = new JSONObject(response);
                            boolean error = jObj.getBoolean(Utility.TAG_ERROR);
                            if (getView() != null) {
                                viewHolder.submitButton.setEnabled(true);

                                if (!error) {
                                    // The server's balance replaces the local one instead of the
                                    // amount being applied locally, so a reply with balance 240000
                                    // shows 240000 whatever was entered. A missing key throws into
                                    // the catch branch and leaves the dialog open.
                                    account.balance = jObj.getLong(TAG_BALANCE);
                                    adapter.notifyDataSetChanged();

                                    // Allows state loss because the reply may arrive after the
                                    // host has saved its instance state.
                                    dismissAllowingStateLoss();
                                } else {
                                    String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                                    Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // This path does not check that the view is there, unlike the other
                            // callbacks.
                            viewHolder.submitButton.setEnabled(true);
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getView() != null) {
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_BALANCE_ADJUST, Utility.TAG_LOG_ERROR, error.getMessage()));
                            viewHolder.submitButton.setEnabled(true);
                        }
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley reads these when the body is built, so the note is taken as it stands at
                // send time.
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_ACCOUNT_VIEW_UID, account_view_uid);
                params.put(TAG_VALUE, value);
                params.put(TAG_TYPE, type);
                params.put(TAG_APP_VIEW_UID, app_view_uid);
                params.put(TAG_NOTE, viewHolder.noteText.getText().toString());
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_BALANCE_ADJUST);
    }

    /**
     * Holds the six form views of dialog_balance_adjust, found once per inflation; a missing id
     * leaves its field null.
     */
    public static class ViewHolder {
        public final TextView usernameText;
        public final EditText noteText;
        public final TextView balanceText;
        public final EditText valueText;
        public final Spinner typeSpinner;
        public final Button submitButton;

        public ViewHolder(View itemView) {
            this.usernameText = itemView.findViewById(R.id.dialog_username_value);
            this.balanceText = itemView.findViewById(R.id.dialog_balance_value);
            this.valueText = itemView.findViewById(R.id.dialog_adjust_type_value);
            this.typeSpinner = itemView.findViewById(R.id.dialog_adjust_type);
            this.submitButton = itemView.findViewById(R.id.dialog_adjust_submit);
            this.noteText = itemView.findViewById(R.id.dialog_note);
        }
    }
}
