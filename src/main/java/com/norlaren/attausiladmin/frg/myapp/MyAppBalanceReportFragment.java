/*
 * Fetches the app's list of balance changes from the server and shows one row per change in a
 * ListView. onCreateView builds the view holder and then calls init, which creates the
 * PrefManager, the shared changes list and the adapter bound to that list, and starts the load.
 * The request goes out only when the device is online and a session is stored; otherwise a toast
 * says why. The response handler refills changes in place and notifies the adapter, and onStop
 * cancels any request still in flight.
 */
package com.norlaren.attausiladmin.frg.myapp;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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
import com.norlaren.attausiladmin.hlp.AppController;
import com.norlaren.attausiladmin.hlp.Log;
import com.norlaren.attausiladmin.hlp.PrefManager;
import com.norlaren.attausiladmin.hlp.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The app's balance changes, newest first: who, how much added or subtracted, note and date.
 */
public class MyAppBalanceReportFragment extends Fragment {

	private static final String TAG = MyAppBalanceReportFragment.class.getSimpleName();

	// Response TAGS
	private static final String TAG_LOAD_BALANCE_REPORT = "load_balance_report";

	// Response
	private static final String TAG_NAME = "name";
	/**
	 * Keys read from each object of the response's data array in BalanceReportAdapter.getView;
	 * through the opt getters a missing key reads as 0 or as empty text instead of throwing.
	 */
	private static final String TAG_TYPE = "type";
	private static final String TAG_VALUE = "value";
	private static final String TAG_NOTE = "note";
	private static final String TAG_CURRENCY = "currency";
	private static final String TAG_CREATION_DATE = "creation_date";

	// Widget
	private ViewHolder viewHolder;

	// Data
	private PrefManager prefManager;
	/**
	 * The same list object that init hands to the adapter, so the response handler must clear and
	 * refill it rather than assign a new list, or the adapter would keep showing the old one.
	 */
	private ArrayList<JSONObject> changes;
	private BalanceReportAdapter reportAdapter;

	// Async Http
	private StringRequest strReq;

	public static MyAppBalanceReportFragment newInstance() {
		return new MyAppBalanceReportFragment();
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View reportFrag = inflater.inflate(R.layout.balance_report_fragment, container, false);
		viewHolder = new ViewHolder(reportFrag);
		reportFrag.setTag(viewHolder);
		// Runs after viewHolder is set, since init binds the adapter to viewHolder.reportList.
		init();
		return reportFrag;
	}

	public static class ViewHolder {

		public final ListView reportList;
		public final TextView noData;

		public ViewHolder(View reportFrag) {
			reportList = reportFrag.findViewById(R.id.balance_report_list);
			noData = reportFrag.findViewById(R.id.balance_report_no_data);
		}
	}

	/**
	 * The list and adapter must exist before loadBalanceReport, because its response handler
	 * writes into changes and notifies reportAdapter.
	 */
	private void init() {
		prefManager = new PrefManager(getActivity());
		changes = new ArrayList<>();
		reportAdapter = new BalanceReportAdapter(getContext(), changes);
		viewHolder.reportList.setAdapter(reportAdapter);
		loadBalanceReport();
	}

