/*
 * Shows a paged, searchable list of driver accounts inside the users screen, using the parent
 * fragment's search box, sub-menu position and title line. When the view is created it first
 * requests the courier icon list, then posts for one page of drivers; that second request follows
 * an icon answer or an icon error alike. Rows of each page go into the shared accounts list and
 * are shown through a freshly built adapter. The page counter, last page, total and query are
 * shared by the search listeners, the reload button and the POST parameters. A single strReq slot
 * holds the latest request, so the next request or onStop can cancel it. setParentFragment must be
 * called before the view is created, because init reads the parent's search box and every list
 * request reads the parent's spinner.
 */
package com.norlaren.attausiladmin.frg.admin;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.norlaren.attausiladmin.R;
import com.norlaren.attausiladmin.adpt.admin.AdminDriverDetailAdapter;
import com.norlaren.attausiladmin.hlp.AppController;
import com.norlaren.attausiladmin.hlp.Log;
import com.norlaren.attausiladmin.hlp.PrefManager;
import com.norlaren.attausiladmin.hlp.Utility;
import com.norlaren.attausiladmin.model.Account;
import com.norlaren.attausiladmin.model.CourrierIcon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdminInfoUsersDriverFragment extends Fragment {

	private static final String TAG = AdminInfoUsersDriverFragment.class.getSimpleName();

	/**
	 * JSON keys: page, query and driver_status are posted with each list request, and the other
	 * three are read from the data object of its answer.
	 */
	private static final String TAG_PAGE = "page";
	private static final String TAG_QUERY = "query";
	private static final String TAG_DRIVER_STATUS = "driver_status";
	private static final String TAG_TOTAL = "total";
	private static final String TAG_CURRENT_PAGE = "current_page";
	private static final String TAG_LAST_PAGE = "last_page";

	/**
	 * Request-queue tags for the two requests, also used as labels in log lines.
	 */
	private static final String TAG_VIEW_APP_DRIVER_ICON = "view_app_driver_icon";
	private static final String TAG_LOAD_ADMIN_DRIVER_DETAIL = "load_admin_driver_detail";

	/** [0] Account Driver Register */
	public static int ACCOUNT_DRIVER_REGISTER = 0;

	/**
	 * Stays false until a list request answers with success or fails at the network level. The
	 * parent reloads this list on a sub-menu change only once it is true, so the first load
	 * started by init is not doubled.
	 */
	public boolean isLoaded = false;

	private ViewHolder viewHolder;
	private PrefManager prefManager;
	private ArrayList<Account> accounts;
	private AdminInfoUsersFragment parentFragment;
	/**
	 * Latest request made here, icon or list. Each list request cancels it and then replaces it,
	 * and every adapter built gets the current one.
	 */
	private StringRequest strReq;
	/**
	 * Total count from the server as a decimal string, formatted into the parent's title. It is
	 * set to "0" when an error leaves the list empty.
	 */
	private String countUser;
	/**
	 * 1-based page number sent with the next list request. A success overwrites it with the
	 * server's current_page, and a network error steps it back by one.
	 */
	private int currentPage;
	private int lastPage;
	/**
	 * Text last submitted or cleared in the search box. It is null until then and is posted as the
	 * query parameter whenever it is not null.
	 */
	private String query;
	/**
	 * Handed to each adapter; it stays empty unless the icon request answered with data.
	 */
	private ArrayList<CourrierIcon> courierIcons = new ArrayList<>();

	public void setParentFragment(AdminInfoUsersFragment parentFragment) {
		this.parentFragment = parentFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_admin_driver_detail, container, false);
		viewHolder = new ViewHolder(v);
		v.setTag(viewHolder);

		init();

		return v;
	}

	private void init() {
		prefManager = new PrefManager(getActivity());
		// Every new view starts again from page 1 with an empty list.
		currentPage = 1;
		isLoaded = false;
		accounts = new ArrayList<>();

		viewHolder.reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isLoaded = false;
				// accounts is not cleared here, so rows already held stay. Example: after page 2
				// of 5 has loaded, currentPage is 2, so this asks for page 3.
				currentPage = currentPage + 1;
				loadAdminDriverDetail();
			}
		});

		// Get the SearchView from the parent fragment
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		// The parent must already have its view, or getSearchUser returns null.
		SearchView searchView = parentFragment.getSearchUser();
		// Configure Searchable Info
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		// Keeps the box from taking focus when the list opens, while showing the full field rather
		// than an icon.
		searchView.setFocusable(false);
		searchView.setIconifiedByDefault(false);
		searchView.clearFocus();

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// A new search starts from page 1 with no rows, then asks for the first page
				// matching the text.
				clearData();
				AdminInfoUsersDriverFragment.this.query = query;
				loadAdminDriverDetail();
				// Returning false lets the SearchView go on with its default submit action.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String query) {

				// Only the step from a non-empty search to an empty box reloads, which brings back
				// the unfiltered list. Example: after a submitted search, deleting the last
				// character reloads page 1, while typing into an empty box sends nothing until
				// submit.
				if (AdminInfoUsersDriverFragment.this.query != null && AdminInfoUsersDriverFragment.this.query.length() > 0 && query.length() == 0) {
					clearData();
					AdminInfoUsersDriverFragment.this.query = query;
					loadAdminDriverDetail();
				}

				return false;
			}
		});

		Utility.changeBackgroundColor(getContext(), viewHolder.reloadButton);

		// The driver list is only fetched once the icon request has answered, so icons, if they
		// came, are in hand before the first adapter is built.
		viewAppDriverIcon();
	}

	/**
	 * Resets paging to page 1 and empties the shared list without requesting anything; every
	 * caller follows it with loadAdminDriverDetail.
	 */
	public void clearData() {
		currentPage = 1;
		accounts.clear();
	}

	// view app driver icons
	private void viewAppDriverIcon() {
		// Offline, only a toast is shown, and the driver list is not requested either, since that
		// load starts from this request's listeners.
		if (Utility.isOnline(getActivity()))
			viewAppDriverIconOnline();
		else
			Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
	}

	private void viewAppDriverIconOnline() {
		// The app view id from resources is appended to the icon URL.
		String uid = getString(R.string.app_view_uid);

		strReq = new StringRequest(Request.Method.GET, Utility.URL_APP_COURRIER_ICON_VIEW_ALL + uid,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_APP_DRIVER_ICON, Utility.TAG_LOG_RESPONSE, response));

						try {
							JSONObject jsonObject = new JSONObject(response);
							if (jsonObject.getBoolean(Utility.TAG_SUCCESS)) {
								// A success answer without data ends the hosting activity with
								// RESULT_OK instead of showing icons.
								if (!jsonObject.isNull(Utility.TAG_DATA))
									courierIcons = CourrierIcon.fromJsonCourrierIcon(jsonObject.getJSONArray(Utility.TAG_DATA), getContext());
								else {
									getActivity().setResult(Activity.RESULT_OK);
									getActivity().finish();
								}
							} else {
								// Get error message
								String errorMsg = jsonObject.getString(Utility.TAG_MESSAGE);
								Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_APP_DRIVER_ICON, Utility.TAG_LOG_ERROR, errorMsg));
								Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Runs after success, server error and parse failure alike, so the driver
						// list loads even without icons; the error listener loads it too.
						loadAdminDriverDetail();
					}
				},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// The error body, if any, is only logged.
						NetworkResponse networkResponse = error.networkResponse;
						if (networkResponse != null && networkResponse.data != null) {
							String jsonError = new String(networkResponse.data);
							Log.i(TAG, jsonError);
						}
						loadAdminDriverDetail();
					}
				}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Every request carries the stored bearer token and the user's language.
				Map<String, String> headers = new HashMap<>();
				headers.put("Accept", "application/json");
				headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
				headers.put("Accept-Language", prefManager.getLanguage());

				return headers;
			}
		};

		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_APP_DRIVER_ICON);
	}

	// load
	public void loadAdminDriverDetail() {
		if (Utility.isOnline(getActivity())) {
			if (prefManager.isLoggedIn())
				loadAdminDriverDetailOnline();
			else
				Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
		} else
			Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
	}

	// load online
	private void loadAdminDriverDetailOnline() {
		// The loader is shown before the request is queued; which loader depends on whether rows
		// are already on screen.
		setLoadingLayout();

		// The request this one replaces is cancelled, so rows of an earlier page or query never
		// join this one's.
		if (strReq != null)
			strReq.cancel();

		// Post params to be sending to the server
		strReq = new StringRequest(Request.Method.POST, Utility.URL_DRIVER_REPORT,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.d(TAG, String.format("[%s][%s] %s", TAG_LOAD_ADMIN_DRIVER_DETAIL, Utility.TAG_LOG_RESPONSE, response));

						try {
							JSONObject jsonObject = new JSONObject(response);
							if (jsonObject.getBoolean(Utility.TAG_SUCCESS)) {
								isLoaded = true;

								if (!jsonObject.isNull(Utility.TAG_DATA)) {
									JSONObject data = jsonObject.getJSONObject(Utility.TAG_DATA);

									// total is kept as text and parsed only when the title is
									// formatted.
									countUser = data.getString(TAG_TOTAL);
									// The server's page numbers replace the local ones, so the
									// reload button and the next request follow the page actually
									// returned.
									currentPage = data.getInt(TAG_CURRENT_PAGE);
									lastPage = data.getInt(TAG_LAST_PAGE);

									// This page's rows are read into the shared accounts list,
									// which then backs a newly built adapter.
									Account.fromJsonAdminDriverDetail(data.getJSONArray(Utility.TAG_DATA), accounts);
									loadAdminDriver();
									setReloadButton();
								} else {
									// As with icons, success without data closes the hosting
									// activity with RESULT_OK.
									getActivity().setResult(Activity.RESULT_OK);
									getActivity().finish();
								}
							} else {
								// Get error message
								String errorMsg = jsonObject.getString(Utility.TAG_MESSAGE);
								Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_ADMIN_DRIVER_DETAIL, Utility.TAG_LOG_ERROR, errorMsg));
								// A refused request leaves the rows, the page numbers and isLoaded
								// as they were. It hides the loaders and decides the reload button
								// from the old page numbers.
								setReloadButton();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							setReloadButton();
						}
					}
				},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Marked loaded so a later sub-menu change in the parent can reload after
						// a failure.
						isLoaded = true;
						// Whatever the body, even none after a timeout, the page asked for did not
						// come: the counter steps back and the reload button asks for it again.
						currentPage = currentPage - 1;
						viewHolder.reloadButton.setVisibility(View.VISIBLE);
						viewHolder.loadingLayout.setVisibility(View.GONE);
						viewHolder.loadingFirst.setVisibility(View.GONE);
						NetworkResponse networkResponse = error.networkResponse;
						if (networkResponse != null && networkResponse.data != null) {
							String jsonError = new String(networkResponse.data);
							Log.i(TAG, jsonError);

							try {
								JSONObject jsonObject = new JSONObject(jsonError);
								String errorMsg = jsonObject.getString(Utility.TAG_MESSAGE);
								Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_ADMIN_DRIVER_DETAIL, Utility.TAG_LOG_ERROR, errorMsg));

								// Rows already shown stay as they are.
								if (accounts.size() == 0) {
									// An empty result shows the no-driver text and a title with a
									// count of zero.
									viewHolder.noListDriver.setVisibility(View.VISIBLE);
									countUser = "0";

									loadAdminDriver();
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
				headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
				headers.put("Accept-Language", prefManager.getLanguage());

				return headers;
			}

			@Override
			protected Map<String, String> getParams() {
				// Posting parameters to driver report url
				Map<String, String> params = new HashMap<>();
				// Read when the request body is built. Sub-menu position 0 posts status 1 and
				// position 1 posts status 2; any other position, including no selection, posts no
				// status filter.
				int spinnerIndex = parentFragment.getStateUser();
				if (spinnerIndex == ACCOUNT_DRIVER_REGISTER)
					params.put(TAG_DRIVER_STATUS, String.valueOf(1));
				else if (spinnerIndex == 1)
					params.put(TAG_DRIVER_STATUS, String.valueOf(2));
				// The caller has already advanced or reset currentPage before this request was
				// made.
				params.put(TAG_PAGE, String.valueOf(currentPage));
				if (query != null)
					params.put(TAG_QUERY, query);

				return params;
			}
		};

		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(strReq, TAG_LOAD_ADMIN_DRIVER_DETAIL);
	}

	private void setLoadingLayout() {
		// With rows on screen, the small loader shows below them. With none, the full first-load
		// indicator replaces the empty-list text.
		if (accounts.size() != 0) {
			viewHolder.reloadButton.setVisibility(View.GONE);
			viewHolder.loadingLayout.setVisibility(View.VISIBLE);
		} else {
			viewHolder.reloadButton.setVisibility(View.GONE);
			viewHolder.loadingLayout.setVisibility(View.GONE);
			viewHolder.noListDriver.setVisibility(View.GONE);

			viewHolder.loadingFirst.setVisibility(View.VISIBLE);
		}
	}

	private void setReloadButton() {
		// Example: current_page 2 and last_page 5 with rows held shows the button; on page 5, or
		// with no rows, it stays hidden. Both loaders are hidden either way.
		if (currentPage < lastPage && accounts.size() > 0)
			viewHolder.reloadButton.setVisibility(View.VISIBLE);
		else
			viewHolder.reloadButton.setVisibility(View.GONE);

		viewHolder.loadingLayout.setVisibility(View.GONE);

		viewHolder.loadingFirst.setVisibility(View.GONE);
	}

	// setup admin driver report
	public void loadAdminDriver() {
		String title;
		// Sub-menu position 0 gets the register title; every other position, including none, gets
		// the accepted title.
		if (parentFragment.getStateUser() == ACCOUNT_DRIVER_REGISTER) {
			title = getActivity().getString(R.string.admin_driver_title_register);
		} else {
			title = getActivity().getString(R.string.admin_driver_title_accepted);
		}

		if (accounts != null) {
			// countUser must be a decimal integer string here or parseInt throws; both callers set
			// it first, from total or to "0".
			parentFragment.setTitleReport(String.format(Locale.getDefault(), title, Integer.parseInt(countUser)));

			// Create an adapter for the **account_list**
			AdminDriverDetailAdapter adapter = new AdminDriverDetailAdapter(getActivity(), accounts, prefManager, strReq, this, courierIcons);

			// Connect the adapter to the RecyclerView
			viewHolder.accountList.setAdapter(adapter);

			// Set layout manager to position the items
			LinearLayoutManager linearLayout = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
			viewHolder.accountList.setLayoutManager(linearLayout);
		} else
			parentFragment.setTitleReport(String.format(Locale.getDefault(), title, Integer.parseInt(countUser)));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// When the screen started with REQUEST_DRIVER_DETAIL reports RESULT_OK, the list is
		// fetched again from page 1.
		if (requestCode == Utility.REQUEST_DRIVER_DETAIL && resultCode == Activity.RESULT_OK) {
			clearData();
			loadAdminDriverDetail();
		}
	}

	@Override
	public void onStop() {
		// Cancels the most recent request; each list request has cancelled the one it replaced.
		if (strReq != null)
			strReq.cancel();

		super.onStop();
	}

	/**
	 * Holds the views of the driver list layout, looked up once per inflation and kept as the root
	 * view's tag.
	 */
	public static class ViewHolder {

		public final RecyclerView accountList;
		public final TextView noListDriver;
		public final Button reloadButton;
		public final SearchView searchView;
		public final RelativeLayout loadingLayout;
		public final RelativeLayout loadingFirst;

		public ViewHolder(View view) {
			accountList = (RecyclerView) view.findViewById(R.id.account_list);
			noListDriver = (TextView) view.findViewById(R.id.no_driver_report);
			reloadButton = (Button) view.findViewById(R.id.reload_button);
			searchView = (SearchView) view.findViewById(R.id.seacrh_users);
			loadingLayout = (RelativeLayout) view.findViewById(R.id.loading);
			loadingFirst = (RelativeLayout) view.findViewById(R.id.loading_first);
		}
	}
}
