package com.norlaren.attausiladmin.act.form;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.norlaren.attausiladmin.R;
import com.norlaren.attausiladmin.hlp.PrefManager;
import com.norlaren.attausiladmin.hlp.Utility;

/**
 * Form screen: the backend's page of the form of EXTRA_SELECTED_FORM_ID in a web view; the page
 * posts the entry back to the backend itself.
 */
public class FormViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefManager pref = new PrefManager(this);
        setContentView(pref.getLayoutColorIcon() ? R.layout.act_def_black : R.layout.act_def);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(null);
            Utility.changeBackgroundColor(this, toolbar);
            TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
            toolbarTitle.setText(R.string.form_view_title);
            Utility.changeTextColorFont(this, toolbarTitle);
        }

        View layout = getLayoutInflater().inflate(R.layout.frg_web, (ViewGroup) findViewById(R.id.container), true);
        final RelativeLayout loadingLayout = (RelativeLayout) layout.findViewById(R.id.loading);
        WebView webView = (WebView) layout.findViewById(R.id.web_view);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                loadingLayout.setVisibility(View.GONE);
            }
        });

        if (Utility.isOnline(this)) {
            webView.loadUrl(Utility.URL_FORM_VIEW + getIntent().getStringExtra(Utility.EXTRA_SELECTED_FORM_ID));
        } else {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
