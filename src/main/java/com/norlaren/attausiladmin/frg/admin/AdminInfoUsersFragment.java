/*
 * Hosts the admin users screen: a menu spinner of user categories limited by the admin's status
 * and role flags, a status sub-menu, a shared search box and a title line. Picking a category
 * loads that category's status list into the sub-menu and replaces the child list fragment in
 * container_user with a new one linked back to this fragment. The child reads the sub-menu
 * position through getStateUser, takes the search box from getSearchUser and writes its count line
 * through setTitleReport. Changing the sub-menu reloads the current child from page 1, but only
 * once that child's own first load has answered.
 */
package com.norlaren.attausiladmin.frg.admin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.norlaren.attausiladmin.R;
import com.norlaren.attausiladmin.act.ap.AppViewActivity;
import com.norlaren.attausiladmin.model.Account;
import com.norlaren.attausiladmin.model.AdminRole;
import com.norlaren.attausiladmin.model.App;

import java.util.ArrayList;
import java.util.List;

public class AdminInfoUsersFragment extends Fragment {

	private static final String TAG = AdminInfoUsersFragment.class.getSimpleName();

	private ViewHolder viewHolder;

	/**
	 * The newest child created for each category. Each is set in loadSubMenu and used by the
	 * sub-menu listener to reload it.
	 */
	private AdminInfoUsersBalanceFragment balanceFragment;
	private AdminInfoUsersPartnerFragment partnerFragment;
	private AdminInfoUsersDriverFragment driverFragment;

	public static AdminInfoUsersFragment newInstance() {
		return new AdminInfoUsersFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_admin_info_users, container, false);
		viewHolder = new ViewHolder(v);
		v.setTag(viewHolder);

		init();

