package com.norlaren.attausiladmin.act.main;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import com.norlaren.attausiladmin.hlp.PrefManager;
import com.norlaren.attausiladmin.service.LocationService;

/**
 * Base of the screens a driver works in: while the user is logged in, it starts the location
 * service and stays bound to it.
 */
public class LocationAct extends AppCompatActivity {

    private boolean bound = false;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (new PrefManager(this).isLoggedIn()) {
            Intent intent = new Intent(this, LocationService.class);
            startService(intent);
            bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onDestroy() {
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        super.onDestroy();
    }
}
