package com.norlaren.attausiladmin.frg.driver;

import androidx.fragment.app.Fragment;

// SKELETON: to be written (issue 6)
public class DriverInfoHistoryFragment extends Fragment {
    public static DriverInfoHistoryFragment newInstance() {
        return new DriverInfoHistoryFragment();
    }
}
