/*
 * Shows an order's driver price adjustment in a dialog and, while the order's status is 0, lets
 * the user post a new adjustment to the server. onCreateView fills the form from the Order given
 * by the caller, turning a negative stored adjustment into spinner position 1 plus its magnitude.
 * The submit button runs adjust, which checks connectivity, login and a non-negative integer
 * before adjustOnline queues a Volley POST. A successful reply either replaces the order and
 * reloads the OrderDetailFragment, or, when no order comes back, finishes the hosting activity.
 * Each dismissal then tells an ItemViewActivity host to finish its fragment.
 */
package com.norlaren.attausiladmin.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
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
import com.norlaren.attausiladmin.act.item.ItemViewActivity;
import com.norlaren.attausiladmin.frg.order.OrderDetailFragment;
import com.norlaren.attausiladmin.hlp.AppController;
import com.norlaren.attausiladmin.hlp.Log;
import com.norlaren.attausiladmin.hlp.PrefManager;
import com.norlaren.attausiladmin.hlp.Utility;
import com.norlaren.attausiladmin.model.Order;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog for an order's driver price adjustment. Callers must set order, prefManager, context and
 * orderDetailFragment before it is shown: without an order it closes at once, and the submit path
 * reads the others without null checks.
 */
public class AdjustPriceDialog extends DialogFragment {

    private static final String TAG = AdjustPriceDialog.class.getSimpleName();
    private static final String TAG_ADJUST_PRICE = "adjust_price";

    private static final String TAG_VALUE = "value";
    private static final String TAG_TYPE = "type";
    private static final String TAG_BALANCE = "balance";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_ACCOUNT_VIEW_UID = "account_view_uid";
    private static final String TAG_ORDER = "order";
    private static final String TAG_NOTE = "note";
    private static final String TAG_MESSAGE = "message";

    /**
     * Rebuilt by adjustOnline and handed to the app-wide queue under the adjust_price tag; any
     * value given through setStrReq is replaced on the first submit.
     */
    private StringRequest strReq;
    private PrefManager prefManager;
    private Order order;

    /**
     * The selected index, 0 or 1, is sent as the type parameter and also becomes the submit
     * button's text, so reordering these entries changes what is posted.
     */
    private String[] typeStatus = new String[]{"Tambahkan", "Kurangkan"};
    /**
     * Used only for the connectivity check in adjust; the display code uses getContext() instead.
     */
    private Context context;
    private ViewHolder viewHolder;

    /**
     * Receives the server's updated order and reloads its display after a successful submit.
     */
    private OrderDetailFragment orderDetailFragment;

