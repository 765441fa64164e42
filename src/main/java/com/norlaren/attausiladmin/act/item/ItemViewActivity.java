package com.norlaren.attausiladmin.act.item;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.norlaren.attausiladmin.R;
import com.norlaren.attausiladmin.frg.im.ItemViewWebFragment;
import com.norlaren.attausiladmin.hlp.AppController;
import com.norlaren.attausiladmin.hlp.Log;
import com.norlaren.attausiladmin.hlp.PrefManager;
import com.norlaren.attausiladmin.hlp.Utility;
import com.norlaren.attausiladmin.model.Item;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Item screen: loads the item of EXTRA_SELECTED_LIST_VIEW_ID and hosts ItemViewWebFragment.
 */
public class ItemViewActivity extends AppCompatActivity {
    private static final String TAG = ItemViewActivity.class.getSimpleName();
    private static final String TAG_VIEW_ITEM = "view_item";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_ITEM = "item";

    private final WebChromeClient webChromeClient = new WebChromeClient();
    private PrefManager prefManager;
    private StringRequest strReq;
    private Item item;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragment is added once the item is loaded again: a restored one would have no item.
        super.onCreate(null);
        prefManager = new PrefManager(this);
        setContentView(prefManager.getLayoutColorIcon() ? R.layout.act_def_black : R.layout.act_def);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(null);
            Utility.changeBackgroundColor(this, toolbar);
            Utility.changeTextColorFont(this, (TextView) toolbar.findViewById(R.id.toolbar_title));
        }

        if (Utility.isOnline(this)) {
            viewItem();
        } else {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewItem() {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_LIST_VIEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ITEM, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (!jObj.getBoolean(Utility.TAG_ERROR)) {
                        item = new Item(jObj.getJSONObject(TAG_ITEM));
                        getSupportFragmentManager().beginTransaction()
                                .add(R.id.container, new ItemViewWebFragment())
                                .commit();
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ITEM, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(ItemViewActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ITEM, Utility.TAG_LOG_ERROR, error.getMessage()));
                Toast.makeText(ItemViewActivity.this, R.string.item_view_load_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_VIEW_UID, getIntent().getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ITEM);
    }

    public Item getItem() {
        return item;
    }

    public WebChromeClient getWebChromeClient() {
        return webChromeClient;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public void finishFragment() {
        finish();
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onStop() {
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }
}
