package com.norlaren.attausiladmin.frg.myapp;

import androidx.fragment.app.Fragment;

// SKELETON: to be written (issue 5)
public class MyAppBalanceReportFragment extends Fragment {
    public static MyAppBalanceReportFragment newInstance() {
        return new MyAppBalanceReportFragment();
    }
}
