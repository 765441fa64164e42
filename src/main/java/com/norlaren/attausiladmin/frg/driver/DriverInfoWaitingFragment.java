package com.norlaren.attausiladmin.frg.driver;

import androidx.fragment.app.Fragment;

// SKELETON: to be written (issue 6)
public class DriverInfoWaitingFragment extends Fragment {
    public static DriverInfoWaitingFragment newInstance() {
        return new DriverInfoWaitingFragment();
    }
}
