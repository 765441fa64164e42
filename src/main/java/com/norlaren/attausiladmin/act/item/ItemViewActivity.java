package com.norlaren.attausiladmin.act.item;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.norlaren.attausiladmin.model.Item;

// SKELETON: to be written (issue 7)
public class ItemViewActivity extends AppCompatActivity {
    public Item getItem() {
        return null;
    }

    public WebChromeClient getWebChromeClient() {
        return null;
    }

    public void setWebView(WebView webView) {
    }

    public void finishFragment() {
    }
}
