package com.norlaren.attausiladmin.frg.order;

import androidx.fragment.app.Fragment;

import com.norlaren.attausiladmin.model.Order;

// SKELETON: to be written (issue 6)
public class OrderDetailFragment extends Fragment {
    public void viewOrder() {
    }

    public void loadOrder() {
    }

    public void setOrder(Order order) {
    }

    public void refreshDriver() {
    }
}
