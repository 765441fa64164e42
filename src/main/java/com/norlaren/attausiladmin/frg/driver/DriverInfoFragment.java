/*
 * Builds a tabbed driver screen: a ViewPager of child fragments with a custom tab strip, rebuilt
 * each time the view is created. The tab list always has an information tab and a history tab,
 * with a waiting tab between them only when the stored waiting flag equals 1. A preference picks
 * the black or the plain icon set. Tab selection moves the pager, pager changes move the tab
 * strip, and each selection records lastTab and recolors every tab.
 */
package com.norlaren.attausiladmin.frg.driver;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.norlaren.attausiladmin.R;
import com.norlaren.attausiladmin.adpt.driver.DriverInfoAdapter;
import com.norlaren.attausiladmin.hlp.PrefManager;
import com.norlaren.attausiladmin.hlp.Utility;
import com.norlaren.attausiladmin.model.DriverInfoTabEnum;
import com.norlaren.attausiladmin.widget.tablayout.DriverInfoLayout;

import java.util.ArrayList;

public class DriverInfoFragment extends Fragment {

    private static final String TAG = DriverInfoFragment.class.getSimpleName();

    private View rootView;
    private ViewHolder viewHolder;

    private PrefManager prefManager;

    private DriverInfoAdapter driverInfoAdapter;

    private ArrayList<DriverInfoTabEnum> driverInfoTabEnums;

    /**
     * Index of the last selected tab, starting at 0; it lives on the fragment instance, so a
     * rebuilt view reopens the same tab.
     */
    private int lastTab;

    public DriverInfoFragment() {
    }

    public static DriverInfoFragment newInstance() {
        return new DriverInfoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefManager = new PrefManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @SuppressWarnings("NullableProblems") ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_driver_info, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        init();

        return rootView;
    }

    private void init() {
        // An app_type resource of 1 shows the app name as the toolbar title; any other value shows
        // the driver update title.
        if (getResources().getInteger(R.integer.app_type) == 1) {
            viewHolder.toolbarTitle.setText(getString(R.string.app_name));
        } else {
            viewHolder.toolbarTitle.setText(getString(R.string.account_driver_update_toolbar_title));
        }

        prefManager = new PrefManager(getActivity());
        loadDriver();
    }

    private void loadDriver() {
        // Both branches build the same tab order; only the icon drawables differ.
        if (prefManager.getLayoutColorIcon()) {
            driverInfoTabEnums = new ArrayList<>();
            driverInfoTabEnums.add(new DriverInfoTabEnum(R.string.driver_info_tab_information,
                    R.drawable.ic_driver_location_black, DriverInfoDashboardFragment.newInstance()));
            if (prefManager.getDriverWaitingFlag() == 1) {
                driverInfoTabEnums.add(new DriverInfoTabEnum(R.string.driver_info_tab_waiting,
                        R.drawable.ic_driver_waiting_black, DriverInfoWaitingFragment.newInstance()));
            }
            driverInfoTabEnums.add(new DriverInfoTabEnum(R.string.driver_info_tab_history,
                    R.drawable.ic_driver_dones_black, DriverInfoHistoryFragment.newInstance()));

            // The child fragment manager is used because the tab pages are nested inside this
            // fragment.
            driverInfoAdapter = new DriverInfoAdapter(getChildFragmentManager(), driverInfoTabEnums);
        } else {
            driverInfoTabEnums = new ArrayList<>();
            driverInfoTabEnums.add(new DriverInfoTabEnum(R.string.driver_info_tab_information,
                    R.drawable.ic_driver_location, DriverInfoDashboardFragment.newInstance()));
            if (prefManager.getDriverWaitingFlag() == 1) {
                driverInfoTabEnums.add(new DriverInfoTabEnum(R.string.driver_info_tab_waiting,
                        R.drawable.ic_driver_waiting, DriverInfoWaitingFragment.newInstance()));
            }
            driverInfoTabEnums.add(new DriverInfoTabEnum(R.string.driver_info_tab_history,
                    R.drawable.ic_driver_dones, DriverInfoHistoryFragment.newInstance()));

            driverInfoAdapter = new DriverInfoAdapter(getChildFragmentManager(), driverInfoTabEnums);
        }

        setDriverInfoTabLayout();
        // Tabs must be created before selecting. If lastTab points past the current tab count, for
        // example after the waiting tab is removed, the last tab (history) is selected.
        viewHolder.driverInfoTabLayout.getTabAt(Math.min(lastTab, driverInfoTabEnums.size() - 1)).select();
        // Called directly because selecting a tab that is already selected makes TabLayout report
        // a reselection, so onTabSelected and its recoloring would not run.
        setTabColor();
    }

    private void setDriverInfoTabLayout() {
        viewHolder.driverInfoPager.setAdapter(driverInfoAdapter);
        viewHolder.driverInfoTabLayout.createTabs(driverInfoTabEnums);

        // Keep the selected tab in sync with the pager
        viewHolder.driverInfoPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(viewHolder.driverInfoTabLayout));

        // A tap moves the pager to the tab's position without animation and records it as lastTab
        // before recoloring.
        viewHolder.driverInfoTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewHolder.driverInfoPager.setCurrentItem(tab.getPosition(), false);
                lastTab = tab.getPosition();
                setTabColor();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void setTabColor() {
        // The pager's position is taken as the selected index; onTabSelected keeps it equal to the
        // selected tab's position.
        final int position = viewHolder.driverInfoPager.getCurrentItem();
        final int size = driverInfoTabEnums.size();

        for (int tabIndex = 0; tabIndex < size; tabIndex++) {
            // Relies on each tab having a custom view that contains the three tab_menu views.
            View view = viewHolder.driverInfoTabLayout.getTabAt(tabIndex).getCustomView();
            TextView tabMenuText = view.findViewById(R.id.tab_menu_text);
            ImageView tabMenuIcon = view.findViewById(R.id.tab_menu_icon);
            LinearLayout tabMenuLayout = view.findViewById(R.id.tab_menu_layout);

            // Only the selected tab gets its icon set again and a darkened preference color as
            // background; other tabs get the standard background and text color but keep their
            // current icon.
            if (position == tabIndex) {
                Utility.changeTextColorFont(getContext(), tabMenuText);
                tabMenuIcon.setImageResource(driverInfoTabEnums.get(tabIndex).getIconId());
                tabMenuLayout.setBackgroundColor(Utility.darkenColor(Utility.getColorByPref(getContext())));
            } else {
                Utility.changeBackgroundColor(getContext(), tabMenuLayout);
                Utility.changeTextColorFont(getContext(), tabMenuText);
            }
        }
    }

    /**
     * The toolbar title is looked up in the activity, and the pager and tab strip in this
     * fragment's view.
     */
    public static class ViewHolder {

        public final TextView toolbarTitle;
        public final ViewPager driverInfoPager;
        public final DriverInfoLayout driverInfoTabLayout;

        public ViewHolder(final View view, final Activity activity) {
            toolbarTitle = activity.findViewById(R.id.toolbar_title);
            driverInfoPager = view.findViewById(R.id.driver_info_pager);
            driverInfoTabLayout = view.findViewById(R.id.driver_info_tab);
        }
    }
}
