/*
 * Hosts an order-detail fragment under a styled toolbar and reloads that fragment's order whenever
 * an order broadcast arrives. onCreate picks the dark or plain layout from a saved preference,
 * styles the toolbar, adds or recovers the fragment in the container, then registers the receiver.
 * onDestroy unregisters the receiver. The fragment field is shared by the receiver and
 * refreshDriver, so both act on the instance stored in onCreate.
 */
package com.norlaren.attausiladmin.act.ord;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.norlaren.attausiladmin.R;
import com.norlaren.attausiladmin.act.main.LocationAct;
import com.norlaren.attausiladmin.frg.order.OrderDetailFragment;
import com.norlaren.attausiladmin.hlp.PrefManager;
import com.norlaren.attausiladmin.hlp.Utility;

public class OrderDetailActivity extends LocationAct {

    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Kept as a field rather than a local so refreshDriver, called after onCreate has returned,
     * reaches the same instance the receiver reloads.
     */
    private OrderDetailFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefManager pref = new PrefManager(this);
        // Both layouts must provide the toolbar, toolbar_title and container ids, since the code
        // below looks them up whichever layout is chosen.
        setContentView(pref.getLayoutColorIcon() ? R.layout.act_def_black : R.layout.act_def);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() !=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Clears the activity title so the action bar shows no default title text; the
            // toolbar_title view is styled on its own below.
            setTitle(null);
            Utility.changeBackgroundColor(this, toolbar);
            TextView toolbarTitle =(TextView) toolbar.findViewById(R.id.toolbar_title);
            Utility.changeTextColorFont(this, toolbarTitle);
        }

        // The fragment is added only on a fresh start; after recreation the restored one is reused.
        if (savedInstanceState == null) {
            fragment = new OrderDetailFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        } else {
            fragment = (OrderDetailFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }


        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The intent's contents are never read; each matching broadcast just calls
                // viewOrder on the stored fragment.
                fragment.viewOrder();
            }
        };

        // Only intents whose action equals Utility.BROADCAST_FILTER_ORDER reach this receiver.
        registerReceiver(mBroadcastReceiver, new IntentFilter(Utility.BROADCAST_FILTER_ORDER));

    }

    /**
     * Uses the fragment set in onCreate, the restored one after a recreation.
     */
    public void refreshDriver(){
        fragment.refreshDriver();
    }



    //Definisikan aksi pada Action Bar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The up arrow enabled in onCreate acts like the back button, and returning true marks
            // the item as handled.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Unregisters once and clears the field; the receiver registered in onCreate lives until here,
     * so a stopped screen still reloads its order.
     */
    @Override
    public void onDestroy() {
        if (mBroadcastReceiver !=null){
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        super.onDestroy();
    }


}
