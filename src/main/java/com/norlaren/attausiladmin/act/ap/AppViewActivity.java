package com.norlaren.attausiladmin.act.ap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.tabs.TabLayout;
import com.norlaren.attausiladmin.R;
import com.norlaren.attausiladmin.adpt.admin.AdminInfoAdapter;
import com.norlaren.attausiladmin.frg.admin.AdminInfoTransactionFragment;
import com.norlaren.attausiladmin.frg.admin.AdminInfoUsersFragment;
import com.norlaren.attausiladmin.frg.driver.DriverInfoFragment;
import com.norlaren.attausiladmin.hlp.AppController;
import com.norlaren.attausiladmin.hlp.Log;
import com.norlaren.attausiladmin.hlp.PrefManager;
import com.norlaren.attausiladmin.hlp.Utility;
import com.norlaren.attausiladmin.hlp.componentgenerator;
import com.norlaren.attausiladmin.model.AdminRole;
import com.norlaren.attausiladmin.model.App;
import com.norlaren.attausiladmin.model.Component;
import com.norlaren.attausiladmin.model.TabMenuWithTwoIcon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The launcher: loads the app (its settings, the admin's role and its components) and shows one
 * page per component, then the users, transactions and driver pages.
 */
public class AppViewActivity extends AppCompatActivity {
    private static final String TAG = AppViewActivity.class.getSimpleName();
    private static final String TAG_VIEW_APP = "view_app";
    private static final String TAG_APP = "app";
    private static final String TAG_ADMIN_ROLE = "admin_role";
    private static final String TAG_SETTINGS = "settings";
    private static final String TAG_COMPONENTS = "components";

    private ViewHolder viewHolder;
    private PrefManager prefManager;
    private StringRequest strReq;

    private App app;
    private AdminRole adminRole;
    private final ArrayList<Component> components = new ArrayList<>();
    private ArrayList<TabMenuWithTwoIcon> tabMenus;
    private final WebChromeClient webChromeClient = new WebChromeClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages are made anew once the app is loaded again: restored ones would ask for
        // components that are not there yet.
        super.onCreate(null);
        setContentView(R.layout.act_app_view);
        viewHolder = new ViewHolder(this);
        prefManager = new PrefManager(this);

        setSupportActionBar(viewHolder.toolbar);
        setTitle(null);
        viewHolder.toolbarTitle.setText(R.string.app_name);

        loadApp();
    }

    public App getApp() {
        return app;
    }

    public AdminRole getAdminRole() {
        return adminRole;
    }

    public Component getComponent(int position) {
        return components.get(position);
    }

    public WebChromeClient getWebChromeClient() {
        return webChromeClient;
    }

    /**
     * Shows the page of the component with this view uid.
     */
    public void selectComponent(String viewUid) {
        for (int i = 0; i < components.size(); i++) {
            if (components.get(i).view_uid.equals(viewUid)) {
                viewHolder.pager.setCurrentItem(i, false);
                return;
            }
        }
    }

    private void loadApp() {
        if (!Utility.isOnline(this)) {
            showError(getString(R.string.no_connection_error));
        } else if (!prefManager.isLoggedIn()) {
            showError(getString(R.string.not_login_error));
        } else {
            loadAppOnline();
        }
    }

    private void loadAppOnline() {
        viewHolder.loadingLayout.setVisibility(View.VISIBLE);
        strReq = new StringRequest(Request.Method.GET, Utility.URL_APP_VIEW + getString(R.string.app_view_uid),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_APP, Utility.TAG_LOG_RESPONSE, response));
                        viewHolder.loadingLayout.setVisibility(View.GONE);
                        try {
                            JSONObject jObj = new JSONObject(response);
                            if (jObj.getBoolean(Utility.TAG_SUCCESS)) {
                                setApp(jObj.getJSONObject(Utility.TAG_DATA));
                            } else {
                                String errorMsg = jObj.getString(Utility.TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_APP, Utility.TAG_LOG_ERROR, errorMsg));
                                showError(errorMsg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showError(getString(R.string.app_view_load_error));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                viewHolder.loadingLayout.setVisibility(View.GONE);
                String errorMsg = getString(R.string.app_view_load_error);
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    try {
                        errorMsg = new JSONObject(new String(networkResponse.data)).getString(Utility.TAG_MESSAGE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_APP, Utility.TAG_LOG_ERROR, errorMsg));
                showError(errorMsg);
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
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_APP);
    }

    private void setApp(JSONObject data) throws JSONException {
        app = new App(data.getJSONObject(TAG_APP));
        adminRole = new AdminRole(data.getJSONObject(TAG_ADMIN_ROLE));

        JSONObject settings = data.getJSONObject(TAG_SETTINGS);
        prefManager.setLayoutColor(settings.optString("layout_color", null));
        prefManager.setLayoutColorIcon(settings.optInt("layout_color_icon") == 1);
        prefManager.setLayoutPlatinumFlag(settings.optInt("layout_platinum_flag") == 1);
        prefManager.setDriverWaitingFlag(settings.optInt("driver_waiting_flag"));
        prefManager.setUpdateLocationDuration(settings.optInt("update_location_duration", 5));
        prefManager.setUpdateLocationActive(settings.optInt("update_location_active") == 1);

        components.clear();
        JSONArray jsonComponents = data.getJSONArray(TAG_COMPONENTS);
        tabMenus = new ArrayList<>();
        for (int i = 0; i < jsonComponents.length(); i++) {
            Component component = new Component(jsonComponents.getJSONObject(i));
            components.add(component);
            tabMenus.add(new TabMenuWithTwoIcon(component.name, R.drawable.ic_tab_component_on,
                    R.drawable.ic_tab_component_off, ComponentFragment.newInstance(i)));
        }
        tabMenus.add(new TabMenuWithTwoIcon(getString(R.string.app_view_tab_users), R.drawable.ic_tab_users_on,
                R.drawable.ic_tab_users_off, AdminInfoUsersFragment.newInstance()));
        tabMenus.add(new TabMenuWithTwoIcon(getString(R.string.app_view_tab_transactions), R.drawable.ic_tab_transaction_on,
                R.drawable.ic_tab_transaction_off, AdminInfoTransactionFragment.newInstance()));
        tabMenus.add(new TabMenuWithTwoIcon(getString(R.string.app_view_tab_driver), R.drawable.ic_tab_driver_on,
                R.drawable.ic_tab_driver_off, DriverInfoFragment.newInstance()));

        Utility.changeBackgroundColor(this, viewHolder.toolbar);
        Utility.changeTextColorFont(this, viewHolder.toolbarTitle);
        viewHolder.pager.setAdapter(new AdminInfoAdapter(getSupportFragmentManager(), tabMenus));
        setTabLayout();
        selectAdminPages(getIntent());
    }

    /**
     * An admin call-to-action opens the admin pages: the first of them follows the components.
     */
    private void selectAdminPages(Intent intent) {
        if (intent.getIntExtra(Utility.EXTRA_SELECTED_TYPE, 0) == Utility.CTA_TYPE_ADMIN && tabMenus != null) {
            viewHolder.pager.setCurrentItem(components.size(), false);
        }
    }

    private void setTabLayout() {
        viewHolder.tabLayout.removeAllTabs();
        for (int i = 0; i < tabMenus.size(); i++) {
            TabMenuWithTwoIcon tabMenu = tabMenus.get(i);
            viewHolder.tabLayout.addTab(viewHolder.tabLayout.newTab().setText(tabMenu.getTitle())
                    .setIcon(i == 0 ? tabMenu.getIconSelected() : tabMenu.getIconUnselected()), i == 0);
        }
        viewHolder.pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(viewHolder.tabLayout));
        viewHolder.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tab.setIcon(tabMenus.get(tab.getPosition()).getIconSelected());
                viewHolder.pager.setCurrentItem(tab.getPosition(), false);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.setIcon(tabMenus.get(tab.getPosition()).getIconUnselected());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void showError(String message) {
        viewHolder.errorText.setText(message);
        viewHolder.errorText.setVisibility(View.VISIBLE);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        selectAdminPages(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Utility.REQUEST_ITEM_VIEW && resultCode == Activity.RESULT_OK && data != null
                && data.getStringExtra(Utility.RESULT_MENU_VIEW_UID) != null) {
            selectComponent(data.getStringExtra(Utility.RESULT_MENU_VIEW_UID));
        }
    }

    @Override
    protected void onStop() {
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    /**
     * The page of one component: what componentgenerator makes of it.
     */
    public static class ComponentFragment extends Fragment {
        private static final String ARG_POSITION = "position";

        public static ComponentFragment newInstance(int position) {
            ComponentFragment fragment = new ComponentFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_POSITION, position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            AppViewActivity activity = (AppViewActivity) getActivity();
            int position = getArguments().getInt(ARG_POSITION);
            FrameLayout frame = new FrameLayout(activity);
            frame.addView(componentgenerator.generateView(activity, frame, activity.getComponent(position),
                    position, activity.getApp(), activity.strReq));
            return frame;
        }
    }

    public static class ViewHolder {
        public final Toolbar toolbar;
        public final TextView toolbarTitle;
        public final ViewPager pager;
        public final TabLayout tabLayout;
        public final RelativeLayout loadingLayout;
        public final TextView errorText;

        public ViewHolder(Activity activity) {
            toolbar = activity.findViewById(R.id.toolbar);
            toolbarTitle = activity.findViewById(R.id.toolbar_title);
            pager = activity.findViewById(R.id.app_view_pager);
            tabLayout = activity.findViewById(R.id.app_view_tab);
            loadingLayout = activity.findViewById(R.id.loading);
            errorText = activity.findViewById(R.id.app_view_error);
        }
    }
}