    public void setOrder(Order order) {
        this.order = order;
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

    public void setOrderDetailFragment(OrderDetailFragment orderDetailFragment) {
        this.orderDetailFragment = orderDetailFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Recreated by the framework (rotation, restored process) without the setters: there is no
        // order to show, so the dialog closes.
        if (this.order == null) {
            dismiss();
            return null;
        }
        View view = inflater.inflate(R.layout.dialog_adjust_price, container);

        // Requesting a window feature only works before the window's content is added, which
        // DialogFragment does after onCreateView returns, so the title bar is removed here.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // The holder is kept both as a field, for the callbacks and changeSubmitText, and as the
        // view's tag.
        view.setTag(viewHolder = new ViewHolder(view));

        // Without a context the spinner gets no adapter or listener, so the submit label would not
        // follow the selection.
        if (getContext() != null) {
            ArrayAdapter<String> coreAdapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item, typeStatus);
            coreAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            viewHolder.typeSpinner.setAdapter(coreAdapter);
            viewHolder.typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Runs on each selection change, including the setSelection made below for a
                    // negative adjustment.
                    changeSubmitText();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) { }
            });
        }

        Utility.changeBackgroundColor(getContext(), viewHolder.submitButton);

        viewHolder.noteText.setText(this.order.driver_adjust_note);

        // Shows total_order with locale grouping after the currency, e.g. currency C and 1500000
        // give "C 1,500,000" in an English locale.
        viewHolder.balanceText.setText(String.format(Locale.getDefault(), "%s %s", this.order.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(this.order.total_order)));

        // The stored adjustment is signed while the form holds a direction and a magnitude: -5000
        // selects position 1 and shows 5000, while 0 or 5000 keep position 0 and show the value as
        // is.
        if (this.order.driver_adjust_price < 0) {
            viewHolder.typeSpinner.setSelection(1);
            viewHolder.valueText.setText(String.valueOf(this.order.driver_adjust_price * -1));
        }
        else viewHolder.valueText.setText(String.valueOf(this.order.driver_adjust_price));

        // Only status 0 allows editing; any other status disables every input and removes the
        // submit button from the layout, so adjust cannot be reached.
        if (this.order.order_status == 0) {
            viewHolder.typeSpinner.setEnabled(true);
            viewHolder.valueText.setEnabled(true);
            viewHolder.noteText.setEnabled(true);
            viewHolder.submitButton.setEnabled(true);
            viewHolder.submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adjust();
                }
            });
            viewHolder.submitButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.typeSpinner.setEnabled(false);
            viewHolder.valueText.setEnabled(false);
            viewHolder.noteText.setEnabled(false);
            viewHolder.submitButton.setEnabled(false);
            viewHolder.submitButton.setVisibility(View.GONE);
        }

        return view;
    }

    public void changeSubmitText() {
        // Precondition: the spinner has a selection, because its position indexes typeStatus
        // directly.
        viewHolder.submitButton.setText(typeStatus[viewHolder.typeSpinner.getSelectedItemPosition()]);
    }

    /**
     * Validates connectivity, login and input before sending.
     */
    private void adjust() {
        if(Utility.isOnline(context)) {
            if (prefManager.isLoggedIn())
            {
                try {
                    // Empty, non-numeric or out-of-int-range text throws NumberFormatException,
                    // which is caught below and shown with the same message as a negative value.
                    int value = Integer.parseInt(viewHolder.valueText.getText().toString());

                    // Zero is accepted, so a submit can reset the adjustment; the sign travels in
                    // the type, not in the value.
                    if (value >= 0) {
                        // For example, 5000 with position 1 posts value 5000 and type 1.
                        adjustOnline(String.valueOf(value), String.valueOf(viewHolder.typeSpinner.getSelectedItemPosition()));
                    } else {
                        Toast.makeText(getContext(), R.string.dialog_adjust_value_error, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), R.string.dialog_adjust_value_error, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void adjustOnline(final String value, final String type) {
        // Stays disabled until a callback re-enables it, so a second tap cannot queue a duplicate
        // request while one is pending.
        viewHolder.submitButton.setEnabled(false);

        strReq = new StringRequest(Request.Method.POST, Utility.URL_ORDER_DRIVER_ADJUST_PRICE,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_ADJUST_PRICE, Utility.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jObj = new JSONObject(response);
                            // getBoolean throws if the error key is missing, which ends in the
                            // JSONException branch.
                            boolean error = jObj.getBoolean(Utility.TAG_ERROR);
                            // Guards against the callback arriving after the view is gone.
                            if(getView() != null) {
                                viewHolder.submitButton.setEnabled(true);

                                if (!error) {
                                    if (!jObj.isNull(TAG_ORDER)) {
                                        JSONObject orderObj = jObj.getJSONObject(TAG_ORDER);
                                        // Replaces this dialog's order with the server's copy, so
                                        // the fragment shows the stored adjustment.
                                        order = new Order(orderObj, 4);
                                        orderDetailFragment.setOrder(order);
                                        orderDetailFragment.loadOrder();
                                    } else {
                                        // A missing or null order in a success reply shows a toast
                                        // and closes the whole activity, not just the dialog.
                                        Toast.makeText(getContext(), getString(R.string.order_detail_driver_taken), Toast.LENGTH_LONG).show();
                                        if (getActivity() != null)
                                            getActivity().finish();
                                    }
                                    // The state-loss variant is used because the reply can arrive
                                    // after the host has saved its state, when a plain dismiss
                                    // would throw.
                                    dismissAllowingStateLoss();
                                } else {
                                    String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                                    Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Unlike the branch above, this does not check that the view is there.
                            viewHolder.submitButton.setEnabled(true);
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(getView() != null) {
                            // Once the view is gone, errors are neither logged nor acted on.
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_ADJUST_PRICE, Utility.TAG_LOG_ERROR, error.getMessage()));
                            viewHolder.submitButton.setEnabled(true);
                        }
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley builds these when the request body is written, so the note is read at
                // send time rather than at tap time.
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_VALUE, value);
                params.put(TAG_TYPE, type);
                params.put(TAG_NOTE, viewHolder.noteText.getText().toString());
                params.put(TAG_UNIQUE_ID, order.unique_id);
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                return params;
            }
        };

        // The adjust_price tag lets the queue address these requests by tag.
        AppController.getInstance().addToRequestQueue(strReq, TAG_ADJUST_PRICE);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs for every dismissal, including the immediate one when no order is set and the one
        // after a successful submit.
        super.onDismiss(dialog);

        if(getContext() != null) {
            // Only an ItemViewActivity host is told to finish its fragment; other hosts are left
            // as they are.
            if (getContext() instanceof ItemViewActivity) {
                ((ItemViewActivity) getContext()).finishFragment();
            }
        }
    }

    /**
     * Looks up the five form views once per inflation; each id must exist in dialog_adjust_price,
     * or the matching field is null.
     */
    public static class ViewHolder {
        public final TextView balanceText;
        public final EditText valueText;
        public final Spinner typeSpinner;
        public final Button submitButton;
        public final EditText noteText;

        public ViewHolder(View itemView) {
            this.balanceText = itemView.findViewById(R.id.dialog_balance_value);
            this.valueText = itemView.findViewById(R.id.dialog_adjust_type_value);
            this.noteText = itemView.findViewById(R.id.dialog_note);
            this.typeSpinner = itemView.findViewById(R.id.dialog_adjust_type);
            this.submitButton = itemView.findViewById(R.id.dialog_adjust_submit);
        }
    }
}