		return v;
	}

	private void init() {
		// Outside AppViewActivity no menu is built, and both spinners stay empty.
		if (getActivity() instanceof AppViewActivity) {
			App app = ((AppViewActivity) getActivity()).getApp();
			AdminRole adminRole = ((AppViewActivity) getActivity()).getAdminRole();

			List<String> menus = new ArrayList<>();

			// A category is listed only when the admin's status is one of the three levels and
			// that level's flag for it equals STATUS_ACTIVE. Example: a supervisor with active
			// driver and balance flags but an inactive partner flag sees driver, then balance.
			if ((app.admin_status == Account.ADMIN_CS && adminRole.admin_role_cs_driver.equals(AdminRole.STATUS_ACTIVE)) ||
					(app.admin_status == Account.ADMIN_SPV && adminRole.admin_role_spv_driver.equals(AdminRole.STATUS_ACTIVE)) ||
					(app.admin_status == Account.ADMIN_MANAGER && adminRole.admin_role_manager_driver.equals(AdminRole.STATUS_ACTIVE)))
				menus.add(getString(R.string.admin_info_users_menu_driver));

			if ((app.admin_status == Account.ADMIN_CS && adminRole.admin_role_cs_partner.equals(AdminRole.STATUS_ACTIVE)) ||
					(app.admin_status == Account.ADMIN_SPV && adminRole.admin_role_spv_partner.equals(AdminRole.STATUS_ACTIVE)) ||
					(app.admin_status == Account.ADMIN_MANAGER && adminRole.admin_role_manager_partner.equals(AdminRole.STATUS_ACTIVE)))
				menus.add(getString(R.string.admin_info_users_menu_partner));

			if ((app.admin_status == Account.ADMIN_CS && adminRole.admin_role_cs_balance_manage.equals(AdminRole.STATUS_ACTIVE)) ||
					(app.admin_status == Account.ADMIN_SPV && adminRole.admin_role_spv_balance_manage.equals(AdminRole.STATUS_ACTIVE)) ||
					(app.admin_status == Account.ADMIN_MANAGER && adminRole.admin_role_manager_balance_manage.equals(AdminRole.STATUS_ACTIVE)))
				menus.add(getString(R.string.admin_info_users_menu_balance));

			// Create an ArrayAdapter using the string array and a default spinner layout
			ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item_admin, menus);
			// Specify the layout to use when the list of choices appears
			adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_admin);
			// Apply the adapter to the spinner
			viewHolder.menuSpinner.setAdapter(adapter);

			viewHolder.menuSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Each selection rebuilds the sub-menu and the child, including the first item
					// the spinner reports after its adapter is set.
					loadSubMenu();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});

			viewHolder.subMenuSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

					// The sub-menu position is not passed on; the child reads it through
					// getStateUser when it builds its request.
					String menu = viewHolder.menuSpinner.getSelectedItem().toString();
					if (menu.equals(getString(R.string.admin_info_users_menu_driver))) {
						// Swapping the sub-menu adapter in loadSubMenu also fires this listener
						// while the new child has not yet loaded. Such a child is skipped, and
						// only one whose first load has answered is cleared and reloaded.
						if (driverFragment != null && driverFragment.isLoaded) {
							driverFragment.clearData();
							driverFragment.loadAdminDriverDetail();
						}
					} else if (menu.equals(getString(R.string.admin_info_users_menu_partner))) {
						if (partnerFragment != null && partnerFragment.isLoaded) {
							partnerFragment.clearData();
							partnerFragment.loadAdminPartnerDetail();
						}
					} else if (menu.equals(getString(R.string.admin_info_users_menu_balance))) {
						if (balanceFragment != null && balanceFragment.isLoaded) {
							balanceFragment.clearData();
							balanceFragment.loadAdminBalanceDetail();
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
		}
	}

	private void loadSubMenu() {
		String menu = viewHolder.menuSpinner.getSelectedItem().toString();
		if (menu.equals(getString(R.string.admin_info_users_menu_driver))) {
			// Each branch swaps the sub-menu options, sets the search hint and replaces the child
			// with a new fragment.
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.driver_status, R.layout.spinner_item_admin);
			adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_admin);
			viewHolder.subMenuSpinner.setAdapter(adapter);

			viewHolder.searchUsers.setQueryHint(getString(R.string.report_member_detail_search_hint));

			// Driver fragment
			driverFragment = new AdminInfoUsersDriverFragment();
			// The parent link is set before commit because the child's view creation reads this
			// fragment's search box, and its requests read the sub-menu.
			driverFragment.setParentFragment(this);

			// replace removes the previous child, and its onStop then cancels its latest request.
			getChildFragmentManager().beginTransaction()
					.replace(R.id.container_user, driverFragment)
					.commit();
		} else if (menu.equals(getString(R.string.admin_info_users_menu_partner))) {
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.partner_status, R.layout.spinner_item_admin);
			adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_admin);
			viewHolder.subMenuSpinner.setAdapter(adapter);

			viewHolder.searchUsers.setQueryHint(getString(R.string.report_member_detail_search_hint));

			// Partner fragment
			partnerFragment = new AdminInfoUsersPartnerFragment();
			partnerFragment.setParentFragment(this);

			getChildFragmentManager().beginTransaction()
					.replace(R.id.container_user, partnerFragment)
					.commit();
		} else if (menu.equals(getString(R.string.admin_info_users_menu_balance))) {
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.balance_status, R.layout.spinner_item_admin);
			adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_admin);
			viewHolder.subMenuSpinner.setAdapter(adapter);

			viewHolder.searchUsers.setQueryHint(getString(R.string.report_member_detail_search_hint));

			// Balance fragment
			balanceFragment = new AdminInfoUsersBalanceFragment();
			balanceFragment.setParentFragment(this);

			getChildFragmentManager().beginTransaction()
					.replace(R.id.container_user, balanceFragment)
					.commit();
		}
	}

	public void setTitleReport(String report) {
		viewHolder.adminName.setText(report);
	}

	/**
	 * Returns the sub-menu position, or AdapterView.INVALID_POSITION (-1) when nothing is
	 * selected; the driver child maps 0 and 1 to statuses.
	 */
	public int getStateUser() {
		return viewHolder.subMenuSpinner.getSelectedItemPosition();
	}

	public SearchView getSearchUser() {
		// Returns null before the view exists or once there is no context, so the box is handed
		// out only while this fragment is attached with a view.
		if (getContext() != null && viewHolder != null) {
			if (viewHolder.searchUsers != null)
				return viewHolder.searchUsers;
		}

		return null;
	}

	/**
	 * Holds this screen's views, looked up once per inflation and kept as the root view's tag.
	 */
	public static class ViewHolder {

		public final Spinner menuSpinner;
		public final Spinner subMenuSpinner;
		public final SearchView searchUsers;
		public final TextView adminName;

		public ViewHolder(View view) {
			menuSpinner = (Spinner) view.findViewById(R.id.menu_spinner);
			subMenuSpinner = (Spinner) view.findViewById(R.id.submenu_spinner);
			searchUsers = (SearchView) view.findViewById(R.id.seacrh_users);
			adminName = (TextView) view.findViewById(R.id.admin_name);
		}
	}
}
