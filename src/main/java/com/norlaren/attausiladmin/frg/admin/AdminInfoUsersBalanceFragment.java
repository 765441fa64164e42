/*
 * Shows a paged, searchable list of user balances from the balance report endpoint, inside a
 * parent AdminInfoUsersFragment that supplies the search box, the user-status filter and the
 * title. init wires the reload button and search listeners, then requests the first page. Each
 * load passes through loadAdminBalanceDetail, which checks connection and login, and then
 * loadAdminBalanceDetailOnline, which posts the page, query and status. Replies append rows to the
 * shared accounts list, and loadAdminBalance rebinds the list and title from it. currentPage,
 * lastPage and accounts are read and changed by the reload button, the search listeners and both
 * request callbacks.
 */
package com.norlaren.attausiladmin.frg.admin;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdminInfoUsersBalanceFragment extends Fragment {

	private static final String TAG = AdminInfoUsersBalanceFragment.class.getSimpleName();

	// Response TAGS
	private static final String TAG_LOAD_ADMIN_BALANCE_DETAIL = "load_admin_balance_detail";

	// Response
	private static final String TAG_TOTAL = "total";
	/**
	 * Pagination fields of the reply's data object; on each success the server's values replace
	 * currentPage and lastPage.
	 */
	private static final String TAG_CURRENT_PAGE = "current_page";
	private static final String TAG_LAST_PAGE = "last_page";

	// Params
	private static final String TAG_PAGE = "page";
	private static final String TAG_QUERY = "query";
	/**
	 * Form field carrying one of the USER_* codes below, taken from the parent's current filter.
	 */
	private static final String TAG_BALANCE_STATUS = "balance_status";

	/**
	 * Filter codes returned by parentFragment.getStateUser(); each is sent as its own number and
	 * picks the report title.
	 */
	public static int USER_ACTIVE = 0;
	public static int USER_BLOCKED = 1;
	public static int USER_ALL = 2;
	public static int USER_HAVE_BALANCE = 3;

	// Widget
	private ViewHolder viewHolder;

	/**
	 * Cleared before requests from init and the reload button, and set true when a successful
	 * reply or an error arrives; a success=false reply leaves it unchanged.
	 */
	public boolean isLoaded = false;

	// Data
	private PrefManager prefManager;
	/**
	 * Rows of every page loaded so far for the current query; only clearData empties it.
	 */
	private ArrayList<Account> accounts;
	private int currentPage;
	private int lastPage;
	/**
	 * Total row count as text from the server, later read with Integer.parseInt for the title, so
	 * it must hold a plain integer.
	 */
	private String countUser;
	/**
	 * Null until the first search; while null no query field is sent, and once set to an empty
	 * string an empty query field is sent.
	 */
	private String query;

	// Async Http
	private StringRequest strReq;

	/**
	 * Must be set through setParentFragment before the view is created, because init reads its
	 * search view, and getParams and loadAdminBalance read its filter.
	 */
	private AdminInfoUsersFragment parentFragment;

	public void setParentFragment(AdminInfoUsersFragment parentFragment) {
		this.parentFragment = parentFragment;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View adminBalanceDetailFrag = inflater.inflate(R.layout.fragment_admin_balance_detail, container, false);
		viewHolder = new ViewHolder(adminBalanceDetailFrag);
		adminBalanceDetailFrag.setTag(viewHolder);
		init();
		return adminBalanceDetailFrag;
	}

	public static class ViewHolder {

		public final RecyclerView accountList;
		public final TextView noListBalance;
		public final Button reloadButton;
		public final SearchView searchView;
		public final RelativeLayout loadingLayout, loadingFirst;

		public ViewHolder(View adminBalanceDetailFrag) {
			accountList = adminBalanceDetailFrag.findViewById(R.id.account_list);
			noListBalance = adminBalanceDetailFrag.findViewById(R.id.no_balance_report);
			reloadButton = adminBalanceDetailFrag.findViewById(R.id.reload_button);
			searchView = adminBalanceDetailFrag.findViewById(R.id.seacrh_users);
			loadingLayout = adminBalanceDetailFrag.findViewById(R.id.loading);
			loadingFirst = adminBalanceDetailFrag.findViewById(R.id.loading_first);
		}
	}

	private void init() {

		prefManager = new PrefManager(getActivity());

		// Load Fields
		currentPage = 1;
		isLoaded = false;
		accounts = new ArrayList<>();
		// The reload button asks for the page after currentPage, e.g. going from 2 to 3, and the
		// new rows are appended to those already in accounts.
		viewHolder.reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				isLoaded = false;
				currentPage = currentPage + 1;
				loadAdminBalanceDetail();
			}
		});

		SearchManager searchManager =
				(SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

		// The search box belongs to the parent fragment; it is tied to the activity's searchable
		// configuration and left without focus.
		SearchView searchView = parentFragment.getSearchUser();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		searchView.setFocusable(false);
		searchView.setIconifiedByDefault(false);
		searchView.clearFocus();

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// A new search starts again from page 1 with an empty list; returning false keeps
				// SearchView's default submit handling.
				clearData();
				AdminInfoUsersBalanceFragment.this.query = query;
				loadAdminBalanceDetail();
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Emptying the box reloads the full list, but only after a non-empty search, and
				// typing alone sends nothing; query becomes an empty string rather than null, so
				// an empty query field is then posted.
				if (AdminInfoUsersBalanceFragment.this.query != null && AdminInfoUsersBalanceFragment.this.query.length() > 0) {
					if (newText.length() == 0) {
						clearData();
						AdminInfoUsersBalanceFragment.this.query = newText;
						loadAdminBalanceDetail();
					}
				}
				return false;
			}
		});

		Utility.changeBackgroundColor(getContext(), viewHolder.reloadButton);

		loadAdminBalanceDetail();

	}

	/**
	 * Resets paging to the first page and drops the loaded rows, so the next load shows the
	 * full-screen spinner.
	 */
	public void clearData() {
		currentPage = 1;
		accounts.clear();
	}

	public void loadAdminBalanceDetail() {
		// When offline or logged out, nothing is sent and only a toast is shown.
		if (Utility.isOnline(getActivity())) {
			if (prefManager.isLoggedIn()) {
				loadAdminBalanceDetailOnline();
			} else {
				Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
		}
	}

	private void loadAdminBalanceDetailOnline() {

		setLoadingLayout();

		// Each call replaces strReq. The request it replaces is cancelled first, so rows of an
		// earlier page or query never join this one's.
		if (strReq != null) {
			strReq.cancel();
		}
		strReq = new StringRequest(Request.Method.POST, Utility.URL_BALANCE_REPORT, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.d(TAG, String.format("[%s][%s] %s", TAG_LOAD_ADMIN_BALANCE_DETAIL, Utility.TAG_LOG_RESPONSE, response));

				try {
					JSONObject jsonObject = new JSONObject(response);
					// A missing or non-boolean success field throws JSONException, which is
					// handled by hiding the spinners and deciding the reload button.
					boolean success = jsonObject.getBoolean(Utility.TAG_SUCCESS);
					if (success) {

						isLoaded = true;

						if (!jsonObject.isNull(Utility.TAG_DATA)) {
							JSONObject data = jsonObject.getJSONObject(Utility.TAG_DATA);
							countUser = data.getString(TAG_TOTAL);
							currentPage = data.getInt(TAG_CURRENT_PAGE);
							lastPage = data.getInt(TAG_LAST_PAGE);

							// The new page's rows are appended to accounts, then the whole list is
							// rebound and the reload button is decided from the new page numbers.
							Account.fromJsonAdminBalanceDetail(data.getJSONArray(Utility.TAG_DATA), accounts);
							loadAdminBalance();
							setReloadButton();
						} else {
							getActivity().setResult(Activity.RESULT_OK);
							getActivity().finish();
						}

					} else {
						String errorMessage = jsonObject.getString(Utility.TAG_MESSAGE);
						Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_ADMIN_BALANCE_DETAIL, Utility.TAG_LOG_ERROR, errorMessage));
						setReloadButton();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					setReloadButton();
				}
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError volleyError) {
				// Whatever the body, the page asked for did not come: the counter steps back and
				// the reload button asks for that page again.
				isLoaded = true;
				currentPage = currentPage - 1;
				viewHolder.reloadButton.setVisibility(View.VISIBLE);
				viewHolder.loadingLayout.setVisibility(View.GONE);
				viewHolder.loadingFirst.setVisibility(View.GONE);
				NetworkResponse response = volleyError.networkResponse;
				if (response != null && response.data != null) {
					String jsonError = new String(response.data);
					Log.i(TAG, jsonError);
					try {
						JSONObject volleyErrorJSON = new JSONObject(jsonError);
						String errorMessage = volleyErrorJSON.getString(Utility.TAG_MESSAGE);
						Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_ADMIN_BALANCE_DETAIL, Utility.TAG_LOG_ERROR, errorMessage));
						// Rows already shown stay as they are.
						if (accounts.size() == 0) {
							viewHolder.noListBalance.setVisibility(View.VISIBLE);
							countUser = "0";
							loadAdminBalance();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

		}) {

			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> headers = new HashMap<>();
				headers.put("Accept", "application/json");
				// The token and language are read from PrefManager when Volley asks for headers,
				// so the values current at send time are used.
				headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
				headers.put("Accept-Language", prefManager.getLanguage());
				return headers;
			}

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				// A status outside the four codes sends no balance_status field.
				int status = parentFragment.getStateUser();
				if (status == USER_ACTIVE) {
					params.put(TAG_BALANCE_STATUS, String.valueOf(USER_ACTIVE));
				} else if (status == USER_BLOCKED) {
					params.put(TAG_BALANCE_STATUS, String.valueOf(USER_BLOCKED));
				} else if (status == USER_ALL) {
					params.put(TAG_BALANCE_STATUS, String.valueOf(USER_ALL));
				} else if (status == USER_HAVE_BALANCE) {
					params.put(TAG_BALANCE_STATUS, String.valueOf(USER_HAVE_BALANCE));
				}
				// currentPage is read when Volley builds the body, so the value after a reload
				// increment or a clearData reset is the one sent.
				params.put(TAG_PAGE, String.valueOf(currentPage));
				if (query != null) {
					params.put(TAG_QUERY, query);
				}
				return params;
			}
		};
		// Queued under TAG_LOAD_ADMIN_BALANCE_DETAIL, the same tag used in this request's log
		// lines.
		AppController.getInstance().addToRequestQueue(strReq, TAG_LOAD_ADMIN_BALANCE_DETAIL);
	}

	private void setLoadingLayout() {
		// With rows on screen only the footer spinner shows; with none, the full-screen spinner
		// replaces the empty message and the reload button.
		if (accounts.size() != 0) {
			viewHolder.reloadButton.setVisibility(View.GONE);
			viewHolder.loadingLayout.setVisibility(View.VISIBLE);
		} else {
			viewHolder.reloadButton.setVisibility(View.GONE);
			viewHolder.loadingLayout.setVisibility(View.GONE);
			viewHolder.noListBalance.setVisibility(View.GONE);
			viewHolder.loadingFirst.setVisibility(View.VISIBLE);
		}
	}

	private void setReloadButton() {
		// More pages remain only while currentPage is below lastPage and rows exist; e.g. page 2
		// of 5 shows the button and page 5 of 5 hides it, and both spinners are hidden either way.
		if (currentPage < lastPage && accounts.size() > 0) {
			viewHolder.reloadButton.setVisibility(View.VISIBLE);
		} else {
			viewHolder.reloadButton.setVisibility(View.GONE);
		}
		viewHolder.loadingLayout.setVisibility(View.GONE);
		viewHolder.loadingFirst.setVisibility(View.GONE);
	}

	public void loadAdminBalance() {
		String title;
		// Any status other than active, blocked or all falls through to the have-balance title.
		int status = parentFragment.getStateUser();
		if (status == USER_ACTIVE) {
			title = getActivity().getString(R.string.admin_balance_title_active);
		} else if (status == USER_BLOCKED) {
			title = getActivity().getString(R.string.admin_balance_title_blocked);
		} else if (status == USER_ALL) {
			title = getActivity().getString(R.string.admin_balance_title_all);
		} else {
			title = getActivity().getString(R.string.admin_balance_title_have_balance);
		}
		if (accounts != null) {
			// The title string is formatted with countUser as an integer, e.g. a total of 42 fills
			// its placeholder with 42.
			parentFragment.setTitleReport(String.format(Locale.getDefault(), title, Integer.parseInt(countUser)));
			// A fresh adapter is built after every page, given the full list, prefManager, strReq
			// and this fragment, and the layout manager is set again each time.
			AdminBalanceDetailAdapter adminBalanceDetailAdapter = new AdminBalanceDetailAdapter(getActivity(), accounts, prefManager, strReq, this);
			viewHolder.accountList.setAdapter(adminBalanceDetailAdapter);
			LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
			viewHolder.accountList.setLayoutManager(manager);
		} else {
			parentFragment.setTitleReport(String.format(Locale.getDefault(), title, Integer.parseInt(countUser)));

		}
	}

	@Override
	public void onStop() {
		// Once cancelled, the request delivers no callback, so neither listener touches the views
		// of a stopped fragment.
		if (strReq != null) {
			strReq.cancel();
		}
		super.onStop();
	}
}
