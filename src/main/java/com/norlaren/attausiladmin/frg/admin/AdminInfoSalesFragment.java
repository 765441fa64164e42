/*
 * Loads the sales orders into a ListView and reloads them when the order screen returns.
 * onCreateView keeps a ViewHolder and calls init, which creates the orders list and its adapter,
 * binds the adapter, and starts the first load. loadSales checks connection and then login before
 * loadSalesOnline posts. A successful reply refills orders in place and toggles the no-data text.
 * onActivityResult runs loadSales again for REQUEST_ADMIN_VIEW_ORDER_SALES, and onStop cancels any
 * pending request.
 */
package com.norlaren.attausiladmin.frg.admin;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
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
import com.norlaren.attausiladmin.adpt.admin.AdminInfoSalesAdapter;
import com.norlaren.attausiladmin.hlp.AppController;
import com.norlaren.attausiladmin.hlp.Log;
import com.norlaren.attausiladmin.hlp.PrefManager;
import com.norlaren.attausiladmin.hlp.Utility;
import com.norlaren.attausiladmin.model.Order;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's sales (sell) orders; a row opens the sell order, and coming back reloads the list.
 */
public class AdminInfoSalesFragment extends Fragment {

	private static final String TAG = AdminInfoSalesFragment.class.getSimpleName();

	// Response TAGS
	private static final String TAG_LOAD_SALES = "load_sales";

	// Widget
	private ViewHolder viewHolder;

	// Data
	private PrefManager prefManager;
	/**
	 * Shared with salesAdapter; it is refilled in place, because assigning a new list would leave
	 * the adapter showing the old one.
	 */
	private ArrayList<Order> orders;
	private AdminInfoSalesAdapter salesAdapter;

	// Async Http
	private StringRequest strReq;

	public static AdminInfoSalesFragment newInstance() {
		return new AdminInfoSalesFragment();
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View salesFrag = inflater.inflate(R.layout.sales_fragment, container, false);
		viewHolder = new ViewHolder(salesFrag);
		// The holder is also stored in the view's tag.
		salesFrag.setTag(viewHolder);
		init();
		return salesFrag;
	}

	public static class ViewHolder {

		public final ListView salesList;
		public final TextView noData;

		public ViewHolder(View salesFrag) {
			salesList = salesFrag.findViewById(R.id.sales_list);
			noData = salesFrag.findViewById(R.id.sales_no_data);
		}
	}

	private void init() {
		prefManager = new PrefManager(getActivity());
		orders = new ArrayList<>();
		// The adapter is built over orders itself and receives this fragment.
		salesAdapter = new AdminInfoSalesAdapter(getContext(), R.layout.list_admin_info_sales, orders, this);
		viewHolder.salesList.setAdapter(salesAdapter);
		// Runs after viewHolder is set, since loading writes to salesList and noData.
		loadSales();
	}

	private void loadSales() {
		if (Utility.isOnline(getActivity())) {
			if (prefManager.isLoggedIn()) {
				loadSalesOnline();
			} else {
				Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
		}
	}

	private void loadSalesOnline() {
		strReq = new StringRequest(Request.Method.POST, Utility.URL_ADMIN_SALES_REPORT, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.d(TAG, String.format("[%s][%s] %s", TAG_LOAD_SALES, Utility.TAG_LOG_RESPONSE, response));

				try {
					JSONObject jsonObject = new JSONObject(response);
					if (jsonObject.getBoolean(Utility.TAG_SUCCESS)) {
						// getJSONArray throws when data is missing or not an array; the catch then
						// leaves the current list untouched.
						JSONArray data = jsonObject.getJSONArray(Utility.TAG_DATA);
						// Cleared before adding, so a reload replaces rows instead of appending
						// duplicates.
						orders.clear();
						for (int i = 0; i < data.length(); i++) {
							orders.add(new Order(data.getJSONObject(i), 6));
						}
						salesAdapter.notifyDataSetChanged();
						// With 3 orders the text is GONE and 3 rows show; with 0 orders only the
						// no-data text is VISIBLE.
						viewHolder.noData.setVisibility(orders.isEmpty() ? View.VISIBLE : View.GONE);
					} else {
						String errorMessage = jsonObject.getString(Utility.TAG_MESSAGE);
						Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_SALES, Utility.TAG_LOG_ERROR, errorMessage));
						// The server's failure message is shown as a short toast.
						Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError volleyError) {
				// Null when there was no HTTP reply; in that case nothing is logged.
				NetworkResponse response = volleyError.networkResponse;
				if (response != null && response.data != null) {
					Log.i(TAG, new String(response.data));
				}
			}

		}) {

			@Override
			public Map<String, String> getHeaders() {
				// Rebuilt for each send, so the current token and language are used.
				Map<String, String> headers = new HashMap<>();
				headers.put("Accept", "application/json");
				headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
				headers.put("Accept-Language", prefManager.getLanguage());
				return headers;
			}
		};
		// Queued under TAG_LOAD_SALES, the same tag used in the logs.
		AppController.getInstance().addToRequestQueue(strReq, TAG_LOAD_SALES);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads whatever the resultCode, so a cancelled return also refreshes the list.
		if (requestCode == Utility.REQUEST_ADMIN_VIEW_ORDER_SALES) {
			loadSales();
		}
	}

	@Override
	public void onStop() {
		// Null when no request was ever sent, for example when offline or logged out.
		if (strReq != null) {
			strReq.cancel();
		}
		super.onStop();
	}
}
