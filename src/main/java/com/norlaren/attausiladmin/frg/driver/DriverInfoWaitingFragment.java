package com.norlaren.attausiladmin.frg.driver;

/**
 * The driver page's driver orders waiting for a driver (order status 0).
 */
public class DriverInfoWaitingFragment extends DriverOrderListFragment {
    public static DriverInfoWaitingFragment newInstance() {
        return withStatus(new DriverInfoWaitingFragment(), 0);
    }
}
