package com.norlaren.attausiladmin.frg.driver;

/**
 * The driver page's driver orders on the way (order status 1).
 */
public class DriverInfoDashboardFragment extends DriverOrderListFragment {
    public static DriverInfoDashboardFragment newInstance() {
        return withStatus(new DriverInfoDashboardFragment(), 1);
    }
}
