/*
 * Loads one sell order, whose id comes from the host activity's intent, and shows its number,
 * status, customer, optional partner and total. onCreateView reads that id once into unique_id,
 * sets the toolbar title and calls viewOrder, which sends the request only when the device is
 * online and a session is stored. The response is parsed into an Order and passed straight to
 * loadOrder, so no order is kept on the fragment; a failure response shows the server's message.
 * onStop cancels the request in flight.
 */
package com.norlaren.attausiladmin.frg.ordersell;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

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
import com.norlaren.attausiladmin.model.Order;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One sell order of the host activity's EXTRA_SELECTED_ORDER_ID: number, status, customer,
 * partner and total. viewOrder() loads it again.
 */
public class OrderSellDetailFragment extends Fragment {

    private static final String TAG = OrderSellDetailFragment.class.getSimpleName();
    /**
     * Volley request tag and first bracket of this screen's log lines.
     */
    private static final String TAG_VIEW_ORDER_SELL = "view_order_sell";
    /**
     * POST parameter name under which the order id is sent.
     */
    private static final String TAG_UNIQUE_ID = "unique_id";

    private ViewHolder viewHolder;

    private PrefManager prefManager;
    private StringRequest strReq;
    /**
     * Read once in onCreateView; every later viewOrder sends this same id.
     */
    private String unique_id;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.order_sell_fragment, container, false);
        // Takes the activity because the toolbar title view belongs to the activity's layout.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // Must run before viewOrder, because getParams sends this value.
        unique_id = getActivity().getIntent().getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID);
        prefManager = new PrefManager(getActivity());
        viewHolder.toolbarText.setText(R.string.order_sell_title);

        viewOrder();
        return rootView;
    }

    /**
     * Public so the order can be reloaded; checks connectivity, then the stored login flag, and
     * shows a toast if either fails.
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
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ORDER_SELL_VIEW,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String jsonString) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ORDER_SELL, Utility.TAG_LOG_RESPONSE, jsonString));

                        try {
                            JSONObject jObj = new JSONObject(jsonString);
                            // A missing success key throws and ends in the catch below with
                            // nothing shown.
                            if (jObj.getBoolean(Utility.TAG_SUCCESS)) {
                                // The order is built and drawn in one step; nothing keeps a
                                // reference to it.
                                loadOrder(new Order(jObj.getJSONObject(Utility.TAG_DATA), 5));
                            } else {
                                // If the failure has no message, getString throws and the catch
                                // swallows it without a toast.
                                String errorMsg = jObj.getString(Utility.TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ORDER_SELL, Utility.TAG_LOG_ERROR, errorMsg));
                                // A long toast, unlike the short ones for connectivity and login.
                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // networkResponse is null when the server never answered, e.g. on a time-out; then
                // nothing is logged or shown.
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    Log.i(TAG, new String(networkResponse.data));
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                // An unset token gives the header "Bearer " with nothing after it.
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Sends the id captured in onCreateView.
                params.put(TAG_UNIQUE_ID, unique_id);
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ORDER_SELL);
    }

    /**
     * Draws an order into the views; called only from the success branch of the response.
     */
    private void loadOrder(Order order) {
        viewHolder.orderNoText.setText(order.order_no);
        viewHolder.statusText.setText(Utility.getOrderStatus(order.order_status, getContext()));
        // Uses the same customer and total strings as the driver order screen.
        viewHolder.customerText.setText(getString(R.string.driver_order_customer, order.customer_name));
        // The partner line shows only when the order has a partner; hiding it otherwise also
        // removes a partner left from an earlier load.
        if (order.partner_name != null) {
            viewHolder.partnerText.setVisibility(View.VISIBLE);
            viewHolder.partnerText.setText(getString(R.string.account_sales_partner, order.partner_name));
        } else {
            viewHolder.partnerText.setVisibility(View.GONE);
        }
        // Total in the device locale, e.g. 120000 becomes "120,000" under an English locale.
        viewHolder.totalText.setText(getString(R.string.driver_order_total, order.currency,
                NumberFormat.getNumberInstance(Locale.getDefault()).format(order.total_order)));
    }

    @Override
    public void onStop() {
        // strReq is null when no request was ever sent.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    public static class ViewHolder {

        public final TextView toolbarText;
        public final TextView orderNoText;
        public final TextView statusText;
        public final TextView customerText;
        public final TextView partnerText;
        public final TextView totalText;

        public ViewHolder(View view, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            orderNoText = view.findViewById(R.id.order_sell_no);
            statusText = view.findViewById(R.id.order_sell_status);
            customerText = view.findViewById(R.id.order_sell_customer);
            partnerText = view.findViewById(R.id.order_sell_partner);
            totalText = view.findViewById(R.id.order_sell_total);
        }
    }
}
