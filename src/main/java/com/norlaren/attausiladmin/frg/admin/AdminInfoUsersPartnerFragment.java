/*
 * Shows a paged, searchable list of partner accounts that it fetches by POST from the partner
 * report endpoint and filters by the user state the parent fragment reports. init wires the reload
 * button to fetch the next page and the parent's search view to restart from page 1 with or
 * without a query, then starts the first load. Each load checks the connection and login, cancels
 * any pending request and sends one carrying the status, page and query. A success parses rows
 * into the shared accounts list, rebuilds the adapter and title, then decides whether more pages
 * can be asked for. setParentFragment must run before the view is created, since init and the
 * request read from the parent.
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.norlaren.attausiladmin.R;
import com.norlaren.attausiladmin.adpt.admin.AdminPartnerDetailAdapter;
import com.norlaren.attausiladmin.hlp.AppController;
import com.norlaren.attausiladmin.hlp.Log;
import com.norlaren.attausiladmin.hlp.PrefManager;
import com.norlaren.attausiladmin.hlp.Utility;
import com.norlaren.attausiladmin.model.Account;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminInfoUsersPartnerFragment extends Fragment {


    /**
     * Log tag; the constants below it are form field names sent to the server or keys read from
     * its JSON reply.
     */
    private static final String TAG = AdminInfoUsersPartnerFragment.class.getSimpleName();
    private static final String TAG_LOAD_ADMIN_PARTNER_DETAIL = "load_admin_partner_detail";
    private static final String TAG_PARTNER_STATUS = "partner_status";
    private static final String TAG_PAGE = "page";
    private static final String TAG_TOTAL = "total";
    private static final String TAG_CURRENT_PAGE = "current_page";
    private static final String TAG_LAST_PAGE = "last_page";
    private static final String TAG_QUERY = "query";
    /**
     * Compared with the parent's state to choose the registered-partner status and title; as an
     * int field it starts at 0.
     */
    public static int ACCOUNT_PARTNER_REGISTER;
    private ViewHolder viewHolder;
    private AdminInfoUsersFragment parentFragment;
    private ArrayList<Account> accounts;
    private PrefManager prefManager;
    /**
     * Total count as sent by the server; loadAdminPartner parses it with Integer.parseInt, so it
     * must hold an integer string before that call.
     */
    private String countUser;
    /**
     * currentPage is the page to request next: reset to 1 by clearData, raised by the reload
     * button, replaced by the server's current_page on success and lowered by one on error;
     * lastPage comes only from the server.
     */
    private int currentPage, lastPage;
    /**
     * The single request in flight, kept so the next load and onStop can cancel it; it is also
     * handed to each new adapter.
     */
    private StringRequest strReq;
    /**
     * Null until the first search submit and then sent as the query field; after the search text
     * is cleared it holds the empty string, which is still sent because only null is left out.
     */
    private String query;
    /**
     * False while a load is pending; set true when a successful reply or an error response
     * arrives.
     */
    public boolean isLoaded = false;

    public AdminInfoUsersPartnerFragment() {

    }


    public void setParentFragment(AdminInfoUsersFragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_admin_partner_detail, container, false);
        viewHolder = new ViewHolder(view);
        // Keeps the holder on the root view.
        view.setTag(viewHolder);
        init();
        return view;
    }


    private void init() {
        // Each new view starts again at page 1 with an empty list.
        prefManager = new PrefManager(getActivity());
        currentPage = 1;
        isLoaded = false;

        accounts = new ArrayList<>();
        viewHolder.reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isLoaded = false;
                // Moves on to the next page; the new rows join those already in accounts, since
                // the list is not cleared here.
                currentPage = currentPage + 1;
                loadAdminPartnerDetail();
            }
        });

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // The search view belongs to the parent, so the parent must be set and already hold that
        // view at this point.
        SearchView searchView = parentFragment.getSearchUser();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setFocusable(false);
        searchView.setIconifiedByDefault(false);
        searchView.clearFocus();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The page and list are reset before the query is stored, so the results replace
                // the old ones instead of being added to them.
                clearData();
                AdminInfoUsersPartnerFragment.this.query = query;
                loadAdminPartnerDetail();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Runs only when a non-empty query was in use and the text has just become empty,
                // so ordinary typing loads nothing; for example, after "ab" is searched and
                // erased, the list is cleared and page 1 is fetched with query "".
                if (AdminInfoUsersPartnerFragment.this.query != null && AdminInfoUsersPartnerFragment.this.query.length() > 0 && newText.length() == 0) {
                    clearData();
                    AdminInfoUsersPartnerFragment.this.query = newText;
                    loadAdminPartnerDetail();
                }
                return false;
            }
        });
        Utility.changeBackgroundColor(getContext(), viewHolder.reloadButton);

        loadAdminPartnerDetail();

    }


    /**
     * Empties the same list object in place rather than replacing it, and puts the next request
     * back at page 1.
     */
    public void clearData() {
        currentPage = 1;
        accounts.clear();
    }

    /**
     * A login or connection failure only shows a toast; no loading views change and no request is
     * sent.
     */
    public void loadAdminPartnerDetail() {
        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                loadAdminPartnerDetailOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void loadAdminPartnerDetailOnline() {
        // Shows the loaders before any network work, so the user sees a load start even if it
        // fails.
        setLoadingLayout();

        // The request this one replaces is cancelled, so rows of an earlier page or query never
        // join this one's.
        if (strReq != null) {
            strReq.cancel();
        }
        strReq = new StringRequest(Request.Method.POST, Utility.URL_PARTNER_REPORT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_LOAD_ADMIN_PARTNER_DETAIL, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jsonRootObject = new JSONObject(response);

                    boolean success = jsonRootObject.getBoolean(Utility.TAG_SUCCESS);
                    if (success) {
                        isLoaded = true;
                        // A success with null data finishes the host activity with RESULT_OK
                        // instead of showing a list.
                        if (!jsonRootObject.isNull(Utility.TAG_DATA)) {
                            JSONObject jsonDataObject = jsonRootObject.getJSONObject(Utility.TAG_DATA);
                            countUser = jsonDataObject.getString(TAG_TOTAL);
                            // The server's page number replaces the local counter, so the next
                            // reload asks for the page after the one the server actually returned.
                            currentPage = jsonDataObject.getInt(TAG_CURRENT_PAGE);
                            lastPage = jsonDataObject.getInt(TAG_LAST_PAGE);

                            JSONArray jsonDataArray = jsonDataObject.getJSONArray(Utility.TAG_DATA);

                            // Parses the returned rows into accounts, the list that
                            // loadAdminPartner passes to the adapter.
                            Account.fromJsonAdminPartnerDetail(jsonDataArray, accounts);
                            // The adapter and layout manager are built afresh after every
                            // successful page.
                            loadAdminPartner();

                            setReloadButton();
                        } else {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        // An unsuccessful reply is logged and handled like a finished load; the
                        // page counter keeps the value it was sent with.
                        String message = jsonRootObject.getString(Utility.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_ADMIN_PARTNER_DETAIL, Utility.TAG_LOG_ERROR, message));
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
                isLoaded = true;
                // Whatever the body, even none after a timeout, the page asked for did not come:
                // the counter steps back and the reload button asks for that page again.
                currentPage = currentPage - 1;
                viewHolder.reloadButton.setVisibility(View.VISIBLE);
                viewHolder.loadingLayout.setVisibility(View.GONE);
                viewHolder.loadingFirst.setVisibility(View.GONE);
                // The error body is read only when the server sent one.
                NetworkResponse networkResponse = volleyError.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    String json = new String(networkResponse.data);
                    Log.i(TAG, json);
                    try {
                        JSONObject jsonRootObject = new JSONObject(json);
                        String message = jsonRootObject.getString(Utility.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_ADMIN_PARTNER_DETAIL, Utility.TAG_LOG_ERROR, message));
                        // Rows already shown stay as they are.
                        if (accounts.size() == 0) {
                            // With nothing shown, the empty-list text appears and the title is
                            // built with a count of 0.
                            viewHolder.noListPartner.setVisibility(View.VISIBLE);
                            countUser = "0";
                            loadAdminPartner();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // The bearer token and language are read from preferences on each call, so a
                // changed login or language applies to the next request.
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                params.put("Accept-Language", prefManager.getLanguage());
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // state 0 (registered) maps to partner status 1, state 1 (accepted) to 2
                int stateInfoUser = parentFragment.getStateUser();
                if (stateInfoUser == ACCOUNT_PARTNER_REGISTER) {
                    params.put(TAG_PARTNER_STATUS, String.valueOf(1));
                } else if (stateInfoUser == 1) {
                    params.put(TAG_PARTNER_STATUS, String.valueOf(2));
                }
                params.put(TAG_PAGE, String.valueOf(currentPage));
                if (query != null) {
                    params.put(TAG_QUERY, query);
                }
                return params;
            }
        };
        // Queued under the load tag that the log lines also use.
        AppController.getInstance().addToRequestQueue(strReq, TAG_LOAD_ADMIN_PARTNER_DETAIL);
    }


    /**
     * Chooses the title by state and fills its number from countUser; for example, countUser "12"
     * is parsed to 12 and formatted into the registered or accepted title.
     */
    public void loadAdminPartner() {
        String text;
        if (parentFragment.getStateUser() == ACCOUNT_PARTNER_REGISTER) {
            text = getActivity().getString(R.string.admin_partner_title_register);
        } else {
            text = getActivity().getString(R.string.admin_partner_title_accepted);
        }

        if (accounts != null) {
            parentFragment.setTitleReport(String.format(Locale.getDefault(), text, Integer.parseInt(countUser)));
            AdminPartnerDetailAdapter mAdapter = new AdminPartnerDetailAdapter(getActivity(), accounts, prefManager, strReq, this);
            viewHolder.accountList.setAdapter(mAdapter);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            viewHolder.accountList.setLayoutManager(mLayoutManager);
        } else {
            parentFragment.setTitleReport(String.format(Locale.getDefault(), text, Integer.parseInt(countUser)));
        }
    }

    private void setLoadingLayout() {
        // With rows already shown, only the small loader appears; with none, the full-screen
        // loader replaces the empty-list text.
        if (accounts.size() != 0) {
            viewHolder.reloadButton.setVisibility(View.GONE);
            viewHolder.loadingLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.reloadButton.setVisibility(View.GONE);
            viewHolder.loadingLayout.setVisibility(View.GONE);
            viewHolder.noListPartner.setVisibility(View.GONE);
            viewHolder.loadingFirst.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Utility.REQUEST_PARTNER_DETAIL) {
            if (resultCode == Activity.RESULT_OK) {
                clearData();
                loadAdminPartnerDetail();
            }
        }
    }

    /**
     * Offers the reload button only while pages remain and some rows are shown: currentPage 2 of
     * lastPage 5 shows it, 5 of 5 hides it.
     */
    private void setReloadButton() {
        if (currentPage < lastPage && accounts.size() > 0) {
            viewHolder.reloadButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.reloadButton.setVisibility(View.GONE);
        }
        viewHolder.loadingLayout.setVisibility(View.GONE);
        viewHolder.loadingFirst.setVisibility(View.GONE);
    }


    @Override
    public void onStop() {
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    /**
     * Looks up the list, empty-list text, reload button and loaders from the fragment's layout;
     * the search view found here is not the one init wires, which comes from the parent.
     */
    public static class ViewHolder {
        public final RecyclerView accountList;
        public final TextView noListPartner;
        public final Button reloadButton;
        public final RelativeLayout loadingLayout;
        public final RelativeLayout loadingFirst;
        public final SearchView searchView;

        public ViewHolder(View view) {
            accountList = (RecyclerView) view.findViewById(R.id.account_list);
            noListPartner = (TextView) view.findViewById(R.id.no_partner_report);
            reloadButton = (Button) view.findViewById(R.id.reload_button);
            searchView = (SearchView) view.findViewById(R.id.seacrh_users);
            loadingLayout = (RelativeLayout) view.findViewById(R.id.loading);
            loadingFirst = (RelativeLayout) view.findViewById(R.id.loading_first);
        }
    }
}
