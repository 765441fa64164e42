package com.norlaren.attausiladmin.frg.driver;

/**
 * The driver page's driver orders done (order status 2).
 */
public class DriverInfoHistoryFragment extends DriverOrderListFragment {
    public static DriverInfoHistoryFragment newInstance() {
        return withStatus(new DriverInfoHistoryFragment(), 2);
    }
}
