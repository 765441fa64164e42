/*
 * Shows a sell-order detail fragment under a styled toolbar and reloads it whenever a sell-order
 * broadcast arrives. onCreate chooses the dark or plain layout from a preference, styles the
 * toolbar, adds a new fragment or recovers the restored one, and registers a receiver that calls
 * viewOrder on it. onDestroy unregisters that receiver. The fragment lives only in a local
 * captured by the receiver, so no other method in the class can reach it.
 */
package com.norlaren.attausiladmin.act.ordersell;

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
import com.norlaren.attausiladmin.frg.ordersell.OrderSellDetailFragment;
import com.norlaren.attausiladmin.hlp.PrefManager;
import com.norlaren.attausiladmin.hlp.Utility;

public class OrderSellDetailActivity extends LocationAct {

    /**
     * Set in onCreate and nulled in onDestroy, so the null check there skips unregistering when
     * nothing was registered.
     */
    private BroadcastReceiver mBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefManager pref = new PrefManager(this);
        // Both layouts must contain the toolbar, toolbar_title and container ids, because they are
        // looked up after this call whichever layout is used.
        setContentView(pref.getLayoutColorIcon() ? R.layout.act_def_black : R.layout.act_def);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() !=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(null);
            Utility.changeBackgroundColor(this, toolbar);
            TextView toolbarTitle =(TextView) toolbar.findViewById(R.id.toolbar_title);
            Utility.changeTextColorFont(this, toolbarTitle);
        }

        // The fragment is added only on a fresh start; after recreation the restored one is reused.
        OrderSellDetailFragment fragment;
        if (savedInstanceState == null) {
            fragment = new OrderSellDetailFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        } else {
            // The fragment manager has already re-attached the saved fragment to the container, so
            // it is looked up here instead of being added a second time.
            fragment = (OrderSellDetailFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }


        // Captures the local fragment, so the reload targets the instance shown.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Assigned exactly once on each branch above, the local is effectively final,
                // which lets the anonymous receiver capture it.
                fragment.viewOrder();
            }
        };

        // The receiver only sees intents whose action equals Utility.BROADCAST_FILTER_ORDER_SELL,
        // which keeps it apart from the plain order broadcasts.
        registerReceiver(mBroadcastReceiver, new IntentFilter(Utility.BROADCAST_FILTER_ORDER_SELL));

    }




    //Definisikan aksi pada Action Bar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The up arrow enabled in onCreate behaves like the back button, and returning true
            // consumes the event.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Clears the field after unregistering; the receiver registered in onCreate lives until here, so
     * a stopped screen still reloads its order.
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
