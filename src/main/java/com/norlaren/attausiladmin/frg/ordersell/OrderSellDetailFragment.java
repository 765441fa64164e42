package com.norlaren.attausiladmin.frg.ordersell;

import androidx.fragment.app.Fragment;

// SKELETON: to be written (issue 5)
public class OrderSellDetailFragment extends Fragment {
    public void viewOrder() {
    }
}
