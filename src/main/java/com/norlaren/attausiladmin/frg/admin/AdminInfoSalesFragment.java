package com.norlaren.attausiladmin.frg.admin;

import androidx.fragment.app.Fragment;

// SKELETON: to be written (issue 5)
public class AdminInfoSalesFragment extends Fragment {
    public static AdminInfoSalesFragment newInstance() {
        return new AdminInfoSalesFragment();
    }
}
