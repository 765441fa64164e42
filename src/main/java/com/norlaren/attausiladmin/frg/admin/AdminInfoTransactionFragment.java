/*
 * Builds the admin transaction screen as a tab pager whose tabs depend on the signed-in admin's
 * level and role switches, which are read from the hosting AppViewActivity. onCreateView inflates
 * the layout and calls init, which runs loadTransaction once. loadTransaction builds the tab list
 * and hands it to the pager adapter, then either wires the tabs through setTabLayout or shows a
 * no-access message. Tab taps and pager swipes are linked both ways, and setTabColor repaints
 * every tab from the pager's current item.
 */
package com.norlaren.attausiladmin.frg.admin;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.StringRequest;
import com.google.android.material.tabs.TabLayout;
import com.norlaren.attausiladmin.R;
import com.norlaren.attausiladmin.act.ap.AppViewActivity;
import com.norlaren.attausiladmin.adpt.admin.AdminInfoTransactionAdapter;
import com.norlaren.attausiladmin.frg.myapp.MyAppBalanceReportFragment;
import com.norlaren.attausiladmin.hlp.Utility;
import com.norlaren.attausiladmin.model.Account;
import com.norlaren.attausiladmin.model.AdminRole;
import com.norlaren.attausiladmin.model.App;
import com.norlaren.attausiladmin.model.TabEnum;
import com.norlaren.attausiladmin.widget.tablayout.AdminInfoTransactionTabLayout;

import java.util.ArrayList;

public class AdminInfoTransactionFragment extends Fragment {
	private static final String TAG = AdminInfoTransactionFragment.class.getSimpleName();

	// Widget
	private ViewHolder viewHolder;
	private View rootView;

	/**
	 * Set false by init and true when loadTransaction ends, including when the host is not an
	 * AppViewActivity and nothing was built.
	 */
	private boolean loaded = false;

	private AdminInfoTransactionAdapter transactionAdapter;
	/**
	 * Pages in display order, order tab first when granted, then balance; the same list feeds both
	 * the adapter and the tab layout, so their positions match.
	 */
	private ArrayList<TabEnum> tabEnums;
	/**
	 * Tab to select once the tabs are built; starts at 0 and is updated by onTabSelected.
	 */
	private int lastTab;

	private StringRequest strReq;

	public static AdminInfoTransactionFragment newInstance() {
		return new AdminInfoTransactionFragment();
	}

