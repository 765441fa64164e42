package com.norlaren.attausiladmin.frg.driver;

import androidx.fragment.app.Fragment;

// SKELETON: to be written (issue 6)
public class DriverInfoDashboardFragment extends Fragment {
    public static DriverInfoDashboardFragment newInstance() {
        return new DriverInfoDashboardFragment();
    }
}
