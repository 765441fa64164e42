/*
 * Loads one driver order, whose id comes from the host activity's intent, and shows its number,
 * status, customer, total, adjusted driver price and adjustment note, with a button that opens
 * AdjustPriceDialog for it. onCreateView wires the views and the button, then calls viewOrder; a
 * successful response is turned into an Order, stored with setOrder and drawn by loadOrder from
 * that stored field. The click handler gives the dialog the stored order, the PrefManager, the
 * activity and this fragment, and refreshDriver re-runs viewOrder to reload. onStop cancels the
 * request in flight.
 */
package com.norlaren.attausiladmin.frg.order;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.norlaren.attausiladmin.R;
import com.norlaren.attausiladmin.hlp.AppController;
import com.norlaren.attausiladmin.hlp.Log;
import com.norlaren.attausiladmin.hlp.PrefManager;
import com.norlaren.attausiladmin.hlp.Utility;
import com.norlaren.attausiladmin.model.Order;
import com.norlaren.attausiladmin.widget.dialog.AdjustPriceDialog;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The driver order of EXTRA_SELECTED_ORDER_ID, loaded from the server, with its driver price
 * adjustment (AdjustPriceDialog).
 */
public class OrderDetailFragment extends Fragment {

    private static final String TAG = OrderDetailFragment.class.getSimpleName();
    /**
     * Volley request tag and first bracket of this screen's log lines.
     */
    private static final String TAG_VIEW_ORDER = "view_order";
    /**
     * POST parameter name under which the order id is sent.
     */
    private static final String TAG_UNIQUE_ID = "unique_id";

    private ViewHolder viewHolder;
    private PrefManager prefManager;
    private StringRequest strReq;
    /**
     * Set only through setOrder; both loadOrder and the adjust button's click handler read it.
     */
    private Order order;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.driver_order_detail, container, false);
        // Takes the activity because the toolbar title view belongs to the activity's layout, not
        // to this fragment's.
        viewHolder = new ViewHolder(view, getActivity());
        view.setTag(viewHolder);
        prefManager = new PrefManager(getActivity());
        viewHolder.toolbarText.setText(R.string.driver_order_title);

        // Colours the button from the stored layout colour, or the default colour when none is
        // stored.
        Utility.changeBackgroundColor(getContext(), viewHolder.adjustButton);
        viewHolder.adjustButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdjustPriceDialog dialog = new AdjustPriceDialog();
                // Reads the field at click time, so the dialog gets whichever order was loaded
                // last.
                dialog.setOrder(order);
                dialog.setPrefManager(prefManager);
                dialog.setContext(getActivity());
                dialog.setOrderDetailFragment(OrderDetailFragment.this);
                // Shown through the parent fragment manager, tagged with the dialog's class name.
                dialog.show(getParentFragmentManager(), AdjustPriceDialog.class.getSimpleName());
            }
        });

        viewOrder();
        return view;
    }

    /**
     * Public entry for a load or reload: connectivity is checked first, then the stored login
     * flag; failing either shows a toast and leaves the screen as it is.
     */
    public void viewOrder() {
        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                viewOrderOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewOrderOnline() {
        // A POST whose body is built by getParams below.
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ORDER_VIEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ORDER, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    // There is no else branch, so a response with success false leaves the screen
                    // unchanged and shows nothing.
                    if (jObj.getBoolean(Utility.TAG_SUCCESS)) {
                        // setOrder must come first, since loadOrder draws from the field rather
                        // than from an argument.
                        setOrder(new Order(jObj.getJSONObject(Utility.TAG_DATA), 5));
                        loadOrder();
                    }
                } catch (JSONException e) {
                    // On a parse failure the order drawn before, if any, stays on screen.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // getMessage may be null; the app's Log wrapper writes it as the text "null".
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ORDER, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                // An unset token gives the header "Bearer " with nothing after it.
                params.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                params.put("Accept-Language", prefManager.getLanguage());
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Read from the host activity's intent each time Volley builds the body, so every
                // reload sends the same id.
                params.put(TAG_UNIQUE_ID, getActivity().getIntent().getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ORDER);
    }

    /** Shows the current order. */
    public void loadOrder() {
        // Device-locale formatting, e.g. 25000 becomes "25,000" under an English locale.
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
        viewHolder.orderNoText.setText(order.order_no);
        viewHolder.statusText.setText(Utility.getOrderStatus(order.order_status, getContext()));
        viewHolder.customerText.setText(getString(R.string.driver_order_customer, order.customer_name));
        viewHolder.totalText.setText(getString(R.string.driver_order_total, order.currency, numberFormat.format(order.total_order)));
        viewHolder.adjustText.setText(getString(R.string.driver_order_adjust_price, order.currency, numberFormat.format(order.driver_adjust_price)));
        // A null note is shown as "-".
        viewHolder.noteText.setText(getString(R.string.driver_order_note, order.driver_adjust_note == null ? "-" : order.driver_adjust_note));
        // The adjust button is made visible here, once an order has been drawn.
        viewHolder.adjustButton.setVisibility(View.VISIBLE);
    }

    /**
     * Only stores the order; the views change when loadOrder runs afterwards.
     */
    public void setOrder(Order order) {
        this.order = order;
    }

    /**
     * Same as viewOrder: reloads the order from the server and redraws it on success.
     */
    public void refreshDriver() {
        viewOrder();
    }

    @Override
    public void onStop() {
        // strReq is null when no request was ever sent.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    /**
     * Looks up the toolbar title in the activity and the other views in the fragment's layout.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final TextView orderNoText;
        public final TextView statusText;
        public final TextView customerText;
        public final TextView totalText;
        public final TextView adjustText;
        public final TextView noteText;
        public final Button adjustButton;

        public ViewHolder(View view, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            orderNoText = view.findViewById(R.id.driver_order_detail_no);
            statusText = view.findViewById(R.id.driver_order_detail_status);
            customerText = view.findViewById(R.id.driver_order_detail_customer);
            totalText = view.findViewById(R.id.driver_order_detail_total);
            adjustText = view.findViewById(R.id.driver_order_detail_adjust);
            noteText = view.findViewById(R.id.driver_order_detail_note);
            adjustButton = view.findViewById(R.id.driver_order_detail_adjust_button);
        }
    }
}