	public AdminInfoTransactionFragment() {

	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_admin_info_transaction, container, false);
		viewHolder = new ViewHolder(rootView);
		rootView.setTag(viewHolder);
		// init reaches into viewHolder, so it must run after the holder is built.
		init();
		return rootView;
	}

	public static class ViewHolder {

		public final ViewPager adminInfoPager;
		public final AdminInfoTransactionTabLayout adminInfoTransactionTabLayout;
		public final TextView adminInfoTransactionNoAccess;

		public ViewHolder(View adminInfoTransactionFrag) {
			adminInfoPager = adminInfoTransactionFrag.findViewById(R.id.admin_info_transaction_pager);
			adminInfoTransactionTabLayout = adminInfoTransactionFrag.findViewById(R.id.admin_info_transaction_tab);
			adminInfoTransactionNoAccess = adminInfoTransactionFrag.findViewById(R.id.admin_info_transaction_no_access);
		}
	}

	private void init() {
		loaded = false;
		loadTransaction();
	}

	private void loadTransaction() {
		// Role data comes only from AppViewActivity; under any other host no tabs, adapter or
		// no-access text are set up.
		if (getActivity() instanceof AppViewActivity) {
			App app = ((AppViewActivity) getActivity()).getApp();
			AdminRole adminRole = ((AppViewActivity) getActivity()).getAdminRole();
			tabEnums = new ArrayList<>();
			// A feature is granted when the admin's level is CS, SPV or manager and the switch for
			// that level and feature is STATUS_ACTIVE; e.g. an SPV with admin_role_spv_sales
			// active but admin_role_spv_balance not active gets only the order tab.
			if ((app.admin_status == Account.ADMIN_CS && adminRole.admin_role_cs_sales.equals(AdminRole.STATUS_ACTIVE)) ||
					(app.admin_status == Account.ADMIN_SPV && adminRole.admin_role_spv_sales.equals(AdminRole.STATUS_ACTIVE)) ||
					(app.admin_status == Account.ADMIN_MANAGER && adminRole.admin_role_manager_sales.equals(AdminRole.STATUS_ACTIVE))) {
				tabEnums.add(new TabEnum(R.string.admin_info_tab_order, AdminInfoSalesFragment.newInstance()));
			}
			if ((app.admin_status == Account.ADMIN_CS && adminRole.admin_role_cs_balance.equals(AdminRole.STATUS_ACTIVE)) ||
					(app.admin_status == Account.ADMIN_SPV && adminRole.admin_role_spv_balance.equals(AdminRole.STATUS_ACTIVE)) ||
					(app.admin_status == Account.ADMIN_MANAGER && adminRole.admin_role_manager_balance.equals(AdminRole.STATUS_ACTIVE))) {
				tabEnums.add(new TabEnum(R.string.admin_info_tab_balance, MyAppBalanceReportFragment.newInstance()));
			}
			// The child fragment manager makes the tab fragments belong to this fragment rather
			// than to the activity.
			transactionAdapter = new AdminInfoTransactionAdapter(getChildFragmentManager(), tabEnums);
			if (tabEnums != null && tabEnums.size() > 0) {
				setTabLayout();
				// Selection comes after setTabLayout so the listener already exists to move the
				// pager and record lastTab.
				viewHolder.adminInfoTransactionTabLayout.getTabAt(lastTab).select();
				// Painted directly as well, so the colours follow the pager's current item whether
				// or not the selection above fires onTabSelected.
				setTabColor();
				viewHolder.adminInfoTransactionNoAccess.setVisibility(View.GONE);
			} else {
				viewHolder.adminInfoTransactionNoAccess.setVisibility(View.VISIBLE);
			}

			// With zero or one tab the strip is hidden, so a single granted page shows alone in
			// the pager.
			if (tabEnums.size() <= 1) {
				viewHolder.adminInfoTransactionTabLayout.setVisibility(View.GONE);
			} else {
				viewHolder.adminInfoTransactionTabLayout.setVisibility(View.VISIBLE);
			}
		}
		loaded = true;
	}

	private void setTabLayout() {
		viewHolder.adminInfoPager.setAdapter(transactionAdapter);
		viewHolder.adminInfoTransactionTabLayout.createTabs(tabEnums);
		// Swipes drive the tab strip here, and the listener below drives the pager from taps,
		// keeping both in step.
		viewHolder.adminInfoPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(viewHolder.adminInfoTransactionTabLayout));
		viewHolder.adminInfoTransactionTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Passing false switches pages without the scroll animation.
				viewHolder.adminInfoPager.setCurrentItem(tab.getPosition(), false);
				lastTab = tab.getPosition();
				setTabColor();
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}
		});
	}

	private void setTabColor() {
		int currentPosition = viewHolder.adminInfoPager.getCurrentItem();
		for (int i = 0, tabMenuSize = tabEnums.size(); i < tabMenuSize; i++) {
			// Each tab needs a custom view holding tab_menu_text and tab_menu_line; the current
			// one takes the Utility colours, and the rest take the inactive colours with a white
			// text background.
			View tab = viewHolder.adminInfoTransactionTabLayout.getTabAt(i).getCustomView();
			TextView text = tab.findViewById(R.id.tab_menu_text);
			View view = tab.findViewById(R.id.tab_menu_line);
			if (currentPosition == i) {
				Utility.changeTextColor(getContext(), text);
				Utility.changeBackgroundColor(getContext(), view);
			} else {
				text.setTextColor(ContextCompat.getColor(getContext(), R.color.account_setting_tab_menu_text_inactive));
				text.setBackgroundColor(Color.WHITE);
				view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.account_setting_tab_menu_line_inactive));
			}
		}
	}

	@Override
	public void onStop() {
		if (strReq != null) {
			strReq.cancel();
		}
		super.onStop();
	}

}
