/*
 * Lists driver orders of one status in a RecyclerView. withStatus puts the status into the
 * arguments, each subclass's newInstance supplies its value, and getParams reads it back when the
 * POST body is built. onCreateView sets a vertical layout, attaches the inner OrderAdapter (which
 * reads this fragment's orders list) and loads at once. A successful reply rebuilds orders in
 * place, notifies the adapter, and shows the empty text when no rows came back. onStop cancels any
 * pending request.
 */
package com.norlaren.attausiladmin.frg.driver;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.norlaren.attausiladmin.R;
import com.norlaren.attausiladmin.act.ord.OrderDetailActivity;
import com.norlaren.attausiladmin.hlp.AppController;
import com.norlaren.attausiladmin.hlp.Log;
import com.norlaren.attausiladmin.hlp.PrefManager;
import com.norlaren.attausiladmin.hlp.Utility;
import com.norlaren.attausiladmin.model.Order;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's driver orders of one status (the fragment's argument), one row each; a row opens
 * the order in OrderDetailActivity. The driver page's tabs are this list with their own status.
 */
public class DriverOrderListFragment extends Fragment {

    private static final String TAG = DriverOrderListFragment.class.getSimpleName();
    /**
     * Used as the log prefix and as the request-queue tag.
     */
    private static final String TAG_LOAD_DRIVER_ORDER = "load_driver_order";
    private static final String TAG_KIND = "kind";
    private static final String TAG_ORDER_STATUS = "order_status";
    /**
     * Sent under kind so the server returns driver orders.
     */
    private static final String KIND_DRIVER = "driver";

    private ViewHolder viewHolder;
    private PrefManager prefManager;
    private StringRequest strReq;
    /**
     * Final and read by OrderAdapter, so every reload must clear and refill this same list.
     */
    private final ArrayList<Order> orders = new ArrayList<>();

    /**
     * The generic return type lets each subclass's newInstance return its own type without a cast.
     * Because the status lives in the arguments bundle, it is kept when the fragment is recreated.
     */
    protected static <T extends DriverOrderListFragment> T withStatus(T fragment, int orderStatus) {
        Bundle args = new Bundle();
        args.putInt(TAG_ORDER_STATUS, orderStatus);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.driver_order_list, container, false);
        viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);
        prefManager = new PrefManager(getActivity());

        // Vertical and not reversed, so the first order appears at the top.
        viewHolder.orderList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // The adapter is attached before the load starts, so notifyDataSetChanged in the response
        // has an adapter to notify.
        viewHolder.orderList.setAdapter(new OrderAdapter());
        loadOrders();
        return view;
    }

    private void loadOrders() {
        // Connection is checked before login; either failure shows a short toast and sends
        // nothing.
        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                loadOrdersOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void loadOrdersOnline() {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ORDER_LIST, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_LOAD_DRIVER_ORDER, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (jObj.getBoolean(Utility.TAG_SUCCESS)) {
                        // getJSONArray throws when data is missing or not an array; the catch then
                        // leaves the list as it was.
                        JSONArray jArr = jObj.getJSONArray(Utility.TAG_DATA);
                        // Cleared before adding so that rows are not duplicated.
                        orders.clear();
                        for (int i = 0; i < jArr.length(); i++) {
                            orders.add(new Order(jArr.getJSONObject(i), 6));
                        }
                        // getAdapter returns the OrderAdapter set in onCreateView.
                        viewHolder.orderList.getAdapter().notifyDataSetChanged();
                        // Zero orders show the empty text; any order hides it.
                        viewHolder.emptyText.setVisibility(orders.isEmpty() ? View.VISIBLE : View.GONE);
                    } else {
                        // The server's failure message is shown as a short toast.
                        Toast.makeText(getContext(), jObj.getString(Utility.TAG_MESSAGE), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only the error's message is logged; the list keeps its previous rows.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_DRIVER_ORDER, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Rebuilt for each send, so the current token and language go out.
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                params.put("Accept-Language", prefManager.getLanguage());
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(TAG_KIND, KIND_DRIVER);
                // Read from the arguments when the body is built; for example, the history tab
                // posts order_status "2".
                params.put(TAG_ORDER_STATUS, String.valueOf(getArguments().getInt(TAG_ORDER_STATUS)));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_LOAD_DRIVER_ORDER);
    }

    @Override
    public void onStop() {
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    private class OrderAdapter extends RecyclerView.Adapter<OrderViewHolder> {
        @NonNull
        @Override
        public OrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new OrderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.driver_order_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull OrderViewHolder holder, int position) {
            final Order order = orders.get(position);
            holder.orderNoText.setText(order.order_no);
            // The customer name fills the format argument of driver_order_customer.
            holder.customerText.setText(getString(R.string.driver_order_customer, order.customer_name));
            holder.statusText.setText(Utility.getOrderStatus(order.order_status, getContext()));
            holder.totalText.setText(getString(R.string.driver_order_total, order.currency,
                    NumberFormat.getNumberInstance(Locale.getDefault()).format(order.total_order)));
            // The listener is set again on every bind so that a recycled row opens its current
            // order.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
                    intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, order.unique_id);
                    // Started without a result, so returning from the order does not reload this
                    // list.
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return orders.size();
        }
    }

    /**
     * Holds the four text views of one row, looked up once when the row is created.
     */
    public static class OrderViewHolder extends RecyclerView.ViewHolder {
        public final TextView orderNoText;
        public final TextView customerText;
        public final TextView statusText;
        public final TextView totalText;

        public OrderViewHolder(View view) {
            super(view);
            orderNoText = view.findViewById(R.id.driver_order_no);
            customerText = view.findViewById(R.id.driver_order_customer);
            statusText = view.findViewById(R.id.driver_order_status);
            totalText = view.findViewById(R.id.driver_order_total);
        }
    }

    /**
     * Holds the list and the empty-state text of the fragment's layout.
     */
    public static class ViewHolder {
        public final RecyclerView orderList;
        public final TextView emptyText;

        public ViewHolder(View view) {
            orderList = view.findViewById(R.id.driver_order_list);
            emptyText = view.findViewById(R.id.driver_order_empty);
        }
    }
}
