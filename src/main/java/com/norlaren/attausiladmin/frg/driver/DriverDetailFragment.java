/*
 * Fetches and shows one driver's details in a form through two chained requests: a GET for the
 * app's courier icon list, then a POST for the driver picked by the view uid from the launching
 * intent. The driver request is started only from a successful icon response, so courrierIcons is
 * always set before driver. loadDriver relies on that order when it turns the driver's type codes
 * into names. The isFirst flag lets this network chain run once per fragment instance, and later
 * view rebuilds reuse the stored driver. Both requests are stored in strReq, so it holds only the
 * latest one.
 */
package com.norlaren.attausiladmin.frg.driver;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.norlaren.attausiladmin.R;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverDetailFragment extends Fragment {

    private static final String TAG = DriverDetailFragment.class.getSimpleName();
    private static final String TAG_VIEW_APP_DRIVER_ICON = "view_app_driver_icon";
    private static final String TAG_VIEW_DRIVER = "view_driver";
    private static final String TAG_DRIVER = "driver";
    private static final String TAG_VIEW_UID = "view_uid";

    private View rootView;
    private ViewHolder viewHolder;

    private PrefManager prefManager;
    private StringRequest strReq;

    /**
     * Set in onCreate and cleared on the first onCreateView, so a view rebuilt while the fragment
     * lives does not fetch again.
     */
    private boolean isFirst = true;
    /**
     * Read from the activity intent in init and sent as the view_uid parameter of the driver
     * request.
     */
    private String view_uid;
    /**
     * Filled from the icon response; loadDriver also handles null entries in it, matching them by
     * their index.
     */
    private ArrayList<CourrierIcon> courrierIcons;
    private Account driver;

    /**
     * setHasOptionsMenu lets this fragment add the check menu in onCreateOptionsMenu.
     */
    public DriverDetailFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isFirst = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @SuppressWarnings("NullableProblems") ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_driver_form, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        init();

        // On the first view the fetch starts; a failure here is not retried on later views because
        // isFirst is already false.
        if (isFirst) {
            isFirst = false;
            viewAppDriverIcon();
        } else if (driver != null) {
            // A view made again shows the driver already loaded.
            loadDriver();
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(@SuppressWarnings("NullableProblems") Menu menu, @SuppressWarnings("NullableProblems") MenuInflater inflater) {
        inflater.inflate(R.menu.chk, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@SuppressWarnings("NullableProblems") MenuItem item) {
        // The check item hides the keyboard and closes the screen with RESULT_OK; nothing from the
        // form is sent or saved here.
        if (item.getItemId() == R.id.check) {
            Utility.HideSoftKeyboard(getActivity());
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }

        return super.onOptionsItemSelected(item);
    }

    private void init() {
        // init runs on every onCreateView, so the uid, preferences and toolbar title are set again
        // for each new view.
        view_uid = getActivity().getIntent().getStringExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID);
        prefManager = new PrefManager(getActivity());

        viewHolder.toolbarText.setText(getString(R.string.driver_detail_fragment_title));
    }

    private void viewAppDriverIcon() {
        // When offline only a toast is shown, and the form stays empty.
        if (Utility.isOnline(getActivity())) {
            viewAppDriverIconOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewAppDriverIconOnline() {
        // The GET URL ends with the app's view uid string resource, not with the view_uid taken
        // from the intent.
        strReq = new StringRequest(Request.Method.GET, Utility.URL_APP_COURRIER_ICON_VIEW_ALL + getString(R.string.app_view_uid),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String jsonString) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_APP_DRIVER_ICON, Utility.TAG_LOG_RESPONSE, jsonString));

                        try {
                            JSONObject jObj = new JSONObject(jsonString);
                            boolean success = jObj.getBoolean(Utility.TAG_SUCCESS);

                            if (success) {
                                // A success with null data closes the screen with RESULT_OK
                                // without loading the driver.
                                if (!jObj.isNull(Utility.TAG_DATA)) {
                                    JSONArray jsonArray = jObj.getJSONArray(Utility.TAG_DATA);
                                    courrierIcons = CourrierIcon.fromJsonCourrierIcon(jsonArray, getContext());

                                    // The driver request is chained here so the icons exist before
                                    // loadDriver reads them.
                                    viewDriver();
                                } else {
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            } else {
                                // Error. Get the error message
                                String errorMsg = jObj.getString(Utility.TAG_MESSAGE);

                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_APP_DRIVER_ICON, Utility.TAG_LOG_ERROR, errorMsg));

                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A malformed body or a missing success key ends here; only the stack
                            // trace is printed and the user sees nothing.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures only log the response body when one exists; no message reaches
                // the user.
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    String jsonString = new String(networkResponse.data);
                    Log.i(TAG, jsonString);
                }
            }
        }) {
            /**
             *  Passing some request headers
             *  */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                // Volley builds the headers when it sends the request, so the token and language
                // are read at that time.
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_APP_DRIVER_ICON);
    }

    /**
     * Connectivity and then login are checked before the driver request; either failure shows a
     * toast and leaves the form empty.
     */
    private void viewDriver() {
        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                viewDriverOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_text, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewDriverOnline() {
        // The POST form body comes from getParams: view_uid plus driver set to "1".
        strReq = new StringRequest(Request.Method.POST, Utility.URL_VIEW_DRIVER_DETAIL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String jsonString) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_DRIVER, Utility.TAG_LOG_RESPONSE, jsonString));

                        try {
                            JSONObject jObj = new JSONObject(jsonString);
                            boolean success = jObj.getBoolean(Utility.TAG_SUCCESS);

                            if (success) {
                                // A success with null data leaves the form unchanged and shows
                                // nothing.
                                if (!jObj.isNull(Utility.TAG_DATA)) {
                                    JSONObject jsonData = jObj.getJSONObject(Utility.TAG_DATA);
                                    driver = new Account(jsonData, 11);
                                    loadDriver();
                                }
                            } else {
                                String errorMsg = jObj.getString(Utility.TAG_MESSAGE);

                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DRIVER, Utility.TAG_LOG_ERROR, errorMsg));

                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    String jsonString = new String(networkResponse.data);
                    Log.i(TAG, jsonString);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();

                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }

            /**
             * Passing some request params
             * */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(TAG_VIEW_UID, view_uid);
                params.put(TAG_DRIVER, String.valueOf(1));

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_DRIVER);
    }

    private void loadDriver() {

        // Called from the driver response and again on view rebuilds; it only copies fields of the
        // stored driver into the current views.
        viewHolder.nameText.setText(driver.name);
        viewHolder.licensePlateText.setText(driver.driver_license_plate);
        viewHolder.modelText.setText(driver.driver_model);

        // With no type codes the label is hidden; otherwise it is shown, but its text is set only
        // when at least one code matches.
        if (driver.driverTypesStr != null && driver.driverTypesStr.length > 0) {
            viewHolder.typeLabelText.setVisibility(View.VISIBLE);

            final StringBuilder stringBuilder = new StringBuilder();
            final String[] driverType = driver.driverTypesStr;
            final int len = driverType.length;
            final String[] courrierTypes = getContext().getResources().getStringArray(R.array.vehicle_type);
            final int iconCount = courrierIcons.size();

            // Names are collected in icon-list order, not in the driver's code order. Example:
            // icons [A with type 2, null, B with type 5] and codes ["2","1"]: index 0 matches code
            // 2 and adds A; index 1 is null and equals code 1, so vehicle_type[1] is added; B
            // matches nothing.
            for (int iconIndex = 0; iconIndex < iconCount; iconIndex++) {
                for (int typeIndex = 0; typeIndex < len; typeIndex++) {
                    if (courrierIcons.get(iconIndex) != null && courrierIcons.get(iconIndex).courrier_type == Integer.parseInt(driverType[typeIndex])) {
                        stringBuilder.append(", ").append(courrierIcons.get(iconIndex).name);
                    } else if (courrierIcons.get(iconIndex) == null && iconIndex == Integer.parseInt(driverType[typeIndex])) {
                        // An index beyond the vehicle_type array adds nothing.
                        if (iconIndex < courrierTypes.length) {
                            stringBuilder.append(", ").append(courrierTypes[iconIndex]);
                        }
                    }
                }
            }

            if (stringBuilder.length() > 0) {
                // substring(2) drops the leading ", " that every append starts with, so the
                // example above gives "A, " followed by the vehicle_type entry.
                viewHolder.typeLabelText.setText(String.format(Locale.getDefault(),
                        getContext().getString(R.string.admin_driver_detail_driver_types),
                        stringBuilder.substring(2)));
            }
        } else {
            viewHolder.typeLabelText.setVisibility(View.GONE);
        }

        // With no photo the ImageView keeps whatever it already shows.
        if (driver.photo != null) {
            String url = Utility.URL_USER_PHOTO + driver.photo;
            Glide.with(getContext())
                    .load(url)
                    .apply(Utility.defaultRequestOptions())
                    .into(viewHolder.photoImage);
        }
    }

    // Cancels the pending request when the fragment is destroyed.
    @Override
    public void onDestroy() {
        // The request is cancelled so its listeners do not touch views or getActivity() after the
        // fragment is gone; a screen that only stopped still gets its driver.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onDestroy();
    }

    /**
     * Holds the views looked up once per inflated layout; the toolbar title belongs to the
     * activity's layout, so it is looked up through the activity.
     */
    public static class ViewHolder {

        public final TextView toolbarText;
        public final AppCompatEditText nameText;
        public final AppCompatEditText licensePlateText;
        public final AppCompatEditText modelText;
        public final TextView typeLabelText;
        public final ImageView photoImage;
        public final Button typeButton;

        public ViewHolder(final View view, final Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            nameText = view.findViewById(R.id.account_name);
            licensePlateText = view.findViewById(R.id.driver_license_plate);
            modelText = view.findViewById(R.id.driver_model);
            typeLabelText = view.findViewById(R.id.type_label);
            photoImage = view.findViewById(R.id.account_photo);

            typeButton = view.findViewById(R.id.type_button);
        }
    }
}
