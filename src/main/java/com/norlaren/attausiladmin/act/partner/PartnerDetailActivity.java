/*
 * Builds the partner screen and fills it from a single POST sent during onCreate. A preference
 * flag picks the layout, the toolbar is styled, and partner_detail is inflated into the container;
 * then the id from the intent is read and viewPartner runs. A successful reply becomes an Account
 * that loadPartner copies into the ViewHolder's views. A server-side failure shows a toast, and a
 * network failure is only logged. strReq keeps the pending request so that onStop can cancel it.
 * Nothing reloads the data afterwards, so each onCreate fetches once.
 */
package com.norlaren.attausiladmin.act.partner;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Partner detail screen: loads the partner of EXTRA_SELECTED_APP_VIEW_ID and shows it; the check
 * item closes it with RESULT_OK.
 */
public class PartnerDetailActivity extends AppCompatActivity {

    private static final String TAG = PartnerDetailActivity.class.getSimpleName();
    /**
     * Used both as the log prefix and as the request-queue tag.
     */
    private static final String TAG_VIEW_PARTNER = "view_partner";
    /**
     * Form field name under which view_uid is posted.
     */
    private static final String TAG_VIEW_UID = "view_uid";

    private ViewHolder viewHolder;
    private PrefManager prefManager;
    /**
     * Kept so that onStop can cancel the request while it is still pending.
     */
    private StringRequest strReq;
    /**
     * Set in onCreate before the request is queued and read later by getParams, when Volley builds
     * the POST body.
     */
    private String view_uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(this);
        // The black or default frame is chosen by the stored layout-colour flag; both must contain
        // the toolbar and container ids used below.
        setContentView(prefManager.getLayoutColorIcon() ? R.layout.act_def_black : R.layout.act_def);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The default title is cleared so that only the custom toolbar_title TextView shows
            // the screen name.
            setTitle(null);
            Utility.changeBackgroundColor(this, toolbar);
            TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
            Utility.changeTextColorFont(this, toolbarTitle);
            toolbarTitle.setText(R.string.partner_detail_title);
        }

        // With a non-null root, inflate attaches the layout to the container and returns the
        // container itself, so the ViewHolder looks its ids up under the container.
        View view = getLayoutInflater().inflate(R.layout.partner_detail, (ViewGroup) findViewById(R.id.container));
        viewHolder = new ViewHolder(view);

        // Must be assigned before viewPartner, because getParams reads this field when the request
        // is sent.
        view_uid = getIntent().getStringExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID);
        viewPartner();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chk, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like Back, so no result is set and the caller gets the default
            // RESULT_CANCELED.
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.check) {
            // The result is set before finish so that it is delivered to the caller.
            setResult(Activity.RESULT_OK);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks connection first and then login; if either fails, a short toast is shown and no
     * request is sent.
     */
    private void viewPartner() {
        if (Utility.isOnline(this)) {
            if (prefManager.isLoggedIn()) {
                viewPartnerOnline();
            } else {
                Toast.makeText(this, R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewPartnerOnline() {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_VIEW_PARTNER_DETAIL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String jsonString) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_PARTNER, Utility.TAG_LOG_RESPONSE, jsonString));
                        try {
                            JSONObject jObj = new JSONObject(jsonString);
                            // getBoolean throws if the success key is missing; the catch below
                            // then only prints the trace and the screen stays empty.
                            if (jObj.getBoolean(Utility.TAG_SUCCESS)) {
                                // A success reply whose data is null leaves the views unfilled
                                // without any message.
                                if (!jObj.isNull(Utility.TAG_DATA)) {
                                    loadPartner(new Account(jObj.getJSONObject(Utility.TAG_DATA), 11));
                                }
                            } else {
                                // The server's message is shown as a long toast.
                                String errorMsg = jObj.getString(Utility.TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PARTNER, Utility.TAG_LOG_ERROR, errorMsg));
                                Toast.makeText(PartnerDetailActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // networkResponse is null for failures with no HTTP reply, such as timeouts; only
                // a reply body is logged.
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    Log.i(TAG, new String(networkResponse.data));
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers are rebuilt for each send, so the current token and language are used.
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Becomes the form-encoded POST body, carrying the selected id under view_uid.
                Map<String, String> params = new HashMap<>();
                params.put(TAG_VIEW_UID, view_uid);
                return params;
            }
        };
        // Queued under TAG_VIEW_PARTNER so that requests can be found by that tag.
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_PARTNER);
    }

    private void loadPartner(Account partner) {
        viewHolder.nameText.setText(partner.name);
        viewHolder.usernameText.setText(partner.username);
        viewHolder.emailText.setText(partner.email);
        viewHolder.phoneText.setText(partner.phone);
        // With no photo, Glide is skipped and the image view keeps whatever the layout gives it;
        // otherwise the URL is the photo base URL plus the file name.
        if (partner.photo != null) {
            Glide.with(this)
                    .load(Utility.URL_USER_PHOTO + partner.photo)
                    .apply(Utility.defaultRequestOptions())
                    .into(viewHolder.photoImage);
        }
    }

    @Override
    protected void onStop() {
        // strReq stays null when no request was sent, for example when offline or logged out.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    /**
     * Looks each view up once, so loadPartner can set fields directly.
     */
    public static class ViewHolder {
        public final TextView nameText;
        public final TextView usernameText;
        public final TextView emailText;
        public final TextView phoneText;
        public final ImageView photoImage;

        public ViewHolder(View view) {
            nameText = view.findViewById(R.id.partner_name);
            usernameText = view.findViewById(R.id.partner_username);
            emailText = view.findViewById(R.id.partner_email);
            phoneText = view.findViewById(R.id.partner_phone);
            photoImage = view.findViewById(R.id.partner_photo);
        }
    }
}