	/**
	 * Checks connectivity first, then the stored login flag; if either fails only a toast is shown
	 * and the list stays as it is.
	 */
	private void loadBalanceReport() {
		if (Utility.isOnline(getActivity())) {
			if (prefManager.isLoggedIn()) {
				loadBalanceReportOnline();
			} else {
				Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sends a POST with no body parameters; the caller is identified only by the bearer token set
	 * in getHeaders.
	 */
	private void loadBalanceReportOnline() {
		strReq = new StringRequest(Request.Method.POST, Utility.URL_APP_BALANCE_REPORT, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.d(TAG, String.format("[%s][%s] %s", TAG_LOAD_BALANCE_REPORT, Utility.TAG_LOG_RESPONSE, response));

				try {
					JSONObject jsonObject = new JSONObject(response);
					// A missing success key makes getBoolean throw, which lands in the catch below
					// with nothing shown.
					if (jsonObject.getBoolean(Utility.TAG_SUCCESS)) {
						JSONArray data = jsonObject.getJSONArray(Utility.TAG_DATA);
						// Clearing first keeps a repeated load from appending the same changes
						// twice.
						changes.clear();
						for (int i = 0; i < data.length(); i++) {
							changes.add(data.getJSONObject(i));
						}
						reportAdapter.notifyDataSetChanged();
						// Reached only on success, so after a failed or unparsed response the
						// empty-data text keeps whatever visibility it had.
						viewHolder.noData.setVisibility(changes.isEmpty() ? View.VISIBLE : View.GONE);
					} else {
						// If the failure response has no message, getString throws and the catch
						// below swallows it without a toast.
						String errorMessage = jsonObject.getString(Utility.TAG_MESSAGE);
						Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_BALANCE_REPORT, Utility.TAG_LOG_ERROR, errorMessage));
						Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError volleyError) {
				// Volley sets networkResponse only when the server answered, e.g. with an error
				// status; for a time-out or lost connection it is null and nothing is logged or
				// shown.
				NetworkResponse response = volleyError.networkResponse;
				if (response != null && response.data != null) {
					Log.i(TAG, new String(response.data));
				}
			}

		}) {

			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> headers = new HashMap<>();
				headers.put("Accept", "application/json");
				// With no stored token getBearerToken returns empty text, so the header goes out
				// as "Bearer " with nothing after it.
				headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
				headers.put("Accept-Language", prefManager.getLanguage());
				return headers;
			}
		};
		AppController.getInstance().addToRequestQueue(strReq, TAG_LOAD_BALANCE_REPORT);
	}

	@Override
	public void onStop() {
		// strReq stays null if the load never went out (offline or not logged in); cancelling
		// keeps the callbacks from touching views after the fragment stops.
		if (strReq != null) {
			strReq.cancel();
		}
		super.onStop();
	}

	/**
	 * A row per balance change; type 0 adds, 1 subtracts.
	 */
	private static class BalanceReportAdapter extends ArrayAdapter<JSONObject> {

		BalanceReportAdapter(Context context, ArrayList<JSONObject> changes) {
			super(context, R.layout.balance_report_row, changes);
		}

		@NonNull
		@Override
		public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
			// convertView is a recycled row; a new row gets its holder once, and all four texts
			// are set below on every call so no value from the row's earlier use remains.
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.balance_report_row, parent, false);
				view.setTag(new ViewHolder(view));
			}
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			JSONObject change = getItem(position);

			// Formats in the device locale, e.g. 1500000 becomes "1,500,000" under an English
			// locale; a missing or non-numeric value becomes 0.
			String value = NumberFormat.getNumberInstance(Locale.getDefault()).format(change.optLong(TAG_VALUE));
			// A missing type also reads as 0 through optInt, so it is shown as an addition; every
			// other value is shown as a subtraction.
			int amountRes = change.optInt(TAG_TYPE) == 0 ? R.string.balance_report_add : R.string.balance_report_subtract;
			viewHolder.nameText.setText(change.optString(TAG_NAME));
			viewHolder.amountText.setText(getContext().getString(amountRes, change.optString(TAG_CURRENCY), value));
			// JSON null would come out of optString as the text "null", so it is mapped to null
			// here, which leaves the note view empty.
			viewHolder.noteText.setText(change.isNull(TAG_NOTE) ? null : change.optString(TAG_NOTE));
			// A missing date gives empty text, which fails to parse and is shown unchanged.
			viewHolder.dateText.setText(Utility.getDateInTimezoneString(change.optString(TAG_CREATION_DATE)));
			return view;
		}

		/**
		 * Row holder, separate from the fragment's ViewHolder of the same simple name; it caches
		 * the four text views of one row.
		 */
		static class ViewHolder {
			final TextView nameText;
			final TextView amountText;
			final TextView noteText;
			final TextView dateText;

			ViewHolder(View view) {
				nameText = view.findViewById(R.id.balance_report_name);
				amountText = view.findViewById(R.id.balance_report_amount);
				noteText = view.findViewById(R.id.balance_report_note);
				dateText = view.findViewById(R.id.balance_report_date);
			}
		}
	}
}
