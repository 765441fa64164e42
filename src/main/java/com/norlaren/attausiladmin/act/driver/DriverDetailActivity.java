package com.norlaren.attausiladmin.act.driver;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.norlaren.attausiladmin.R;
import com.norlaren.attausiladmin.frg.driver.DriverDetailFragment;
import com.norlaren.attausiladmin.hlp.PrefManager;
import com.norlaren.attausiladmin.hlp.Utility;

/**
 * Driver detail screen: hosts DriverDetailFragment.
 */
public class DriverDetailActivity extends AppCompatActivity {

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
            Utility.changeTextColorFont(this, toolbarTitle);
        }

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new DriverDetailFragment())
                    .commit();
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
